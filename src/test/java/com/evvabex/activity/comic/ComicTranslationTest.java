/*
 * Drives the comic flow end to end under Robolectric. A visitor tapping my comics is sent to
 * login, is signed in with a quota of two comic pages on the server, and picks two generated JPEG
 * pages. The pages are named and translated, the comic is opened in the list and the reader,
 * exported as a zip and as a PDF, and then deleted. Each screen is built by hand from the intent
 * the previous one started, so the test carries the flow from activity to activity. Main-looper
 * idling mixed with short real sleeps lets background work post its results before each check.
 */
package com.evvabex.activity.comic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvabex.activity.AppStart;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.LoginWindowActivity;
import com.evvabex.activity.main.MainActivity;
import com.evvabex.activity.text.TextSteps;
import com.evvabex.activity.utils.UserManager;
import com.evvabex.activity.activity.ComicListActivity;
import com.evvabex.activity.activity.ComicReaderActivity;
import com.evvabex.activity.activity.ComicUploadActivity;
import com.evvabex.activity.ocr.PhotoTranslationTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipFile;

import standin.AccountHandlers;
import standin.StandInServer;

/** Pictures picked in My comics are uploaded, translated page by page (on the account's quota), read and exported. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhotoTranslationTest.ParcelledStarts.class})
public class ComicTranslationTest {

    // Grants both storage permissions on the shadow application before each test, because the flow
    // reads picked pictures and later writes its exports into public Downloads.
    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The user holder outlives the test's application: the next test starts signed out. */
    @After
    public void signOut() {
        UserManager.getInstance().logout();
    }

    // One test covers the whole flow, because each step relies on server state left by the step
    // before it: the account, the quota and the uploaded comic. The steps can't be reordered or
    // split.
    @Test
    public void pickedPagesAreTranslatedAndRead() throws Exception {
        // Me, my comics: a plain user is sent to the login screen first.
        MainActivity main = AppStart.launch();
        // Switches to the Me tab and idles so that its page exists before its my_comic entry is
        // clicked.
        main.findViewById(R.id.main_user_tv).performClick();
        AppStart.idle();
        main.findViewById(R.id.my_comic).performClick();
        // Robolectric only records a started activity, so the intent is read back here and the
        // next screen is built from it.
        Intent toLogin = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginWindowActivity.class.getName(), toLogin.getComponent().getClassName());
        // Signed in (a code sign-in makes the account), with two comic pages of quota on the
        // server, the same entry opens the comic list.
        TextSteps.signIn(toLogin, "13700003333");
        // The quota is set after sign-in because the user id comes from it; two matches the two
        // pages picked below.
        AccountHandlers.setQuota(UserManager.getInstance().getUserId(), "total_comic_translate_remain", 2);
        main.findViewById(R.id.my_comic).performClick();
        Intent toList = shadowOf(main).getNextStartedActivity();
        assertEquals(ComicListActivity.class.getName(), toList.getComponent().getClassName());
        ComicListActivity list = Robolectric.buildActivity(ComicListActivity.class, toList).setup().get();
        idle();
        list.findViewById(R.id.upload_image_button).performClick();
        // The recorded request is kept so that the result below can be delivered against the same
        // intent.
        ShadowActivity.IntentForResult pick = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());

        // The system picker returns two pictures.
        Intent picked = new Intent();
        // A ClipData with an empty label holds the first page and the second is added as an item,
        // as a multi-select pick returns them. The red and blue fills make the two files differ.
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(page("p1.jpg", Color.RED)));
        clip.addItem(new ClipData.Item(Uri.fromFile(page("p2.jpg", Color.BLUE))));
        picked.setClipData(clip);
        // Passing pick.intent lets Robolectric match the result to the request code the list used.
        shadowOf(list).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        Intent toUpload = PhotoTranslationTest.nextStarted(list);
        assertEquals(ComicUploadActivity.class.getName(), toUpload.getComponent().getClassName());

        ComicUploadActivity upload = Robolectric.buildActivity(ComicUploadActivity.class, toUpload).setup().get();
        idle();
        ((android.widget.EditText) upload.findViewById(R.id.comic_name_input)).setText("海边的猫");
        // Idles after the name is set, before translate is clicked.
        idle();
        upload.findViewById(R.id.translate_button_layout).performClick();
        // Upload, then the status polls (every 2 s) finish one page each.
        for (int i = 0; i < 40 && !shown(upload, R.id.comic_progress_title, "2/2"); i++) {
            idle();
            // Advances the main looper's virtual clock by one second, so a poll posted 2 s ahead
            // fires on every second pass. The 40 passes give about 40 s of virtual time, roughly
            // 20 polls, before the assertion gives up.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Real time for work on other threads, which the virtual clock doesn't move.
            Thread.sleep(100);
        }
        // On failure the message shows the progress text and what the server logged.
        assertTrue(textOf(upload, R.id.comic_progress_title) + " server saw " + StandInServer.log, shown(upload, R.id.comic_progress_title, "2/2"));

        // Back on Me, my comics lists the translated comic; its row opens the reader.
        main.findViewById(R.id.my_comic).performClick();
        Intent toListAgain = PhotoTranslationTest.nextStarted(main);
        assertEquals(ComicListActivity.class.getName(), toListAgain.getComponent().getClassName());
        ComicListActivity again = Robolectric.buildActivity(ComicListActivity.class, toListAgain).setup().get();
        // Requiring one laid-out child as well as one adapter item ensures getChildAt(0) below is
        // not null.
        PhotoTranslationTest.waitFor(() -> {
            RecyclerView rows = again.findViewById(R.id.comic_recycler_view);
            return rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1 && rows.getChildCount() == 1;
        });
        RecyclerView rows = again.findViewById(R.id.comic_recycler_view);
        rows.getChildAt(0).performClick();
        Intent toReader = PhotoTranslationTest.nextStarted(again);
        assertEquals(ComicReaderActivity.class.getName(), toReader.getComponent().getClassName());
        ComicReaderActivity reader = Robolectric.buildActivity(ComicReaderActivity.class, toReader).setup().get();
        PhotoTranslationTest.waitFor(() -> {
            RecyclerView pages = reader.findViewById(R.id.rv_comic_images);
            return pages.getAdapter() != null && pages.getAdapter().getItemCount() == 2;
        });
        // The reader's title must show the name entered on the upload screen.
        PhotoTranslationTest.waitFor(() -> shown(reader, R.id.tv_comic_name, "海边的猫"));

        // The row's menu exports the comic as a zip of its translated pages into Downloads.
        rows.getChildAt(0).performLongClick();
        // menuItem always looks in the most recently shown popup, so each click must come after
        // the popup holding its item has appeared.
        menuItem(R.id.item_comic_export).performClick();
        menuItem(R.id.file_zip).performClick();
        menuItem(R.id.use_bt).performClick();
        File zip = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ComicDownload/海边的猫.zip");
        // The latest toast text equals the exported file's path, which marks the export as done.
        PhotoTranslationTest.waitFor(() -> zip.getPath().equals(ShadowToast.getTextOfLatestToast()));
        try (ZipFile pages = new ZipFile(zip)) {
            // One zip entry per translated page.
            assertEquals(2, pages.size());
        }
        // As a PDF: one page a translated picture.
        rows.getChildAt(0).performLongClick();
        menuItem(R.id.item_comic_export).performClick();
        menuItem(R.id.file_pdf).performClick();
        menuItem(R.id.use_bt).performClick();
        // The PDF is written to the same ComicDownload folder as the zip.
        File pdf = new File(zip.getParentFile(), "海边的猫.pdf");
        PhotoTranslationTest.waitFor(() -> pdf.getPath().equals(ShadowToast.getTextOfLatestToast()));
        // ISO-8859-1 maps every byte to one char, so the binary JPEG data can't fail decoding and
        // the PDF keywords stay searchable as text.
        String document = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(document.startsWith("%PDF-"));
        // The page tree lists two page objects, 3 and 6, with a count of 2.
        assertTrue(document.contains("/Type /Pages /Kids [3 0 R 6 0 R ] /Count 2"));
        // Splitting on the filter name and subtracting one counts its occurrences: "aXbXc" splits
        // into 3 parts, which means 2 images. That gives one JPEG-encoded image per page.
        assertEquals(2, document.split("/Filter /DCTDecode").length - 1);

        // Deleted after the confirmation, the list is empty.
        rows.getChildAt(0).performLongClick();
        menuItem(R.id.item_comic_delete).performClick();
        // The deletion needs the confirmation dialog's positive button.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        PhotoTranslationTest.waitFor(() -> again.findViewById(R.id.ly_empty).getVisibility() == View.VISIBLE);
        // Once the empty view shows, the list view is hidden.
        assertEquals(View.GONE, rows.getVisibility());
    }

    // Returns null if the latest popup has no view with that id.
    private static View menuItem(int id) {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    // Five rounds of idling with a 50 ms sleep, so a result posted from a background thread after
    // one round is handled in a later one.
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    // Missing views give "(none)", so shown() and failure messages don't throw.
    private static String textOf(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        return view == null ? "(none)" : view.getText().toString();
    }

    // Substring match, e.g. "2/2" found inside a longer progress title.
    private static boolean shown(Activity activity, int id, String part) {
        return textOf(activity, id).contains(part);
    }

    // Writes a 120×160 JPEG at quality 90, filled with one solid colour, into the app's files
    // directory. The file is returned for a file Uri.
    private static File page(String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
