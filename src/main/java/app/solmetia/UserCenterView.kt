/*
 * Shows the user-center page as a scroll view: a profile header, a membership card, a grid of
 * feature entries and a list of promotional rows. The host calls refreshOnShow each time the page
 * appears. That call reads the cached user from UserManager. If nobody is logged in, it paints the
 * logged-out card. Otherwise refreshUserInfo fetches the user's data on a background thread,
 * parses it on the UI thread into userInfo and a new UserCenter, and bindUserCenter repaints the
 * header and card. Entry taps pass through requireLogin, and the host must forward results to
 * onActivityResult so an action interrupted by login can resume. The context must be an Activity,
 * because nearly every navigation casts it.
 */
package app.solmetia

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.evvabex.activity.R
import com.evvabex.activity.activity.AchieveActivity
import com.evvabex.activity.activity.CMoneyDetailsActivity
import com.evvabex.activity.activity.ChatDosageActivity
import com.evvabex.activity.activity.ComicListActivity
import com.evvabex.activity.activity.CommonWebActivity
import com.evvabex.activity.common.AppConstant
import com.evvabex.activity.activity.CouponActivity
import com.evvabex.activity.activity.DosageActivity
import com.evvabex.activity.activity.LoginWindowActivity
import com.evvabex.activity.activity.MyFileTranslationActivity
import com.evvabex.activity.activity.MyGlossaryActivity
import com.evvabex.activity.activity.MyTranslationActivity
import com.evvabex.activity.activity.SettingsActivity
import com.evvabex.activity.activity.TranslationStyleActivity
import com.evvabex.activity.activity.VIPCenterActivity
import com.evvabex.activity.activity.WordBookActivity
import com.evvabex.activity.model.UserCenter
import com.evvabex.activity.model.UserInfo
import com.evvabex.activity.popupwindow.FeedbackDialog
import com.evvabex.activity.popupwindow.VipQuotaWindow
import com.evvabex.activity.utils.AppUtils
import com.evvabex.activity.utils.DataTrackingUtil
import com.evvabex.activity.utils.BadgeConfig
import com.evvabex.activity.utils.CacheCleaner
import com.evvabex.activity.utils.KeyboardUtils2
import com.evvabex.activity.utils.Logger
import com.evvabex.activity.utils.PreferenceHelper
import com.evvabex.activity.utils.ResourceUtils
import com.evvabex.activity.utils.StringUtils
import com.evvabex.activity.utils.UserManager
import com.evvabex.activity.view.DrawableTextView
import com.facebook.drawee.view.SimpleDraweeView
import com.umeng.analytics.MobclickAgent
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject
import app.network.AdFlowLoader
import app.network.JsonUtils
import app.network.UserLoader
import popup.PageViewTracker

/**
 * Expects an Activity context. The host has to call refreshOnShow when the page becomes visible,
 * and it has to forward its activity results to onActivityResult(requestCode, resultCode).
 */
class UserCenterView(context: Context) : ScrollView(context) {
    /**
     * Stays true until the first refreshOnShow call. That first call does only a network refresh;
     * it does not paint the header from cached data beforehand.
     */
    private var firstLoad = true
    /**
     * The logged-in user as last read from UserManager, or null when logged out. requireLogin and
     * the VIP icon read it to decide whether to send the user to the login screen. refreshUserInfo
     * writes the parsed quota and VIP fields directly onto this object.
     */
    private var userInfo: UserInfo? = null
    /**
     * Rebuilt from scratch on each successful refresh. The continuous-reading click reads its
     * counts from here, so those extras stay null until a refresh has finished.
     */
    private var userCenter: UserCenter? = null
    /**
     * Also used as the request code when opening the VIP center. A RESULT_OK from either the
     * coupon screen or the VIP center therefore rebinds the card.
     */
    private val REQUEST_COUPON = 8888
    /**
     * onActivityResult chooses its branch by comparing the request code by value alone. Every code
     * in this block must therefore differ from the others and from the AppConstant.LOGIN_* codes
     * passed to requireLogin.
     */
    private val REQUEST_DOSAGE = 8999
    private val REQUEST_CMONEY = 8666
    private val REQUEST_CMONEY_LOGIN = 8001
    private val REQUEST_MY_TRANSLATION = 8002
    private val REQUEST_FILE_TRANSLATION = 8006
    private val REQUEST_WORD_BOOK = 8007
    private val REQUEST_MY_FILE_RECHARGE = 8008
    private val REQUEST_GLOSSARY = 8009
    private val REQUEST_COUPON_LOGIN = 8010
    private val REQUEST_CHAT_DOSAGE = 8011
    /**
     * Each view reference is looked up on first access through lazyFind. No delegate may be read
     * before the layout is inflated in init.
     */
    private val userCenterVipCmoneyView by lazyFind<DrawableTextView>(R.id.user_center_vip_cmoney)
    private val vipCardBgView by lazyFind<View>(R.id.vip_card_bg)
    private val vipCardBg618View by lazyFind<LottieAnimationView>(R.id.vip_card_bg_618)
    private val userNoLoginTipsView by lazyFind<TextView>(R.id.user_no_login_tips)
    private val userCenterVipView by lazyFind<ImageView>(R.id.user_center_vip)
    private val showVipQuotaBtnView by lazyFind<ImageView>(R.id.show_vip_quota_btn)
    private val continuousReadingLayoutView by lazyFind<LinearLayout>(R.id.continuous_reading_layout)
    private val userCenterNameView by lazyFind<TextView>(R.id.user_center_name)
    private val userCenterPortraitView by lazyFind<SimpleDraweeView>(R.id.user_center_portrait)
    private val vipCardVipTvView by lazyFind<TextView>(R.id.vip_card_vip_tv)
    private val vipCardIconView by lazyFind<ImageView>(R.id.vip_card_icon)
    private val toVipBtnView by lazyFind<TextView>(R.id.to_vip_btn)
    private val myGlossaryView by lazyFind<DrawableTextView>(R.id.my_glossary)
    private val vipCardExpireDateView by lazyFind<TextView>(R.id.vip_card_expire_date)
    private val vipCardVipIvView by lazyFind<ImageView>(R.id.vip_card_vip_iv)
    private val continuousReadingTvView by lazyFind<TextView>(R.id.continuous_reading_tv)
    private val infoFlowadLayoutView by lazyFind<LinearLayout>(R.id.info_flowad_layout)
    private val webFavoriteView by lazyFind<DrawableTextView>(R.id.web_favorite)
    private val webOfflineClipboardView by lazyFind<DrawableTextView>(R.id.web_offline_clipboard)
    private val webHistoryView by lazyFind<DrawableTextView>(R.id.web_history)
    private val myStyleView by lazyFind<DrawableTextView>(R.id.my_style)
    private val myFileView by lazyFind<DrawableTextView>(R.id.my_file)
    private val myFileRechargeView by lazyFind<DrawableTextView>(R.id.my_file_recharge)
    private val myWordBookView by lazyFind<DrawableTextView>(R.id.my_word_book)
    private val userCenterCouponView by lazyFind<DrawableTextView>(R.id.user_center_coupon)
    private val myChatRechargeView by lazyFind<DrawableTextView>(R.id.my_chat_recharge)
    private val feedbackView by lazyFind<ImageView>(R.id.feedback)
    private val settingView by lazyFind<ImageView>(R.id.setting)
    private val myComicView by lazyFind<DrawableTextView>(R.id.my_comic)

    /**
     * Evaluated once, when the view is built. It selects the promotional texts and backgrounds and
     * decides whether the Lottie card background plays. A locale change after construction is not
     * picked up.
     */
    private val isChineseLocale = KeyboardUtils2.isChinese()

    init {
        // Passing this as the root attaches the inflated layout as children of the scroll view.
        // This has to happen before any lazy view is read.
        LayoutInflater.from(context).inflate(R.layout.activity_user_center, this)
        if (isChineseLocale) {
            // Only the Chinese-locale path reveals and starts the animated background; in other
            // locales it keeps the visibility set in the layout.
            vipCardBg618View.visibility = VISIBLE
            vipCardBg618View.playAnimation()
        }
        // Promo loading starts at construction time and does not depend on the login state or on
        // refreshOnShow.
        loadPromoEntries()
        bindClickListeners()
    }

    /**
     * Defers findViewById until the property is first read and caches the result, so each id is
     * looked up at most once per view. An id missing from the layout only surfaces when the
     * property is first used.
     */
    private fun <T : View> lazyFind(id: Int): Lazy<T> = lazy { findViewById<T>(id) }

    /**
     * Registers every tap handler once. Most feature entries are gated by requireLogin. The
     * request code each entry passes decides whether onActivityResult reopens that feature after
     * the user logs in.
     */
    private fun bindClickListeners() {
        // The VIP card opens the VIP center whether or not anyone is logged in. Before that, it
        // records the visit with path "vipcard".
        vipCardBgView.setOnClickListener {
            val extraInfo = JSONObject()
            // JSONObject.put only throws for invalid names or values; the exception is caught so
            // tracking can never stop the navigation.
            try {
                extraInfo.put("path", "vipcard")
            } catch (e: Exception) {
                e.printStackTrace()
            }
            DataTrackingUtil.trackEventObject("visit_vippage", extraInfo)
            openVipCenter()
            DataTrackingUtil.trackSimpleEvent("click_open_vip_in_user_center")
        }
        userCenterVipCmoneyView.setOnClickListener {
            if (requireLogin(REQUEST_CMONEY_LOGIN)) {
                openCMoneyDetails()
            }
        }
        feedbackView.setOnClickListener {
            // The variable is declared before it is assigned so both listener methods can refer to
            // the dialog. They only run after showFeedbackDialog has returned and the assignment
            // is done.
            var dialog: Dialog? = null
            dialog = FeedbackDialog.showFeedbackDialog(context, null, null, object : FeedbackDialog.DialogActionListener {
                override fun onNegativeClick() {
                    (dialog as AlertDialog?)?.dismiss()
                }

                // The positive button dismisses the dialog, opens customer service through
                // AppUtils and then resets the session through CacheCleaner, in that order.
                override fun onPositiveClick() {
                    if (dialog != null) {
                        (dialog as AlertDialog).dismiss()
                        AppUtils.openWechatCustomerService(context)
                        CacheCleaner.SessionResetter.reset()
                    }
                }
            })
            // Requires showFeedbackDialog to return a dialog that has a window. The transparent
            // background lets the dialog layout's own shape show through.
            dialog!!.window!!.setBackgroundDrawableResource(R.color.transparant)
            (dialog as AlertDialog).show()
        }
        settingView.setOnClickListener {
            (context as Activity).startActivity(Intent(context, SettingsActivity::class.java))
        }
        // A logged-out tap here uses startActivity without a request code, so nothing resumes
        // after login.
        userCenterVipView.setOnClickListener {
            if (userInfo == null) {
                (context as Activity).startActivity(Intent(context, LoginWindowActivity::class.java))
            } else {
                openVipCenter()
            }
        }
        // The counts come from userCenter, which is null until refreshUserInfo has parsed a
        // response; before that both extras are null.
        continuousReadingLayoutView.setOnClickListener {
            val intent = Intent(context, AchieveActivity::class.java)
            intent.putExtra("continuous_reading", userCenter?.continuous_reading_count)
            intent.putExtra("web_count", userCenter?.reading_page_count)
            (context as Activity).startActivity(intent)
        }
        // This entry is looked up directly rather than through a lazy property, so the lookup runs
        // once, while listeners are bound.
        findViewById<View>(R.id.translation_count).setOnClickListener {
            if (requireLogin(REQUEST_MY_TRANSLATION)) {
                openMyTranslation()
            }
        }
        webFavoriteView.setOnClickListener {
            if (requireLogin(AppConstant.LOGIN_COLLECTION)) {
                AppUtils.openCollection(context as Activity)
            }
        }
        webOfflineClipboardView.setOnClickListener {
            if (requireLogin(AppConstant.LOGIN_OFFLINE)) {
                AppUtils.openOffline(context as Activity)
            }
        }
        webHistoryView.setOnClickListener {
            if (requireLogin(AppConstant.LOGIN_HISTORY)) {
                AppUtils.openHistory(context as Activity)
            }
        }
        myStyleView.setOnClickListener {
            if (requireLogin(AppConstant.LOGIN_STYLE)) {
                val intent = Intent(context, TranslationStyleActivity::class.java)
                (context as Activity).startActivity(intent)
            }
        }
        myFileView.setOnClickListener {
            if (requireLogin(AppConstant.LOGIN_FILE_HISTORY)) {
                openFileTranslation()
            }
        }
        myFileRechargeView.setOnClickListener {
            if (requireLogin(REQUEST_MY_FILE_RECHARGE)) {
                openDosage()
            }
        }
        myWordBookView.setOnClickListener {
            if (requireLogin(REQUEST_WORD_BOOK)) {
                openWordBook()
            }
        }
        // The tracking event fires on every tap, whether the user was logged in or was sent to the
        // login screen.
        myGlossaryView.setOnClickListener {
            if (requireLogin(REQUEST_GLOSSARY)) {
                openMyGlossary()
            }
            DataTrackingUtil.trackSimpleEvent("click_my_glossary_user_center")
        }
        userCenterCouponView.setOnClickListener {
            if (requireLogin(REQUEST_COUPON_LOGIN)) {
                openCoupon()
            }
        }
        myChatRechargeView.setOnClickListener {
            if (requireLogin(REQUEST_CHAT_DOSAGE)) {
                (context as Activity).startActivity(Intent(context, ChatDosageActivity::class.java))
            }
        }
        showVipQuotaBtnView.setOnClickListener {
            VipQuotaWindow(context)
        }
        // Checks UserManager directly rather than the userInfo field. It opens login without a
        // request code, so the comic list is not reopened after login.
        myComicView.setOnClickListener {
            if (UserManager.getInstance().getUserInfo() != null) {
                (context as Activity).startActivity(Intent(context, ComicListActivity::class.java))
            } else {
                val loginIntent = Intent(context, LoginWindowActivity::class.java)
                context.startActivity(loginIntent)
            }
        }
    }

    /**
     * Paints the logged-out header and card, installs login listeners on the tip, name and
     * portrait, and hides the VIP icon, quota button and reading badge. Any exception is
     * swallowed, so a failure partway through leaves the card half updated.
     */
    private fun showLoggedOutState() {
        try {
            userCenterPortraitView.setImageResource(R.drawable.default_head_grey)
            userCenterNameView.setText(R.string.login_immediately)
            userNoLoginTipsView.visibility = VISIBLE
            userCenterVipView.visibility = GONE
            showVipQuotaBtnView.visibility = GONE
            continuousReadingLayoutView.visibility = GONE
            // These three listeners stay in place until refreshUserHeader replaces the name and
            // portrait listeners with empty ones after a login.
            userNoLoginTipsView.setOnClickListener {
                Logger.d("UserCenterView", "LoginWindowActivity")
                (context as Activity).startActivity(Intent(context, LoginWindowActivity::class.java))
            }
            userCenterNameView.setOnClickListener {
                Logger.d("UserCenterView", "LoginWindowActivity")
                (context as Activity).startActivity(Intent(context, LoginWindowActivity::class.java))
            }
            userCenterPortraitView.setOnClickListener {
                Logger.d("UserCenterView", "LoginWindowActivity")
                (context as Activity).startActivity(Intent(context, LoginWindowActivity::class.java))
            }
            vipCardVipIvView.visibility = GONE
            // COMPLEX_UNIT_PX is used because getDimension already returns pixels; a scaled unit
            // here would scale the size twice.
            vipCardVipTvView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.vip_card_vip_tv))
            vipCardVipTvView.setText(R.string.become_xiaoyi_vip)
            // Mirrors the non-VIP branch of bindUserInfo. In the Chinese locale only the button's
            // text colour and background differ; in other locales the two branches are the same.
            // Keep the two blocks in step when changing the card.
            if (isChineseLocale) {
                toVipBtnView.text = "\u201c\u53cc\u5341\u4e00\u4f1a\u5458\u5168\u573a\u4e94\u6298"
                toVipBtnView.setTextColor(Color.parseColor("#B86200"))
                toVipBtnView.setBackgroundResource(R.drawable.to_vip_btn_novip_618)
                vipCardIconView.setImageResource(R.drawable.user_618)
                myGlossaryView.setLeftDrawable(R.drawable.user_glossary_novip2)
                vipCardBgView.setBackgroundResource(R.drawable.user_center_novip_618)
            } else {
                toVipBtnView.setText(R.string.get_vip_now)
                toVipBtnView.setTextColor(Color.parseColor("#0F1A14"))
                toVipBtnView.setBackgroundResource(R.drawable.to_vip_btn_novip)
                vipCardIconView.setImageResource(R.drawable.crown_logo_novip)
                myGlossaryView.setLeftDrawable(R.drawable.user_glossary_novip)
                vipCardBgView.setBackgroundResource(R.drawable.user_center_novip_bg)
            }
            vipCardVipTvView.setTextColor(Color.WHITE)
            vipCardVipTvView.visibility = VISIBLE
            // #CCFFFFFF is white at alpha 0xCC, which is slightly translucent.
            vipCardExpireDateView.setTextColor(Color.parseColor("#CCFFFFFF"))
            // The logged-out subtitle is a different string from the one a logged-in non-VIP user
            // sees.
            vipCardExpireDateView.setText(R.string.open_vip_enjoy_variety_privileges)
            vipCardExpireDateView.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                context.resources.getDimension(R.dimen.vip_card_equity_text)
            )
        } catch (e: Exception) {
        }
    }

    /**
     * Fills the name and avatar from userCenter. When userCenter is null, the name becomes null,
     * so the text view shows nothing.
     */
    private fun refreshUserHeader() {
        var username = userCenter?.userInfo?.name
        // Only null falls back to the phone number; an empty name is displayed as it is.
        if (username == null) {
            username = userCenter?.userInfo?.phone_num
        }
        userCenterNameView.text = username
        val avatar = userCenter?.userInfo?.getAvatar()
        // A null or empty avatar both select default_head, which differs from the grey default
        // used in the logged-out state.
        if (TextUtils.isEmpty(avatar)) {
            userCenterPortraitView.setImageResource(R.drawable.default_head)
        } else {
            // Reached only when the avatar is non-empty, which means userCenter and its userInfo
            // are both present.
            userCenterPortraitView.setImageURI(userCenter!!.userInfo!!.getAvatar())
        }
        // Logged in: replace the login listeners with no-ops
        userCenterNameView.setOnClickListener { }
        userCenterPortraitView.setOnClickListener { }
    }

    /**
     * When no user is cached, this starts the login screen with the given request code and returns
     * false. The tapped action resumes after login only for codes that onActivityResult handles.
     * For the AppConstant.LOGIN_* codes there is no branch, so the tap has to be repeated.
     */
    private fun requireLogin(requestCode: Int): Boolean {
        // Reads the field, not UserManager. The answer is only as current as the last
        // refreshOnShow or refreshUserInfo call.
        if (userInfo == null) {
            (context as Activity).startActivityForResult(Intent(context, LoginWindowActivity::class.java), requestCode)
            return false
        } else {
            return true
        }
    }

    /**
     * Logged out: paints the logged-out card and returns without any request. Logged in: runs the
     * request on a new thread and hands the response to the UI thread for parsing and binding.
     */
    private fun refreshUserInfo() {
        userInfo = UserManager.getInstance().getUserInfo()
        if (userInfo == null) {
            showLoggedOutState()
            return
        }
        Thread {
            try {
                // A blocking network call, which is why it runs off the main thread. Any exception
                // thrown here or in the checks below is swallowed by the outer catch, and the page
                // keeps its previous state.
                val json = UserLoader.postUserAction(context, userInfo!!.id, "", false)
                val activity = context as Activity
                // An empty response, or an activity that is already finishing, skips the UI update
                // entirely.
                if (!TextUtils.isEmpty(json) && !activity.isFinishing) {
                    activity.runOnUiThread {
                        try {
                            val result = JSONObject(json)
                            // Only rc "0" leads to parsing. Any other rc still reaches the rebind
                            // below, which then shows whatever userCenter held before; on the
                            // first load that is null, so nothing changes.
                            if (TextUtils.equals(result.getString("rc"), "0")) {
                                val userJson = result.getJSONObject("user")
                                userInfo?.let {
                                    // The server key "point" fills cloud_num.
                                    it.cloud_num = JsonUtils.optString(userJson, "point")
                                    it.vip_type = userJson.getString("vip_type")
                                    // A new UserCenter is assigned as soon as this block runs, so
                                    // a later parsing failure still leaves these counts in place
                                    // for the rebind.
                                    userCenter = UserCenter().apply {
                                        be_liked_count = JsonUtils.optString(userJson, "be_liked_count")
                                        mvp_count = JsonUtils.optString(userJson, "mvp_count")
                                        translation_count = JsonUtils.optString(userJson, "translation_count")
                                        // Several fields read keys with different names:
                                        // history_count comes from page_history_count, and
                                        // follow_count from official_account_following_count.
                                        history_count = JsonUtils.optString(userJson, "page_history_count")
                                        page_favorite_count = JsonUtils.optString(userJson, "page_favorite_count")
                                        continuous_reading_count = JsonUtils.optInt(userJson, "continuous_reading_count")
                                        reading_page_count = JsonUtils.optInt(userJson, "reading_page_count")
                                        follow_count = JsonUtils.optString(userJson, "official_account_following_count")
                                        reading_time_this_week =
                                            StringUtils.formatDuration(context, JsonUtils.optString(userJson, "reading_time_this_week"))
                                    }
                                    it.free_download_times_remain = JsonUtils.optInt(userJson, "free_download_times_remain")
                                    it.total_doc_translate_remain = JsonUtils.optLong(userJson, "total_doc_translate_remain")
                                    it.total_doc_addition_remain = JsonUtils.optLong(userJson, "total_doc_addition_remain")
                                    // user_quota is optional. A missing part stops the block at
                                    // that point: with doc_download present but conversation
                                    // missing, the first two fields are set and
                                    // vip_conversation_remain keeps its old value.
                                    try {
                                        val quota: JSONObject = userJson.getJSONObject("user_quota")
                                        it.vip_doc_download_remain = quota.getJSONObject("doc_download").getLong("remain")
                                        it.user_quota_update_time = quota.getLong("update_time")
                                        it.vip_conversation_remain = quota.getJSONObject("conversation").getInt("remain")
                                    } catch (e: Exception) {
                                    }
                                    it.total_conversation_remain = JsonUtils.optInt(userJson, "total_conversation_remain")
                                    it.total_conversation_addition_remain = JsonUtils.optInt(userJson, "total_conversation_addition_remain")
                                    it.free_conversation_times_remain = JsonUtils.optInt(userJson, "free_conversation_times_remain")
                                    // biz, vip_take_effect and svip_take_effect use strict
                                    // getters. A missing key throws, skips the rest of this block
                                    // and lands in the catch below; the rebind then runs with a
                                    // userCenter that is already filled in.
                                    val biz = userJson.getJSONObject("biz")
                                    it.vip_take_effect = userJson.getInt("vip_take_effect")
                                    it.svip_take_effect = userJson.getInt("svip_take_effect")
                                    // A take_effect value of 0 on either tier marks the user as
                                    // VIP. Example: vip_take_effect 0 and svip_take_effect 1 set
                                    // isVIP and read only xy_vip_expire.
                                    if (it.vip_take_effect == 0 || it.svip_take_effect == 0) {
                                        it.isVIP = true
                                        // SimpleDateFormat uses the default locale and time zone,
                                        // producing a year.month.day string for the card's expiry
                                        // line.
                                        val simpleDateFormat = SimpleDateFormat("yyyy.MM.dd")
                                        if (it.vip_take_effect != 1) {
                                            // The expiry arrives in seconds as a double. It is
                                            // truncated before being scaled to milliseconds, for
                                            // example 12.7 becomes 12 and then 12000.
                                            it.xy_vip_expire = biz.getDouble("xy_vip_expire").toLong() * 1000
                                            it.vip_time = simpleDateFormat.format(Date(it.xy_vip_expire))
                                        }
                                        if (it.svip_take_effect != 1) {
                                            it.xy_svip_expire = biz.getDouble("xy_svip_expire").toLong() * 1000
                                            it.svip_time = simpleDateFormat.format(Date(it.xy_svip_expire))
                                        }
                                    } else {
                                        // A non-VIP result leaves the earlier expiry fields
                                        // untouched; only isVIP changes.
                                        it.isVIP = false
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        // Runs whether or not parsing succeeded. bindUserCenter needs userInfo to
                        // be attached to the userCenter here before it can draw the card.
                        userCenter?.userInfo = userInfo
                        bindUserCenter(userCenter)
                    }
                }
            } catch (e: Exception) {
            }
        }.start()
    }

    /**
     * A RESULT_OK for REQUEST_CMONEY rebinds the card from UserManager's current user.
     */
    private fun openCMoneyDetails() {
        (context as Activity).startActivityForResult(Intent(context, CMoneyDetailsActivity::class.java), REQUEST_CMONEY)
    }

    /**
     * The "from" extra tells the coupon screen it was opened from this page's button.
     */
    private fun openCoupon() {
        val intent = Intent(context, CouponActivity::class.java)
        intent.putExtra("from", "user_center_btn")
        (context as Activity).startActivityForResult(intent, REQUEST_COUPON)
    }

    /**
     * Both tracking events fire right after the top-up screen is started, before any result comes
     * back.
     */
    private fun openDosage() {
        (context as Activity).startActivityForResult(Intent(context, DosageActivity::class.java), REQUEST_DOSAGE)
        DataTrackingUtil.trackSimpleEvent("click_doc_topup")
        DataTrackingUtil.trackSimpleEvent("click_recharge_doc_in_user_center")
    }

    /**
     * The VIP check reads UserManager.isVip, not userInfo.isVIP. Non-VIP users are sent to the VIP
     * center instead of the glossary, and that redirect is tracked.
     */
    private fun openMyGlossary() {
        if (!UserManager.getInstance().isVip) {
            openVipCenter()
            DataTrackingUtil.trackSimpleEvent("from_user_center_glossary_to_vippage")
            return
        }
        (context as Activity).startActivity(Intent(context, MyGlossaryActivity::class.java))
    }

    private fun openFileTranslation() {
        (context as Activity).startActivity(Intent(context, MyFileTranslationActivity::class.java))
    }

    private fun openMyTranslation() {
        (context as Activity).startActivity(Intent(context, MyTranslationActivity::class.java))
    }

    /**
     * Reuses REQUEST_COUPON, so a RESULT_OK from the VIP center rebinds the card the same way a
     * coupon result does.
     */
    private fun openVipCenter() {
        (context as Activity).startActivityForResult(
            Intent(context, VIPCenterActivity::class.java),
            REQUEST_COUPON
        )
    }

    private fun openWordBook() {
        val intent = Intent(context, WordBookActivity::class.java)
        (context as Activity).startActivity(intent)
        MobclickAgent.onEvent(context, "click_wordbook_at_user_center")
    }

    /**
     * Asks AdFlowLoader for promotional entries and builds one clickable row for each. Every call
     * appends rows to info_flowad_layout without clearing the ones already there.
     */
    private fun loadPromoEntries() {
        AdFlowLoader.getInstance().load(context, object : AdFlowLoader.AdFlowListener {
            override fun onAdsLoaded(jsonArray: JSONArray) {
                // When an entry fails to parse, the values of the previous entry are kept
                var target = ""
                var group = ""
                var msg = ""
                var canShare = false
                // Each row is inflated and added even when its entry fails to parse. Such a row
                // shows the layout's default content but reuses the previous entry's click values.
                for (i in 0 until jsonArray.length()) {
                    val itemView = LayoutInflater.from(context).inflate(R.layout.menu_item, null)
                        .findViewById<View>(R.id.menu_item)
                    try {
                        val item = jsonArray.getJSONObject(i)
                        msg = item.getString("msg")
                        target = item.getString("target")
                        val leftImage = itemView.findViewById<View>(R.id.left_img) as SimpleDraweeView
                        leftImage.setImageURI(item.getString("img"))
                        val messageText = itemView.findViewById<TextView>(R.id.text)
                        messageText.text = msg
                        // extraImg is itself a JSON string; parseString pulls its tag_image and
                        // text_color fields out of it.
                        val extraImg = JsonUtils.optString(item, "extraImg")
                        (itemView.findViewById<View>(R.id.extra_img) as SimpleDraweeView).setImageURI(
                            JsonUtils.parseString(
                                extraImg,
                                "tag_image"
                            )
                        )
                        // A missing or malformed colour is ignored, and the text keeps its layout
                        // colour.
                        try {
                            messageText.setTextColor(Color.parseColor(JsonUtils.parseString(extraImg, "text_color")))
                        } catch (e: java.lang.Exception) {
                        }
                        group = item.getString("group")
                        canShare = JsonUtils.optBoolean(item, "isShare")
                        // Invite entries are copied into the shared inviteBean, whose inviteUid
                        // the click handler later sends along. If several entries have the group
                        // "invite", the last one wins.
                        if (TextUtils.equals(group, "invite")) {
                            val inviteBean = UserManager.getInstance().inviteBean
                            inviteBean.img = JsonUtils.optString(item, "img")
                            inviteBean.extraImg = JsonUtils.optString(item, "extraImg")
                            inviteBean.msg = msg
                            inviteBean.target = target
                            inviteBean.isShare = canShare
                            inviteBean.group = group
                        }
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                    // Copies the current values into vals so each row's listener keeps its own
                    // entry. The vars above keep changing as the loop moves on.
                    val itemMsg = msg
                    val itemTarget = target
                    val itemGroup = group
                    val itemCanShare = canShare
                    val position = i
                    itemView.setOnClickListener { view ->
                        try {
                            // Targets are matched by substring in this order, and the first match
                            // wins. A target containing both page_member_view and doc_quota_view
                            // opens the VIP center.
                            if (itemTarget.contains("page_member_view")) {
                                openVipCenter()
                            } else if (itemTarget.contains("doc_quota_view")) {
                                // These two screens are started without a request code, so no
                                // result reaches onActivityResult.
                                context.startActivity(Intent(context, DosageActivity::class.java))
                            } else if (itemTarget.contains("ai_quota_view")) {
                                context.startActivity(Intent(context, ChatDosageActivity::class.java))
                            } else {
                                val intent = Intent(context, CommonWebActivity::class.java)
                                // The resolved id is both appended to the URL and passed as its
                                // own extra.
                                val resolveUserId = UserManager.getInstance().resolveUserId(context)
                                // The user id is appended as a query parameter: "path?a=1&" becomes
                                // "path?a=1&id=42", "path" becomes "path?id=42", "path?a=1" "path?a=1&id=42".
                                val separator = if (itemTarget.endsWith("?") || itemTarget.endsWith("&")) ""
                                    else if (itemTarget.contains("?")) "&" else "?"
                                intent.putExtra("webview_url", itemTarget + separator + "id=" + resolveUserId)
                                intent.putExtra("webview_title", itemMsg)
                                intent.putExtra(
                                    "canShare",
                                    itemCanShare
                                )
                                intent.putExtra(
                                    "invite_uid",
                                    UserManager.getInstance().inviteBean.inviteUid
                                )
                                intent.putExtra("userId", resolveUserId)
                                intent.putExtra("group", itemGroup)
                                (context as Activity).startActivity(intent)
                            }
                            // Marks the group as clicked under the key group + "infoflowad", for
                            // example "inviteinfoflowad" for the invite group.
                            PreferenceHelper.putValue(context, itemGroup + "infoflowad", true)
                            DataTrackingUtil.trackEvent(
                                "click_promotion_article",
                                "target",
                                itemTarget
                            )
                            // Only the first row has its own event; every later row shares the
                            // second event name. The show events below use the same split.
                            if (position == 0) {
                                DataTrackingUtil.trackSimpleEvent("click_center_opevent_1")
                            } else {
                                DataTrackingUtil.trackSimpleEvent("click_center_opevent_2")
                            }
                        } catch (e: Exception) {
                        }
                    }
                    infoFlowadLayoutView.addView(itemView)
                    if (i == 0) {
                        DataTrackingUtil.trackSimpleEvent("show_center_opevent_1")
                    } else {
                        DataTrackingUtil.trackSimpleEvent("show_center_opevent_2")
                    }
                }
            }
        })
    }

    /**
     * The *_LOGIN-style codes reopen the screen the user tapped before being sent to log in.
     * REQUEST_COUPON, DOSAGE and CMONEY only rebind the card.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int) {
        // Each branch acts only on RESULT_OK. Any other result code falls through to the end and
        // does nothing.
        if (requestCode == REQUEST_COUPON) {
            if (resultCode == Activity.RESULT_OK) {
                // Unlike the DOSAGE and CMONEY branches, this one does not refresh the userInfo
                // field before binding. The !! requires the user to still be cached.
                bindUserInfo(UserManager.getInstance().getUserInfo()!!)
                return
            }
        } else if (requestCode == REQUEST_DOSAGE) {
            if (resultCode == Activity.RESULT_OK) {
                userInfo = UserManager.getInstance().getUserInfo()
                bindUserInfo(userInfo!!)
                return
            }
        } else if (requestCode == REQUEST_CMONEY) {
            if (resultCode == Activity.RESULT_OK) {
                userInfo = UserManager.getInstance().getUserInfo()
                bindUserInfo(userInfo!!)
                return
            }
        } else if (requestCode == REQUEST_CMONEY_LOGIN) {
            // These branches open the screen directly rather than through requireLogin. That
            // matters because the userInfo field stays null until the next refreshOnShow, even
            // though the user has now logged in.
            if (resultCode == Activity.RESULT_OK) {
                openCMoneyDetails()
                return
            }
        } else if (requestCode == REQUEST_MY_TRANSLATION) {
            if (resultCode == Activity.RESULT_OK) {
                openMyTranslation()
                return
            }
        } else if (requestCode == REQUEST_WORD_BOOK) {
            if (resultCode == Activity.RESULT_OK) {
                openWordBook()
                return
            }
        } else if (requestCode == REQUEST_MY_FILE_RECHARGE) {
            if (resultCode == Activity.RESULT_OK) {
                openDosage()
                return
            }
        } else if (requestCode == REQUEST_GLOSSARY) {
            if (resultCode == Activity.RESULT_OK) {
                // openMyGlossary still applies its VIP check, so a newly logged-in non-VIP user
                // lands on the VIP center.
                openMyGlossary()
                return
            }
        } else if (requestCode == REQUEST_COUPON_LOGIN) {
            if (resultCode == Activity.RESULT_OK) {
                openCoupon()
                return
            }
        } else if (requestCode == REQUEST_CHAT_DOSAGE && resultCode == Activity.RESULT_OK) {
            (context as Activity).startActivity(Intent(context, ChatDosageActivity::class.java))
            return
        }
    }

    /**
     * Three cases. On the first call it runs only the full refresh. On later calls with a
     * logged-in user it paints from cache when the user has logged in since the last call, then
     * refreshes from the network. When logged out it clears the field and paints the logged-out
     * card.
     */
    fun refreshOnShow() {
        if (firstLoad) {
            firstLoad = false
            refreshUserInfo()
            if (UserManager.getInstance().getUserInfo() != null) {
                // Records the page view only when someone is logged in; constructing
                // PageViewTracker is the whole call.
                PageViewTracker(context, "user_center")
            }
        } else if (UserManager.getInstance().getUserInfo() != null) {
            if (userInfo == null) {
                userInfo = UserManager.getInstance().getUserInfo()
                // The header is drawn from whatever userCenter currently holds, before the network
                // refresh below replaces it.
                refreshUserHeader()
                bindUserInfo(userInfo!!)
                PageViewTracker(context, "user_center")
            }

            // Runs on every show while logged in, so each visit to the page sends a user request.
            refreshUserInfo()
        } else if (UserManager.getInstance().getUserInfo() == null) {
            // Clearing the field makes requireLogin route taps to the login screen again.
            userInfo = null
            showLoggedOutState()
        }
    }

    /**
     * Draws one of three card states: non-VIP, vip_type "vip" or vip_type "svip", with the type
     * compared case-insensitively. A VIP whose vip_type matches neither keeps the colours and
     * backgrounds from the previous binding but still gets the new texts and the visible VIP icon.
     */
    fun bindUserInfo(user: UserInfo) {
        userNoLoginTipsView.visibility = GONE
        // The non-VIP state hides the tier badge, the quota button and the VIP icon, and its
        // Chinese and other-locale texts match the logged-out card.
        if (!user.isVIP) {
            vipCardVipIvView.visibility = GONE
            if (isChineseLocale) {
                toVipBtnView.text = "\u201c\u53cc\u5341\u4e00\u4f1a\u5458\u5168\u573a\u4e94\u6298"
                toVipBtnView.setTextColor(Color.parseColor("#3D0800"))
                toVipBtnView.setBackgroundResource(R.drawable.to_vip_btn_vip_618)
                vipCardIconView.setImageResource(R.drawable.user_618)
                myGlossaryView.setLeftDrawable(R.drawable.user_glossary_novip2)
                vipCardBgView.setBackgroundResource(R.drawable.user_center_novip_618)
            } else {
                toVipBtnView.setText(R.string.get_vip_now)
                toVipBtnView.setTextColor(Color.parseColor("#0F1A14"))
                toVipBtnView.setBackgroundResource(R.drawable.to_vip_btn_novip)
                vipCardIconView.setImageResource(R.drawable.crown_logo_novip)
                myGlossaryView.setLeftDrawable(R.drawable.user_glossary_novip)
                vipCardBgView.setBackgroundResource(R.drawable.user_center_novip_bg)
            }
            vipCardVipTvView.visibility = VISIBLE
            vipCardVipTvView.setTextColor(Color.WHITE)
            vipCardExpireDateView.setTextColor(Color.parseColor("#CCFFFFFF"))
            vipCardVipTvView.setText(R.string.become_xiaoyi_vip)
            vipCardVipTvView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.vip_card_vip_tv))
            vipCardExpireDateView.setText(R.string.enjoy_million_characters_translation_privileges)
            vipCardExpireDateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.vip_card_equity_text))
            showVipQuotaBtnView.visibility = GONE
            userCenterVipView.visibility = GONE
        } else {
            // For members the caption is hidden, but its size and text are still set, so the view
            // is ready if it is shown again.
            myGlossaryView.setLeftDrawable(R.drawable.user_my_glossary)
            vipCardVipTvView.visibility = GONE
            // Members use fixed SP sizes, whereas the non-member states use PX dimensions from
            // resources.
            vipCardVipTvView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            vipCardVipTvView.setText(context.getString(R.string.membership))
            if (isChineseLocale) {
                toVipBtnView.text = "\u9650\u65f65\u6298 \u62bd\u82f9\u679c16"
            } else {
                toVipBtnView.setText(R.string.vipcenter)
            }
            vipCardExpireDateView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            if (user.vip_type.equals("vip", true)) {
                if (isChineseLocale) {
                    toVipBtnView.setTextColor(Color.parseColor("#3D0800"))
                    toVipBtnView.setBackgroundResource(R.drawable.to_vip_btn_vip_618)
                    vipCardIconView.setImageResource(R.drawable.user_618_vip)
                    vipCardBgView.setBackgroundResource(R.drawable.user_center_vip_618)
                    showVipQuotaBtnView.setImageResource(R.drawable.info_circle_618)
                    vipCardVipTvView.setTextColor(Color.WHITE)
                    vipCardExpireDateView.setTextColor(Color.parseColor("#CCFFFFFF"))
                    vipCardVipIvView.setImageResource(R.drawable.user_center_vip_type_vip2)
                } else {
                    toVipBtnView.setTextColor(ResourceUtils.resolveColor(context, R.color.vip_to_vip_btn))
                    toVipBtnView.setBackgroundResource(R.drawable.to_vip_btn_vip)
                    vipCardIconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.crown_logo_vip))
                    vipCardBgView.setBackgroundResource(R.drawable.user_center_vip_bg)
                    vipCardVipTvView.setTextColor(Color.parseColor("#664929"))
                    vipCardExpireDateView.setTextColor(ResourceUtils.resolveColor(context, R.color.vip_card_expire_date))
                    vipCardVipIvView.setImageResource(R.drawable.user_center_vip_type_vip)
                }
                // vip_time is the "yyyy.MM.dd" string built in refreshUserInfo. If no expiry was
                // ever parsed, it shows whatever value vip_time held before.
                vipCardExpireDateView.setText(user.vip_time + " " + context.getString(R.string.expired))
                userCenterVipView.setImageResource(R.drawable.vip)
                showVipQuotaBtnView.visibility = VISIBLE
            } else if (user.vip_type.equals("svip", true)) {
                if (isChineseLocale) {
                    toVipBtnView.setTextColor(Color.parseColor("#3D0800"))
                    toVipBtnView.setBackgroundResource(R.drawable.to_vip_btn_vip_618)
                    vipCardIconView.setImageResource(R.drawable.user_618_svip)
                    vipCardBgView.setBackgroundResource(R.drawable.user_center_svip_618)
                    vipCardVipTvView.setTextColor(Color.WHITE)
                    vipCardExpireDateView.setTextColor(Color.parseColor("#CCFFFFFF"))
                    showVipQuotaBtnView.setImageResource(R.drawable.info_circle_618)
                } else {
                    toVipBtnView.setTextColor(ResourceUtils.resolveColor(context, R.color.svip_to_vip_btn))
                    toVipBtnView.setBackgroundResource(R.drawable.to_vip_btn_svip)
                    vipCardIconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.crown_logo_svip))
                    vipCardBgView.setBackgroundResource(R.drawable.user_center_svip_bg)
                    vipCardVipTvView.setTextColor(Color.parseColor("#FFF7E6"))
                    vipCardExpireDateView.setTextColor(ResourceUtils.resolveColor(context, R.color.svip_vip_card_expire_date))
                }
                // The svip branch sets both the visibility and the image of the tier badge.
                vipCardVipIvView.visibility = VISIBLE
                vipCardVipIvView.setImageResource(R.drawable.user_center_vip_type_svip)
                vipCardExpireDateView.setText(user.svip_time + " " + context.getString(R.string.expired))
                userCenterVipView.setImageResource(R.drawable.svip)
                showVipQuotaBtnView.visibility = VISIBLE
            }
            // Shown for every member, whatever the vip_type.
            userCenterVipView.visibility = VISIBLE
        }
    }

    /**
     * Stores the given UserCenter, then repaints the header, the card and the reading badge when
     * it is non-null. A null userInfo inside it throws at the !!, and the exception is swallowed;
     * by then the header is already repainted but the card and badge are not.
     */
    fun bindUserCenter(userCenter: UserCenter?) {
        try {
            this.userCenter = userCenter
            if (userCenter != null) {
                refreshUserHeader()
                bindUserInfo(userCenter.userInfo!!)
                continuousReadingLayoutView.visibility = VISIBLE
                // Zero reading days gives a grey background with the text formatted with "0". Any
                // other count, for example 5, formats the text with "5" and takes its background
                // from BadgeConfig.badgeDrawableFor(5).
                if (userCenter.continuous_reading_count == 0) {
                    continuousReadingTvView.text = String.format(context.getString(R.string.continuous_reading), "0")
                    continuousReadingLayoutView.setBackgroundResource(R.drawable.gray_radius10_b0)
                } else {
                    continuousReadingTvView.text = String.format(
                        context.getString(R.string.continuous_reading),
                        userCenter.continuous_reading_count.toString()
                    )
                    continuousReadingLayoutView.setBackgroundResource(
                        BadgeConfig.badgeDrawableFor(
                            userCenter.continuous_reading_count
                        )
                    )
                }
            }
        } catch (e: Exception) {
        }
    }
}
