/*
 * Holds one lazily opened DaoSession for the doorbell.db database; init must supply a Context
 * before the first getDaoSession call.
 */
package com.p2p.dao;

import android.content.Context;

import com.greendao.DaoMaster;
import com.greendao.DaoSession;

/**
 * 数据库管理：创建数据库并提供DaoSession
 */
public class DaoManager {
    private static final String DB_NAME = "doorbell.db";

    private static volatile DaoManager manager = new DaoManager();

    private Context context;
    private DaoSession mDaoSession;

    public static DaoManager getInstance() {
        return manager;
    }

    public void init(Context context) {
        this.context = context;
    }

    /**
     * The database is opened on first use, with the context given to init.
     */
    public synchronized DaoSession getDaoSession() {
        if (mDaoSession == null) {
            // DevOpenHelper drops and recreates the table on a schema version change, so stored
            // LocalDevice rows do not survive it.
            DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context, DB_NAME);
            mDaoSession = new DaoMaster(helper.getWritableDb()).newSession();
        }
        return mDaoSession;
    }
}
