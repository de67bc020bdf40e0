/*
 * Robolectric tests walk the style features. They sign in from the my-style entry on Me, then
 * create two styles through EditStyleActivity, the model picker and CreateStyleActivity. Next they
 * pick a model, a style and a glossary in TranslationSettingWindow, translate on the daily page,
 * and restyle a row. Each screen is built by hand from the intent its caller started, and results
 * are passed back with receiveResult where a screen waits for one. createStyle and tryStyle are
 * shared by the style list and the row editor. The request sent is checked in StandInServer.log,
 * which is read under the class lock.
 */
package com.evvabex.activity.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.evvabex.activity.AppStart;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.CreateStyleActivity;
import com.evvabex.activity.activity.EditStyleActivity;
import com.evvabex.activity.activity.LoginWindowActivity;
import com.evvabex.activity.activity.TranslationStyleActivity;
import com.evvabex.activity.main.MainActivity;
import com.evvabex.activity.main.view.DialogueVerticalView;
import com.evvabex.activity.main.popwindow.TranslationSettingWindow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.AccountHandlers;
import standin.StandInServer;

/**
 * Me, my style: after signing in (a VIP), the styles screen; creating a style tries its prompt on a text, then saves
 * its name, emoji and prompt into the list. On the daily page a style picked in the translation settings window (of two
 * made, not the one saved last), the LLM and a glossary go with the next translation; the row's style editor tries another
 * style on it and uses it once.
 */
@RunWith(RobolectricTestRunner.class)
public class TranslationStyleTest {
    /**
     * The account id is u86 followed by the phone 13900000004 used at sign-in; the VIP mark is set
     * and removed under it.
     */
    private static final String USER = "u8613900000004";

    /** The sign-in, the VIP mark and the picked model, style and glossary outlive the test in static state: undo them. */
    @After
    public void signOut() throws Exception {
        TextSteps.signOut(USER);
    }

    @Test
    public void myStyleAfterSignInTriesAndSavesANewStyleThatTheListShows() {
        // Marked VIP before launch, keyed by the account id that this sign-in produces.
        AccountHandlers.vipUsers.add(USER);
        MainActivity main = AppStart.launch();
        main.findViewById(R.id.main_user_tv).performClick();
        AppStart.idle();
        main.findViewById(R.id.my_style).performClick();
        AppStart.idle();
        // Tapping my style while signed out starts the login screen. Because that screen was built
        // separately, its OK result is delivered to main by hand, and main then starts the styles
        // screen.
        Intent loginIntent = TextSteps.nextStarted(main, LoginWindowActivity.class);
        TextSteps.signIn(loginIntent, "13900000004");
        shadowOf(main).receiveResult(loginIntent, Activity.RESULT_OK, null);
        AppStart.idle();

        // The controller is kept so the screen can be paused and resumed between creations.
        ActivityController<TranslationStyleActivity> stylesScreen = Robolectric.buildActivity(TranslationStyleActivity.class,
                TextSteps.nextStarted(main, TranslationStyleActivity.class)).setup();
        TranslationStyleActivity styles = stylesScreen.get();
        AppStart.idle();
        String emoji = createStyle(styles, "Translate like a pirate", "海盗腔");
        // a second style: saving it makes it the saved one, so the first is not
        stylesScreen.pause().resume();
        AppStart.idle();
        createStyle(styles, "Translate like a sailor", "水手腔");

        // back on the styles screen, the list holds the saved style
        stylesScreen.pause().resume();
        AppStart.idle();
        View list = styles.findViewById(R.id.fragment_container);
        // Layout is redone inside the poll so rows bound after the reload are read. Both names
        // must show before the first style's emoji is checked.
        TextSteps.waitFor(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            return TextSteps.texts(list).contains("海盗腔") && TextSteps.texts(list).contains("水手腔");
        });
        assertTrue(TextSteps.texts(list).toString(), TextSteps.texts(list).contains(emoji));

        // the daily page's style button: pick the LLM, the first style (not the saved one) and the medical glossary, then
        // translate
        DialogueVerticalView daily = TextSteps.dailyPage(main);
        // The settings window is started from the daily page, so nextStarted asserts on main.
        daily.findViewById(R.id.ic_style).performClick();
        TranslationSettingWindow settings = Robolectric.buildActivity(TranslationSettingWindow.class,
                TextSteps.nextStarted(main, TranslationSettingWindow.class)).setup().get();
        AppStart.idle();
        View window = settings.getWindow().getDecorView();
        settings.findViewById(R.id.translation_setting_tab_model).performClick();
        AppStart.idle();
        // Each tab is tapped before its row is sought, and tapRow is retried until that tab's list
        // shows the row.
        TextSteps.waitFor(() -> TextSteps.tapRow(window, "LLM"));
        settings.findViewById(R.id.translation_setting_tab_style).performClick();
        AppStart.idle();
        // one tap (a second would clear it again): the style made first, not the saved one
        TextSteps.waitFor(() -> TextSteps.texts(window).contains("海盗腔"));
        // assertTrue rather than waitFor, so the tap is made exactly once.
        assertTrue(TextSteps.tapRow(window, "海盗腔"));
        settings.findViewById(R.id.translation_setting_tab_term).performClick();
        AppStart.idle();
        TextSteps.waitFor(() -> TextSteps.tapRow(window, "Medicine"));
        settings.findViewById(R.id.translation_setting_confirm).performClick();
        AppStart.idle();

        ((EditText) daily.findViewById(R.id.edit_text)).setText("good night");
        daily.findViewById(R.id.send_but).performClick();
        AppStart.idle();
        RecyclerView rows = daily.findViewById(R.id.main_recyclerview);
        // The expected row is the target code, the model id and the first style's prompt in
        // brackets, then the text; the sailor prompt would show here if the saved style had been
        // used.
        TextSteps.waitFor(() -> TextSteps.rowTexts(rows, 0).contains("[zh model_llm:v1 Translate like a pirate] good night"));
        String request = "";
        // Scans the whole log under the class lock and keeps the last /v1/translator line that
        // mentions good night. If there is none the string stays empty and the assertion fails
        // with it.
        synchronized (StandInServer.class) {
            for (String line : StandInServer.log) {
                request = line.contains("/v1/translator ") && line.contains("good night") ? line : request;
            }
        }
        // The Medicine glossary goes out in common_dict under the name 医学.
        assertTrue(request, request.contains("\"common_dict\":[\"医学\"]"));

        // the row's style editor: a style tried on the row's sentence and used once goes on top, above the row
        TextSteps.rowTexts(rows, 0);
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.main_recyclerview_right_layout).performLongClick();
        AppStart.idle();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.item_pop_edit_style).performClick();
        AppStart.idle();
        // The menu's edit-style item starts EditStyleActivity from main; tryStyle builds it, types
        // the poet prompt and tries it on the row's sentence.
        EditStyleActivity rowEdit = tryStyle(main, "Translate like a poet");
        TextSteps.waitFor(() -> TextSteps.texts(rowEdit.getWindow().getDecorView()).contains("[zh model_llm:v1 Translate like a poet] good night"));
        // The one-time use button applies the style to this row. The editor finishing is what the
        // next wait takes as done.
        rowEdit.findViewById(R.id.custom_input_view).findViewById(R.id.tmp_use_edit_translate_style).performClick();
        AppStart.idle();
        TextSteps.waitFor(rowEdit::isFinishing);
        TextSteps.waitFor(() -> TextSteps.rowTexts(rows, 0).contains("[zh model_llm:v1 Translate like a poet] good night"));
        // The poet result arrives as a new row at 0, and the pirate row stays below at 1 rather
        // than being replaced.
        assertTrue(TextSteps.rowTexts(rows, 1).toString(), TextSteps.rowTexts(rows, 1).contains("[zh model_llm:v1 Translate like a pirate] good night"));
    }

    /** Creates a style from the styles screen: tries its prompt (on the LLM), then saves it under the name with the first emoji, which it returns. */
    private static String createStyle(TranslationStyleActivity styles, String prompt, String name) {
        // The create tile starts EditStyleActivity from the styles screen. tryStyle types the
        // prompt and taps try, which with the default model starts the picker below.
        styles.findViewById(R.id.create_style_layout).performClick();
        EditStyleActivity edit = tryStyle(styles, prompt);
        View input = edit.findViewById(R.id.custom_input_view);
        // the default model takes no style: the screen opens the model picker; choose the LLM
        Intent pickIntent = TextSteps.nextStarted(edit, TranslationSettingWindow.class);
        TranslationSettingWindow picker = Robolectric.buildActivity(TranslationSettingWindow.class, pickIntent).setup().get();
        AppStart.idle();
        RecyclerView models = picker.findViewById(R.id.model_recycler_view);
        // The LLM is expected at position 1 of the model list; the poll waits for that row to
        // bind.
        TextSteps.waitFor(() -> TextSteps.rowTexts(models, 1).contains("LLM"));
        models.findViewHolderForAdapterPosition(1).itemView.performClick();
        picker.findViewById(R.id.translation_setting_confirm).performClick();
        // The picker was built by hand, so its result intent is passed to the editor through
        // receiveResult. Try is then tapped again with the LLM chosen.
        shadowOf(edit).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        AppStart.idle();
        input.findViewById(R.id.style_but).performClick();
        AppStart.idle();
        // the sample text comes back translated in the style tried
        TextSteps.waitFor(() -> String.join("|", TextSteps.texts(edit.getWindow().getDecorView())).contains(" " + prompt + "] "));

        // create_style starts CreateStyleActivity from the editor; the name, emoji and confirm
        // follow there.
        input.findViewById(R.id.create_style).performClick();
        AppStart.idle();
        Intent createIntent = TextSteps.nextStarted(edit, CreateStyleActivity.class);
        CreateStyleActivity create = Robolectric.buildActivity(CreateStyleActivity.class, createIntent).setup().get();
        ((EditText) create.findViewById(R.id.style_name)).setText(name);
        create.findViewById(R.id.style_portrait).performClick();
        AppStart.idle();
        // The emoji picker is a popup taken as the latest one. It is laid out by hand so its list
        // binds rows.
        View emojiPicker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        emojiPicker.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        emojiPicker.layout(0, 0, 1080, 1920);
        RecyclerView emojis = emojiPicker.findViewById(R.id.emoji_recycler_view);
        // The first row's first text is read before the tap and returned, so the caller can look
        // for it in the list later.
        String emoji = TextSteps.rowTexts(emojis, 0).get(0);
        emojis.findViewHolderForAdapterPosition(0).itemView.performClick();
        emojiPicker.findViewById(R.id.btn_confirm).performClick();
        create.findViewById(R.id.confirm_btn).performClick();
        AppStart.idle();
        // CreateStyleActivity finishing marks the save as done before the caller moves on.
        TextSteps.waitFor(create::isFinishing);
        return emoji;
    }

    /** Opens the style editor the activity started, types the style's prompt and tries it. */
    private static EditStyleActivity tryStyle(Activity from, String prompt) {
        // Builds the editor that the given activity started, taken through nextStarted, so the
        // caller has just triggered it.
        EditStyleActivity edit = Robolectric.buildActivity(EditStyleActivity.class,
                TextSteps.nextStarted(from, EditStyleActivity.class)).setup().get();
        AppStart.idle();
        View input = edit.findViewById(R.id.custom_input_view);
        // typed key by key into the emptied field, as a keyboard does: the spaces between the words stay
        EditText field = input.findViewById(R.id.edit_text);
        // Emptied first so any text the editor opens with does not end up in front of the prompt.
        field.setText("");
        for (char key : prompt.toCharArray()) {
            field.append(String.valueOf(key));
        }
        // With a model that takes no style, this tap starts the model picker, as createStyle
        // handles.
        input.findViewById(R.id.style_but).performClick();
        AppStart.idle();
        return edit;
    }
}
