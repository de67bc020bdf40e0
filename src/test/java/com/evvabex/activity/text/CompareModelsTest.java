/*
 * Signs in a VIP account and sends a line on the daily page. It then long-presses the translated
 * row and opens the comparison activity from that popup, and checks each model's card and the
 * model list popup. Started activities are built by hand from the intent TextSteps.nextStarted
 * finds, and each result is awaited with TextSteps.waitFor because translations do not show within
 * one idle. The sign-out in @After runs after every test, passed or failed.
 */
package com.evvabex.activity.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.evvabex.activity.AppStart;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.TranslationComparisonPopWindowActivity;
import com.evvabex.activity.main.MainActivity;
import com.evvabex.activity.main.view.DialogueVerticalView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AccountHandlers;

/**
 * A VIP long-presses a translation and compares AI models: the text translated by each model shows; the model
 * button lists the models with a select-all row.
 */
@RunWith(RobolectricTestRunner.class)
public class CompareModelsTest {
    /**
     * signOut and vipUsers use this id, while launchSignedIn is given the matching phone number.
     */
    private static final String USER = "u8613900000005";

    @After
    public void signOut() throws Exception {
        TextSteps.signOut(USER);
    }

    @Test
    public void compareFromTheLongPressMenuShowsTheTextTranslatedByEachModel() {
        // VIP status is granted before sign-in.
        AccountHandlers.vipUsers.add(USER);
        MainActivity main = TextSteps.launchSignedIn("13900000005");

        DialogueVerticalView daily = TextSteps.dailyPage(main);
        EditText input = daily.findViewById(R.id.edit_text);
        input.setText("see you tomorrow");
        daily.findViewById(R.id.send_but).performClick();
        AppStart.idle();
        RecyclerView list = daily.findViewById(R.id.main_recyclerview);
        // Waits until the texts of row 0, joined with |, contain the bracketed translation of the
        // sent line.
        TextSteps.waitFor(() -> String.join("|", TextSteps.rowTexts(list, 0)).contains("] see you tomorrow"));

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.main_recyclerview_right_layout).performLongClick();
        AppStart.idle();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.item_pop_ai_mode).performClick();
        AppStart.idle();
        TranslationComparisonPopWindowActivity compare = Robolectric.buildActivity(TranslationComparisonPopWindowActivity.class,
                TextSteps.nextStarted(main, TranslationComparisonPopWindowActivity.class)).setup().get();
        AppStart.idle();
        // the default model's translation shows first; tick the LLM to add its translation
        RecyclerView cards = compare.findViewById(R.id.translation_list);
        // Card 0 holds the default model's result, and ticking card 1 adds the LLM's.
        TextSteps.waitFor(() -> String.join("|", TextSteps.rowTexts(cards, 0)).contains("model_multi:v4] see you tomorrow"));
        cards.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.model_select_icon).performClick();
        AppStart.idle();
        TextSteps.waitFor(() -> String.join("|", TextSteps.rowTexts(cards, 1)).contains("[zh model_llm:v1] see you tomorrow"));
        // Card 0 must keep its text after the second model's card fills.
        assertTrue(TextSteps.rowTexts(cards, 0).toString(), TextSteps.rowTexts(cards, 0).contains("[zh model_multi:v4] see you tomorrow"));

        compare.findViewById(R.id.model_icons_layout).performClick();
        AppStart.idle();
        View models = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertTrue(TextSteps.texts(models).toString(), TextSteps.texts(models).contains("全选"));
        // Requires one row per card: the popup's model container has as many children as the card
        // list has items.
        assertEquals(cards.getAdapter().getItemCount(), ((ViewGroup) models.findViewById(R.id.model_list_container)).getChildCount());
    }
}
