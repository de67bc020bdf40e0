package com.evvabex.activity.text;

import android.widget.EditText;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.evvabex.activity.AppStart;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.VIPCenterActivity;
import com.evvabex.activity.main.MainActivity;
import com.evvabex.activity.main.view.DialogueVerticalView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Job A2: long-press a translation, compare AI models: a plain user is sent to the VIP center. */
@RunWith(RobolectricTestRunner.class)
public class CompareModelsTest {

    @Test
    public void compareFromTheLongPressMenuOpensTheVipGateForAPlainUser() {
        MainActivity main = AppStart.launch();
        DialogueVerticalView daily = TextSteps.dailyPage(main);
        EditText input = daily.findViewById(R.id.edit_text);
        input.setText("see you tomorrow");
        daily.findViewById(R.id.send_but).performClick();
        AppStart.idle();
        RecyclerView list = daily.findViewById(R.id.main_recyclerview);
        TextSteps.waitFor(() -> String.join("|", TextSteps.rowTexts(list, 0)).contains("] see you tomorrow"));

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.main_recyclerview_right_layout).performLongClick();
        AppStart.idle();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.item_pop_ai_mode).performClick();
        AppStart.idle();
        TextSteps.nextStarted(main, VIPCenterActivity.class);
    }
}
