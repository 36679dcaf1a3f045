/*
 * Backs IRecordDatabase at runtime: createOpenHelper supplies the callbacks Room uses to create,
 * open, migrate and validate the SQLite file at version 2. The create statements and the
 * validation tables describe the same columns, so changing an entity means changing both and the
 * identity hash together. The invalidation tracker watches both tables, clearAllTables wipes them,
 * and the two DAO getters build each DAO lazily once per database instance.
 */
package com.smart.irecorder.model.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class IRecordDatabase_Impl extends IRecordDatabase {
    // volatile lets the unlocked null check in the DAO getters see a DAO built by another thread.
    private volatile RecordModelDao _recordModelDao;

    private volatile BackupModelDao _backupModelDao;

    @Override
    @NonNull
    protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
        // The delegate's version 2 must match the @Database version, or Room treats the file as
        // needing migration.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
            @Override
            public void createAllTables(@NonNull final SupportSQLiteDatabase _db) {
                // Column types and NOT NULL flags here must agree with onValidateSchema below, or
                // a freshly created file would fail validation.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `RecordModel` (`id` TEXT NOT NULL, `path` TEXT, `duration` INTEGER NOT NULL, `createTime` INTEGER NOT NULL, `name` TEXT, `showTimestamp` INTEGER NOT NULL, `transcribeState` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `BackupModel` (`recordId` TEXT NOT NULL, `userId` TEXT NOT NULL, `backupStatus` INTEGER NOT NULL, `backupErrorType` INTEGER NOT NULL, `backupErrorMsg` TEXT, `driveId` TEXT, `showRestore` INTEGER NOT NULL, `driveFileName` TEXT, PRIMARY KEY(`recordId`, `userId`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Stores the schema identity hash in Room's own table so the next open can compare
                // it with the hash passed to RoomOpenHelper.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4366c20a6847f769f0c1e12ec129b0a4')");
            }

            @Override
            public void dropAllTables(@NonNull final SupportSQLiteDatabase _db) {
                // Drops both tables, then tells each registered callback that a destructive
                // migration happened.
                _db.execSQL("DROP TABLE IF EXISTS `RecordModel`");
                _db.execSQL("DROP TABLE IF EXISTS `BackupModel`");
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            protected void onCreate(@NonNull final SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(@NonNull final SupportSQLiteDatabase _db) {
                // Keeps the opened database and starts invalidation tracking on it before user
                // callbacks see it.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(@NonNull final SupportSQLiteDatabase _db) {
                // Runs before migrations to remove Room's full-text sync triggers.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public void onPostMigrate(@NonNull final SupportSQLiteDatabase _db) {
            }

            // Compares the expected columns of each table with what the file actually has. The
            // first mismatch returns a failure naming both shapes, and Room then refuses to open
            // the database.
            @Override
            @NonNull
            protected RoomOpenHelper.ValidationResult onValidateSchema(
                    @NonNull final SupportSQLiteDatabase _db) {
                final HashMap<String, TableInfo.Column> _columnsRecordModel = new HashMap<String, TableInfo.Column>(7);
                _columnsRecordModel.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsRecordModel.put("path", new TableInfo.Column("path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsRecordModel.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsRecordModel.put("createTime", new TableInfo.Column("createTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsRecordModel.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsRecordModel.put("showTimestamp", new TableInfo.Column("showTimestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsRecordModel.put("transcribeState", new TableInfo.Column("transcribeState", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysRecordModel = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesRecordModel = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoRecordModel = new TableInfo("RecordModel", _columnsRecordModel, _foreignKeysRecordModel, _indicesRecordModel);
                final TableInfo _existingRecordModel = TableInfo.read(_db, "RecordModel");
                if (! _infoRecordModel.equals(_existingRecordModel)) {
                    return new RoomOpenHelper.ValidationResult(false, "RecordModel(com.smart.irecorder.model.db.RecordModel).\n"
                            + " Expected:\n" + _infoRecordModel + "\n"
                            + " Found:\n" + _existingRecordModel);
                }
                final HashMap<String, TableInfo.Column> _columnsBackupModel = new HashMap<String, TableInfo.Column>(8);
                _columnsBackupModel.put("recordId", new TableInfo.Column("recordId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                // Primary-key positions 1 and 2 encode the composite key order, recordId then
                // userId.
                _columnsBackupModel.put("userId", new TableInfo.Column("userId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsBackupModel.put("backupStatus", new TableInfo.Column("backupStatus", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsBackupModel.put("backupErrorType", new TableInfo.Column("backupErrorType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsBackupModel.put("backupErrorMsg", new TableInfo.Column("backupErrorMsg", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsBackupModel.put("driveId", new TableInfo.Column("driveId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsBackupModel.put("showRestore", new TableInfo.Column("showRestore", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsBackupModel.put("driveFileName", new TableInfo.Column("driveFileName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysBackupModel = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesBackupModel = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoBackupModel = new TableInfo("BackupModel", _columnsBackupModel, _foreignKeysBackupModel, _indicesBackupModel);
                final TableInfo _existingBackupModel = TableInfo.read(_db, "BackupModel");
                if (! _infoBackupModel.equals(_existingBackupModel)) {
                    return new RoomOpenHelper.ValidationResult(false, "BackupModel(com.smart.irecorder.model.db.BackupModel).\n"
                            + " Expected:\n" + _infoBackupModel + "\n"
                            + " Found:\n" + _existingBackupModel);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "4366c20a6847f769f0c1e12ec129b0a4", "dca5329bbb09904b5961aa1910cd485d");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
        final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    @NonNull
    protected InvalidationTracker createInvalidationTracker() {
        // Both maps are empty because there are no full-text shadow tables or views. Only
        // RecordModel and BackupModel are tracked for changes.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "RecordModel","BackupModel");
    }

    @Override
    public void clearAllTables() {
        // Throws if called on the main thread, since it deletes and vacuums the whole file.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            // Both deletes share one transaction, so either both tables are emptied or neither is.
            _db.execSQL("DELETE FROM `RecordModel`");
            _db.execSQL("DELETE FROM `BackupModel`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Checkpoints the write-ahead log, then runs VACUUM only when no outer transaction is
            // open, because SQLite does not allow VACUUM inside a transaction.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public RecordModelDao recordModelDao() {
        // The lock is taken only on the first call; the second null check inside it ensures a
        // single RecordModelDao_Impl per database.
        if (_recordModelDao != null) {
            return _recordModelDao;
        } else {
            synchronized(this) {
                if(_recordModelDao == null) {
                    _recordModelDao = new RecordModelDao_Impl(this);
                }
                return _recordModelDao;
            }
        }
    }

    @Override
    public BackupModelDao backupModelDao() {
        // Same lazy double-checked creation for the backup DAO, sharing this database's lock.
        if (_backupModelDao != null) {
            return _backupModelDao;
        } else {
            synchronized(this) {
                if(_backupModelDao == null) {
                    _backupModelDao = new BackupModelDao_Impl(this);
                }
                return _backupModelDao;
            }
        }
    }
}
