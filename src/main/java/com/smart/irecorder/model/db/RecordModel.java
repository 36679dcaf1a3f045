/*
 * Room entity for one recording: each getter and setter pair maps to one column, while the @Ignore
 * File is a cache held per instance. Setting the path also sets the display name, so a later
 * setName overrides it.
 */
package com.smart.irecorder.model.db;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.io.File;
import java.io.Serializable;

/**
 * One recording. The id is the MD5 of the audio content, so a renamed or moved file keeps its
 * row. The columns must stay exactly those IRecordDatabase_Impl checks; any other stored field
 * changes the schema.
 */
@Entity
public class RecordModel implements Serializable {
    /**
     * Must be set before insert, because Room needs a non-null primary key; a second row with the
     * same MD5 collides with the first.
     */
    @PrimaryKey
    @NonNull
    private String id;
    private String path;
    private long duration;
    private long createTime;
    private String name;
    // Like the version 2 migration's column default.
    private boolean showTimestamp = true;
    // 0 none, 1 transcribing, 2 transcribed, 3 failed, 4 transcribed with no text
    private int transcribeState;

    /**
     * Not a column. Serialization still carries it, and it is rebuilt from path whenever it is
     * null.
     */
    @Ignore
    private File file;

    @NonNull
    public String getId() {
        return id;
    }

    public void setId(@NonNull String id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    /**
     * Also sets name to the part after the last separator, so "/a/b/c.wav" gives "c.wav".
     */
    public void setPath(String path) {
        this.path = path;
        // Throws on a null path. With no separator, lastIndexOf gives -1, so the whole string
        // becomes the name.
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
        // Changes only the display name; the path and the file on disk stay as they were.
        this.name = name;
    }

    public boolean isShowTimestamp() {
        return showTimestamp;
    }

    public void setShowTimestamp(boolean showTimestamp) {
        this.showTimestamp = showTimestamp;
    }

    public int getTranscribeState() {
        return transcribeState;
    }

    public void setTranscribeState(int transcribeState) {
        this.transcribeState = transcribeState;
    }

    /**
     * Built from path on the first call and then cached.
     */
    public File getFile() {
        if (file == null)
            file = new File(path);
        return file;
    }

    /**
     * "c.wav" gives "wav". With no dot the whole name is returned.
     */
    public String getFileExt() {
        // Depends on name, which stays null until setPath or setName runs.
        return getName().substring(getName().lastIndexOf(".") + 1);
    }
}
