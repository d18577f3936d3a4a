package cn.belrilia.util.common;

import java.util.ArrayList;
import java.util.List;

public class ListUtils {

    /**
     * Consecutive chunks of size elements in the list's order, the last one holding the rest.
     */
    public static <E> List<List<E>> split(List<E> list, int size) {
        List<List<E>> result = new ArrayList<>();
        for (int i = 0; i < list.size(); i += size) {
            result.add(new ArrayList<>(list.subList(i, Math.min(i + size, list.size()))));
        }
        return result;
    }
}
