/*
 * Contract for the Google Drive side of backup: building an authorized Drive client, finding or
 * creating the app folder, and uploading, renaming, listing and downloading files. It also matches
 * files by an md5 app property. Each call after getDrive takes the client that getDrive returned.
 */
package com.smart.irecorder.model.service;

import android.content.Context;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.util.HashMap;

public interface IRecordDriveService {

    Drive getDrive(Context context);

    String getDirId(Drive driveService, String dirName) throws IOException;

    File insertFile(Drive driveService, String folderId, String fileLocalPath, HashMap<String, String> map) throws IOException;

    File updateFileName(Drive driveService, String fileId, String name) throws IOException;

    FileList getAllFiles(Drive driveService, String dirName) throws IOException;

    FileList getFiles(Drive driveService, String dirName, String pageToken) throws IOException;

    /**
     * Searches one folder for files tagged with this md5 value.
     */
    FileList getFileByMd5(Drive driveService, String folderId, String md5) throws IOException;

    void downloadFile(Drive driveService, String fileId, String fileLocalPath) throws IOException;
}
