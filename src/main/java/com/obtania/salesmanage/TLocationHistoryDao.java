/*
 * Maps TLocationHistory objects to rows of the SQLite table TLOCATION_HISTORY through greenDAO's
 * AbstractDao, keyed by a Long id. createTable and dropTable manage the table itself. bindValues
 * writes an entity into an insert or update statement, and the readEntity and readKey methods
 * build entities back from a cursor row. The column order in Properties, the CREATE TABLE
 * statement, the statement bind indices and the cursor offsets are four copies of the same 0–7
 * layout, so any column change must be made in all four.
 */
package com.obtania.salesmanage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table TLOCATION_HISTORY.
 */
public class TLocationHistoryDao extends AbstractDao<TLocationHistory, Long> {

    /**
     * Table name exposed for queries; createTable and dropTable repeat the same name as literals.
     */
    public static final String TABLENAME = "TLOCATION_HISTORY";

    /**
     * Properties of entity TLocationHistory.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column ordinal used as the cursor offset in readEntity. Id is
         * the only primary-key property and maps to the "_id" column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property NAME = new Property(1, String.class, "NAME", false, "NAME");
        public final static Property ADDRESS = new Property(2, String.class, "ADDRESS", false, "ADDRESS");
        public final static Property LATITUDE = new Property(3, Double.class, "LATITUDE", false, "LATITUDE");
        public final static Property LONGITUDE = new Property(4, Double.class, "LONGITUDE", false, "LONGITUDE");
        public final static Property NOTE1 = new Property(5, String.class, "NOTE1", false, "NOTE1");
        public final static Property NOTE2 = new Property(6, String.class, "NOTE2", false, "NOTE2");
        public final static Property NOTE3 = new Property(7, String.class, "NOTE3", false, "NOTE3");
    }


    public TLocationHistoryDao(DaoConfig config) {
        super(config);
    }

    public TLocationHistoryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, the statement is a no-op when the table already exists instead of
        // failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // In SQLite an INTEGER PRIMARY KEY column aliases the rowid, so inserting with id left
        // unbound produces a generated key, which updateKeyAfterInsert copies back. All other
        // columns are nullable.
        db.execSQL("CREATE TABLE " + constraint + "\"TLOCATION_HISTORY\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"NAME\" TEXT," + // 1: NAME
                "\"ADDRESS\" TEXT," + // 2: ADDRESS
                "\"LATITUDE\" REAL," + // 3: LATITUDE
                "\"LONGITUDE\" REAL," + // 4: LONGITUDE
                "\"NOTE1\" TEXT," + // 5: NOTE1
                "\"NOTE2\" TEXT," + // 6: NOTE2
                "\"NOTE3\" TEXT);"); // 7: NOTE3
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TLOCATION_HISTORY\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, TLocationHistory entity) {
        // The statement is reused across entities and null fields are simply left unbound, so
        // clearing first makes those columns NULL instead of keeping the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Bind indices are 1-based, so the column with ordinal n binds at n + 1; for example,
            // NAME (ordinal 1) binds at 2 and NOTE3 (ordinal 7) binds at 8.
            stmt.bindLong(1, id);
        }
 
        String NAME = entity.getNAME();
        if (NAME != null) {
            stmt.bindString(2, NAME);
        }
 
        String ADDRESS = entity.getADDRESS();
        if (ADDRESS != null) {
            stmt.bindString(3, ADDRESS);
        }
 
        Double LATITUDE = entity.getLATITUDE();
        if (LATITUDE != null) {
            stmt.bindDouble(4, LATITUDE);
        }
 
        Double LONGITUDE = entity.getLONGITUDE();
        if (LONGITUDE != null) {
            stmt.bindDouble(5, LONGITUDE);
        }
 
        String NOTE1 = entity.getNOTE1();
        if (NOTE1 != null) {
            stmt.bindString(6, NOTE1);
        }
 
        String NOTE2 = entity.getNOTE2();
        if (NOTE2 != null) {
            stmt.bindString(7, NOTE2);
        }
 
        String NOTE3 = entity.getNOTE3();
        if (NOTE3 != null) {
            stmt.bindString(8, NOTE3);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Only the id column is read, at the given offset, so the entity's columns can start
        // partway along a wider row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public TLocationHistory readEntity(Cursor cursor, int offset) {
        // The isNull checks keep SQL NULL as Java null rather than the primitive default the
        // getters would give.
        TLocationHistory entity = new TLocationHistory( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // NAME
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // ADDRESS
            cursor.isNull(offset + 3) ? null : cursor.getDouble(offset + 3), // LATITUDE
            cursor.isNull(offset + 4) ? null : cursor.getDouble(offset + 4), // LONGITUDE
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // NOTE1
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // NOTE2
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7) // NOTE3
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, TLocationHistory entity, int offset) {
        // Overwrites every field of an existing entity from the row, including setting fields to
        // null where the column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setNAME(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setADDRESS(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setLATITUDE(cursor.isNull(offset + 3) ? null : cursor.getDouble(offset + 3));
        entity.setLONGITUDE(cursor.isNull(offset + 4) ? null : cursor.getDouble(offset + 4));
        entity.setNOTE1(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setNOTE2(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setNOTE3(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
     }
    
    @Override
    protected Long updateKeyAfterInsert(TLocationHistory entity, long rowId) {
        // The row id returned by the insert becomes the entity's id, matching the "_id" rowid
        // alias.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(TLocationHistory entity) {
        // A null entity yields a null key rather than throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }

}
