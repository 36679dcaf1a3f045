/*
 * Runs offline speech recognition over stored recordings in a foreground service, one job per
 * record id. Callers use start with ids, or resume, which requeues records still in transcribe
 * state 1. addTranscribe counts each id in idList, an update pool marks the record as state 1 and
 * passes it to a second pool, and there TranscribeRunnable loads the record, feeds WAV or MP3
 * audio to a Vosk Recognizer and saves the text as JSON. Each job appends one outcome code to
 * errorTypes and calls refreshNotify, which shows done/total progress until both lists are the
 * same size; finishService then posts a summary and stops the service.
 */
package com.smart.irecorder.controller.transcribe;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.gson.Gson;
import com.smart.irecorder.R;
import com.smart.irecorder.common.AuthUtils;
import com.smart.irecorder.common.FileUtils;
import com.smart.irecorder.common.StatisticalUtils;
import com.smart.irecorder.controller.RecordController;
import com.smart.irecorder.controller.drive.BackupService;
import com.smart.irecorder.controller.receiver.AppReceive;
import com.smart.irecorder.model.bean.VoskFinalResult;
import com.smart.irecorder.model.db.RecordBackupModel;
import com.smart.irecorder.model.db.RecordModel;
import com.zlw.main.recorderlib.recorder.wav.WavUtils;
import com.zlw.main.recorderlib.utils.ByteUtils;
import com.zlw.main.recorderlib.utils.Mp3toPcmUtils;
import com.zlw.main.recorderlib.vosk.VoskManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.vosk.Model;
import org.vosk.Recognizer;

public class TranscribeService extends Service {
    /**
     * Extra key that holds one of the ACTION_ codes; onStartCommand reads it with -1 as the
     * default, and any code without a case falls through the switch and does nothing.
     */
    private static final String ACTION_NAME = "action_type";
    private static final int ACTION_START = 1;
    private static final int ACTION_STOP = 2;
    private static final int ACTION_RESUME = 3;
    private static final String PARAM_IDS = "ids";
    /**
     * Runs TranscribeRunnable jobs and the resume query; with five threads, at most five of these
     * run at once.
     */
    private ExecutorService executorService;
    /**
     * Runs UpdateRunnable, which only marks a record as in progress before passing it on, so these
     * state changes do not wait behind long transcriptions in the other pool.
     */
    private ExecutorService updateService;
    /**
     * These are Vectors because pool threads from both executors append to them concurrently.
     * idList holds every queued id, duplicates included. errorTypes gets one outcome code per id:
     * 0 means success or empty, 1 a missing record or file, 2 an unsupported format, 3 a failed
     * transcription or an exception, and 4 a failed save.
     */
    private Vector<String> idList;
    private Vector<Integer> errorTypes;

    /**
     * Returns without starting the service when no ids are given. From API level O on,
     * startForegroundService obliges the service to call startForeground soon, and onCreate does
     * that through refreshNotify.
     */
    public static void start(Context context, String... ids) {
        if (ids.length == 0) {
            return;
        }
        Intent intent = new Intent(context, TranscribeService.class);
        intent.putExtra(ACTION_NAME, ACTION_START);
        intent.putExtra(PARAM_IDS, ids);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Sends ACTION_RESUME with no ids; the service finds the records to requeue itself.
     */
    public static void resume(Context context) {
        Intent intent = new Intent(context, TranscribeService.class);
        intent.putExtra(ACTION_NAME, ACTION_RESUME);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both pools and both lists belong to one service instance, so an instance created after
        // the service stops starts again from empty counts.
        executorService = Executors.newFixedThreadPool(5);
        updateService = Executors.newFixedThreadPool(5);
        idList = new Vector<>();
        errorTypes = new Vector<>();
        // With idList empty this shows a 0/0 progress notification and calls startForeground
        // before any job is queued; the size() > 0 check in refreshNotify keeps it from finishing
        // at once.
        refreshNotify();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent can arrive when the system restarts a sticky service; in that case nothing
        // is queued.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        int actionType = intent.getIntExtra(ACTION_NAME, -1);
        switch (actionType) {
            case ACTION_START:
                String[] ids = intent.getStringArrayExtra(PARAM_IDS);
                // getStringArrayExtra returns null if the extra is absent, and addTranscribe
                // ignores null.
                addTranscribe(ids);
                break;
            case ACTION_RESUME:
                // The database query runs on a pool thread instead of the main thread. When no
                // record is in state 1 the service stops; otherwise the ids join any already
                // counted in idList.
                executorService.execute(() -> {
                    List<RecordModel> models = RecordController.getInstance().getRecordByTranscribeState(1);//重新加入仍处于转写中状态的录音
                    if (models != null && models.size() > 0) {
                        String[] recordIDs = new String[models.size()];
                        for (int i = 0; i < models.size(); i++) {
                            recordIDs[i] = models.get(i).getId();
                        }
                        addTranscribe(recordIDs);
                    } else {
                        stopSelf();
                    }
                });
                break;
        }
        // START_STICKY asks the system to recreate the service after it is killed, which is where
        // the null intent handled above comes from.
        return Service.START_STICKY;
    }


    private void addTranscribe(String[] ids) {
        if (ids != null) {
            // Every id of the call is counted before any of them is queued, so the run cannot
            // look complete while some of them still wait for the update pool.
            for (String id : ids) {
                idList.add(id);
            }
            for (String id : ids) {
                updateService.execute(new UpdateRunnable(id));
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Queued work still runs; the pool threads end once it is done.
        executorService.shutdown();
        updateService.shutdown();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Returns true only after the JSON is written; null results or an IOException give false,
     * which the caller records as outcome 4. FileWriter replaces any earlier file for the same id,
     * so a transcribe/<id>.dat from an earlier run is overwritten.
     */
    private boolean saveResult(RecordModel model, List<VoskFinalResult> results) {
        if (results != null) {
            Gson gson = new Gson();
            String json = gson.toJson(results);
            //save result to file
            String transcribePath = FileUtils.getRecordDir(this, "transcribe").getAbsolutePath() + File.separator + model.getId() + ".dat";
            try (FileWriter writer = new FileWriter(transcribePath)) {
                writer.write(json);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns null when the header is shorter than WavUtils.HEADER_SIZE or an IOException occurs,
     * and an empty list when audio is read but no text is recognized; the caller maps these to
     * outcomes 3 and 0.
     */
    private List<VoskFinalResult> transcribeWavFile(RecordModel model) {
        File audioFile = model.getFile();
        try (InputStream ais = new FileInputStream(audioFile)) {
            //读取sample rate
            byte[] header = new byte[WavUtils.HEADER_SIZE];
            int nbytes = ais.read(header);
            if (nbytes < WavUtils.HEADER_SIZE) {
                return null;
            }
            //将byte[]转换成int
            int sampleRate = ByteUtils.toInt(new byte[]{header[24], header[25], header[26], header[27]});
            Model recognizeModel = VoskManager.getModel();
            Recognizer recognizer = new Recognizer(recognizeModel, sampleRate);
            int nread;
            byte[] b = new byte[4096];
            List<VoskFinalResult> results = new ArrayList<>();
            // The stream is already past the header, so only sample data reaches the recognizer,
            // in chunks of up to 4096 bytes. acceptWaveForm returns true when it has finished an
            // utterance; only then is getResult read, and results with empty text are dropped.
            while ((nread = ais.read(b)) >= 0) {
                if (recognizer.acceptWaveForm(b, nread)) {
                    String result = recognizer.getResult();
                    VoskFinalResult finalResult = new Gson().fromJson(result, VoskFinalResult.class);
                    if (!TextUtils.isEmpty(finalResult.getText())) {
                        results.add(finalResult);
                    }
                }
            }
            // After end of file, getFinalResult flushes the last, unfinished utterance, which
            // would otherwise be lost.
            VoskFinalResult lastResult = new Gson().fromJson(recognizer.getFinalResult(), VoskFinalResult.class);
            if (!TextUtils.isEmpty(lastResult.getText())) {
                results.add(lastResult);
            }
            recognizer.close();
            return results;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The decoder reports PCM through callbacks, so this method blocks, polling hasDone every 100
     * ms until completed runs. hasDone is a one-element array because the anonymous listener can
     * only capture effectively final locals. Unlike the WAV path it never returns null, so an MP3
     * reaches outcome 3 only through an exception.
     */
    private List<VoskFinalResult> transcribeMp3File(RecordModel model) {
        List<VoskFinalResult> results = new ArrayList<>();
        final boolean[] hasDone = {false};
        Mp3toPcmUtils mp3toPcmUtils = new Mp3toPcmUtils();
        // initMediaDecode returns the sample rate of the source, and the Recognizer is built with
        // it.
        int sampleRate = mp3toPcmUtils.initMediaDecode(model.getPath());
        Model recognizeModel = VoskManager.getModel();
        Recognizer recognizer = new Recognizer(recognizeModel, sampleRate);
        mp3toPcmUtils.srcAudioFormatToPCMHigherApi(new Mp3toPcmUtils.ConvertListener() {
            @Override
            public void onPcmData(byte[] pcmData) {
                if (recognizer.acceptWaveForm(pcmData, pcmData.length)) {
                    String result = recognizer.getResult();
                    VoskFinalResult finalResult = new Gson().fromJson(result, VoskFinalResult.class);
                    if (!TextUtils.isEmpty(finalResult.getText())) {
                        results.add(finalResult);
                    }
                }
            }

            @Override
            public void completed() {
                //返回最后结果
                VoskFinalResult lastFinalResult = new Gson().fromJson(recognizer.getFinalResult(), VoskFinalResult.class);
                if (!TextUtils.isEmpty(lastFinalResult.getText())) {
                    results.add(lastFinalResult);
                }
                recognizer.close();
                hasDone[0] = true;
            }
        });
        while (!hasDone[0]) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return results;
    }

    /**
     * Marks the record as in progress (state 1), which is the state resume looks for, then queues
     * the actual transcription on executorService.
     */
    class UpdateRunnable implements Runnable {
        private final String id;

        public UpdateRunnable(String id) {
            this.id = id;
        }

        @Override
        public void run() {
            RecordController.getInstance().updateTranscribeState(id, 1);
            // addTranscribe has already counted the id in idList, so the progress total counts
            // it when its outcome lands in errorTypes.
            refreshNotify();
            executorService.execute(new TranscribeRunnable(id));
        }
    }

    class TranscribeRunnable implements Runnable {
        private final String id;

        public TranscribeRunnable(String id) {
            this.id = id;
        }

        @Override
        public void run() {
            // model stays null until the lookup succeeds; the catch block uses that to choose what
            // duration to report.
            RecordModel model = null;
            int wordCount = 0;
            try {
                model = RecordController.getInstance().getModelNoBackupById(id);
                // A missing record gets outcome 1 with no state change, since there is no model to
                // update.
                if (model == null) {//录音不存在
                    errorTypes.add(1);
                    StatisticalUtils.onTranscriptAsyncClickResult("0", 0L, 0);
                    refreshNotify();
                    return;
                }
                if (!model.getFile().exists()) {//文件不存在
                    RecordController.getInstance().updateTranscribeState(model.getId(), 3);
                    // Non-pro users have the duration passed to AuthUtils.addTranscribeTime on the
                    // missing-file, unsupported-format, failed and empty paths, but not on save
                    // failure, success or an exception.
                    if (!AuthUtils.isPro()) {
                        AuthUtils.addTranscribeTime(model.getDuration());
                    }
                    errorTypes.add(1);
                    StatisticalUtils.onTranscriptAsyncClickResult("1", 0L, 0);
                    refreshNotify();
                    return;
                }
                // The match is a case-insensitive substring test, so an extension such as WAV or
                // .mp3 passes; a null extension throws here and ends in the catch as outcome 3.
                if (!model.getFileExt().toLowerCase().contains("wav") && !model.getFileExt().toLowerCase().contains("mp3")) {//不支持的格式
                    RecordController.getInstance().updateTranscribeState(model.getId(), 3);
                    if (!AuthUtils.isPro()) {
                        AuthUtils.addTranscribeTime(model.getDuration());
                    }
                    errorTypes.add(2);
                    StatisticalUtils.onTranscriptAsyncClickResult("2", model.getDuration(), 0);
                    refreshNotify();
                    return;
                }
                List<VoskFinalResult> results = null;
                if (model.getFileExt().toLowerCase().contains("wav")) {
                    results = transcribeWavFile(model);
                }
                if (model.getFileExt().toLowerCase().contains("mp3")) {
                    results = transcribeMp3File(model);
                }
                // Only the WAV path can return null here.
                if (results == null) {
                    RecordController.getInstance().updateTranscribeState(model.getId(), 3);
                    if (!AuthUtils.isPro()) {
                        AuthUtils.addTranscribeTime(model.getDuration());
                    }
                    errorTypes.add(3);
                    StatisticalUtils.onTranscriptAsyncClickResult("3", model.getDuration(), 0);
                    refreshNotify();
                    return;
                }
                // No recognized text is not counted as an error: the record moves to state 4 with
                // outcome 0, so the final notification can still report completion.
                if (results.size() == 0) {
                    if (!AuthUtils.isPro()) {
                        AuthUtils.addTranscribeTime(model.getDuration());
                    }
                    RecordController.getInstance().updateTranscribeState(model.getId(), 4);
                    errorTypes.add(0);
                    StatisticalUtils.onTranscriptAsyncClickResult("empty", model.getDuration(), 0);
                    refreshNotify();
                    return;
                }
                // wordCount sums the sizes of each result's inner list; for example, two results
                // with 3 and 5 entries give 8, which is reported with the save-failure or success
                // statistic.
                for (VoskFinalResult result : results) {
                    wordCount += result.getResult().size();
                }
                if (!saveResult(model, results)) {
                    RecordController.getInstance().updateTranscribeState(model.getId(), 3);
                    errorTypes.add(4);
                    StatisticalUtils.onTranscriptAsyncClickResult("4", model.getDuration(), wordCount);
                    refreshNotify();
                    return;
                }
                // State 2 is set only after the result file has been written.
                RecordController.getInstance().updateTranscribeState(model.getId(), 2);
                RecordBackupModel backupModel = RecordController.getInstance().getModelById(id);
                // The backup record is looked up by the same id; when its status is 2,
                // BackupService is started for this one record with both flags false.
                if (backupModel != null && backupModel.getBackupStatus() == 2) {
                    //发起一次重新上传
                    BackupService.start(TranscribeService.this, false, false, model.getId());
                }
                errorTypes.add(0);
                StatisticalUtils.onTranscriptAsyncClickResult("success", model.getDuration(), wordCount);
                refreshNotify();
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception is a failed transcription (outcome 3): the record leaves the
                // in-progress state, so it is not resumed as if still running.
                errorTypes.add(3);
                if (model != null) {
                    RecordController.getInstance().updateTranscribeState(model.getId(), 3);
                    // The exception message takes the place of the fixed result labels used on the
                    // other paths.
                    StatisticalUtils.onTranscriptAsyncClickResult(e.getMessage(), model.getDuration(), wordCount);
                } else {
                    StatisticalUtils.onTranscriptAsyncClickResult(e.getMessage(), 0L, wordCount);
                }
                refreshNotify();
            }
        }
    }

    /**
     * Every job calls this from a pool thread after appending its outcome. When the counts match
     * and are non-zero, the run is complete; for example, with 3 ids queued and 1 outcome the
     * notification reads 1/3 and the bar stands at 1 of 3.
     */
    private void refreshNotify() {
        if (idList.size() > 0 && idList.size() == errorTypes.size()) {
            finishService();
        } else {
            RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.layout_notification_backup);
            remoteViews.setTextViewText(R.id.tv_title, getString(R.string.transcribing));
            remoteViews.setTextViewText(R.id.tv_progress, errorTypes.size() + "/" + idList.size());
            remoteViews.setProgressBar(R.id.pb_progress, idList.size(), errorTypes.size(), false);
            Intent intent = new Intent(this, AppReceive.class).setAction(AppReceive.RECEIVE_GO_LIST);
            intent.putExtra("from", "notification_transcribe");
            intent.putExtra("type", "processing");
            PendingIntent pi = PendingIntent.getBroadcast(this, 6, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new NotificationCompat.Builder(this, getString(R.string.notify_id_transcribe))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                    .setCustomContentView(remoteViews)
                    .setDefaults(64)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setVibrate(new long[]{0L})
                    .setSound(null)
                    .setShowWhen(true)
                    .setContentIntent(pi)
                    .build();
            // Reusing id 6 replaces the progress notification in place instead of posting a new
            // one on every call.
            startForeground(6, notification);
        }
    }

    /**
     * Counts outcomes 1 to 4 as errors and keeps only the message of the last failing one; for
     * example, outcomes [0, 3, 1] give errorCount 2 and the title File not found. Outcome 0, and
     * any other value, adds nothing.
     */
    private void finishService() {
        String title = "";
        int errorCount = 0;
        for (Integer errorType : errorTypes) {
            switch (errorType) {
                case 1:
                    errorCount += 1;
                    title = "File not found";
                    break;
                case 2:
                    errorCount += 1;
                    title = "You must transcribe wav file or mp3 file";
                    break;
                case 3:
                    errorCount += 1;
                    title = "Transcribe File error";
                    break;
                case 4:
                    errorCount += 1;
                    title = "Save Transcribe result error";
                    break;
            }
        }
        NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        // The summary uses id 7, apart from the foreground id 6, so it is not the notification
        // tied to the service. Both branches use request code 7 with FLAG_UPDATE_CURRENT, so a
        // later summary's extras replace those of the earlier pending intent.
        if (errorCount > 0) {
            Intent intent = new Intent(this, AppReceive.class).setAction(AppReceive.RECEIVE_GO_LIST);
            intent.putExtra("from", "notification_transcribe");
            intent.putExtra("type", "fail");
            PendingIntent pi = PendingIntent.getBroadcast(this, 7, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.layout_notification_backup_error);
            remoteViews.setTextViewText(R.id.tv_title, "Transcribe stopped");
            remoteViews.setTextViewText(R.id.tv_content, title);
            remoteViews.setViewVisibility(R.id.tv_retry, View.GONE);
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), getString(R.string.notify_id_message))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getString(R.string.trancript_stoped))
                    .setContentText(title)
                    .setShowWhen(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(pi)
                    .build();
            manager.notify(7, notification);
        } else {
            Intent intent = new Intent(this, AppReceive.class).setAction(AppReceive.RECEIVE_GO_LIST);
            intent.putExtra("from", "notification_transcribe");
            intent.putExtra("type", "done");
            PendingIntent pi = PendingIntent.getBroadcast(this, 7, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), getString(R.string.notify_id_transcribe))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getString(R.string.trancribe_completed))
                    .setContentText(getString(R.string.transcribe_completed_desc))
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setShowWhen(true)
                    .setContentIntent(pi)
                    .build();
            manager.notify(7, notification);
        }
        // onDestroy follows and shuts down both pools; a later start creates a new instance with
        // empty lists.
        stopSelf();
    }
}
