/*
 * Runs a foreground service that uploads recordings to Google Drive, with their transcriptions
 * when present, one at a time on a single worker thread. Callers queue recording ids through
 * start, which appends them to an in-memory list and launches the worker if none is running; stop
 * interrupts the worker. The worker walks the list by index, records each outcome through
 * RecordController and in a parallel list of result codes, and keeps an ongoing notification
 * showing done/total. When every queued file has a result, it posts a completion or error
 * notification and stops the service. The service instance's lock keeps queueing apart from the
 * worker's decision to finish.
 */
package com.smart.irecorder.controller.drive;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.smart.irecorder.R;
import com.smart.irecorder.common.FileUtils;
import com.smart.irecorder.common.StatisticalUtils;
import com.smart.irecorder.common.ThreadPoolUtils;
import com.smart.irecorder.common.TranscribeUtils;
import com.smart.irecorder.controller.RecordController;
import com.smart.irecorder.controller.receiver.AppReceive;
import com.smart.irecorder.model.bean.BackupFile;
import com.smart.irecorder.model.db.RecordBackupModel;
import com.smart.irecorder.model.service.IRecordDriveService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

public class BackupService extends Service {
    /**
     * Intent extra keys shared by start, stop and onStartCommand.
     */
    private static final String ACTION_NAME = "action_type";
    private static final String PARAM_IDS = "ids";
    private static final String PARAM_IS_RETRY = "is_retry";
    private static final String PARAM_AUTO = "is_auto";

    /**
     * An intent without an action extra reads as -1 and matches neither code.
     */
    private static final int ACTION_START = 1;
    private static final int ACTION_STOP = 2;

    /**
     * Every file queued on this instance, in order; entries are appended and never removed, and
     * currentIndex marks the next one to process.
     */
    private final Vector<BackupFile> idList = new Vector<>();
    // One result code per processed file; 0 means success
    private final Vector<Integer> errorTypes = new Vector<>();
    /**
     * The running worker, or null when none runs; set under the lock in onStartCommand and cleared
     * by finishService or a stop command.
     */
    private Thread backupThread;
    /**
     * Only the worker reads and advances this, so errorTypes.size() and currentIndex stay equal
     * between files.
     */
    private int currentIndex;

    /**
     * Does nothing when no ids are given. On Android 8 and later the service is started in the
     * foreground, which obliges it to call startForeground soon; onCreate does that through
     * refreshNotify.
     */
    public static void start(Context context, boolean isAuto, boolean isRetry, String... ids) {
        if (ids.length == 0) return;

        Intent intent = new Intent(context, BackupService.class);
        intent.putExtra(ACTION_NAME, ACTION_START);
        intent.putExtra(PARAM_IDS, ids);
        intent.putExtra(PARAM_AUTO, isAuto);
        intent.putExtra(PARAM_IS_RETRY, isRetry);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Uses a plain start command; onStartCommand then interrupts the worker and stops the service.
     */
    public static void stop(Context context) {
        Intent intent = new Intent(context, BackupService.class);
        intent.putExtra(ACTION_NAME, ACTION_STOP);
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts this sticky service. The queue lives only
        // in memory, so there is nothing to resume and the service stops.
        if (intent == null) {
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }
        int action = intent.getIntExtra(ACTION_NAME, -1);
        switch (action) {
            case ACTION_START:
                // If the ids extra is missing, nothing is queued.
                String[] ids = intent.getStringArrayExtra(PARAM_IDS);
                boolean isRetry = intent.getBooleanExtra(PARAM_IS_RETRY, false);
                boolean isAuto = intent.getBooleanExtra(PARAM_AUTO, false);
                if (ids != null) {
                    // The status updates and queueing run on a pool thread, not on the main thread
                    // that calls onStartCommand.
                    ThreadPoolUtils.run(() -> {
                        // Queueing and the check-and-start hold the lock that the worker holds
                        // while it decides to finish, so each id is picked up by exactly one worker.
                        synchronized (this) {
                            for (String id : ids) {
                                // Each id is marked with status 1 and code 0 before it is queued;
                                // the worker later writes status 2 on success or 3 on failure.
                                RecordController.getInstance().updateBackup(id, 1, 0, null, null, null);
                                BackupFile backupFile = new BackupFile(id, isRetry, isAuto);
                                idList.add(backupFile);
                            }
                            // Only one worker exists at a time; a running one picks new entries up
                            // from the shared list. Cancelling notification 3 clears the result of
                            // the previous run before a new run begins.
                            if (backupThread == null) {
                                NotificationManagerCompat.from(this).cancel(3);
                                backupThread = new Thread(new BackupThread());
                                backupThread.start();
                            }
                        }
                        // Redraws the counter so the enlarged total shows at once, e.g. 1/3 after
                        // two more ids join a queue of one that is already done.
                        refreshNotify();
                    });
                }
                break;
            case ACTION_STOP:
                // finishService is not called on this path, so files still queued keep status 1
                // and no result notification is posted.
                if (backupThread != null) {
                    backupThread.interrupt();
                    backupThread = null;
                }
                stopSelf();
                break;
        }
        // Also returned for unknown actions, including the -1 default.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: binding yields no binder.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Calls startForeground as soon as the instance exists, as a service launched by
        // startForegroundService must; the counter then reads 0/0.
        refreshNotify();
    }

    /**
     * Rebuilds the ongoing notification from the two lists, since errorTypes has one entry per
     * finished file and idList one per queued file: with 5 queued and 2 finished it shows 2/5 and
     * a bar at 2 of 5. Calling startForeground again with the same id 2 replaces the shown
     * notification.
     */
    private void refreshNotify() {
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.layout_notification_backup);
        contentView.setTextViewText(R.id.tv_progress, errorTypes.size() + "/" + idList.size());
        contentView.setProgressBar(R.id.pb_progress, idList.size(), errorTypes.size(), false);

        Intent listIntent = new Intent(this, AppReceive.class).setAction(AppReceive.RECEIVE_GO_LIST);
        listIntent.putExtra("from", "notification_backup");
        listIntent.putExtra("type", "processing");
        // Tapping the progress notification broadcasts the go-to-list action marked processing;
        // request code 2 keeps this PendingIntent apart from those with codes 3 and 10 below.
        PendingIntent finishIntent = PendingIntent.getBroadcast(this, 2, listIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(this, getString(R.string.notify_id_silent))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setCustomContentView(contentView)
                .setDefaults(64)
                .setPriority(Notification.PRIORITY_LOW)
                .setVibrate(new long[]{0L})
                .setSound(null)
                .setShowWhen(true)
                .setContentIntent(finishIntent)
                .build();
        startForeground(2, notification);
    }

    /**
     * Called only by the worker while it holds the service lock, so no queueing can slip in
     * between the decision to finish and the clearing of backupThread. The interrupt hits the
     * calling worker itself, and clearing the field lets the next start command launch a fresh
     * worker.
     */
    private void finishService() {
        if (backupThread != null) {
            backupThread.interrupt();
            backupThread = null;
        }

        String errorStr = "";
        int hasError = 0;
        // Codes 1, 2 and 3 count as failures and 0 is skipped; the message comes from the last
        // failing file, so codes [0, 1, 0, 2] give hasError 2 and the storage message.
        for (Integer errorType : errorTypes) {
            if (errorType == 1) {
                errorStr = getString(R.string.notify_backup_net_error);
                hasError++;
            } else if (errorType == 2) {
                errorStr = getString(R.string.notify_backup_storage_error);
                hasError++;
            } else if (errorType == 3) {
                errorStr = getString(R.string.notify_backup_unknown_error);
                hasError++;
            }
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // The failure notification has a retry button that broadcasts RECEIVE_BACKUP_RETRY, and
        // its body opens the list marked fail. Both outcomes use id 3 and replace each other, and
        // the next worker start cancels it.
        if (hasError > 0) {
            Intent listIntent = new Intent(this, AppReceive.class).setAction(AppReceive.RECEIVE_GO_LIST);
            listIntent.putExtra("from", "notification_backup");
            listIntent.putExtra("type", "fail");
            PendingIntent completedIntent = PendingIntent.getBroadcast(this, 3, listIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Intent intent = new Intent(this, AppReceive.class).setAction(AppReceive.RECEIVE_BACKUP_RETRY);
            PendingIntent retryIntent = PendingIntent.getBroadcast(this, 10, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.layout_notification_backup_error);
            contentView.setTextViewText(R.id.tv_content, errorStr);
            contentView.setOnClickPendingIntent(R.id.tv_retry, retryIntent);
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), getString(R.string.notify_id_message))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                    .setCustomContentView(contentView)
                    .setShowWhen(true)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setContentIntent(completedIntent)
                    .build();
            notificationManager.notify(3, notification);
        } else {
            Intent listIntent = new Intent(this, AppReceive.class).setAction(AppReceive.RECEIVE_GO_LIST);
            listIntent.putExtra("from", "notification_backup");
            listIntent.putExtra("type", "done");
            PendingIntent completedIntent = PendingIntent.getBroadcast(this, 3, listIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), getString(R.string.notify_id_silent))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getString(R.string.backup_completed))
                    .setContentText(getString(R.string.backup_completed_desc))
                    .setPriority(Notification.PRIORITY_LOW)
                    .setShowWhen(true)
                    .setContentIntent(completedIntent)
                    .build();
            notificationManager.notify(3, notification);
        }
        // Stopping the service also ends its foreground state, which removes the progress
        // notification with id 2.
        stopSelf();
    }

    /**
     * Writes the transcription as plain text into the cache dir, named after the recording with a
     * .txt extension. When reading or writing fails, the file is deleted, so the upload of the
     * returned path fails instead of sending a missing, partial or stale text.
     */
    private String createTxtFile(RecordBackupModel model) {
        File cacheDir = FileUtils.getRecordDir(getApplicationContext(), "cache");
        // A recording whose name without extension is memo gives <cache dir>/memo.txt; FileWriter
        // overwrites any earlier file of that name.
        File txtFile = new File(cacheDir.getAbsolutePath() + File.separator + model.getFileNameWithoutExt() + ".txt");
        String str = "";
        try {
            str = TranscribeUtils.convertTxt(TranscribeUtils.readTranscribeFile(model.getTranscribeFile()), model.isShowTimestamp());
            // try-with-resources closes the writer before the catch runs, so the delete acts on a
            // closed file.
            try (FileWriter fw = new FileWriter(txtFile)) {
                fw.write(str);
            }
        } catch (IOException e) {
            e.printStackTrace();
            txtFile.delete();
        }
        // The path is returned whether or not the file was written.
        return txtFile.getAbsolutePath();
    }

    /**
     * Worker body; it is the only code that advances currentIndex or appends to errorTypes.
     */
    class BackupThread implements Runnable {
        @Override
        public void run() {
            IRecordDriveService driveService = RecordController.getInstance().getDriveService();
            Drive drive = driveService.getDrive(BackupService.this);
            // A null Drive client is handled as missing sign-in: every file queued so far is
            // marked status 3, code 3 with message No Auth, and the service finishes while the
            // lock is held.
            if (drive == null) {
                synchronized (BackupService.this) {
                    for (BackupFile backupFile : idList) {
                        RecordController.getInstance().updateBackup(backupFile.getId(), 3, 3, "No Auth", null, null);
                        // Statistics are sent only for first attempts, here and after each upload,
                        // so retries are never counted.
                        if (!backupFile.isRetry())
                            StatisticalUtils.onBackUpFile(backupFile.isAuto(), "other", "No Auth");
                    }
                    finishService();
                }
                return;
            }

            // The loop is left through finishService followed by return, or when stop interrupts
            // this thread; an upload in progress then runs to its end. It waits in 100 ms steps
            // while nothing is queued.
            while (true) {
                if (Thread.currentThread().isInterrupted()) return;
                if (idList.size() == 0) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // An interrupt during the sleep ends the worker without calling
                        // finishService.
                        e.printStackTrace();
                        return;
                    }
                    continue;
                }

                // Redrawn before each file, so the count shows the files finished so far.
                refreshNotify();

                // Finishes once every queued file has a result. Files appended before this check
                // are still processed; ids queued after it find no worker and start one.
                synchronized (BackupService.this) {
                    if (idList.size() <= currentIndex) {
                        finishService();
                        return;
                    }
                }

                // Read outside the lock; because entries are only appended, an index that passed
                // the size check stays valid.
                final BackupFile backupFile = idList.get(currentIndex);
                String id = backupFile.getId();
                // Advanced before the upload, so a file that fails is not tried again by this
                // loop.
                currentIndex++;
                try {
                    // Drive files are matched by their md5 app property, which holds the recording
                    // id, not by name; a recording already uploaded is reused and only renamed,
                    // not uploaded again.
                    String rootId = driveService.getDirId(drive, "iRecorder");
                    FileList fileList = driveService.getFileByMd5(drive, rootId, id);
                    RecordBackupModel model = RecordController.getInstance().getModelById(id);
                    com.google.api.services.drive.model.File fd;
                    // With no match, the recording is uploaded from its local path with the id, an
                    // iRecorder marker and the creation time as app properties; with several
                    // matches, the first is used.
                    if (fileList == null || fileList.getFiles() == null || fileList.getFiles().size() == 0) {
                        HashMap<String, String> appProperties = new HashMap<>();
                        appProperties.put("md5", model.getId());
                        appProperties.put("iRecorder", "true");
                        appProperties.put("createTime", String.valueOf(model.getCreateTime()));
                        fd = driveService.insertFile(drive, rootId, model.getPath(), appProperties);
                    } else {
                        fd = fileList.getFiles().get(0);
                        if (!fileList.getFiles().get(0).getName().equals(model.getName())) {
                            driveService.updateFileName(drive, fd.getId(), model.getName());
                        }
                    }

                    com.google.api.services.drive.model.File transcribeFd = null;
                    // Transcriptions are uploaded only when the local file exists, in two forms:
                    // the raw file, keyed id + .dat in its own folder and never replaced once
                    // present, and a text copy keyed id + .txt beside the recording; for id abc
                    // the keys are abc.dat and abc.txt.
                    if (model.getTranscribeFile().exists()) {
                        String transcribeId = driveService.getDirId(drive, "iRecorder Transcription Data");
                        FileList transcribeFileList = driveService.getFileByMd5(drive, transcribeId, id + ".dat");
                        if (transcribeFileList == null || transcribeFileList.getFiles() == null || transcribeFileList.getFiles().size() == 0) {
                            HashMap<String, String> appProperties2 = new HashMap<>();
                            appProperties2.put("md5", id + ".dat");
                            appProperties2.put("iRecorder", "true");
                            appProperties2.put("showTimestamp", String.valueOf(model.isShowTimestamp()));
                            driveService.insertFile(drive, transcribeId, model.getTranscribeFile().getAbsolutePath(), appProperties2);
                        }
                        FileList txtFileList = driveService.getFileByMd5(drive, rootId, id + ".txt");
                        if (txtFileList == null || txtFileList.getFiles() == null || txtFileList.getFiles().size() == 0) {
                            // The text copy is built and uploaded only when none exists on Drive;
                            // an existing copy keeps its content and is only renamed.
                            File file = new File(createTxtFile(model));
                            HashMap<String, String> appProperties3 = new HashMap<>();
                            appProperties3.put("md5", id + ".txt");
                            appProperties3.put("iRecorder", "true");
                            transcribeFd = driveService.insertFile(drive, rootId, file.getAbsolutePath(), appProperties3);
                        } else {
                            transcribeFd = txtFileList.getFiles().get(0);
                            if (!txtFileList.getFiles().get(0).getName().equals(model.getFileNameWithoutExt() + ".txt")) {
                                driveService.updateFileName(drive, transcribeFd.getId(), model.getFileNameWithoutExt() + ".txt");
                            }
                        }
                    }

                    // Reload the model in case it was renamed during the upload
                    model = RecordController.getInstance().getModelById(id);

                    // A second rename pass with the reloaded name, since the earlier checks used
                    // the name read before the uploads.
                    if (fd != null && !fd.getName().equals(model.getName())) {
                        driveService.updateFileName(drive, fd.getId(), model.getName());
                    }
                    if (transcribeFd != null && !transcribeFd.getName().equals(model.getFileNameWithoutExt() + ".txt")) {
                        driveService.updateFileName(drive, transcribeFd.getId(), model.getFileNameWithoutExt() + ".txt");
                    }
                    // Status 2 with code 0 marks success and stores the Drive file id and current
                    // name; the 0 added to errorTypes is not counted as a failure by
                    // finishService.
                    RecordController.getInstance().updateBackup(id, 2, 0, null, fd.getId(), model.getName());
                    errorTypes.add(0);
                    if (!backupFile.isRetry()) {
                        StatisticalUtils.onBackUpFile(backupFile.isAuto(), "success", "");
                    }
                } catch (FileNotFoundException e) {
                    // Catch order matters: FileNotFoundException and GoogleJsonResponseException
                    // are both IOException subclasses and must come first. finishService shows
                    // code 1 as the network message, 2 as storage and 3 as unknown, so a missing
                    // local file reports as unknown.
                    e.printStackTrace();
                    RecordController.getInstance().updateBackup(id, 3, 3, e.getMessage(), null, null);
                    errorTypes.add(3);
                    if (!backupFile.isRetry())
                        StatisticalUtils.onBackUpFile(backupFile.isAuto(), "other", e.getMessage());
                } catch (GoogleJsonResponseException e) {
                    e.printStackTrace();
                    // A Drive error whose detail message mentions "storage" is recorded as code 2.
                    // Any other API error, with or without details, is code 3.
                    if (e.getDetails() != null && e.getDetails().getMessage() != null
                            && e.getDetails().getMessage().contains("storage")) {
                        RecordController.getInstance().updateBackup(id, 3, 2, e.getMessage(), null, null);
                        errorTypes.add(2);
                        if (!backupFile.isRetry())
                            StatisticalUtils.onBackUpFile(backupFile.isAuto(), "storage", e.getMessage());
                    } else {
                        RecordController.getInstance().updateBackup(id, 3, 3, e.getMessage(), null, null);
                        errorTypes.add(3);
                        if (!backupFile.isRetry())
                            StatisticalUtils.onBackUpFile(backupFile.isAuto(), "other", e.getMessage());
                    }
                } catch (IOException e) {
                    // Any other IOException counts as a network failure: code 1 and the net
                    // statistic.
                    e.printStackTrace();
                    RecordController.getInstance().updateBackup(id, 3, 1, e.getMessage(), null, null);
                    errorTypes.add(1);
                    if (!backupFile.isRetry())
                        StatisticalUtils.onBackUpFile(backupFile.isAuto(), "net", e.getMessage());
                } catch (Exception e) {
                    // Any other exception, runtime ones included, is code 3; in every case the
                    // loop goes on to the next file, since currentIndex was already advanced.
                    e.printStackTrace();
                    RecordController.getInstance().updateBackup(id, 3, 3, e.getMessage(), null, null);
                    errorTypes.add(3);
                    if (!backupFile.isRetry())
                        StatisticalUtils.onBackUpFile(backupFile.isAuto(), "other", e.getMessage());
                }
            }
        }
    }
}
