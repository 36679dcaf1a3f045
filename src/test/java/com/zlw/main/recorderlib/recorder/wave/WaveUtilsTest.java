/*
 * Checks, under Robolectric, that WaveUtils reports exactly one error and no volume list for three
 * record files that hold only text: one named as an MP3, one as an M4A and one as a WAV. It also
 * checks that no file is left in the volume directory. Each file is written into the record
 * directory and registered through RecordController to get a RecordBackupModel. That model goes to
 * a new WaveUtils whose listener fills two lists. The test waits until either list is non-empty,
 * then sleeps and drains the main looper before it asserts.
 */
package com.zlw.main.recorderlib.recorder.wave;

import static com.smart.irecorder.view.activity.Recordings.onWorker;
import static com.smart.irecorder.view.activity.Recordings.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.smart.irecorder.common.FileUtils;
import com.smart.irecorder.controller.RecordController;
import com.smart.irecorder.model.db.RecordBackupModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WaveUtilsTest {

    /** An MP3 nothing can decode, a format without a decoder and a WAV too short for a header. */
    @Test
    public void recordsWithoutUsableAudioReportAnErrorAndLeaveNoFiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Fetched once before the loop and checked after every name, so a volume file left by one
        // record fails the test at that name and at every later one.
        File volumeDir = FileUtils.getRecordDir(app, "volume");
        for (String name : new String[]{"noise.mp3", "memo.m4a", "cut.wav"}) {
            File file = new File(FileUtils.getRecordDir(app, "record"), name);
            try (FileOutputStream out = new FileOutputStream(file)) {
                // The bytes are plain ASCII text with no audio in them. For cut.wav the 19 bytes
                // of "no audio in cut.wav" fall short of the 44-byte canonical WAV header.
                out.write(("no audio in " + name).getBytes("UTF-8"));
            }
            RecordController controller = RecordController.getInstance();
            // The model given to WaveUtils is read back with getModelById from what
            // insertOrUpdateModel returns for this path, and both calls run through onWorker.
            RecordBackupModel model = onWorker(() -> controller.getModelById(controller.insertOrUpdateModel(file.getPath(), true, null)));
            List<String> errors = new ArrayList<>();
            List<List<Integer>> volumes = new ArrayList<>();
            // Nothing is called on the instance after construction, so the test relies on the
            // constructor itself to start the work and report through the listener.
            new WaveUtils(model, new WaveUtils.OnVolumesListener() {
                @Override
                public void onSuccess(List<Integer> v) {
                    volumes.add(v);
                }

                @Override
                public void onError(String error) {
                    errors.add(error);
                }
            });
            // Returns as soon as either callback has fired, which alone cannot show that only one
            // of them fired.
            waitFor(() -> !errors.isEmpty() || !volumes.isEmpty());
            // The sleep and the main-looper drain give a late second callback time to arrive and
            // run. The size checks below then also catch a duplicate error or a success reported
            // after the error.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(name, 1, errors.size());
            assertTrue(name, volumes.isEmpty());
            assertEquals(name, 0, volumeDir.list().length);
        }
    }
}
