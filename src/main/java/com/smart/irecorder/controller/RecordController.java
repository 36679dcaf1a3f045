/*
 * Keeps local recording files, their database rows and their Google Drive backups consistent for
 * the signed-in Google account. The single shared instance must be set up with init before use.
 * init stores the application context, registers a foreground listener that later calls
 * refreshModels, and creates the Drive, database and local-file services that the other methods
 * use. Most queries pass the last signed-in account's id, or null when nobody is signed in, so
 * rows are scoped per account. insertOrUpdateModel and restoreRecord turn a file path into a row
 * keyed by MD5Utils.getMD5Three of that path, and uploads go through BackupService.
 */
package com.smart.irecorder.controller;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import androidx.lifecycle.LiveData;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.google.gson.Gson;
import com.smart.irecorder.App;
import com.smart.irecorder.common.AppMonitor;
import com.smart.irecorder.common.AuthUtils;
import com.smart.irecorder.common.FileUtils;
import com.smart.irecorder.common.MD5Utils;
import com.smart.irecorder.common.StatisticalUtils;
import com.smart.irecorder.controller.drive.BackupService;
import com.smart.irecorder.controller.drive.RestoreService;
import com.smart.irecorder.model.bean.VoskFinalResult;
import com.smart.irecorder.model.db.BackupModel;
import com.smart.irecorder.model.db.RecordBackupModel;
import com.smart.irecorder.model.db.RecordModel;
import com.smart.irecorder.model.service.IRecordDriveService;
import com.smart.irecorder.model.service.IRecordLocalService;
import com.smart.irecorder.model.service.IRecordRoomService;
import com.smart.irecorder.model.service.RecordDriveServiceImpl;
import com.smart.irecorder.model.service.RecordLocalServiceImpl;
import com.smart.irecorder.model.service.RecordRoomServiceImpl;
import com.zlw.main.recorderlib.recorder.wav.WavUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RecordController {

    private static final String TAG = "RecordController";

    /**
     * Eagerly created singleton; its service fields and context stay null until init runs.
     */
    private static final RecordController instance = new RecordController();

    private IRecordRoomService roomService;
    private IRecordDriveService driveService;
    private IRecordLocalService localService;

    private Context mContext;

    public static RecordController getInstance() {
        return instance;
    }

    private RecordController() {}

    public void init(Context context) {
        Log.e(TAG, "init");
        // The application context is kept rather than the caller's, since this singleton lives as
        // long as the process.
        mContext = context.getApplicationContext();
        AppMonitor.get().initialize(mContext);
        // From here on, each foreground event triggers refreshModels on a pool task.
        AppMonitor.get().register(new AppForegroundHelper(mContext));
        driveService = new RecordDriveServiceImpl();
        roomService = new RecordRoomServiceImpl(context);
        localService = new RecordLocalServiceImpl();
    }

    public RecordBackupModel getModelById(String id) {
        GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(mContext);
        Log.e(TAG, "getModelById:" + id);
        // With no signed-in account, null is passed as the user id to the database service.
        return roomService.getModelById(lastSignedInAccount == null ? null : lastSignedInAccount.getId(), id);
    }

    public LiveData<RecordBackupModel> getModelByIdLive(String id) {
        Log.e(TAG, "getModelByIdLive:" + id);
        GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(mContext);
        return roomService.getModelByIdLive(lastSignedInAccount == null ? null : lastSignedInAccount.getId(), id);
    }

    public LiveData<List<RecordBackupModel>> getModelsLive() {
        Log.e(TAG, "getModelsLive");
        GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(mContext);
        return roomService.getModelsLive(lastSignedInAccount == null ? null : lastSignedInAccount.getId());
    }

    public LiveData<List<RecordBackupModel>> getModelsByKeyLive(String key) {
        Log.e(TAG, "getModelsByKeyLive:" + key);
        GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(mContext);
        return roomService.getModelsByKeyLive(lastSignedInAccount == null ? null : lastSignedInAccount.getId(), key);
    }

    public void deleteModel(RecordBackupModel model) {
        Log.e(TAG, "deleteModel:" + model.getId() + "---" + model.getPath());
        // The audio file, the transcript file and the '<id>.wave' file in the 'volume' record
        // directory are removed before the row itself.
        if (model.getFile().exists()) {
            model.getFile().delete();
        }
        if (model.getTranscribeFile().exists()) {
            model.getTranscribeFile().delete();
        }
        File volumeDir = FileUtils.getRecordDir(App.getApplication(), "volume");
        File volumeFile = new File(volumeDir, model.getId() + ".wave");
        if (volumeFile.exists()) {
            volumeFile.delete();
        }
        roomService.deleteModel(model.getId());
    }

    public void updateModelName(RecordBackupModel model, String newName) {
        Log.e(TAG, "updateModelName:" + model.getPath() + "---" + newName);
        if (model.getFile().exists()) {
            // Builds the new path from the old directory, the new name and the old extension, so
            // renaming 'a.wav' to 'b' yields the directory plus 'b.wav'.
            String newPath = model.getPathWithoutFileName() + newName + "." + model.getFileExt();
            model.getFile().renameTo(new File(newPath));
            // The renamed path goes through insertOrUpdateModel, which keeps the row's timestamp
            // flag. When a row with the computed id exists, it updates that row's path and renames
            // any Drive copy.
            insertOrUpdateModel(newPath, model.isShowTimestamp(), null);
        }
    }

    public void updateBackup(String id, int backupStatus, int errorType, String errorMsg, String driveId, String driveFileName) {
        Log.e(TAG, "updateBackup:" + id + "---" + backupStatus + "---" + errorType + "---" + errorMsg + "---" + driveId);
        GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(mContext);
        // Backup results are written only while an account is signed in; otherwise the call does
        // nothing.
        if (lastSignedInAccount != null) {
            roomService.updateBackup(lastSignedInAccount.getId(), id, backupStatus, errorType, errorMsg, driveId, driveFileName);
        }
    }


    /**
     * Returns the record id, or null when the file is missing, empty or cannot be hashed. An empty
     * file is also deleted.
     */
    public String insertOrUpdateModel(String path, boolean showTimestamp, List<VoskFinalResult> finalResults) {
        GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(mContext);
        Log.e(TAG, "insertOrUpdateModel:" + path);
        File modelFile = new File(path);
        if (!modelFile.exists()) {
            return null;
        }
        if (modelFile.length() == 0) {
            modelFile.delete();
            return null;
        }
        // The id is derived from the path and is the key for every row and Drive lookup below.
        String id = MD5Utils.getMD5Three(path);
        if (id == null) {
            return null;
        }
        RecordBackupModel oldBackupModel = roomService.getModelById(lastSignedInAccount == null ? null : lastSignedInAccount.getId(), id);
        if (oldBackupModel == null) {
            // A record row can exist without a link to the current account. In that case only the
            // account link is added, and finalResults and showTimestamp are ignored.
            RecordModel personalModel = roomService.getModelById(id);
            if (personalModel != null) {
                if (lastSignedInAccount != null) {
                    BackupModel backupModel = new BackupModel();
                    backupModel.setUserId(lastSignedInAccount.getId());
                    backupModel.setRecordId(personalModel.getId());
                    roomService.insertBackupModel(backupModel);
                }
                backupFileIfAutoBackup(personalModel);
                return id;
            }
            RecordModel newRecordModel = new RecordModel();
            newRecordModel.setId(id);
            newRecordModel.setShowTimestamp(showTimestamp);
            newRecordModel.setPath(path);
            // If finalResults is null, the transcribe state is left untouched. An empty list sets
            // state 4. Otherwise the JSON goes to transcribe/<id>.dat, and state 2 is set only if
            // that write succeeds.
            if (finalResults != null) {
                if (finalResults.size() == 0) {
                    newRecordModel.setTranscribeState(4);
                } else {
                    String json = new Gson().toJson(finalResults);
                    File transcribeDir = FileUtils.getRecordDir(mContext, "transcribe");
                    String transcribePath = transcribeDir.getAbsolutePath() + File.separator + id + ".dat";
                    try (FileWriter writer = new FileWriter(transcribePath)) {
                        writer.write(json);
                        newRecordModel.setTranscribeState(2);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            //尝试读取文件长度
            if ("wav".equals(newRecordModel.getFileExt())) {
                // WAV duration comes from WavUtils; other formats read the duration metadata
                // through MediaMetadataRetriever.
                long start = System.currentTimeMillis();
                long wavLength = WavUtils.getWavDuration(newRecordModel.getPath());
                newRecordModel.setDuration(wavLength);
                Log.e("wavLength", "use:" + (System.currentTimeMillis() - start) + ",length:" + wavLength);
            } else {
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                try {
                    long start = System.currentTimeMillis();
                    mediaMetadataRetriever.setDataSource(path);
                    String metaData = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    Log.e("wavLength", "use:" + (System.currentTimeMillis() - start) + ",length:" + metaData);
                    // A missing duration makes parseInt throw, which the catch below absorbs, so
                    // the duration simply stays unset.
                    long length = Integer.parseInt(metaData);
                    newRecordModel.setDuration(length);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The retriever is released in finally, so it is freed whether or not reading
                    // the metadata fails.
                    releaseRetriever(mediaMetadataRetriever);
                }
            }
            // The creation time is the file's last-modified time, not the time of insertion.
            newRecordModel.setCreateTime(modelFile.lastModified());
            roomService.insertModel(newRecordModel);
            if (lastSignedInAccount != null) {
                BackupModel backupModel = new BackupModel();
                backupModel.setUserId(lastSignedInAccount.getId());
                backupModel.setRecordId(newRecordModel.getId());
                roomService.insertBackupModel(backupModel);
            }
            // When AuthUtils allows automatic backup, the backup starts right after the new row
            // and link are stored.
            backupFileIfAutoBackup(newRecordModel);
        } else {
            //替换新地址
            File oldFile = new File(oldBackupModel.getPath());
            // If the same id is stored under a different path, the old file is deleted and the row
            // is pointed at the new path. If the paths match, nothing is deleted.
            if (oldFile.exists()) {
                if (!path.equals(oldBackupModel.getPath())) {
                    //不是同一个文件，删除旧地址文件
                    oldFile.delete();
                }
            }
            roomService.updatePath(id, path, modelFile.getName());
            // The Drive copy is renamed only if the row already has a driveId.
            updateDriveFileNameIfBackedUp(oldBackupModel, modelFile.getName());
        }
        return id;
    }

    /**
     * release declares IOException, so it is caught here to keep the finally blocks that call this
     * from throwing.
     */
    private static void releaseRetriever(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers a local file that has a Drive copy as a restored row for the signed-in account.
     * Returns null when the file is missing, nobody is signed in, or the path cannot be hashed.
     */
    public RecordBackupModel restoreRecord(String path, String driveId, long createTime) throws IOException {
        Log.e(TAG, "restoreRecord:" + path + "---" + driveId);
        GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(mContext);
        if (new File(path).exists() && lastSignedInAccount != null) {
            String id = MD5Utils.getMD5Three(path);
            if (id == null) {
                return null;
            }
            RecordBackupModel oldModel = roomService.getModelById(lastSignedInAccount.getId(), id);
            if (oldModel != null) {
                //同一文件已存在于其他路径时，以新路径为准
                if (!path.equals(oldModel.getPath())) {
                    //删除文件
                    oldModel.getFile().delete();
                    roomService.deleteModel(oldModel.getId());
                }
            }
            RecordBackupModel recordBackupModel = new RecordBackupModel();
            recordBackupModel.setId(id);
            recordBackupModel.setPath(path);
            //尝试读取文件长度
            if ("wav".equals(recordBackupModel.getFileExt())) {
                long start = System.currentTimeMillis();
                long wavLength = WavUtils.getWavDuration(recordBackupModel.getPath());
                recordBackupModel.setDuration(wavLength);
                Log.e("wavLength", "use:" + (System.currentTimeMillis() - start) + ",length:" + wavLength);
            } else {
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                try {
                    long start = System.currentTimeMillis();
                    mediaMetadataRetriever.setDataSource(path);
                    String metaData = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    Log.e("wavLength", "use:" + (System.currentTimeMillis() - start) + ",length:" + metaData);
                    long length = Integer.parseInt(metaData);
                    recordBackupModel.setDuration(length);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    releaseRetriever(mediaMetadataRetriever);
                }
            }
            // createTime comes from the caller rather than the file. The row is marked with backup
            // status 2 and the given driveId, takes the local file name as its Drive name, and has
            // the restore flag set.
            recordBackupModel.setCreateTime(createTime);
            recordBackupModel.setRecordId(id);
            recordBackupModel.setUserId(lastSignedInAccount.getId());
            recordBackupModel.setBackupStatus(2);
            recordBackupModel.setDriveId(driveId);
            recordBackupModel.setDriveFileName(recordBackupModel.getName());
            recordBackupModel.setShowRestore(true);
            roomService.insertRestoreModel(recordBackupModel);
            return recordBackupModel;
        } else {
            return null;
        }
    }

    /**
     * Reconciles the database with the disk in five passes: transcript state, unknown local files,
     * vanished files and unlinked rows, automatic backup, and finally pending Drive renames.
     * AppForegroundHelper calls it on each foreground event.
     */
    public void refreshModels() {
        Log.e(TAG, "refreshModels");
        GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(mContext);
        //同步转写文件状态
        List<RecordBackupModel> backupModels = roomService.getModels(lastSignedInAccount == null ? null : lastSignedInAccount.getId());
        List<File> files = localService.getLocalModels(mContext);
        for (RecordBackupModel recordBackupModel : backupModels) {
            // State 2 is kept in step with the transcript file. A missing file with state 2 resets
            // to 0, and an existing file with any other state becomes 2.
            if (!recordBackupModel.getTranscribeFile().exists() && recordBackupModel.getTranscribeState() == 2) {
                updateTranscribeState(recordBackupModel.getId(), 0);
            } else if (recordBackupModel.getTranscribeFile().exists() && recordBackupModel.getTranscribeState() != 2) {
                updateTranscribeState(recordBackupModel.getId(), 2);
            }
        }
        for (File file : files) {
            String id = MD5Utils.getMD5Three(file.getPath());
            if (id == null) {
                continue;
            }
            // The probe carries only the id, so this contains check depends on
            // RecordBackupModel.equals matching on id.
            RecordBackupModel oldModel = new RecordBackupModel();
            oldModel.setId(id);
            if (!backupModels.contains(oldModel)) {
                //将本地文件添加至数据库
                insertOrUpdateModel(file.getPath(), true, null);
            }
        }
        //查询所有数据中文件已经不存在的项
        backupModels = roomService.getModels(lastSignedInAccount == null ? null : lastSignedInAccount.getId());
        // The list was fetched again so that rows inserted in the pass above are checked too. Ids
        // to delete are gathered first and removed after the scan.
        List<String> needDeleteIds = new ArrayList<>();
        for (RecordBackupModel model : backupModels) {
            if (!model.getFile().exists()) {
                needDeleteIds.add(model.getId());
            } else if (lastSignedInAccount != null && model.getUserId() == null) {
                BackupModel backupModel = new BackupModel();
                backupModel.setUserId(lastSignedInAccount.getId());
                backupModel.setRecordId(model.getId());
                roomService.insertBackupModel(backupModel);
            }
        }
        for (String id : needDeleteIds) {
            roomService.deleteModel(id);
        }
        // Automatic backup picks up rows with backup status 0.
        if (AuthUtils.canAutoBackup(mContext)) {
            startBackup(0);
        }
        //更新文件名
        List<RecordBackupModel> needUpdateModels = roomService.getModelsNeedUpdateDriveName(lastSignedInAccount == null ? null : lastSignedInAccount.getId());
        // Rows needing a Drive rename are renamed if their file still exists; otherwise they are
        // dropped.
        for (RecordBackupModel model : needUpdateModels) {
            if (model.getFile().exists()) {
                updateDriveFileNameIfBackedUp(model, model.getName());
            } else {
                roomService.deleteModel(model.getId());
            }
        }
    }

    /**
     * Hands every row of the given backup status whose file exists to BackupService, and deletes
     * rows whose file is gone. The service is started even with an empty list, and its third
     * argument is true only for status 3.
     */
    public void startBackup(int backupStatus) {
        Log.e(TAG, "startBackup:" + backupStatus);
        GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(mContext);
        //获取指定状态待上传的数据
        List<RecordBackupModel> backupModels = roomService.getModelsByStatus(lastSignedInAccount == null ? null : lastSignedInAccount.getId(), backupStatus);
        ArrayList<String> ids = new ArrayList<>();
        for (RecordBackupModel model : backupModels) {
            if (model.getFile().exists()) {
                ids.add(model.getId());
            } else {
                roomService.deleteModel(model.getId());
            }
        }
        // Statistics are logged only for status 0 with at least one file to send.
        if (backupStatus == 0 && ids.size() > 0) {
            StatisticalUtils.onStartBackup(true, null, ids.size());
        }
        BackupService.start(mContext, true, backupStatus == 3, ids.toArray(new String[0]));
    }

    public List<BackupModel> getAllBackupModel() {
        return roomService.getAllBackupModel();
    }

    public void clearAllBackupModel() {
        roomService.clearAllBackup();
    }

    public void startRestore() {
        Log.e(TAG, "startRestore");
        RestoreService.start(mContext);
    }

    public void clearShowRestore() {
        Log.e(TAG, "clearShowRestore");
        GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(mContext);
        roomService.clearShowRestore(lastSignedInAccount == null ? null : lastSignedInAccount.getId());
    }

    public void showRestore(String id) {
        Log.e(TAG, "showRestore");
        GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(mContext);
        roomService.showRestore(lastSignedInAccount == null ? null : lastSignedInAccount.getId(), id);
    }



    //如果已备份则修改drive文件名
    private void updateDriveFileNameIfBackedUp(RecordBackupModel model, String newName) {
        // Finds the audio file by record id inside the 'iRecorder' Drive folder and renames it. It
        // then renames the '<id>.txt' file to the new base name plus '.txt', so 'talk.m4a' gives
        // 'talk.txt'. hasChangeDriveName is stored only after both renames, and any early return
        // leaves it unrecorded.
        Log.e(TAG, "updateDriveFileNameIfBackedUp:" + model.getPath() + "---" + newName);
        if (model.getDriveId() == null) {
            //尚未上传
            return;
        }

        try {
            GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(mContext);
            if (lastSignedInAccount != null) {
                Drive drive = driveService.getDrive(mContext);
                String dirId = driveService.getDirId(drive, "iRecorder");
                if (dirId == null) {
                    return;
                }
                FileList fileList = driveService.getFileByMd5(drive, dirId, model.getId());
                if (fileList == null || fileList.getFiles() == null || fileList.getFiles().size() == 0) {
                    return;
                }
                // When several Drive files match the id, only the first is renamed.
                driveService.updateFileName(drive, fileList.getFiles().get(0).getId(), newName);
                //同步修改txt文件名
                fileList = driveService.getFileByMd5(drive, dirId, model.getId() + ".txt");
                if (fileList == null || fileList.getFiles() == null || fileList.getFiles().size() == 0) {
                    return;
                }
                String txtName = newName.substring(0, newName.lastIndexOf(".")) + ".txt";
                driveService.updateFileName(drive, fileList.getFiles().get(0).getId(), txtName);
                roomService.hasChangeDriveName(lastSignedInAccount.getId(), model.getId(), newName);
            }
        } catch (IOException e) {
            // Drive failures are only printed, and the database is not updated in that case.
            e.printStackTrace();
        }
    }

    /**
     * Starts a one-file backup and logs it when AuthUtils allows automatic backup; otherwise it
     * does nothing.
     */
    private void backupFileIfAutoBackup(RecordModel model) {
        Log.e(TAG, "backupFileIfAutoBackup:" + model.getPath());
        if (AuthUtils.canAutoBackup(mContext)) {
            BackupService.start(mContext, true, false, model.getId());
            StatisticalUtils.onStartBackup(true, null, 1);
        }
    }


    public IRecordDriveService getDriveService() {
        return driveService;
    }

    /**
     * Unlike most methods here, the transcribe methods below work on the record id alone, without
     * the account id.
     */
    public void updateTranscribeState(String id, int transcribeState) {
        roomService.updateTranscribeState(id, transcribeState);
    }

    public void updateTranscribeTimestamp(String id, boolean showTranscribeTimestamp) {
        roomService.updateTranscribeTimeStamp(id, showTranscribeTimestamp);
    }

    public List<RecordModel> getRecordByTranscribeState(int transcribeStatus) {
        return roomService.getModelByTranscribeState(transcribeStatus);
    }

    public RecordModel getModelNoBackupById(String id) {
        return roomService.getModelById(id);
    }
}
