/*
 * Shows a user's reading achievements: two counters, continuous reading days and web pages viewed,
 * read from the launching Intent, along with the user's name, avatar, VIP mark and three badge
 * grids, all duplicated into a separate share layout. The view fields are lazies over
 * findViewById, so they resolve only after initView has called setContentView, and onCreate drives
 * all setup through initView. Tapping share renders the share layout into a bitmap, saves it to
 * cache and hands its path plus the counters to AchieveShareActivity. loadBackground fetches an
 * optional nine-patch image on a network thread and swaps it in as the share layout's background
 * on the UI thread.
 */
package com.evvabex.activity.activity

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.NinePatch
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.NinePatchDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bytedance.applog.tracker.Tracker
import com.evvabex.activity.R
import com.evvabex.activity.common.BaseActivity
import com.evvabex.activity.model.UserInfo
import com.evvabex.activity.utils.BadgeConfig
import com.evvabex.activity.utils.DataTrackingUtil
import com.evvabex.activity.utils.DensityUtils
import com.evvabex.activity.utils.ImageUtils
import com.evvabex.activity.utils.ScreenUtils
import com.evvabex.activity.utils.StatusBarUtil
import com.evvabex.activity.utils.ToastUtils
import com.evvabex.activity.utils.UserManager
import com.evvabex.activity.view.DrawableTextView
import com.facebook.drawee.view.SimpleDraweeView

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import app.adapter.AchieveLevelAdapter
import app.network.ApiClient

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

class AchieveActivity : BaseActivity() {
    /**
     * Most visible views have a share_ twin that is given the same value. Reading any lazy before
     * setContentView runs would find no view, and the cast would fail.
     */
    private val achieveBadgeCountLazy: Lazy<TextView>
    private val achieveBadgeTitle: Lazy<DrawableTextView>
    private val achieveBadgeTotalLazy: Lazy<TextView>
    private val achieveShareButtonLazy: Lazy<FrameLayout>
    private val backButtonLazy: Lazy<ImageView>
    private val centerLine: Lazy<View>
    private val continuousReadingDay: Lazy<TextView>
    private val continuousReadingTvLazy: Lazy<TextView>
    private val line1: Lazy<View>
    private val myAchieve: Lazy<ImageView>
    private val readDaysRecyclerLazy: Lazy<RecyclerView>
    private val readPagesRecyclerLazy: Lazy<RecyclerView>
    private val userPortraitLazy: Lazy<SimpleDraweeView>
    private val shareAchieveBadgeCountLazy: Lazy<TextView>
    private val shareAchieveBadgeTitle: Lazy<DrawableTextView>
    private val shareAchieveBadgeTotalLazy: Lazy<TextView>
    private val shareAchieveRecyclerLazy: Lazy<RecyclerView>
    private val shareCenterLine: Lazy<View>
    private val shareContinuousReadingDay: Lazy<TextView>
    private val shareContinuousReadingTvLazy: Lazy<TextView>
    private val shareLayoutLazy: Lazy<ConstraintLayout>
    private val shareMyAchieve: Lazy<ImageView>
    private val shareUserNameLazy: Lazy<TextView>
    private val shareUserPortraitLazy: Lazy<SimpleDraweeView>
    private val shareUserVipLazy: Lazy<ImageView>
    private val shareWebCountPian: Lazy<TextView>
    private val shareWebCountTvLazy: Lazy<TextView>
    private val userNameLazy: Lazy<TextView>
    private val userVipLazy: Lazy<ImageView>
    private val webCountPian: Lazy<TextView>
    private val webCountTvLazy: Lazy<TextView>

    /**
     * Only lambdas are stored here. Nothing is looked up until a lazy is first read, and each lazy
     * caches its view after that first lookup.
     */
    init {
        this.backButtonLazy = lazy { findViewById<View>(R.id.back_bt) as ImageView }
        this.continuousReadingTvLazy =
            lazy { findViewById<View>(R.id.continuous_reading_tv) as TextView }
        this.continuousReadingDay =
            lazy { findViewById<View>(R.id.continuous_reading_day) as TextView }
        this.webCountTvLazy = lazy { findViewById<View>(R.id.web_count_tv) as TextView }
        this.webCountPian = lazy { findViewById<View>(R.id.web_count_pian) as TextView }
        this.achieveBadgeCountLazy =
            lazy { findViewById<View>(R.id.achieve_badge_count) as TextView }
        this.achieveBadgeTotalLazy =
            lazy { findViewById<View>(R.id.achieve_badge_total) as TextView }
        this.shareContinuousReadingTvLazy =
            lazy { findViewById<View>(R.id.share_continuous_reading_tv) as TextView }
        this.shareContinuousReadingDay =
            lazy { findViewById<View>(R.id.share_continuous_reading_day) as TextView }
        this.shareWebCountTvLazy =
            lazy { findViewById<View>(R.id.share_web_count_tv) as TextView }
        this.shareWebCountPian =
            lazy { findViewById<View>(R.id.share_web_count_pian) as TextView }
        this.shareAchieveBadgeCountLazy =
            lazy { findViewById<View>(R.id.share_achieve_badge_count) as TextView }
        this.shareAchieveBadgeTotalLazy =
            lazy { findViewById<View>(R.id.share_achieve_badge_total) as TextView }
        this.shareAchieveRecyclerLazy =
            lazy { findViewById<View>(R.id.share_achieve_recycler) as RecyclerView }
        this.readDaysRecyclerLazy =
            lazy { findViewById<View>(R.id.read_days_recycler) as RecyclerView }
        this.readPagesRecyclerLazy =
            lazy { findViewById<View>(R.id.read_pages_recycler) as RecyclerView }
        this.userNameLazy = lazy { findViewById<View>(R.id.user_name) as TextView }
        this.shareUserNameLazy =
            lazy { findViewById<View>(R.id.share_user_name) as TextView }
        this.userPortraitLazy = lazy {
            findViewById<View>(R.id.user_portrait) as SimpleDraweeView
        }
        this.shareUserPortraitLazy =
            lazy { findViewById<View>(R.id.share_user_portrait) as SimpleDraweeView }
        this.userVipLazy = lazy { findViewById<View>(R.id.user_vip) as ImageView }
        this.shareUserVipLazy = lazy { findViewById<View>(R.id.share_user_vip) as ImageView }
        this.achieveShareButtonLazy =
            lazy { findViewById<View>(R.id.achieve_share_bt) as FrameLayout }
        // These three use !! instead of a cast, so they yield a plain View and fail only if the id
        // is absent from the layout.
        this.centerLine = lazy { findViewById<View>(R.id.center_line)!! }
        this.shareCenterLine = lazy { findViewById<View>(R.id.share_center_line)!! }
        this.line1 = lazy { findViewById<View>(R.id.line1)!! }
        this.shareLayoutLazy =
            lazy { findViewById<View>(R.id.share_layout) as ConstraintLayout }
        this.myAchieve = lazy { findViewById<View>(R.id.myachieve) as ImageView }
        this.shareMyAchieve =
            lazy { findViewById<View>(R.id.share_myachieve) as ImageView }
        this.achieveBadgeTitle =
            lazy { findViewById<View>(R.id.achieve_badge_title) as DrawableTextView }
        this.shareAchieveBadgeTitle =
            lazy { findViewById<View>(R.id.share_achieve_badge_title) as DrawableTextView }
    }

    /**
     * Getters unwrap the lazies so initView can work with plain view properties. The first read of
     * each one performs its findViewById.
     */
    private val userPortrait: SimpleDraweeView
        get() = this.userPortraitLazy.value

    private val userVip: ImageView
        get() = this.userVipLazy.value

    private val webCountTv: TextView
        get() = this.webCountTvLazy.value

    private val achieveBadgeCount: TextView
        get() = this.achieveBadgeCountLazy.value

    private val achieveBadgeTotal: TextView
        get() = this.achieveBadgeTotalLazy.value

    private val shareButton: FrameLayout
        get() = this.achieveShareButtonLazy.value

    private val backButton: ImageView
        get() = this.backButtonLazy.value

    private val continuousReadingTv: TextView
        get() = this.continuousReadingTvLazy.value

    private val readDaysRecycler: RecyclerView
        get() = this.readDaysRecyclerLazy.value

    private val readPagesRecycler: RecyclerView
        get() = this.readPagesRecyclerLazy.value

    private val shareAchieveBadgeCount: TextView
        get() = this.shareAchieveBadgeCountLazy.value

    private val shareAchieveBadgeTotal: TextView
        get() = this.shareAchieveBadgeTotalLazy.value

    private val shareAchieveRecycler: RecyclerView
        get() = this.shareAchieveRecyclerLazy.value

    private val shareContinuousReadingTv: TextView
        get() = this.shareContinuousReadingTvLazy.value

    private val shareLayout: ConstraintLayout
        get() = this.shareLayoutLazy.value

    private val shareUserName: TextView
        get() = this.shareUserNameLazy.value

    private val shareUserPortrait: SimpleDraweeView
        get() = this.shareUserPortraitLazy.value

    private val shareUserVip: ImageView
        get() = this.shareUserVipLazy.value

    private val shareWebCountTv: TextView
        get() = this.shareWebCountTvLazy.value

    private val userName: TextView
        get() = this.userNameLazy.value

    private fun initView() {
        // This must stay the first step, because every getter below resolves its view against this
        // layout.
        setContentView(R.layout.activity_achieve)
        StatusBarUtil.setTranslucentStatusBar(this)
        // The cast assumes the back button's parent is a ConstraintLayout. With the status bar
        // made translucent, content starts under it, so the top margin adds the status bar height
        // to 12dp. For example, a 72px status bar at density 3 gives 72 + 36 = 108px.
        var params: ViewGroup.MarginLayoutParams =
            backButton.getLayoutParams() as ConstraintLayout.LayoutParams
        params.topMargin = ScreenUtils.getStatusBarHeight(this) + DensityUtils.dp2px(this, 12f)
        backButton.setLayoutParams(params)
        this.backButton.setOnClickListener { view ->
            Tracker.onClick(view)
            finish()
        }
        // The asset font is loaded once and applied to the four counter TextViews: the visible
        // pair and their share twins.
        val typeface = Typeface.createFromAsset(getAssets(), "fonts/DigitalNumbers-Regular.ttf")
        // Both counters default to 0 when the caller passes no extra. A value of 0 also drives the
        // share-button and color decisions below.
        val readDays: Int = getIntent().getIntExtra("continuous_reading", 0)
        val readPages: Int = getIntent().getIntExtra("web_count", 0)

        this.continuousReadingTv.setTypeface(typeface)
        this.webCountTv.setTypeface(typeface)
        this.shareContinuousReadingTv.setTypeface(typeface)
        this.shareWebCountTv.setTypeface(typeface)
        // The share button is made visible only when at least one counter is non-zero; with both
        // at 0 it keeps whatever visibility the layout gives it. When exactly one counter is zero,
        // only that counter's texts are tinted. For example, readDays 0 and readPages 5 tints only
        // the reading-days pair.
        if (readDays != 0 || readPages != 0) {
            this.shareButton.setVisibility(View.VISIBLE)
            val color = Color.parseColor("#788B9E")
            if (readDays == 0) {
                this.continuousReadingTv.setTextColor(color)
                this.shareContinuousReadingTv.setTextColor(color)
            }
            if (readPages == 0) {
                this.webCountTv.setTextColor(color)
                this.shareWebCountTv.setTextColor(color)
            }
        }
        // Text is set for all four views after the color logic, whatever the counter values, so
        // zeros still show as "0".
        this.continuousReadingTv.setText(Integer.toString(readDays))
        this.webCountTv.setText(Integer.toString(readPages))
        this.shareContinuousReadingTv.setText(Integer.toString(readDays))
        this.shareWebCountTv.setText(Integer.toString(readPages))
        // The resource background is set first, so the share layout has one even if loadBackground
        // never replaces it.
        this.shareLayout.setBackgroundResource(R.drawable.achieve_share_layout_bg)
        // Name and avatar go to both copies. TextUtils.isEmpty treats a null avatar like an empty
        // one and falls back to the default head image.
        val info: UserInfo = UserManager.getInstance().getUserInfo()
        this.userName.setText(info.name)
        this.shareUserName.setText(info.name)
        if (TextUtils.isEmpty(info.avatar)) {
            this.userPortrait.setImageResource(R.drawable.default_head)
            this.shareUserPortrait.setImageResource(R.drawable.default_head)
        } else {
            this.userPortrait.setImageURI(info.avatar)
            this.shareUserPortrait.setImageURI(info.avatar)
        }
        // A badge is set only for VIP users. A vip_type of "svip" matches regardless of case and
        // gets the svip image, every other VIP type gets the plain vip image, and non-VIP users
        // keep the layout's default.
        if (UserManager.getInstance().isVip()) {
            if (info.vip_type.equals("svip", true)) {
                this.userVip.setImageResource(R.drawable.svip)
                this.shareUserVip.setImageResource(R.drawable.svip)
            } else {
                this.userVip.setImageResource(R.drawable.vip)
                this.shareUserVip.setImageResource(R.drawable.vip)
            }
        }
        // All three badge grids lay out three items per row.
        this.readDaysRecycler.setLayoutManager(GridLayoutManager(this, 3))
        this.readPagesRecycler.setLayoutManager(GridLayoutManager(this, 3))
        this.shareAchieveRecycler.setLayoutManager(GridLayoutManager(this, 3))
        // When buildBadges returns null, the earned count, total and share grid are left unset.
        // The two rule grids below are filled in either case.
        val achievements: JSONArray? = BadgeConfig.buildBadges(readDays, readPages)
        if (achievements != null) {
            // The count is prefixed with a space and the total with a slash, so together they read
            // as a fraction. The total is the number of reading-days rules plus reading-pages
            // rules. For example, 3 earned badges against 6 + 6 rules shows " 3" and "/12".
            this.achieveBadgeCount.setText(" " + achievements.length())
            this.achieveBadgeTotal.setText("/" + (BadgeConfig.readDaysRules.length() + BadgeConfig.readPagesRules.length()))
            this.shareAchieveBadgeCount.setText(" " + achievements.length())
            this.shareAchieveBadgeTotal.setText("/" + (BadgeConfig.readDaysRules.length() + BadgeConfig.readPagesRules.length()))
            // The share grid gets only the earned badges, with an empty label and 0 and 1 as its
            // last arguments. The two grids below get their full rule lists, a label, the current
            // counter and 0.
            this.shareAchieveRecycler.setAdapter(AchieveLevelAdapter(this, achievements, "", 0, 1))
        }
        this.readDaysRecycler.setAdapter(AchieveLevelAdapter(this, BadgeConfig.readDaysRules, "连续阅读", readDays, 0))
        this.readPagesRecycler.setAdapter(AchieveLevelAdapter(this, BadgeConfig.readPagesRules, "网页浏览", readPages, 0))
        this.shareButton.setOnClickListener { view ->
            Tracker.onClick(view)
            // Render the share layout at a fixed width of 1000px into an image file
            val height = this.shareLayout.getHeight()
            // The height is taken from the layout as it currently stands. The layout is then
            // forced to a width of 1000 at that height before drawing, so the image width does not
            // depend on the device screen.
            val bitmap = Bitmap.createBitmap(1000, height, Bitmap.Config.ARGB_8888)
            shareLayout.layout(0, 0, 1000, height)
            this.shareLayout.draw(Canvas(bitmap))
            // The file name is a fixed prefix plus a timestamp down to milliseconds, with a .png
            // suffix, so each tap writes a separate cache file.
            val simpleDateFormat = SimpleDateFormat("成就分享yyyyMMddHHmmssSSS")
            val saveImageToGallery: File? =
                ImageUtils.saveBitmapToCache(bitmap, simpleDateFormat.format(Date()) + ".png")
            // A null result from saveBitmapToCache counts as failure and only shows a toast. On
            // success, the next screen receives the file path, the image height and both counters.
            if (saveImageToGallery != null) {
                this.startActivity(Intent(this, AchieveShareActivity::class.java)
                    .putExtra("filePath", saveImageToGallery.getPath())
                    .putExtra("height", height)
                    .putExtra("read_days", readDays)
                    .putExtra("read_pages", readPages))
            } else {
                ToastUtils.showToast(this, "分享生成失败")
            }
            // The tracking event is sent after either branch, so it records every tap whether or
            // not the image was saved.
            val data = JSONObject()
            data.put("read_days", readDays)
            data.put("read_pages", readPages)
            DataTrackingUtil.trackEvent("click_share_badge_btn", data)
        }
        this.loadBackground()
    }

    // Downloads the nine-patch background image for the share layout
    private fun loadBackground() {
        // Does nothing when no background URL is configured, which leaves the resource background
        // set in initView.
        if (!TextUtils.isEmpty(BadgeConfig.badgeBgImage)) {
            // enqueue runs the callbacks off the main thread, and a failed request is simply
            // ignored.
            ApiClient.getInstance().newGetCall(BadgeConfig.badgeBgImage).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {}
                override fun onResponse(call: Call, response: Response) {
                    try {
                        // Decoding happens on the callback thread. The image is used only when it
                        // carries a valid nine-patch chunk, and any exception while reading or
                        // decoding is swallowed, so the layout keeps its existing background.
                        val decodeStream =
                            BitmapFactory.decodeStream(response.body!!.byteStream())
                        val ninePatchChunk = decodeStream.getNinePatchChunk()
                        if (NinePatch.isNinePatchChunk(ninePatchChunk)) {
                            val drawable =
                                NinePatchDrawable(decodeStream, ninePatchChunk, Rect(), null)
                            // Views may only be changed on the UI thread, so the finished drawable
                            // is posted there.
                            runOnUiThread {
                                shareLayout.setBackgroundDrawable(drawable)
                            }
                        }
                    } catch (unused: Exception) {
                    }
                }
            })
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // initView runs inside a try that discards any exception, so the tracking event below is
        // still sent even if setting up the screen fails.
        try {
            this.initView()
        } catch (unused: Exception) {
        }
        // Sent on every call to onCreate, including recreation after a configuration change, and
        // tagged with the current user id.
        DataTrackingUtil.trackEventWithParam("click_person_badge", "user_id", UserManager.getInstance().getUserId())
    }
}
