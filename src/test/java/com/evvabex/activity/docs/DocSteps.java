package com.evvabex.activity.docs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvabex.activity.AppStart;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.DocumentTranslateActivity;
import com.evvabex.activity.activity.LoginWindowActivity;
import com.evvabex.activity.main.MainActivity;
import com.evvabex.activity.text.TextSteps;
import com.evvabex.activity.model.UserInfo;
import com.evvabex.activity.utils.UserManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import android.app.AlertDialog;
import android.net.Uri;

/**
 * Test support (not a test): the steps a user takes for documents, shared by the document tests.
 */
public final class DocSteps {
    private DocSteps() {
    }

    /** The program started as a user starts it, signed in as the given user. */
    public static MainActivity startSignedIn(String userId) {
        MainActivity main = AppStart.launch();
        UserInfo user = new UserInfo();
        user.setId(userId);
        UserManager.getInstance().setUserInfo(user);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return main;
    }

    /**
     * The program started as a user starts it, signed in on the sign-in screen (Me, the name) with
     * the code sent to the phone, so the stand-in keeps an account (and its quotas) for this number.
     */
    public static MainActivity startWithAccount(String phone) {
        MainActivity main = AppStart.launch();
        main.findViewById(R.id.main_user_tv).performClick();
        AppStart.idle();
        main.findViewById(R.id.user_center_name).performClick();
        AppStart.idle();
        TextSteps.signIn(nextStarted(main, LoginWindowActivity.class), phone);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return main;
    }

    /** Signs the user out again, so the next test of the run starts as a visitor. */
    public static void signOut() {
        UserManager.getInstance().logout();
    }

    /**
     * The launcher's "file" shortcut as res/xml/shortcuts declares it: its activity opens the main
     * screen with "file", which opens the document page.
     */
    static DocumentTranslateActivity openDocumentPage() throws Exception {
        String android = "http://schemas.android.com/apk/res/android";
        XmlResourceParser xml = RuntimeEnvironment.getApplication().getResources().getXml(R.xml.shortcuts);
        String target = null;
        boolean file = false;
        for (int e = xml.next(); e != XmlResourceParser.END_DOCUMENT; e = xml.next()) {
            if (e == XmlResourceParser.START_TAG && "shortcut".equals(xml.getName())) {
                file = "file".equals(xml.getAttributeValue(android, "shortcutId"));
            } else if (e == XmlResourceParser.START_TAG && "intent".equals(xml.getName()) && file) {
                target = xml.getAttributeValue(android, "targetClass");
            }
        }
        Activity shortcut = Robolectric.buildActivity(Class.forName(target).asSubclass(Activity.class),
                new Intent(Intent.ACTION_VIEW)).setup().get();
        Intent toMain = shadowOf(shortcut).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        AppStart.idle();
        Intent toDocs = nextStarted(main, DocumentTranslateActivity.class);
        DocumentTranslateActivity page = Robolectric.buildActivity(DocumentTranslateActivity.class, toDocs).setup().get();
        AppStart.idle();
        return page;
    }

    /** Picks the document with the system picker and confirms the translation in the setting window. */
    static void pickAndTranslate(DocumentTranslateActivity page, Uri document) {
        pick(page, document);
        confirmTranslation();
    }

    /** Picks the document with the system picker; the document page then shows its setting window. */
    static void pick(DocumentTranslateActivity page, Uri document) {
        page.findViewById(R.id.select_file).performClick();
        Intent picker = shadowOf(page).getNextStartedActivityForResult().intent;
        shadowOf(page).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
    }

    /** Confirms the translation in the setting window that the document page showed. */
    static void confirmTranslation() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        window.getContentView().findViewById(R.id.to_translate).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.findViewById(R.id.positive_button).performClick();
        AppStart.idle();
    }

    public static Intent nextStarted(Activity from, Class<?> expected) {
        waitFor(() -> {
            Intent peek = shadowOf(from).peekNextStartedActivity();
            return peek != null && peek.getComponent() != null && expected.getName().equals(peek.getComponent().getClassName());
        });
        return shadowOf(from).getNextStartedActivity();
    }

    /** Runs the app (looper, network) until the condition holds, at most 20 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; the server saw " + standin.StandInServer.log);
            }
            AppStart.idle();
        }
    }

    /** Lays the list out so its rows exist, and returns the text of a row's view. */
    static String rowText(RecyclerView list, int row, int viewId) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return ((TextView) list.getChildAt(row).findViewById(viewId)).getText().toString();
    }
}
