/*
 * Runs a restore from Google Drive in a started foreground service. start() and stop() send an
 * intent whose extra picks the action, and onStartCommand either starts or interrupts one worker
 * thread held in a static field. The worker lists the remote recordings and keeps those whose md5
 * property is not yet in the local database. It downloads each one into the record directory,
 * registers it through RecordController, and then fetches any matching transcription file.
 * refreshNotify rebuilds one ongoing notification from needfiles and currentIndex, and
 * finishService posts a result notification chosen by a numeric type and stops the service.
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
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.smart.irecorder.R;
import com.smart.irecorder.common.FileUtils;
import com.smart.irecorder.common.StatisticalUtils;
import com.smart.irecorder.controller.RecordController;
import com.smart.irecorder.controller.receiver.AppReceive;
import com.smart.irecorder.model.db.RecordBackupModel;
import com.smart.irecorder.model.service.IRecordDriveService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RestoreService extends Service {

    /**
     * Intent extra key read by onStartCommand. Its value is ACTION_START or ACTION_STOP; any other
     * value, including the -1 default for a missing extra, falls through the switch and does
     * nothing.
     */
    private static final String ACTION_NAME = "action_type";
    private static final int ACTION_START = 1;
    private static final int ACTION_STOP = 2;

    /**
     * Remote files still to download, one per distinct md5. It stays null until the worker
     * finishes listing, and refreshNotify uses that null to show the preparing state.
     */
    private List<File> needfiles;
    /**
     * Position in needfiles of the next download. It advances in a finally block, so every
     * attempted file counts, and it is also the progress numerator.
     */
    private int currentIndex = 0;
    private List<RecordBackupModel> successList = new ArrayList<>();
    /**
     * Per-file failure codes: 2 for a name that resolves outside the record directory, 3 for an
     * I/O error or a null restored model, and 4 for a Drive JSON error response.
     */
    private List<Integer> failedTypes = new ArrayList<>();
    /**
     * Static so that isStart can answer without a service instance. It is non-null from the start
     * of a restore until the stop action or onDestroy clears it.
     */
    private static Thread thread;

    public static boolean isStart() {
        return thread != null;
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, RestoreService.class);
        intent.putExtra(ACTION_NAME, ACTION_START);
        // On Android O and later, startForegroundService is required here, and the service must
        // then call startForeground, which onCreate does through refreshNotify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void stop(Context context) {
        Intent intent = new Intent(context, RestoreService.class);
        intent.putExtra(ACTION_NAME, ACTION_STOP);
        // The stop request is delivered as a start command too; onStartCommand only interrupts and
        // stops when a worker thread exists.
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent; the restore is not resumed then, and the
        // service stops.
        if (intent == null) {
            stopSelf();
            return super.onStartCommand(null, flags, startId);
        }
        int action = intent.getIntExtra(ACTION_NAME, -1);
        switch (action) {
            case ACTION_START:
                // A second start while a worker exists is ignored, so this class runs at most one
                // restore at a time.
                if (thread == null) {
                    Toast.makeText(this, R.string.toast_start_restoring, Toast.LENGTH_SHORT).show();
                    thread = new Thread(new RestoreThread());
                    thread.start();
                }
                break;
            case ACTION_STOP:
                if (thread != null) {
                    // The worker polls this flag at the top of each loop pass and returns there.
                    thread.interrupt();
                    thread = null;
                    stopSelf();
                }
                break;
        }
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Posting the foreground notification here, before any command is handled, meets the
        // startForeground requirement that follows startForegroundService. needfiles is still
        // null, so the notification shows the preparing text.
        refreshNotify();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // stopSelf in finishService also leads here, which is what clears the static thread after
        // a normal finish so that isStart turns false.
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    private class RestoreThread implements Runnable {

        @Override
        public void run() {
            IRecordDriveService service = RecordController.getInstance().getDriveService();
            Drive drive = service.getDrive(RestoreService.this);
            // Finish codes passed to finishService: 1 means all done, 2 means done with only path
            // rejections, 3 means a network error and 4 means another error. A missing Drive
            // client counts as 4.
            if (drive == null) {
                finishService(4);
                return;
            }

            FileList fileList;
            String dataDirId;
            try {
                // Both lookups must succeed before anything is downloaded. A Drive error response
                // maps to 4 and any other IOException maps to 3; GoogleJsonResponseException is
                // caught first because it is itself an IOException.
                fileList = service.getAllFiles(drive, "iRecorder");
                dataDirId = service.getDirId(drive, "iRecorder Transcription Data");
            } catch (GoogleJsonResponseException e) {
                e.printStackTrace();
                finishService(4);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                finishService(3);
                return;
            }
            // An empty remote folder is reported as a successful restore.
            if (fileList == null || fileList.getFiles().size() == 0) {
                finishService(1);
                return;
            }

            needfiles = new ArrayList<>();
            for (File file : fileList.getFiles()) {//判断当前数据中哪些过去包含在本地数据库中
                // Only files with an md5 app property count, and md5 values ending in .txt are
                // skipped. The md5 is the key matched against the local database.
                if (file.getAppProperties() != null &&
                        file.getAppProperties().get("md5") != null &&
                        !file.getAppProperties().get("md5").endsWith(".txt")) {

                    RecordBackupModel customModel = RecordController.getInstance().getModelById(file.getAppProperties().get("md5"));
                    if (customModel == null) {
                        // The recording is not yet local. The inner scan keeps only the first
                        // remote file for each md5, so two uploads of the same recording are
                        // downloaded once.
                        boolean isContain = false;
                        for (File need : needfiles) {
                            if (need.getAppProperties().get("md5").equals(file.getAppProperties().get("md5"))) {
                                isContain = true;
                            }
                        }
                        if (isContain == false) {
                            needfiles.add(file);
                        }
                    } else if (!customModel.getName().equals(file.getName())) {
                        // The recording is already local under another name. The local model takes
                        // the remote name without its extension, but only when the model's stored
                        // Drive id matches this file; for example, remote Meeting.m4a renames the
                        // model to Meeting.
                        if (file.getId().equals(customModel.getDriveId())) {
                            RecordController.getInstance().
                                    updateModelName(customModel, file.getName().substring(0, file.getName().lastIndexOf(".")));
                            RecordController.getInstance().showRestore(customModel.getId());
                        }
                    }
                }
            }
            // Each pass handles one file. Because the notification is refreshed before the
            // download, it shows 2/5 while the third of five files is in progress.
            while (true) {
                if (Thread.currentThread().isInterrupted()) return;

                refreshNotify();
                if (currentIndex < needfiles.size()) {
                    File file = needfiles.get(currentIndex);
                    try {
                        java.io.File recordDir = FileUtils.getRecordDir(RestoreService.this, "record");
                        String filePath = recordDir.getPath() + java.io.File.separator + file.getName();
                        // The canonical check stops a remote name such as ../x.m4a from writing
                        // outside the record directory. The continue still runs the finally block,
                        // so currentIndex moves past the rejected file.
                        if (!isInsideDir(recordDir, new java.io.File(filePath))) {
                            failedTypes.add(2);
                            continue;
                        }
                        service.downloadFile(drive, file.getId(), filePath);
                        String createTimeStr = file.getAppProperties().get("createTime");
                        // createTime comes from the file's app properties and sets the restored
                        // record's creation time. A null model from restoreRecord counts as
                        // failure type 3.
                        RecordBackupModel recordModel = RecordController.getInstance().restoreRecord(filePath, file.getId(), Long.parseLong(createTimeStr));
                        if (recordModel != null) {
                            //下载识别文件
                            FileList recognizeFiles = service.getFileByMd5(drive, dataDirId, file.getAppProperties().get("md5") + ".dat");
                            // The transcription is looked up by md5 plus .dat in the data folder,
                            // and only the first match is used. It is saved under the new local
                            // record id, and a missing transcription still leaves the restore
                            // successful.
                            if (recognizeFiles != null && recognizeFiles.getFiles() != null && recognizeFiles.getFiles().size() > 0) {
                                String recognizeFilePath = FileUtils.getRecordDir(RestoreService.this, "transcribe").getAbsolutePath() +
                                        java.io.File.separator + recordModel.getId() + ".dat";
                                service.downloadFile(drive, recognizeFiles.getFiles().get(0).getId(), recognizeFilePath);
                                RecordController.getInstance().updateTranscribeState(recordModel.getId(), 2);
                                // Comparing with "true".equals keeps a missing showTimestamp
                                // property as false instead of throwing.
                                RecordController.getInstance().updateTranscribeTimestamp(recordModel.getId(),
                                        "true".equals(recognizeFiles.getFiles().get(0).getAppProperties().get("showTimestamp")));
                            }

                            successList.add(recordModel);
                            StatisticalUtils.onWaveAsync("restore");
                        } else {
                            failedTypes.add(3);
                        }
                    } catch (GoogleJsonResponseException e) {
                        e.printStackTrace();
                        failedTypes.add(4);
                    } catch (IOException e) {
                        e.printStackTrace();
                        failedTypes.add(3);
                    } finally {
                        currentIndex++;
                    }
                } else {
                    // A run with no failures ends as type 1.
                    if(failedTypes.size() == 0) {
                        finishService(1);
                    } else {
                        //取最后一个失败类型（3 或 4）
                        int result = 2;
                        // For example, failures [3, 2, 4] give 4 and [2, 2] give 2, so path
                        // rejections alone still report completion rather than an error.
                        for(Integer type : failedTypes) {
                            if(type == 3 || type == 4) {
                                result = type;
                            }
                        }
                        finishService(result);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Canonical paths resolve .. segments and symbolic links. The trailing separator on the prefix
     * keeps a sibling such as record2 from matching the directory record. getCanonicalPath can
     * throw IOException, which the worker treats as failure type 3.
     */
    private static boolean isInsideDir(java.io.File dir, java.io.File target) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String prefix = dirPath.endsWith(java.io.File.separator) ? dirPath : dirPath + java.io.File.separator;
        return target.getCanonicalPath().startsWith(prefix);
    }

    /**
     * The notification is rebuilt in full on each call and reposted with startForeground under id
     * 4, which replaces the ongoing one. It is called both from onCreate on the main thread and
     * from the worker thread.
     */
    private void refreshNotify() {
        RemoteViews contentView = new RemoteViews(
                getPackageName(),
                R.layout.layout_notification_backup
        );
        // Before the file list exists the bar is empty; after that it runs from 0 to
        // needfiles.size().
        if (needfiles == null || successList == null) {
            contentView.setTextViewText(R.id.tv_title, getString(R.string.preparing_to_restore));
            contentView.setTextViewText(R.id.tv_progress, "");
            contentView.setProgressBar(R.id.pb_progress, 100, 0, false);
        } else {
            contentView.setTextViewText(R.id.tv_title, getString(R.string.notify_title_restoring));
            contentView.setTextViewText(R.id.tv_progress, currentIndex + "/" + needfiles.size());
            contentView.setProgressBar(R.id.pb_progress, needfiles.size(), currentIndex, false);
        }

        Intent intent = new Intent(this, AppReceive.class).setAction(AppReceive.RECEIVE_GO_LIST);
        intent.putExtra("from", "notification_restore");
        intent.putExtra("type", "processing");
        // Request code 4 keeps this PendingIntent separate from the ones finishService builds with
        // 5 and 20.
        PendingIntent pi = PendingIntent.getBroadcast(this,
                4,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The silent channel, together with a null sound and a zero vibration, keeps the repeated
        // updates quiet.
        Notification notification = new NotificationCompat.Builder(this, getString(R.string.notify_id_silent))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setCustomContentView(contentView)
                .setDefaults(64)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setVibrate(new long[]{0}).setSound(null)
                .setShowWhen(true)
                .setContentIntent(pi)
                .build();
        startForeground(4, notification);
    }

    /**
     * Types 1 and 2 post a completion notice that opens the record list and differ only in their
     * text. Any other value posts an error notice with a retry button, worded as a network error
     * when the type is 3. All of them use id 5, so a new result replaces the previous one.
     */
    private void finishService(int finishType) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        if (finishType == 1) {
            Intent intent = new Intent(this, AppReceive.class).setAction(AppReceive.RECEIVE_GO_LIST);
            intent.putExtra("from", "notification_restore");
            intent.putExtra("type", "done");
            PendingIntent pi = PendingIntent.getBroadcast(this,
                    5,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), getString(R.string.notify_id_silent))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getString(R.string.restore_completed))
                    .setContentText(getString(R.string.restore_has_restored))
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setShowWhen(true)
                    .setContentIntent(pi);

            manager.notify(5, builder.build());
        } else if (finishType == 2) {
            Intent intent = new Intent(this, AppReceive.class).setAction(AppReceive.RECEIVE_GO_LIST);
            intent.putExtra("from", "notification_restore");
            intent.putExtra("type", "done");
            PendingIntent pi = PendingIntent.getBroadcast(this,
                    5,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), getString(R.string.notify_id_silent))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getString(R.string.restore_completed))
                    .setContentText(getString(R.string.restore_completed_desc))
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setShowWhen(true)
                    .setContentIntent(pi);

            manager.notify(5, builder.build());
        } else {
            // Error analytics label type 3 as net and every other code as other.
            StatisticalUtils.onRestoreError(finishType == 3 ? "net" : "other");
            Intent intent = new Intent(this, AppReceive.class).setAction(AppReceive.RECEIVE_GO_BACKUP_AND_RESTORE);
            intent.putExtra("from", "notification_restore");
            intent.putExtra("type", "done");
            PendingIntent pi = PendingIntent.getBroadcast(this,
                    5,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.layout_notification_backup_error);
            contentView.setTextViewText(R.id.tv_title, getString(R.string.restore_failed));
            contentView.setTextViewText(R.id.tv_content, getString(finishType == 3 ? R.string.restore_net_error : R.string.restore_unknown_error));
            // The retry button fires RECEIVE_RESTORE_RETRY, which AppReceive handles by cancelling
            // this notification and starting a new restore.
            contentView.setOnClickPendingIntent(R.id.tv_retry, PendingIntent.getBroadcast(this, 20, new Intent(this, AppReceive.class).setAction(AppReceive.RECEIVE_RESTORE_RETRY), PendingIntent.FLAG_UPDATE_CURRENT));
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), getString(R.string.notify_id_message))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                    .setCustomContentView(contentView)
                    .setShowWhen(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(pi)
                    .build();
            manager.notify(5, notification);
        }
        // Reports how many files this run restored, whatever the outcome, before the service
        // stops.
        StatisticalUtils.clickCloudRestore(successList.size());
        stopSelf();
    }
}
