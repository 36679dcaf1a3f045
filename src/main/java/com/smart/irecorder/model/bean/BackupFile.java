/*
 * Immutable queue entry: the record id plus two flags that are fixed when it is constructed and
 * never change afterwards.
 */
package com.smart.irecorder.model.bean;

/**
 * One record queued in BackupService: isRetry when the user retried a failed backup, isAuto when
 * the backup was started by auto backup rather than by hand.
 */
public class BackupFile {
    private final String id;
    private final boolean isRetry;
    private final boolean isAuto;

    public BackupFile(String id, boolean isRetry, boolean isAuto) {
        this.id = id;
        this.isRetry = isRetry;
        this.isAuto = isAuto;
    }

    public String getId() {
        return id;
    }

    public boolean isRetry() {
        return isRetry;
    }

    public boolean isAuto() {
        return isAuto;
    }
}
