/*
 * Maps LocalDevice objects to rows of LOCAL_DEVICE, keyed by the text device ID. greenDAO calls
 * the bindValues methods to fill insert and update statements, and calls readEntity and readKey to
 * turn cursor rows back into objects. Both sides use the same column order, DEVICE_ID, NAME, APIL,
 * IS_SUB_OK, counted from a cursor offset. DaoMaster calls createTable and dropTable when the
 * database is created or upgraded.
 */
package com.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.p2p.manager.LocalDevice;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "LOCAL_DEVICE".
 */
public class LocalDeviceDao extends AbstractDao<LocalDevice, String> {

    public static final String TABLENAME = "LOCAL_DEVICE";

    /**
     * Properties of entity LocalDevice.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 3 match the column order in createTable and the cursor offsets read below;
         * only DeviceID is the primary key.
         */
        public final static Property DeviceID = new Property(0, String.class, "deviceID", true, "DEVICE_ID");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Apil = new Property(2, String.class, "apil", false, "APIL");
        public final static Property IsSubOK = new Property(3, boolean.class, "isSubOK", false, "IS_SUB_OK");
    }

    public LocalDeviceDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS "LOCAL_DEVICE"
        // (...), so running it against an existing table does not fail.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"LOCAL_DEVICE\" (" +
                "\"DEVICE_ID\" TEXT PRIMARY KEY NOT NULL ," +
                "\"NAME\" TEXT," +
                "\"APIL\" TEXT," +
                "\"IS_SUB_OK\" INTEGER NOT NULL );");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"LOCAL_DEVICE\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, LocalDevice entity) {
        // Clearing first makes a null field leave its parameter NULL instead of a value bound by
        // an earlier use of the same statement. A null deviceID therefore reaches the NOT NULL
        // primary key as NULL, and the insert fails.
        stmt.clearBindings();
        String deviceID = entity.getDeviceID();
        if (deviceID != null) {
            stmt.bindString(1, deviceID);
        }
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
        String apil = entity.getApil();
        if (apil != null) {
            stmt.bindString(3, apil);
        }
        // The boolean is stored as 1 or 0 to fit the INTEGER NOT NULL column; parameter indexes
        // are 1-based, one above the property ordinal.
        stmt.bindLong(4, entity.getIsSubOK() ? 1L : 0L);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, LocalDevice entity) {
        stmt.clearBindings();
        String deviceID = entity.getDeviceID();
        if (deviceID != null) {
            stmt.bindString(1, deviceID);
        }
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
        String apil = entity.getApil();
        if (apil != null) {
            stmt.bindString(3, apil);
        }
        stmt.bindLong(4, entity.getIsSubOK() ? 1L : 0L);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public LocalDevice readEntity(Cursor cursor, int offset) {
        return new LocalDevice( //
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // deviceID
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // apil
                cursor.getShort(offset + 3) != 0 // isSubOK
        );
    }

    @Override
    public void readEntity(Cursor cursor, LocalDevice entity, int offset) {
        entity.setDeviceID(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setApil(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setIsSubOK(cursor.getShort(offset + 3) != 0);
    }

    @Override
    protected final String updateKeyAfterInsert(LocalDevice entity, long rowId) {
        // The key is the device ID the entity already holds; the SQLite rowId is not used, because
        // the table's key is text.
        return entity.getDeviceID();
    }

    @Override
    public String getKey(LocalDevice entity) {
        // A null entity gives a null key rather than an exception.
        return entity != null ? entity.getDeviceID() : null;
    }

    @Override
    public boolean hasKey(LocalDevice entity) {
        return entity.getDeviceID() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
