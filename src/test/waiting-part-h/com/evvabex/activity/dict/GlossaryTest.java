package com.evvabex.activity.dict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvabex.activity.R;
import com.evvabex.activity.activity.AddGlossaryEntryActivity;
import com.evvabex.activity.activity.AddGlossaryNewActivity;
import com.evvabex.activity.activity.GlossaryActivity;
import com.evvabex.activity.activity.GlossarySearchActivity;
import com.evvabex.activity.activity.MyGlossaryActivity;
import com.evvabex.activity.model.UserInfo;
import com.evvabex.activity.utils.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.network.ApiUrls;
import standin.StandInServer;

/** Job H27: a glossary is created, gets an entry, lists it and the search finds it. */
@RunWith(RobolectricTestRunner.class)
public class GlossaryTest {

    @Before
    public void setUp() throws Exception {
        ApiUrls.apiBaseUrl = StandInServer.start();
        app.core.AppInitializer.init(RuntimeEnvironment.getApplication());
        if (!com.facebook.drawee.backends.pipeline.Fresco.hasBeenInitialized()) {
            com.facebook.drawee.backends.pipeline.Fresco.initialize(RuntimeEnvironment.getApplication());
        }
        UserInfo user = new UserInfo();
        user.setId("u-glossary");
        UserManager.getInstance().setUserInfo(user);
    }

    static Intent nextStarted(Activity activity) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no activity started; server saw " + StandInServer.log);
    }

    static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    @Test
    public void glossaryIsCreatedFilledAndSearched() throws Exception {
        MyGlossaryActivity mine = Robolectric.buildActivity(MyGlossaryActivity.class).setup().get();
        mine.findViewById(R.id.add_new_glossary).performClick();
        Intent toNew = nextStarted(mine);
        assertEquals(AddGlossaryNewActivity.class.getName(), toNew.getComponent().getClassName());

        AddGlossaryNewActivity create = Robolectric.buildActivity(AddGlossaryNewActivity.class, toNew).setup().get();
        ((EditText) create.findViewById(R.id.glossary_name_edittext)).setText("魔法世界");
        create.findViewById(R.id.tv_confirm).performClick();
        Intent toGlossary = nextStarted(create);
        assertEquals(GlossaryActivity.class.getName(), toGlossary.getComponent().getClassName());
        assertEquals("魔法世界", toGlossary.getStringExtra("dict_name"));

        GlossaryActivity glossary = Robolectric.buildActivity(GlossaryActivity.class, toGlossary).setup().get();
        glossary.findViewById(R.id.add_item).performClick();
        Intent toEntry = nextStarted(glossary);
        AddGlossaryEntryActivity entry = Robolectric.buildActivity(AddGlossaryEntryActivity.class, toEntry).setup().get();
        ((EditText) entry.findViewById(R.id.original_edittext)).setText("Dumbledore");
        ((EditText) entry.findViewById(R.id.translation_edittext)).setText("邓布利多");
        entry.findViewById(R.id.entry_submit_bt).performClick();
        DictionaryLookupTest.waitFor(entry::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(entry).getResultCode());

        shadowOf(glossary).receiveResult(toEntry, Activity.RESULT_OK, null);
        RecyclerView entries = glossary.findViewById(R.id.glossary_recycler);
        DictionaryLookupTest.waitFor(() -> entries.getAdapter().getItemCount() == 1);
        layOut(entries);
        assertEquals("Dumbledore", ((TextView) entries.getChildAt(0).findViewById(R.id.glossary_title)).getText().toString());
        assertEquals("邓布利多", ((TextView) entries.getChildAt(0).findViewById(R.id.glossary_translation)).getText().toString());

        GlossarySearchActivity search = Robolectric.buildActivity(GlossarySearchActivity.class).setup().get();
        EditText box = search.findViewById(R.id.search_edit);
        box.setText("Dumble");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        RecyclerView words = search.findViewById(R.id.word_recycler);
        DictionaryLookupTest.waitFor(() -> words.getAdapter() != null && words.getAdapter().getItemCount() == 1);
        layOut(words);
        assertTrue(search.findViewById(R.id.word_section).getVisibility() == View.VISIBLE);
    }
}
