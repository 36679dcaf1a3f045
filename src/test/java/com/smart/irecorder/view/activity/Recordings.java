/*
 * Shared helpers for the activity tests: resetting the app's static database and file-provider
 * state so each Robolectric test works on its own files, writing and storing WAV recordings as the
 * app does, running database work off the main thread, and polling a condition while the main
 * looper is drained. freshDatabase must run before a test touches records, since the controller's
 * room service would otherwise keep DAOs of an earlier test's database.
 */
package com.smart.irecorder.view.activity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;

import com.smart.irecorder.App;
import com.smart.irecorder.common.FileUtils;
import com.smart.irecorder.controller.RecordController;
import com.smart.irecorder.model.bean.VoskFinalResult;
import com.smart.irecorder.model.db.IRecordDatabase;
import com.smart.irecorder.model.service.RecordRoomServiceImpl;
import com.zlw.main.recorderlib.recorder.wav.WavUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Test support shared by the app's tests: a database of this test's own, recordings put in place
 * as the app stores them, and waiting for the app's background work.
 */
public final class Recordings {

    private Recordings() {}

    /**
     * IRecordDatabase keeps its instance in a static field, which outlives the application of one
     * test; RecordController's room service, built in App.onCreate, holds its DAOs. Both are
     * replaced so the test sees only its own database file.
     */
    public static void freshDatabase() throws Exception {
        // The old instance is closed first, so the new service built next opens the current test's
        // file.
        closeDatabase();
        Field room = RecordController.class.getDeclaredField("roomService");
        room.setAccessible(true);
        room.set(RecordController.getInstance(), new RecordRoomServiceImpl(App.getApplication()));
        // FileProvider caches its roots, which name an earlier test's data folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * Closes the database instance and forgets it; the next use builds a new one.
     */
    public static void closeDatabase() throws Exception {
        Field db = IRecordDatabase.class.getDeclaredField("db");
        db.setAccessible(true);
        IRecordDatabase old = (IRecordDatabase) db.get(null);
        if (old != null) {
            old.close();
        }
        db.set(null, null);
    }

    /**
     * A 16 kHz mono WAV of the given length in the record folder; seed makes the content (and so
     * the record id) differ.
     */
    public static File wav(String name, int ms, int seed) throws Exception {
        File file = new File(FileUtils.getRecordDir(App.getApplication(), "record"), name);
        // 32 bytes per millisecond at 16 kHz, 16-bit mono, so 500 ms gives 16000 bytes.
        byte[] pcm = new byte[ms * 32];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (byte) (i * seed);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The header is built from the data length and the 16 kHz rate, then the PCM follows
            // it.
            out.write(WavUtils.generateHeader(pcm.length, 16000));
            out.write(pcm);
        }
        return file;
    }

    /**
     * Stores the file as the recording screens do; returns the record id.
     */
    public static String insert(File file, List<VoskFinalResult> transcript) throws Exception {
        return onWorker(() -> RecordController.getInstance().insertOrUpdateModel(file.getPath(), true, transcript));
    }

    /**
     * The database refuses the main thread.
     */
    public static <T> T onWorker(Callable<T> job) throws Exception {
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            // get rethrows a failure of the job wrapped in an ExecutionException, so the test
            // fails with it.
            return worker.submit(job).get();
        } finally {
            // Shut down in finally so the worker thread ends even when the job fails.
            worker.shutdown();
        }
    }

    /**
     * Runs all main-looper work, then checks the condition, sleeping 5 ms between rounds so
     * background threads can progress; fails after 20 s.
     */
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
