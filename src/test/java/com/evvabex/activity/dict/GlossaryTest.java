/*
 * Walks the screens under Me, my glossary. Each step clicks a control, takes the started intent
 * with nextStarted, builds the next activity from it and feeds results back with receiveResult.
 * waitFor polls either the UI or the server's glossary store. signIn, nextStarted and layOut are
 * shared with the other tests in this package. The long test depends on the order of its steps,
 * because each one works on the glossary the previous step left on the server.
 */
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

import com.evvabex.activity.AppStart;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.AddGlossaryActivity;
import com.evvabex.activity.activity.AddGlossaryCodeActivity;
import com.evvabex.activity.activity.AddGlossaryEntryActivity;
import com.evvabex.activity.activity.AddGlossaryNewActivity;
import com.evvabex.activity.activity.GlossaryActivity;
import com.evvabex.activity.activity.GlossarySearchActivity;
import com.evvabex.activity.activity.MyGlossaryActivity;
import com.evvabex.activity.main.MainActivity;
import com.evvabex.activity.model.UserInfo;
import com.evvabex.activity.utils.PreferenceHelper;
import com.evvabex.activity.utils.UserManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.solmetia.UserCenterView;
import standin.AccountHandlers;
import standin.StandInServer;

/** From Me, my glossary: a glossary is created, gets a tagged entry that is then edited, is renamed, searched, emptied, filled from a file (entries paged by 10), shared by code and imported by another user. The screen is phone-height so the entry list has room beside the page's other views. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h880dp")
public class GlossaryTest {

    /** Signs the user out again, so the tests that follow start as a visitor. */
    @After
    public void signOut() {
        UserManager.getInstance().logout();
    }

    /** The program starts, a VIP user (VIP set by the test) signs in and opens Me, my glossary. */
    static MyGlossaryActivity openMyGlossary(String userId) throws Exception {
        MainActivity main = AppStart.launch();
        signIn(userId, true);
        UserCenterView me = DictionaryLookupTest.openPage(main, UserCenterView.class);
        me.findViewById(R.id.my_glossary).performClick();
        // Polls, because the click may start the next activity only after work posted to the main
        // looper.
        Intent toMine = nextStarted(main);
        assertEquals(MyGlossaryActivity.class.getName(), toMine.getComponent().getClassName());
        return Robolectric.buildActivity(MyGlossaryActivity.class, toMine).setup().get();
    }

    /** Signs the user in as the login screen does: stores the user and its id, then announces it. */
    static void signIn(String userId, boolean vip) {
        UserInfo user = new UserInfo();
        user.setId(userId);
        user.setVIP(vip);
        if (vip) {
            // VIP users are also added to the server's VIP set, so server-side checks agree with
            // the flag on UserInfo.
            AccountHandlers.vipUsers.add(userId);
        }
        UserManager.getInstance().setUserInfo(user);
        // The id is also stored under the "uuid" preference.
        PreferenceHelper.put(RuntimeEnvironment.getApplication(), "uuid", userId);
        // setPackage limits the sign-in broadcast to this app's own receivers.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.evvabex.userlog").setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        // Idles so the receivers run before the caller goes on.
        AppStart.idle();
    }

    /**
     * Up to 200 tries, 50 ms apart. The main looper is idled before each check and the first
     * started intent is returned.
     */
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

    /**
     * Measures and lays the list out at exactly 1080×1920 px, so it creates views for the rows
     * that fit. Only those rows are reachable with getChildAt.
     */
    static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    @Test
    public void glossaryIsCreatedFilledSearchedImportedAndShared() throws Exception {
        MyGlossaryActivity mine = openMyGlossary("u-glossary");
        mine.findViewById(R.id.add_new_glossary).performClick();
        Intent toNew = nextStarted(mine);
        assertEquals(AddGlossaryNewActivity.class.getName(), toNew.getComponent().getClassName());

        AddGlossaryNewActivity create = Robolectric.buildActivity(AddGlossaryNewActivity.class, toNew).setup().get();
        ((EditText) create.findViewById(R.id.glossary_name_edittext)).setText("魔法世界");
        // Confirming opens the new glossary's page, with its name in the dict_name extra.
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
        // Tag it a person's name.
        entry.findViewById(R.id.entry_part_of_speech).performClick();
        // The part-of-speech popup must offer the person-name tag.
        TextView person = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.entry_per);
        assertEquals("人名", person.getText().toString());
        person.performClick();
        entry.findViewById(R.id.entry_submit_bt).performClick();
        // The editor finishes only after it has saved, so finishing marks the save as done.
        DictionaryLookupTest.waitFor(entry::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(entry).getResultCode());

        // Delivering the result against toEntry matches the request, and the glossary page reloads
        // its entries.
        shadowOf(glossary).receiveResult(toEntry, Activity.RESULT_OK, null);
        RecyclerView entries = glossary.findViewById(R.id.glossary_recycler);
        DictionaryLookupTest.waitFor(() -> entries.getAdapter().getItemCount() == 1);
        layOut(entries);
        assertEquals("Dumbledore", ((TextView) entries.getChildAt(0).findViewById(R.id.glossary_title)).getText().toString());
        assertEquals("邓布利多", ((TextView) entries.getChildAt(0).findViewById(R.id.glossary_translation)).getText().toString());
        String tag = ((TextView) entries.getChildAt(0).findViewById(R.id.glossary_part_of_speech)).getText().toString();
        // The tag starts with the person-name label, followed by a slash and more text.
        assertTrue(tag, tag.startsWith("人名/"));

        // Edit the entry: the editor opens filled with it and saves the new translation.
        entries.getChildAt(0).findViewById(R.id.edit).performClick();
        Intent toEdit = nextStarted(glossary);
        AddGlossaryEntryActivity edit = Robolectric.buildActivity(AddGlossaryEntryActivity.class, toEdit).setup().get();
        EditText translation = edit.findViewById(R.id.translation_edittext);
        // The editor opens filled with the entry's current translation.
        assertEquals("邓布利多", translation.getText().toString());
        translation.setText("阿不思·邓布利多");
        edit.findViewById(R.id.entry_submit_bt).performClick();
        DictionaryLookupTest.waitFor(edit::isFinishing);
        shadowOf(glossary).receiveResult(toEdit, Activity.RESULT_OK, null);
        // Still one item: editing replaces the entry instead of adding one.
        DictionaryLookupTest.waitFor(() -> entries.getAdapter().getItemCount() == 1);
        layOut(entries);
        // Laid out again, so the row shows the reloaded text.
        assertEquals("阿不思·邓布利多", ((TextView) entries.getChildAt(0).findViewById(R.id.glossary_translation)).getText().toString());

        // Rename the glossary.
        glossary.findViewById(R.id.glossary_name_bt).performClick();
        // The rename popup is the latest one shown.
        PopupWindow rename = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((EditText) rename.getContentView().findViewById(R.id.edittext)).setText("魔法学校");
        rename.getContentView().findViewById(R.id.confirm).performClick();
        TextView title = glossary.findViewById(R.id.title_textview);
        DictionaryLookupTest.waitFor(() -> "魔法学校".equals(title.getText().toString()));
        // Both the page's title and the server's stored name must change.
        assertEquals("魔法学校", standin.DictionaryHandlers.glossaries.get("u-glossary").get(0).getString("name"));

        // Me, my glossary, search finds the entry.
        mine.findViewById(R.id.titlebar_search).performClick();
        // The My glossary activity is still alive underneath and starts the search screen.
        Intent toSearch = nextStarted(mine);
        GlossarySearchActivity search = Robolectric.buildActivity(GlossarySearchActivity.class, toSearch).setup().get();
        EditText box = search.findViewById(R.id.search_edit);
        box.setText("Dumble");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Advances the main looper's clock half a second, so anything the search posted with a
        // delay up to that runs.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        RecyclerView words = search.findViewById(R.id.word_recycler);
        DictionaryLookupTest.waitFor(() -> words.getAdapter() != null && words.getAdapter().getItemCount() == 1);
        layOut(words);
        // The word section is shown when words match.
        assertTrue(search.findViewById(R.id.word_section).getVisibility() == View.VISIBLE);

        // Delete the entry from the glossary page.
        layOut(entries);
        entries.getChildAt(0).findViewById(R.id.delete).performClick();
        PopupWindow confirm = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        confirm.getContentView().findViewById(R.id.confirm).performClick();
        // The row leaves the adapter as soon as the delete is confirmed, before the server is
        // checked.
        assertEquals(0, entries.getAdapter().getItemCount());
        DictionaryLookupTest.waitFor(() -> {
            try {
                return standin.DictionaryHandlers.glossaries.get("u-glossary").get(0).getJSONArray("words").length() == 0;
            } catch (Exception e) {
                return false;
            }
        });

        // Import a file: one entry a line, source and target separated by a tab or a comma.
        glossary.findViewById(R.id.add_file_title).performClick();
        Intent toImport = nextStarted(glossary);
        assertEquals(AddGlossaryActivity.class.getName(), toImport.getComponent().getClassName());
        AddGlossaryActivity importer = Robolectric.buildActivity(AddGlossaryActivity.class, toImport).setup().get();
        importer.findViewById(R.id.choose_file).performClick();
        // Choosing a file opens the system picker.
        Intent picker = shadowOf(importer).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        File file = File.createTempFile("terms", ".txt");
        // One tab-separated line and one comma-separated line, then ten Hobbit lines: 12 entries
        // in all.
        StringBuilder lines = new StringBuilder("Gandalf\t甘道夫\nFrodo,弗罗多\n");
        for (int i = 1; i <= 10; i++) {
            lines.append("Hobbit").append(i).append(",霍比特人").append(i).append('\n');
        }
        Files.write(file.toPath(), lines.toString().getBytes(StandardCharsets.UTF_8));
        // The picker's result carries the file's Uri as its data.
        shadowOf(importer).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        DictionaryLookupTest.waitFor(importer::isFinishing);
        shadowOf(glossary).receiveResult(toImport, Activity.RESULT_OK, null);
        // Entries come in pages of 10: scrolling to the end loads the other two.
        DictionaryLookupTest.waitFor(() -> entries.getAdapter().getItemCount() == 10);
        // Scrolling to the last loaded row, 9, asks for the next page.
        entries.smoothScrollToPosition(9);
        DictionaryLookupTest.waitFor(() -> {
            // Advances 100 ms of virtual time on each poll, so the smooth scroll moves on.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            // 10 + 2 once the second page has loaded.
            return entries.getAdapter().getItemCount() == 12;
        });

        // Share it: the code the stand-in gives shows in the share popup.
        glossary.findViewById(R.id.glossary_menu_bt).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.add_code).performClick();
        // The share popup replaces the menu once the server has returned a code.
        DictionaryLookupTest.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != menu);
        String code = ((TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.share_code)).getText().toString();

        // Another user imports the glossary by its code.
        signIn("u-glossary-friend", false);
        // The user changes without relaunching; the My glossary screen is reused.
        mine.findViewById(R.id.titlebar_more).performClick();
        PopupWindow methods = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        methods.getContentView().findViewById(R.id.add_code).performClick();
        Intent toCode = nextStarted(mine);
        AddGlossaryCodeActivity byCode = Robolectric.buildActivity(AddGlossaryCodeActivity.class, toCode).setup().get();
        ((EditText) byCode.findViewById(R.id.glossary_code_edittext)).setText(code);
        // The first submit looks the code up, and the name field fills with the shared glossary's
        // current (renamed) name.
        byCode.findViewById(R.id.glossary_submit).performClick();
        EditText name = byCode.findViewById(R.id.glossary_name_edittext);
        DictionaryLookupTest.waitFor(() -> "魔法学校".equals(name.getText().toString()));
        // The second submit imports the glossary and opens it.
        byCode.findViewById(R.id.glossary_submit).performClick();
        Intent toImported = nextStarted(byCode);
        GlossaryActivity imported = Robolectric.buildActivity(GlossaryActivity.class, toImported).setup().get();
        RecyclerView importedEntries = imported.findViewById(R.id.glossary_recycler);
        // The imported glossary also loads its first page of 10.
        DictionaryLookupTest.waitFor(() -> importedEntries.getAdapter().getItemCount() == 10);
        layOut(importedEntries);
        // The import keeps the file's order and doesn't contain the entry deleted earlier.
        assertEquals("Gandalf", ((TextView) importedEntries.getChildAt(0).findViewById(R.id.glossary_title)).getText().toString());
    }

    /** A glossary named with an ampersand lists the entry added to it. */
    @Test
    public void glossaryNamedWithAmpersandListsItsEntries() throws Exception {
        MyGlossaryActivity mine = openMyGlossary("u-glossary-amp");
        mine.findViewById(R.id.add_new_glossary).performClick();
        AddGlossaryNewActivity create = Robolectric.buildActivity(AddGlossaryNewActivity.class, nextStarted(mine)).setup().get();
        ((EditText) create.findViewById(R.id.glossary_name_edittext)).setText("Tom & Jerry");
        create.findViewById(R.id.tv_confirm).performClick();
        // The glossary page is built directly from whatever create started.
        GlossaryActivity glossary = Robolectric.buildActivity(GlossaryActivity.class, nextStarted(create)).setup().get();
        glossary.findViewById(R.id.add_item).performClick();
        Intent toEntry = nextStarted(glossary);
        AddGlossaryEntryActivity entry = Robolectric.buildActivity(AddGlossaryEntryActivity.class, toEntry).setup().get();
        ((EditText) entry.findViewById(R.id.original_edittext)).setText("Jerry");
        ((EditText) entry.findViewById(R.id.translation_edittext)).setText("杰瑞");
        // Submitted without a part-of-speech tag.
        entry.findViewById(R.id.entry_submit_bt).performClick();
        DictionaryLookupTest.waitFor(entry::isFinishing);

        shadowOf(glossary).receiveResult(toEntry, Activity.RESULT_OK, null);
        RecyclerView entries = glossary.findViewById(R.id.glossary_recycler);
        DictionaryLookupTest.waitFor(() -> entries.getAdapter().getItemCount() == 1);
        layOut(entries);
        // An ampersand in the glossary's name must not stop its entries from loading.
        assertEquals("杰瑞", ((TextView) entries.getChildAt(0).findViewById(R.id.glossary_translation)).getText().toString());
    }
}
