/*
 * Starts a Spring Boot application whose paging uses the H2 dialect, adds one Item per
 * command-line argument and keeps their generated ids. It then runs the reads, counts, batch write
 * and logical delete of ItemService on those rows in turn. Later calls see the effects of earlier
 * ones: the starred names written by batchUpdateOrInsert appear in the next getAll, and the row
 * removed by logicDel is missing from the last one.
 */
package cn.belrilia.example;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * Plays the library's caller: adds each argument as an item, then prints what each call of
 * IBaseService returns.
 */
@SpringBootApplication
@MapperScan("cn.belrilia.example")
public class App {

    /**
     * Registers the pagination inner interceptor for H2, so that the IPage queries made by getPage
     * are limited to the requested page and also get a total count.
     */
    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        interceptor.addInnerInterceptor(new PaginationInnerInterceptor(DbType.H2));
        return interceptor;
    }

    public static void main(String[] args) {
        // With no names there would be no ids, and ids.get(0) below would fail, so print the usage
        // and stop before Spring starts.
        if (args.length == 0) {
            System.out.println("Usage: java -jar example/target/example-1.0.jar <name>...");
            return;
        }
        ItemService service = SpringApplication.run(App.class, args).getBean(ItemService.class);
        List<Long> ids = new ArrayList<>();
        for (String arg : args) {
            // add returns the same entity with the id the database generated, so ids keeps the
            // argument order.
            ids.add(service.add(new Item(arg)).getId());
        }
        System.out.println("get(" + ids.get(0) + "): " + service.get(ids.get(0)));
        // get(null) gives null instead of throwing.
        System.out.println("get(null): " + service.get(null));
        System.out.println("getByIds(" + ids + "): " + service.getByIds(ids));
        List<Item> items = service.getAll();
        System.out.println("getAll: " + items);
        // Page 1 with two rows per page; getTotal counts every valid row, not just the two shown.
        IPage<Item> page = service.getPage(1, 2);
        System.out.println("getPage(1, 2): " + page.getRecords() + ", total " + page.getTotal());
        // Counts the rows whose name is one of the arguments.
        System.out.println("count, queryWrapperIn by name: "
                + service.count(service.queryWrapperIn(new LambdaQueryWrapper<>(), Item::getName, Arrays.asList(args))));
        System.out.println("count, queryWrapperIn by \"id\": "
                + service.count(service.queryWrapperIn(new QueryWrapper<>(), "id", ids)));
        // The starred names make the updates visible in the getAll after the batch write; items
        // has to be a mutable list because add is called on it next.
        items.forEach(item -> item.setName(item.getName() + "*"));
        items.add(new Item("new"));
        // The new Item has a null id, so the lambda inserts it, while every loaded item has an id
        // and is updated.
        System.out.println("batchUpdateOrInsert: " + service.batchUpdateOrInsert(items, ItemMapper.class,
                (Item item, ItemMapper mapper) -> item.getId() == null ? mapper.insert(item) : mapper.updateById(item)));
        System.out.println("getAll: " + service.getAll());
        // The row stays in the table with its validity flag cleared, but the getAll that follows
        // leaves it out.
        service.logicDel(ids.get(0));
        System.out.println("after logicDel(" + ids.get(0) + "), getAll: " + service.getAll());
    }
}
