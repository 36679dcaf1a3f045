/*
 * Routes notification taps and buttons to actions. The two retry actions cancel their notification
 * and restart a backup or a restore on a pool thread, and the other actions open a screen in a new
 * task, passing on the from and type extras. Branch order matters: after the retry and record
 * actions are checked, any other action goes to the recording screen whenever the recorder is not
 * idle, ahead of the list and backup screens.
 */
package com.smart.irecorder.controller.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import com.smart.irecorder.common.StatisticalUtils;
import com.smart.irecorder.common.ThreadPoolUtils;
import com.smart.irecorder.controller.RecordController;
import com.smart.irecorder.view.activity.BackUpRestoreActivity;
import com.smart.irecorder.view.activity.RecordListActivity;
import com.smart.irecorder.view.activity.RecordingNormalActivity;
import com.smart.irecorder.view.activity.RecordingRecognizeActivity;
import com.zlw.main.recorderlib.RecordManager;
import com.zlw.main.recorderlib.recorder.RecordHelper;

public class AppReceive extends BroadcastReceiver {
    public static final String RECEIVE_BACKUP_RETRY = "com.smart.irecorder.BACKUP_RETRY";
    public static final String RECEIVE_RESTORE_RETRY = "com.smart.irecorder.RESTORE_RETRY";
    public static final String RECEIVE_GO_LIST = "com.smart.irecorder.GO_LIST";
    public static final String RECEIVE_GO_BACKUP_AND_RESTORE = "com.smart.irecorder.GO_BACKUP_AND_RESTORE";
    public static final String RECEIVE_GO_RECORD = "com.smart.irecorder.GO_RECORD";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (RECEIVE_BACKUP_RETRY.equals(intent.getAction())) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            // Id 3 is the notification this retry button belongs to. The backup restarts on a pool
            // thread so that the receiver returns quickly.
            notificationManager.cancel(3);
            StatisticalUtils.onBackupRetry("notification");
            ThreadPoolUtils.run(() -> RecordController.getInstance().startBackup(3));
        } else if (RECEIVE_RESTORE_RETRY.equals(intent.getAction())) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            // Id 5 matches the result notification RestoreService posts, so the failure notice is
            // removed before a new restore begins.
            notificationManager.cancel(5);
            StatisticalUtils.onRestoreRetry();
            ThreadPoolUtils.run(() -> RecordController.getInstance().startRestore());
        } else if (RECEIVE_GO_RECORD.equals(intent.getAction())){
            // The recorder's transcription mode decides which recording screen opens.
            if(RecordManager.getInstance().isTranscript()) {
                Intent intentTemp = new Intent(context, RecordingRecognizeActivity.class);
                intentTemp.putExtra("from", intent.getStringExtra("from"));
                // A receiver has no activity task of its own, so starting an activity from it
                // needs FLAG_ACTIVITY_NEW_TASK.
                intentTemp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intentTemp);
            } else {
                Intent intentTemp = new Intent(context, RecordingNormalActivity.class);
                intentTemp.putExtra("from", intent.getStringExtra("from"));
                intentTemp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intentTemp);
            }
        } else if (RecordManager.getInstance().getState() != RecordHelper.RecordState.IDLE) {
            if(RecordManager.getInstance().isTranscript()) {
                Intent intentTemp = new Intent(context, RecordingRecognizeActivity.class);
                intentTemp.putExtra("from", intent.getStringExtra("from"));
                intentTemp.putExtra("isOther", true);
                intentTemp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intentTemp);
            } else {
                Intent intentTemp = new Intent(context, RecordingNormalActivity.class);
                intentTemp.putExtra("from", intent.getStringExtra("from"));
                intentTemp.putExtra("isOther", true);
                intentTemp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intentTemp);
            }
        } else if(RECEIVE_GO_LIST.equals(intent.getAction())) {
            Intent intentTemp = new Intent(context, RecordListActivity.class);
            intentTemp.putExtra("from", intent.getStringExtra("from"));
            intentTemp.putExtra("type", intent.getStringExtra("type"));
            intentTemp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentTemp);
        } else if(RECEIVE_GO_BACKUP_AND_RESTORE.equals(intent.getAction())) {
            Intent intentTemp = new Intent(context, BackUpRestoreActivity.class);
            intentTemp.putExtra("from", intent.getStringExtra("from"));
            intentTemp.putExtra("type", intent.getStringExtra("type"));
            intentTemp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentTemp);
        }
    }
}
