/*
 * Drives the search screen from the recording list. Two recordings go into a fresh database, and
 * the list's right button starts search; the intent it started is used to build the search
 * activity. Each typed key is then checked against the result list, the no-match text and the
 * highlighted part of the name. Clicking the single match must open the detail screen with that
 * recording's id. Results arrive after typing, not at once, so each check first waits through
 * waitFor for a visibility or item-count change.
 */
package com.smart.irecorder.view.activity;

import static com.smart.irecorder.view.activity.Recordings.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.smart.irecorder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchRecordActivityTest {

    @Before
    public void setUp() throws Exception {
        // Each run starts from an empty database, so only the two recordings inserted below can
        // match.
        Recordings.freshDatabase();
    }

    @Test
    public void typingFiltersByNameAndHighlightsTheMatch() throws Exception {
        // The id returned by insert is kept because the detail intent must carry exactly this
        // value.
        String meeting = Recordings.insert(Recordings.wav("Team meeting notes.wav", 500, 1), null);
        Recordings.insert(Recordings.wav("Lecture.wav", 500, 2), null);
        RecordListActivity list = Robolectric.buildActivity(RecordListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RecordListActivity.class).putExtra("from", "main")).setup().get();
        list.findViewById(R.id.btn_right).performClick();
        SearchRecordActivity search = Robolectric.buildActivity(SearchRecordActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        EditText key = search.findViewById(R.id.et_search);
        RecyclerView rv = search.findViewById(R.id.rv_list);
        View empty = search.findViewById(R.id.tv_empty);

        key.setText("notes");
        waitFor(() -> rv.getVisibility() == View.VISIBLE);
        assertEquals(1, rv.getAdapter().getItemCount());
        // The RecyclerView creates its row views only during layout, so it is measured and laid
        // out at 1080x1920 before row 0 is read; without this getChildAt(0) has no row to return.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        View row = rv.getChildAt(0);
        Spanned name = (Spanned) ((TextView) row.findViewById(R.id.tv_record_name)).getText();
        assertEquals("Team meeting notes.wav", name.toString());
        ForegroundColorSpan highlight = name.getSpans(0, name.length(), ForegroundColorSpan.class)[0];
        // In "Team meeting notes.wav", "Team " is indices 0 to 4, "meeting" 5 to 11 and the space
        // 12, so "notes" spans 13 up to the exclusive end 18.
        assertEquals(13, name.getSpanStart(highlight));
        assertEquals(18, name.getSpanEnd(highlight));
        row.performClick();
        Intent detail = shadowOf(search).getNextStartedActivity();
        assertEquals(RecordDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(meeting, detail.getStringExtra("id"));

        key.setText("interview");
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, rv.getVisibility());

        // an empty key shows neither recordings nor the no-match text
        key.setText(" ");
        // Waiting for an item count of 2 means the blank key has reloaded both recordings before
        // the two visibilities are checked.
        waitFor(() -> rv.getAdapter().getItemCount() == 2);
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(View.GONE, rv.getVisibility());
    }
}
