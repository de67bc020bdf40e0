package com.evvabex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvabex.activity.activity.AboutActivity;
import com.evvabex.activity.activity.AchieveActivity;
import com.evvabex.activity.activity.AchieveShareActivity;
import com.evvabex.activity.activity.CMoneyDetailsActivity;
import com.evvabex.activity.activity.CommonWebActivity;
import com.evvabex.activity.activity.CouponActivity;
import com.evvabex.activity.activity.DeviceActivity;
import com.evvabex.activity.activity.FeedbackActivity;
import com.evvabex.activity.activity.ForgetPasswordActivity;
import com.evvabex.activity.activity.LoginWindowActivity;
import com.evvabex.activity.activity.MyOrderActivity;
import com.evvabex.activity.activity.NetworkActivity;
import com.evvabex.activity.activity.SetPasswordActivity;
import com.evvabex.activity.activity.SettingsActivity;
import com.evvabex.activity.activity.UnsubscribeActivity;
import com.evvabex.activity.activity.UserInforActivity;
import com.evvabex.activity.activity.VIPCenterActivity;
import com.evvabex.activity.main.MainActivity;
import com.evvabex.activity.model.OCRTransResultData;
import com.evvabex.activity.utils.AppSession;
import com.evvabex.activity.utils.PreferenceHelper;
import com.evvabex.activity.utils.UserManager;
import com.evvabex.activity.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.AppInitializer;
import standin.AccountHandlers;

/** Sign-in, the account, VIP, the Me page's entries and settings, each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /** Each test starts signed out, as a fresh install (the user holder outlives one test's application). */
    @Before
    public void signedOut() {
        UserManager.getInstance().logout();
    }

    /**
     * And leaves no trace for the next tests: signed out, and no text model in the session (a plain
     * user's sign-in picks the default one; the session also outlives the test's application).
     */
    @After
    public void freshAgain() throws Exception {
        UserManager.getInstance().logout();
        Field model = AppSession.class.getDeclaredField("textAiModel");
        model.setAccessible(true);
        model.set(AppSession.getInstance(), null);
    }

    /** The phone code sign-in; the Me page then shows the user. */
    @Test
    public void phoneCodeSignInShowsTheUserOnTheMePage() {
        MainActivity main = openMePage();
        signInWithCode(openLogin(main), "13800001111");
        TextView name = main.findViewById(R.id.user_center_name);
        // the Me page loads the profile on a plain thread, which idle() does not count
        for (int i = 0; i < 20 && name.getText().length() == 0; i++) {
            AppStart.idle();
        }
        assertEquals("13800001111", name.getText().toString());
        // the points: the sign-in's 20, one record; exchanging them for VIP fails for want of points
        CMoneyDetailsActivity points = open(main, R.id.user_center_vip_cmoney, CMoneyDetailsActivity.class);
        assertEquals("20", ((TextView) points.findViewById(R.id.cmoey)).getText().toString());
        assertEquals(1, ((RecyclerView) points.findViewById(R.id.cmoney_details_list)).getAdapter().getItemCount());
        points.findViewById(R.id.redeem).performClick();
        AppStart.idle();
        assertEquals(points.getString(R.string.exchange_failure), ShadowToast.getTextOfLatestToast());
        // the coupons: none, then a redeemed code's coupon between the rules and the footer
        CouponActivity coupons = open(main, R.id.user_center_coupon, CouponActivity.class);
        assertEquals(View.VISIBLE, coupons.findViewById(R.id.no_data).getVisibility());
        ((EditText) coupons.findViewById(R.id.coupon_edittext)).setText("NEWUSER10");
        coupons.findViewById(R.id.edit_confirm).performClick();
        AppStart.idle();
        RecyclerView couponList = coupons.findViewById(R.id.coupon_recycler);
        assertEquals(3, couponList.getAdapter().getItemCount());
        assertTrue(texts(couponList).contains("新用户立减券"));
        // the reading streak (today's sign-in) on the achievements screen: the badge rules fetched at
        // start list 4 streak and 4 page levels, of which the 1-day streak badge is earned
        AchieveActivity achieve = open(main, R.id.continuous_reading_layout, AchieveActivity.class);
        assertEquals("1", ((TextView) achieve.findViewById(R.id.continuous_reading_tv)).getText().toString());
        assertEquals(" 1", ((TextView) achieve.findViewById(R.id.achieve_badge_count)).getText().toString());
        assertEquals("/8", ((TextView) achieve.findViewById(R.id.achieve_badge_total)).getText().toString());
        RecyclerView streaks = achieve.findViewById(R.id.read_days_recycler);
        assertEquals(4, streaks.getAdapter().getItemCount());
        assertTrue(texts(streaks).containsAll(Arrays.asList("Lv1", "Lv4", "/30")));
        // the badge card is shared as a picture through the share sheet
        AchieveShareActivity badge = open(achieve, R.id.achieve_share_bt, AchieveShareActivity.class);
        badge.findViewById(R.id.achieve_share_bt).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.share_more).performClick();
        Intent chooser = shadowOf(badge).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", shared.getType());
        assertTrue(shared.getParcelableExtra(Intent.EXTRA_STREAM) != null);
        // sharing earns 5 points (asked on a plain thread, which must end before the next test signs out)
        for (int i = 0; i < 20 && !"25".equals(UserManager.getInstance().getUserInfo().getCloud_num()); i++) {
            AppStart.idle();
        }
        assertEquals("25", UserManager.getInstance().getUserInfo().getCloud_num());
    }

    /**
     * WeChat's button first asks for the privacy tick; ticked, the platform's sign-in makes the
     * account bound to its WeChat user, which the Me page then shows.
     */
    @Test
    public void weChatSignInShowsThePlatformUser() {
        MainActivity main = openMePage();
        LoginWindowActivity login = openLogin(main);
        login.findViewById(R.id.loginWeixin).performClick();
        AppStart.idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(login.isFinishing());
        ShadowDialog.getLatestDialog().dismiss();
        login.findViewById(R.id.privacy_check).performClick();
        login.findViewById(R.id.loginWeixin).performClick();
        for (int i = 0; i < 20 && !login.isFinishing(); i++) {
            AppStart.idle();
        }
        assertTrue(login.isFinishing());
        TextView name = main.findViewById(R.id.user_center_name);
        for (int i = 0; i < 20 && !"Wechat用户".equals(name.getText().toString()); i++) {
            AppStart.idle();
        }
        assertEquals("Wechat用户", name.getText().toString());
    }

    /**
     * A password sign-in of an account not yet made is refused with the server's message; made
     * by a code sign-in, the account sets a password in the settings, and signed out and in again with
     * it, the settings' devices screen lists both sign-ins.
     */
    @Test
    public void passwordSignInThenDevicesListThisSignIn() {
        MainActivity main = openMePage();
        LoginWindowActivity refused = openLogin(main);
        typePassword(refused, "13900002222");
        assertFalse(refused.isFinishing());
        assertEquals("账号不存在", ShadowToast.getTextOfLatestToast());
        signInWithCode(openLogin(main), "13900002222");
        SettingsActivity settings = open(main, R.id.setting, SettingsActivity.class);
        SetPasswordActivity setPassword = open(settings, R.id.settings_password, SetPasswordActivity.class);
        type(setPassword, R.id.password_input, "secret123");
        type(setPassword, R.id.again_password_input, "secret123");
        setPassword.findViewById(R.id.set_password_button).performClick();
        AppStart.idle();
        assertEquals(View.VISIBLE, setPassword.findViewById(R.id.success_layout).getVisibility());
        // right away the settings' password row knows a password is set: it opens the change form
        assertEquals(setPassword.getString(R.string.update_password), ((TextView) open(settings, R.id.settings_password,
                SetPasswordActivity.class).findViewById(R.id.common_titlebar_textview)).getText().toString());
        settings.findViewById(R.id.settings_logout).performClick();
        AppStart.idle();
        signInWithPassword(openLogin(main), "13900002222");
        settings = open(main, R.id.setting, SettingsActivity.class);
        DeviceActivity devices = open(settings, R.id.settings_device, DeviceActivity.class);
        RecyclerView list = devices.findViewById(R.id.device_recycler);
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(texts(list).contains("android  127.0.0.1"));
        // feedback opens its page for the signed-in user
        assertFalse(open(settings, R.id.settings_feedback, FeedbackActivity.class).isFinishing());
        // the password row first asks for the current password
        SetPasswordActivity password = open(settings, R.id.settings_password, SetPasswordActivity.class);
        assertEquals(password.getString(R.string.update_password),
                ((TextView) password.findViewById(R.id.common_titlebar_textview)).getText().toString());
        // the account row's info page offers the deletion, which a code sent to the phone confirms
        UserInforActivity info = open(settings, R.id.settings_account, UserInforActivity.class);
        UnsubscribeActivity delete = open(info, R.id.unsubscribe_bt, UnsubscribeActivity.class);
        ((EditText) delete.findViewById(R.id.phone_input)).setText("13900002222");
        delete.findViewById(R.id.send_code).performClick();
        AppStart.idle();
        ((EditText) delete.findViewById(R.id.password_input)).setText(AccountHandlers.codeSentTo("+86 13900002222"));
        delete.findViewById(R.id.unsubscribe_bt).performClick();
        AppStart.idle();
        PopupWindow done = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals(delete.getString(R.string.account_deactivated),
                ((TextView) done.getContentView().findViewById(R.id.title_tv)).getText().toString());
    }

    /**
     * The sign-in screen's forgotten password sends its code to a number of another country
     * picked in the country list (the United States, +1, whose numbers have 10 digits).
     */
    @Test
    public void forgottenPasswordSendsTheCodeToAnotherCountrysNumber() {
        ForgetPasswordActivity forget = open(openLogin(openMePage()), R.id.forget_password, ForgetPasswordActivity.class);
        forget.findViewById(R.id.phone_input).findViewById(R.id.countryCodeLayout).performClick();
        AppStart.idle();
        RecyclerView countries = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.country_list);
        View us = null;
        for (int i = 0; i < 20 && us == null; i++) {
            AppStart.idle();
            countries.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            countries.layout(0, 0, 1080, 1920);
            for (int j = 0; j < countries.getChildCount(); j++) {
                us = texts(countries.getChildAt(j)).contains("+1") ? countries.getChildAt(j) : us;
            }
        }
        us.performClick();
        AppStart.idle();
        type(forget, R.id.phone_input, "2025550123");
        forget.findViewById(R.id.code_input).findViewById(R.id.phoneCodeLayout).performClick();
        for (int i = 0; i < 20 && AccountHandlers.codeSentTo("+1 2025550123") == null; i++) {
            AppStart.idle();
        }
        assertNotNull(AccountHandlers.codeSentTo("+1 2025550123"));
    }

    /**
     * The VIP center opens on SVIP's products, its VIP tab lists VIP's; paying asks a plain
     * user to sign in, then goes to the cashier, which leaves it unpaid: the screen shows the user without VIP.
     */
    @Test
    public void vipCenterListsTheProductsAndPayingEndsUnpaid() {
        MainActivity main = openMePage();
        VIPCenterActivity vip = open(main, R.id.vip_card_bg, VIPCenterActivity.class);
        RecyclerView products = vip.findViewById(R.id.opening_vip_list);
        assertEquals(2, products.getAdapter().getItemCount());
        assertTrue(texts(products).contains("￥45"));
        vip.findViewById(R.id.vip_rights).performClick();
        AppStart.idle();
        assertEquals(3, products.getAdapter().getItemCount());
        assertTrue(texts(products).contains("￥25"));
        products.getChildAt(0).performClick();
        LoginWindowActivity login = open(vip, R.id.opening_vip_bt, LoginWindowActivity.class);
        signInWithCode(login, "13700003333");
        shadowOf(vip).receiveResult(shadowOf(vip).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        AppStart.idle();
        // the cashier is left unpaid (the billing stand-in): no success, the user shows as no VIP
        assertEquals("13700003333", ((TextView) vip.findViewById(R.id.user_name)).getText().toString());
        assertEquals(vip.getString(R.string.vip_right_description),
                ((TextView) vip.findViewById(R.id.user_info_description)).getText().toString());
        assertFalse(UserManager.getInstance().isVip());
        // opened again, signed in: one card is chosen (SVIP's month), the open button prices it and orders it at once;
        // another card tapped is then the only one chosen
        VIPCenterActivity again = open(main, R.id.vip_card_bg, VIPCenterActivity.class);
        RecyclerView cards = again.findViewById(R.id.opening_vip_list);
        assertEquals(List.of("￥45"), chosenCards(cards));
        assertTrue(((TextView) again.findViewById(R.id.opening_vip)).getText().toString().startsWith("￥45 "));
        again.findViewById(R.id.opening_vip_bt).performClick();
        AppStart.idle();
        cards.getChildAt(1).performClick();
        AppStart.idle();
        assertEquals(List.of("￥398"), chosenCards(cards));
        // WeChat's cancelled pay result closes its screen and announces no payment
        WXPayEntryActivity wxPay = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        PayResp cancelled = new PayResp();
        cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        wxPay.onResp(cancelled);
        AppStart.idle();
        assertTrue(wxPay.isFinishing());
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            assertFalse(WXPayEntryActivity.SUCCESS_CALLBACK_ACTION.equals(sent.getAction()));
        }
        assertFalse(UserManager.getInstance().isVip());
        // the unpaid order is listed in the settings' orders
        MyOrderActivity orders = open(open(main, R.id.setting, SettingsActivity.class), R.id.settings_order, MyOrderActivity.class);
        assertTrue(texts(orders.findViewById(R.id.order_list)).contains("会员月卡"));
        assertTrue(texts(orders.findViewById(R.id.order_list)).contains("超级会员月卡"));
    }

    /** A VIP with too few points is told the exchange failed, and not also that it succeeded. */
    @Test
    public void vipWithTooFewPointsIsToldOnlyThatTheExchangeFailed() {
        MainActivity main = openMePage();
        signInWithCode(openLogin(main), "13600004444");
        String userId = UserManager.getInstance().getUserId();
        AccountHandlers.vipUsers.add(userId);
        try {
            CMoneyDetailsActivity points = open(main, R.id.user_center_vip_cmoney, CMoneyDetailsActivity.class);
            points.findViewById(R.id.redeem).performClick();
            AppStart.idle();
            // the stand-in answers rc -1 (too few points) with is_xy_vip set: only the failure is shown
            assertEquals(points.getString(R.string.exchange_failure), ShadowToast.getTextOfLatestToast());
            assertFalse(ShadowToast.showedToast(points.getString(R.string.exchange_success)));
        } finally {
            AccountHandlers.vipUsers.remove(userId);
        }
    }

    /** The Me page's promotion entry opens its page in the web screen, titled as the entry. */
    @Test
    public void mePagePromotionEntryOpensItsWebPage() {
        MainActivity main = openMePage();
        ViewGroup entries = main.findViewById(R.id.info_flowad_layout);
        View row = entries.getChildAt(entries.getChildCount() - 1);
        assertEquals("活动 Y006", ((TextView) row.findViewById(R.id.text)).getText().toString());
        row.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(CommonWebActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("webview_url").endsWith("/event/Y006?id=" + next.getStringExtra("userId")));
        CommonWebActivity web = Robolectric.buildActivity(CommonWebActivity.class, next).setup().get();
        AppStart.idle();
        assertEquals("活动 Y006", ((TextView) web.findViewById(R.id.common_titlebar_textview)).getText().toString());
    }

    /**
     * The network screen measures both lines at once (the stand-in answers in well under the
     * slow mark) and its start switch is kept; settings' theme row offers day, night and system;
     * choosing day shows it.
     */
    @Test
    public void settingsThemeSwitchToDay() {
        MainActivity main = openMePage();
        SettingsActivity settings = open(main, R.id.setting, SettingsActivity.class);
        NetworkActivity network = open(settings, R.id.settings_network, NetworkActivity.class);
        for (int id : new int[]{R.id.net1_speed, R.id.net2_speed}) {
            assertTrue(((TextView) network.findViewById(id)).getText().toString().matches("\\d+ms"));
        }
        boolean startSwitch = AppInitializer.netAutoChoiceStart;
        network.findViewById(R.id.start_net_switch).performClick();
        assertEquals(!startSwitch, PreferenceHelper.get(network, "net_auto_choice_start", startSwitch));
        network.findViewById(R.id.start_net_switch).performClick();
        settings.findViewById(R.id.settings_theme).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup options = (ViewGroup) popup.getContentView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < options.getChildCount(); i++) {
            labels.add(((TextView) options.getChildAt(i).findViewById(R.id.option_label)).getText().toString());
        }
        assertEquals(Arrays.asList(settings.getString(R.string.facade_pattern_day), settings.getString(R.string.facade_pattern_night),
                settings.getString(R.string.follow_system)), labels);
        // day, not night: a night switch recreates every open screen, those of earlier tests too
        options.getChildAt(0).performClick();
        AppStart.idle();
        assertEquals(settings.getString(R.string.facade_pattern_day),
                ((TextView) settings.findViewById(R.id.settings_theme_value)).getText().toString());
        // clearing the translations: the popup closes and says it is done
        settings.findViewById(R.id.settings_clear_data).performClick();
        PopupWindow clear = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        clear.getContentView().findViewById(R.id.delete_translation).performClick();
        clear.getContentView().findViewById(R.id.delete_confirm).performClick();
        // the deletion runs on a plain thread
        for (int i = 0; i < 20 && clear.isShowing(); i++) {
            AppStart.idle();
        }
        assertFalse(clear.isShowing());
        assertEquals("清除数据成功", ShadowToast.getTextOfLatestToast());
    }

    /** Settings' About page names itself through the page's bridge, called from the page's thread. */
    @Test
    public void aboutPageSetsItsTitle() throws Exception {
        SettingsActivity settings = open(openMePage(), R.id.setting, SettingsActivity.class);
        AboutActivity about = open(settings, R.id.settings_about, AboutActivity.class);
        Object js = shadowOf((WebView) about.findViewById(R.id.c_webview)).getJavascriptInterface("js");
        Method setTitle = js.getClass().getMethod("setTitle", String.class);
        setTitle.setAccessible(true);
        Throwable[] failure = new Throwable[1];
        Thread page = new Thread(() -> {
            try {
                setTitle.invoke(js, "关于我们");
            } catch (ReflectiveOperationException e) {
                failure[0] = e.getCause();
            }
        });
        page.start();
        page.join();
        AppStart.idle();
        assertNull(failure[0]);
        assertEquals("关于我们", ((TextView) about.findViewById(R.id.common_titlebar_textview)).getText().toString());
    }

    /** Clearing all four kinds of history also deletes the saved photo translations. */
    @Test
    public void clearingEveryHistoryAlsoDeletesSavedPhotoTranslations() {
        MainActivity main = openMePage();
        // a photo translation's result row, as the photo screen saves one per picture
        OCRTransResultData photo = new OCRTransResultData();
        photo.setTime(System.currentTimeMillis());
        photo.setName("page.jpg");
        photo.setText("你好\n");
        photo.setTrans("Hello\n");
        assertTrue(photo.save());
        SettingsActivity settings = open(main, R.id.setting, SettingsActivity.class);
        settings.findViewById(R.id.settings_clear_data).performClick();
        PopupWindow clear = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        for (int id : new int[]{R.id.delete_translation, R.id.delete_browse, R.id.delete_files, R.id.delete_image}) {
            clear.getContentView().findViewById(id).performClick();
        }
        clear.getContentView().findViewById(R.id.delete_confirm).performClick();
        // the deletion runs on a plain thread
        for (int i = 0; i < 20 && clear.isShowing(); i++) {
            AppStart.idle();
        }
        assertFalse(clear.isShowing());
        assertEquals(0, DataSupport.count(OCRTransResultData.class));
    }

    /** The phone field's country picker; a search narrowed, then widened again, lists every match. */
    @Test
    public void countrySearchWidenedAgainListsEveryMatch() {
        LoginWindowActivity login = openLogin(openMePage());
        login.findViewById(R.id.phone_input).findViewById(R.id.countryCodeLayout).performClick();
        AppStart.idle();
        View picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        RecyclerView countries = picker.findViewById(R.id.country_list);
        EditText search = picker.findViewById(R.id.editText);
        search.setText("+8");
        AppStart.idle();
        assertEquals(3, countries.getAdapter().getItemCount());
        search.setText("+85");
        AppStart.idle();
        assertEquals(1, countries.getAdapter().getItemCount());
        // deleting the last character: China, Hong Kong and Japan are listed again
        search.setText("+8");
        AppStart.idle();
        assertEquals(3, countries.getAdapter().getItemCount());
    }

    private static MainActivity openMePage() {
        MainActivity main = AppStart.launch();
        main.findViewById(R.id.main_user_tv).performClick();
        AppStart.idle();
        return main;
    }

    /** Signs in with the code sent to the phone (a code sign-in makes the account). */
    private static void signInWithCode(LoginWindowActivity login, String phone) {
        type(login, R.id.phone_input, phone);
        login.findViewById(R.id.code_input).findViewById(R.id.phoneCodeLayout).performClick();
        AppStart.idle();
        type(login, R.id.code_input, AccountHandlers.codeSentTo("+86 " + phone));
        login.findViewById(R.id.privacy_check).performClick();
        login.findViewById(R.id.login_code_button).performClick();
        AppStart.idle();
        assertTrue(login.isFinishing());
    }

    /** Signs in on the sign-in screen's password tab, with the password the account has set. */
    private static void signInWithPassword(LoginWindowActivity login, String phone) {
        typePassword(login, phone);
        assertTrue(login.isFinishing());
    }

    private static void typePassword(LoginWindowActivity login, String phone) {
        login.findViewById(R.id.login_password).performClick();
        type(login, R.id.password_phone_input, phone);
        type(login, R.id.password_input, "secret123");
        login.findViewById(R.id.privacy_check).performClick();
        login.findViewById(R.id.login_password_button).performClick();
        AppStart.idle();
    }

    private static LoginWindowActivity openLogin(MainActivity main) {
        return open(main, R.id.user_center_name, LoginWindowActivity.class);
    }

    /** Taps a view of the screen and opens the screen it starts, which must be of the given class. */
    private static <T extends Activity> T open(Activity from, int viewId, Class<T> next) {
        from.findViewById(viewId).performClick();
        AppStart.idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(next.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(next, intent).setup().get();
        AppStart.idle();
        return screen;
    }

    private static void type(Activity screen, int fieldId, String text) {
        ((EditText) screen.findViewById(fieldId).findViewById(R.id.editText)).setText(text);
    }

    /** The prices of the VIP center's cards drawn as chosen (their price in the tier's colour, not the plain one). */
    private static List<String> chosenCards(RecyclerView cards) {
        List<String> chosen = new ArrayList<>();
        for (int i = 0; i < cards.getChildCount(); i++) {
            TextView price = cards.getChildAt(i).findViewById(R.id.recharge_money);
            if (price.getCurrentTextColor() != cards.getContext().getColor(R.color.web_popwindow_title)) {
                chosen.add(price.getText().toString());
            }
        }
        return chosen;
    }

    private static List<String> texts(View view) {
        List<String> all = new ArrayList<>();
        if (view instanceof TextView) {
            all.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all;
    }
}
