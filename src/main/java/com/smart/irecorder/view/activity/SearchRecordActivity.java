/*
 * Searches saved recordings as the user types. Each text change trims the text into key, removes
 * the observers of the previous query's LiveData and observes a new one from RecordController, so
 * only the latest query updates the list. onDataChanged hands the results and key to the adapter
 * and chooses between the list, the empty message or neither. A login or pro change reruns the
 * current query.
 */
package com.smart.irecorder.view.activity;

import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.smart.irecorder.R;
import com.smart.irecorder.common.IntentUtils;
import com.smart.irecorder.controller.RecordController;
import com.smart.irecorder.model.db.RecordBackupModel;
import com.smart.irecorder.model.db.RecordModel;
import com.smart.irecorder.view.adapter.RecordListAdapter;

import java.util.List;

public class SearchRecordActivity extends BaseActivity {
    private LiveData<List<RecordModel>> models = new MutableLiveData<>();
    private LiveData<List<RecordBackupModel>> modelsByKeyLive;
    private RecyclerView rv;
    private RecordListAdapter adapter;
    /**
     * Starting empty keeps the empty message hidden until something is typed.
     */
    private String key = "";
    private TextView tvEmpty;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_search_record;
    }

    @Override
    protected void initView() {
        setStatusBarColor(Color.parseColor("#212121"));
        findViewById(R.id.btn_back).setOnClickListener((v) -> finish());
        final EditText etSearch = findViewById(R.id.et_search);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimming makes "  memo " and "memo" run the same query.
                key = etSearch.getText().toString().trim();
                // Without this, results from an older query could still overwrite the list.
                if (modelsByKeyLive != null) {
                    modelsByKeyLive.removeObservers(mContext);
                }
                modelsByKeyLive = RecordController.getInstance().getModelsByKeyLive(key);
                modelsByKeyLive.observe(mContext, SearchRecordActivity.this::onDataChanged);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        rv = findViewById(R.id.rv_list);
        tvEmpty = findViewById(R.id.tv_empty);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        rv.setLayoutManager(layoutManager);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.rv_divider));
        rv.addItemDecoration(itemDecoration);
        adapter = new RecordListAdapter(false);
        // A tap opens the detail screen with the "list" source tag.
        adapter.setOnItemClickListener((model) -> IntentUtils.goDetailActivity(mContext, model.getId(), "list"));
        rv.setAdapter(adapter);

        // Any text in the field is selected and focused so typing replaces it.
        etSearch.selectAll();
        etSearch.setSelectAllOnFocus(true);
        etSearch.requestFocus();
    }

    /**
     * An empty key hides both the list and the message. A key of "abc" with no matches shows the
     * message. Any matches for a non-empty key show the list.
     */
    private void onDataChanged(List<RecordBackupModel> models) {
        if (adapter != null) {
            adapter.setDatas(models);
            // The key is passed along with the data so the adapter has the current search text for
            // each row.
            adapter.setKey(key);
        }
        if (models.size() > 0 && key.length() > 0) {
            tvEmpty.setVisibility(View.GONE);
            rv.setVisibility(View.VISIBLE);
        } else {
            if (TextUtils.isEmpty(key)) {
                tvEmpty.setVisibility(View.GONE);
            } else {
                tvEmpty.setVisibility(View.VISIBLE);
            }
            rv.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initData(Intent intent) {
    }

    @Override
    protected void updateLoginAndPro() {
        super.updateLoginAndPro();
        // Replaces the observed query with a fresh one for the same key, so results are reloaded
        // after a login or pro change.
        if (modelsByKeyLive != null) {
            modelsByKeyLive.removeObservers(mContext);
        }
        modelsByKeyLive = RecordController.getInstance().getModelsByKeyLive(key);
        modelsByKeyLive.observe(mContext, this::onDataChanged);
    }
}
