package com.evvabex.activity.text;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.evvabex.activity.AppStart;
import com.evvabex.activity.R;
import com.evvabex.activity.main.MainActivity;
import com.evvabex.activity.main.view.DialogueVerticalView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job A1: on the daily page a typed sentence shows suggestions while typing and, sent, its translation in the list. */
@RunWith(RobolectricTestRunner.class)
public class TranslateTextTest {

    @Test
    public void typedSentenceShowsSuggestionsAndIsTranslatedIntoTheList() {
        MainActivity main = AppStart.launch();
        DialogueVerticalView daily = TextSteps.dailyPage(main);
        EditText input = daily.findViewById(R.id.edit_text);
        input.requestFocus();
        input.setText("hel");
        AppStart.idle();
        RecyclerView suggestions = daily.findViewById(R.id.dialogue_input_association_list);
        TextSteps.waitFor(() -> TextSteps.rowTexts(suggestions, 0).contains("hello"));

        input.setText("good morning");
        daily.findViewById(R.id.send_but).performClick();
        AppStart.idle();
        RecyclerView list = daily.findViewById(R.id.main_recyclerview);
        TextSteps.waitFor(() -> String.join("|", TextSteps.rowTexts(list, 0)).contains("] good morning"));
        assertTrue(TextSteps.rowTexts(list, 0).toString(), TextSteps.rowTexts(list, 0).contains("good morning"));
    }
}
