package com.evvabex.activity.dict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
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
import standin.StandInServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** A visitor is asked to sign in; signed in, a word goes from the dictionary into the wordbook, gets a note, shows in Me, word book and is deleted. */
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
        // The dictionary's examples each show their translation under the sentence.
        RecyclerView examples = detail.findViewById(R.id.rv_example);
        GlossaryTest.layOut(examples);
        assertEquals("你好，你好吗？", ((TextView) examples.getChildAt(1).findViewById(R.id.tv_zh_example)).getText().toString());

        // An unknown word then shows no wordbook button (it would remove "hello"); "hello" stays, counted below.
        EditText box = dict.findViewById(R.id.dict_input_edit);
        box.setText("zyzzyva");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        DictionaryLookupTest.waitFor(() -> dict.findViewById(R.id.iv_no_doct).isShown());
        assertFalse(button.isShown());

        // 24 more words saved earlier (posted to the stand-in as the app posts them) make two pages of 20.
        for (int i = 1; i <= 24; i++) {
            HttpURLConnection post = (HttpURLConnection) new URL(StandInServer.baseUrl() + "/new_words/add").openConnection();
            post.setDoOutput(true);
            post.getOutputStream().write(("{\"user_id\":\"u-wordbook\",\"content\":\"word" + i + "\",\"trans_type\":\"en2zh\"}").getBytes(StandardCharsets.UTF_8));
            assertEquals(200, post.getResponseCode());
        }

        // Me, word book: the newest 20 words are listed under today's date; scrolling to the end loads the rest.
        UserCenterView me = DictionaryLookupTest.openPage(main, UserCenterView.class);
        me.findViewById(R.id.my_word_book).performClick();
        Intent toBook = GlossaryTest.nextStarted(main);
        assertEquals(WordBookActivity.class.getName(), toBook.getComponent().getClassName());
        WordBookActivity book = Robolectric.buildActivity(WordBookActivity.class, toBook).setup().get();
        TextView wordTab = book.findViewById(R.id.word_tab);
        DictionaryLookupTest.waitFor(() -> "单词(25)".equals(wordTab.getText().toString()));
        RecyclerView list = book.findViewById(R.id.wordbook_list);
        assertEquals(21, list.getAdapter().getItemCount());
        list.smoothScrollToPosition(20);
        DictionaryLookupTest.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return list.getAdapter().getItemCount() == 26;
        });
        GlossaryTest.layOut(list);
        View row = list.getChildAt(list.getChildCount() - 1);
        assertEquals("hello", ((TextView) row.findViewById(R.id.word)).getText().toString());

        row.findViewById(R.id.delete_word).performClick();
        DictionaryLookupTest.waitFor(() -> "单词(24)".equals(wordTab.getText().toString()));
        assertEquals(25, list.getAdapter().getItemCount());
    }
}
