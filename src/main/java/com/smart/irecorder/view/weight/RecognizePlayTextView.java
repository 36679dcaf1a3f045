/*
 * Shows recognized sentences in a scrolling TextView as HTML. The word whose time span contains
 * the play time is colored, and each sentence can be preceded by a timestamp line. setResults,
 * updateTime and showTimeStamp post to the UI thread, which captures the current flag, list, time
 * and scroll offset into a RefreshTextRunnable run on a single background thread. That runnable
 * builds the HTML and posts a SetTextRunnable back, which sets the text and scrolls by the offset.
 */
package com.smart.irecorder.view.weight;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.smart.irecorder.common.DpMetrics;
import com.smart.irecorder.model.bean.VoskFinalResult;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 录音识别播放文字界面
 */
public class RecognizePlayTextView extends ScrollView {

    private List<VoskFinalResult> results;
    private boolean showTimeStamp;
    TextView textView;
    private long playTime;
    private ExecutorService executorService;

    public RecognizePlayTextView(Context context) {
        this(context, null);
    }

    public RecognizePlayTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecognizePlayTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // A single worker runs rebuilds one at a time in submission order, so their results are
        // posted back in that same order.
        executorService = Executors.newSingleThreadExecutor();
        textView = new TextView(getContext());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        textView.setLayoutParams(params);
        textView.setFocusable(false);
        addView(textView);
        setOverScrollMode(OVER_SCROLL_NEVER);
        setVerticalFadingEdgeEnabled(false);
    }

    public void setResults(List<VoskFinalResult> results) {
        this.results = results;
        post(this::refreshText);
    }

    public void showTimeStamp(boolean show) {
        if (this.showTimeStamp == show) {
            return;
        }
        this.showTimeStamp = show;
        // Changing the mode goes through getOffsetY, which rebuilds with a scroll correction;
        // repeating the current mode does nothing.
        post(this::getOffsetY);
    }

    /**
     * Time is in ms and is compared with word times in seconds × 1000. It is ignored until results
     * are set, and 0 means no word is highlighted.
     */
    public void updateTime(long time) {
        if (results == null) {
            return;
        }
        this.playTime = time;
        post(this::refreshText);
    }

    private void refreshText() {
        refreshText(0);
    }

    private void refreshText(int offset) {
        if (results == null) {
            return;
        }
        // Flag, list reference, time and offset are copied into the task now, so later field
        // changes do not affect a rebuild already queued.
        executorService.execute(new RefreshTextRunnable(showTimeStamp, results, playTime, offset));
    }

    public CharSequence getText() {
        if (textView != null) {
            return textView.getText();
        }
        return "";
    }

    // 获取滚动的位置，如果有时间戳，计算和时间戳相对应的位置
    private void getOffsetY() {
        if (results == null || results.size() == 0) {
            return;
        }
        int offsetY = getScrollY();

        TextPaint paint;
        int lineHeight;
        int maxWidth;
        double lineCount;

        // Each sentence's line count is its text width divided by maxWidth (view width less 32
        // dp), rounded up.
        paint = textView.getPaint();
        textView.measure(0, 0);
        lineHeight = textView.getLineHeight();
        maxWidth = getMeasuredWidth() - DpMetrics.dp2px(32, getContext());

        lineCount = 0;
        double tempY = 0;
        // showTimeStamp already holds the new mode while the screen still shows the old text. When
        // stamps are turned on, each plain sentence takes its lines plus one blank line, and each
        // sentence passed gains a stamp line, so lineCount counts up. When they are turned off,
        // the extra stamp line makes it +2 and each sentence passed loses one, so lineCount counts
        // down. Example: 40 px lines, scrollY 500, two-line sentences: after 5 sentences tempY is
        // 600, giving a 200 px shift.
        if (showTimeStamp) {
            // 时间戳
            for (VoskFinalResult result : results) {
                double lineNum = Math.ceil(paint.measureText(result.getText()) / maxWidth) + 1;
                lineCount++;
                tempY += lineNum * lineHeight;
                if (tempY >= offsetY) {
                    break;
                }
            }
        } else {
            // 每句文字
            for (VoskFinalResult result : results) {
                double lineNum = Math.ceil(paint.measureText(result.getText()) / maxWidth) + 2;
                lineCount--;
                tempY += lineNum * lineHeight;
                if (tempY >= offsetY) {
                    break;
                }
            }
        }
        // The offset travels through the rebuild and is applied only after the new text is set.
        refreshText((int) (lineCount * lineHeight));
    }

    private class SetTextRunnable implements Runnable {

        private Spanned text;
        private int offset;

        public SetTextRunnable(Spanned text, int offset) {
            this.text = text;
            this.offset = offset;
        }

        @Override
        public void run() {
            if (textView != null) {
                textView.setText(text);
            }
            scrollBy(0, offset);
        }
    }

    private class RefreshTextRunnable implements Runnable {

        private boolean show;
        private List<VoskFinalResult> resultList;
        private long time;
        private int offset;

        public RefreshTextRunnable(boolean show, List<VoskFinalResult> resultList,
                                   long time, int offset) {
            this.show = show;
            this.resultList = resultList;
            this.time = time;
            this.offset = offset;
        }

        @Override
        public void run() {
            StringBuilder sb = new StringBuilder();
            double start;
            double end;
            for (VoskFinalResult result : resultList) {
                if (show) {
                    // Stamp parts are taken from the earliest start in seconds. Example: 3725.37 s
                    // gives "01:02:05". Under an hour, 83.456 s gives min 1, sec 23 and
                    // (int)(0.456 × 100) = 45 hundredths, so "01:23.45".
                    start = 0;
                    // The timestamp is the earliest word start in the sentence, in seconds; the
                    // first word's start counts even when it is 0.
                    for (VoskFinalResult.VoskResult r : result.getResult()) {
                        if (r == result.getResult().get(0)) {
                            start = (r.getStart());
                        } else if (start > r.getStart()) {
                            start = (r.getStart());
                        }
                    }
                    int hour = (int) (start / 3600);
                    start = start - 60 * 60 * hour;
                    int min = (int) (start / 60);
                    start = start - 60 * min;
                    int sec = (int) (start);
                    int ms = (int) ((start - sec) * 100);
                    StringBuilder timeStampBuilder = new StringBuilder();
                    if (hour > 0) {
                        if (hour < 10) {
                            timeStampBuilder.append("0");
                        }
                        timeStampBuilder.append(hour);
                        timeStampBuilder.append(":");
                        if (min < 10) {
                            timeStampBuilder.append("0");
                        }
                        timeStampBuilder.append(min);
                        timeStampBuilder.append(":");
                        if (sec < 10) {
                            timeStampBuilder.append("0");
                        }
                        timeStampBuilder.append(sec);
                    } else {
                        if (min < 10) {
                            timeStampBuilder.append("0");
                        }
                        timeStampBuilder.append(min);
                        timeStampBuilder.append(":");
                        if (sec < 10) {
                            timeStampBuilder.append("0");
                        }
                        timeStampBuilder.append(sec);
                        timeStampBuilder.append(".");
                        if (ms < 10) {
                            timeStampBuilder.append("0");
                        }
                        timeStampBuilder.append(ms);
                    }
                    sb.append("<font color='#777777'><small>");
                    sb.append(timeStampBuilder.toString());
                    sb.append("</small></font>");
                    sb.append("<br>");
                }

                if (time > 0) {
                    boolean timeRangeValid = false;

                    for (int i = 0; i < result.getResult().size(); i++) {
                        VoskFinalResult.VoskResult r = result.getResult().get(i);
                        start = r.getStart() * 1000;
                        end = r.getEnd() * 1000;
                        // Both comparisons are strict, so a time exactly on a word boundary
                        // highlights nothing. Example: words a (0.5–0.9 s) and b (1.0–1.4 s) at
                        // 1200 ms give "a <font>b</font>.".
                        if (start < time && end > time) {
                            for (int j = 0; j < i; j++) {
                                sb.append(result.getResult().get(j).getWord());
                                sb.append(" ");
                            }

                            sb.append("<font color='#F24361'>");
                            sb.append(r.getWord());
                            sb.append("</font>");

                            // A space follows the highlighted word unless it is the sentence's
                            // last word.
                            if (i != result.getResult().size() - 1) {
                                sb.append(" ");
                            }

                            if (i < result.getResult().size() - 1) {
                                for (int j = i + 1; j < result.getResult().size(); j++) {
                                    sb.append(result.getResult().get(j).getWord());
                                    if (j != result.getResult().size() - 1) {
                                        sb.append(" ");
                                    }
                                }
                            }
                            sb.append(".");
                            sb.append("<br>");
                            sb.append("<br>");
                            timeRangeValid = true;
                        }
                    }

                    // When no word spans the play time, the sentence is appended as plain text.
                    if (!timeRangeValid) {
                        sb.append(result.getText());
                        sb.append(".");
                        sb.append("<br>");
                        sb.append("<br>");
                    }
                } else {
                    sb.append(result.getText());
                    sb.append(".");
                    sb.append("<br>");
                    sb.append("<br>");
                }

            }
            sb.append("<br>");
            Spanned text = Html.fromHtml(sb.toString());
            // View.post may be called from this worker thread, and it hands the text to the UI
            // thread.
            post(new SetTextRunnable(text, offset));
        }
    }
}
