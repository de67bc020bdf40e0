package com.evvabex.activity.dict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvabex.activity.AppStart;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.DictionaryActivity;
import com.evvabex.activity.activity.LoginWindowActivity;
import com.evvabex.activity.activity.WordBookActivity;
import com.evvabex.activity.activity.WordBookDetailActivity;
import com.evvabex.activity.main.MainActivity;

import com.evvabex.activity.utils.UserManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.solmetia.UserCenterView;
import standin.PartHHandlers;

/** Job H26: a visitor is asked to sign in; signed in, a word goes from the dictionary into the wordbook, gets a note, shows in Me, word book and is deleted. */
@RunWith(RobolectricTestRunner.class)
public class WordbookTest {

    /** Signs the user out again, so the tests that follow start as a visitor. */
    @After
    public void signOut() {
        UserManager.getInstance().logout();
    }

    @Test
    public void wordIsAddedNotedListedAndDeleted() throws Exception {
        UserManager.getInstance().logout();
        MainActivity main = AppStart.launch();
        DictionaryActivity dict = DictionaryLookupTest.lookUpFromDailyPage(main, "hello");
        TextView button = dict.findViewById(R.id.wordbook);
        assertEquals("加入生词本", button.getText().toString());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginWindowActivity.class.getName(), shadowOf(dict).getNextStartedActivity().getComponent().getClassName());

        GlossaryTest.signIn("u-wordbook", false);
        button.performClick();
        DictionaryLookupTest.waitFor(() -> "已添加".equals(button.getText().toString()));

        // The "added" tip offers to write a note: the detail page opens with the note editor.
        PopupWindow tip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        tip.getContentView().findViewById(R.id.write_note).performClick();
        Intent toDetail = shadowOf(dict).getNextStartedActivity();
        assertEquals(WordBookDetailActivity.class.getName(), toDetail.getComponent().getClassName());
        WordBookDetailActivity detail = Robolectric.buildActivity(WordBookDetailActivity.class, toDetail).setup().get();
        DictionaryLookupTest.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != tip);
        PopupWindow editor = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((EditText) editor.getContentView().findViewById(R.id.note_edit)).setText("常用的问候语");
        editor.getContentView().findViewById(R.id.note_submit).performClick();
        DictionaryLookupTest.waitFor(() -> "常用的问候语".equals(((TextView) detail.findViewById(R.id.note_content)).getText().toString()));
        assertEquals("hello", ((TextView) detail.findViewById(R.id.word)).getText().toString());

        // Me, word book: the word is listed under today's date.
        UserCenterView me = DictionaryLookupTest.openPage(main, UserCenterView.class);
        me.findViewById(R.id.my_word_book).performClick();
        Intent toBook = GlossaryTest.nextStarted(main);
        assertEquals(WordBookActivity.class.getName(), toBook.getComponent().getClassName());
        WordBookActivity book = Robolectric.buildActivity(WordBookActivity.class, toBook).setup().get();
        TextView wordTab = book.findViewById(R.id.word_tab);
        DictionaryLookupTest.waitFor(() -> "单词(1)".equals(wordTab.getText().toString()));
        RecyclerView list = book.findViewById(R.id.wordbook_list);
        GlossaryTest.layOut(list);
        assertEquals(2, list.getAdapter().getItemCount());
        View row = list.getChildAt(1);
        assertEquals("hello", ((TextView) row.findViewById(R.id.word)).getText().toString());

        row.findViewById(R.id.delete_word).performClick();
        DictionaryLookupTest.waitFor(() -> "单词(0)".equals(wordTab.getText().toString()));
        assertTrue(PartHHandlers.wordbook.get("u-wordbook").isEmpty());
    }
}
