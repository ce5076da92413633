/*
 * Holds the two history DAOs for one session. Each DAO is built from a clone of the master's
 * config, with the identity scope chosen by the caller. Registering them by entity class lets the
 * base session's generic calls route each entity type to its DAO.
 */
package com.obtania.salesmanage;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * {@inheritDoc}
 *
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig tComponyHistoryDaoConfig;
    private final DaoConfig tLocationHistoryDaoConfig;

    private final TComponyHistoryDao tComponyHistoryDao;
    private final TLocationHistoryDao tLocationHistoryDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // get returns null if DaoMaster never registered TComponyHistoryDao, and the clone call
        // then throws a NullPointerException, so the class lists in DaoMaster and here must stay
        // in step.
        tComponyHistoryDaoConfig = daoConfigMap.get(TComponyHistoryDao.class).clone();
        tComponyHistoryDaoConfig.initIdentityScope(type);

        tLocationHistoryDaoConfig = daoConfigMap.get(TLocationHistoryDao.class).clone();
        tLocationHistoryDaoConfig.initIdentityScope(type);

        // The configs must be scoped before the DAOs are built, since each DAO is created from its
        // config and this session.
        tComponyHistoryDao = new TComponyHistoryDao(tComponyHistoryDaoConfig, this);
        tLocationHistoryDao = new TLocationHistoryDao(tLocationHistoryDaoConfig, this);

        registerDao(TComponyHistory.class, tComponyHistoryDao);
        registerDao(TLocationHistory.class, tLocationHistoryDao);
    }

    public TComponyHistoryDao getTComponyHistoryDao() {
        return tComponyHistoryDao;
    }

    public TLocationHistoryDao getTLocationHistoryDao() {
        return tLocationHistoryDao;
    }

}
