/*
 * Walks one translated docx through my documents: the list, the reader preview, the download and
 * full-text actions that depend on document quota, sharing the exported file, search and delete.
 * Quota is set from the test through AccountHandlers. The account starts with none, so download
 * opens DocQuotaPopup showing 0; after 40 words are granted, the full-text view uses the
 * document's 32, and a DosageActivity built from the earlier intent shows 8 left. The page, my
 * documents and the reader stay alive throughout, so later steps reuse them. texts and collect,
 * which the other document tests also use, turn a laid-out view tree into its TextView texts.
 */
package com.evvabex.activity.docs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvabex.activity.R;
import com.evvabex.activity.activity.DocumentTranslateActivity;
import com.evvabex.activity.activity.DosageActivity;
import com.evvabex.activity.activity.FileReadActivity;
import com.evvabex.activity.activity.MyFileTranslationActivity;
import com.evvabex.activity.activity.SearchFileActivity;
import com.evvabex.activity.popupwindow.DownWordDialogFragment;
import com.evvabex.activity.utils.UserManager;

import popup.DocQuotaPopup;
import standin.AccountHandlers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * My documents list the translated file, the reader shows its translation (its download
 * asks for document quota the new account lacks; granted words, its full-text view uses them),
 * search finds it, delete removes it.
 */
@RunWith(RobolectricTestRunner.class)
public class MyDocumentsTest {

    @After
    public void signOut() {
        DocSteps.signOut();
    }

    @Test
    public void myDocumentsReadSearchAndDelete() throws Exception {
        DocSteps.startWithAccount("13800001906");
        DocumentTranslateActivity page = DocSteps.openDocumentPage();
        DocSteps.pickAndTranslate(page, PickedDocuments.docx("notes.docx", "The cat sat on the mat.", "Dogs like to run."));
        String done = RuntimeEnvironment.getApplication().getString(R.string.completed);
        RecyclerView pageList = page.findViewById(R.id.file_history_recycler);
        // My documents lists the translation only once it has finished, so the wait for completed
        // comes first.
        DocSteps.waitFor(() -> pageList.getAdapter().getItemCount() == 1 && done.equals(DocSteps.rowText(pageList, 0, R.id.my_list_file_status)));

        // "All" opens my documents.
        page.findViewById(R.id.file_history_all).performClick();
        MyFileTranslationActivity mine = Robolectric.buildActivity(MyFileTranslationActivity.class,
                DocSteps.nextStarted(page, MyFileTranslationActivity.class)).setup().get();
        RecyclerView list = mine.findViewById(R.id.my_file_list);
        DocSteps.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertTrue(DocSteps.rowText(list, 0, R.id.my_list_file_title).contains("notes"));

        // The row opens the reader with the preview: each paragraph with its translation.
        list.getChildAt(0).performClick();
        FileReadActivity reader = Robolectric.buildActivity(FileReadActivity.class,
                DocSteps.nextStarted(mine, FileReadActivity.class)).setup().get();
        FrameLayout content = reader.findViewById(R.id.forum_context);
        DocSteps.waitFor(() -> content.getChildCount() > 0);
        List<String> shown = texts(content);
        // The original paragraph and its tagged translation are both shown as separate texts.
        assertTrue(shown.toString(), shown.contains("The cat sat on the mat."));
        assertTrue(shown.toString(), shown.contains("[en] The cat sat on the mat."));

        // The file menu's download: a new account's document quota covers none of the words, so
        // the quota window offers more quota, and its button leads to the document quota page.
        reader.findViewById(R.id.titlebar_more).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        TextView download = menu.getContentView().findViewById(R.id.file_menu_download);
        assertEquals(reader.getString(R.string.file_menu_download), download.getText().toString());
        download.performClick();
        // Until the quota window appears, the latest popup is still the file menu.
        DocSteps.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() instanceof DocQuotaPopup);
        PopupWindow quota = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals("0", ((TextView) quota.getContentView().findViewById(R.id.doc_translate_quota)).getText().toString());
        TextView quotaButton = quota.getContentView().findViewById(R.id.confirm_btn);
        assertEquals(reader.getString(R.string.add_translation_quota), quotaButton.getText().toString());
        quotaButton.performClick();
        // The intent is only kept here; the quota page is built after the full-text read, so its
        // figure includes the words used.
        Intent toQuotaPage = DocSteps.nextStarted(reader, DosageActivity.class);

        // With 40 words granted, the full-text view (the whole translation, read through /read)
        // uses the document's 32 words: the quota page then shows 8 left.
        AccountHandlers.setQuota(UserManager.getInstance().getUserId(), "total_doc_translate_remain", 40);
        reader.findViewById(R.id.file_change_bt).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.full_translation_comparsion).performClick();
        // The same DocQuotaPopup is shown again for the full-text view, now reading the granted
        // 40.
        TextView shownQuota = quota.getContentView().findViewById(R.id.doc_translate_quota);
        DocSteps.waitFor(() -> quota.isShowing() && "40".equals(shownQuota.getText().toString()));
        // With 40 words, confirming goes on to the /read request that uses the document's 32
        // words, leaving 40 - 32 = 8.
        quotaButton.performClick();
        DocSteps.waitFor(() -> standin.StandInServer.log.stream().anyMatch(l -> l.contains("/read?content_mode=all")));
        TextView left = Robolectric.buildActivity(DosageActivity.class, toQuotaPage).setup().get().findViewById(R.id.document_remaining);
        DocSteps.waitFor(() -> "8".equals(left.getText().toString()));

        // 更多 → 分享文件: the export window's confirm sends the downloaded file through the share chooser.
        // (On a phone the public Documents folder lies in the external storage; Robolectric keeps them apart.)
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getParentFile().toPath());
        reader.findViewById(R.id.titlebar_more).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.file_menu_share_file).performClick();
        // The fragment is found by its "down" tag, and its view must exist before export_confirm
        // can be clicked.
        DocSteps.waitFor(() -> reader.getSupportFragmentManager().findFragmentByTag("down") instanceof DownWordDialogFragment
                && ((DownWordDialogFragment) reader.getSupportFragmentManager().findFragmentByTag("down")).getView() != null);
        ((DownWordDialogFragment) reader.getSupportFragmentManager().findFragmentByTag("down")).getView().findViewById(R.id.export_confirm).performClick();
        // The chooser is started from the application context, so it is looked for there and not
        // on the reader.
        DocSteps.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // The shared stream's URI string names the document, so it is the exported notes file.
        assertTrue(String.valueOf(shared.getParcelableExtra(Intent.EXTRA_STREAM)).contains("notes"));

        // Search finds it by a word of its name.
        mine.findViewById(R.id.titlebar_right_image).performClick();
        SearchFileActivity search = Robolectric.buildActivity(SearchFileActivity.class,
                DocSteps.nextStarted(mine, SearchFileActivity.class)).setup().get();
        EditText box = search.findViewById(R.id.input_edit);
        box.setText("notes");
        search.findViewById(R.id.input_action_button).performClick();
        RecyclerView found = search.findViewById(R.id.search_file_list);
        DocSteps.waitFor(() -> found.getAdapter() != null && found.getAdapter().getItemCount() == 1);

        // Long press, delete: the row goes and the server no longer lists it.
        list.getChildAt(0).performLongClick();
        PopupWindow options = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        options.getContentView().findViewById(R.id.file_options_delete).performClick();
        // The row is gone at once, before the server answers; the wait below then checks that
        // /delete was sent.
        assertEquals(0, list.getAdapter().getItemCount());
        DocSteps.waitFor(() -> standin.StandInServer.log.stream().anyMatch(l -> l.contains("/delete")));
    }

    /** The texts of the TextViews in the reader's pages, laid out as on a phone screen. */
    static List<String> texts(ViewGroup root) {
        // The tree is laid out at 1080 by 1920 first, so the pages create their views before they
        // are read.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    /**
     * Walks depth-first in child order, and every TextView is a leaf whose text is added, EditText
     * included since it is a TextView.
     */
    private static void collect(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
