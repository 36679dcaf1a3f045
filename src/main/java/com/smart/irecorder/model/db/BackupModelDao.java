/*
 * Declares the Room operations on the BackupModel table: a replacing insert, targeted updates of
 * one row's file name and restore flag, a full wipe and a full read. Calling clearShowRestore
 * before showRestore leaves exactly one recording flagged for that user, because clearShowRestore
 * resets every flagged row of the user.
 */
package com.smart.irecorder.model.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface BackupModelDao {
    /**
     * REPLACE overwrites a row with the same recordId and userId in full, so every column takes
     * the passed object's value.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(BackupModel... models);

    @Query("UPDATE BackupModel SET driveFileName = :driveFileName WHERE recordId = :recordId AND userId = :userId")
    void hasChangeDriveName(String userId, String recordId, String driveFileName);

    @Query("UPDATE BackupModel SET showRestore = 0 WHERE showRestore = 1 AND userId=:userId")
    void clearShowRestore(String userId);

    @Query("UPDATE BackupModel SET showRestore = 1 WHERE recordId = :recordId AND userId=:userId")
    void showRestore(String userId, String recordId);

    /**
     * Deletes the rows of every user, not only one user's.
     */
    @Query("DELETE FROM BackupModel")
    void clearAllBackup();

    @Query("SELECT * FROM BackupModel")
    List<BackupModel> getAllBackup();
}
