package com.evvabex.activity.docs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.evvabex.activity.R;
import com.evvabex.activity.activity.DocumentTranslateActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** Job 12: a document picked on the document page is uploaded, translated and listed as done. */
@RunWith(RobolectricTestRunner.class)
public class DocumentTranslationTest {

    @After
    public void signOut() {
        DocSteps.signOut();
    }

    @Test
    public void aPickedDocumentIsUploadedAndListedAsTranslated() throws Exception {
        DocSteps.startSignedIn("u-doc");
        DocumentTranslateActivity page = DocSteps.openDocumentPage();

        DocSteps.pickAndTranslate(page, PickedDocuments.docx("report.docx", "The cat sat on the mat.", "Dogs like to run."));

        String done = RuntimeEnvironment.getApplication().getString(R.string.completed);
        RecyclerView list = page.findViewById(R.id.file_history_recycler);
        DocSteps.waitFor(() -> list.getAdapter().getItemCount() == 1 && done.equals(DocSteps.rowText(list, 0, R.id.my_list_file_status)));
        assertTrue(DocSteps.rowText(list, 0, R.id.my_list_file_title).contains("report"));
        assertTrue(StandInServer.log.stream().anyMatch(line -> line.startsWith("POST /v1/doc/translate")));
        assertEquals(done, DocSteps.rowText(list, 0, R.id.my_list_file_status));
    }
}
