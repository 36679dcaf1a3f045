/*
 * Holds one user's backup result for one recording as a Room row keyed by the pair recordId and
 * userId, so one recording can carry a separate backup state for each user. Each field maps onto
 * one column of the BackupModel table, and BackupModelDao_Impl reads and writes the row only
 * through these getters and setters. showRestore is stored as the integer 0 or 1.
 */
package com.smart.irecorder.model.db;

import androidx.annotation.NonNull;
import androidx.room.Entity;

import java.io.Serializable;

// 当前用户录音备份结果
@Entity(primaryKeys = {"recordId", "userId"})
public class BackupModel implements Serializable {
    // First part of the composite primary key. The table declares it TEXT NOT NULL, so SQLite
    // rejects an insert whose recordId is null.
    @NonNull
    private String recordId;
    // Second part of the composite primary key, also TEXT NOT NULL. The same recording saved under
    // two userIds gives two separate rows.
    @NonNull
    private String userId;

    // 备份状态
    private int backupStatus;
    // 错误类型
    private int backupErrorType;
    // 备份错误的提示
    private String backupErrorMsg;
    // 备份文件 id
    private String driveId;
    // 是否显示恢复按钮
    private boolean showRestore;

    //可变名称
    private String driveFileName;

    @NonNull
    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(@NonNull String recordId) {
        this.recordId = recordId;
    }

    @NonNull
    public String getUserId() {
        return userId;
    }

    public void setUserId(@NonNull String userId) {
        this.userId = userId;
    }

    // Stored as a plain INTEGER; the shown code gives the values no meaning.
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

    // Read back as true for any non-zero column value, and written as 1 or 0.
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
}
