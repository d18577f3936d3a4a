/*
 * Declares a generic service contract over MyBatis-Plus IService for entity type T, adding helpers
 * for IN conditions, lookup by numeric id, logical deletion, paging and batch update-or-insert
 * through a mapper class.
 */
package cn.belrilia.db.common.service;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;
import com.baomidou.mybatisplus.extension.service.IService;

import java.util.Collection;
import java.util.List;
import java.util.function.BiFunction;

public interface IBaseService<T> extends IService<T> {

    /**
     * Lambda-column form of the IN helper; it returns a LambdaQueryWrapper, so callers can keep
     * chaining conditions.
     */
    LambdaQueryWrapper<T> queryWrapperIn(LambdaQueryWrapper<T> queryWrapper, SFunction<T, ?> column, List<?> params);

    /**
     * String-column counterpart for a plain QueryWrapper, returning that wrapper type.
     */
    QueryWrapper<T> queryWrapperIn(QueryWrapper<T> queryWrapper, String column, List<?> params);

    void logicDel(Number id);

    T get(Number id);

    List<T> getByIds(Collection<? extends Number> ids);

    IPage<T> getPage(int pageNum, int pageSize);

    List<T> getAll();

    T add(T t);

    /**
     * 批量更新或插入
     */
    <T, U, R> int batchUpdateOrInsert(List<T> list, Class<U> mapperClass, BiFunction<T, U, R> biFunction);

    <T, U, R> int batchUpdateOrInsert(List<T> list, Class<U> mapperClass, BiFunction<T, U, R> biFunction, int batchSize);
}
