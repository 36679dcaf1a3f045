package com.smart.irecorder.controller.drive;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.amber.lib.billing.BillingManager;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Scope;
import com.google.drive.standin.DriveStandInServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.smart.irecorder.App;
import com.smart.irecorder.common.FileUtils;
import com.smart.irecorder.controller.RecordController;
import com.smart.irecorder.model.db.IRecordDatabase;
import com.smart.irecorder.model.db.RecordBackupModel;
import com.smart.irecorder.model.service.RecordRoomServiceImpl;
import com.zlw.main.recorderlib.recorder.wav.WavUtils;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Test support for the Drive jobs: the Drive replacement on loopback, a signed-in (and Pro) user,
 * recordings put in place as the app stores them, and waiting for the app's background work.
 */
public final class DriveFixture {

    public static final String EMAIL = "user@example.com";

    private DriveFixture() {}

    public static DriveStandInServer startDrive(File dir) throws Exception {
        DriveStandInServer server = DriveStandInServer.start(dir, 0);
        System.setProperty("irecorder.drive.rootUrl", server.getRootUrl());
        return server;
    }

    public static void stopDrive(DriveStandInServer server) {
        System.clearProperty("irecorder.drive.rootUrl");
        server.stop();
    }

    /**
     * What the Drive replacement holds in dir, keyed "folder name/file name"; each file's metadata
     * gets its content's path as "local".
     */
    public static Map<String, JsonObject> driveFiles(File dir) throws Exception {
        Map<String, JsonObject> all = new HashMap<>();
        for (File meta : dir.listFiles((d, n) -> n.endsWith(".json"))) {
            JsonObject file = JsonParser.parseString(new String(Files.readAllBytes(meta.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            file.addProperty("local", new File(dir, file.get("id").getAsString() + ".bin").getPath());
            all.put(file.get("id").getAsString(), file);
        }
        Map<String, JsonObject> byName = new HashMap<>();
        for (JsonObject file : all.values()) {
            if (file.has("parents")) {
                String folder = all.get(file.getAsJsonArray("parents").get(0).getAsString()).get("name").getAsString();
                byName.put(folder + "/" + file.get("name").getAsString(), file);
            }
        }
        return byName;
    }

    public static byte[] content(JsonObject driveFile) throws Exception {
        return Files.readAllBytes(new File(driveFile.get("local").getAsString()).toPath());
    }

    /**
     * A view of a notification's custom layout, drawn as the status bar would.
     */
    public static View view(Notification notification, int id) {
        return notification.contentView.apply(App.getApplication(), new FrameLayout(App.getApplication())).findViewById(id);
    }

    public static String text(Notification notification, int id) {
        return ((TextView) view(notification, id)).getText().toString();
    }

    public static void signIn() {
        GoogleSignIn.signIn(App.getApplication(), EMAIL, new Scope(Scopes.EMAIL), new Scope(Scopes.DRIVE_FILE), new Scope(Scopes.PROFILE));
    }

    public static void makePro() throws Exception {
        BillingManager.getInstance().recordPurchase(new Purchase(
                "{\"productId\":\"sub_1_year_s\",\"purchaseState\":0,\"purchaseToken\":\"t\"}", "sig"));
    }

    /**
     * An empty app as after installing: no database rows and no recording folders. The database
     * singleton outlives one test's application, and RecordController's room service holds its
     * DAOs, so both are replaced.
     */
    public static void freshInstall() throws Exception {
        Field db = IRecordDatabase.class.getDeclaredField("db");
        db.setAccessible(true);
        IRecordDatabase old = (IRecordDatabase) db.get(null);
        if (old != null) {
            old.close();
        }
        db.set(null, null);
        App.getApplication().deleteDatabase("irecorder_database");
        for (String name : new String[]{"record", "transcribe", "cache"}) {
            File dir = FileUtils.getRecordDir(App.getApplication(), name);
            for (File file : dir.listFiles()) {
                file.delete();
            }
        }
        Field room = RecordController.class.getDeclaredField("roomService");
        room.setAccessible(true);
        room.set(RecordController.getInstance(), new RecordRoomServiceImpl(App.getApplication()));
    }

    /**
     * A 16 kHz mono WAV of the given length in the record folder; seed makes the content (and so
     * the record id) differ.
     */
    public static File wav(String name, int ms, int seed) throws Exception {
        File file = new File(FileUtils.getRecordDir(App.getApplication(), "record"), name);
        byte[] pcm = new byte[ms * 32];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (byte) (i * seed);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(WavUtils.generateHeader(pcm.length, 16000));
            out.write(pcm);
        }
        return file;
    }

    /**
     * Waits for the app to ask for a start of this service and returns that intent. Other starts
     * (the transcription service the app resumes at launch) are passed over.
     */
    public static Intent startedService(Class<? extends Service> type) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent intent;
            while ((intent = shadowOf(App.getApplication()).getNextStartedService()) != null) {
                if (type.getName().equals(intent.getComponent().getClassName())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Runs the start the app asked for as the system would.
     */
    public static <T extends Service> ServiceController<T> runStartedService(Class<T> type) {
        return Robolectric.buildService(type, startedService(type)).create().startCommand(0, 1);
    }

    /**
     * The database refuses the main thread.
     */
    public static <T> T onWorker(Callable<T> job) throws Exception {
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            return worker.submit(job).get();
        } finally {
            worker.shutdown();
        }
    }

    public static RecordBackupModel model(String id) {
        try {
            return onWorker(() -> RecordController.getInstance().getModelById(id));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
