/*
 * Helpers the Drive backup and restore tests build on. startDrive and stopDrive run the Drive
 * replacement over a folder and publish or clear its root URL as a system property, and driveFiles
 * and content read back what the replacement stored. freshInstall, signIn and makePro put the app
 * into the state a test needs, and proUserWithDrive does all of it in one call. startedService and
 * runStartedService pick the app's service start requests out of Robolectric's queue and run them.
 * The notification helpers and model let tests check results on the notification shade and in the
 * database.
 */
package com.smart.irecorder.controller.drive;

import static com.smart.irecorder.view.activity.Recordings.onWorker;
import static com.smart.irecorder.view.activity.Recordings.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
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
import com.smart.irecorder.model.db.RecordBackupModel;
import com.smart.irecorder.view.activity.Recordings;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Test support for the Drive jobs: the Drive replacement on loopback, a signed-in (and Pro) user
 * and an app as after installing; recordings and waiting come from {@link Recordings}.
 */
public final class DriveFixture {

    /**
     * The account that signIn signs in with.
     */
    public static final String EMAIL = "user@example.com";

    private DriveFixture() {}

    /**
     * Port 0 lets the server pick any free port, so the URL is only known once it has started and
     * is read back from the server.
     */
    public static DriveStandInServer startDrive(File dir) throws Exception {
        // The folder holds one JSON metadata file and one .bin content file per Drive item, as
        // driveFiles reads them back.
        DriveStandInServer server = DriveStandInServer.start(dir, 0);
        System.setProperty("irecorder.drive.rootUrl", server.getRootUrl());
        return server;
    }

    /**
     * The property is cleared before the server stops, so no later code is given the address of a
     * server that is gone.
     */
    public static void stopDrive(DriveStandInServer server) {
        System.clearProperty("irecorder.drive.rootUrl");
        server.stop();
    }

    /**
     * What the Drive replacement holds in dir, keyed "folder name/file name"; each file's metadata
     * gets its content's path as "local".
     */
    public static Map<String, JsonObject> driveFiles(File dir) throws Exception {
        // Two passes are needed because a file's parent folder may be read after the file; the
        // first pass indexes every item by id, adds its "local" content path, and only then are
        // parent names looked up.
        Map<String, JsonObject> all = new HashMap<>();
        for (File meta : dir.listFiles((d, n) -> n.endsWith(".json"))) {
            JsonObject file = JsonParser.parseString(new String(Files.readAllBytes(meta.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            file.addProperty("local", new File(dir, file.get("id").getAsString() + ".bin").getPath());
            all.put(file.get("id").getAsString(), file);
        }
        Map<String, JsonObject> byName = new HashMap<>();
        for (JsonObject file : all.values()) {
            // Items without parents, such as top-level folders, are left out. Only the first
            // parent is used. Two files with the same name in one folder share a key, so the later
            // one read replaces the other.
            if (file.has("parents")) {
                // A parent id that has no metadata file in dir makes this throw a
                // NullPointerException.
                String folder = all.get(file.getAsJsonArray("parents").get(0).getAsString()).get("name").getAsString();
                byName.put(folder + "/" + file.get("name").getAsString(), file);
            }
        }
        return byName;
    }

    public static byte[] content(JsonObject driveFile) throws Exception {
        // Works only on objects from driveFiles, since only they carry "local".
        return Files.readAllBytes(new File(driveFile.get("local").getAsString()).toPath());
    }

    /**
     * A view of a notification's custom layout, drawn as the status bar would.
     */
    public static View view(Notification notification, int id) {
        // RemoteViews.apply inflates the layout under a new FrameLayout parent. The result is null
        // when the layout has no view with that id.
        return notification.contentView.apply(App.getApplication(), new FrameLayout(App.getApplication())).findViewById(id);
    }

    public static String text(Notification notification, int id) {
        // Throws ClassCastException if the view is not a TextView, and a NullPointerException if
        // the id is not found.
        return ((TextView) view(notification, id)).getText().toString();
    }

    public static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) App.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    public static void signIn() {
        // Grants the email, Drive-file and profile scopes to EMAIL.
        GoogleSignIn.signIn(App.getApplication(), EMAIL, new Scope(Scopes.EMAIL), new Scope(Scopes.DRIVE_FILE), new Scope(Scopes.PROFILE));
    }

    public static void makePro() throws Exception {
        // Records a purchase of the product sub_1_year_s through the billing singleton, with a
        // fixed token and signature.
        BillingManager.getInstance().recordPurchase(new Purchase(
                "{\"productId\":\"sub_1_year_s\",\"purchaseState\":0,\"purchaseToken\":\"t\"}", "sig"));
    }

    /**
     * A fresh install whose user is signed in and Pro, with the Drive replacement serving dir.
     */
    public static DriveStandInServer proUserWithDrive(File dir) throws Exception {
        // The app is wiped first and the server is returned so the caller can stop it with
        // stopDrive.
        freshInstall();
        DriveStandInServer server = startDrive(dir);
        signIn();
        makePro();
        return server;
    }

    /**
     * An empty app as after installing: no database rows and no recording folders. The database
     * is closed before its file goes, and a new one is put in place only after that, so that no
     * work still running can open the old file again.
     */
    public static void freshInstall() throws Exception {
        Recordings.closeDatabase();
        App.getApplication().deleteDatabase("irecorder_database");
        // Only the files directly in these three folders are deleted; the folders stay.
        // File.delete returns false without throwing on a non-empty subfolder, which is then left
        // behind.
        for (String name : new String[]{"record", "transcribe", "cache"}) {
            File dir = FileUtils.getRecordDir(App.getApplication(), name);
            for (File file : dir.listFiles()) {
                file.delete();
            }
        }
        // Opened only after the old file is gone.
        Recordings.freshDatabase();
    }

    /**
     * Waits for the app to ask for a start of this service and returns that intent. Other starts
     * (the transcription service the app resumes at launch) are passed over.
     */
    public static Intent startedService(Class<? extends Service> type) {
        // A one-element array because the lambda cannot assign a local variable.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent intent;
            // Drains the queue, so starts of other services are consumed and lost. When nothing
            // matches yet, it returns false and waitFor polls again.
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
        // Builds the service with the requested intent and delivers it as start id 1 with no
        // flags.
        return Robolectric.buildService(type, startedService(type)).create().startCommand(0, 1);
    }

    public static RecordBackupModel model(String id) {
        // Checked exceptions are turned into AssertionError so model can be called inside waitFor
        // lambdas.
        try {
            return onWorker(() -> RecordController.getInstance().getModelById(id));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
