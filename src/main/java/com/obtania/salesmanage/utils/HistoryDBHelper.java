/*
 * Keeps the recent search history for customer companies and for locations in two database tables,
 * reached through one lazily created shared instance. Each insert first deletes the rows that have
 * the same key (CID for companies, NOTE1 for locations) and then inserts the new row, so a
 * repeated search is stored once, as its newest entry. The list methods sort by Id descending, so
 * the newest row comes first. getInstance must run before any other call, because the constructor
 * takes both DAOs from the application's DaoSession.
 */
package com.obtania.salesmanage.utils;

import android.content.Context;

import com.obtania.salesmanage.DaoSession;
import com.obtania.salesmanage.SalesApp;
import com.obtania.salesmanage.TComponyHistory;
import com.obtania.salesmanage.TComponyHistoryDao;
import com.obtania.salesmanage.TLocationHistory;
import com.obtania.salesmanage.TLocationHistoryDao;
import com.obtania.salesmanage.model.Customers;

import java.util.List;

/**
 * @description：搜索历史
 */
public class HistoryDBHelper {
    private final String TAG = "HistoryDBHelper";
    private static HistoryDBHelper sInstance;
    private final DaoSession session;
    private final TComponyHistoryDao componyDao;
    private final TLocationHistoryDao locationDao;

    private HistoryDBHelper(Context context) {
        // The context must be the SalesApp application object, or this cast throws
        // ClassCastException.
        session = ((SalesApp) context).getDaoSession();
        componyDao = session.getTComponyHistoryDao();
        locationDao = session.getTLocationHistoryDao();
    }

    public static HistoryDBHelper getInstance() {
        if (sInstance == null) {
            sInstance = new HistoryDBHelper(SalesApp.getContext());
        }
        return sInstance;
    }

    /**
     * Copies the customer fields that the history table keeps into a new row, then uses the
     * de-duplicating insert below.
     */
    public void insertCompony(Customers customers) {
        TComponyHistory history = new TComponyHistory();
        history.setADDR(customers.getAddr());
        history.setCATENAME(customers.getCatename());
        history.setCHECKSTATUS(customers.getCheckstatus());
        history.setCID(customers.getCid());
        history.setCONTACTNAME(customers.getContactname());
        history.setGPSID(customers.getGps_id());
        history.setLAT(customers.getLat());
        history.setLNG(customers.getLng());
        history.setMOBILE(customers.getMobile());
        history.setNAME(customers.getName());
        history.setTEL(customers.getTel());
        history.setTIPS(customers.getTips());
        insertCompony(history);
    }

    public void insertCompony(TComponyHistory tComponyHistory) {
        /*查询表中是否有相同公司，有则删除，始终让最新的放在第一个*/
        List<TComponyHistory> historys = componyDao.queryBuilder().where(TComponyHistoryDao.Properties.CID.eq(tComponyHistory.getCID())).list();
        // Deleting every older row with the same CID before inserting leaves one row per company.
        // getAllCompony then lists it first, as long as the new row gets a higher Id than the rows
        // already stored.
        if (historys.size() > 0) {
            componyDao.deleteInTx(historys);
        }
        componyDao.insert(tComponyHistory);
    }

    public List<TComponyHistory> getAllCompony() {
        return componyDao.queryBuilder().orderDesc(TComponyHistoryDao.Properties.Id).list();
    }

    /**
     * The text is placed between % wildcards, so it matches anywhere in NAME, and a % or _ inside
     * s also acts as a wildcard. An empty s matches every non-null name. The result has no sort
     * order.
     */
    public List<TComponyHistory> getComponyByLike(String s) {
        return componyDao.queryBuilder().where(TComponyHistoryDao.Properties.NAME.like("%" + s + "%")).list();
    }

    /**
     * Uses the same delete-then-insert rule as insertCompony, with NOTE1 as the key that marks a
     * duplicate location.
     */
    public void insertLocation(TLocationHistory tLocationHistory) {
        /*查询表中是否有相同坐标，有则删除，始终让最新的放在第一个*/
        List<TLocationHistory> tLocationHistories = locationDao.queryBuilder().where(TLocationHistoryDao.Properties.NOTE1.eq(tLocationHistory.getNOTE1())).list();
        if (tLocationHistories.size() > 0) {
            locationDao.deleteInTx(tLocationHistories);
        }
        locationDao.insert(tLocationHistory);
    }

    public List<TLocationHistory> getAllLocation() {
        return locationDao.queryBuilder().orderDesc(TLocationHistoryDao.Properties.Id).list();
    }

    /**
     * Removes every company history row. Location history is left as it is.
     */
    public void clearCompanyHistorys() {
        componyDao.deleteAll();
    }

    public void clearLocationHistorys() {
        locationDao.deleteAll();
    }
}
