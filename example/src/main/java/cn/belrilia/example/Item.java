/*
 * Entity with a single name column on top of BaseEntity's id and validity flag; toString prints
 * id:name, such as 3:a, which is the form of App's output.
 */
package cn.belrilia.example;

import cn.belrilia.db.common.entity.BaseEntity;

public class Item extends BaseEntity {

    private String name;

    public Item() {
    }

    public Item(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return getId() + ":" + name;
    }
}
