/*
 * Signs in with an account, sets its chat quota to one question through AccountHandlers,
 * translates a docx and opens it in FileReadActivity. Ask AI is pressed once to ready the
 * document, with the test waiting for /start and two /status polls in StandInServer's log, and
 * pressed again to open the chat, where the first question's streamed answer appears. The second
 * question is refused and the quota panel shows. Reopening the reader then shows the earlier
 * question and answer again.
 */
package com.evvabex.activity.docs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.evvabex.activity.R;
import com.evvabex.activity.activity.DocumentTranslateActivity;
import com.evvabex.activity.activity.FileReadActivity;
import com.evvabex.activity.activity.MyFileTranslationActivity;
import com.evvabex.activity.utils.UserManager;
import com.evvabex.activity.view.DrawableTextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AccountHandlers;

/** In the reader, "Ask AI" readies the document and a typed question gets its answer streamed in; with the account's chat quota used up the next one is refused and the quota panel shows. */
@RunWith(RobolectricTestRunner.class)
public class DocumentChatTest {

    @After
    public void signOut() {
        DocSteps.signOut();
    }

    @Test
    public void aQuestionAboutTheDocumentIsAnswered() throws Exception {
        DocSteps.startWithAccount("13800001904");
        // The account has one question left: the first is answered, the next is refused.
        String user = UserManager.getInstance().getUserId();
        // Both the total and the free remainders are set to 1, so exactly one question is allowed.
        AccountHandlers.setQuota(user, "total_conversation_remain", 1);
        AccountHandlers.setQuota(user, "free_conversation_times_remain", 1);
        DocumentTranslateActivity page = DocSteps.openDocumentPage();
        DocSteps.pickAndTranslate(page, PickedDocuments.docx("story.docx", "The cat sat on the mat.", "Dogs like to run."));
        String done = RuntimeEnvironment.getApplication().getString(R.string.completed);
        RecyclerView pageList = page.findViewById(R.id.file_history_recycler);
        DocSteps.waitFor(() -> pageList.getAdapter().getItemCount() == 1 && done.equals(DocSteps.rowText(pageList, 0, R.id.my_list_file_status)));
        // The result is unused; the call only lays the list out so getChildAt(0) has a row to
        // click.
        DocSteps.rowText(pageList, 0, R.id.my_list_file_title);
        pageList.getChildAt(0).performClick();
        FileReadActivity reader = Robolectric.buildActivity(FileReadActivity.class,
                DocSteps.nextStarted(page, FileReadActivity.class)).setup().get();

        // "Ask AI": the document is readied for the chat, then the button opens the chat.
        String askAi = reader.getString(R.string.ask_ai);
        DrawableTextView ask = reader.findViewById(R.id.file_chat_bt);
        // The label reads ask_ai only once the reader is ready, so the first click comes after
        // that.
        DocSteps.waitFor(() -> askAi.equals(ask.getText().toString()));
        ask.performClick();
        DocSteps.waitFor(() -> askAi.equals(ask.getText().toString()) && standin.StandInServer.log.stream().anyMatch(l -> l.contains("/start")));
        // Two /status polls mean the document has been asked about at least twice before the chat
        // is opened.
        DocSteps.waitFor(() -> standin.StandInServer.log.stream().filter(l -> l.contains("/status")).count() >= 2);
        ask.performClick();

        EditText input = reader.findViewById(R.id.chat_edittext);
        input.setText("What does the cat do?");
        reader.findViewById(R.id.chat_right_bt).performClick();

        RecyclerView chat = reader.findViewById(R.id.chat_recyclerview);
        // The answer is the exact text the server builds from the question, the document title and
        // the matching sentence of story.docx.
        String answer = "关于“What does the cat do?”，《story》中写道：The cat sat on the mat.";
        // Besides the answer text, at least three items must be listed before the checks below
        // run.
        DocSteps.waitFor(() -> chat.getAdapter() != null && chat.getAdapter().getItemCount() >= 3 && texts(chat).contains(answer));
        assertTrue(texts(chat).contains("What does the cat do?"));

        // The quota panel was hidden; once the question is refused for lack of quota it shows.
        View quotaButton = reader.findViewById(R.id.chat_quota_notenough_bt);
        assertEquals(View.GONE, reader.findViewById(R.id.chat_quota_notenough_group).getVisibility());
        // The input is enabled again before the second question is typed, so that question is sent
        // only after the first answer has finished.
        DocSteps.waitFor(() -> input.isEnabled());
        input.setText("Do dogs like to run?");
        reader.findViewById(R.id.chat_right_bt).performClick();
        DocSteps.waitFor(() -> reader.findViewById(R.id.chat_quota_notenough_group).getVisibility() == View.VISIBLE);
        assertEquals(reader.getString(R.string.activate_membership), ((TextView) quotaButton).getText().toString());
        // The second sentence never appears, so the refused question got no answer.
        assertFalse(texts(chat).stream().anyMatch(t -> t.contains("Dogs like to run.")));

        // Reopened, the reader's chat shows the earlier question and its answer.
        pageList.getChildAt(0).performClick();
        FileReadActivity again = Robolectric.buildActivity(FileReadActivity.class,
                DocSteps.nextStarted(page, FileReadActivity.class)).setup().get();
        DrawableTextView askAgain = again.findViewById(R.id.file_chat_bt);
        DocSteps.waitFor(() -> askAi.equals(askAgain.getText().toString()));
        askAgain.performClick();
        RecyclerView earlier = again.findViewById(R.id.chat_recyclerview);
        DocSteps.waitFor(() -> earlier.getAdapter() != null && earlier.getAdapter().getItemCount() >= 3);
        assertTrue(texts(earlier).containsAll(java.util.List.of("What does the cat do?", answer)));
    }

    private static java.util.List<String> texts(RecyclerView list) {
        // MyDocumentsTest.texts lays the view out at 1080 by 1920 and collects its TextView texts
        // depth-first.
        return MyDocumentsTest.texts(list);
    }
}
