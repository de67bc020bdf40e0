/*
 * Shows the user's profile screen: avatar and name, a membership card, four activity counts, a
 * column of server-configured promotion rows, and shortcuts to translation, favorites, glossary,
 * coupon and top-up pages. On create and on later resumes, refreshUserCenter reads the current
 * user from UserManager. It then either draws the logged-out state or fetches account data on a
 * worker thread; actOnUser parses that JSON into userInfo and a fresh UserCenter, and
 * updateUserCenter and updateUserCMoneyVip redraw the views. Most shortcuts pass through
 * requireLogin, which sends a logged-out user to LoginActivity with a per-target request code, and
 * onActivityResult opens the original target once login returns RESULT_OK. The userInfo field is
 * this screen's record of who is signed in, and onResume compares it with UserManager to detect
 * logins and logouts made on other screens.
 */
package com.evvabex.activity.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.app.ActivityCompat
import androidx.core.widget.TextViewCompat
import com.evvabex.activity.R
import com.evvabex.activity.common.AppConstant
import com.evvabex.activity.common.BaseShareActivity
import com.evvabex.activity.model.UserCenter
import com.evvabex.activity.model.UserInfo
import com.evvabex.activity.utils.DataTrackingUtil
import com.evvabex.activity.utils.ClipboardUtils
import com.evvabex.activity.utils.KeyboardUtils2
import com.evvabex.activity.utils.PermissionChecker
import com.evvabex.activity.utils.ScreenUtils
import com.evvabex.activity.utils.PreferenceHelper
import com.evvabex.activity.utils.StatusBarUtils
import com.evvabex.activity.utils.UserManager
import com.evvabex.activity.view.DrawableTextView
import com.facebook.drawee.view.SimpleDraweeView
import com.umeng.analytics.MobclickAgent
import d4.PromotionClickListener
import app.network.UserLoader
import app.network.JsonUtils
import m4.MenuConfig
import popup.PageViewTracker
import com.evvabex.activity.popupwindow.VipQuotaWindow
import com.bytedance.applog.tracker.Tracker
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONObject

class UserCenterActivity : BaseShareActivity() {

    /**
     * Account last read from UserManager; null means this screen treats the user as logged out,
     * which requireLogin and onResume both rely on.
     */
    private var userInfo: UserInfo? = null
    /**
     * Counts and profile data from the most recent parsed reply; updateUserInfoView reads the name
     * and avatar from here rather than from userInfo.
     */
    private var userCenter: UserCenter? = null
    /**
     * True until the first onResume, which directly follows onCreate's own refresh and therefore
     * skips refreshing again.
     */
    private var firstResume = true

    /**
     * Request codes for startActivityForResult; onActivityResult routes on them, so each value
     * must stay distinct. REQUEST_VIP_CENTER is shared by the VIP center and the coupon page, and
     * RESULT_OK from either one redraws the membership card.
     */
    private val REQUEST_VIP_CENTER = 888
    private val REQUEST_DOSAGE = 999
    private val REQUEST_CMONEY_DETAILS = 666
    /**
     * From here on, each code names the page to open once LoginActivity comes back with RESULT_OK
     * after a login redirect.
     */
    private val REQUEST_LOGIN_FOR_CMONEY = 8001
    private val REQUEST_TRANSLATION = 8002
    private val REQUEST_FILE_TRANSLATION = 8003
    private val REQUEST_FAVORITE = 8004
    private val REQUEST_HISTORY = 8005
    private val REQUEST_ATTENTION = 8006
    private val REQUEST_WORDBOOK = 8007
    private val REQUEST_TOP_UP = 8008
    private val REQUEST_GLOSSARY = 8009
    private val REQUEST_COUPON = 8010
    private val REQUEST_RESERVED = 8011

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // 不调用 super：不恢复保存的视图状态
    }

    // 显示「高级数据服务额度明细」弹窗
    private fun onShowVipQuotaClick(activity: UserCenterActivity, view: View) {
        // Reports the click to the applog Tracker before acting; every click handler in this class
        // starts this way.
        Tracker.onClick(view)
        VipQuotaWindow(activity)
    }

    // 退出用户中心
    private fun onBackClick(activity: UserCenterActivity, view: View) {
        Tracker.onClick(view)
        activity.finish()
    }

    // 用户登出状态：显示 "立即登录"
    private fun showLoggedOutState() {
        // All view updates sit in one try whose catch is empty, so a missing or mistyped view
        // silently stops every update after it.
        try {
            findViewById<SimpleDraweeView>(R.id.user_center_portrait).setImageResource(R.drawable.default_head_grey)
            findViewById<TextView>(R.id.user_center_name).setText(R.string.login_immediately)
            findViewById<DrawableTextView>(R.id.user_center_vip).setText(R.string.login_experience_more)

            // 设置皇冠图标
            findViewById<DrawableTextView>(R.id.user_center_vip).setLeftDrawable(null)

            // 用户关注，收藏，浏览，翻译清空
            findViewById<Group>(R.id.user_infor_group).visibility = View.GONE

            // 显示隐藏高级数据服务额度图标
            findViewById<ImageView>(R.id.show_vip_quota_btn).visibility = View.GONE

            //添加用户点击事件
            findViewById<TextView>(R.id.user_center_name).setOnClickListener { view: View -> this.onNameClick(this, view) }

            //添加用户点击事件
            findViewById<SimpleDraweeView>(R.id.user_center_portrait).setOnClickListener { view: View -> this.onPortraitClick(this, view) }

            // Puts back the icons beside the four counts, which onResume strips when a login is
            // detected, so the logged-out screen shows icons where numbers would be.
            findViewById<DrawableTextView>(R.id.follow_count).setLeftDrawable(R.drawable.my_follow)
            findViewById<DrawableTextView>(R.id.favorite_count).setLeftDrawable(R.drawable.my_collection)
            findViewById<DrawableTextView>(R.id.history_count).setLeftDrawable(R.drawable.my_browse)
            findViewById<DrawableTextView>(R.id.translation_count).setLeftDrawable(R.drawable.user_center_translate)

            findViewById<ImageView>(R.id.vip_card_vip_iv).setImageResource(R.drawable.user_center_vip_type_no)
            findViewById<TextView>(R.id.vip_card_vip_tv).text = ""

            // isNewUi picks between two drawable sets for the VIP button; the same switch recurs
            // for every card state in updateUserCMoneyVip.
            if (ClipboardUtils.isNewUi) {
                findViewById<ImageView>(R.id.to_vip_btn).setImageResource(R.drawable.to_vip_btn_novip11)
            } else {
                findViewById<ImageView>(R.id.to_vip_btn).setImageResource(R.drawable.to_vip_btn_novip)
            }

            findViewById<ImageView>(R.id.vip_card_icon).setImageResource(R.drawable.crown_logo_novip)
            findViewById<View>(R.id.vip_card_bg).setBackgroundResource(R.drawable.user_center_novip)

            // Hides the expiry line and shows the non-member hint, the reverse of what
            // updateUserCMoneyVip's member branch does.
            findViewById<TextView>(R.id.vip_card_expire_date).visibility = View.GONE
            findViewById<ImageView>(R.id.vip_card_novip_tips).visibility = View.VISIBLE

            findViewById<DrawableTextView>(R.id.my_glossary).setTopDrawable(R.drawable.user_glossary_novip)
        } catch (e: Exception) {
        }

    }

    // 点击 「立即登录」
    private fun onNameClick(activity: UserCenterActivity, view: View) {
        Tracker.onClick(view)
        // Opened with plain startActivity, so no result comes back here; onResume notices the new
        // login instead and switches the layout.
        activity.startActivity(Intent(activity, LoginActivity::class.java))
    }

    // 点击 「头像」
    private fun onPortraitClick(activity: UserCenterActivity, view: View) {
        Tracker.onClick(view)
        activity.startActivity(Intent(activity, LoginActivity::class.java))
    }

    /**
     * Draws the name and avatar from userCenter.userInfo, falling back to default_head when the
     * avatar is null or empty. The two listeners replace the login-opening ones set by
     * showLoggedOutState with handlers that only record the tap.
     */
    private fun updateUserInfoView() {
        findViewById<TextView>(R.id.user_center_name).text = userCenter?.userInfo?.name

        if (TextUtils.isEmpty(userCenter?.userInfo?.avatar)) {
            findViewById<SimpleDraweeView>(R.id.user_center_portrait).setImageResource(R.drawable.default_head)
        } else {
            // Reached only when isEmpty returned false, which also means userCenter and its
            // userInfo were non-null, so the two !! cannot fail here.
            findViewById<SimpleDraweeView>(R.id.user_center_portrait).setImageURI(userCenter!!.userInfo!!.avatar)
        }

        findViewById<TextView>(R.id.user_center_name).setOnClickListener { view: View -> this.onUserNameTapped(view) }
        findViewById<SimpleDraweeView>(R.id.user_center_portrait).setOnClickListener { view: View -> this.onPortraitTapped(view) }
    }

    /**
     * Returns true when a user is held; otherwise starts LoginActivity for result with requestCode
     * and returns false so the caller skips its action. Example: tapping favorites while logged
     * out sends 8004, and a RESULT_OK for 8004 makes onActivityResult call openFavorites.
     */
    private fun requireLogin(requestCode: Int): Boolean {
        if (userInfo == null) {
            val intent = Intent(this, LoginActivity::class.java)
            startActivityForResult(intent, requestCode)
            return false
        }
        return true
    }

    private fun refreshUserCenter() {
        // Re-read on every call, so a login or logout made on another screen is picked up here.
        userInfo = UserManager.getInstance().currentUser

        if (userInfo == null) {
            //未登录或登录状况异常
            showLoggedOutState()
        } else {
            // loadUserInfo is called on a plain Thread and returns its reply as a string, so the
            // wait stays off the UI thread; the result comes back through runOnUiThread.
            Thread { fetchUserCenter(this) }.start()
        }
    }

    // 在后台线程获取用户信息
    private fun fetchUserCenter(activity: UserCenterActivity) {
        val userResult = UserLoader.loadUserInfo(activity, userInfo!!.id, "", false)
        // An empty reply or a finishing activity ends the work here, so nothing tries to draw on a
        // screen that is closing.
        if (TextUtils.isEmpty(userResult) || activity.isFinishing) {
            return
        }
        // Views may only be touched on the main thread, so both parsing and drawing are posted
        // there.
        activity.runOnUiThread { actOnUser(userResult) }
    }

    // 根据获取的用户信息，更新本地用户信息
    private fun actOnUser(userResult: String?) {
        // Fields are copied only when rc equals the string "0"; any other rc, or an exception
        // caught below, leaves userInfo and userCenter as they were, and the view update at the
        // end of the method still runs.
        try {
            val result = JSONObject(userResult!!)

            if (TextUtils.equals(result.getString("rc"), "0")) {
                val user = result.getJSONObject("user")
                // onResume may have cleared userInfo after a logout while the fetch was running;
                // in that case nothing is copied.
                if (userInfo != null) {
                    userInfo!!.cloud_num = JsonUtils.getString(user, "point")
                    // Plain JSONObject getters such as this one, getJSONObject("biz") and getInt
                    // throw when the key is missing, which ends the parse at that point and jumps
                    // to the outer catch; the JsonUtils helpers are used for the other fields.
                    userInfo!!.vip_type = user.getString("vip_type")

                    // A new UserCenter is built for each reply and only replaces userCenter after
                    // all its counts are filled in.
                    val center = UserCenter()

                    center.be_liked_count = JsonUtils.getString(user, "be_liked_count")
                    center.mvp_count = JsonUtils.getString(user, "mvp_count")
                    center.translation_count = JsonUtils.getString(user, "translation_count")
                    // Uses the same reading_page_count key as reading_page_count below; only the
                    // latter gets the page-unit suffix. Example: "12" gives history_count "12" and
                    // reading_page_count "12" followed by R.string.page.
                    center.history_count = JsonUtils.getString(user, "reading_page_count")
                    center.page_favorite_count = JsonUtils.getString(user, "page_favorite_count")
                    center.continuous_reading_count = JsonUtils.getString(user, "continuous_reading_count")
                    center.reading_page_count = JsonUtils.getString(user, "reading_page_count").toString() + getString(R.string.page)
                    center.follow_count = JsonUtils.getString(user, "official_account_following_count")
                    center.reading_time_this_week = KeyboardUtils2.formatReadingTime(this, JsonUtils.getString(user, "reading_time_this_week"))

                    userCenter = center

                    // 设置免费下载次数
                    userInfo!!.free_download_times_remain = JsonUtils.getInt(user, "free_download_times_remain")

                    // 设置双语翻译页数
                    userInfo!!.total_doc_translate_remain = JsonUtils.getLong(user, "total_doc_translate_remain")

                    // 设置解析增值页数
                    userInfo!!.total_doc_addition_remain = JsonUtils.getLong(user, "total_doc_addition_remain")

                    // 高级数据服务剩余下载量
                    try {
                        // Quota data has its own try, so a reply without user_quota or
                        // doc_download keeps the previous quota values and the rest of the parse
                        // carries on.
                        val userQuota = user.getJSONObject("user_quota")
                        val docDownload = userQuota.getJSONObject("doc_download")
                        userInfo!!.vip_doc_download_remain = docDownload.getLong("remain")
                        userInfo!!.user_quota_update_time = userQuota.getLong("update_time");
                    } catch (e: Exception) {
                    }

                    // biz is read before the membership checks because both expiry timestamps come
                    // from it.
                    val biz = user.getJSONObject("biz")
                    userInfo!!.vip_take_effect = user.getInt("vip_take_effect")
                    userInfo!!.svip_take_effect = user.getInt("svip_take_effect")

                    // The user counts as a member when either flag equals 0, and each expiry is
                    // parsed only when its own flag is not 1. Example: vip_take_effect 0 with
                    // svip_take_effect 1 sets isVIP and fills only the vip expiry; both flags 1
                    // gives isVIP false.
                    if (userInfo!!.vip_take_effect == 0 || userInfo!!.svip_take_effect == 0) {
                        //vip
                        userInfo!!.isVIP = true

                        // SimpleDateFormat uses the device's default locale and time zone, so the
                        // day shown follows the device's zone.
                        val format: DateFormat = SimpleDateFormat("yyyy-MM-dd")

                        if (userInfo!!.vip_take_effect != 1) {
                            // The value is treated as seconds: toLong drops any fraction before
                            // the multiply by 1000 gives milliseconds for Date, so 1700000000.9
                            // becomes 1700000000000.
                            userInfo!!.xy_vip_expire = biz.getDouble("xy_vip_expire").toLong() * 1000L
                            userInfo!!.vip_time = format.format(Date(userInfo!!.xy_vip_expire))
                        }

                        if (userInfo!!.svip_take_effect != 1) {
                            userInfo!!.xy_svip_expire = biz.getDouble("xy_svip_expire").toLong() * 1000L
                            userInfo!!.svip_time = format.format(Date(userInfo!!.xy_svip_expire))
                        }
                    } else {
                        //非VIP用户
                        userInfo!!.isVIP = false
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Runs whether or not parsing succeeded; after a good parse it attaches the updated
        // account to the fresh counts, so updateUserCenter can draw both from one object.
        if (userCenter != null) {
            userCenter!!.userInfo = userInfo
        }

        // If no reply has ever parsed, userCenter is still null and updateUserCenter changes no
        // view.
        updateUserCenter(userCenter)
    }

    // 「使用 CY币」
    private fun openCMoneyDetails() {
        val intent = Intent(this, CMoneyDetailsActivity::class.java)
        // Started for result so that a RESULT_OK reloads the account from UserManager and redraws
        // the membership card.
        startActivityForResult(intent, REQUEST_CMONEY_DETAILS)
    }

    // 收藏
    private fun openFavorites() {
        val intent = Intent(this, MyHistoryCollectionActivity::class.java)
        startActivity(intent)
    }

    // 「优惠券」
    private fun openCoupon() {
        val intent = Intent(this, CouponActivity::class.java)
        intent.putExtra("from", "user_center_btn")
        // Uses REQUEST_VIP_CENTER rather than REQUEST_COUPON, so RESULT_OK from the coupon page
        // redraws the membership card instead of reopening coupons.
        startActivityForResult(intent, REQUEST_VIP_CENTER)
    }

    // 「双语文件翻译点数」
    private fun openDosage() {
        val intent = Intent(this, DosageActivity::class.java)
        // RESULT_OK under REQUEST_DOSAGE reloads userInfo from UserManager and redraws the card;
        // the event is tracked after the launch.
        startActivityForResult(intent, REQUEST_DOSAGE)
        DataTrackingUtil.trackSimpleEvent("click_doc_topup")
    }

    // 「关注公众号」
    private fun openAttentionList() {
        val intent = Intent(this, AttentionListActivity::class.java)
        intent.putExtra("type", 2)
        startActivity(intent)
    }

    // 「我的术语库」
    private fun openGlossary() {
        // Login is checked through UserManager here rather than userInfo; a user it reports as
        // logged out is sent to the VIP center, with its own event, instead of the glossary.
        if (!UserManager.getInstance().isLoggedIn) {
            openVipCenter()
            DataTrackingUtil.trackSimpleEvent("from_user_center_glossary_to_vippage")
            return
        }

        val intent = Intent(this@UserCenterActivity, MyGlossaryActivity::class.java)
        startActivity(intent)
    }

    // 浏览记录
    private fun openHistory() {
        val intent = Intent(this, MyHistoryCollectionActivity::class.java)
        // Opens the same activity as openFavorites and differs only by the type extra "history".
        intent.putExtra("type", "history")
        startActivity(intent)
    }

    // 双语文件翻译
    private fun openFileTranslation() {
        val intent = Intent(this, MyFileTranslationActivity::class.java)
        startActivity(intent)
    }

    // 翻译过的内容
    private fun openTranslations() {
        val intent = Intent(this, MyTranslationActivity::class.java)
        startActivity(intent)
    }

    // 打开会员中心
    private fun openVipCenter() {
        val intent = Intent(this, VIPCenterActivity::class.java)
        startActivityForResult(intent, REQUEST_VIP_CENTER)
    }

    // 「单词本」
    private fun openWordBook() {
        val intent = Intent(this, WordBookActivity::class.java)
        startActivity(intent)
        // The Umeng event is sent after the launch.
        MobclickAgent.onEvent(this, "click_wordbook_at_user_center")
    }

    // 推广条目点击
    private fun handlePromotionClick(
        itemUrl: String,
        activity: UserCenterActivity,
        itemTitle: String,
        canShare: Boolean,
        group: String,
        itemView: View,
        view: View
    ) {
        Tracker.onClick(view)
        try {
            // Targets containing page_member_view open the VIP center in this app; every other
            // target opens CommonWebActivity with the user and invite ids as extras.
            if (itemUrl.contains("page_member_view")) {
                activity.openVipCenter()
            } else {
                val intent = Intent(activity, CommonWebActivity::class.java)
                val userId = UserManager.getInstance().getUserId(activity)
                // The id is added as "id=" + userId with no separator of its own, so itemUrl needs
                // to end in "?" or "&" already; an itemUrl ending in "?" with user id 42 yields
                // ...?id=42.
                intent.putExtra(
                    "webview_url",
                    itemUrl + "id=" + userId
                )
                intent.putExtra("webview_title", itemTitle)
                intent.putExtra("canShare", canShare)
                intent.putExtra("invite_uid", UserManager.getInstance().inviteBean.inviteUid)
                intent.putExtra("userId", userId)
                intent.putExtra("group", group)

                activity.startActivity(intent)
            }
            // Stores true under group + "infoflowad", so group "invite" gives key
            // "inviteinfoflowad"; menuAddItem reads the same key to keep this row's red dot hidden
            // on later visits, and the next line hides it now.
            PreferenceHelper.put(activity, group + "infoflowad", true)
            itemView.findViewById<View>(R.id.red_dot)
                .visibility = View.GONE
            MenuConfig.getInstance().refresh()
            // All steps share one try with an empty catch, so a failure anywhere above skips this
            // tracking event and every remaining step.
            DataTrackingUtil.trackEvent("click_promotion_article", "target", itemUrl)
        } catch (e: Exception) {
        }

    }

    /**
     * Wires the fixed buttons once, from onCreate. The name and portrait are not wired here;
     * showLoggedOutState and updateUserInfoView set their listeners according to login state.
     */
    private fun bindClickListeners() {
        // 退出用户中心
        findViewById<ImageView>(R.id.backbutton).setOnClickListener { view: View -> this.onBackClick(this, view) }

        // 点击会员卡片，打开会员中心
        findViewById<View>(R.id.vip_card_bg).setOnClickListener { view: View -> this.onVipCardClick(this, view) }

        // 「使用 CY币」
        findViewById<DrawableTextView>(R.id.user_center_vip_cmoney).setOnClickListener { view: View -> this.onCMoneyClick(this, view) }

        // 反馈与求助
        findViewById<ImageView>(R.id.feedback).setOnClickListener { view: View -> this.onFeedbackClick(this, view) }

        // 点击设置
        findViewById<ImageView>(R.id.setting).setOnClickListener { view: View -> this.onSettingsClick(this, view) }

        // 会员中心
        findViewById<DrawableTextView>(R.id.user_center_vip).setOnClickListener { view: View -> this.onVipClick(this, view) }

        // 关注文字
        findViewById<TextView>(R.id.follow_count_name).setOnClickListener { view: View -> this.onFollowNameClick(this, view) }

        // 关注数字
        findViewById<DrawableTextView>(R.id.follow_count).setOnClickListener { view: View -> this.onFollowClick(this, view) }

        // 收藏数字
        findViewById<DrawableTextView>(R.id.favorite_count).setOnClickListener { view: View -> this.onFavoriteClick(this, view) }

        // 收藏文字
        findViewById<TextView>(R.id.favorite_count_name).setOnClickListener { view: View -> this.onFavoriteNameClick(this, view) }

        // 浏览数字
        findViewById<DrawableTextView>(R.id.history_count).setOnClickListener { view: View -> this.onHistoryClick(this, view) }

        // 浏览文字
        findViewById<TextView>(R.id.history_count_name).setOnClickListener { view: View -> this.onHistoryNameClick(this, view) }

        // 翻译数字
        findViewById<DrawableTextView>(R.id.translation_count).setOnClickListener { view: View -> this.onTranslationClick(this, view) }

        // 翻译文字
        findViewById<TextView>(R.id.translation_count_name).setOnClickListener { view: View -> this.onTranslationNameClick(this, view) }

        // 双语文件翻译
        findViewById<DrawableTextView>(R.id.my_file).setOnClickListener { view: View -> this.onFileClick(this, view) }

        // 充值点数
        findViewById<DrawableTextView>(R.id.my_file_recharge).setOnClickListener { view: View -> this.onFileRechargeClick(this, view) }

        // 「单词本」
        findViewById<DrawableTextView>(R.id.my_word_book).setOnClickListener { view: View -> this.onWordBookClick(this, view) }

        // 「云词库」
        findViewById<DrawableTextView>(R.id.my_glossary).setOnClickListener { view: View -> this.onGlossaryClick(this, view) }

        // 优惠券
        findViewById<TextView>(R.id.user_center_coupon).setOnClickListener { view: View -> this.onCouponClick(this, view) }

        // A tap on the expiry line opens the quota window only for a logged-in user; see
        // onExpireDateClick.
        findViewById<TextView>(R.id.vip_card_expire_date).setOnClickListener { view: View -> this.onExpireDateClick(this, view) }

        // 显示「高级数据服务额度明细」弹窗
        findViewById<ImageView>(R.id.show_vip_quota_btn).setOnClickListener { view: View ->
            onShowVipQuotaClick(
                this,
                view
            )
        }
    }

    /**
     * Tracks the membership card as the entry path, then opens the VIP center whether or not the
     * user is logged in.
     */
    private fun onVipCardClick(activity: UserCenterActivity, view: View) {
        Tracker.onClick(view)
        val properties = JSONObject()
        try {
            properties.put("path", "vipcard")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        DataTrackingUtil.trackEventObject("visit_vippage", properties)
        activity.openVipCenter()
    }

    private fun onCMoneyClick(activity: UserCenterActivity, view: View) {
        Tracker.onClick(view)
        // Redirects through REQUEST_LOGIN_FOR_CMONEY, whose RESULT_OK opens the details page; the
        // details page itself reports back under REQUEST_CMONEY_DETAILS.
        if (activity.requireLogin(activity.REQUEST_LOGIN_FOR_CMONEY)) {
            activity.openCMoneyDetails()
        }
    }

    private fun onFeedbackClick(activity: UserCenterActivity, view: View) {
        Tracker.onClick(view)
        activity.startActivity(Intent(activity, FeedbackActivity::class.java))
    }

    private fun onSettingsClick(activity: UserCenterActivity, view: View) {
        Tracker.onClick(view)
        activity.startActivity(Intent(activity, SettingsActivity::class.java))
    }

    private fun onVipClick(activity: UserCenterActivity, view: View) {
        Tracker.onClick(view)
        activity.openVipCenter()
    }

    /**
     * Each count's text label and number share one action and one login code, so both taps reopen
     * the same page after a login.
     */
    private fun onFollowNameClick(activity: UserCenterActivity, view: View) {
        Tracker.onClick(view)
        if (activity.requireLogin(activity.REQUEST_ATTENTION)) {
            activity.openAttentionList()
        }
    }

    private fun onFollowClick(activity: UserCenterActivity, view: View) {
        Tracker.onClick(view)
        if (activity.requireLogin(activity.REQUEST_ATTENTION)) {
            activity.openAttentionList()
        }
    }

    private fun onFavoriteClick(activity: UserCenterActivity, view: View) {
        Tracker.onClick(view)
        if (activity.requireLogin(activity.REQUEST_FAVORITE)) {
            activity.openFavorites()
        }
    }

    private fun onFavoriteNameClick(activity: UserCenterActivity, view: View) {
        Tracker.onClick(view)
        if (activity.requireLogin(activity.REQUEST_FAVORITE)) {
            activity.openFavorites()
        }
    }

    private fun onHistoryClick(activity: UserCenterActivity, view: View) {
        Tracker.onClick(view)
        if (activity.requireLogin(activity.REQUEST_HISTORY)) {
            activity.openHistory()
        }
    }

    private fun onHistoryNameClick(activity: UserCenterActivity, view: View) {
        Tracker.onClick(view)
        if (activity.requireLogin(activity.REQUEST_HISTORY)) {
            activity.openHistory()
        }
    }

    private fun onTranslationClick(activity: UserCenterActivity, view: View) {
        Tracker.onClick(view)
        if (activity.requireLogin(activity.REQUEST_TRANSLATION)) {
            activity.openTranslations()
        }
    }

    private fun onTranslationNameClick(activity: UserCenterActivity, view: View) {
        Tracker.onClick(view)
        if (activity.requireLogin(activity.REQUEST_TRANSLATION)) {
            activity.openTranslations()
        }
    }

    private fun onFileClick(activity: UserCenterActivity, view: View) {
        Tracker.onClick(view)
        if (activity.requireLogin(activity.REQUEST_FILE_TRANSLATION)) {
            activity.openFileTranslation()
        }
    }

    private fun onFileRechargeClick(activity: UserCenterActivity, view: View) {
        Tracker.onClick(view)
        if (activity.requireLogin(activity.REQUEST_TOP_UP)) {
            activity.openDosage()
        }
    }

    private fun onWordBookClick(activity: UserCenterActivity, view: View) {
        Tracker.onClick(view)
        if (activity.requireLogin(activity.REQUEST_WORDBOOK)) {
            activity.openWordBook()
        }
    }

    private fun onGlossaryClick(activity: UserCenterActivity, view: View) {
        Tracker.onClick(view)
        if (activity.requireLogin(activity.REQUEST_GLOSSARY)) {
            activity.openGlossary()
        }
        // Tracked on every tap, including taps that are first redirected to login.
        DataTrackingUtil.trackSimpleEvent("click_my_glossary_user_center")
    }

    private fun onCouponClick(activity: UserCenterActivity, view: View) {
        Tracker.onClick(view)
        if (activity.requireLogin(activity.REQUEST_COUPON)) {
            activity.openCoupon()
        }
    }

    private fun onExpireDateClick(activity: UserCenterActivity, view: View) {
        Tracker.onClick(view)
        // Checks UserManager instead of calling requireLogin, so a logged-out tap does nothing and
        // no login page opens.
        if (UserManager.getInstance().isLoggedIn) {
            VipQuotaWindow(activity);
        }
    }

    /**
     * Builds one row for each entry in MenuConfig's menuItems array and appends it to
     * info_flowad_layout, returning at once when the array is null. Rows are only added, never
     * cleared, so each call appends a full new set; onCreate calls it once.
     */
    fun menuAddItem() {

        self@ run {
            val menuItems = MenuConfig.getInstance().menuItems ?: return
            // These keep the last parsed values across iterations; if a getter throws partway
            // through, the row is still added and wired with whatever they hold, which can include
            // values from the previous entry.
            var target = ""
            var msg = target
            var group = ""
            val length = menuItems.length()
            var isShare = false
            var i = 0
            while (i < length) {
                // Inflated with a null parent, so the row's layout params come from
                // info_flowad_layout when addView runs.
                val view = LayoutInflater.from(this).inflate(R.layout.menu_item, null)
                        .findViewById<View>(R.id.menu_item)

                try {
                    val menuItem = menuItems.getJSONObject(i)
                    msg = menuItem.getString("msg")
                    target = menuItem.getString("target")

                    // 左侧图
                    (view.findViewById<View>(R.id.left_img) as SimpleDraweeView)
                            .setImageURI(menuItem.getString("img"))
                    // 文字
                    (view.findViewById<View>(R.id.text) as TextView).text = msg
                    val extraImg = JsonUtils.getString(menuItem, "extraImg")
                    // 右侧图片
                    (view.findViewById<View>(R.id.extra_img) as SimpleDraweeView)
                            .setImageURI(extraImg)

                    group = menuItem.getString("group")
                    // A true flag under group + "infoflowad", written by handlePromotionClick,
                    // hides this row's red dot.
                    if (PreferenceHelper.get(
                                    this,
                                    group + "infoflowad",
                                    false
                            ) as Boolean
                    ) {
                        view.findViewById<View>(R.id.red_dot)
                                .visibility = View.GONE
                    }
                    isShare = menuItem.getBoolean("isShare")

                    //初始化邀请好友
                    if (TextUtils.equals(group, "invite")) {
                        // The invite entry's fields are copied into UserManager's invite bean;
                        // handlePromotionClick later reads that bean's inviteUid for its web page
                        // extras.
                        val bean = UserManager.getInstance().inviteBean
                        bean.img = JsonUtils.getString(menuItem, "img")
                        bean.extraImg = extraImg
                        bean.msg = msg
                        bean.target = target
                        bean.isShare = isShare
                        bean.group = group
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                findViewById<LinearLayout>(R.id.info_flowad_layout).addView(view)

                val infoFlowAdClickListener =
                        PromotionClickListener(target, this, msg, isShare, group, view)
                view.setOnClickListener(infoFlowAdClickListener)
                ++i
            }
        }
    }


    companion object {
        @JvmStatic
        fun dispatchPromotionClick(
            itemUrl: String,
            activity: UserCenterActivity,
            itemTitle: String,
            canShare: Boolean,
            group: String,
            itemView: View,
            view: View
        ) {
            activity.handlePromotionClick(
                itemUrl,
                activity,
                itemTitle,
                canShare,
                group,
                itemView,
                view
            )
        }
    }

    /**
     * Routes on requestCode. The three data codes reload the account from UserManager and redraw
     * the membership card, while the login-redirect codes reopen the page first tapped. A non-OK
     * result or an unknown code does nothing.
     */
    @SuppressLint("MissingSuperCall")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_VIP_CENTER) {
            if (resultCode == RESULT_OK) {
                val user = UserManager.getInstance().currentUser
                // The card is redrawn from UserManager's user but userInfo is not reassigned on
                // this path, unlike the two branches below.
                updateUserCMoneyVip(user!!)
            }
        } else if (requestCode == REQUEST_DOSAGE) {
            if (resultCode == RESULT_OK) {
                userInfo = UserManager.getInstance().currentUser
                updateUserCMoneyVip(userInfo!!)
            }
        } else if (requestCode == REQUEST_CMONEY_DETAILS) {
            if (resultCode == RESULT_OK) {
                userInfo = UserManager.getInstance().currentUser
                updateUserCMoneyVip(userInfo!!)
            }
        } else if (requestCode == REQUEST_LOGIN_FOR_CMONEY) {
            if (resultCode == RESULT_OK) {
                openCMoneyDetails()
            }
        } else if (requestCode == REQUEST_TRANSLATION) {
            if (resultCode == RESULT_OK) {
                openTranslations()
            }
        } else if (requestCode == REQUEST_FILE_TRANSLATION) {
            if (resultCode == RESULT_OK) {
                openFileTranslation()
            }
        } else if (requestCode == REQUEST_FAVORITE) {
            if (resultCode == RESULT_OK) {
                openFavorites()
            }
        } else if (requestCode == REQUEST_HISTORY) {
            if (resultCode == RESULT_OK) {
                openHistory()
            }
        } else if (requestCode == REQUEST_ATTENTION) {
            if (resultCode == RESULT_OK) {
                openAttentionList()
            }
        } else if (requestCode == REQUEST_WORDBOOK) {
            if (resultCode == RESULT_OK) {
                openWordBook()
            }
        } else if (requestCode == REQUEST_TOP_UP) {
            if (resultCode == RESULT_OK) {
                openDosage()
            }
        } else if (requestCode == REQUEST_GLOSSARY) {
            if (resultCode == RESULT_OK) {
                openGlossary()
            }
        } else if (requestCode == REQUEST_COUPON) {
            if (resultCode == RESULT_OK) {
                openCoupon()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_center)

        val manager = this

        // 沉浸式状态栏
        StatusBarUtils.setTranslucent(manager)
        // With a translucent status bar the content draws beneath it, so the title bar's top
        // margin is set to the status bar height.
        StatusBarUtils.setDarkText(manager)

        var rlp = findViewById<TextView>(R.id.titlebar_tv).layoutParams as ConstraintLayout.LayoutParams
        rlp.topMargin = ScreenUtils.getStatusBarHeight(manager)
        findViewById<TextView>(R.id.titlebar_tv).layoutParams = rlp

        // The expiry line auto-sizes uniformly between 8 and 12 in steps of 1, so the date and
        // details label fit on the card.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(findViewById<TextView>(R.id.vip_card_expire_date), 8, 12, 1, 1)

        // refreshUserCenter may start the background fetch before the listeners below are bound;
        // its result is drawn later on the UI thread.
        refreshUserCenter()
        menuAddItem()
        bindClickListeners()

        // Asks for any missing storage permissions with request code 1 and stores "-1" under
        // EXTERNAL_STORAGE_Permissions; any exception here is ignored.
        try {
            val permissionChecker = PermissionChecker(manager)
            val permissions =
                permissionChecker.getMissingPermissions(AppConstant.PERMISSIONS_STORAGE)
            if (permissions != null && permissions.size > 0) {
                ActivityCompat.requestPermissions(manager, permissions, 1)
                PreferenceHelper.put(manager, "EXTERNAL_STORAGE_Permissions", "-1")
            }
        } catch (e: Exception) {
        }

    }

    /**
     * Hook from BaseShareActivity; reloads the account from UserManager and redraws the membership
     * card.
     */
    override fun onPointeEffect() {
        super.onPointeEffect()
        userInfo = UserManager.getInstance().currentUser
        updateUserCMoneyVip(userInfo!!)
    }

    override fun onResume() {
        super.onResume()

        // The first resume follows onCreate, which has already refreshed, so it only records the
        // page view for a logged-in user and returns.
        if (firstResume) {
            firstResume = false
            if (UserManager.getInstance().currentUser != null) {
                // 记录用户中心页使用情况
                PageViewTracker(this, "user_center")
            }

            return
        }

        // On later resumes, a null userInfo while UserManager has a user means a login happened
        // elsewhere, so the logged-in layout is restored first; every logged-in resume then
        // fetches fresh data.
        if (UserManager.getInstance().currentUser != null) {
            // 用户登录后会执行
            if (userInfo == null) {
                userInfo = UserManager.getInstance().currentUser
                updateUserInfoView()
                // Shows the counts group that showLoggedOutState hides.
                findViewById<Group>(R.id.user_infor_group).visibility = View.VISIBLE
                updateUserCMoneyVip(userInfo!!)

                // 去掉统计数字左侧图标
                findViewById<DrawableTextView>(R.id.follow_count).setLeftDrawable(null)
                findViewById<DrawableTextView>(R.id.favorite_count).setLeftDrawable(null)
                findViewById<DrawableTextView>(R.id.history_count).setLeftDrawable(null)
                findViewById<DrawableTextView>(R.id.translation_count).setLeftDrawable(null)

                // 开始统计用户中心使用情况
                PageViewTracker(this, "user_center")
            }
            refreshUserCenter()
        } else if (userInfo != null && UserManager.getInstance().currentUser == null) {
            // 退出登录后
            userInfo = null

            // A logout was detected: the counts are blanked so old numbers are not left on screen
            // before the logged-out state is drawn.
            findViewById<DrawableTextView>(R.id.follow_count).text = ""
            findViewById<DrawableTextView>(R.id.favorite_count).text = ""
            findViewById<DrawableTextView>(R.id.history_count).text = ""
            findViewById<DrawableTextView>(R.id.translation_count).text = ""

            showLoggedOutState()
        }
    }

    /**
     * Redraws the membership card and glossary icon from user. Non-members get the plain card;
     * members get the vip or svip look, chosen by vip_type ignoring case. A member with any other
     * vip_type only gets the shared member steps (hint hidden, expiry shown, membership label) and
     * keeps whatever card images were there before.
     */
    fun updateUserCMoneyVip(user: UserInfo) {
        if (!user.isVIP) {
            // vip与cmoney
            findViewById<ImageView>(R.id.vip_card_vip_iv).setImageResource(R.drawable.user_center_vip_type_no)
            if (ClipboardUtils.isNewUi) {
                findViewById<ImageView>(R.id.to_vip_btn).setImageResource(R.drawable.to_vip_btn_novip11)
            } else {
                findViewById<ImageView>(R.id.to_vip_btn).setImageResource(R.drawable.to_vip_btn_novip)
            }
            findViewById<View>(R.id.vip_card_bg).background = androidx.core.content.ContextCompat.getDrawable(this.applicationContext, R.drawable.user_center_novip)
            findViewById<ImageView>(R.id.vip_card_icon).setImageDrawable(androidx.core.content.ContextCompat.getDrawable(this.applicationContext, R.drawable.crown_logo_novip))
            findViewById<TextView>(R.id.vip_card_vip_tv).text = ""

            findViewById<TextView>(R.id.vip_card_expire_date).visibility = View.GONE
            findViewById<ImageView>(R.id.vip_card_novip_tips).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.show_vip_quota_btn).visibility = View.GONE

            // 设置文字
            findViewById<DrawableTextView>(R.id.user_center_vip).setText(R.string.open_vip_enjoy_variety_privileges)
            // 设置皇冠图标
            findViewById<DrawableTextView>(R.id.user_center_vip).setLeftDrawable(null)

            // 云词库底栏图标
            findViewById<DrawableTextView>(R.id.my_glossary).setTopDrawable(R.drawable.user_glossary_novip)
        } else {
            // 云词库底栏图标
            findViewById<DrawableTextView>(R.id.my_glossary).setTopDrawable(R.drawable.user_glossary)
            findViewById<ImageView>(R.id.vip_card_novip_tips).visibility = View.GONE
            findViewById<TextView>(R.id.vip_card_expire_date).visibility = View.VISIBLE
            findViewById<TextView>(R.id.vip_card_vip_tv).text = getString(R.string.membership)

            // equals is called on vip_type, so this branch expects actOnUser or an earlier load to
            // have set it.
            if (user.vip_type.equals("vip", ignoreCase = true)) {
                if (ClipboardUtils.isNewUi) {
                    findViewById<ImageView>(R.id.to_vip_btn).setImageResource(R.drawable.to_vip_btn_vip11)
                } else {
                    findViewById<ImageView>(R.id.to_vip_btn).setImageResource(R.drawable.to_vip_btn_vip)
                }
                findViewById<ImageView>(R.id.vip_card_vip_iv).setImageResource(R.drawable.user_center_vip_type_vip)
                findViewById<View>(R.id.vip_card_bg).background =
                    androidx.core.content.ContextCompat.getDrawable(applicationContext, R.drawable.user_center_vip)
                findViewById<ImageView>(R.id.vip_card_icon).setImageDrawable(
                    androidx.core.content.ContextCompat.getDrawable(
                        applicationContext,
                        R.drawable.crown_logo_vip
                    )
                )
                findViewById<TextView>(R.id.vip_card_vip_tv).setTextColor(
                    androidx.core.content.ContextCompat.getColor(
                        applicationContext,
                        R.color.vip_theme_color
                    )
                )
                // 会员过期时间
                findViewById<TextView>(R.id.vip_card_expire_date).text =
                    user.vip_time + getString(
                        R.string.expired
                    ) + "  " + getString(R.string.membership_details)
                findViewById<TextView>(R.id.vip_card_expire_date).setTextColor(
                    androidx.core.content.ContextCompat.getColor(
                        applicationContext,
                        R.color.vip_theme_color
                    )
                )

                // 设置皇冠图标
                findViewById<DrawableTextView>(R.id.user_center_vip).setLeftDrawable(R.drawable.vip)
                findViewById<DrawableTextView>(R.id.user_center_vip).setText("")

                // 显示高级数据服务额度图标
                findViewById<ImageView>(R.id.show_vip_quota_btn).visibility = View.VISIBLE
            } else if (user.vip_type.equals("svip", ignoreCase = true)) {
                if (ClipboardUtils.isNewUi) {
                    findViewById<ImageView>(R.id.to_vip_btn).setImageResource(R.drawable.to_vip_btn_svip11)
                } else {
                    findViewById<ImageView>(R.id.to_vip_btn).setImageResource(R.drawable.to_vip_btn_svip)
                }
                findViewById<ImageView>(R.id.vip_card_vip_iv).setImageResource(R.drawable.user_center_vip_type_svip)
                findViewById<View>(R.id.vip_card_bg).background =
                    androidx.core.content.ContextCompat.getDrawable(
                        applicationContext,
                        R.drawable.user_center_svip
                    )
                findViewById<ImageView>(R.id.vip_card_icon).setImageDrawable(
                    androidx.core.content.ContextCompat.getDrawable(
                        applicationContext,
                        R.drawable.crown_logo_svip
                    )
                )

                findViewById<TextView>(R.id.vip_card_vip_tv).setTextColor(Color.parseColor("#DDA333"))
                // 会员过期时间
                findViewById<TextView>(R.id.vip_card_expire_date).text =
                    user.svip_time + getString(
                        R.string.expired
                    ) + "  " + getString(R.string.membership_details)
                findViewById<TextView>(R.id.vip_card_expire_date).setTextColor(
                    androidx.core.content.ContextCompat.getColor(
                        applicationContext,
                        R.color.svip_theme_color
                    )
                )

                // 设置皇冠图标
                findViewById<DrawableTextView>(R.id.user_center_vip).setLeftDrawable(R.drawable.svip)
                findViewById<DrawableTextView>(R.id.user_center_vip).setText("")

                // 显示高级数据服务额度图标
                findViewById<ImageView>(R.id.show_vip_quota_btn).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Stores w, then draws the name, membership card and four counts; a null w only clears the
     * field. The empty catch means any exception, such as a missing w.userInfo, silently stops the
     * updates that follow it.
     */
    fun updateUserCenter(w: UserCenter?) {
        try {
            userCenter = w
            if (w != null) {
                updateUserInfoView()
                // Draws the card from the account actOnUser attached to this UserCenter, not from
                // the userInfo field.
                updateUserCMoneyVip(w.userInfo!!)

                var s = w.translation_count

                // Counts are shown exactly as the server's strings, with no formatting.
                findViewById<DrawableTextView>(R.id.translation_count).text = s

                s = w.follow_count
                findViewById<DrawableTextView>(R.id.follow_count).text = s

                s = w.page_favorite_count
                findViewById<DrawableTextView>(R.id.favorite_count).text = s

                s = w.history_count
                findViewById<DrawableTextView>(R.id.history_count).text = s
            }
        } catch (e: Exception) {
        }

    }

    // 用户名
    private fun onUserNameTapped(view: View) {
        // When logged in, taps on the name and portrait are only recorded; no page opens.
        Tracker.onClick(view)
    }

    // 头像
    private fun onPortraitTapped(view: View) {
        Tracker.onClick(view)
    }
}
