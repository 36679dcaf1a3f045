/*
 * Checks that returning the app to the foreground reconciles the recordings database with the
 * files actually in the record folder. A settings screen is started and stopped to move the app
 * between foreground and background. While it is in the background, one WAV is added and another
 * deleted. The test then expects the restart to import the new file with its duration and drop the
 * row of the deleted one. Rows are looked up by MD5Utils.getMD5Three of the file path, the same
 * key the models are stored under.
 */
package com.smart.irecorder.controller;

import static com.smart.irecorder.controller.drive.DriveFixture.model;
import static com.smart.irecorder.view.activity.Recordings.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.smart.irecorder.common.MD5Utils;
import com.smart.irecorder.controller.drive.DriveFixture;
import com.smart.irecorder.view.activity.Recordings;
import com.smart.irecorder.view.activity.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppForegroundHelperTest {

    @Test
    public void backInTheForegroundTheDatabaseFollowsTheRecordFolder() throws Exception {
        DriveFixture.freshInstall();
        File kept = Recordings.wav("Kept.wav", 500, 3);
        String keptId = MD5Utils.getMD5Three(kept.getPath());
        // Launching the screen counts as coming to the foreground, so Kept.wav, written before the
        // launch, is imported; waitFor polls until that background work is done.
        ActivityController<SettingActivity> screen = Robolectric.buildActivity(SettingActivity.class).setup();
        // the launch re-syncs too; the file list it works from is taken before this import
        waitFor(() -> model(keptId) != null);
        screen.pause().stop();

        File dropped = Recordings.wav("Dropped.wav", 800, 9);
        String droppedId = MD5Utils.getMD5Three(dropped.getPath());
        assertTrue(kept.delete());
        // The app is in the background now, so nothing has picked up the new file yet.
        assertNull(model(droppedId));

        // restart and resume bring the app back to the foreground, and the re-sync adds the new
        // file and removes the deleted file's row.
        screen.restart().resume();
        waitFor(() -> model(droppedId) != null && model(keptId) == null);
        assertEquals(dropped.getPath(), model(droppedId).getPath());
        // The duration passed to Recordings.wav comes back as the model's duration, showing the
        // import read it from the file.
        assertEquals(800, model(droppedId).getDuration());
    }
}
