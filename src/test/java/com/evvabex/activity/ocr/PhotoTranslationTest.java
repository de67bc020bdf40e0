/*
 * Covers photo translation under Robolectric: a camera shot is translated and shown beside its
 * recognised text, then corrected and translated again. A picture picked from the album is
 * translated, copied, saved under Pictures and shared. ShotCamera makes focusing succeed at once
 * and delivers the static frame as the JPEG. ParcelledStarts sends every started intent through a
 * Parcel first, so extras that cannot be parcelled fail here. page() draws text as a grid of black
 * cells that OcrHandlers reads back, so the recognised text is known in advance. The Album
 * provider answers media store queries from a static list of files, and nextStarted and waitFor
 * poll the main looper while background work completes.
 */
package com.evvabex.activity.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.evvabex.activity.AppStart;
import com.evvabex.activity.R;
import com.evvabex.activity.main.MainActivity;
import com.evvabex.activity.ocr.activity.OCRContrastActivity;
import com.evvabex.activity.ocr.activity.OCREditActivity;
import com.evvabex.activity.ocr.activity.PhotoActivity;
import com.evvabex.activity.ocr.activity.PictureSelectActivity;
import com.evvabex.activity.ocr.activity.PictureTranExportActivity;
import com.evvabex.activity.ocr.activity.PictureTranslationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import standin.OcrHandlers;
import standin.StandInServer;

/** A photo taken with the camera, or a picture from the album, is translated; its text is read side by side or copied. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhotoTranslationTest.ShotCamera.class, PhotoTranslationTest.ParcelledStarts.class})
public class PhotoTranslationTest {

    /** The camera: focuses at once and delivers the frame the test gives it. */
    @Implements(Camera.class)
    public static class ShotCamera extends ShadowCamera {
        /**
         * Static, so the test sets it before pressing the shutter and every shadowed camera
         * delivers the same bytes.
         */
        static byte[] frame;
        /**
         * The real Camera being shadowed, handed back to the callbacks as the camera they expect.
         */
        @RealObject
        Camera camera;

        /**
         * Reports focus success synchronously, so the capture that follows a focus request runs
         * inside the same click.
         */
        @Implementation
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            callback.onAutoFocus(true, camera);
        }

        /**
         * The shutter and raw callbacks are never called; only the jpeg callback gets frame,
         * synchronously, as if the shot were already compressed.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            jpeg.onPictureTaken(frame, camera);
        }
    }

    /** Starts hand the new activity a parcelled copy of the intent, as the system does. */
    @Implements(android.app.Instrumentation.class)
    public static class ParcelledStarts extends org.robolectric.shadows.ShadowInstrumentation {
        /**
         * The intent is written into a Parcel, read back as a new Intent and passed on, so the
         * started intent that is recorded is the parcelled copy. Anything in its extras that
         * cannot be written fails at this point.
         */
        @Implementation
        protected android.app.Instrumentation.ActivityResult execStartActivity(android.content.Context who, android.os.IBinder contextThread,
                android.os.IBinder token, Activity target, Intent intent, int requestCode, android.os.Bundle options) {
            android.os.Parcel parcel = android.os.Parcel.obtain();
            intent.writeToParcel(parcel, 0);
            // Writing leaves the position at the end of the data, so it is rewound before the copy
            // is read.
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            // The copy is complete once created, so the parcel is returned to the pool before the
            // start goes on.
            parcel.recycle();
            return super.execStartActivity(who, contextThread, token, target, copy, requestCode, options);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Granted before every test, so opening the camera screen never leaves a runtime
        // permission request pending.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** From the program's start: the daily page's camera button opens the camera screen. */
    static PhotoActivity openCamera() {
        MainActivity main = AppStart.launch();
        AppStart.tapTab(main, R.string.tabbar_daily_translation);
        main.findViewById(R.id.photo_but).performClick();
        // The camera screen is started for a result, so its intent is taken from the for-result
        // queue.
        ShadowActivity.IntentForResult toPhoto = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PhotoActivity.class.getName(), toPhoto.intent.getComponent().getClassName());
        // The same start is also recorded in the plain started queue; popping it here keeps a
        // later nextStarted(main) from returning the camera intent.
        shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(PhotoActivity.class, toPhoto.intent).setup().get();
    }

    @Test
    public void photoIsTranslatedAndShownBesideItsText() throws Exception {
        // Two lines, so the contrast page has to show a separate translated line for each.
        ShotCamera.frame = page("你好，相机\n第二行");
        android.hardware.SensorManager sensors = (android.hardware.SensorManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.SENSOR_SERVICE);
        android.hardware.Sensor accelerometer = org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER);
        // Registers an accelerometer so the camera screen has a sensor to listen to for the
        // phone's orientation.
        shadowOf(sensors).addSensor(accelerometer);
        PhotoActivity photo = openCamera();
        // The phone is held in landscape, the way the page lies, so the shot is kept as taken.
        shadowOf(sensors).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{9.8f, 0f, 0f}).build());

        // The shadowed camera focuses and captures inside this click, so the translation screen's
        // start is recorded once the looper runs.
        photo.findViewById(R.id.shutter_button).performClick();
        Intent toTranslation = nextStarted(photo);
        assertEquals(PictureTranslationActivity.class.getName(), toTranslation.getComponent().getClassName());

        PictureTranslationActivity translation = Robolectric.buildActivity(PictureTranslationActivity.class, toTranslation).setup().get();
        // The action bar only shows once the OCR and translation answers have arrived, so it marks
        // the result as ready.
        waitFor(() -> translation.findViewById(R.id.trans_action_bar).getVisibility() == View.VISIBLE);

        translation.findViewById(R.id.to_contrast).performClick();
        Intent toContrast = nextStarted(translation);
        OCRContrastActivity contrast = Robolectric.buildActivity(OCRContrastActivity.class, toContrast).setup().get();
        // Lets the view pager create its first page before its child is read.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = contrast.findViewById(R.id.contrast_viewpager);
        // Child 0 is the pager's first page, which holds the contrast text.
        TextView content = pager.getChildAt(0).findViewById(R.id.content_tv);
        String shown = content.getText().toString();
        assertTrue(shown, shown.contains("你好，相机"));
        // The translated lines are expected as the recognised text prefixed with "[en] ", one per
        // line, so both lines are checked.
        assertTrue(shown, shown.contains("[en] 你好，相机"));
        assertTrue(shown, shown.contains("[en] 第二行"));

        // The recognised text is corrected and translated again.
        contrast.findViewById(R.id.edit_button).performClick();
        ShadowActivity.IntentForResult toEdit = shadowOf(contrast).getNextStartedActivityForResult();
        OCREditActivity edit = Robolectric.buildActivity(OCREditActivity.class, toEdit.intent).setup().get();
        ((EditText) edit.findViewById(R.id.content_edit)).setText("你好，照相机");
        edit.findViewById(R.id.titlebar_done).performClick();
        waitFor(edit::isFinishing);
        // Robolectric does not pass results between screens built by hand, so the edit screen's
        // result code and intent are fed back to the contrast screen directly.
        shadowOf(contrast).receiveResult(toEdit.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // The content view is looked up again after the result, since the page may have been
        // rebuilt with the retranslated text.
        String edited = ((TextView) pager.getChildAt(0).findViewById(R.id.content_tv)).getText().toString();
        assertTrue(edited, edited.contains("[en] 你好，照相机"));
    }

    /** The album: a picture put in the media store, picked there, translated, then its text copied on the export page. */
    @Test
    public void albumPictureIsTranslatedAndItsTextCopied() throws Exception {
        // The picture is kept in app storage under album/, and its name note.jpg is where the
        // saved and shared file names below begin.
        File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "album/note.jpg");
        picture.getParentFile().mkdirs();
        java.nio.file.Files.write(picture.toPath(), page("菜单：牛肉面"));
        // Album.pictures is static, so the provider that Robolectric creates next sees this file.
        Album.pictures.add(picture);
        // Registers Album under the media store's authority, so the album screen's image queries
        // reach it.
        Robolectric.setupContentProvider(Album.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PhotoActivity photo = openCamera();

        photo.findViewById(R.id.picture_select_button).performClick();
        Intent toAlbum = shadowOf(photo).getNextStartedActivityForResult().intent;
        PictureSelectActivity album = Robolectric.buildActivity(PictureSelectActivity.class, toAlbum).setup().get();
        RecyclerView grid = album.findViewById(R.id.pictures_list);
        // The grid fills after a query, so the test waits for the one picture's cell before
        // selecting it.
        waitFor(() -> grid.getChildCount() == 1);
        grid.getChildAt(0).findViewById(R.id.picture_selected_click).performClick();
        // Finishing the selection starts the translation screen from the album screen, which is
        // why nextStarted is called on album.
        album.findViewById(R.id.select_finish).performClick();

        PictureTranslationActivity translation = Robolectric.buildActivity(PictureTranslationActivity.class, nextStarted(album)).setup().get();
        waitFor(() -> translation.findViewById(R.id.trans_action_bar).getVisibility() == View.VISIBLE);
        translation.findViewById(R.id.export_button).performClick();
        PictureTranExportActivity export = Robolectric.buildActivity(PictureTranExportActivity.class, nextStarted(translation)).setup().get();
        export.findViewById(R.id.ocr_menu_copy_text).performClick();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The copied text must include the translated line, not only the recognised one.
        assertTrue(copied, copied.contains("[en] 菜单：牛肉面"));

        // Saved to the gallery: the page is written under Pictures and handed to the media scanner.
        File pictures = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // As on a phone, Pictures lies under the external storage root (which the file provider shares).
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());
        export.findViewById(R.id.ocr_menu_download).performClick();
        // The saved file is found through the media scanner broadcast; get() fails the test if no
        // such broadcast was sent.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).findFirst().get();
        File saved = new File(scan.getData().getPath());
        assertEquals(pictures, saved.getParentFile());
        // The name has to begin with the source picture's name followed by _translation, and the
        // file must not be empty.
        assertTrue(saved.getName(), saved.getName().startsWith("note_translation") && saved.length() > 0);
        // The toast must name the Pictures directory, so the user sees where the page went.
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), org.robolectric.shadows.ShadowToast.getTextOfLatestToast().contains(pictures.getPath()));

        // Shared: the share sheet gets the saved page.
        export.findViewById(R.id.ocr_menu_share).performClick();
        // The share sheet is a chooser whose EXTRA_INTENT holds the ACTION_SEND intent, and the
        // stream URI must name the saved page.
        Intent chooser = shadowOf(export).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(stream.toString(), stream.getLastPathSegment().startsWith("note_translation"));
    }

    /** The media store's images: the pictures the test puts there. */
    public static class Album extends ContentProvider {
        /**
         * Static and filled by the test before any query; the provider itself never adds to it or
         * removes from it.
         */
        static final java.util.List<File> pictures = new java.util.ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // With no projection, a default set of image columns is returned, each of which the
            // switch below knows how to fill.
            String[] columns = projection != null ? projection : new String[]{MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.WIDTH,
                    MediaStore.Images.Media.HEIGHT, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.MIME_TYPE};
            MatrixCursor cursor = new MatrixCursor(columns);
            for (File picture : pictures) {
                android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
                // Only the bounds are decoded, filling outWidth and outHeight without loading the
                // pixels.
                bounds.inJustDecodeBounds = true;
                android.graphics.BitmapFactory.decodeFile(picture.getPath(), bounds);
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    switch (columns[i]) {
                        case MediaStore.Images.Media.DISPLAY_NAME: row[i] = picture.getName(); break;
                        case MediaStore.Images.Media.DATA: row[i] = picture.getPath(); break;
                        case MediaStore.Images.Media.SIZE: row[i] = picture.length(); break;
                        case MediaStore.Images.Media.WIDTH: row[i] = bounds.outWidth; break;
                        case MediaStore.Images.Media.HEIGHT: row[i] = bounds.outHeight; break;
                        // DATE_ADDED is in seconds, so the file's millisecond time is divided by
                        // 1000, for example 5,500 ms becomes 5.
                        case MediaStore.Images.Media.DATE_ADDED: row[i] = picture.lastModified() / 1000; break;
                        case MediaStore.Images.Media.MIME_TYPE: row[i] = "image/jpeg"; break;
                        // Columns the switch does not know are returned as null.
                        default: row[i] = null;
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The provider is read-only: insert returns null and delete and update report 0 rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** A white page carrying the text as the strip of cells the OCR stand-in reads. */
    public static byte[] page(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int cell = OcrHandlers.CELL;
        // Each row of the bitmap holds BYTES_PER_ROW bytes, each byte taking 8 cells of cell
        // pixels; the height is a fixed 240 pixels.
        Bitmap bitmap = Bitmap.createBitmap(cell * 8 * OcrHandlers.BYTES_PER_ROW, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int i = 0; i < bytes.length; i++) {
            for (int bit = 0; bit < 8; bit++) {
                // Bits are read from the most significant end, so bit 0 is the byte's top bit, and
                // a 1 bit becomes a black cell.
                if ((bytes[i] >> (7 - bit) & 1) == 1) {
                    // Byte i goes in column i % BYTES_PER_ROW and row i / BYTES_PER_ROW. For
                    // example, with 4 bytes per row and a 3-pixel cell, byte 5 bit 2 lands at x0 =
                    // (1*8+2)*3 = 30 and y0 = 1*3 = 3.
                    int x0 = (i % OcrHandlers.BYTES_PER_ROW * 8 + bit) * cell;
                    int y0 = i / OcrHandlers.BYTES_PER_ROW * cell;
                    for (int x = x0; x < x0 + cell; x++) {
                        for (int y = y0; y < y0 + cell; y++) {
                            bitmap.setPixel(x, y, Color.BLACK);
                        }
                    }
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100 is the least lossy JPEG setting, which keeps the black and white cells
        // distinct for the reader.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    // Up to 200 rounds of about 50 ms, so roughly ten seconds. Each round first runs the main
    // looper's pending work, so starts posted by background replies are recorded, and then checks
    // for a start. If none appears, it throws AssertionError.
    public static Intent nextStarted(Activity activity) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no activity started");
    }

    // Lets waitFor take a lambda or a method reference such as edit::isFinishing.
    public interface Condition {
        boolean holds();
    }

    // Polls with the same schedule as nextStarted. On a timeout, the message carries
    // StandInServer.log, showing which requests reached the server.
    public static void waitFor(Condition condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out; server saw " + StandInServer.log);
    }
}
