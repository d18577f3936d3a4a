/*
 * Provides a generic MyBatis-Plus service that treats rows whose is_valid column is false as
 * deleted: every read filters on is_valid true and orders by id, and logicDel clears the flag
 * instead of removing the row. The two queryWrapperIn overloads build IN conditions and split long
 * value lists into OR-joined chunks. batchUpdateOrInsert opens its own batch-mode SqlSession from
 * the injected factory. It hands each element to a caller function together with a mapper bound to
 * that session, and flushes the queued statements in chunks.
 */
package cn.belrilia.db.common.service.imp;

import cn.belrilia.db.common.entity.BaseEntity;
import cn.belrilia.db.common.service.IBaseService;
import cn.belrilia.util.common.ListUtils;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiFunction;

import javax.annotation.Resource;

import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * M is the mapper type and T the entity type; dao is injected only when a bean of type M exists,
 * so it may be null, while add goes through the inherited baseMapper.
 */
public class BaseServiceImp<M extends BaseMapper<T>, T extends BaseEntity> extends ServiceImpl<M, T> implements IBaseService<T> {

    protected Logger logger = LoggerFactory.getLogger(this.getClass());

    @Resource
    private SqlSessionFactory sqlSessionFactory;
    @Autowired(required = false)
    protected M dao;

    /**
     * This is the soft-delete flag column that logicDel writes and that get, getByIds, getPage and
     * getAll filter on.
     */
    private static final String VALID_COLUMN = "is_valid";

    /**
     * This is the list size at which queryWrapperIn stops emitting a single IN and starts
     * splitting.
     */
    private static final int IN_SIZE = 200;

    private static final int BATCH_SIZE = 1000;

    @Override
    public LambdaQueryWrapper<T> queryWrapperIn(LambdaQueryWrapper<T> lambdaQueryWrapper,
                                                SFunction<T, ?> column, List<?> params) {
        // Lists of up to 199 values become one IN; from 200 on, the list is split and each chunk
        // gets its own IN.
        if (params.size() < IN_SIZE) {
            return lambdaQueryWrapper.in(column, params);
        } else {
            List<? extends List<?>> result = ListUtils.split(params, IN_SIZE);
            // and() nests the chunk conditions in parentheses, so the ORs between them cannot bind
            // to other conditions already on the wrapper.
            lambdaQueryWrapper.and(w -> {
                for (int i = 0; i < result.size(); i++) {
                    // or() is added only between chunks and never after the last, so three chunks
                    // read (c IN (...) OR c IN (...) OR c IN (...)).
                    if (i < result.size() - 1) {
                        w.in(column, result.get(i)).or();
                    } else {
                        w.in(column, result.get(i));
                    }
                }
            });
            return lambdaQueryWrapper;
        }
    }

    @Override
    public QueryWrapper<T> queryWrapperIn(QueryWrapper<T> queryWrapper,
                                          String column, List<?> params) {
        // This follows the same splitting rule as the lambda overload, but names the column by its
        // string.
        if (params.size() < IN_SIZE) {
            return queryWrapper.in(column, params);
        } else {
            List<? extends List<?>> result = ListUtils.split(params, IN_SIZE);
            queryWrapper.and(w -> {
                for (int i = 0; i < result.size(); i++) {
                    if (i < result.size() - 1) {
                        w.in(column, result.get(i)).or();
                    } else {
                        w.in(column, result.get(i));
                    }
                }
            });
            return queryWrapper;
        }
    }

    @Override
    public void logicDel(Number id) {
        UpdateWrapper<T> wrapper = Wrappers.update();
        // The row stays in the table with is_valid false, so get and the list methods no longer
        // return it.
        wrapper.eq("id", id).set(VALID_COLUMN, false);
        this.update(wrapper);
    }

    @Override
    public T get(Number id) {
        // A null id returns null without running a query.
        if (id == null) {
            return null;
        }
        QueryWrapper<T> wrapper = new QueryWrapper<>();
        wrapper.eq("id", id);
        wrapper.eq(VALID_COLUMN, true);
        // Returns null when no valid row matches, so a logically deleted row reads as absent.
        return this.getOne(wrapper);
    }

    @Override
    public List<T> getByIds(Collection<? extends Number> ids) {
        // Null or empty input returns a new list without querying, which avoids building an empty
        // IN clause.
        if (ids == null || ids.isEmpty()) return new ArrayList<>();

        QueryWrapper<T> queryWrapper = new QueryWrapper<>();
        queryWrapper.in("id", ids);
        queryWrapper.eq(VALID_COLUMN, true);
        queryWrapper.orderByAsc("id");

        return this.list(queryWrapper);
    }

    @Override
    public IPage<T> getPage(int pageNum, int pageSize) {
        QueryWrapper<T> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq(VALID_COLUMN, true);
        queryWrapper.orderByAsc("id");

        // Only valid rows are paged, and they are ordered by id, so consecutive pages do not
        // overlap while the data is unchanged.
        return this.page(new Page<>(pageNum, pageSize), queryWrapper);
    }

    @Override
    public List<T> getAll() {
        QueryWrapper<T> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq(VALID_COLUMN, true);
        queryWrapper.orderByAsc("id");

        return this.list(queryWrapper);
    }

    @Override
    public T add(T t) {
        // Returns the same instance that was passed in, after the insert.
        baseMapper.insert(t);
        return t;
    }

    @Transactional
    @Override
    public <T, U, R> int batchUpdateOrInsert(List<T> data, Class<U> mapperClass, BiFunction<T, U, R> function) {
        // Delegates with a chunk size of 1000.
        return batchUpdateOrInsert(data, mapperClass, function, BATCH_SIZE);
    }

    @Transactional
    @Override
    public <T, U, R> int batchUpdateOrInsert(List<T> data, Class<U> mapperClass, BiFunction<T, U, R> function,
                                             int batchSize) {
        int i = 1;
        // The BATCH executor queues statements until flushStatements, so rows are sent to the
        // database in chunks rather than one by one.
        SqlSession batchSqlSession = sqlSessionFactory.openSession(ExecutorType.BATCH);
        try {
            // The mapper is bound to this batch session, so the function's calls are queued here;
            // the method's own T shadows the class's entity type.
            U mapper = batchSqlSession.getMapper(mapperClass);
            int size = data.size();
            for (T element : data) {
                function.apply(element, mapper);
                // The counter starts at 1, so i % batchSize marks the end of each chunk and i ==
                // size the last element; 2500 rows with batchSize 1000 flush after rows 1000, 2000
                // and 2500. batchSize must be positive, or the modulo throws, the batch is rolled
                // back and the exception reaches the caller.
                if ((i % batchSize == 0) || i == size) {
                    batchSqlSession.flushStatements();
                }
                i++;
            }
            // 仅在没有外部事务同步时强制提交
            batchSqlSession.commit(!TransactionSynchronizationManager.isSynchronizationActive());
        } catch (Exception e) {
            // Rolls back the queued work before rethrowing, and the finally block closes the
            // session on success and on failure.
            batchSqlSession.rollback();
            throw e;
        } finally {
            batchSqlSession.close();
        }
        // Returns the number of elements passed to the function, 0 for an empty list; a failure
        // is rolled back and thrown on, so the surrounding transaction rolls back too.
        return i - 1;
    }
}
