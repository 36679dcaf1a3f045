/*
 * Defines the app's Room database, schema version 2, holding the RecordModel and BackupModel
 * tables. getInstance builds one shared instance on first call from the application context, and
 * that instance hands out the two DAOs. The 1-to-2 migration adds two columns to RecordModel so
 * existing version-1 files open without losing rows.
 */
package com.smart.irecorder.model.db;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

/**
 * 数据库表包含 录音文件表 和 当前用户录音备份结果表
 */
@Database(entities = {RecordModel.class, BackupModel.class}, version = 2, exportSchema = true)
public abstract class IRecordDatabase extends RoomDatabase {

    // volatile makes a fully built instance visible to other threads after the unlocked check in
    // getInstance.
    private static volatile IRecordDatabase db;

    public abstract RecordModelDao recordModelDao();

    public abstract BackupModelDao backupModelDao();

    /**
     * 单例模式创建
     */
    public static IRecordDatabase getInstance(Context context) {
        // Double-checked locking: the outer check skips the lock once built, and the inner check
        // stops two threads that both saw null from building twice.
        if (db == null) {
            synchronized (IRecordDatabase.class) {
                if (db == null) {
                    // The application context is used so the database never holds a passed-in
                    // Activity or other short-lived context.
                    db = Room.databaseBuilder(context.getApplicationContext(), IRecordDatabase.class, "irecorder_database")
                            .addMigrations(migration1_2)
                            .build();
                }
            }
        }
        return db;
    }

    // Upgrades a version-1 file in place: existing rows get showTimestamp 1 and transcribeState 0
    // from the column defaults. Without it Room would refuse to open a version-1 database.
    private static Migration migration1_2 = new Migration(1, 2) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE RecordModel ADD COLUMN showTimestamp INTEGER NOT NULL DEFAULT 1");
            database.execSQL("ALTER TABLE RecordModel ADD COLUMN transcribeState INTEGER NOT NULL DEFAULT 0");
        }
    };
}
