/*
 * Feeds a RecyclerView of saved recordings, optionally preceded by one native ad row at position
 * 0. setDatas swaps the list and redraws every row. setKey sets a search term whose first match in
 * each name is colored on the next bind. setOnItemClickListener receives the tapped record. When
 * showAD is set, getItemViewType marks position 0 as type 1 for the ad holder, and every record
 * row reads the list at its position minus one.
 */
package com.smart.irecorder.view.adapter;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.amberweather.sdk.amberadsdk.ad.options.NativeAdOptions;
import com.amberweather.sdk.amberadsdk.manager.AmberNativeManager;
import com.amberweather.sdk.amberadsdk.natived.base.AmberNativeAd;
import com.amberweather.sdk.amberadsdk.natived.helper.AmberViewBinder;
import com.smart.irecorder.R;
import com.smart.irecorder.common.StatisticalUtils;
import com.smart.irecorder.controller.ads.listener.CustomNativeAdListener;
import com.smart.irecorder.model.db.RecordBackupModel;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class RecordListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<RecordBackupModel> mDatas;
    /**
     * Shows the full creation date and clock time in the device's default time zone.
     */
    private final SimpleDateFormat sdf_ymd;
    private final SimpleDateFormat sdf_hms;
    private OnItemClickListener onItemClickListener;
    private final ForegroundColorSpan colorSpan;
    /**
     * Current search term; when null or empty, names are shown without highlighting.
     */
    private String key;
    private final boolean showAD;

    public RecordListAdapter(boolean showAD) {
        this.showAD = showAD;
        this.sdf_ymd = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.getDefault());
        this.sdf_hms = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        // GMT keeps the local offset out of the duration, so a value like 83000 milliseconds
        // prints as 00:01:23 instead of being shifted by the zone's hours.
        this.sdf_hms.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        this.colorSpan = new ForegroundColorSpan(Color.parseColor("#F24361"));
    }

    /**
     * Keeps the given list reference and redraws all rows; a null list yields zero rows, or only
     * the ad row when showAD is set.
     */
    public void setDatas(List<RecordBackupModel> datas) {
        this.mDatas = datas;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 0 inflates a record row; any other type, which getItemViewType returns as 1 only
        // for the ad slot, inflates the ad layout.
        if(viewType == 0){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_record, parent, false);
            return new RecordViewHolder(view);
        }else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ad_view, parent, false);
            return new ADViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Ad holders are skipped here because each one loads its own content when it is
        // constructed.
        if(holder instanceof RecordViewHolder){
            RecordViewHolder viewHolder = (RecordViewHolder) holder;
            final RecordBackupModel model;
            // The ad occupies position 0, so adapter position 1 maps to record 0; three records
            // fill positions 1 to 3 from indices 0 to 2.
            if(showAD){
                model = mDatas.get(position - 1);
            }else {
                model = mDatas.get(position);
            }
            String name = model.getName();
            if (TextUtils.isEmpty(key)) {
                viewHolder.tvName.setText(name);
            } else {
                SpannableString sb = new SpannableString(name);
                // Only the first case-sensitive occurrence is colored; key "ab" in "xabab" spans
                // characters 1 to 3.
                if (name.contains(key)) {
                    int start = name.indexOf(key);
                    sb.setSpan(colorSpan, start, start + key.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                viewHolder.tvName.setText(sb);
            }
            viewHolder.tvTime.setText(sdf_ymd.format(model.getCreateTime()));
            viewHolder.tvLength.setText(sdf_hms.format(model.getDuration()));
            // Status 0 clears the icon with a transparent image, and 1, 2 and 3 pick the
            // backing-up, success and error drawables.
            switch (model.getBackupStatus()) {
                case 0:
                    viewHolder.ivBackup.setImageResource(android.R.color.transparent);
                    break;
                case 1:
                    viewHolder.ivBackup.setImageResource(R.drawable.item_backuping);
                    break;
                case 2:
                    viewHolder.ivBackup.setImageResource(R.drawable.item_backup_success);
                    break;
                case 3:
                    viewHolder.ivBackup.setImageResource(R.drawable.item_backup_error);
                    break;
            }
            // The listener field is read at click time, so a listener set after binding still
            // takes effect, and the record passed is the one captured for this row.
            viewHolder.itemView.setOnClickListener(view -> {
                if (onItemClickListener != null) onItemClickListener.onItemClick(model);
            });
            viewHolder.ivRestore.setVisibility(model.isShowRestore() ? View.VISIBLE : View.GONE);
        // Only transcribe states 2 and 4 show the label; every other state hides it, so a recycled
        // row does not keep it visible.
        if(model.getTranscribeState() == 2 || model.getTranscribeState() == 4){
            viewHolder.tvTranscribe.setVisibility(View.VISIBLE);
        }else {
            viewHolder.tvTranscribe.setVisibility(View.GONE);
        }
        }
    }

    @Override
    public int getItemCount() {
        // With the ad, the count is one more than the records, so three records give four rows and
        // a null list still shows the ad.
        if (showAD) {
            return mDatas != null ? mDatas.size() + 1 : 1;
        } else {
            return mDatas != null ? mDatas.size() : 0;
        }
    }

    /**
     * Has no effect until rows rebind, for example on a following setDatas call.
     */
    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public int getItemViewType(int position) {
        if(showAD && position == 0){
            return 1;
        }
        return 0;
    }

    public interface OnItemClickListener {
        void onItemClick(RecordBackupModel model);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    static class RecordViewHolder extends RecyclerView.ViewHolder {
        TextView tvName, tvTime, tvLength,tvTranscribe;
        ImageView ivBackup,ivRestore;

        public RecordViewHolder(@NonNull View itemView) {
            super(itemView);
            this.tvName = itemView.findViewById(R.id.tv_record_name);
            this.tvTime = itemView.findViewById(R.id.tv_record_create_time);
            this.tvLength = itemView.findViewById(R.id.tv_record_length);
            this.ivBackup = itemView.findViewById(R.id.iv_backup);
            this.ivRestore = itemView.findViewById(R.id.iv_restore_success);
            this.tvTranscribe = itemView.findViewById(R.id.tv_transcribe);
        }
    }

    /**
     * Holds an ad container that is filled once an ad arrives from the manager this holder
     * creates.
     */
    static class ADViewHolder extends RecyclerView.ViewHolder {
        AmberNativeManager mNativeManager;
        ViewGroup adCardView;

        public ADViewHolder(@NonNull View itemView) {
            super(itemView);
            adCardView = itemView.findViewById(R.id.native_ad_group);
            AmberViewBinder viewBinder = new AmberViewBinder.Builder(R.layout.layout_home_ad)
                    .mainImageId(R.id.iv_ad_big_img)
                    .iconImageId(R.id.iv_ad_img)
                    .callToActionId(R.id.tv_ad_todo)
                    .titleId(R.id.tv_ad_title)
                    .privacyInformationIconImageId(R.id.iv_ad_choice)
                    .build();
            // The manager is built and the request sent inside the constructor, so an ad is
            // requested once per inflated ad view, not on each bind.
            mNativeManager = new AmberNativeManager(itemView.getContext(), "60211", "27141", viewBinder, new CustomNativeAdListener() {
                @Override
                public void onNativeAdLoaded(AmberNativeAd amberNativeAd) {
                    super.onNativeAdLoaded(amberNativeAd);
                    StatisticalUtils.adLoaded(StatisticalUtils.AdType.AD_LIST_NATIVE);
                    // Clearing first leaves the card holding a single ad view even if a later load
                    // arrives.
                    adCardView.removeAllViews();
                    View adView = amberNativeAd.getAdView(adCardView);
                    adCardView.addView(adView);
                    StatisticalUtils.adShow(StatisticalUtils.AdType.AD_LIST_NATIVE);
                }
                @Override
                public void onNativeAdClick(AmberNativeAd amberNativeAd) {
                    super.onNativeAdClick(amberNativeAd);
                    StatisticalUtils.adClick(StatisticalUtils.AdType.AD_LIST_NATIVE);
                }
            });
            // Options are set before requestAd on the next line, which sends the request that the
            // statistics call then logs.
            mNativeManager.withAdOptions(new NativeAdOptions.Builder().setOnlyAppInstallAd(true).build());
            mNativeManager.requestAd();
            StatisticalUtils.adRequest(StatisticalUtils.AdType.AD_LIST_NATIVE);
        }


    }
}
