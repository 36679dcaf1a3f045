/*
 * Exercises RecordDriveServiceImpl's folder lookup, upload, listing, download and rename through
 * the real Drive client that getDrive builds. Before each test, setUp starts a DriveStandInServer
 * on a fresh temporary folder, points the irecorder.drive.rootUrl system property at it and signs
 * an account in before the client is built; tearDown undoes both. Uploads carry app properties
 * from properties, and lookups find them again by the md5 entry. One test runs its own HttpServer
 * instead, to control exactly what each listing page returns.
 */
package com.smart.irecorder.model.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Scope;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.drive.standin.DriveStandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Random;

/**
 * The Drive calls of backup, restore and rename, through the real Drive client against the Drive stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordDriveServiceImplTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private DriveStandInServer server;
    private final RecordDriveServiceImpl service = new RecordDriveServiceImpl();
    private Drive drive;

    @Before
    public void setUp() throws Exception {
        server = DriveStandInServer.start(temp.newFolder("drive"), 0);
        // Set before getDrive is called, so the client it builds talks to this server.
        System.setProperty("irecorder.drive.rootUrl", server.getRootUrl());
        Context context = RuntimeEnvironment.getApplication();
        GoogleSignIn.signIn(context, "user@example.com", new Scope(Scopes.DRIVE_FILE));
        drive = service.getDrive(context);
    }

    @After
    public void tearDown() {
        // Cleared so that a later test does not reach a stopped server through a stale URL.
        System.clearProperty("irecorder.drive.rootUrl");
        server.stop();
    }

    @Test
    public void backupCreatesFolderOnceAndFindsUploadByMd5() throws Exception {
        String dirId = service.getDirId(drive, "iRecorder");
        // A second lookup must return the same id, so the folder is created once and then reused.
        assertEquals(dirId, service.getDirId(drive, "iRecorder"));
        assertTrue(service.getFileByMd5(drive, dirId, "42").getFiles().isEmpty());

        File uploaded = service.insertFile(drive, dirId, localFile("rec.wav", 1000).getPath(), properties("42"));

        FileList found = service.getFileByMd5(drive, dirId, "42");
        assertEquals(1, found.getFiles().size());
        assertEquals(uploaded.getId(), found.getFiles().get(0).getId());
        assertEquals("rec.wav", found.getFiles().get(0).getName());
        assertEquals("true", found.getFiles().get(0).getAppProperties().get("iRecorder"));
    }

    @Test
    public void restoreListsFolderAndDownloadsByteIdentical() throws Exception {
        String dirId = service.getDirId(drive, "iRecorder");
        // Larger than one 10 MiB upload chunk, so the upload is resumed across several requests.
        java.io.File big = localFile("big.wav", 10 * 1024 * 1024 + 5000);
        File bigOnDrive = service.insertFile(drive, dirId, big.getPath(), properties("1"));
        service.insertFile(drive, dirId, localFile("empty.wav", 0).getPath(), properties("2"));

        FileList all = service.getAllFiles(drive, "iRecorder");
        assertEquals(2, all.getFiles().size());
        // The test does not rely on listing order, so the empty file is taken as the entry whose
        // id is not the big file's.
        File emptyOnDrive = all.getFiles().get(0).getId().equals(bigOnDrive.getId()) ? all.getFiles().get(1) : all.getFiles().get(0);
        assertEquals("2", emptyOnDrive.getAppProperties().get("md5"));

        java.io.File restored = new java.io.File(temp.getRoot(), "restored.wav");
        service.downloadFile(drive, bigOnDrive.getId(), restored.getPath());
        assertArrayEquals(Files.readAllBytes(big.toPath()), Files.readAllBytes(restored.toPath()));
        // Downloading onto the same path again must leave a zero-length file, so the earlier
        // contents are replaced rather than kept.
        service.downloadFile(drive, emptyOnDrive.getId(), restored.getPath());
        assertEquals(0, restored.length());
    }

    @Test
    public void restoreListingGoesPastAnEmptyPage() throws Exception {
        // Drive may answer a page with no files that still names a next page.
        int[] firstPageAsked = {0};
        HttpServer paging = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        paging.createContext("/", exchange -> {
            String query = URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8");
            String body;
            // Queries that name a mimeType are answered as the folder lookup, with the iRecorder
            // folder under id dir.
            if (query.contains("mimeType")) {
                body = "{\"files\":[{\"id\":\"dir\",\"name\":\"iRecorder\"}]}";
            } else if (query.contains("pageToken=p2")) {
                body = "{\"files\":[{\"id\":\"f1\",\"name\":\"a.wav\"}]}";
            } else {
                // The first three requests for the first page get an empty page that names p2, and
                // the fourth gets an empty body, which is sent as status 500. A listing that stops
                // at the empty page ends with no files, and one that keeps asking for the first
                // page fails. Only a listing that follows p2 gets f1.
                body = ++firstPageAsked[0] > 3 ? "" : "{\"files\":[],\"nextPageToken\":\"p2\"}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // A first page asked for again and again ends the listing with a server error.
            exchange.sendResponseHeaders(body.isEmpty() ? 500 : 200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        paging.start();
        try {
            // Overrides the URL from setUp, so the Drive built next talks to this paging server;
            // tearDown still clears it.
            System.setProperty("irecorder.drive.rootUrl", "http://127.0.0.1:" + paging.getAddress().getPort() + "/");
            FileList all = service.getAllFiles(service.getDrive(RuntimeEnvironment.getApplication()), "iRecorder");
            assertEquals(1, all.getFiles().size());
            assertEquals("f1", all.getFiles().get(0).getId());
        } finally {
            paging.stop(0);
        }
    }

    @Test
    public void renameChangesDriveName() throws Exception {
        String dirId = service.getDirId(drive, "iRecorder");
        File uploaded = service.insertFile(drive, dirId, localFile("old.wav", 10).getPath(), properties("7"));

        service.updateFileName(drive, uploaded.getId(), "new.wav");

        // Finding the file by its md5 after the rename shows that the app properties stay and only
        // the name changes.
        assertEquals("new.wav", service.getFileByMd5(drive, dirId, "7").getFiles().get(0).getName());
    }

    @Test(expected = FileNotFoundException.class)
    public void insertOfMissingLocalFileFails() throws Exception {
        // gone.wav is never written, so the upload fails when it reads the local file.
        service.insertFile(drive, service.getDirId(drive, "iRecorder"),
                new java.io.File(temp.getRoot(), "gone.wav").getPath(), properties("9"));
    }

    private java.io.File localFile(String name, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeding Random with the size makes the bytes the same on every run for a given size, and
        // size 0 gives an empty file.
        new Random(size).nextBytes(data);
        java.io.File file = new java.io.File(temp.getRoot(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    /**
     * Builds the app properties each upload carries. Tests pass short md5 values and look uploads
     * up by them, and the iRecorder entry is asserted back as true.
     */
    private static HashMap<String, String> properties(String md5) {
        HashMap<String, String> map = new HashMap<>();
        map.put("md5", md5);
        map.put("iRecorder", "true");
        map.put("createTime", "1700000000000");
        return map;
    }
}
