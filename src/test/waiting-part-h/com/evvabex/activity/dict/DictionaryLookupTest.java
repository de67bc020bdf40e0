package com.evvabex.activity.dict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvabex.activity.R;
import com.evvabex.activity.activity.DictionaryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.network.ApiUrls;
import standin.StandInServer;

/** Job H25: a word is looked up in the dictionary; an unknown word shows the not-found state. */
@RunWith(RobolectricTestRunner.class)
public class DictionaryLookupTest {

    @Before
    public void setUp() throws Exception {
        ApiUrls.apiBaseUrl = StandInServer.start();
        app.core.AppInitializer.init(RuntimeEnvironment.getApplication());
        if (!com.facebook.drawee.backends.pipeline.Fresco.hasBeenInitialized()) {
            com.facebook.drawee.backends.pipeline.Fresco.initialize(RuntimeEnvironment.getApplication());
        }
    }

    private static DictionaryActivity lookUp(String word) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DictionaryActivity.class);
        intent.putExtra("world", word);
        intent.putExtra("type", "en2zh");
        return Robolectric.buildActivity(DictionaryActivity.class, intent).setup().get();
    }

    @Test
    public void knownWordShowsItsEntry() throws Exception {
        DictionaryActivity dict = lookUp("hello");
        waitFor(() -> dict.findViewById(R.id.ly_doct).getVisibility() == View.VISIBLE);
        assertTrue(text(dict, R.id.tv_en_phonetic), text(dict, R.id.tv_en_phonetic).endsWith("[həˈləʊ]"));
        RecyclerView explanations = dict.findViewById(R.id.rv_explanations);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, explanations.getAdapter().getItemCount());
        assertTrue(text(dict, R.id.tv_synonym), text(dict, R.id.tv_synonym).contains("hi / greeting"));
        assertTrue(text(dict, R.id.tv_wiki), text(dict, R.id.tv_wiki).contains("Hello 你好"));
        assertEquals(View.VISIBLE, dict.findViewById(R.id.ly_example).getVisibility());
    }

    @Test
    public void unknownWordShowsNotFound() throws Exception {
        DictionaryActivity dict = lookUp("qwertyx");
        waitFor(() -> dict.findViewById(R.id.iv_no_doct).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, dict.findViewById(R.id.ly_doct).getVisibility());
    }

    private static String text(DictionaryActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(Condition condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out; server saw " + StandInServer.log);
    }
}
