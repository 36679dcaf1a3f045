/*
 * Walks FeedbackActivity from typed feedback, through attaching a recording picked in
 * ChooseRecordingActivity, to the mail intent it sends. The picker's start request is replayed
 * into a real ChooseRecordingActivity, and its result is fed back to the feedback screen, so both
 * sides of the hand-off run. The sent intent is unwrapped from the system chooser and its text and
 * attachments are checked three times: with a recording, without one, and with no mail app
 * installed.
 */
package com.smart.irecorder.view.activity;

import static com.smart.irecorder.view.activity.Recordings.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.smart.irecorder.R;
import com.smart.irecorder.model.bean.VoskFinalResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Recordings.freshDatabase();
    }

    @Test
    public void feedbackMailCarriesDeviceDetailsTextAndTheChosenRecording() throws Exception {
        File audio = Recordings.wav("Bug report.wav", 500, 1);
        // The recording is inserted with one recognised word, so it has a transcript file to
        // attach alongside the audio.
        String id = Recordings.insert(audio, Collections.singletonList(new Gson().fromJson(
                "{\"text\":\"hello\",\"result\":[{\"word\":\"hello\",\"start\":0.1,\"end\":0.4,\"conf\":1.0}]}",
                VoskFinalResult.class)));
        File transcript = new File(new File(app.getFilesDir(), "transcribe"), id + ".dat");
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class,
                new Intent(app, FeedbackActivity.class)).setup().get();
        View send = feedback.findViewById(R.id.btn_send);
        EditText text = feedback.findViewById(R.id.et_feedback);
        assertFalse(send.isEnabled());
        text.setText("   ");
        // Text made only of spaces keeps send disabled, so blank text counts as empty.
        assertFalse(send.isEnabled());
        text.setText(" Playback stops ");
        assertTrue(send.isEnabled());

        // attach: the picker returns the tapped recording as "model"
        feedback.findViewById(R.id.btn_add_recording).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(feedback).getNextStartedActivityForResult();
        assertEquals(4098, pick.requestCode);
        // Clearing the started-activity queue keeps the picker intent from being read back later
        // in place of the mail chooser.
        shadowOf(feedback).clearNextStartedActivities();
        ChooseRecordingActivity chooser = Robolectric.buildActivity(ChooseRecordingActivity.class, pick.intent).setup().get();
        RecyclerView rv = chooser.findViewById(R.id.rv_list);
        // The list fills in after setup, so the test waits until it holds the one inserted
        // recording.
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        // Measuring and laying the list out at a fixed 1080 by 1920 makes the RecyclerView create
        // its row views, so getChildAt(0) has a child to click.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        rv.getChildAt(0).performClick();
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // The chooser's result intent, which carries the picked recording, is handed to the
        // feedback screen as if the system returned it.
        shadowOf(feedback).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        assertEquals(View.VISIBLE, feedback.findViewById(R.id.cl_record).getVisibility());
        assertEquals(View.GONE, feedback.findViewById(R.id.fl_add).getVisibility());
        assertEquals("Bug report.wav", ((TextView) feedback.findViewById(R.id.tv_record_name)).getText().toString());

        send.performClick();
        Intent chooserIntent = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooserIntent.getAction());
        Intent mail = chooserIntent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("Phone:" + Build.BRAND + " " + Build.MODEL + ",Android:" + Build.VERSION.RELEASE
                + ",File Size:15.67KB,Type:Transcription\n\nPlayback stops", mail.getStringExtra(Intent.EXTRA_TEXT));
        ArrayList<Uri> streams = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Two streams go out, audio first and transcript second, both as content URIs from the
        // app's FileProvider authority.
        assertEquals(Arrays.asList(FileProvider.getUriForFile(app, "com.smart.irecorder.fileprovider", audio),
                FileProvider.getUriForFile(app, "com.smart.irecorder.fileprovider", transcript)), streams);

        // removed again, the mail goes without attachments; with no mail app the user is told
        feedback.findViewById(R.id.iv_close).performClick();
        assertEquals(View.GONE, feedback.findViewById(R.id.cl_record).getVisibility());
        assertEquals(View.VISIBLE, feedback.findViewById(R.id.fl_add).getVisibility());
        send.performClick();
        mail = shadowOf(feedback).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertFalse(mail.hasExtra(Intent.EXTRA_STREAM));
        // With nothing attached, the body carries no file details.
        assertFalse(mail.getStringExtra(Intent.EXTRA_TEXT).contains("File Size"));
        // From here Robolectric starts only intents that some installed activity can handle. With
        // no mail app, the screen starts nothing and shows a toast instead.
        shadowOf(app).checkActivities(true);
        send.performClick();
        assertNull(shadowOf(feedback).getNextStartedActivity());
        assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
    }
}
