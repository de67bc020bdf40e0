package com.evvabex.activity.reader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvabex.activity.AppStart;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.MyHistoryCollectionActivity;
import com.evvabex.activity.activity.WebContainerActivity;
import com.evvabex.activity.activity.reader.WebReaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 24, offline: a chapter read in the reader is kept; the offline tab lists it and opens it in the reader. */
@RunWith(RobolectricTestRunner.class)
public class OfflineChaptersTest {

    @Test
    public void savedChapterIsListedOfflineAndOpensInTheReader() throws Exception {
        WebContainerActivity browser = WebReaderTest.readChapterInReader();

        browser.findViewById(R.id.btn_more).performClick();
        AppStart.idle();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.web_menu_history).performClick();
        AppStart.idle();
        Intent toHistory = shadowOf(browser).getNextStartedActivity();
        MyHistoryCollectionActivity history =
                Robolectric.buildActivity(MyHistoryCollectionActivity.class, toHistory).setup().get();
        history.findViewById(R.id.offline_tab).performClick();
        AppStart.idle();

        // open saved works in the reader: the list shows the work's card with its chapter
        history.findViewById(R.id.open_mode_fab).performClick();
        AppStart.idle();
        PopupWindow openMode = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        openMode.getContentView().findViewById(R.id.option_reader).performClick();
        AppStart.idle();
        RecyclerView list = history.findViewById(R.id.data_list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertEquals(1, list.getAdapter().getItemCount());
        android.view.View card = list.getChildAt(0);
        assertEquals("Chapter 1: The Lantern", ((TextView) card.findViewById(R.id.grid_chapter)).getText().toString());

        card.performClick();
        AppStart.idle();
        Intent toReader = shadowOf(history).getNextStartedActivity();
        assertEquals(WebReaderActivity.class.getName(), toReader.getComponent().getClassName());
        assertEquals(WebReaderTest.CHAPTER, toReader.getStringExtra(WebReaderActivity.EXTRA_CHAPTER_URL));
    }
}
