/*
 * Holds one shared store that takes the local-device DAO from the DAO session and wraps it in a
 * generic CommonDaoUtils helper for callers.
 */
package com.p2p.dao;

import com.greendao.LocalDeviceDao;
import com.p2p.manager.LocalDevice;

/**
 * 数据库工具类管理
 */
public class DaoUtilsStore {

    /**
     * Built when the class is first initialized, so the DAO session lookup in the constructor
     * happens then rather than on a later getInstance call.
     */
    private static volatile DaoUtilsStore instance = new DaoUtilsStore();

    private DaoUtilsStore() {
        LocalDeviceDao localDeviceDao = DaoManager.getInstance().getDaoSession().getLocalDeviceDao();
        mLocalDeviceUtils = new CommonDaoUtils<>(LocalDevice.class, localDeviceDao);
    }

    public static DaoUtilsStore getInstance() {
        return instance;
    }

    private CommonDaoUtils<LocalDevice> mLocalDeviceUtils;

    public CommonDaoUtils<LocalDevice> getLocalDeviceUtils() {
        return mLocalDeviceUtils;
    }
}
