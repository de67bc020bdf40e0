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

import android.net.Uri;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.evvabex.activity.R;
import com.evvabex.activity.activity.AddGlossaryActivity;
import com.evvabex.activity.activity.AddGlossaryCodeActivity;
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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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

        // Rename the glossary.
        glossary.findViewById(R.id.glossary_name_bt).performClick();
        PopupWindow rename = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((EditText) rename.getContentView().findViewById(R.id.edittext)).setText("魔法学校");
        rename.getContentView().findViewById(R.id.confirm).performClick();
        TextView title = glossary.findViewById(R.id.title_textview);
        DictionaryLookupTest.waitFor(() -> "魔法学校".equals(title.getText().toString()));
        assertEquals("魔法学校", standin.PartHHandlers.glossaries.get("u-glossary").get(0).getString("name"));

        GlossarySearchActivity search = Robolectric.buildActivity(GlossarySearchActivity.class).setup().get();
        EditText box = search.findViewById(R.id.search_edit);
        box.setText("Dumble");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        RecyclerView words = search.findViewById(R.id.word_recycler);
        DictionaryLookupTest.waitFor(() -> words.getAdapter() != null && words.getAdapter().getItemCount() == 1);
        layOut(words);
        assertTrue(search.findViewById(R.id.word_section).getVisibility() == View.VISIBLE);

        // Delete the entry from the glossary page.
        layOut(entries);
        entries.getChildAt(0).findViewById(R.id.delete).performClick();
        PopupWindow confirm = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        confirm.getContentView().findViewById(R.id.confirm).performClick();
        assertEquals(0, entries.getAdapter().getItemCount());
        DictionaryLookupTest.waitFor(() -> {
            try {
                return standin.PartHHandlers.glossaries.get("u-glossary").get(0).getJSONArray("words").length() == 0;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void glossaryIsFilledFromAFileAndSharedByCode() throws Exception {
        AddGlossaryNewActivity create = Robolectric.buildActivity(AddGlossaryNewActivity.class).setup().get();
        ((EditText) create.findViewById(R.id.glossary_name_edittext)).setText("共享术语");
        create.findViewById(R.id.tv_confirm).performClick();
        Intent toGlossary = nextStarted(create);
        GlossaryActivity glossary = Robolectric.buildActivity(GlossaryActivity.class, toGlossary).setup().get();

        // Import a file: one entry a line, source and target separated by a tab or a comma.
        glossary.findViewById(R.id.add_file_title).performClick();
        Intent toImport = nextStarted(glossary);
        assertEquals(AddGlossaryActivity.class.getName(), toImport.getComponent().getClassName());
        AddGlossaryActivity importer = Robolectric.buildActivity(AddGlossaryActivity.class, toImport).setup().get();
        importer.findViewById(R.id.choose_file).performClick();
        Intent picker = shadowOf(importer).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        File file = File.createTempFile("terms", ".txt");
        Files.write(file.toPath(), "Gandalf\t甘道夫\nFrodo,弗罗多\n".getBytes(StandardCharsets.UTF_8));
        shadowOf(importer).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        DictionaryLookupTest.waitFor(importer::isFinishing);
        shadowOf(glossary).receiveResult(toImport, Activity.RESULT_OK, null);
        RecyclerView entries = glossary.findViewById(R.id.glossary_recycler);
        DictionaryLookupTest.waitFor(() -> entries.getAdapter().getItemCount() == 2);

        // Share it: the code the stand-in gives shows in the share popup.
        glossary.findViewById(R.id.glossary_menu_bt).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.add_code).performClick();
        DictionaryLookupTest.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != menu);
        String code = ((TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.share_code)).getText().toString();

        // Another user imports the glossary by its code.
        UserInfo other = new UserInfo();
        other.setId("u-glossary-friend");
        UserManager.getInstance().setUserInfo(other);
        AddGlossaryCodeActivity byCode = Robolectric.buildActivity(AddGlossaryCodeActivity.class).setup().get();
        ((EditText) byCode.findViewById(R.id.glossary_code_edittext)).setText(code);
        byCode.findViewById(R.id.glossary_submit).performClick();
        EditText name = byCode.findViewById(R.id.glossary_name_edittext);
        DictionaryLookupTest.waitFor(() -> "共享术语".equals(name.getText().toString()));
        byCode.findViewById(R.id.glossary_submit).performClick();
        Intent toImported = nextStarted(byCode);
        GlossaryActivity imported = Robolectric.buildActivity(GlossaryActivity.class, toImported).setup().get();
        RecyclerView importedEntries = imported.findViewById(R.id.glossary_recycler);
        DictionaryLookupTest.waitFor(() -> importedEntries.getAdapter().getItemCount() == 2);
        layOut(importedEntries);
        assertEquals("Gandalf", ((TextView) importedEntries.getChildAt(0).findViewById(R.id.glossary_title)).getText().toString());
    }
}
