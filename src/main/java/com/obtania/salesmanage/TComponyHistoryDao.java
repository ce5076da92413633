/*
 * Maps TComponyHistory objects to rows of TCOMPONY_HISTORY for greenDAO. Each column has a fixed
 * index from 0 to 12, shared by Properties, the CREATE TABLE text, the statement bindings and the
 * cursor reads. Statement bindings use the index plus one, and cursor reads use the offset plus
 * the index. DaoMaster creates and drops the table through the static methods, and the inherited
 * insert, update and query calls drive bindValues, readEntity and the key methods. Adding or
 * moving a column means changing all of these places together.
 */
package com.obtania.salesmanage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table TCOMPONY_HISTORY.
 */
public class TComponyHistoryDao extends AbstractDao<TComponyHistory, Long> {

    public static final String TABLENAME = "TCOMPONY_HISTORY";

    /**
     * Properties of entity TComponyHistory.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Index 0 is the primary key and maps to the "_id" column, the only column whose name
         * differs from its property name; the other twelve use their property names as column
         * names.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property CID = new Property(1, String.class, "CID", false, "CID");
        public final static Property NAME = new Property(2, String.class, "NAME", false, "NAME");
        public final static Property CONTACTNAME = new Property(3, String.class, "CONTACTNAME", false, "CONTACTNAME");
        public final static Property MOBILE = new Property(4, String.class, "MOBILE", false, "MOBILE");
        public final static Property TEL = new Property(5, String.class, "TEL", false, "TEL");
        public final static Property ADDR = new Property(6, String.class, "ADDR", false, "ADDR");
        public final static Property CATENAME = new Property(7, String.class, "CATENAME", false, "CATENAME");
        public final static Property CHECKSTATUS = new Property(8, int.class, "CHECKSTATUS", false, "CHECKSTATUS");
        public final static Property GPSID = new Property(9, int.class, "GPSID", false, "GPSID");
        public final static Property LAT = new Property(10, String.class, "LAT", false, "LAT");
        public final static Property LNG = new Property(11, String.class, "LNG", false, "LNG");
        public final static Property TIPS = new Property(12, String.class, "TIPS", false, "TIPS");
    }


    public TComponyHistoryDao(DaoConfig config) {
        super(config);
    }

    public TComponyHistoryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists the text becomes CREATE TABLE IF NOT EXISTS "TCOMPONY_HISTORY" (...),
        // so calling it on an existing table leaves the table and its rows alone instead of
        // failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // An "_id" column declared INTEGER PRIMARY KEY is SQLite's row id, so an insert with no id
        // bound gets the next row id; only CHECKSTATUS and GPSID are NOT NULL, matching their int
        // fields.
        db.execSQL("CREATE TABLE " + constraint + "\"TCOMPONY_HISTORY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"CID\" TEXT," + // 1: CID
                "\"NAME\" TEXT," + // 2: NAME
                "\"CONTACTNAME\" TEXT," + // 3: CONTACTNAME
                "\"MOBILE\" TEXT," + // 4: MOBILE
                "\"TEL\" TEXT," + // 5: TEL
                "\"ADDR\" TEXT," + // 6: ADDR
                "\"CATENAME\" TEXT," + // 7: CATENAME
                "\"CHECKSTATUS\" INTEGER NOT NULL," + // 8: CHECKSTATUS
                "\"GPSID\" INTEGER NOT NULL," + // 9: GPSID
                "\"LAT\" TEXT," + // 10: LAT
                "\"LNG\" TEXT," + // 11: LNG
                "\"TIPS\" TEXT);"); // 12: TIPS
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TCOMPONY_HISTORY\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, TComponyHistory entity) {
        // The statement is reused across entities, so old values are cleared first; a null field
        // below then stays unbound and is written as SQL NULL rather than the previous entity's
        // value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Statement parameters count from 1, one above the property index: id is property 0
            // and parameter 1, and TIPS is property 12 and parameter 13.
            stmt.bindLong(1, id);
        }

        String CID = entity.getCID();
        if (CID != null) {
            stmt.bindString(2, CID);
        }

        String NAME = entity.getNAME();
        if (NAME != null) {
            stmt.bindString(3, NAME);
        }

        String CONTACTNAME = entity.getCONTACTNAME();
        if (CONTACTNAME != null) {
            stmt.bindString(4, CONTACTNAME);
        }

        String MOBILE = entity.getMOBILE();
        if (MOBILE != null) {
            stmt.bindString(5, MOBILE);
        }

        String TEL = entity.getTEL();
        if (TEL != null) {
            stmt.bindString(6, TEL);
        }

        String ADDR = entity.getADDR();
        if (ADDR != null) {
            stmt.bindString(7, ADDR);
        }

        String CATENAME = entity.getCATENAME();
        if (CATENAME != null) {
            stmt.bindString(8, CATENAME);
        }

        // The two int fields are bound unconditionally, so one that was never set is stored as 0.
        stmt.bindLong(9, entity.getCHECKSTATUS());

        stmt.bindLong(10, entity.getGPSID());

        String LAT = entity.getLAT();
        if (LAT != null) {
            stmt.bindString(11, LAT);
        }

        String LNG = entity.getLNG();
        if (LNG != null) {
            stmt.bindString(12, LNG);
        }

        String TIPS = entity.getTIPS();
        if (TIPS != null) {
            stmt.bindString(13, TIPS);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor, nonzero when a query puts
        // other columns in front; the key is the first of them.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public TComponyHistory readEntity(Cursor cursor, int offset) {
        // Each nullable column is checked with isNull first, so a NULL CID, NAME and so on comes
        // back as a null field rather than an empty string.
        TComponyHistory entity = new TComponyHistory( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // CID
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // NAME
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // CONTACTNAME
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // MOBILE
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // TEL
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // ADDR
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // CATENAME
            cursor.getInt(offset + 8), // CHECKSTATUS
            cursor.getInt(offset + 9), // GPSID
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // LAT
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // LNG
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12) // TIPS
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, TComponyHistory entity, int offset) {
        // Overwrites every field of an existing object from the row, including setting nulls for
        // NULL columns, so nothing from its earlier state survives.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCID(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setNAME(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCONTACTNAME(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setMOBILE(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setTEL(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setADDR(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setCATENAME(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setCHECKSTATUS(cursor.getInt(offset + 8));
        entity.setGPSID(cursor.getInt(offset + 9));
        entity.setLAT(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setLNG(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setTIPS(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
    }

    @Override
    protected Long updateKeyAfterInsert(TComponyHistory entity, long rowId) {
        // The new row id becomes the entity's key, so a later update or delete of the same object
        // finds its row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(TComponyHistory entity) {
        // A null entity has no key, and null is returned for it instead of throwing.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Rows of this table may be updated in place, not only inserted and deleted.
        return true;
    }

}
