/*
 * Runs BaseServiceImp's methods through ItemService against the database of the Spring Boot
 * context. Each test starts from an emptied table and creates its rows with add, so their
 * generated ids are known. The tests check that logically deleted rows stay in the table but drop
 * out of get, getByIds, getAll and getPage, and that reads return rows in id order. They also
 * check that queryWrapperIn splits long IN lists into a parenthesized OR group, and that
 * batchUpdateOrInsert writes either all of its rows or, on failure, none.
 */
package cn.belrilia.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.apache.ibatis.exceptions.PersistenceException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class ItemServiceTest {

    /**
     * Inserts rows without an id and updates the others by id; the tests expect
     * batchUpdateOrInsert to return one for each row written this way.
     */
    private static final BiFunction<Item, ItemMapper, Integer> UPDATE_OR_INSERT =
            (item, mapper) -> item.getId() == null ? mapper.insert(item) : mapper.updateById(item);

    @Autowired
    private ItemService service;

    @BeforeEach
    void emptyTable() {
        // A wrapper with no condition matches every row, so rows left by earlier tests cannot
        // change the counts.
        service.remove(new QueryWrapper<>());
    }

    /**
     * Returns the generated ids in the same order as names.
     */
    private List<Long> add(String... names) {
        List<Long> ids = new ArrayList<>();
        for (String name : names) {
            ids.add(service.add(new Item(name)).getId());
        }
        return ids;
    }

    private static List<String> names(List<Item> items) {
        return items.stream().map(Item::getName).collect(Collectors.toList());
    }

    /** The number of values in each IN of an OR chain. */
    private static List<Integer> inSizes(String sql) {
        // Splits the segment at each OR and counts the #{ placeholders in each piece; a piece with
        // three placeholders splits into four parts, giving 3.
        return Arrays.stream(sql.split(" OR ")).map(in -> in.split("#\\{").length - 1).collect(Collectors.toList());
    }

    @Test
    void queryWrapperInSplitsLongListsInsideOneAndGroup() {
        List<Long> ids = add("a", "b", "c");
        // Three ids fit in one chunk, so the segment is a single parenthesized IN with three
        // values.
        String shortIn = service.queryWrapperIn(new QueryWrapper<>(), "id", ids).getSqlSegment();
        assertEquals("(id IN", shortIn.substring(0, 6));
        assertEquals(Collections.singletonList(3), inSizes(shortIn));
        assertEquals(2, service.count(service.queryWrapperIn(new LambdaQueryWrapper<>(), Item::getName,
                Arrays.asList("a", "c"))));

        // 447 ids that match nothing, then the three rows in the last chunk
        List<Long> params = new ArrayList<>();
        for (long i = 1; i <= 447; i++) {
            params.add(-i);
        }
        params.addAll(ids);
        String longIn = service.queryWrapperIn(new QueryWrapper<>(), "id", params).getSqlSegment();
        // The extra parenthesis groups the whole OR chain, so a condition placed before it applies
        // to every chunk.
        assertEquals("((id IN", longIn.substring(0, 7));
        assertEquals(Arrays.asList(200, 200, 50), inSizes(longIn));
        String longLambdaIn = service.queryWrapperIn(new LambdaQueryWrapper<>(), Item::getId, params).getSqlSegment();
        // The string column and the lambda column must produce the same SQL text.
        assertEquals(longIn, longLambdaIn);

        // Without the grouping, name = a AND chunk1 OR chunk2 OR chunk3 would match a, b and c
        // through the last chunk and count 3; a count of 1 proves that the condition covers the
        // whole chain.
        assertEquals(1, service.count(service.queryWrapperIn(new QueryWrapper<Item>().eq("name", "a"), "id", params)));
        assertEquals(1, service.count(service.queryWrapperIn(new LambdaQueryWrapper<Item>().eq(Item::getName, "b"),
                Item::getId, params)));
    }

    @Test
    void logicDelKeepsTheRowButNoReaderReturnsIt() {
        List<Long> ids = add("a", "b");
        service.logicDel(ids.get(0));
        // getById still finds the row and shows its flag cleared, while get returns null for it.
        assertFalse(service.getById(ids.get(0)).getIsValid());
        assertNull(service.get(ids.get(0)));
        assertEquals(Collections.singletonList("b"), names(service.getByIds(ids)));
        assertEquals(Collections.singletonList("b"), names(service.getAll()));
        assertEquals(1, service.getPage(1, 10).getTotal());
    }

    @Test
    void getReturnsTheValidRowAndNullForANullId() {
        List<Long> ids = add("a", "b");
        assertEquals("b", service.get(ids.get(1)).getName());
        assertNull(service.get(null));
    }

    @Test
    void getByIdsReturnsValidRowsInIdOrder() {
        List<Long> ids = add("a", "b", "c");
        // Reversing the ids shows that the order of the result comes from the query and not from
        // the argument.
        Collections.reverse(ids);
        assertEquals(Arrays.asList("a", "b", "c"), names(service.getByIds(ids)));
        assertTrue(service.getByIds(Collections.emptyList()).isEmpty());
        assertTrue(service.getByIds(null).isEmpty());
    }

    @Test
    void getPageSkipsDeletedRows() {
        List<Long> ids = add("a", "b", "c", "d", "e");
        service.logicDel(ids.get(1));
        // With b deleted the valid rows are a, c, d and e; page 2 of size 2 holds d and e, and the
        // total counts 4 rows, not 5.
        IPage<Item> page = service.getPage(2, 2);
        assertEquals(Arrays.asList("d", "e"), names(page.getRecords()));
        assertEquals(4, page.getTotal());
    }

    @Test
    void getAllReturnsValidRowsInIdOrder() {
        // The names are added out of alphabetical order, so the expected b, a shows that getAll
        // orders by id, not by name.
        add("b", "a");
        assertEquals(Arrays.asList("b", "a"), names(service.getAll()));
    }

    @Test
    void addReturnsTheEntityWithItsGeneratedId() {
        Item item = new Item("a");
        // add returns the very instance it was given, with its id filled in.
        assertTrue(service.add(item) == item && item.getId() != null);
        assertEquals("a", service.get(item.getId()).getName());
    }

    @Test
    void batchUpdateOrInsertWritesEveryRow() {
        add("a", "b");
        List<Item> items = service.getAll();
        items.forEach(item -> item.setName(item.getName() + "*"));
        items.add(new Item("c"));
        // Two rows are updated and one is inserted, which gives 3.
        assertEquals(3, service.batchUpdateOrInsert(items, ItemMapper.class, UPDATE_OR_INSERT));
        assertEquals(Arrays.asList("a*", "b*", "c"), names(service.getAll()));

        // A chunk size of 2 with three items means two flushes, and all three rows are still
        // written.
        assertEquals(3, service.batchUpdateOrInsert(Arrays.asList(new Item("d"), new Item("e"), new Item("f")),
                ItemMapper.class, UPDATE_OR_INSERT, 2));
        assertEquals(6, service.getAll().size());

        // The test expects a chunk size of 0 to throw and to leave the table unchanged.
        assertThrows(ArithmeticException.class, () -> service.batchUpdateOrInsert(
                Collections.singletonList(new Item("g")), ItemMapper.class, UPDATE_OR_INSERT, 0));
        assertEquals(6, service.getAll().size());

        // the name is too long for its column: the chunk flushed before it is rolled back too
        List<Item> failing = Arrays.asList(new Item("h"), new Item(String.join("", Collections.nCopies(256, "x"))));
        // With a chunk size of 1, h goes in its own chunk and the overlong name fails in the next
        // one.
        assertThrows(PersistenceException.class,
                () -> service.batchUpdateOrInsert(failing, ItemMapper.class, UPDATE_OR_INSERT, 1));
        assertEquals(6, service.getAll().size());
    }
}
