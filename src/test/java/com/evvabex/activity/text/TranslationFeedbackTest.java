/*
 * A URL typed on the daily page opens WebContainerActivity. The test finds its TranslateWebView
 * and calls the page's JavaScript bridge method the way a script would. Confirming the dialog that
 * follows starts TranslationFeedbackActivity, prefilled with the translation. Choosing two error
 * types, editing the suggestion and submitting sends a body, which the test reads back from
 * TextTranslationHandlers.feedback. Order matters: each activity is built from the intent its
 * predecessor started, and the dialog is shown before its positive button is tapped.
 */
package com.evvabex.activity.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.evvabex.activity.AppStart;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.TranslationFeedbackActivity;
import com.evvabex.activity.activity.WebContainerActivity;
import com.evvabex.activity.main.MainActivity;
import com.evvabex.activity.main.view.DialogueVerticalView;
import com.evvabex.activity.view.webtranslate.TranslateWebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.TextTranslationHandlers;

/**
 * A page opened from the daily page reports a translation error (its script calls the
 * page bridge with the sentence and its translation); the user sends feedback on that translation
 * with the chosen error types and the server records them with the page's language pair.
 */
@RunWith(RobolectricTestRunner.class)
public class TranslationFeedbackTest {

    @Test
    public void feedbackOnAPageTranslationSendsTheChosenErrorTypes() throws Exception {
        MainActivity main = AppStart.launch();
        DialogueVerticalView daily = TextSteps.dailyPage(main);
        EditText input = daily.findViewById(R.id.edit_text);
        // A URL sent from the daily input starts the browser activity; nextStarted below asserts
        // that this is what main started.
        input.setText("https://example.com/news");
        daily.findViewById(R.id.send_but).performClick();
        AppStart.idle();
        WebContainerActivity browser = Robolectric.buildActivity(WebContainerActivity.class,
                TextSteps.nextStarted(main, WebContainerActivity.class)).setup().get();
        AppStart.idle();
        TranslateWebView page = find(browser.getWindow().getDecorView());
        // The bridge is registered under the name js and is only an Object here, so its method is
        // found and invoked by reflection with the sentence and its translation.
        Object bridge = shadowOf(page).getJavascriptInterface("js");
        // what the page's script does when the user reports a bad translation on it
        bridge.getClass().getMethod("showErrorFeedbackDialog", String.class, String.class).invoke(bridge, "Breaking news", "[zh] Breaking news");
        AppStart.idle();

        // ShadowAlertDialog gives the last dialog shown; its texts include the reported sentence.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(TextSteps.texts(dialog.getWindow().getDecorView()).contains("Breaking news"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        TranslationFeedbackActivity feedback = Robolectric.buildActivity(TranslationFeedbackActivity.class,
                TextSteps.nextStarted(browser, TranslationFeedbackActivity.class)).setup().get();
        feedback.findViewById(R.id.error_type_grammar).performClick();
        feedback.findViewById(R.id.error_type_quality).performClick();
        EditText suggestion = feedback.findViewById(R.id.feedback_edittext);
        assertEquals("[zh] Breaking news", suggestion.getText().toString());
        suggestion.setText("突发新闻");
        feedback.findViewById(R.id.submit).performClick();
        AppStart.idle();
        TextSteps.waitFor(feedback::isFinishing);

        // The last recorded body is the one this submit sent, since feedback accumulates across
        // requests.
        JSONObject sent = TextTranslationHandlers.feedback.get(TextTranslationHandlers.feedback.size() - 1);
        // The grammar and quality taps appear as wrong_syntax and bad_quality, in the order they
        // were tapped.
        assertEquals("[\"wrong_syntax\",\"bad_quality\"]", sent.getJSONArray("multi_reason").toString());
        assertEquals("突发新闻", sent.getString("suggest_text"));
        assertEquals("Breaking news", sent.getString("source_text"));
        assertEquals("[zh] Breaking news", sent.getString("translated_text"));
        // trans_type is compared with the page's own value, so the check holds whatever language
        // pair the page uses.
        assertEquals(page.getTransType(), sent.getString("trans_type"));
    }

    /**
     * Depth-first search that returns the first TranslateWebView in child order, or null when the
     * tree has none.
     */
    private static TranslateWebView find(View view) {
        if (view instanceof TranslateWebView) {
            return (TranslateWebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TranslateWebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
