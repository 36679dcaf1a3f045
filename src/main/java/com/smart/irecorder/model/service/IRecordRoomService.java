/*
 * Contract for the local database side: joined record-and-backup reads for a user, plain record
 * reads and writes, and backup row updates and flags.
 */
package com.smart.irecorder.model.service;

import androidx.lifecycle.LiveData;

import com.smart.irecorder.model.db.BackupModel;
import com.smart.irecorder.model.db.RecordBackupModel;
import com.smart.irecorder.model.db.RecordModel;

import java.util.List;

public interface IRecordRoomService {

    List<RecordBackupModel> getModels(String userId);

    List<RecordBackupModel> getModelsByStatus(String userId, int status);

    List<RecordBackupModel> getModelsNeedUpdateDriveName(String userId);

    LiveData<List<RecordBackupModel>> getModelsLive(String userId);

    RecordBackupModel getModelById(String userId, String id);

    LiveData<RecordBackupModel> getModelByIdLive(String userId, String id);

    LiveData<List<RecordBackupModel>> getModelsByKeyLive(String userId, String path);

    List<BackupModel> getAllBackupModel();

    void clearAllBackup();

    void insertModel(RecordModel model);

    void insertBackupModel(BackupModel model);

    /**
     * Splits one joined model back into a record row and a backup row.
     */
    void insertRestoreModel(RecordBackupModel model);

    RecordModel getModelById(String id);

    void updateTranscribeState(String id, int state);

    void updateTranscribeTimeStamp(String id, boolean showTimestamp);

    List<RecordModel> getModelByTranscribeState(int state);

    void deleteModel(String id);

    /**
     * The second argument is matched against the stored path and the third becomes the new path;
     * when the stored path differs, nothing changes.
     */
    void updatePath(String id, String path, String name);

    void updateBackup(String userId, String recordId, int status, int errorType, String errorMsg, String driveId,String driveFileName);

    void hasChangeDriveName(String userId, String recordId, String driveFileName);

    void clearShowRestore(String userId);

    void showRestore(String userId, String recordId);
}
