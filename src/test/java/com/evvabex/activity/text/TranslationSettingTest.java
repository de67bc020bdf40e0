package com.evvabex.activity.text;

import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.evvabex.activity.AppStart;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.LoginWindowActivity;
import com.evvabex.activity.main.MainActivity;
import com.evvabex.activity.main.popwindow.TranslationSettingWindow;
import com.evvabex.activity.main.view.DialogueVerticalView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job A3: the daily page's model button opens the translation settings: its models; its style tab asks to sign in. */
@RunWith(RobolectricTestRunner.class)
public class TranslationSettingTest {

    @Test
    public void modelButtonOpensSettingsListingModelsWhoseStyleTabAsksToSignIn() {
        MainActivity main = AppStart.launch();
        DialogueVerticalView daily = TextSteps.dailyPage(main);
        daily.findViewById(R.id.ic_model).performClick();
        AppStart.idle();
        TranslationSettingWindow settings = Robolectric.buildActivity(TranslationSettingWindow.class,
                TextSteps.nextStarted(main, TranslationSettingWindow.class)).setup().get();
        AppStart.idle();
        RecyclerView models = settings.findViewById(R.id.model_recycler_view);
        // the model names follow the app language (English under the test's locale)
        TextSteps.waitFor(() -> !TextSteps.rowTexts(models, 2).isEmpty());
        assertTrue(TextSteps.rowTexts(models, 1).toString(), TextSteps.rowTexts(models, 1).contains("LLM"));
        assertTrue(TextSteps.rowTexts(models, 2).toString(), TextSteps.rowTexts(models, 2).contains("Premium LLM"));

        // the style tab asks a plain (signed-out) user to sign in
        settings.findViewById(R.id.translation_setting_tab_style).performClick();
        AppStart.idle();
        TextSteps.nextStarted(settings, LoginWindowActivity.class);
    }
}
