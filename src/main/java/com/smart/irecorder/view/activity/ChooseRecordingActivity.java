/*
 * Lists recordings from RecordController's live data and returns the tapped one to the caller. The
 * chosen item goes back as the "model" extra on this activity's own intent with RESULT_OK;
 * FeedbackActivity reads it with getSerializableExtra. When the list is empty, an empty-state text
 * takes the place of the list.
 */
package com.smart.irecorder.view.activity;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.smart.irecorder.R;
import com.smart.irecorder.controller.RecordController;
import com.smart.irecorder.model.db.RecordBackupModel;
import com.smart.irecorder.view.adapter.RecordListAdapter;

import java.util.List;

public class ChooseRecordingActivity extends BaseActivity {

    private RecyclerView rv;
    private TextView tvEmpty;
    private RecordListAdapter adapter;
    private LiveData<List<RecordBackupModel>> modelsLive;

    @Override
    protected void initView() {
        setStatusBarColor(Color.parseColor("#212121"));
        findViewById(R.id.layout_title).setBackgroundColor(Color.parseColor("#212121"));
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.select_recordings);
        findViewById(R.id.btn_back).setOnClickListener(v -> {
            finish();
        });
        rv = findViewById(R.id.rv_list);
        tvEmpty = findViewById(R.id.tv_empty);


        // A vertical list with a custom divider drawable between rows.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        rv.setLayoutManager(layoutManager);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(ContextCompat.getDrawable(mContext, R.drawable.rv_divider));
        rv.addItemDecoration(itemDecoration);

        adapter = new RecordListAdapter(false);
        adapter.setOnItemClickListener(model -> {
            // The launching intent is reused as the result intent, so any extras it came with go
            // back to the caller as well.
            getIntent().putExtra("model", model);
            setResult(RESULT_OK, getIntent());
            finish();
        });
        rv.setAdapter(adapter);
    }

    @Override
    protected void initData(Intent intent) {
        modelsLive = RecordController.getInstance().getModelsLive();

        // The observer is bound to this activity's lifecycle, so updates arrive only while it is
        // started and stop when it is destroyed.
        modelsLive.observe(this, this::onDataChanged);
    }

    private void onDataChanged(List<RecordBackupModel> list) {
        if (adapter != null) {
            adapter.setDatas(list);
        }
        // The list is expected to be non-null; an empty list hides the RecyclerView and shows the
        // empty text.
        if (list.size() > 0) {
            tvEmpty.setVisibility(View.GONE);
            rv.setVisibility(View.VISIBLE);
        } else {
            tvEmpty.setVisibility(View.VISIBLE);
            rv.setVisibility(View.GONE);
        }
    }


    @Override
    protected int getContentViewId() {
        return R.layout.activity_choose_recording;
    }
}
