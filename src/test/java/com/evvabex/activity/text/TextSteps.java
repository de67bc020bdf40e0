/*
 * Shared steps for the text tests drive the app through Robolectric: they open the daily page from
 * MainActivity's tab, sign in through LoginWindowActivity with the code AccountHandlers records,
 * and find, lay out and tap rows by the text they show. Lists are laid out by hand at 1080 by 1920
 * before a row is looked up, so that findViewHolderForAdapterPosition has bound holders to return.
 * waitFor, which calls AppStart.idle between checks, is how every step waits on asynchronous work.
 * signOut undoes the static session state these steps leave behind, so each test's @After calls
 * it.
 */
package com.evvabex.activity.text;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvabex.activity.AppStart;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.LoginWindowActivity;
import com.evvabex.activity.main.MainActivity;
import com.evvabex.activity.main.view.DialogueVerticalView;
import com.evvabex.activity.utils.AppSession;
import com.evvabex.activity.utils.UserManager;
import com.evvabex.activity.view.MainViewpager;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.AccountHandlers;

/** Test support for the text translation tests (not a test): the daily page and the rows it shows. */
public final class TextSteps {
    /**
     * Only static helpers are offered; the private constructor keeps instances from being made.
     */
    private TextSteps() {
    }

    /** The daily translation page of the main screen, opened with its bottom tab. */
    public static DialogueVerticalView dailyPage(MainActivity main) {
        // The tab is tapped before the scan. The scan checks only the pager's direct children and
        // matches them by type, so the result does not depend on the index the page sits at.
        AppStart.tapTab(main, R.string.tabbar_daily_translation);
        MainViewpager pager = main.findViewById(R.id.main_viewpager);
        for (int c = 0; c < pager.getChildCount(); c++) {
            if (pager.getChildAt(c) instanceof DialogueVerticalView) {
                return (DialogueVerticalView) pager.getChildAt(c);
            }
        }
        // Reached when no direct child is a DialogueVerticalView; the test fails here instead of
        // getting null.
        throw new AssertionError("no daily page in the pager");
    }

    /**
     * Signs out, takes the user's VIP mark away and leaves the translation session as a fresh install has it (it
     * outlives one test's application): no style or glossary picked and no text model (a sign-in or a pick sets one).
     */
    static void signOut(String user) throws Exception {
        // Logging out comes first, then the VIP mark is dropped under the account id, so a later
        // test that signs the same user in starts without VIP.
        UserManager.getInstance().logout();
        AccountHandlers.vipUsers.remove(user);
        AppSession.getInstance().clearSelectedState();
        AppSession.getInstance().clearData();
        // The private textAiModel field is written to null through reflection. A renamed field
        // makes getDeclaredField throw NoSuchFieldException, which signOut passes on to the test.
        Field model = AppSession.class.getDeclaredField("textAiModel");
        model.setAccessible(true);
        model.set(AppSession.getInstance(), null);
    }

    /**
     * Checks the condition up to 40 times and calls AppStart.idle after each false check, then
     * checks once more and throws if it is still false. A condition that is true at once never
     * idles. The condition may act itself (tapRow taps), so it runs at most 41 times and stops as
     * soon as it returns true.
     */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 40 && !condition.getAsBoolean(); i++) {
            AppStart.idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not reached");
        }
    }

    /** The texts of every TextView in a view tree. */
    static List<String> texts(View view) {
        // Depth-first in child order: a view's own text comes before its children's. For example,
        // a row holding a TextView and then a group of two TextViews gives three entries in that
        // order. EditTexts count because they are TextViews, and visibility is not checked.
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** Lays the list out and returns the texts of the row at the position. */
    static List<String> rowTexts(RecyclerView list, int position) {
        // A position that is off screen or past the end has no holder after layout and gives an
        // empty list rather than failing, which lets waitFor keep polling.
        layOut(list);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? new ArrayList<>() : texts(holder.itemView);
    }

    /** Lays a view tree out on a phone-sized screen. */
    static void layOut(View view) {
        // EXACTLY specs fix the size at 1080 by 1920 whatever the layout params ask, so a list
        // binds as many rows as fit in that height.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** Taps a row, of any list shown in the view tree, that shows the text; false when no row shows it. */
    static boolean tapRow(View root, String text) {
        // The whole tree is laid out once before the search, so nested lists have bound rows to
        // match.
        layOut(root);
        return tapRowIn(root, text);
    }

    /**
     * Children are searched before the view itself, and a true result stops every enclosing loop.
     * Only the first match in child order is clicked, and at most one click is made per call.
     */
    private static boolean tapRowIn(View view, String text) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (tapRowIn(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        // the innermost list's row (a pager's page is a row of the pager's own list)
        if (view.getParent() instanceof RecyclerView && texts(view).contains(text)) {
            view.performClick();
            AppStart.idle();
            return true;
        }
        return false;
    }

    /** Starts the app and signs in from the Me page's name (a first sign-in makes the account). */
    static MainActivity launchSignedIn(String phone) {
        // The Me tab (main_user_tv) and then the name open the login screen; nextStarted asserts
        // that this is what started, and signIn completes it. No activity result is delivered back
        // to main here.
        MainActivity main = AppStart.launch();
        main.findViewById(R.id.main_user_tv).performClick();
        AppStart.idle();
        main.findViewById(R.id.user_center_name).performClick();
        signIn(nextStarted(main, LoginWindowActivity.class), phone);
        AppStart.idle();
        return main;
    }

    /** Signs in on the login screen the given intent opened, with the code sent to the phone (a code sign-in makes the account). */
    public static void signIn(Intent loginIntent, String phone) {
        LoginWindowActivity login = Robolectric.buildActivity(LoginWindowActivity.class, loginIntent).setup().get();
        ((EditText) login.findViewById(R.id.phone_input).findViewById(R.id.editText)).setText(phone);
        login.findViewById(R.id.code_input).findViewById(R.id.phoneCodeLayout).performClick();
        // The idle after the code tap comes before codeSentTo, so the code request has been
        // handled; the code is looked up under the phone with the "+86 " prefix.
        AppStart.idle();
        ((EditText) login.findViewById(R.id.code_input).findViewById(R.id.editText)).setText(AccountHandlers.codeSentTo("+86 " + phone));
        // The privacy box is ticked before the login tap. A finishing login screen is the only
        // sign of success that this step waits for.
        login.findViewById(R.id.privacy_check).performClick();
        login.findViewById(R.id.login_code_button).performClick();
        AppStart.idle();
        waitFor(login::isFinishing);
    }

    /** The activity the given one started last, of the given class (asserted). */
    static Intent nextStarted(Activity from, Class<?> type) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each start can be
        // checked once. A null intent, an intent without a component, or one for another class
        // throws AssertionError, which names what did start.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || next.getComponent() == null || !next.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + next);
        }
        return next;
    }
}
