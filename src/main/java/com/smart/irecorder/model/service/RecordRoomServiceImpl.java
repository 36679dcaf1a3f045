/*
 * Implements the database contract by delegating to the record DAO and the backup DAO taken from
 * IRecordDatabase. Most methods pass straight through. insertRestoreModel and updateBackup instead
 * build fresh entity objects from their arguments before inserting them. Joined reads rely on the
 * record DAO's LEFT JOIN, so a record without a backup row for the user still comes back with
 * default backup fields.
 */
package com.smart.irecorder.model.service;

import android.content.Context;

import androidx.lifecycle.LiveData;

import com.smart.irecorder.model.db.BackupModel;
import com.smart.irecorder.model.db.BackupModelDao;
import com.smart.irecorder.model.db.IRecordDatabase;
import com.smart.irecorder.model.db.RecordBackupModel;
import com.smart.irecorder.model.db.RecordModel;
import com.smart.irecorder.model.db.RecordModelDao;

import java.util.List;

public class RecordRoomServiceImpl implements IRecordRoomService {

    private final RecordModelDao rDao;
    private final BackupModelDao bDao;

    /**
     * Calls IRecordDatabase.getInstance once for each DAO; the context is not kept after
     * construction.
     */
    public RecordRoomServiceImpl(Context context) {
        rDao = IRecordDatabase.getInstance(context).recordModelDao();
        bDao = IRecordDatabase.getInstance(context).backupModelDao();
    }

    @Override
    public List<RecordBackupModel> getModels(String userId) {
        return rDao.getAll(userId);
    }

    @Override
    public List<RecordBackupModel> getModelsByStatus(String userId, int status) {
        return rDao.getModelsByStatus(userId, status);
    }

    @Override
    public List<RecordBackupModel> getModelsNeedUpdateDriveName(String userId) {
        return rDao.getModelsNeedUpdateDriveName(userId);
    }

    @Override
    public LiveData<List<RecordBackupModel>> getModelsLive(String userId) {
        return rDao.getAllLive(userId);
    }

    @Override
    public RecordBackupModel getModelById(String userId, String id) {
        return rDao.getModelById(userId, id);
    }

    @Override
    public LiveData<RecordBackupModel> getModelByIdLive(String userId, String id) {
        return rDao.getModelByIdLive(userId, id);
    }

    @Override
    public LiveData<List<RecordBackupModel>> getModelsByKeyLive(String userId, String path) {
        return rDao.getModelsByKeyLive(userId, path);
    }

    @Override
    public List<BackupModel> getAllBackupModel() {
        return bDao.getAllBackup();
    }

    @Override
    public void clearAllBackup() {
        bDao.clearAllBackup();
    }

    @Override
    public void insertModel(RecordModel model) {
        rDao.insert(model);
    }

    @Override
    public void insertBackupModel(BackupModel model) {
        bDao.insert(model);
    }

    @Override
    public void insertRestoreModel(RecordBackupModel model) {
        // Only id, createTime, duration and path are copied. transcribeState and showTimestamp
        // keep a new RecordModel's values, and since the record insert uses REPLACE, an existing
        // row with this id is overwritten with them.
        RecordModel recordModel = new RecordModel();
        recordModel.setId(model.getId());
        recordModel.setCreateTime(model.getCreateTime());
        recordModel.setDuration(model.getDuration());
        recordModel.setPath(model.getPath());
        // Inserted before the backup row, which refers to it by recordId.
        rDao.insert(recordModel);
        // Error type and message are not copied, so the restored backup row carries whatever a new
        // BackupModel holds for them.
        BackupModel backupModel = new BackupModel();
        backupModel.setUserId(model.getUserId());
        backupModel.setRecordId(model.getId());
        backupModel.setDriveId(model.getDriveId());
        backupModel.setBackupStatus(model.getBackupStatus());
        backupModel.setShowRestore(model.isShowRestore());
        backupModel.setDriveFileName(model.getDriveFileName());
        bDao.insert(backupModel);
    }

    @Override
    public RecordModel getModelById(String id) {
        return rDao.getModelById(id);
    }

    @Override
    public void updateTranscribeState(String id, int state) {
        rDao.updateTranscribeState(id, state);
    }

    @Override
    public void updateTranscribeTimeStamp(String id, boolean showTimestamp) {
        rDao.updateTranscribeTimestamp(id, showTimestamp);
    }

    @Override
    public List<RecordModel> getModelByTranscribeState(int state) {
        return rDao.getModelsByTranscribeState(state);
    }

    @Override
    public void deleteModel(String id) {
        rDao.delete(id);
    }

    @Override
    public void updatePath(String id, String path, String name) {
        // path is passed as the expected old path and name as the new path value, so the row
        // changes only if its stored path equals path.
        rDao.updatePath(id, path, name);
    }

    @Override
    public void updateBackup(String userId, String recordId, int status, int errorType, String errorMsg, String driveId, String driveFileName) {
        // A new BackupModel is built on each call, so fields not set here, such as showRestore,
        // keep a new object's values. Whether an existing row for this user and record is replaced
        // depends on bDao.insert's conflict rule.
        BackupModel backupModel = new BackupModel();
        backupModel.setUserId(userId);
        backupModel.setRecordId(recordId);
        backupModel.setBackupStatus(status);
        backupModel.setBackupErrorType(errorType);
        backupModel.setBackupErrorMsg(errorMsg);
        backupModel.setDriveId(driveId);
        backupModel.setDriveFileName(driveFileName);
        bDao.insert(backupModel);
    }

    @Override
    public void hasChangeDriveName(String userId, String recordId, String driveFileName) {
        bDao.hasChangeDriveName(userId, recordId, driveFileName);
    }

    @Override
    public void clearShowRestore(String userId) {
        bDao.clearShowRestore(userId);
    }

    @Override
    public void showRestore(String userId, String recordId) {
        bDao.showRestore(userId, recordId);
    }
}
