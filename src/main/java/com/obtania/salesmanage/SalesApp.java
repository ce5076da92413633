package com.obtania.salesmanage;

import android.app.Application;

import com.obtania.salesmanage.logic.HelperVolley;

/**
 * The application: a process-wide context for the singletons, and the greenDAO session of the
 * search-history database.
 */
public class SalesApp extends Application {
    private static final String DB_NAME = "salesmanage-db";
    private static SalesApp sInstance;
    private DaoSession daoSession;

    public static SalesApp getContext() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        HelperVolley.getInstance().init(this);
    }

    // The database is opened on first use.
    public DaoSession getDaoSession() {
        if (daoSession == null) {
            DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, DB_NAME, null);
            daoSession = new DaoMaster(helper.getWritableDatabase()).newSession();
        }
        return daoSession;
    }
}
