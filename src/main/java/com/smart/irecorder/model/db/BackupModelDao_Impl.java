/*
 * Carries out BackupModelDao on a RoomDatabase by binding method arguments into prepared SQL
 * statements. The constructor builds one insertion adapter and four reusable update/delete
 * statements that share the database. Each write method asserts it is not inside a suspending
 * transaction, opens a transaction, runs the statement, marks it successful and ends it, then
 * returns any shared statement in a finally block. getAllBackup reads the whole table through a
 * cursor and rebuilds a BackupModel per row, converting nullable text and the 0/1 flag back to
 * Java values.
 */
package com.smart.irecorder.model.db;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class BackupModelDao_Impl implements BackupModelDao {
    // Owns the transactions and connections every method here uses; the shared statements below
    // are tied to it.
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<BackupModel> __insertionAdapterOfBackupModel;

    // Each SharedSQLiteStatement is compiled once and handed out by acquire; it must be released
    // after use so the next call can reuse it.
    private final SharedSQLiteStatement __preparedStmtOfHasChangeDriveName;

    private final SharedSQLiteStatement __preparedStmtOfClearShowRestore;

    private final SharedSQLiteStatement __preparedStmtOfShowRestore;

    private final SharedSQLiteStatement __preparedStmtOfClearAllBackup;

    public BackupModelDao_Impl(@NonNull final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfBackupModel = new EntityInsertionAdapter<BackupModel>(__db) {
            @Override
            @NonNull
            public String createQuery() {
                // The column order here fixes the bind indices used in bind: recordId is 1 and
                // driveFileName is 8.
                return "INSERT OR REPLACE INTO `BackupModel` (`recordId`,`userId`,`backupStatus`,`backupErrorType`,`backupErrorMsg`,`driveId`,`showRestore`,`driveFileName`) VALUES (?,?,?,?,?,?,?,?)";
            }

            // Fills the eight placeholders of one INSERT for one BackupModel, the adapter calling
            // it once per object passed to insert.
            @Override
            public void bind(@NonNull final SupportSQLiteStatement statement,
                    @NonNull final BackupModel value) {
                // A null String is bound as SQL NULL rather than passed to bindString; for
                // recordId and userId the NOT NULL columns then make the insert fail.
                if (value.getRecordId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.getRecordId());
                }
                if (value.getUserId() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getUserId());
                }
                statement.bindLong(3, value.getBackupStatus());
                statement.bindLong(4, value.getBackupErrorType());
                if (value.getBackupErrorMsg() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.getBackupErrorMsg());
                }
                if (value.getDriveId() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, value.getDriveId());
                }
                // The boolean becomes 1 or 0 because SQLite has no boolean type; getAllBackup
                // reverses this with a non-zero test.
                final int _tmp = value.isShowRestore() ? 1 : 0;
                statement.bindLong(7, _tmp);
                if (value.getDriveFileName() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, value.getDriveFileName());
                }
            }
        };
        this.__preparedStmtOfHasChangeDriveName = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                // Placeholder order differs from the method's argument order: driveFileName is 1,
                // recordId 2 and userId 3, which hasChangeDriveName follows when binding.
                final String _query = "UPDATE BackupModel SET driveFileName = ? WHERE recordId = ? AND userId = ?";
                return _query;
            }
        };
        this.__preparedStmtOfClearShowRestore = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                final String _query = "UPDATE BackupModel SET showRestore = 0 WHERE showRestore = 1 AND userId=?";
                return _query;
            }
        };
        this.__preparedStmtOfShowRestore = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                final String _query = "UPDATE BackupModel SET showRestore = 1 WHERE recordId = ? AND userId=?";
                return _query;
            }
        };
        this.__preparedStmtOfClearAllBackup = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                final String _query = "DELETE FROM BackupModel";
                return _query;
            }
        };
    }

    @Override
    public void insert(final BackupModel... equalizerPresets) {
        // Room throws here if the call is made from inside a coroutine-style suspending
        // transaction, before any work starts.
        __db.assertNotSuspendingTransaction();
        // All objects of one varargs call go in one transaction, so if any insert throws, none of
        // them is committed.
        __db.beginTransaction();
        try {
            __insertionAdapterOfBackupModel.insert(equalizerPresets);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void hasChangeDriveName(final String userId, final String recordId,
            final String driveFileName) {
        __db.assertNotSuspendingTransaction();
        // The statement is taken from the shared slot and must reach release in the finally block
        // below, even when the update throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfHasChangeDriveName.acquire();
        // Binding in SQL placeholder order: the new file name first, then the WHERE values. With
        // no matching row the update changes nothing and raises no error.
        if (driveFileName == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, driveFileName);
        }
        if (recordId == null) {
            _stmt.bindNull(2);
        } else {
            _stmt.bindString(2, recordId);
        }
        if (userId == null) {
            _stmt.bindNull(3);
        } else {
            _stmt.bindString(3, userId);
        }
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            // Release comes after endTransaction so the statement is returned whether the update
            // succeeded or threw.
            __preparedStmtOfHasChangeDriveName.release(_stmt);
        }
    }

    @Override
    public void clearShowRestore(final String userId) {
        __db.assertNotSuspendingTransaction();
        // One bound value: only rows of this userId that currently have showRestore = 1 are reset
        // to 0.
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearShowRestore.acquire();
        if (userId == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, userId);
        }
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfClearShowRestore.release(_stmt);
        }
    }

    @Override
    public void showRestore(final String userId, final String recordId) {
        __db.assertNotSuspendingTransaction();
        // Sets the flag on the single row matching this recordId and userId; other flagged rows of
        // the user are left as they are.
        final SupportSQLiteStatement _stmt = __preparedStmtOfShowRestore.acquire();
        if (recordId == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, recordId);
        }
        if (userId == null) {
            _stmt.bindNull(2);
        } else {
            _stmt.bindString(2, userId);
        }
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfShowRestore.release(_stmt);
        }
    }

    @Override
    public void clearAllBackup() {
        __db.assertNotSuspendingTransaction();
        // No arguments to bind, since the DELETE has no WHERE clause and removes every row.
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearAllBackup.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfClearAllBackup.release(_stmt);
        }
    }

    @Override
    public List<BackupModel> getAllBackup() {
        // The columns are listed explicitly with aliases so that the index lookups below find them
        // by name.
        final String _sql = "SELECT `BackupModel`.`recordId` AS `recordId`, `BackupModel`.`userId` AS `userId`, `BackupModel`.`backupStatus` AS `backupStatus`, `BackupModel`.`backupErrorType` AS `backupErrorType`, `BackupModel`.`backupErrorMsg` AS `backupErrorMsg`, `BackupModel`.`driveId` AS `driveId`, `BackupModel`.`showRestore` AS `showRestore`, `BackupModel`.`driveFileName` AS `driveFileName` FROM BackupModel";
        // The query is acquired with zero bind arguments and must be released in the finally
        // block.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        // Runs the SELECT synchronously on the calling thread with no cancellation signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "recordId");
            final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
            final int _cursorIndexOfBackupStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "backupStatus");
            final int _cursorIndexOfBackupErrorType = CursorUtil.getColumnIndexOrThrow(_cursor, "backupErrorType");
            final int _cursorIndexOfBackupErrorMsg = CursorUtil.getColumnIndexOrThrow(_cursor, "backupErrorMsg");
            final int _cursorIndexOfDriveId = CursorUtil.getColumnIndexOrThrow(_cursor, "driveId");
            final int _cursorIndexOfShowRestore = CursorUtil.getColumnIndexOrThrow(_cursor, "showRestore");
            final int _cursorIndexOfDriveFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "driveFileName");
            // Pre-sized to the row count. An empty table yields an empty list, never null.
            final List<BackupModel> _result = new ArrayList<BackupModel>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final BackupModel _item;
                _item = new BackupModel();
                final String _tmpRecordId;
                // Guards against SQL NULL before getString; with the NOT NULL key columns this
                // branch is not reached for rows stored by insert.
                if (_cursor.isNull(_cursorIndexOfRecordId)) {
                    _tmpRecordId = null;
                } else {
                    _tmpRecordId = _cursor.getString(_cursorIndexOfRecordId);
                }
                _item.setRecordId(_tmpRecordId);
                final String _tmpUserId;
                if (_cursor.isNull(_cursorIndexOfUserId)) {
                    _tmpUserId = null;
                } else {
                    _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
                }
                _item.setUserId(_tmpUserId);
                final int _tmpBackupStatus;
                // getInt on a NOT NULL INTEGER column, so no null check is needed for the two int
                // fields.
                _tmpBackupStatus = _cursor.getInt(_cursorIndexOfBackupStatus);
                _item.setBackupStatus(_tmpBackupStatus);
                final int _tmpBackupErrorType;
                _tmpBackupErrorType = _cursor.getInt(_cursorIndexOfBackupErrorType);
                _item.setBackupErrorType(_tmpBackupErrorType);
                final String _tmpBackupErrorMsg;
                if (_cursor.isNull(_cursorIndexOfBackupErrorMsg)) {
                    _tmpBackupErrorMsg = null;
                } else {
                    _tmpBackupErrorMsg = _cursor.getString(_cursorIndexOfBackupErrorMsg);
                }
                _item.setBackupErrorMsg(_tmpBackupErrorMsg);
                final String _tmpDriveId;
                if (_cursor.isNull(_cursorIndexOfDriveId)) {
                    _tmpDriveId = null;
                } else {
                    _tmpDriveId = _cursor.getString(_cursorIndexOfDriveId);
                }
                _item.setDriveId(_tmpDriveId);
                final boolean _tmpShowRestore;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfShowRestore);
                // Any non-zero value maps to true, for example 1 gives true and 0 gives false.
                _tmpShowRestore = _tmp != 0;
                _item.setShowRestore(_tmpShowRestore);
                final String _tmpDriveFileName;
                if (_cursor.isNull(_cursorIndexOfDriveFileName)) {
                    _tmpDriveFileName = null;
                } else {
                    _tmpDriveFileName = _cursor.getString(_cursorIndexOfDriveFileName);
                }
                _item.setDriveFileName(_tmpDriveFileName);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed and the query returned to its pool even if reading a row
            // throws.
            _cursor.close();
            _statement.release();
        }
    }
}
