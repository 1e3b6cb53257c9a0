/*
 * Opens the analytics SQLite database through Room's open helper. It creates the analytics_item
 * table on first use, checks the stored schema against the expected columns on each open, and
 * drops the table on destructive migration. Registered RoomDatabase callbacks hear of creation,
 * opening and destructive migration. The DAO is created lazily once per database instance, and
 * clearAllTables empties the table and then compacts the file.
 */
package com.almedex.fadskit.sdk.analytics.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room's implementation of AppDatabase: schema version 3 with the single analytics_item table.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
    // volatile lets the double-checked creation in getAnalyticsDao hand a fully built DAO to other
    // threads.
    private volatile AnalyticsDao _analyticsDao;

    @Override
    @NonNull
    protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
        // 3 is the schema version that Room compares with the file's version to decide whether a
        // migration is needed.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(3) {
            @Override
            public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
                // These columns must match the ones listed in onValidateSchema, or opening fails
                // validation.
                db.execSQL("CREATE TABLE IF NOT EXISTS `analytics_item` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `count` INTEGER NOT NULL, `sum` REAL NOT NULL, `date` TEXT NOT NULL, `network` TEXT NOT NULL, `oid` INTEGER NOT NULL, `waterfall` TEXT NOT NULL, `type` TEXT NOT NULL, `sendStatus` INTEGER NOT NULL, `appver` TEXT NOT NULL, `revenue` TEXT NOT NULL)");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Room compares this stored hash with IDENTITY_HASH on open and treats a mismatch
                // as a changed schema.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
            }

            @Override
            public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
                // After the drop, registered callbacks learn that the data was wiped.
                db.execSQL("DROP TABLE IF EXISTS `analytics_item`");
                if (mCallbacks != null) {
                    for (RoomDatabase.Callback _callback : mCallbacks) {
                        _callback.onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(@NonNull final SupportSQLiteDatabase db) {
                if (mCallbacks != null) {
                    for (RoomDatabase.Callback _callback : mCallbacks) {
                        _callback.onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(@NonNull final SupportSQLiteDatabase db) {
                // The open database is kept on the RoomDatabase, and the invalidation tracker is
                // bound to it before user callbacks run.
                mDatabase = db;
                internalInitInvalidationTracker(db);
                if (mCallbacks != null) {
                    for (RoomDatabase.Callback _callback : mCallbacks) {
                        _callback.onOpen(db);
                    }
                }
            }

            @Override
            public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
                // Removes Room's FTS content-sync triggers so that migrations run without them.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
            }

            @Override
            @NonNull
            public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
                final HashMap<String, TableInfo.Column> _columns = new HashMap<>(11);
                // Arguments: name, type, NOT NULL, primary-key position (1 for id, 0 for none) and
                // default value.
                _columns.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columns.put("count", new TableInfo.Column("count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columns.put("sum", new TableInfo.Column("sum", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columns.put("date", new TableInfo.Column("date", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columns.put("network", new TableInfo.Column("network", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columns.put("oid", new TableInfo.Column("oid", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columns.put("waterfall", new TableInfo.Column("waterfall", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columns.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columns.put("sendStatus", new TableInfo.Column("sendStatus", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columns.put("appver", new TableInfo.Column("appver", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columns.put("revenue", new TableInfo.Column("revenue", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                // The foreign-key and index sets are empty, so the table is expected to have
                // neither.
                final TableInfo _info = new TableInfo("analytics_item", _columns, new HashSet<>(0), new HashSet<>(0));
                // Any difference in a column's name, type, nullness or primary-key position fails
                // the open, and the message shows both descriptions.
                final TableInfo _existing = TableInfo.read(db, "analytics_item");
                if (!_info.equals(_existing)) {
                    return new RoomOpenHelper.ValidationResult(false, "analytics_item(com.almedex.fadskit.sdk.analytics.db.AnalyticsEntity).\n"
                            + " Expected:\n" + _info + "\n"
                            + " Found:\n" + _existing);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, IDENTITY_HASH, LEGACY_HASH);
        // The helper gets the database name and this callback, and the factory from the
        // configuration supplies the SQLite implementation.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name).callback(_openCallback).build();
        return config.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    // Written by createAllTables and checked on open. LEGACY_HASH below is also accepted as a
    // match for files that stored the older form.
    private static final String IDENTITY_HASH = "4c3f1a0d2b7e6c59a8d1e0f3b2c4a697";
    private static final String LEGACY_HASH = "9e1b7d3c5a2f4e8b0c6d1a3f5e7b9c2d";

    @Override
    @NonNull
    protected InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<>(0);
        // analytics_item is the only observed table, with no shadow or view tables mapped to it.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "analytics_item");
    }

    @Override
    public void clearAllTables() {
        // Throws on the main thread, since the delete, the checkpoint and VACUUM can block.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `analytics_item`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Runs in finally even when the delete fails, and the full WAL checkpoint moves
            // pending pages into the main file before VACUUM.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction, so it is skipped while an outer transaction
            // is still open.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    @NonNull
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<>();
        // The converters the DAO declares are registered under its class.
        _typeConvertersMap.put(AnalyticsDao.class, AnalyticsDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    @NonNull
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // There are no auto-migrations, so this set and the list below are empty.
        return new HashSet<>();
    }

    @Override
    @NonNull
    public List<Migration> getAutoMigrations(@NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        return new ArrayList<>();
    }

    @Override
    public AnalyticsDao getAnalyticsDao() {
        // Once the DAO exists, this path avoids locking.
        if (_analyticsDao != null) {
            return _analyticsDao;
        }
        synchronized (this) {
            // Checked again under the lock, so two threads racing past the first check create only
            // one DAO.
            if (_analyticsDao == null) {
                _analyticsDao = new AnalyticsDao_Impl(this);
            }
            return _analyticsDao;
        }
    }
}
