/*
 * Room queries over the record table. Most of them LEFT JOIN the backup table, so each recording
 * comes back as a RecordBackupModel carrying one user's backup state. Because the userId test sits
 * in the join condition, records that user never backed up still appear, with IFNULL filling
 * userId '-1', empty strings and zero flags. Plain RecordModel reads, the path and transcription
 * updates, insert and delete work on the record table alone, while backup rows are written through
 * a separate DAO.
 */
package com.smart.irecorder.model.db;

import androidx.lifecycle.LiveData;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@androidx.room.Dao
public interface RecordModelDao {
    /**
     * Changes the path only while the stored path still equals oldPath; if it changed in between,
     * no row matches and nothing is updated.
     */
    @Query("UPDATE record SET path = :newPath WHERE id = :id AND path = :oldPath")
    void updatePath(String id, String oldPath, String newPath);

    @Query("UPDATE record SET transcribeState = :state WHERE id = :id")
    void updateTranscribeState(String id, int state);

    @Query("UPDATE record SET showTimestamp = :showTimestamp WHERE id = :id")
    void updateTranscribeTimestamp(String id, boolean showTimestamp);

    //先查询是否有备份
    @Query("SELECT record.*,IFNULL(backup.userId,'-1') as userId,IFNULL(backup.recordId,'') as recordId,IFNULL(backup.backupStatus,0) as backupStatus,IFNULL(backup.backupErrorType,0) as backupErrorType," +
            "IFNULL(backup.backupErrorMsg,'') as backupErrorMsg,IFNULL(backup.driveId,'') as driveId,IFNULL(backup.showRestore,0) as showRestore,IFNULL(backup.driveFileName,'') as driveFileName FROM record LEFT JOIN backup ON record.id == backup.recordId AND backup.userId = :userId GROUP BY record.id ORDER BY record.createTime ASC")
    LiveData<List<RecordBackupModel>> getAllLive(String userId);

    /**
     * Same query as getAllLive but run once, synchronously. GROUP BY record.id keeps one row per
     * recording even if several backup rows match.
     */
    @Query("SELECT record.*,IFNULL(backup.userId,'-1') as userId,IFNULL(backup.recordId,'') as recordId,IFNULL(backup.backupStatus,0) as backupStatus,IFNULL(backup.backupErrorType,0) as backupErrorType," +
            "IFNULL(backup.backupErrorMsg,'') as backupErrorMsg,IFNULL(backup.driveId,'') as driveId,IFNULL(backup.showRestore,0) as showRestore,IFNULL(backup.driveFileName,'') as driveFileName FROM record LEFT JOIN backup ON record.id == backup.recordId AND backup.userId = :userId GROUP BY record.id ORDER BY record.createTime ASC")
    List<RecordBackupModel> getAll(String userId);

    /**
     * The status test sits in WHERE, after the join, so recordings with no backup row for this
     * user have a NULL status and are dropped. Asking for status 0 therefore returns only explicit
     * backup rows holding 0, not records that merely got the IFNULL default.
     */
    @Query("SELECT record.*,IFNULL(backup.userId,'-1') as userId,IFNULL(backup.recordId,'') as recordId,IFNULL(backup.backupStatus,0) as backupStatus,IFNULL(backup.backupErrorType,0) as backupErrorType,IFNULL(backup.driveFileName,'') as driveFileName," +
            "IFNULL(backup.backupErrorMsg,'') as backupErrorMsg,IFNULL(backup.driveId,'') as driveId,IFNULL(backup.showRestore,0) as showRestore FROM record LEFT JOIN backup ON record.id == backup.recordId AND backup.userId = :userId WHERE backup.backupStatus = :status GROUP BY record.id ORDER BY record.createTime ASC")
    List<RecordBackupModel> getModelsByStatus(String userId, int status);

    /**
     * Picks recordings whose backup row for this user has status 1 and hasChangeDriveName = 1.
     */
    @Query("SELECT record.*,IFNULL(backup.userId,'-1') as userId,IFNULL(backup.recordId,'') as recordId,IFNULL(backup.backupStatus,0) as backupStatus,IFNULL(backup.backupErrorType,0) as backupErrorType,IFNULL(backup.driveFileName,'') as driveFileName," +
            "IFNULL(backup.backupErrorMsg,'') as backupErrorMsg,IFNULL(backup.driveId,'') as driveId,IFNULL(backup.showRestore,0) as showRestore FROM record LEFT JOIN backup ON record.id == backup.recordId AND backup.userId = :userId WHERE backup.backupStatus = 1 AND backup.hasChangeDriveName = 1 GROUP BY record.id ORDER BY record.createTime ASC")
    List<RecordBackupModel> getModelsNeedUpdateDriveName(String userId);

    @Query("SELECT * FROM record WHERE transcribeState = :state ORDER BY createTime ASC")
    List<RecordModel> getModelsByTranscribeState(int state);

    /**
     * Record table only, with no backup columns; returns null when no row has this id.
     */
    @Query("SELECT * FROM record WHERE id = :id LIMIT 1")
    RecordModel getModelById(String id);

    /**
     * Single-row form of the joined query with no GROUP BY, so if several backup rows match, Room
     * maps the first row returned. Null when the id is absent.
     */
    @Query("SELECT record.*,IFNULL(backup.userId,'-1') as userId,IFNULL(backup.recordId,'') as recordId,IFNULL(backup.backupStatus,0) as backupStatus,IFNULL(backup.backupErrorType,0) as backupErrorType,IFNULL(backup.driveFileName,'') as driveFileName," +
            "IFNULL(backup.backupErrorMsg,'') as backupErrorMsg,IFNULL(backup.driveId,'') as driveId,IFNULL(backup.showRestore,0) as showRestore FROM record LEFT JOIN backup ON record.id == backup.recordId AND backup.userId = :userId WHERE record.id = :id")
    RecordBackupModel getModelById(String userId, String id);

    @Query("SELECT record.*,IFNULL(backup.userId,'-1') as userId,IFNULL(backup.recordId,'') as recordId,IFNULL(backup.backupStatus,0) as backupStatus,IFNULL(backup.backupErrorType,0) as backupErrorType," +
            "IFNULL(backup.backupErrorMsg,'') as backupErrorMsg,IFNULL(backup.driveId,'') as driveId,IFNULL(backup.showRestore,0) as showRestore,IFNULL(backup.driveFileName,'') as driveFileName FROM record LEFT JOIN backup ON record.id == backup.recordId AND backup.userId = :userId WHERE record.id = :id")
    LiveData<RecordBackupModel> getModelByIdLive(String userId, String id);

    /**
     * Substring search on the full path: "rec" matches any record whose path contains it. % and _
     * inside the argument act as LIKE wildcards, and with no ORDER BY the row order is left to
     * SQLite.
     */
    @Query("SELECT record.*,IFNULL(backup.userId,'-1') as userId,IFNULL(backup.recordId,'') as recordId,IFNULL(backup.backupStatus,0) as backupStatus,IFNULL(backup.backupErrorType,0) as backupErrorType," +
            "IFNULL(backup.backupErrorMsg,'') as backupErrorMsg,IFNULL(backup.driveId,'') as driveId,IFNULL(backup.showRestore,0) as showRestore,IFNULL(backup.driveFileName,'') as driveFileName FROM record LEFT JOIN backup ON record.id == backup.recordId AND backup.userId = :userId WHERE record.path LIKE '%' || :path || '%'")
    LiveData<List<RecordBackupModel>> getModelsByKeyLive(String userId, String path);

    /**
     * REPLACE: inserting a record whose primary key already exists deletes the old row and writes
     * the new one, so every column takes the new object's value.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(RecordModel... models);

    /**
     * Removes only the record row; this statement leaves backup rows for the id untouched.
     */
    @Query("DELETE FROM record WHERE id = :id")
    void delete(String id);
}
