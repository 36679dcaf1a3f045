/*
 * Talks to Google Drive with the drive.file scope. getDrive builds a client from the last
 * signed-in Google account, and the other methods take that client. Files live in a folder found
 * by name plus an appProperties tag name=iRecorder; when no such folder exists, one is created at
 * the Drive root. getFiles and getAllFiles therefore resolve or create that folder first, then
 * list its children page by page. Uploads tag each file with caller-supplied appProperties, and
 * getFileByMd5 later queries them on the md5 key.
 */
package com.smart.irecorder.model.service;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RecordDriveServiceImpl implements IRecordDriveService {

    /**
     * Both are static, so they are created once per class load and shared by every client built
     * here.
     */
    private static final JsonFactory JSON_FACTORY = JacksonFactory.getDefaultInstance();
    private static final HttpTransport HTTP_TRANSPORT = AndroidHttp.newCompatibleTransport();

    @Override
    public Drive getDrive(Context context) {
        // Requires an earlier Google sign-in. Without one there is no client: null.
        GoogleSignInAccount googleAccount = GoogleSignIn.getLastSignedInAccount(context);
        if (googleAccount == null) {
            return null;
        }
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                context, Collections.singleton("https://www.googleapis.com/auth/drive.file"));
        credential.setSelectedAccount(googleAccount.getAccount());
        return new Drive.Builder(HTTP_TRANSPORT, JSON_FACTORY, credential)
                .setRootUrl(System.getProperty("irecorder.drive.rootUrl", Drive.DEFAULT_ROOT_URL))
                .build();
    }

    @Override
    public String getDirId(Drive driveService, String dirName) throws IOException {
        // Takes the first matching folder if several exist; otherwise it creates one, so a lookup
        // can also write to Drive.
        FileList fileList = getFilesDir(driveService, dirName);
        if (fileList != null && fileList.getFiles().size() > 0) {
            return fileList.getFiles().get(0).getId();
        } else {
            return newFilesDir(driveService, dirName).getId();
        }
    }

    @Override
    public File insertFile(Drive driveService, String folderId, String fileLocalPath, HashMap<String, String> map) throws IOException {
        java.io.File file = new java.io.File(fileLocalPath);
        // Checked before any network call: a missing local file throws FileNotFoundException and
        // nothing is uploaded.
        if (file.exists()) {
            File fileMetadata = new File();
            fileMetadata.setWritersCanShare(true);
            fileMetadata.setName(file.getName());
            fileMetadata.setParents(Collections.singletonList(folderId));
            fileMetadata.setAppProperties(map);
            FileContent mediaContent = new FileContent(null, file);
            // The response is limited to id, name and appProperties, so the other fields of the
            // returned File are null.
            return driveService.files().create(fileMetadata, mediaContent).setFields("id,name,appProperties").execute();
        } else {
            throw new FileNotFoundException();
        }
    }

    @Override
    public File updateFileName(Drive driveService, String fileId, String name) throws IOException {
        // Sends only the new name, so the file's other metadata on Drive stays as it is.
        return driveService.files().update(fileId, new File().setName(name)).execute();
    }

    @Override
    public FileList getAllFiles(Drive driveService, String dirName) throws IOException {
        // Follows nextPageToken, also past empty pages, and appends each page's files into the
        // first non-empty page's list. Returns null when the folder has no files.
        FileList allFiles = null;
        String pageToken = null;
        FileList fileList;
        do {
            fileList = getFiles(driveService, dirName, pageToken);
            if (fileList != null) {
                pageToken = fileList.getNextPageToken();
            }
            if (fileList != null && fileList.getFiles().size() > 0) {
                if (allFiles == null) {
                    allFiles = fileList;
                } else {
                    // Later pages are appended into the first non-empty page's list, so the
                    // returned FileList keeps that page's nextPageToken, not the last page's.
                    allFiles.getFiles().addAll(fileList.getFiles());
                }
            }
        } while (fileList != null && !TextUtils.isEmpty(fileList.getNextPageToken()));
        return allFiles;
    }

    @Override
    public FileList getFiles(Drive driveService, String dirName, String pageToken) throws IOException {
        // Resolves or creates the folder on every call, so paging through N pages repeats the
        // folder lookup N times.
        String iRecordDirId = getDirId(driveService, dirName);
        Drive.Files.List query = driveService.files().list()
                .setQ("'" + iRecordDirId + "' in parents").setSpaces("drive").setFields("nextPageToken, files(id, name,appProperties)");
        // No token requests the first page.
        if (!TextUtils.isEmpty(pageToken)) {
            query.setPageToken(pageToken);
        }
        return query.execute();
    }

    @Override
    public FileList getFileByMd5(Drive driveService, String folderId, String md5) throws IOException {
        // Returns a single page; nextPageToken is requested but not followed here.
        return driveService.files().list().setQ("'" + folderId + "' in parents and appProperties has { key='md5' and value='" + md5 + "' }")
                .setSpaces("drive")
                .setFields("nextPageToken, files(id, name,appProperties)")
                .execute();
    }

    @Override
    public void downloadFile(Drive driveService, String fileId, String fileLocalPath) throws IOException {
        // Overwrites any existing file at fileLocalPath. The stream is closed even when the
        // download throws, leaving whatever bytes were already written.
        try (FileOutputStream out = new FileOutputStream(fileLocalPath)) {
            driveService.files().get(fileId).executeMediaAndDownloadTo(out);
        }
    }

    private FileList getFilesDir(Drive driveService, String dirName) throws IOException {
        // A folder matches only if its name equals dirName, it carries the name=iRecorder app
        // property and it is not in the trash; a same-named folder without the tag is ignored.
        return driveService.files().list().setQ("name = '" + dirName + "' and mimeType = 'application/vnd.google-apps.folder' and appProperties has { key='name' and value='iRecorder' } and trashed = false")
                .setSpaces("drive")
                .setFields("nextPageToken, files(id, name)")
                .execute();
    }

    private File newFilesDir(Drive driveService, String dirName) throws IOException {
        File metadata = new File();
        metadata.setName(dirName);
        metadata.setMimeType("application/vnd.google-apps.folder");
        Map<String, String> map = new HashMap<>();
        map.put("name", "iRecorder");
        // This tag is what getFilesDir filters on; without it the new folder could not be found by
        // later lookups.
        metadata.setAppProperties(map);
        return driveService.files().create(metadata).setFields("id").execute();
    }
}
