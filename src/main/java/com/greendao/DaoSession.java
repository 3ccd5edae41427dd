/*
 * Builds the per-session DAO for LocalDevice from the config registered in DaoMaster and registers
 * it, so generic session calls for LocalDevice reach LocalDeviceDao.
 */
package com.greendao;

import com.p2p.manager.LocalDevice;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * Holds the DAO of each entity for one identity scope.
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig localDeviceDaoConfig;

    private final LocalDeviceDao localDeviceDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloned so that the identity scope set next belongs to this session alone, not to the
        // master's shared config.
        localDeviceDaoConfig = daoConfigMap.get(LocalDeviceDao.class).clone();
        localDeviceDaoConfig.initIdentityScope(type);

        localDeviceDao = new LocalDeviceDao(localDeviceDaoConfig, this);

        registerDao(LocalDevice.class, localDeviceDao);
    }

    public LocalDeviceDao getLocalDeviceDao() {
        return localDeviceDao;
    }
}
