/*
 * Shows speech recognition results as scrolling HTML text. Final results pile up in a list, the
 * latest partial result goes below them, and each change rebuilds the whole text in refreshText on
 * the UI thread. Auto scrolling to the end depends on canScroll and isTouch: onScrollChanged
 * clears canScroll and sends the new position to mHandler, which turns it back on once scrolling
 * stops within two lines of the bottom. Toggling timestamps goes through getOffsetY, which
 * estimates a scroll correction for the lines that appear or vanish.
 */
package com.smart.irecorder.view.weight;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.smart.irecorder.common.DpMetrics;
import com.smart.irecorder.model.bean.VoskFinalResult;
import com.smart.irecorder.model.bean.VoskPartialResult;

import java.util.ArrayList;
import java.util.List;

public class RecognizeTextView extends ScrollView {
    /**
     * Final results in arrival order; each becomes one paragraph of the rendered text.
     */
    private List<VoskFinalResult> results;
    /**
     * Latest partial result, shown after the finals; null when none is pending.
     */
    private VoskPartialResult partialResult;
    TextView textView;
    private boolean showTimeStamp;

    // Re-enables auto scrolling once scrolling has settled near the bottom
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // msg.what carries the scroll Y that onScrollChanged sent 100 ms earlier, so only a
            // message still matching the current position means scrolling has settled; stale ones
            // are ignored.
            if (msg.what == getScrollY()) {
                // Counts as at the bottom when the viewport reaches within two text lines of the
                // content end, e.g. scrollY 900, height 400, line height 50: 900 + 400 + 100 =
                // 1400, which meets a measured text height of 1400.
                if (msg.what + getHeight() + textView.getLineHeight() * 2 >= textView.getMeasuredHeight()) {
                    canScroll = true;
                } else {
                    canScroll = false;
                }
            }
        }
    };

    /**
     * Starts true so the first results scroll into view.
     */
    private boolean canScroll = true;
    /**
     * Set from touch down until up or cancel, so new text does not move the view under the user's
     * finger.
     */
    private boolean isTouch;

    public RecognizeTextView(@NonNull Context context) {
        this(context, null);
    }

    public RecognizeTextView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecognizeTextView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        textView = new TextView(getContext());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        textView.setLayoutParams(params);
        textView.setFocusable(false);

        addView(textView);
        setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
        setVerticalFadingEdgeEnabled(false);

        results = new ArrayList<>();
    }

    public void clearResult() {
        results.clear();
        // refreshText touches the TextView, so each mutator queues it with post; offset 0 leaves
        // the position alone when following is off.
        post(() -> refreshText(0));
    }

    public void addResult(VoskFinalResult result) {
        results.add(result);
        // Drops the pending partial so its words are not shown again after the final text.
        partialResult = null;
        post(() -> refreshText(0));
    }

    public void addPartial(VoskPartialResult partialResult) {
        this.partialResult = partialResult;
        post(() -> refreshText(0));
    }

    public void showTimeStamp(boolean show) {
        if (showTimeStamp == show) {
            return;
        }
        showTimeStamp = show;
        // Redraws through getOffsetY rather than refreshText, so the scroll position is corrected
        // for the added or removed lines.
        getOffsetY();
    }

    public boolean isShowTimestamp() {
        return showTimeStamp;
    }

    public List<VoskFinalResult> getResults() {
        // Returns the internal list itself, so caller changes show up on the next refresh.
        return results;
    }

    private void refreshText(int offset) {
        StringBuilder builder = new StringBuilder();
        VoskFinalResult result;
        for (int i = 0; i < results.size(); i++) {
            result = results.get(i);
            if (showTimeStamp) {
                double min = 0;
                // The earliest word start becomes the timestamp; 0 doubles as "not yet set", so a
                // first start of 0 is replaced by the next word's start.
                for (VoskFinalResult.VoskResult voskResult : result.getResult()) {
                    if (min == 0) {
                        min = voskResult.getStart();
                    } else if (min > voskResult.getStart()) {
                        min = voskResult.getStart();
                    }
                }
                // e.g. 3725.5 s gives hour 1, minute 2, second 5, shown as 01:02:05; 65.5 s shows
                // 01:05.50, where the last field is hundredths and appears only under an hour.
                int hour = (int) (min / 3600.0);
                min -= hour * 60 * 60;
                int minute = (int) (min / 60);
                min -= minute * 60;
                int second = (int) min;
                int msec = (int) ((min - second) * 100);
                StringBuilder timeBuilder = new StringBuilder();
                if (hour > 0) {
                    if (hour < 10) {
                        timeBuilder.append("0");
                    }
                    timeBuilder.append(hour);
                    timeBuilder.append(":");
                    if (minute < 10) {
                        timeBuilder.append("0");
                    }
                    timeBuilder.append(minute);
                    timeBuilder.append(":");
                    if (second < 10) {
                        timeBuilder.append("0");
                    }
                    timeBuilder.append(second);
                } else {
                    if (minute < 10) {
                        timeBuilder.append("0");
                    }
                    timeBuilder.append(minute);
                    timeBuilder.append(":");
                    if (second < 10) {
                        timeBuilder.append("0");
                    }
                    timeBuilder.append(second);
                    timeBuilder.append(".");
                    if (msec < 10) {
                        timeBuilder.append("0");
                    }
                    timeBuilder.append(msec);
                }
                builder
                        .append("<font color='#777777'><small>")
                        .append(timeBuilder.toString())
                        .append("</small></font>")
                        .append("<br>");
            }
            builder.append(result.getText())
                    .append(".")
                    .append("<br>")
                    .append("<br>");
        }
        if (partialResult != null) {
            builder
                    .append("<br>")
                    .append(partialResult.getPartial());
        }

        builder.append("<br>");

        // While touched or scrolled away, keep the view and only shift it by the offset. Otherwise
        // jump to the end once the new text is laid out; ScrollView clamps scrollTo to the
        // content, so the measured height is far enough.
        if (!canScroll || isTouch) {
            textView.setText(Html.fromHtml(builder.toString()));
            scrollBy(0, offset);
        } else {
            textView.setText(Html.fromHtml(builder.toString()));
            post(() -> scrollTo(0, textView.getMeasuredHeight()));
        }
    }

    // Estimates how far the visible content shifts when timestamps are toggled and redraws with that offset
    private void getOffsetY() {
        if (results == null || results.size() == 0) return;
        int scrollY = getScrollY();
        TextPaint paint = textView.getPaint();
        // Zero specs are UNSPECIFIED, so the text is measured at its natural size before the line
        // height is read.
        textView.measure(0, 0);
        int lh = textView.getLineHeight();
        int maxWidth = getMeasuredWidth() - DpMetrics.dp2px(32.0F, getContext());
        int h = 0;
        int lineSum;
        int index = 0;
        if (showTimeStamp) {
            for (int i = 0; i < results.size(); i++) {
                String text = results.get(i).getText();
                // Estimated entry height is its wrapped lines plus one; the loop stops at the
                // first entry whose running total reaches the scroll position, so index counts
                // entries down to the top of the view.
                lineSum = (int) Math.ceil(paint.measureText(text) / maxWidth) + 1;
                index++;
                h += lineSum * lh;
                if (h >= scrollY) {
                    break;
                }
            }
        } else {
            for (int i = 0; i < results.size(); i++) {
                String text = results.get(i).getText();
                // With timestamps now off, each entry is counted with two extra lines and index
                // counts down, making the offset negative.
                lineSum = (int) Math.ceil(paint.measureText(text) / maxWidth) + 2;
                index--;
                h += lineSum * lh;
                if (h >= scrollY) {
                    break;
                }
            }
        }
        // One line height per counted entry, e.g. line height 50 and three entries give 150 when
        // timestamps turn on and -150 when off; refreshText applies it only while following is off
        // or the view is touched.
        refreshText(index * lh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            isTouch = true;
        }
        if (ev.getAction() == MotionEvent.ACTION_CANCEL
                || ev.getAction() == MotionEvent.ACTION_UP) {
            isTouch = false;
        }
        return super.onTouchEvent(ev);
    }

    public CharSequence getText() {
        return textView.getText();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Every scroll, including the automatic scrollTo, suspends following until mHandler checks
        // the position 100 ms later.
        canScroll = false;
        mHandler.sendEmptyMessageDelayed(t, 100);
    }
}
