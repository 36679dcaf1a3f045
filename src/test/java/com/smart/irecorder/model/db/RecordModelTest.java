/*
 * Checks that saving a recording through RecordController gives it an id equal to the MD5 of its
 * audio bytes, stores its word-timed transcript under that id, and keeps that id when the
 * recording is renamed. The test writes a small audio file into the record directory, parses one
 * Vosk result with Gson, inserts it, reads the row back, then renames it and reads it again. Every
 * controller call goes through onWorker, and its return value is what each assertion checks.
 */
package com.smart.irecorder.model.db;

import static com.smart.irecorder.view.activity.Recordings.onWorker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.google.gson.Gson;
import com.smart.irecorder.common.FileUtils;
import com.smart.irecorder.common.TranscribeUtils;
import com.smart.irecorder.controller.RecordController;
import com.smart.irecorder.model.bean.VoskFinalResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RecordModelTest {

    @Test
    public void recordIdIsTheContentMd5AndSurvivesRename() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File audio = new File(FileUtils.getRecordDir(app, "record"), "take.m4a");
        // The expected parent pins the record directory to filesDir/record, so the rename check at
        // the end can build the new path from the old file's parent.
        assertEquals(new File(app.getFilesDir(), "record"), audio.getParentFile());
        try (FileOutputStream out = new FileOutputStream(audio)) {
            out.write("take 62".getBytes("UTF-8"));
        }
        VoskFinalResult words = new Gson().fromJson(
                "{\"text\":\"hello\",\"result\":[{\"word\":\"hello\",\"start\":0.5,\"end\":0.9,\"conf\":1.0}]}",
                VoskFinalResult.class);
        RecordController controller = RecordController.getInstance();

        String id = onWorker(() -> controller.insertOrUpdateModel(audio.getPath(), false, Collections.singletonList(words)));
        // MD5 of the bytes, leading zeros kept
        assertEquals("00c2551e4530ce7b9ddb2bf010cf308b", id);
        RecordModel saved = onWorker(() -> controller.getModelNoBackupById(id));
        assertEquals("take.m4a", saved.getName());
        assertEquals(2, saved.getTranscribeState());
        assertFalse(saved.isShowTimestamp());
        // the transcript lives in transcribe/<id>.dat, where the detail screen looks for it
        File transcript = new File(new File(app.getFilesDir(), "transcribe"), id + ".dat");
        assertEquals(transcript, onWorker(() -> controller.getModelById(id)).getTranscribeFile());
        // Reads the transcript file back and expects the first word's start to be the 0.5 given in
        // the JSON, so word times are stored as given.
        assertEquals(0.5, TranscribeUtils.readTranscribeFile(transcript).get(0).getResult().get(0).getStart(), 0);

        onWorker(() -> {
            controller.updateModelName(controller.getModelById(id), "meeting");
            return null;
        });
        // Looking the row up by the same id after the rename shows that the id did not change with
        // the name.
        RecordModel renamed = onWorker(() -> controller.getModelNoBackupById(id));
        // The new name gets the old .m4a extension, and the file stays in the same directory.
        assertEquals("meeting.m4a", renamed.getName());
        assertEquals(new File(audio.getParentFile(), "meeting.m4a").getPath(), renamed.getPath());
    }
}
