/*
 * Stores and reads record rows in a Room database. One INSERT OR IGNORE adapter and four reusable
 * UPDATE/DELETE statements write the RecordModel table. A set of SELECTs reads that table either
 * alone or LEFT JOINed to BackupModel for a single user id. Each write binds its arguments, runs
 * inside a transaction and is rolled back if execution throws, because the success flag is set
 * only after the statement returns. Each read binds its placeholders, resolves column indexes
 * once, copies each row into a new model object and closes the cursor. The blocking reads release
 * their pooled query at once, while the LiveData reads keep the bound query for re-runs after
 * either table changes and release it only when the callback object is finalized.
 */
package com.smart.irecorder.model.db;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements RecordModelDao over one RoomDatabase. Apart from the insert adapter and the four
 * shared statements created in the constructor, no state survives between calls. The
 * unchecked-warning suppression applies to the whole class.
 */
@SuppressWarnings("unchecked")
public final class RecordModelDao_Impl implements RecordModelDao {
  /**
   * Runs every statement and query below, and also supplies the transactions and the invalidation
   * tracker that the LiveData methods depend on.
   */
  private final RoomDatabase __db;

  /**
   * Writes RecordModel objects with INSERT OR IGNORE. A row that would break a primary-key or
   * uniqueness constraint is skipped without error, so inserting an existing record leaves the
   * stored row unchanged instead of replacing it.
   */
  private final EntityInsertionAdapter<RecordModel> __insertionAdapterOfRecordModel;

  /**
   * Reused across calls through acquire and release, so its SQL is prepared once. Each caller must
   * release the statement it acquired, and the methods below do this in a finally block.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdatePath;

  /**
   * Shared DELETE for one id. It touches only RecordModel; no BackupModel rows are removed by this
   * statement.
   */
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  /**
   * Shared UPDATE that writes an integer state into transcribeState for one id.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateTranscribeState;

  /**
   * Shared UPDATE that writes showTimestamp, stored as 1 or 0, for one id.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateTranscribeTimestamp;

  /**
   * Only wires the adapter and the four statements to the given database; no SQL is run while the
   * object is built.
   */
  public RecordModelDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRecordModel = new EntityInsertionAdapter<RecordModel>(__db) {
      @Override
      public String createQuery() {
        // The placeholder order here fixes the bind indexes used in bind(): 1 id, 2 path, 3
        // duration, 4 createTime, 5 name, 6 showTimestamp, 7 transcribeState. A new column must be
        // added in both places at the same position, or values land in the wrong columns.
        return "INSERT OR IGNORE INTO `RecordModel` (`id`,`path`,`duration`,`createTime`,`name`,`showTimestamp`,`transcribeState`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RecordModel value) {
        // A null string is bound as SQL NULL because bindString on the platform statement rejects
        // null. The same guard repeats for path and name.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getPath() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPath());
        }
        // duration and createTime are primitive longs, so they can never be null and are bound
        // directly.
        stmt.bindLong(3, value.getDuration());
        stmt.bindLong(4, value.getCreateTime());
        if (value.getName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getName());
        }
        final int _tmp;
        // SQLite has no boolean type, so true is stored as 1 and false as 0. The readers below
        // treat any nonzero value as true.
        _tmp = value.isShowTimestamp() ? 1 : 0;
        stmt.bindLong(6, _tmp);
        // transcribeState is a primitive int and is widened to long for binding, with no null
        // case.
        stmt.bindLong(7, value.getTranscribeState());
      }
    };
    this.__preparedStmtOfUpdatePath = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE RecordModel SET path = ?,name = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE From RecordModel WHERE id = ? ";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateTranscribeState = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE RecordModel SET transcribeState = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateTranscribeTimestamp = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE RecordModel SET showTimestamp = ? WHERE id = ?";
        return _query;
      }
    };
  }

  /**
   * Inserts all given models in one transaction, so either every non-conflicting row is committed
   * or, if an insert throws, none are. An empty array commits an empty transaction and changes
   * nothing.
   */
  @Override
  public void insert(final RecordModel... modules) {
    // Room's check that this blocking call is not being made from inside a suspending transaction.
    // It throws instead of running if it is.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The adapter loops over the array and binds each model into the same prepared INSERT.
      // Conflicting rows are ignored by SQLite rather than reported here.
      __insertionAdapterOfRecordModel.insert(modules);
      // Reached only if every insert returned normally. If one throws, this flag stays unset and
      // endTransaction rolls back the whole batch.
      __db.setTransactionSuccessful();
    } finally {
      // Always ends the transaction, committing or rolling back, so a failed insert never leaves
      // the database inside an open transaction.
      __db.endTransaction();
    }
  }

  /**
   * Overwrites path and name for the row whose id matches. If no row matches, nothing changes and
   * no error is raised. A null path or name is written as NULL rather than being skipped.
   */
  @Override
  public void updatePath(final String id, final String path, final String name) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePath.acquire();
    // The bind order follows the SQL (path at 1, name at 2, id at 3), not the parameter order (id,
    // path, name). Swapping them would write the id into path and match on the wrong value without
    // any error.
    int _argIndex = 1;
    if (path == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, path);
    }
    _argIndex = 2;
    if (name == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, name);
    }
    _argIndex = 3;
    // A null id binds NULL, and `id = NULL` is never true in SQL, so the update then matches no
    // row.
    if (id == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, id);
    }
    // The update runs in its own short transaction, so it commits atomically and a throw leaves
    // the row as it was.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The release sits in the same finally as endTransaction, so the shared statement goes back
      // for reuse even when executeUpdateDelete throws.
      __preparedStmtOfUpdatePath.release(_stmt);
    }
  }

  /**
   * Removes the RecordModel row with the given id. Deleting an id that is not present is a no-op,
   * and a null id binds NULL, which matches nothing.
   */
  @Override
  public void delete(final String id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    if (id == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, id);
    }
    // The transaction and finally block follow the same commit-or-rollback pattern as the other
    // writes.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  /**
   * Sets transcribeState for one id. Placeholder 1 is the state and placeholder 2 the id. For
   * example, state 3 and id "a" run SET transcribeState = 3 WHERE id = 'a'.
   */
  @Override
  public void updateTranscribeState(final String id, final int state) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateTranscribeState.acquire();
    int _argIndex = 1;
    // The int state is bound as a long. Any int value is accepted; this method does not check the
    // range.
    _stmt.bindLong(_argIndex, state);
    _argIndex = 2;
    if (id == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, id);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateTranscribeState.release(_stmt);
    }
  }

  /**
   * Writes the show flag into the showTimestamp column of the row with the given id, leaving the
   * other columns unchanged.
   */
  @Override
  public void updateTranscribeTimestamp(final String id, final boolean show) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateTranscribeTimestamp.acquire();
    int _argIndex = 1;
    final int _tmp;
    // Converts the boolean the same way insert does: true becomes 1 and false becomes 0.
    _tmp = show ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    if (id == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, id);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateTranscribeTimestamp.release(_stmt);
    }
  }

  /**
   * Returns every RecordModel row merged with that user's BackupModel row if one exists, newest
   * createTime first. For example, createTime 2000 comes before 1000. The list is empty, never
   * null, when the table is empty.
   */
  @Override
  public List<RecordBackupModel> getAll(final String userId) {
    // Because userId is checked in the ON clause and not in WHERE, records with no backup row for
    // this user still appear, with all BackupModel columns NULL. A null userId therefore joins no
    // backup rows but still returns all records.
    final String _sql = "SELECT `id`, `path`, `duration`, `createTime`, `name`, `recordId`, `userId`, `backupStatus`, `backupErrorType`, `backupErrorMsg`, `driveId`, `showRestore`, `driveFileName`, `showTimestamp`, `transcribeState` FROM RecordModel r LEFT JOIN BackupModel b ON (r.id = b.recordId) AND  b.userId=? ORDER BY r.createTime DESC;";
    // Takes a pooled query object sized for one argument. It must be released after use, which the
    // finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    __db.assertNotSuspendingTransaction();
    // Runs the query on the calling thread. The false flag leaves the cursor as returned instead
    // of copying it, and no cancellation signal is passed.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop. A column missing from the
      // result throws here instead of misreading each row.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "recordId");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
      final int _cursorIndexOfBackupStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "backupStatus");
      final int _cursorIndexOfBackupErrorType = CursorUtil.getColumnIndexOrThrow(_cursor, "backupErrorType");
      final int _cursorIndexOfBackupErrorMsg = CursorUtil.getColumnIndexOrThrow(_cursor, "backupErrorMsg");
      final int _cursorIndexOfDriveId = CursorUtil.getColumnIndexOrThrow(_cursor, "driveId");
      final int _cursorIndexOfShowRestore = CursorUtil.getColumnIndexOrThrow(_cursor, "showRestore");
      final int _cursorIndexOfDriveFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "driveFileName");
      final int _cursorIndexOfShowTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "showTimestamp");
      final int _cursorIndexOfTranscribeState = CursorUtil.getColumnIndexOrThrow(_cursor, "transcribeState");
      // The list is sized to the row count up front, so it never needs to grow while rows are
      // added.
      final List<RecordBackupModel> _result = new ArrayList<RecordBackupModel>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final RecordBackupModel _item;
        _item = new RecordBackupModel();
        final String _tmpId;
        // getString yields null for a NULL column, so id, path and name can come back null if they
        // were stored that way.
        _tmpId = _cursor.getString(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpPath;
        _tmpPath = _cursor.getString(_cursorIndexOfPath);
        _item.setPath(_tmpPath);
        final long _tmpDuration;
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        _item.setDuration(_tmpDuration);
        final long _tmpCreateTime;
        _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _item.setCreateTime(_tmpCreateTime);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final String _tmpRecordId;
        // recordId, userId, backupErrorMsg, driveId and driveFileName are null for a record that
        // has no backup row for this user.
        _tmpRecordId = _cursor.getString(_cursorIndexOfRecordId);
        _item.setRecordId(_tmpRecordId);
        final String _tmpUserId;
        _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
        _item.setUserId(_tmpUserId);
        final int _tmpBackupStatus;
        // backupStatus and backupErrorType are primitive ints, so a NULL from an unmatched backup
        // row cannot come through as null. It reads as whatever the cursor returns for NULL, which
        // is 0 on the platform SQLite cursor.
        _tmpBackupStatus = _cursor.getInt(_cursorIndexOfBackupStatus);
        _item.setBackupStatus(_tmpBackupStatus);
        final int _tmpBackupErrorType;
        _tmpBackupErrorType = _cursor.getInt(_cursorIndexOfBackupErrorType);
        _item.setBackupErrorType(_tmpBackupErrorType);
        final String _tmpBackupErrorMsg;
        _tmpBackupErrorMsg = _cursor.getString(_cursorIndexOfBackupErrorMsg);
        _item.setBackupErrorMsg(_tmpBackupErrorMsg);
        final String _tmpDriveId;
        _tmpDriveId = _cursor.getString(_cursorIndexOfDriveId);
        _item.setDriveId(_tmpDriveId);
        final boolean _tmpShowRestore;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfShowRestore);
        // Any nonzero stored value becomes true. A missing backup row gives NULL, which reads as 0
        // and so as false.
        _tmpShowRestore = _tmp != 0;
        _item.setShowRestore(_tmpShowRestore);
        final String _tmpDriveFileName;
        _tmpDriveFileName = _cursor.getString(_cursorIndexOfDriveFileName);
        _item.setDriveFileName(_tmpDriveFileName);
        final boolean _tmpShowTimestamp;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfShowTimestamp);
        // Decodes showTimestamp with the same nonzero-is-true rule used for showRestore.
        _tmpShowTimestamp = _tmp_1 != 0;
        _item.setShowTimestamp(_tmpShowTimestamp);
        final int _tmpTranscribeState;
        _tmpTranscribeState = _cursor.getInt(_cursorIndexOfTranscribeState);
        _item.setTranscribeState(_tmpTranscribeState);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the query is released. Both steps run even if mapping a row
      // throws, so neither the cursor nor the pooled query leaks.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Observable form of getAll. It yields the same join and ordering, and it re-runs and emits a
   * fresh list after writes to either table.
   */
  @Override
  public LiveData<List<RecordBackupModel>> getAllLive(final String userId) {
    final String _sql = "SELECT `id`, `path`, `duration`, `createTime`, `name`, `recordId`, `userId`, `backupStatus`, `backupErrorType`, `backupErrorMsg`, `driveId`, `showRestore`, `driveFileName`, `showTimestamp`, `transcribeState` FROM RecordModel r LEFT JOIN BackupModel b ON (r.id = b.recordId) AND  b.userId=? ORDER BY r.createTime DESC;";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // The user id is bound once, now. Every later re-run reuses this binding, so a different user
    // needs a new LiveData from a new call.
    int _argIndex = 1;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    // Both table names are watched because the result depends on both. A write to RecordModel or
    // to BackupModel invalidates this LiveData and triggers another call(). The false flag means
    // call() is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"RecordModel",
        "BackupModel"}, false, new Callable<List<RecordBackupModel>>() {
      @Override
      public List<RecordBackupModel> call() throws Exception {
        // Called again on each invalidation, so the same bound statement is queried many times.
        // For that reason the statement is not released here.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "recordId");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfBackupStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "backupStatus");
          final int _cursorIndexOfBackupErrorType = CursorUtil.getColumnIndexOrThrow(_cursor, "backupErrorType");
          final int _cursorIndexOfBackupErrorMsg = CursorUtil.getColumnIndexOrThrow(_cursor, "backupErrorMsg");
          final int _cursorIndexOfDriveId = CursorUtil.getColumnIndexOrThrow(_cursor, "driveId");
          final int _cursorIndexOfShowRestore = CursorUtil.getColumnIndexOrThrow(_cursor, "showRestore");
          final int _cursorIndexOfDriveFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "driveFileName");
          final int _cursorIndexOfShowTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "showTimestamp");
          final int _cursorIndexOfTranscribeState = CursorUtil.getColumnIndexOrThrow(_cursor, "transcribeState");
          // Each run builds a new list rather than mutating the previous one, so observers receive
          // a new object after every change.
          final List<RecordBackupModel> _result = new ArrayList<RecordBackupModel>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final RecordBackupModel _item;
            _item = new RecordBackupModel();
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            _item.setId(_tmpId);
            final String _tmpPath;
            _tmpPath = _cursor.getString(_cursorIndexOfPath);
            _item.setPath(_tmpPath);
            final long _tmpDuration;
            _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
            _item.setDuration(_tmpDuration);
            final long _tmpCreateTime;
            _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
            _item.setCreateTime(_tmpCreateTime);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _item.setName(_tmpName);
            final String _tmpRecordId;
            _tmpRecordId = _cursor.getString(_cursorIndexOfRecordId);
            _item.setRecordId(_tmpRecordId);
            final String _tmpUserId;
            _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
            _item.setUserId(_tmpUserId);
            final int _tmpBackupStatus;
            _tmpBackupStatus = _cursor.getInt(_cursorIndexOfBackupStatus);
            _item.setBackupStatus(_tmpBackupStatus);
            final int _tmpBackupErrorType;
            _tmpBackupErrorType = _cursor.getInt(_cursorIndexOfBackupErrorType);
            _item.setBackupErrorType(_tmpBackupErrorType);
            final String _tmpBackupErrorMsg;
            _tmpBackupErrorMsg = _cursor.getString(_cursorIndexOfBackupErrorMsg);
            _item.setBackupErrorMsg(_tmpBackupErrorMsg);
            final String _tmpDriveId;
            _tmpDriveId = _cursor.getString(_cursorIndexOfDriveId);
            _item.setDriveId(_tmpDriveId);
            final boolean _tmpShowRestore;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfShowRestore);
            _tmpShowRestore = _tmp != 0;
            _item.setShowRestore(_tmpShowRestore);
            final String _tmpDriveFileName;
            _tmpDriveFileName = _cursor.getString(_cursorIndexOfDriveFileName);
            _item.setDriveFileName(_tmpDriveFileName);
            final boolean _tmpShowTimestamp;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfShowTimestamp);
            _tmpShowTimestamp = _tmp_1 != 0;
            _item.setShowTimestamp(_tmpShowTimestamp);
            final int _tmpTranscribeState;
            _tmpTranscribeState = _cursor.getInt(_cursorIndexOfTranscribeState);
            _item.setTranscribeState(_tmpTranscribeState);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed after each run. The statement has to stay valid for later
          // runs.
          _cursor.close();
        }
      }

      // The pooled query is returned only when this Callable is finalized, after the LiveData no
      // longer references it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Returns records whose backup row for this user has the given status, in no declared order
   * because the SQL has no ORDER BY.
   */
  @Override
  public List<RecordBackupModel> getModelsByStatus(final String userId, final int status) {
    // The WHERE test on b.backupStatus drops records with no backup row for this user, since their
    // backupStatus is NULL and `NULL = ?` is never true. Despite the LEFT JOIN, this behaves like
    // an inner join.
    final String _sql = "SELECT `id`, `path`, `duration`, `createTime`, `name`, `recordId`, `userId`, `backupStatus`, `backupErrorType`, `backupErrorMsg`, `driveId`, `showRestore`, `driveFileName`, `showTimestamp`, `transcribeState` FROM RecordModel r LEFT JOIN BackupModel b ON (r.id = b.recordId) AND  b.userId=? WHERE b.backupStatus = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    _argIndex = 2;
    // The status is bound as the second placeholder, after userId, matching their order in the
    // SQL.
    _statement.bindLong(_argIndex, status);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "recordId");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
      final int _cursorIndexOfBackupStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "backupStatus");
      final int _cursorIndexOfBackupErrorType = CursorUtil.getColumnIndexOrThrow(_cursor, "backupErrorType");
      final int _cursorIndexOfBackupErrorMsg = CursorUtil.getColumnIndexOrThrow(_cursor, "backupErrorMsg");
      final int _cursorIndexOfDriveId = CursorUtil.getColumnIndexOrThrow(_cursor, "driveId");
      final int _cursorIndexOfShowRestore = CursorUtil.getColumnIndexOrThrow(_cursor, "showRestore");
      final int _cursorIndexOfDriveFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "driveFileName");
      final int _cursorIndexOfShowTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "showTimestamp");
      final int _cursorIndexOfTranscribeState = CursorUtil.getColumnIndexOrThrow(_cursor, "transcribeState");
      // The result list is empty when no backup row for this user has the status.
      final List<RecordBackupModel> _result = new ArrayList<RecordBackupModel>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final RecordBackupModel _item;
        _item = new RecordBackupModel();
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpPath;
        _tmpPath = _cursor.getString(_cursorIndexOfPath);
        _item.setPath(_tmpPath);
        final long _tmpDuration;
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        _item.setDuration(_tmpDuration);
        final long _tmpCreateTime;
        _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _item.setCreateTime(_tmpCreateTime);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final String _tmpRecordId;
        _tmpRecordId = _cursor.getString(_cursorIndexOfRecordId);
        _item.setRecordId(_tmpRecordId);
        final String _tmpUserId;
        _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
        _item.setUserId(_tmpUserId);
        final int _tmpBackupStatus;
        _tmpBackupStatus = _cursor.getInt(_cursorIndexOfBackupStatus);
        _item.setBackupStatus(_tmpBackupStatus);
        final int _tmpBackupErrorType;
        _tmpBackupErrorType = _cursor.getInt(_cursorIndexOfBackupErrorType);
        _item.setBackupErrorType(_tmpBackupErrorType);
        final String _tmpBackupErrorMsg;
        _tmpBackupErrorMsg = _cursor.getString(_cursorIndexOfBackupErrorMsg);
        _item.setBackupErrorMsg(_tmpBackupErrorMsg);
        final String _tmpDriveId;
        _tmpDriveId = _cursor.getString(_cursorIndexOfDriveId);
        _item.setDriveId(_tmpDriveId);
        final boolean _tmpShowRestore;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfShowRestore);
        _tmpShowRestore = _tmp != 0;
        _item.setShowRestore(_tmpShowRestore);
        final String _tmpDriveFileName;
        _tmpDriveFileName = _cursor.getString(_cursorIndexOfDriveFileName);
        _item.setDriveFileName(_tmpDriveFileName);
        final boolean _tmpShowTimestamp;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfShowTimestamp);
        _tmpShowTimestamp = _tmp_1 != 0;
        _item.setShowTimestamp(_tmpShowTimestamp);
        final int _tmpTranscribeState;
        _tmpTranscribeState = _cursor.getInt(_cursorIndexOfTranscribeState);
        _item.setTranscribeState(_tmpTranscribeState);
        _result.add(_item);
      }
      // Rows come back in whatever order SQLite produces, so callers that need an order must sort
      // the list themselves.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Observable search by name: it emits records whose name contains key, joined with this user's
   * backup data, ordered by id descending. The result is refreshed after writes to either table.
   */
  @Override
  public LiveData<List<RecordBackupModel>> getModelsByKeyLive(final String userId,
      final String key) {
    // The pattern is built in SQL by concatenation, so key "abc" becomes '%abc%' and matches any
    // name containing abc. In SQLite's default LIKE this ignores ASCII case. An empty key gives
    // '%%' and matches every non-null name. Any % or _ inside key acts as a wildcard.
    final String _sql = "SELECT `id`, `path`, `duration`, `createTime`, `name`, `recordId`, `userId`, `backupStatus`, `backupErrorType`, `backupErrorMsg`, `driveId`, `showRestore`, `driveFileName`, `showTimestamp`, `transcribeState` FROM RecordModel r LEFT JOIN BackupModel b ON (r.id = b.recordId) AND  b.userId=? WHERE name LIKE '%' || ? || '%' ORDER BY id DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    _argIndex = 2;
    // A null key makes the concatenated pattern NULL, and LIKE NULL is never true, so the LiveData
    // then emits an empty list.
    if (key == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, key);
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"RecordModel",
        "BackupModel"}, true, new Callable<List<RecordBackupModel>>() {
      @Override
      public List<RecordBackupModel> call() throws Exception {
        // Each run reads inside a transaction, which is committed only after every row has been
        // copied and ended in the outer finally in all cases.
        __db.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
          try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
            final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
            final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "recordId");
            final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
            final int _cursorIndexOfBackupStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "backupStatus");
            final int _cursorIndexOfBackupErrorType = CursorUtil.getColumnIndexOrThrow(_cursor, "backupErrorType");
            final int _cursorIndexOfBackupErrorMsg = CursorUtil.getColumnIndexOrThrow(_cursor, "backupErrorMsg");
            final int _cursorIndexOfDriveId = CursorUtil.getColumnIndexOrThrow(_cursor, "driveId");
            final int _cursorIndexOfShowRestore = CursorUtil.getColumnIndexOrThrow(_cursor, "showRestore");
            final int _cursorIndexOfDriveFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "driveFileName");
            final int _cursorIndexOfShowTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "showTimestamp");
            final int _cursorIndexOfTranscribeState = CursorUtil.getColumnIndexOrThrow(_cursor, "transcribeState");
            // ORDER BY id DESC compares the stored id values, not createTime, so the ordering
            // differs from getAll.
            final List<RecordBackupModel> _result = new ArrayList<RecordBackupModel>(_cursor.getCount());
            while(_cursor.moveToNext()) {
              final RecordBackupModel _item;
              _item = new RecordBackupModel();
              final String _tmpId;
              _tmpId = _cursor.getString(_cursorIndexOfId);
              _item.setId(_tmpId);
              final String _tmpPath;
              _tmpPath = _cursor.getString(_cursorIndexOfPath);
              _item.setPath(_tmpPath);
              final long _tmpDuration;
              _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
              _item.setDuration(_tmpDuration);
              final long _tmpCreateTime;
              _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
              _item.setCreateTime(_tmpCreateTime);
              final String _tmpName;
              _tmpName = _cursor.getString(_cursorIndexOfName);
              _item.setName(_tmpName);
              final String _tmpRecordId;
              _tmpRecordId = _cursor.getString(_cursorIndexOfRecordId);
              _item.setRecordId(_tmpRecordId);
              final String _tmpUserId;
              _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
              _item.setUserId(_tmpUserId);
              final int _tmpBackupStatus;
              _tmpBackupStatus = _cursor.getInt(_cursorIndexOfBackupStatus);
              _item.setBackupStatus(_tmpBackupStatus);
              final int _tmpBackupErrorType;
              _tmpBackupErrorType = _cursor.getInt(_cursorIndexOfBackupErrorType);
              _item.setBackupErrorType(_tmpBackupErrorType);
              final String _tmpBackupErrorMsg;
              _tmpBackupErrorMsg = _cursor.getString(_cursorIndexOfBackupErrorMsg);
              _item.setBackupErrorMsg(_tmpBackupErrorMsg);
              final String _tmpDriveId;
              _tmpDriveId = _cursor.getString(_cursorIndexOfDriveId);
              _item.setDriveId(_tmpDriveId);
              final boolean _tmpShowRestore;
              final int _tmp;
              _tmp = _cursor.getInt(_cursorIndexOfShowRestore);
              _tmpShowRestore = _tmp != 0;
              _item.setShowRestore(_tmpShowRestore);
              final String _tmpDriveFileName;
              _tmpDriveFileName = _cursor.getString(_cursorIndexOfDriveFileName);
              _item.setDriveFileName(_tmpDriveFileName);
              final boolean _tmpShowTimestamp;
              final int _tmp_1;
              _tmp_1 = _cursor.getInt(_cursorIndexOfShowTimestamp);
              _tmpShowTimestamp = _tmp_1 != 0;
              _item.setShowTimestamp(_tmpShowTimestamp);
              final int _tmpTranscribeState;
              _tmpTranscribeState = _cursor.getInt(_cursorIndexOfTranscribeState);
              _item.setTranscribeState(_tmpTranscribeState);
              _result.add(_item);
            }
            // Set only after the whole cursor has been read. An exception while mapping skips it,
            // and the outer finally then ends the transaction without committing.
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            // The cursor is closed in the inner finally, before the outer finally ends the
            // transaction.
            _cursor.close();
          }
        } finally {
          __db.endTransaction();
        }
      }

      // As with getAllLive, the bound query lives as long as the Callable and is released only
      // when the Callable is finalized.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Returns one record merged with this user's backup data, or null if no row has the id. Backup
   * fields are empty when the user has no backup row for it.
   */
  @Override
  public RecordBackupModel getModelById(final String userId, final String id) {
    // Because the userId test is in the ON clause, a record without a backup for this user is
    // still found. Only an id that is not in RecordModel produces null.
    final String _sql = "SELECT `id`, `path`, `duration`, `createTime`, `name`, `recordId`, `userId`, `backupStatus`, `backupErrorType`, `backupErrorMsg`, `driveId`, `showRestore`, `driveFileName`, `showTimestamp`, `transcribeState` FROM RecordModel r LEFT JOIN BackupModel b ON (r.id = b.recordId) AND  b.userId=? WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    _argIndex = 2;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      // Binds the id as placeholder 2, after the user id, matching the order of the placeholders
      // in the SQL.
      _statement.bindString(_argIndex, id);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "recordId");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
      final int _cursorIndexOfBackupStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "backupStatus");
      final int _cursorIndexOfBackupErrorType = CursorUtil.getColumnIndexOrThrow(_cursor, "backupErrorType");
      final int _cursorIndexOfBackupErrorMsg = CursorUtil.getColumnIndexOrThrow(_cursor, "backupErrorMsg");
      final int _cursorIndexOfDriveId = CursorUtil.getColumnIndexOrThrow(_cursor, "driveId");
      final int _cursorIndexOfShowRestore = CursorUtil.getColumnIndexOrThrow(_cursor, "showRestore");
      final int _cursorIndexOfDriveFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "driveFileName");
      final int _cursorIndexOfShowTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "showTimestamp");
      final int _cursorIndexOfTranscribeState = CursorUtil.getColumnIndexOrThrow(_cursor, "transcribeState");
      final RecordBackupModel _result;
      // Only the first row is read. If the join ever yields several rows for one id, the rest are
      // ignored.
      if(_cursor.moveToFirst()) {
        _result = new RecordBackupModel();
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpPath;
        _tmpPath = _cursor.getString(_cursorIndexOfPath);
        _result.setPath(_tmpPath);
        final long _tmpDuration;
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        _result.setDuration(_tmpDuration);
        final long _tmpCreateTime;
        _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _result.setCreateTime(_tmpCreateTime);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _result.setName(_tmpName);
        final String _tmpRecordId;
        _tmpRecordId = _cursor.getString(_cursorIndexOfRecordId);
        _result.setRecordId(_tmpRecordId);
        final String _tmpUserId;
        _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
        _result.setUserId(_tmpUserId);
        final int _tmpBackupStatus;
        _tmpBackupStatus = _cursor.getInt(_cursorIndexOfBackupStatus);
        _result.setBackupStatus(_tmpBackupStatus);
        final int _tmpBackupErrorType;
        _tmpBackupErrorType = _cursor.getInt(_cursorIndexOfBackupErrorType);
        _result.setBackupErrorType(_tmpBackupErrorType);
        final String _tmpBackupErrorMsg;
        _tmpBackupErrorMsg = _cursor.getString(_cursorIndexOfBackupErrorMsg);
        _result.setBackupErrorMsg(_tmpBackupErrorMsg);
        final String _tmpDriveId;
        _tmpDriveId = _cursor.getString(_cursorIndexOfDriveId);
        _result.setDriveId(_tmpDriveId);
        final boolean _tmpShowRestore;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfShowRestore);
        _tmpShowRestore = _tmp != 0;
        _result.setShowRestore(_tmpShowRestore);
        final String _tmpDriveFileName;
        _tmpDriveFileName = _cursor.getString(_cursorIndexOfDriveFileName);
        _result.setDriveFileName(_tmpDriveFileName);
        final boolean _tmpShowTimestamp;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfShowTimestamp);
        _tmpShowTimestamp = _tmp_1 != 0;
        _result.setShowTimestamp(_tmpShowTimestamp);
        final int _tmpTranscribeState;
        _tmpTranscribeState = _cursor.getInt(_cursorIndexOfTranscribeState);
        _result.setTranscribeState(_tmpTranscribeState);
      } else {
        // An empty result returns null rather than an empty model, so callers must check for null.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Observable form of getModelById. It emits the merged model, or null when the id is absent, and
   * re-runs after writes to RecordModel or BackupModel.
   */
  @Override
  public LiveData<RecordBackupModel> getModelByIdLive(final String userId, final String id) {
    final String _sql = "SELECT `id`, `path`, `duration`, `createTime`, `name`, `recordId`, `userId`, `backupStatus`, `backupErrorType`, `backupErrorMsg`, `driveId`, `showRestore`, `driveFileName`, `showTimestamp`, `transcribeState` FROM RecordModel r LEFT JOIN BackupModel b ON (r.id = b.recordId) AND  b.userId=? WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    _argIndex = 2;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    // No transaction is used for these runs (the false flag), unlike getModelsByKeyLive.
    return __db.getInvalidationTracker().createLiveData(new String[]{"RecordModel",
        "BackupModel"}, false, new Callable<RecordBackupModel>() {
      @Override
      public RecordBackupModel call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "recordId");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfBackupStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "backupStatus");
          final int _cursorIndexOfBackupErrorType = CursorUtil.getColumnIndexOrThrow(_cursor, "backupErrorType");
          final int _cursorIndexOfBackupErrorMsg = CursorUtil.getColumnIndexOrThrow(_cursor, "backupErrorMsg");
          final int _cursorIndexOfDriveId = CursorUtil.getColumnIndexOrThrow(_cursor, "driveId");
          final int _cursorIndexOfShowRestore = CursorUtil.getColumnIndexOrThrow(_cursor, "showRestore");
          final int _cursorIndexOfDriveFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "driveFileName");
          final int _cursorIndexOfShowTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "showTimestamp");
          final int _cursorIndexOfTranscribeState = CursorUtil.getColumnIndexOrThrow(_cursor, "transcribeState");
          final RecordBackupModel _result;
          // On each run a missing row produces a null emission, so observers see null after the
          // record is deleted.
          if(_cursor.moveToFirst()) {
            _result = new RecordBackupModel();
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            _result.setId(_tmpId);
            final String _tmpPath;
            _tmpPath = _cursor.getString(_cursorIndexOfPath);
            _result.setPath(_tmpPath);
            final long _tmpDuration;
            _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
            _result.setDuration(_tmpDuration);
            final long _tmpCreateTime;
            _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
            _result.setCreateTime(_tmpCreateTime);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _result.setName(_tmpName);
            final String _tmpRecordId;
            _tmpRecordId = _cursor.getString(_cursorIndexOfRecordId);
            _result.setRecordId(_tmpRecordId);
            final String _tmpUserId;
            _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
            _result.setUserId(_tmpUserId);
            final int _tmpBackupStatus;
            _tmpBackupStatus = _cursor.getInt(_cursorIndexOfBackupStatus);
            _result.setBackupStatus(_tmpBackupStatus);
            final int _tmpBackupErrorType;
            _tmpBackupErrorType = _cursor.getInt(_cursorIndexOfBackupErrorType);
            _result.setBackupErrorType(_tmpBackupErrorType);
            final String _tmpBackupErrorMsg;
            _tmpBackupErrorMsg = _cursor.getString(_cursorIndexOfBackupErrorMsg);
            _result.setBackupErrorMsg(_tmpBackupErrorMsg);
            final String _tmpDriveId;
            _tmpDriveId = _cursor.getString(_cursorIndexOfDriveId);
            _result.setDriveId(_tmpDriveId);
            final boolean _tmpShowRestore;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfShowRestore);
            _tmpShowRestore = _tmp != 0;
            _result.setShowRestore(_tmpShowRestore);
            final String _tmpDriveFileName;
            _tmpDriveFileName = _cursor.getString(_cursorIndexOfDriveFileName);
            _result.setDriveFileName(_tmpDriveFileName);
            final boolean _tmpShowTimestamp;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfShowTimestamp);
            _tmpShowTimestamp = _tmp_1 != 0;
            _result.setShowTimestamp(_tmpShowTimestamp);
            final int _tmpTranscribeState;
            _tmpTranscribeState = _cursor.getInt(_cursorIndexOfTranscribeState);
            _result.setTranscribeState(_tmpTranscribeState);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The statement is kept for later runs. Only the cursor is closed.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Lists records whose backup row for this user has status 2 and whose name differs from the
   * stored driveFileName.
   */
  @Override
  public List<RecordBackupModel> getModelsNeedUpdateDriveName(final String userId) {
    // Records without a backup row drop out because their backupStatus is NULL. If either r.name
    // or b.driveFileName is NULL, `!=` yields NULL rather than true, so that row is also excluded.
    // For example, name "a" with driveFileName "b" matches, but name "a" with a NULL driveFileName
    // does not.
    final String _sql = "SELECT `id`, `path`, `duration`, `createTime`, `name`, `recordId`, `userId`, `backupStatus`, `backupErrorType`, `backupErrorMsg`, `driveId`, `showRestore`, `driveFileName`, `showTimestamp`, `transcribeState` FROM RecordModel r LEFT JOIN BackupModel b ON (r.id = b.recordId) AND  b.userId=? WHERE r.name != b.driveFileName AND b.backupStatus = 2";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "recordId");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
      final int _cursorIndexOfBackupStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "backupStatus");
      final int _cursorIndexOfBackupErrorType = CursorUtil.getColumnIndexOrThrow(_cursor, "backupErrorType");
      final int _cursorIndexOfBackupErrorMsg = CursorUtil.getColumnIndexOrThrow(_cursor, "backupErrorMsg");
      final int _cursorIndexOfDriveId = CursorUtil.getColumnIndexOrThrow(_cursor, "driveId");
      final int _cursorIndexOfShowRestore = CursorUtil.getColumnIndexOrThrow(_cursor, "showRestore");
      final int _cursorIndexOfDriveFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "driveFileName");
      final int _cursorIndexOfShowTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "showTimestamp");
      final int _cursorIndexOfTranscribeState = CursorUtil.getColumnIndexOrThrow(_cursor, "transcribeState");
      // The list is empty, never null, when no record meets both conditions.
      final List<RecordBackupModel> _result = new ArrayList<RecordBackupModel>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final RecordBackupModel _item;
        _item = new RecordBackupModel();
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpPath;
        _tmpPath = _cursor.getString(_cursorIndexOfPath);
        _item.setPath(_tmpPath);
        final long _tmpDuration;
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        _item.setDuration(_tmpDuration);
        final long _tmpCreateTime;
        _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _item.setCreateTime(_tmpCreateTime);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final String _tmpRecordId;
        _tmpRecordId = _cursor.getString(_cursorIndexOfRecordId);
        _item.setRecordId(_tmpRecordId);
        final String _tmpUserId;
        _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
        _item.setUserId(_tmpUserId);
        final int _tmpBackupStatus;
        _tmpBackupStatus = _cursor.getInt(_cursorIndexOfBackupStatus);
        _item.setBackupStatus(_tmpBackupStatus);
        final int _tmpBackupErrorType;
        _tmpBackupErrorType = _cursor.getInt(_cursorIndexOfBackupErrorType);
        _item.setBackupErrorType(_tmpBackupErrorType);
        final String _tmpBackupErrorMsg;
        _tmpBackupErrorMsg = _cursor.getString(_cursorIndexOfBackupErrorMsg);
        _item.setBackupErrorMsg(_tmpBackupErrorMsg);
        final String _tmpDriveId;
        _tmpDriveId = _cursor.getString(_cursorIndexOfDriveId);
        _item.setDriveId(_tmpDriveId);
        final boolean _tmpShowRestore;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfShowRestore);
        _tmpShowRestore = _tmp != 0;
        _item.setShowRestore(_tmpShowRestore);
        final String _tmpDriveFileName;
        _tmpDriveFileName = _cursor.getString(_cursorIndexOfDriveFileName);
        _item.setDriveFileName(_tmpDriveFileName);
        final boolean _tmpShowTimestamp;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfShowTimestamp);
        _tmpShowTimestamp = _tmp_1 != 0;
        _item.setShowTimestamp(_tmpShowTimestamp);
        final int _tmpTranscribeState;
        _tmpTranscribeState = _cursor.getInt(_cursorIndexOfTranscribeState);
        _item.setTranscribeState(_tmpTranscribeState);
        _result.add(_item);
      }
      // No ORDER BY is declared, so the order is whatever SQLite returns.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Overload without a user: it reads only RecordModel and returns a plain RecordModel, or null if
   * no row has the id. No backup columns are involved.
   */
  @Override
  public RecordModel getModelById(final String id) {
    // Each column is qualified with the table name and given back its plain name, so the cursor
    // lookups below find "id", "path" and the rest under their usual names.
    final String _sql = "SELECT `RecordModel`.`id` AS `id`, `RecordModel`.`path` AS `path`, `RecordModel`.`duration` AS `duration`, `RecordModel`.`createTime` AS `createTime`, `RecordModel`.`name` AS `name`, `RecordModel`.`showTimestamp` AS `showTimestamp`, `RecordModel`.`transcribeState` AS `transcribeState` FROM RecordModel WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfShowTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "showTimestamp");
      final int _cursorIndexOfTranscribeState = CursorUtil.getColumnIndexOrThrow(_cursor, "transcribeState");
      final RecordModel _result;
      // At most one row is read. A missing id leaves the result null rather than throwing.
      if(_cursor.moveToFirst()) {
        _result = new RecordModel();
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpPath;
        _tmpPath = _cursor.getString(_cursorIndexOfPath);
        _result.setPath(_tmpPath);
        final long _tmpDuration;
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        _result.setDuration(_tmpDuration);
        final long _tmpCreateTime;
        _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _result.setCreateTime(_tmpCreateTime);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _result.setName(_tmpName);
        final boolean _tmpShowTimestamp;
        final int _tmp;
        // The stored 1 or 0 is turned back into a boolean, with any nonzero value read as true.
        _tmp = _cursor.getInt(_cursorIndexOfShowTimestamp);
        _tmpShowTimestamp = _tmp != 0;
        _result.setShowTimestamp(_tmpShowTimestamp);
        final int _tmpTranscribeState;
        _tmpTranscribeState = _cursor.getInt(_cursorIndexOfTranscribeState);
        _result.setTranscribeState(_tmpTranscribeState);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns all RecordModel rows whose transcribeState equals the given int, as plain models
   * without backup data and in no declared order.
   */
  @Override
  public List<RecordModel> getModelsByTranscribeState(final int state) {
    final String _sql = "SELECT `RecordModel`.`id` AS `id`, `RecordModel`.`path` AS `path`, `RecordModel`.`duration` AS `duration`, `RecordModel`.`createTime` AS `createTime`, `RecordModel`.`name` AS `name`, `RecordModel`.`showTimestamp` AS `showTimestamp`, `RecordModel`.`transcribeState` AS `transcribeState` FROM RecordModel WHERE transcribeState = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The state is the only placeholder and is bound as a long. A value that no row holds simply
    // returns an empty list.
    _statement.bindLong(_argIndex, state);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfShowTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "showTimestamp");
      final int _cursorIndexOfTranscribeState = CursorUtil.getColumnIndexOrThrow(_cursor, "transcribeState");
      // The list is sized to the row count and is empty, never null, when nothing matches.
      final List<RecordModel> _result = new ArrayList<RecordModel>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final RecordModel _item;
        _item = new RecordModel();
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpPath;
        _tmpPath = _cursor.getString(_cursorIndexOfPath);
        _item.setPath(_tmpPath);
        final long _tmpDuration;
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        _item.setDuration(_tmpDuration);
        final long _tmpCreateTime;
        _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _item.setCreateTime(_tmpCreateTime);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final boolean _tmpShowTimestamp;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfShowTimestamp);
        _tmpShowTimestamp = _tmp != 0;
        _item.setShowTimestamp(_tmpShowTimestamp);
        final int _tmpTranscribeState;
        _tmpTranscribeState = _cursor.getInt(_cursorIndexOfTranscribeState);
        _item.setTranscribeState(_tmpTranscribeState);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // The pooled query is released after the cursor is closed, even when reading a row throws.
      _statement.release();
    }
  }
}
