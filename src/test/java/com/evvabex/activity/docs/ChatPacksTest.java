/*
 * Signs in through the sign-in screen so StandInServer holds a real account, then opens Me and
 * AI-chat packs and checks the quota figures and the first of two listed packs. It then selects
 * that pack, pays with the Alipay option and waits until the server log shows the order request
 * carrying the expected product id and app version. The order is never paid, so no success toast
 * appears and the added quota stays at zero.
 */
package com.evvabex.activity.docs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvabex.activity.AppStart;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.ChatDosageActivity;
import com.evvabex.activity.main.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/** Me, AI-chat packs shows the account's chat quota and lists the packs; paying one orders it, the billing stand-in leaves it unpaid and nothing is credited. */
@RunWith(RobolectricTestRunner.class)
public class ChatPacksTest {

    @After
    public void signOut() {
        DocSteps.signOut();
    }

    @Test
    public void aChatPackIsListedAndStaysUnpaid() {
        MainActivity main = DocSteps.startWithAccount("13800001905");
        main.findViewById(R.id.main_user_tv).performClick();
        // The Me page has to be built by the idle before my_chat_recharge can be found on it.
        AppStart.idle();
        main.findViewById(R.id.my_chat_recharge).performClick();
        ChatDosageActivity packs = Robolectric.buildActivity(ChatDosageActivity.class,
                DocSteps.nextStarted(main, ChatDosageActivity.class)).setup().get();
        // A new account's chat quota as the user answer carries it: its free questions, all it has.
        assertEquals("5", ((TextView) packs.findViewById(R.id.free_quota_number)).getText().toString());
        // Remaining equals the free count because no pack has been added yet.
        assertEquals("5", ((TextView) packs.findViewById(R.id.document_remaining)).getText().toString());
        RecyclerView list = packs.findViewById(R.id.document_list);
        // The packs arrive by request, so the wait covers both the adapter being attached and it
        // holding exactly 2 rows.
        DocSteps.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // rowText lays the list out first, so row 0 exists; startsWith allows text after the
        // number.
        assertTrue(DocSteps.rowText(list, 0, R.id.recharge_time).startsWith("50"));
        assertEquals("6", DocSteps.rowText(list, 0, R.id.recharge_money));

        // Clicking row 0 selects that pack, so the pay window orders it rather than another.
        list.getChildAt(0).performClick();
        packs.findViewById(R.id.opening_vip).performClick();
        AppStart.idle();
        PopupWindow pay = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        pay.getContentView().findViewById(R.id.alipay_content).performClick();
        pay.getContentView().findViewById(R.id.pay_btn).performClick();
        // The order for the pack goes to the server; the Alipay stand-in leaves it unpaid, so nothing is credited.
        DocSteps.waitFor(() -> standin.StandInServer.log.stream().anyMatch(l -> l.contains("/product/addition") && l.contains("\"product_id\":301")
                && l.contains("\"version\":\"5.8.0\"")));
        AppStart.idle();
        assertNotEquals(packs.getString(R.string.recharge_success), ShadowToast.getTextOfLatestToast());
        // The added quota still reads 0, so the unpaid order credited nothing.
        assertEquals("0", ((TextView) packs.findViewById(R.id.add_quota_number)).getText().toString());
    }
}
