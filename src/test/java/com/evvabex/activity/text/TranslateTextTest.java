/*
 * Robolectric tests drive MainActivity's daily page end to end through TextSteps: typing, sending,
 * the language picker popup, a row's long-press menu and its actions, and a model the server
 * refuses after the VIP mark is removed. Each step idles and then polls with waitFor, because
 * translations arrive asynchronously. Rows are read by position, with the newest at 0. Popups are
 * taken as the application's latest popup window, so the menu is reopened before every action. The
 * @After signOut resets the static session so the signed-in test does not leak into the other.
 */
package com.evvabex.activity.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.evvabex.activity.AppStart;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.SplashModeActivity;
import com.evvabex.activity.main.MainActivity;
import com.evvabex.activity.main.popwindow.TranslationSettingWindow;
import com.evvabex.activity.main.view.DialogueVerticalView;
import com.evvabex.activity.utils.LanguageManager;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AccountHandlers;

/**
 * On the daily page a typed sentence shows suggestions while typing and, sent, its translation in the list
 * (a single word the dictionary holds, with its dictionary card above);
 * the language buttons pick the pair the next translation takes; a row's long-press menu copies the translation,
 * puts the original back in the input, shares it, opens it full screen (translated there again) and deletes the row.
 * A model the server refuses (the premium model once the user is no longer VIP) shows its explanation above the row.
 */
@RunWith(RobolectricTestRunner.class)
public class TranslateTextTest {
    /**
     * The account id is u86 followed by the phone 13900000006 that the second test signs in with;
     * the VIP mark is added and removed under this id.
     */
    private static final String USER = "u8613900000006";

    /**
     * Runs after both tests, including the one that never signs in, because the session and the
     * VIP set are static and outlive one test's application.
     */
    @After
    public void signOut() throws Exception {
        TextSteps.signOut(USER);
    }

    @Test
    public void typedSentenceShowsSuggestionsAndIsTranslatedIntoTheList() {
        MainActivity main = AppStart.launch();
        DialogueVerticalView daily = TextSteps.dailyPage(main);
        EditText input = daily.findViewById(R.id.edit_text);
        input.requestFocus();
        input.setText("hel");
        AppStart.idle();
        RecyclerView suggestions = daily.findViewById(R.id.dialogue_input_association_list);
        // Polls until row 0 of the suggestion list shows "hello" for the prefix "hel". rowTexts
        // lays the list out on every check, so a row bound late is still seen.
        TextSteps.waitFor(() -> TextSteps.rowTexts(suggestions, 0).contains("hello"));

        // a single dictionary word: its card (the dictionary's senses) shows above its translation
        input.setText("apple");
        daily.findViewById(R.id.send_but).performClick();
        AppStart.idle();
        RecyclerView list = daily.findViewById(R.id.main_recyclerview);
        // The translation row is matched by "] apple", the text after the bracketed language tag,
        // at position 1 below the card.
        TextSteps.waitFor(() -> String.join("|", TextSteps.rowTexts(list, 1)).contains("] apple"));
        assertTrue(TextSteps.rowTexts(list, 0).toString(), String.join("|", TextSteps.rowTexts(list, 0)).contains("苹果树"));

        input.setText("good morning");
        daily.findViewById(R.id.send_but).performClick();
        AppStart.idle();
        // The new sentence takes row 0, which pushes the apple card and the apple translation down
        // to rows 1 and 2.
        TextSteps.waitFor(() -> String.join("|", TextSteps.rowTexts(list, 0)).contains("] good morning"));
        assertTrue(TextSteps.rowTexts(list, 0).toString(), TextSteps.rowTexts(list, 0).contains("good morning"));

        // the language buttons: pick Japanese as the target; the next sentence is translated into it
        daily.findViewById(R.id.lang_container).performClick();
        AppStart.idle();
        View picker = latestPopup().getContentView();
        picker.findViewById(R.id.target).performClick();
        RecyclerView languages = picker.findViewById(R.id.all_language_recycler);
        // The display name comes from LanguageManager rather than being hard-coded, so the row
        // match follows whatever name the list shows for "ja".
        String japanese = LanguageManager.getInstance().getLanguageByCode("ja").getLanguage_name();
        // Rows are checked one position at a time. A row not bound after layout gives an empty
        // list and is passed over.
        for (int i = 0; i < languages.getAdapter().getItemCount(); i++) {
            if (TextSteps.rowTexts(languages, i).contains(japanese)) {
                languages.findViewHolderForAdapterPosition(i).itemView.performClick();
                break;
            }
        }
        picker.findViewById(R.id.confirm).performClick();
        AppStart.idle();
        input.setText("谢谢你");
        daily.findViewById(R.id.send_but).performClick();
        AppStart.idle();
        // The expected translation is the target code in brackets followed by the text.
        String translation = "[ja] 谢谢你";
        TextSteps.waitFor(() -> TextSteps.rowTexts(list, 0).contains(translation));

        // long-press menu: copy the translation, edit the original, full screen, delete
        longPressMenu(list, 0).findViewById(R.id.item_pop_copy_trans).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(translation, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        longPressMenu(list, 0).findViewById(R.id.item_pop_edit_original).performClick();
        assertEquals("谢谢你", input.getText().toString());

        longPressMenu(list, 0).findViewById(R.id.item_pop_share).performClick();
        latestPopup().getContentView().findViewById(R.id.share_more).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The more button starts a chooser; the wrapped intent's text is the original, a newline,
        // then the translation.
        assertEquals("谢谢你\n" + translation, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        longPressMenu(list, 0).findViewById(R.id.item_pop_splash_mode).performClick();
        SplashModeActivity full = Robolectric.buildActivity(SplashModeActivity.class,
                TextSteps.nextStarted(main, SplashModeActivity.class)).setup().get();
        AppStart.idle();
        assertTrue(TextSteps.texts(full.getWindow().getDecorView()).containsAll(Arrays.asList("谢谢你", translation)));

        // Before the delete the list is [谢谢你, good morning, apple card, apple translation];
        // afterwards it is one shorter and good morning is at 0.
        int rows = list.getAdapter().getItemCount();
        longPressMenu(list, 0).findViewById(R.id.item_pop_delete).performClick();
        AppStart.idle();
        assertEquals(rows - 1, list.getAdapter().getItemCount());
        assertTrue(TextSteps.rowTexts(list, 0).contains("good morning"));

        // a row whose place has moved since it was shown acts on itself: 删除 on "apple" takes that row off the list
        longPressMenu(list, 2).findViewById(R.id.item_pop_delete).performClick();
        // The list was [good morning, card, apple translation], so position 2 is the apple
        // translation. Afterwards the count is rows - 2 and no row at 2 shows it.
        AppStart.idle();
        assertTrue(TextSteps.rowTexts(list, 2).toString(), list.getAdapter().getItemCount() == rows - 2
                && !String.join("|", TextSteps.rowTexts(list, 2)).contains("] apple"));
    }

    @Test
    public void premiumModelRefusedOnceNoLongerVipShowsItsExplanation() {
        // The user is VIP at sign-in so the premium model can be picked; removing the mark before
        // sending is what makes the server refuse it.
        AccountHandlers.vipUsers.add(USER);
        MainActivity main = TextSteps.launchSignedIn("13900000006");

        // the daily page's model button: pick the premium model (VIP only)
        DialogueVerticalView daily = TextSteps.dailyPage(main);
        daily.findViewById(R.id.ic_model).performClick();
        TranslationSettingWindow settings = Robolectric.buildActivity(TranslationSettingWindow.class,
                TextSteps.nextStarted(main, TranslationSettingWindow.class)).setup().get();
        AppStart.idle();
        // tapRow is retried inside waitFor until the settings list shows a row with Premium LLM,
        // and it taps that row once when found.
        TextSteps.waitFor(() -> TextSteps.tapRow(settings.getWindow().getDecorView(), "Premium LLM"));
        settings.findViewById(R.id.translation_setting_confirm).performClick();
        AppStart.idle();

        // the VIP has lapsed: the server refuses the model and the row above the sentence says why
        AccountHandlers.vipUsers.remove(USER);
        ((EditText) daily.findViewById(R.id.edit_text)).setText("see you later");
        daily.findViewById(R.id.send_but).performClick();
        AppStart.idle();
        RecyclerView list = daily.findViewById(R.id.main_recyclerview);
        // The explanation takes row 0, and the sentence's own row sits below it at 1.
        TextSteps.waitFor(() -> TextSteps.rowTexts(list, 0).contains("现在翻译使用的是大模型，此选项仅会员可用；请登录会员账号或更改翻译选项设置"));
        assertTrue(TextSteps.rowTexts(list, 1).toString(), TextSteps.rowTexts(list, 1).contains("see you later"));
    }

    /**
     * Popups are read from the application's shadow, so the most recent popup of any activity is
     * returned.
     */
    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * rowTexts is called only for its layout, so the holder at the position exists. The long-press
     * goes to the row's right layout, and a position still unbound throws NullPointerException.
     */
    private static View longPressMenu(RecyclerView list, int position) {
        TextSteps.rowTexts(list, position);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.main_recyclerview_right_layout).performLongClick();
        AppStart.idle();
        return latestPopup().getContentView();
    }
}
