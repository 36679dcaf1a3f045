/*
 * Builds explicit intents for the app's screens and implicit ones for system settings and sharing.
 * The screen launchers pass the "from" and "id" extras that the target activities read. The
 * settings and share launchers catch ActivityNotFoundException, so a device without a matching
 * screen only logs. Results come back to the calling activity's onActivityResult under the listed
 * request codes.
 */
package com.smart.irecorder.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.smart.irecorder.view.activity.BackUpRestoreActivity;
import com.smart.irecorder.view.activity.ChooseRecordingActivity;
import com.smart.irecorder.view.activity.FeedbackActivity;
import com.smart.irecorder.view.activity.GoProActivity;
import com.smart.irecorder.view.activity.ProMembershipActivity;
import com.smart.irecorder.view.activity.RecordDetailActivity;
import com.smart.irecorder.view.activity.RecordListActivity;
import com.smart.irecorder.view.activity.SearchRecordActivity;

import java.io.File;

/**
 * Opens the app's screens. "from" names the place the user came from (statistics) and "id" the
 * record. Screens opened for a result: detail 4097 (RESULT_OK once played), choosing a recording
 * 4098 (extra "model").
 */
public class IntentUtils {

    public static void goProActivity(Context context, String from) {
        Intent intent = new Intent(context, GoProActivity.class);
        intent.putExtra("from", from);
        context.startActivity(intent);
    }

    public static void goListActivity(Context context, String from) {
        Intent intent = new Intent(context, RecordListActivity.class);
        intent.putExtra("from", from);
        context.startActivity(intent);
    }

    public static void goBackupRestoreActivity(Context context, String from) {
        Intent intent = new Intent(context, BackUpRestoreActivity.class);
        intent.putExtra("from", from);
        context.startActivity(intent);
    }

    public static void goProMembershipActivity(Context context) {
        context.startActivity(new Intent(context, ProMembershipActivity.class));
    }

    public static void goFeedbackActivity(Context context) {
        context.startActivity(new Intent(context, FeedbackActivity.class));
    }

    public static void goSearch(Context context) {
        context.startActivity(new Intent(context, SearchRecordActivity.class));
    }

    public static void goDetailActivity(Context context, String id, String from) {
        Intent intent = new Intent(context, RecordDetailActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("from", from);
        // Only an Activity can receive a result; from any other context the detail screen opens
        // without one, so no RESULT_OK comes back.
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, 4097);
        } else {
            context.startActivity(intent);
        }
    }

    public static void chooseRecording(Activity activity) {
        activity.startActivityForResult(new Intent(activity, ChooseRecordingActivity.class), 4098);
    }

    public static void gotoNotificationSetting(Activity activity, int requestCode) {
        Intent intent = new Intent();
        // From Android O the per-app notification settings screen is opened; earlier versions open
        // this package's general app details page instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        } else {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        }
        try {
            // The caller's onActivityResult receives requestCode when the user returns.
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void gotoAppDetail(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Whether some installed app answers the system's record-sound action.
     */
    public static boolean hasSoundRecorder(Context context) {
        Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        // An empty match list means no installed app handles the action.
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    /**
     * Sends one file (a recording or a transcript text) to the app the user picks.
     */
    public static void shareFile(Context context, File file) {
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, "com.smart.irecorder.fileprovider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        // Takes the extension after the last dot and lower-cases it for the MIME lookup, so
        // "Note.MP3" gives "mp3". With no dot, the whole name is passed to the lookup.
        String ext = file.getName().substring(file.getName().lastIndexOf(".") + 1).toLowerCase();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        Intent intent = new Intent(Intent.ACTION_SEND);
        // An unknown extension falls back to any type, so the chooser still lists apps.
        intent.setType(type == null ? "*/*" : type);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the receiving app read the content URI without a storage permission of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(Intent.createChooser(intent, file.getName()));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
