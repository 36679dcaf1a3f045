/*
 * Collects user feedback and sends it by email, with an optional recording attached. The recording
 * is picked through a chooser screen whose result comes back to onActivityResult and is kept in
 * currentModel; removeRecord clears it. sendFeedback builds a body with device details, plus size
 * and type when a recording is set, and attaches the audio file and any transcript that exists
 * before opening an email app chooser.
 */
package com.smart.irecorder.view.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.smart.irecorder.R;
import com.smart.irecorder.common.FileUtils;
import com.smart.irecorder.common.IntentUtils;
import com.smart.irecorder.common.StatisticalUtils;
import com.smart.irecorder.common.SystemUtil;
import com.smart.irecorder.model.db.RecordBackupModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class FeedbackActivity extends BaseActivity {


    private EditText etFeedback;
    private View flAdd;
    private View clRecord;
    private TextView tvRecordName;
    private TextView tvRecordTime;
    /**
     * Null means no recording is attached; it is set only from a chosen result and cleared by
     * removeRecord.
     */
    private RecordBackupModel currentModel;


    @Override
    protected void initView() {
        setStatusBarColor(Color.parseColor("#212121"));
        findViewById(R.id.layout_title).setBackgroundColor(Color.parseColor("#212121"));
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.feedback);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        etFeedback = findViewById(R.id.et_feedback);
        etFeedback.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Send is enabled only when the trimmed text is non-empty, so input that is only
                // whitespace keeps it disabled.
                findViewById(R.id.btn_send).setEnabled(!TextUtils.isEmpty(etFeedback.getText().toString().trim()));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        flAdd = findViewById(R.id.fl_add);
        tvRecordName = findViewById(R.id.tv_record_name);
        tvRecordTime = findViewById(R.id.tv_record_create_time);
        clRecord = findViewById(R.id.cl_record);

        findViewById(R.id.btn_add_recording).setOnClickListener(v -> {
            addRecording();
        });

        findViewById(R.id.btn_send).setOnClickListener(v -> {
            sendFeedback();
        });
        findViewById(R.id.iv_close).setOnClickListener(v -> {
            removeRecord();
        });

        // A page view is logged once, when the views are built.
        StatisticalUtils.feedbackSettingPv();
    }

    private void addRecording() {
        IntentUtils.chooseRecording(mContext);
    }

    /**
     * Clearing the model means sendFeedback adds neither size, type nor attachments.
     */
    private void removeRecord() {
        currentModel = null;
        flAdd.setVisibility(View.VISIBLE);
        clRecord.setVisibility(View.GONE);
    }

    @Override
    protected void initData(Intent intent) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK reply with request code 4098 is handled, and a null "model" extra
        // leaves the current attachment as it is.
        if (resultCode == RESULT_OK && requestCode == 4098) {
            //选择录音后显示
            RecordBackupModel model = (RecordBackupModel) data.getSerializableExtra("model");
            if (model != null) {
                tvRecordName.setText(model.getName());
                // The creation time appears as year.month.day hours:minutes:seconds in 24-hour
                // form, using the device locale.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.getDefault());
                tvRecordTime.setText(sdf.format(model.getCreateTime()));
                flAdd.setVisibility(View.GONE);
                clRecord.setVisibility(View.VISIBLE);
                currentModel = model;
            }
        }

    }

    private void sendFeedback() {


        String feedback = etFeedback.getText().toString().trim();

        if (TextUtils.isEmpty(feedback)) {
            Toast.makeText(mContext, "please input problem.", Toast.LENGTH_SHORT).show();
            return;
        }

        StringBuilder builder = new StringBuilder();
        // The body begins "Phone:<brand> <model>,Android:<version>", then ",File
        // Size:...,Type:..." when a recording is attached, then a blank line and the user's text.
        builder.append("Phone:")
                .append(SystemUtil.getDeviceBrand())
                .append(" ")
                .append(SystemUtil.getSystemModel())
                .append(",").append("Android:")
                .append(SystemUtil.getSystemVersion());

        if (currentModel != null) {
            builder.append(",").append("File Size:").append(FileUtils.getFileSize(currentModel.getFile()));
            //type
            if (currentModel.getTranscribeState() == 2 || currentModel.getTranscribeState() == 4) {
                builder.append(",").append("Type:").append("Transcription");
            } else {
                builder.append(",").append("Type:").append("Audio");
            }
        }
        builder.append("\n\n").append(feedback);
        // ACTION_SEND_MULTIPLE with a generic binary type lets the extra stream be a list of
        // several files.
        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("application/octet-stream");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "iRecorder feedback - 2.1.7");
        emailIntent.putExtra(Intent.EXTRA_TEXT, builder.toString());
        if (currentModel != null) {
            ArrayList<Uri> uris = new ArrayList<>();
            // From API 24, file URIs shared with other apps throw, so content URIs are made
            // through the app's FileProvider authority; older versions use plain file URIs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uris.add(FileProvider.getUriForFile(mContext, "com.smart.irecorder.fileprovider", currentModel.getFile()));
                // The audio file is always attached, and the transcript only if its file exists on
                // disk.
                if (currentModel.getTranscribeFile().exists()) {
                    uris.add(FileProvider.getUriForFile(mContext, "com.smart.irecorder.fileprovider", currentModel.getTranscribeFile()));
                }
            } else {
                uris.add(Uri.fromFile(currentModel.getFile()));
                if (currentModel.getTranscribeFile().exists()) {
                    uris.add(Uri.fromFile(currentModel.getTranscribeFile()));
                }
            }
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        try {
            // The send event is logged only when the chooser starts; with no app able to handle
            // the intent, a toast is shown instead.
            startActivity(Intent.createChooser(emailIntent, "Choose Email Client"));
            StatisticalUtils.feedbackSettingSend();
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mContext, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_feedback;
    }
}
