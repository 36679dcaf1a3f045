/*
 * Carries one recording row joined with a user's backup row, as the record DAO's joined queries
 * return it. The record columns fill id, path, duration, createTime, transcribeState and
 * showTimestamp. The remaining fields come from the backup table or from that query's IFNULL
 * defaults. The display name is cut from path when setPath runs, and the local audio and
 * transcription files are built lazily and cached on first access. Equality and hashing use id
 * alone, so id must be set before the object is compared or placed in a hash-based collection.
 */
package com.smart.irecorder.model.db;

import com.smart.irecorder.App;
import com.smart.irecorder.common.FileUtils;

import java.io.File;
import java.io.Serializable;

public class RecordBackupModel implements Serializable {
    private String id;
    private String name;
    private String path;
    private long duration;
    private long createTime;
    /**
     * Cached by getFile on its first call; a later setPath does not replace it.
     */
    private File file;
    private File transcribeFile;
    private int transcribeState;
    private boolean showTimestamp;

    //用于关联BackupModel表
    private String userId;
    /**
     * Empty string when the record has no backup row for the queried user, per the DAO's IFNULL
     * default; in that case userId becomes '-1'.
     */
    private String recordId;
    /**
     * 0 when no backup row exists; getModelsNeedUpdateDriveName selects rows where this is 1.
     */
    private int backupStatus;
    private int backupErrorType;
    private String backupErrorMsg;
    private String driveId;
    private boolean showRestore;
    private String driveFileName;

    public int getTranscribeState() {
        return transcribeState;
    }

    public void setTranscribeState(int transcribeState) {
        this.transcribeState = transcribeState;
    }

    public boolean isShowTimestamp() {
        return showTimestamp;
    }

    public void setShowTimestamp(boolean showTimestamp) {
        this.showTimestamp = showTimestamp;
    }

    public File getFile() {
        // Built from path only once; path must be set before the first call, or the File
        // constructor throws on null.
        if (file == null)
            file = new File(path);
        return file;
    }

    public File getTranscribeFile() {
        if (transcribeFile == null) {
            // The file name is the transcribe directory plus the id, e.g. id "abc" gives
            // <transcribe dir>/abc.dat; the result is cached like getFile.
            String fileName = FileUtils.getRecordDir(App.getApplication(), "transcribe").getAbsolutePath() + File.separator + getId() + ".dat";
            transcribeFile = new File(fileName);
        }
        return transcribeFile;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
        // Keeps name in step with path: "/x/rec/a.m4a" gives "a.m4a"; with no separator
        // lastIndexOf is -1 and the whole path becomes the name. A null path throws here.
        name = path.substring(path.lastIndexOf(File.separator) + 1);
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getBackupStatus() {
        return backupStatus;
    }

    public void setBackupStatus(int backupStatus) {
        this.backupStatus = backupStatus;
    }

    public int getBackupErrorType() {
        return backupErrorType;
    }

    public void setBackupErrorType(int backupErrorType) {
        this.backupErrorType = backupErrorType;
    }

    public String getBackupErrorMsg() {
        return backupErrorMsg;
    }

    public void setBackupErrorMsg(String backupErrorMsg) {
        this.backupErrorMsg = backupErrorMsg;
    }

    public String getDriveId() {
        return driveId;
    }

    public void setDriveId(String driveId) {
        this.driveId = driveId;
    }

    public boolean isShowRestore() {
        return showRestore;
    }

    public void setShowRestore(boolean showRestore) {
        this.showRestore = showRestore;
    }

    public String getDriveFileName() {
        return driveFileName;
    }

    public void setDriveFileName(String driveFileName) {
        this.driveFileName = driveFileName;
    }

    public String getPathWithoutFileName() {
        // Keeps the trailing separator: "/x/rec/a.m4a" gives "/x/rec/"; a path with no separator
        // gives an empty string.
        return path.substring(0, path.lastIndexOf(File.separator) + 1);
    }

    public String getFileNameWithoutExt() {
        // The name must contain a dot. "a.b.m4a" is cut at the last dot, giving "a.b"; with no
        // dot, substring(0, -1) throws.
        return getName().substring(0, getName().lastIndexOf("."));
    }

    public String getFileExt() {
        // "a.b.m4a" gives "m4a"; with no dot lastIndexOf is -1 and the whole name is returned.
        return getName().substring(getName().lastIndexOf(".") + 1);
    }

    @Override
    public boolean equals(Object obj) {
        // A String argument is compared against id directly; any other object must be exactly this
        // class and carry an equal id. A null id throws on either branch.
        if (obj instanceof String) {
            return id.equals(obj);
        } else {
            if (this == obj)
                return true;
            if (obj == null || getClass() != obj.getClass())
                return false;
            RecordBackupModel model = (RecordBackupModel) obj;
            return id.equals(model.id);
        }
    }

    @Override
    public int hashCode() {
        // Consistent with equals for model-to-model comparison; a null id throws.
        return id.hashCode();
    }
}
