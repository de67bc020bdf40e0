package com.evvabex.activity.docs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.evvabex.activity.AppStart;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.DocumentTranslateActivity;
import com.evvabex.activity.activity.FileReadActivity;
import com.evvabex.activity.main.MainActivity;
import com.evvabex.activity.main.view.DialogueVerticalView;
import com.evvabex.activity.text.TextSteps;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandInServer;

/**
 * A document picked on the document page, shared by another app (a PDF, through the entry
 * the manifest declares) or given by its address is uploaded, translated and listed as done.
 */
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

    @Test
    public void aPickedDocumentThatCanNoLongerBeReadIsListedAsNotUploaded() throws Exception {
        DocSteps.startSignedIn("u-doc");
        DocumentTranslateActivity page = DocSteps.openDocumentPage();

        DocSteps.pick(page, PickedDocuments.docx("gone.docx", "The cat sat on the mat."));
        // The file goes away before the translation is confirmed, so the app cannot read it.
        assertTrue(new File(page.getCacheDir(), "gone.docx").delete());
        DocSteps.confirmTranslation();

        String failed = page.getString(R.string.upload_failure);
        RecyclerView list = page.findViewById(R.id.file_history_recycler);
        DocSteps.waitFor(() -> list.getAdapter().getItemCount() == 1 && failed.equals(DocSteps.rowText(list, 0, R.id.my_list_file_status)));
        assertTrue(DocSteps.rowText(list, 0, R.id.my_list_file_title).contains("gone"));
    }

    @Test
    public void aPdfSharedByAnotherAppIsTranslatedFromItsText() throws Exception {
        DocSteps.startWithAccount("13800001901");
        Uri pdf = PickedDocuments.pdf("paper.pdf", "Cats sleep sixteen hours a day.", "Dogs like to run.");
        Intent share = new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, pdf);
        // Android's startActivity hands a shared stream on as the intent's clip as well.
        share.setClipData(ClipData.newRawUri("", pdf));
        ResolveInfo entry = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(share, 0);
        assertEquals(MainActivity.class.getName(), entry.activityInfo.name);
        assertTrue(entry.activityInfo.exported);
        share.setClassName(entry.activityInfo.packageName, entry.activityInfo.name);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, share).setup().get();
        AppStart.idle();
        DocumentTranslateActivity page = Robolectric.buildActivity(DocumentTranslateActivity.class,
                DocSteps.nextStarted(main, DocumentTranslateActivity.class)).setup().get();
        DocSteps.confirmTranslation();
        RecyclerView list = page.findViewById(R.id.file_history_recycler);
        String done = page.getString(R.string.completed);
        DocSteps.waitFor(() -> list.getAdapter().getItemCount() == 1 && done.equals(DocSteps.rowText(list, 0, R.id.my_list_file_status)));
        assertTrue(DocSteps.rowText(list, 0, R.id.my_list_file_title).contains("paper"));

        // The stand-in read the PDF's text, not its syntax: the reader shows its lines translated.
        list.getChildAt(0).performClick();
        FileReadActivity reader = Robolectric.buildActivity(FileReadActivity.class,
                DocSteps.nextStarted(page, FileReadActivity.class)).setup().get();
        FrameLayout content = reader.findViewById(R.id.forum_context);
        DocSteps.waitFor(() -> content.getChildCount() > 0);
        List<String> shown = MyDocumentsTest.texts(content);
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.matches("\\[[^\\]]+\\] Cats sleep sixteen hours a day\\.")));
    }

    @Test
    public void aPdfByItsAddressIsFetchedFromWhereItPoints() throws Exception {
        byte[] pdf = PickedDocuments.pdfBytes("Birds sing at dawn.");
        AtomicInteger fetched = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/papers/birds.pdf", exchange -> {
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.getResponseHeaders().set("Content-Type", "application/pdf");
            exchange.getResponseHeaders().set("Content-length", String.valueOf(pdf.length));
            exchange.sendResponseHeaders(200, head ? -1 : pdf.length);
            if (!head) {
                fetched.incrementAndGet();
                exchange.getResponseBody().write(pdf);
            }
            exchange.close();
        });
        server.start();
        try {
            MainActivity main = DocSteps.startWithAccount("13800001902");
            DialogueVerticalView daily = TextSteps.dailyPage(main);
            String address = "http://127.0.0.1:" + server.getAddress().getPort() + "/papers/birds.pdf";
            ((EditText) daily.findViewById(R.id.edit_text)).setText(address);
            daily.findViewById(R.id.send_but).performClick();
            DocumentTranslateActivity page = Robolectric.buildActivity(DocumentTranslateActivity.class,
                    DocSteps.nextStarted(main, DocumentTranslateActivity.class)).setup().get();
            // The size is asked of the document's own host; then the setting window opens.
            DocSteps.waitFor(() -> {
                PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
                return window != null && window.isShowing() && window.getContentView().findViewById(R.id.to_translate) != null;
            });
            DocSteps.confirmTranslation();
            RecyclerView list = page.findViewById(R.id.file_history_recycler);
            String done = page.getString(R.string.completed);
            DocSteps.waitFor(() -> list.getAdapter().getItemCount() == 1 && done.equals(DocSteps.rowText(list, 0, R.id.my_list_file_status)));
            assertTrue(DocSteps.rowText(list, 0, R.id.my_list_file_title).contains("birds"));
            assertEquals(1, fetched.get());
            assertFalse(StandInServer.log.stream().anyMatch(l -> l.contains("/papers/birds.pdf")));
        } finally {
            server.stop(0);
        }
    }
}
