/*
 * Wraps one greenDAO DAO for a single entity type. The write methods catch any exception from the
 * DAO, log it under the class name and return false, so callers learn of a failure only from the
 * result. queryAll and queryById let exceptions through.
 */
package com.p2p.dao;

import android.util.Log;

import org.greenrobot.greendao.AbstractDao;

import java.util.List;

/**
 * 通用的增删改查工具类
 */
public class CommonDaoUtils<T> {
    private static final String TAG = CommonDaoUtils.class.getSimpleName();

    private Class<T> entityClass;
    private AbstractDao<T, ?> entityDao;

    public CommonDaoUtils(Class<T> pEntityClass, AbstractDao<T, ?> pEntityDao) {
        entityClass = pEntityClass;
        entityDao = pEntityDao;
    }

    public boolean insert(T pEntity) {
        try {
            entityDao.insert(pEntity);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "insert: ", e);
            return false;
        }
    }

    public boolean update(T entity) {
        try {
            entityDao.update(entity);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "update: ", e);
            return false;
        }
    }

    public boolean delete(T entity) {
        try {
            entityDao.delete(entity);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "delete: ", e);
            return false;
        }
    }

    public boolean deleteAll() {
        try {
            entityDao.deleteAll();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "deleteAll: ", e);
            return false;
        }
    }

    public List<T> queryAll() {
        return entityDao.loadAll();
    }

    public T queryById(Object key) {
        // Looks up through the DAO's session, which finds the DAO registered for entityClass; with
        // DaoSession that is LocalDevice. A key with no row gives null.
        return entityDao.getSession().load(entityClass, key);
    }
}
