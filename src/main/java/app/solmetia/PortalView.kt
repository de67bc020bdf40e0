/*
 * Builds the home portal screen: it inflates one layout and connects a five-column shortcut grid,
 * a recent-history list grouped under date headers, a header banner, a search entry, a theme
 * button and two hint bubbles. Callers drive it through refresh, which reloads history, the
 * banner, the theme icon, the shortcuts and the hints. History loading retries on a short timer
 * while the user is not yet resolved. The banner first tries an annual-recap endpoint and falls
 * back to an operation-event request. The app-bar offset listener reads bannerScrollOffset, which
 * the banner code sets, to shrink the search box as the header collapses.
 */
package app.solmetia

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bytedance.applog.tracker.Tracker
import com.evvabex.activity.R
import com.evvabex.activity.activity.LoginWindowActivity
import com.evvabex.activity.activity.WebContainerActivity
import com.evvabex.activity.activity.WebSearchActivity
import com.evvabex.activity.activity.CommonWebActivity
import com.evvabex.activity.main.popwindow.AddShortcutWindow
import com.evvabex.activity.main.popwindow.MoreShortcutWindow
import com.evvabex.activity.main.view.OperationBannerView
import com.evvabex.activity.model.MyHistory
import com.evvabex.activity.model.PortalShortcut
import com.evvabex.activity.model.WebWorkBean
import com.evvabex.activity.popupwindow.DeleteShortcutPopupWindow
import com.evvabex.activity.utils.AppUtils
import com.evvabex.activity.utils.BannerUtils
import com.evvabex.activity.utils.DataTrackingUtil
import com.evvabex.activity.utils.DensityUtils
import com.evvabex.activity.utils.ImageUtils
import com.evvabex.activity.utils.KeyboardUtils2
import com.evvabex.activity.utils.Logger
import com.evvabex.activity.utils.PortalShortcutManager
import com.evvabex.activity.utils.PreferenceHelper
import com.evvabex.activity.utils.ToastUtils
import com.evvabex.activity.utils.UrlManager
import com.evvabex.activity.utils.UserManager
import com.evvabex.activity.view.DrawableTextView
import com.evvabex.activity.view.InputAssociationView
import com.evvabex.activity.view.ShimmerLayout
import androidx.cardview.widget.CardView
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONException
import org.json.JSONObject
import org.litepal.crud.DataSupport
import app.adapter2.HistoryAdapter2
import app.adapter2.ShortcutAdapter
import app.api.YearlyRecapApi
import app.core.AppInitializer
import app.network.ApiClient3
import app.network.JsonUtils
import app.network.Result
import com.evvabex.activity.utils.ThemeManager
import androidx.core.content.ContextCompat
import popup.ItemMenuPopup
import popup.ThemeSwitchPopup
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The view stacks its children vertically. Its context is cast to Activity for the shortcut
 * adapter, the popups and the login request, and to AppCompatActivity for the fragment-based
 * shortcut windows, so it must be created with an activity context.
 */
class PortalView @JvmOverloads constructor(
    context: Context
) : LinearLayout(context) {

    /**
     * Each view field below is looked up lazily on first access. This works only because init
     * inflates main_portal_view into this view before any of them is read.
     */
    private val portalHomeBanner: OperationBannerView by lazy {
        findViewById<OperationBannerView>(R.id.portal_home_banner)
    }
    private val logoWangyefanyi: TextView by lazy {
        findViewById<TextView>(R.id.logo_wangyefanyi)
    }
    private val toDarkButton: ImageView by lazy {
        findViewById<ImageView>(R.id.to_dark_button)
    }
    private val noData: DrawableTextView by lazy {
        findViewById<DrawableTextView>(R.id.no_data)
    }
    private val portalEdittext1: TextView by lazy {
        findViewById<TextView>(R.id.portal_edittext1)
    }
    private val portalEdittext1Clean: ImageView by lazy {
        findViewById<ImageView>(R.id.portal_edittext1_clean)
    }
    private val portalEdittextLayout: CardView by lazy {
        findViewById<CardView>(R.id.portal_edittext_layout)
    }
    private val portalHeadBar: AppBarLayout by lazy {
        findViewById<AppBarLayout>(R.id.portal_head_bar)
    }
    private val portalHeadCollapsingLayout: CollapsingToolbarLayout by lazy {
        findViewById<CollapsingToolbarLayout>(R.id.portal_head_collapsing_layout)
    }
    private val portalHistoryAll2: DrawableTextView by lazy {
        findViewById<DrawableTextView>(R.id.portal_history_all2)
    }
    private val portalHistoryAll: DrawableTextView by lazy {
        findViewById<DrawableTextView>(R.id.portal_history_all)
    }
    private val portalHistoryBot: View by lazy {
        findViewById<View>(R.id.portal_history_bot)
    }
    private val portalHistoryDistinctTitle: TextView by lazy {
        findViewById<TextView>(R.id.portal_history_distinct_title)
    }
    private val portalHistoryRecycler: RecyclerView by lazy {
        findViewById<RecyclerView>(R.id.portal_history_recycler)
    }
    private val portalHistorySkeleton: ShimmerLayout by lazy {
        findViewById<ShimmerLayout>(R.id.portal_history_skeleton)
    }
    private val portalHistoryTitle: TextView by lazy {
        findViewById<TextView>(R.id.portal_history_title)
    }
    private val portalInputAssociationList: InputAssociationView by lazy {
        findViewById<InputAssociationView>(R.id.portal_input_association_list)
    }
    private val portalLongPressTip: View by lazy {
        findViewById<View>(R.id.portal_long_press_tip)
    }
    private val portalLongPressTipGotIt: TextView by lazy {
        findViewById<TextView>(R.id.portal_long_press_tip_got_it)
    }
    private val portalReaderModeTip: View by lazy {
        findViewById<View>(R.id.portal_reader_mode_tip)
    }
    private val portalReaderModeTipGotIt: TextView by lazy {
        findViewById<TextView>(R.id.portal_reader_mode_tip_got_it)
    }
    private val portalScrollContent: View by lazy {
        findViewById<View>(R.id.portal_scroll_content)
    }
    private val portalScroll: NestedScrollView by lazy {
        findViewById<NestedScrollView>(R.id.portal_scroll)
    }
    private val portalSearchIv: ImageView by lazy {
        findViewById<ImageView>(R.id.portal_search_iv)
    }
    private val portalShortcutRecycler: RecyclerView by lazy {
        findViewById<RecyclerView>(R.id.portal_shortcut_recycler)
    }
    private val portraitBanner: SimpleDraweeView by lazy {
        findViewById<SimpleDraweeView>(R.id.portrait_banner)
    }
    private val wangyefanyiTitle: ConstraintLayout by lazy {
        findViewById<ConstraintLayout>(R.id.wangyefanyi_title)
    }
    private val webContainer: ImageView by lazy {
        findViewById<ImageView>(R.id.web_container)
    }
    private val webContainerLayout: ConstraintLayout by lazy {
        findViewById<ConstraintLayout>(R.id.web_container_layout)
    }

    /**
     * This is the same list instance handed to HistoryAdapter2 in init. Every change made to it
     * here must be followed by a notify call on the adapter, or the list and the screen fall out
     * of step.
     */
    private val historyList: MutableList<MyHistory> = ArrayList()
    /**
     * Counts the polls made while user info is missing. getHistoryList increments it on each poll
     * and resets it to 0 once user info is present. refresh also resets it, so each refresh gets a
     * full set of retries.
     */
    private var historyRetryCount = 0
    /**
     * Together with HISTORY_RETRY_DELAY this bounds the wait for user info to 12 polls of 300 ms,
     * about 3.6 seconds. After that the empty-history state is shown.
     */
    private val MAX_HISTORY_RETRIES = 12
    private val HISTORY_RETRY_DELAY = 300L

    /**
     * Supplies fetchRecapStatus, which is the first request made in getWebBannerData.
     */
    private var repository = YearlyRecapApi()

    /**
     * Holds the extra header height, in pixels, that a visible portrait banner adds. It is 63dp
     * while the banner shows and 0 otherwise. The app-bar offset listener subtracts it so the
     * search box keeps full height until the banner area has scrolled away.
     */
    private var bannerScrollOffset = 0



    /**
     * The adapter is created on first access, which happens when init assigns it to the grid. It
     * displays the list returned by PortalShortcutManager. The five trailing true flags are passed
     * through as they stand. Each popup callback calls notifyDataSetChanged, because the popups
     * change the shortcut data outside this adapter.
     */
    private val portalShortcutAdapter: ShortcutAdapter by lazy {
        ShortcutAdapter(
            context as Activity,
            PortalShortcutManager.getInstance().getShortcuts(),
            object : ShortcutAdapter.ShortcutListener {
                override fun onEditModeEntered() {
                    hideLongPressTip()
                }

                // Opens the add-shortcut window. When a shortcut changes, the grid is refreshed.
                // The long-press hint is then re-checked in a post, so that it runs after the grid
                // has laid out its new items.
                override fun onAddClicked(view: View) {
                    val popup = AddShortcutWindow.create(
                        context as Activity,
                        object : AddShortcutWindow.OnShortcutChangedListener {
                            override fun onShortcutChanged() {
                                portalShortcutAdapter.notifyDataSetChanged()
                                portalShortcutRecycler.post { showLongPressTipIfNeeded() }
                            }
                        }
                    )
                    // Showing this window needs the activity's supportFragmentManager, so the host
                    // must be an AppCompatActivity.
                    popup.show((context as AppCompatActivity).supportFragmentManager)
                }

                // Asks for confirmation before deleting. The grid is refreshed only after the
                // confirm popup reports that the delete went ahead.
                override fun onShortcutDeleteClicked(shortcut: PortalShortcut) {
                    DeleteShortcutPopupWindow(
                        context as Activity,
                        object : DeleteShortcutPopupWindow.OnShortcutDeleteListener {
                            override fun onShortcutDelete() {
                                portalShortcutAdapter.notifyDataSetChanged()
                            }
                        }
                    ).showConfirm(shortcut)
                }

                // Opens the window listing more shortcuts. Because any change may have happened
                // while it was open, the grid is refreshed and the hint re-checked on dismiss, not
                // on each individual change.
                override fun onMoreClicked() {
                    MoreShortcutWindow.create(
                        context as Activity,
                        object : MoreShortcutWindow.ShortcutListener {
                            override fun onDismiss() {
                                portalShortcutAdapter.notifyDataSetChanged()
                                portalShortcutRecycler.post { showLongPressTipIfNeeded() }
                            }
                        }
                    ).show((context as AppCompatActivity).supportFragmentManager)
                }
            },
            true,
            true,
            true,
            true,
            true
        )
    }

    /**
     * Setup order matters. The layout is inflated first so the lazy view fields can resolve. Both
     * recyclers get a layout manager and an adapter. Then listeners are bound and the hints are
     * evaluated once. The reader-mode hint is checked after the long-press hint because it stays
     * hidden while that one is visible.
     */
    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.main_portal_view, this)
        portalHistoryRecycler.layoutManager = LinearLayoutManager(context)
        // Adds vertical spacing between history rows. MAX_HISTORY_SPACING dp is converted to
        // pixels; for example, 8 × density 3.0 gives 24 px.
        portalHistoryRecycler.addItemDecoration(object : RecyclerView.ItemDecoration() {
            private val spacing =
                (MAX_HISTORY_SPACING * resources.displayMetrics.density).toInt()

            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                // Only rows after the first get the top gap, so the list starts flush with its top
                // edge.
                if (parent.getChildAdapterPosition(view) > 0) {
                    outRect.top = spacing
                }
            }
        })
        // The adapter shares historyList with this view. A long press first closes the
        // input-association dropdown, then opens an item menu for the pressed row.
        portalHistoryRecycler.adapter =
            HistoryAdapter2(context, historyList, object : HistoryAdapter2.ItemLongClickListener {
                override fun onItemLongPress(view: View) {
                    portalInputAssociationList.hideResults()
                    // The adapter position is captured at press time and reused later by the menu
                    // actions. Both actions are wrapped in try blocks, so an index that is no
                    // longer valid is ignored without a crash.
                    val position = portalHistoryRecycler.getChildAdapterPosition(view)
                    ItemMenuPopup(context, view, object : ItemMenuPopup.ItemMenuListener() {
                        override fun onCopy() {
                            // Copies the row's link to the clipboard and confirms with a long
                            // toast.
                            try {
                                KeyboardUtils2.copyToClipboard(context, historyList[position].link)
                                ToastUtils.showLongToast(context, "已复制到剪贴板")
                            } catch (e: Exception) {
                            }
                        }

                        override fun onDelete() {
                            try {
                                // Removes the row from the screen and sends the delete request to
                                // the server.
                                removeHistoryItem(position)
                            } catch (e: Exception) {
                            }
                        }
                    })
                }
            })

        // Five columns. The hint positioning code relies on this: when the target cell is not
        // bound, it takes the grid width divided by 5 as one column.
        portalShortcutRecycler.layoutManager = GridLayoutManager(context, 5)
        portalShortcutRecycler.adapter = portalShortcutAdapter
        setWebContainerIcon()
        bindListeners()
        // Runs the long-press check before the reader-mode check, because the reader-mode hint is
        // suppressed while the long-press hint is visible.
        showLongPressTipIfNeeded()
        showReaderModeTipIfNeeded()
    }


    fun onPortalShown(isActivityHeader: Boolean) {
    }

    
    /**
     * Closes any open search-suggestion dropdown. The scroll, long-press and app-bar code also
     * call hideResults on the same view.
     */
    fun clearInputAssociation() {
        portalInputAssociationList.hideResults()
    }

    /**
     * Any positive delay schedules the history load with postDelayed. Zero or a negative value
     * loads at once. Everything else in the refresh runs right away, whatever the delay.
     */
    fun refresh(delayMillis: Long) {
            // Resetting the counter first gives this refresh a full set of user-info polls, even
            // if an earlier refresh used up its retries.
            historyRetryCount = 0
            if (delayMillis > 0) {
                this.postDelayed(Runnable { getHistoryList() }, delayMillis)
            } else {
                getHistoryList()
            }
            setWebContainerIcon()
            getBannerData()
            updateDarkButton()
            portalShortcutAdapter.notifyDataSetChanged()
            showLongPressTipIfNeeded()
            showReaderModeTipIfNeeded()
            // This flag is also sent as "distinct" in the history request, so the title shown here
            // matches the kind of list the server returns.
            if (AppInitializer.webHistoryDistinct) {
                portalHistoryDistinctTitle!!.visibility = VISIBLE
            } else {
                portalHistoryDistinctTitle!!.visibility = GONE
            }
    }


    /**
     * Fills in the display date and time of one history entry from read_at, which is in seconds
     * and is multiplied by 1000 to get milliseconds. Entries less than a day old whose
     * day-of-month matches today get a relative time and the "today" label. All others get an
     * absolute date and an H:MM time. Any exception leaves the entry unchanged.
     */
    fun formatHistoryTime(doc: MyHistory) {
        try {
            if (null == context) {
                return
            }
            var dateStr: String = ""
            // The Date is built from read_at × 1000. For example, a read_at of 1000 seconds
            // becomes 1,000,000 ms.
            val timeStr: Date = Date((doc.read_at * 1000L))
            val diff = System.currentTimeMillis() - timeStr.getTime()
            var normalTimeStr: String = ""
            val nowtime = Date()
            // Both tests must pass: less than 24 hours old and the same day-of-month. An entry 23
            // hours old from the previous calendar day fails the second test and takes the
            // absolute-date branch.
            if (diff < 1000 * 60 * 60 * 24L && (timeStr.getDate() == nowtime.getDate())) {
                if (diff <= 60 * 1000L) {
                    dateStr = context.getString(R.string.one_minute_ago)
                } else if (diff < 60 * 60 * 1000L) {
                    dateStr = (diff / (60 * 1000)).toString() + context.getString(R.string.minutes_ago)
                } else if (diff < 60 * 60 * 24 * 1000L) {
                    // Hours are counted with integer division. At 90 minutes, diff / 3,600,000 =
                    // 1, so the "one hour ago" string is used. At 150 minutes it is 2, giving "2"
                    // followed by the hours-ago suffix. At 5 minutes, the branch above gives "5"
                    // followed by the minutes-ago suffix. A diff of 60 seconds or less, including
                    // a negative one, gives the one-minute string.
                    if ((diff / (60 * 60 * 1000)) <= 1) {
                        dateStr = context.getString(R.string.one_hour_ago)
                    } else {
                        dateStr = (diff / (60 * 60 * 1000)).toString() + context.getString(R.string.hours_ago)
                    }
                }
                normalTimeStr = context.getString(R.string.today)
            } else {
                // The date label doubles as the grouping key. getHistoryList inserts a header row
                // wherever this string changes from one entry to the next.
                normalTimeStr = SimpleDateFormat("yyyy.MM.dd").format(timeStr)
                // Only the minutes are zero-padded. Hours are not, so 9:05 stays "9:05" while
                // 14:30 is "14:30".
                if (timeStr.minutes < 10) {
                    dateStr = timeStr.hours.toString() + ":0" + timeStr.minutes
                } else {
                    dateStr = timeStr.hours.toString() + ":" + timeStr.minutes
                }
            }
            doc.setDate(normalTimeStr)
            doc.setTime(dateStr)
        } catch (e: Exception) {
        }
    }

    /**
     * Hides the bubble only if it is visible. markLongPressGuideShown is called on every run,
     * including when the bubble was already hidden.
     */
    private fun hideLongPressTip() {
        if (portalLongPressTip!!.visibility == VISIBLE) {
            portalLongPressTip!!.visibility = GONE
        }
        PortalShortcutManager.getInstance().markLongPressGuideShown()
    }

    /**
     * Hides the reader-mode bubble. Unlike hideLongPressTip, it records nothing. The one-time
     * preference is written earlier, when the bubble is first shown.
     */
    private fun hideReaderModeTip() {
        if (portalReaderModeTip!!.visibility == VISIBLE) {
            portalReaderModeTip!!.visibility = GONE
        }
    }

    // ================== ② 点击首页其他区域时收起 ==================

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only ACTION_DOWN is checked. A touch that starts outside a visible bubble closes it,
        // while a touch inside leaves it open so the bubble's own button still receives the tap.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // 收起长按提示
            if (portalLongPressTip!!.visibility == VISIBLE
                && !isTouchInside(ev, portalLongPressTip!!)
            ) {
                hideLongPressTip()
            }
            // 收起阅读模式提示
            if (portalReaderModeTip!!.visibility == VISIBLE
                && !isTouchInside(ev, portalReaderModeTip!!)
            ) {
                hideReaderModeTip()
            }
        }
        // The event is always passed on, so closing a bubble does not consume the touch. The same
        // tap still reaches the view underneath.
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Checks whether the event's raw X and Y fall inside the rectangle given by the view's
     * position in the window and its current width and height.
     */
    private fun isTouchInside(ev: MotionEvent, view: View): Boolean {
        val loc = IntArray(2)
        view.getLocationInWindow(loc)
        val x: Float = ev.getRawX()
        val y: Float = ev.getRawY()
        // Both ends are inclusive, so a touch exactly on the right or bottom edge counts as
        // inside.
        return (x >= loc[0] && x <= loc[0] + view.getWidth()
                && y >= loc[1] && y <= loc[1] + view.getHeight())
    }

    // ================== ③ 主题切换：深色/浅色/跟随系统 ==================

    private var isHomeTitleMode = false



    /**
     * Accepts isShare either as a boolean through JsonUtils.optBoolean or as a string that
     * BannerUtils.isTrueString accepts.
     */
    private fun isShareable(banner: JSONObject): Boolean {
        return JsonUtils.optBoolean(banner, "isShare") || BannerUtils.isTrueString(
            banner.optString("isShare")
        )
    }

    
    /**
     * Maps the current theme mode to the button icon. Any mode other than DARK or LIGHT gets the
     * auto icon. A failure is only logged and keeps the previous icon.
     */
    private fun updateDarkButton() {
        try {
            val mode: ThemeManager.ThemeMode = ThemeManager.getInstance(context).themeMode
            val resId: Int
            when (mode) {
                ThemeManager.ThemeMode.DARK -> resId = R.drawable.dark_set_night
                ThemeManager.ThemeMode.LIGHT -> resId = R.drawable.dark_set_light
                else -> resId = R.drawable.dark_set_auto
            }
            toDarkButton.setImageDrawable(ContextCompat.getDrawable(context, resId))
        } catch (e: Exception) {
            Logger.d("PortalView updateDarkButton error: " + e.message)
        }
    }

    /**
     * In home-title mode the operation banner is loaded; otherwise it is hidden. In both cases the
     * portrait banner request runs afterwards.
     */
    fun getBannerData() {
        if (isHomeTitleMode) {
            portalHomeBanner!!.loadBanner(null)
        } else {
            portalHomeBanner!!.hideBanner()
        }
        getWebBannerData()
    }

    /**
     * 设置首页模式：传入 true 则 LOGO 显示 app_name，
     * 传入 false 则显示"网页翻译"
     */
    fun setHomeTitle(isHome: Boolean) {
        // Store the flag first, because getBannerData reads it. Calling this before refresh makes
        // the next banner load follow the new mode.
        this.isHomeTitleMode = isHome
        try {
            val title: String
            if (isHome) {
                title = context.getString(R.string.app_name)
            } else {
                title = context.getString(R.string.web_translation)
            }
            logoWangyefanyi.setText(title)
        } catch (e: Exception) {
            Logger.d("PortalView setHomeTitle error: " + e.message)
        }
    }

    /**
     * Runs the recap request on a background coroutine. If the response says a recap exists, the
     * banner is shown from that response. If the request fails, the flag is not true, or parsing
     * throws, the operation-event banner is requested instead, and an empty result there collapses
     * the banner.
     */
    private fun getWebBannerData() {
        // A new scope is created on each call, so repeated refreshes start independent requests.
        CoroutineScope(Dispatchers.Default).launch {
            var isSuccess = false

            // 请求年度回顾接口（使用 fetchRecapStatus）
            val yearRecapResult = repository.fetchRecapStatus()

            // Only a success result is parsed. Any other result leaves isSuccess false and moves
            // on to the fallback request.
            if (yearRecapResult is Result.ResultSuccess) {
                // 处理成功回复，切换到主线程进行 UI 操作
                try {
                    // The casts and view changes run on the main dispatcher. The block's last
                    // expression, true or false, becomes isSuccess. A missing key or wrong type
                    // throws, the catch below handles it, and the fallback path runs.
                    isSuccess = withContext(Dispatchers.Main) {
                        @Suppress("UNCHECKED_CAST")
                        val jsonObject = yearRecapResult.data as Map<String, Any>
                        @Suppress("UNCHECKED_CAST")
                        val data = jsonObject["data"] as Map<String, Any>
                        // Only a real boolean true counts. A string "true" or a missing key shows
                        // no recap banner.
                        if (data["has_year_recap"] == true) {
                            DataTrackingUtil.trackSimpleEvent("show_annual_event")

                            val imageData = data["banner_url"] as String

                            // The image width is the screen width minus 36dp of horizontal space,
                            // which is passed to loadScaledImage.
                            val imageWidth =
                                context.getResources().getDisplayMetrics().widthPixels - DensityUtils.dp2px(
                                    context, 
                                    36f
                                )

                            ImageUtils.loadScaledImage(portraitBanner, imageData, imageWidth)

                            // 更新头部布局高度
                            val layoutParams = portalHeadBar.getLayoutParams()
                            // The header grows to 201dp, 63dp more than the 138dp used by
                            // resetPortraitBanner. The next lines record that same 63dp difference
                            // in bannerScrollOffset for the offset listener.
                            layoutParams.height = DensityUtils.dp2px(context, 201f)
                            portalHeadBar.setLayoutParams(layoutParams)

                            portraitBanner.setVisibility(VISIBLE)
                            // This must match the height difference set just above. If it does
                            // not, the search box starts shrinking too early or too late.
                            bannerScrollOffset = DensityUtils.dp2px(context, 63f)

                            portraitBanner.setOnClickListener(object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    Tracker.onClick(v)
                                    val activityLink = data["activity_entry"] as String
                                    val intent = Intent(
                                        context,
                                        CommonWebActivity::class.java
                                    )
                                    intent.putExtra("webview_url", activityLink)
                                    intent.putExtra("canShare", true)
                                    intent.putExtra("hideTitle", true)

                                    DataTrackingUtil.trackSimpleEvent("click_annual_event_btn")

                                    context.startActivity(intent)
                                }
                            })
                            // Returning true here suppresses the operation-event fallback below.
                            true
                        } else {
                            false
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    isSuccess = false
                }
            }


            // 如果上面的接口没有处理成功，请求运营位接口
            if (!isSuccess) {
                // 构建运营位请求参数
                val params = ApiClient3.buildBaseParams(context)
                // Adds the placement code to the shared base parameters. A JSONException is only
                // printed, and the request is still sent.
                try {
                    params.put("code", "Y005")
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                // This result arrives through onRaw. Only the first element of the "result" array
                // is used.
                ApiClient3.postJson(
                    UrlManager.getInstance().getDefaultUrl() + "v1/opevent",
                    params,
                    object : ApiClient3.ResultCallback() {
                        override fun onRaw(resultJson: String) {
                            super.onRaw(resultJson)

                            // 更新网络条幅数据显示
                            try {
                                // If the array is missing or empty, the banner is removed and the
                                // header shrinks back. Otherwise the first element becomes the
                                // portrait banner.
                                val dataStar =
                                    JsonUtils.parseArray(resultJson, "result")

                                if (dataStar == null || dataStar.length() == 0) {
                                    resetPortraitBanner()
                                } else {
                                    val bannerObj = dataStar.getJSONObject(0)

                                    // The width is the screen width minus 32dp, slightly wider
                                    // than the recap banner's 36dp margin. The two event ids are
                                    // the show and click tracking names. This call passes false,
                                    // so the promotion click event is not sent for this banner.
                                    showPortraitBanner(
                                        bannerObj,
                                        context.getResources().getDisplayMetrics().widthPixels -
                                                DensityUtils.dp2px(context, 32f),
                                        "show_webtrans_index_banner",
                                        "click_webtrans_index_banner",
                                        false
                                    )
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    })
            }
        }
    }

    /**
     * 条幅收起，恢复头部高度
     */
    private fun resetPortraitBanner() {
        // Undoes the banner layout: the offset goes back to 0, so the search box uses the full
        // collapse range, and the header returns to 138dp.
        bannerScrollOffset = 0
        portraitBanner.setVisibility(GONE)
        val layoutParams = portalHeadBar.getLayoutParams()
        layoutParams.height = DensityUtils.dp2px(context, 138f)
        portalHeadBar.setLayoutParams(layoutParams)
    }

    /**
     * 显示条幅并调整头部高度
     */
    private fun showPortraitBanner(
        bannerObj: JSONObject,
        imageWidth: Int,
        tdOpenEventId: String,
        tdClickEventId: String,
        luckdrawShow: Boolean
    ) {
        // Loads the "image" field into the portrait banner and applies the same 201dp header and
        // 63dp offset as the recap path.
        val imageData = JsonUtils.optString(bannerObj, "image")
        ImageUtils.loadScaledImage(portraitBanner, imageData, imageWidth)

        val layoutParams = portalHeadBar.getLayoutParams()
        layoutParams.height = DensityUtils.dp2px(context, 201f)
        portalHeadBar.setLayoutParams(layoutParams)

        portraitBanner.setVisibility(VISIBLE)
        bannerScrollOffset = DensityUtils.dp2px(context, 63f)

        // The click handler keeps a reference to bannerObj, so a tap opens the banner that was
        // current when it was shown. "title" is preferred, and "desc" is used when the title is
        // empty.
        portraitBanner.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Tracker.onClick(v)
                val target = JsonUtils.optString(bannerObj, "target")
                // 优先取 title，为空时取 desc
                val showTitle = JsonUtils.optString(bannerObj, "title")
                BannerUtils.openBannerTarget(
                    context,
                    target,
                    if (showTitle.isNotEmpty()) showTitle else JsonUtils.optString(bannerObj, "desc"),
                    isShareable(bannerObj)
                )
                // The promotion click event, with its target, is sent only when luckdrawShow is
                // true. The generic click event is sent in every case.
                if (luckdrawShow) {
                    DataTrackingUtil.trackEvent("click_promotion_banner", "target", target)
                }
                DataTrackingUtil.trackSimpleEvent(tdClickEventId)
            }
        })

        DataTrackingUtil.trackSimpleEvent(tdOpenEventId)
    }

    /**
     * Removes a history row locally first, then asks the server to delete it. A toast appears only
     * on success. If the server call fails, the row stays gone from the screen until the next
     * refresh reloads the list.
     */
    private fun removeHistoryItem(position: Int) {
        // 发送到服务器删除，本地列表也删除
        val request = JSONObject()
        try {
            request.put("user_id", UserManager.getInstance().getUserId())
            // The history id is read from the row at the given position before that row is removed
            // below.
            request.put("history_id", historyList!!.get(position).id)
        } catch (e: JSONException) {
        }

        // 从本地历史列表中移除
        historyList!!.removeAt(position)
        // notifyItemRemoved is used instead of a full refresh, so the other rows keep their views
        // and animate into place.
        portalHistoryRecycler!!.getAdapter()?.notifyItemRemoved(position)

        // The success toast comes only from onSuccess. Failures show nothing.
        ApiClient3.postDefault(
            UrlManager.getInstance().getWebUrl() + "/user/" + UserManager.getInstance()
                .getUserId() + "/page/delete",
            request,
            object : ApiClient3.ResultCallback() {
                override fun onSuccess(resultJson: JSONObject) {
                    super.onSuccess(resultJson)
                    ToastUtils.showLongToast(context, "已删除")
                }
            })
    }

    /**
     * Connects all scroll, touch and click handling. It first resets bannerScrollOffset to 0, so
     * the search box starts at full height until a banner is shown.
     */
    private fun bindListeners() {
        bannerScrollOffset = 0
        // The search box moves between 130dp when expanded and 80dp when collapsed, a range of
        // 50dp that is spread across the header collapse.
        val maxHeight = DensityUtils.dp2px(context, 130f)
        val minHeight = DensityUtils.dp2px(context, 80f)
        val maxEditTextSize = maxHeight - minHeight
        // Each header offset change closes the suggestions, resizes the search box and moves both
        // hint bubbles, so the bubbles stay on their icons while the header moves.
        portalHeadBar!!.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
                // 滑动隐藏下拉
                if (verticalOffset != 0) {
                    // The suggestions are closed as soon as the header leaves its resting
                    // position.
                    portalInputAssociationList.hideResults()
                }

                // 动态调整输入框高度
                val totalScrollRange = portalHeadBar!!.totalScrollRange
                val realHeight: Int

                // A negative offset still inside the banner's height, or a non-negative offset,
                // keeps the full 130dp. The box shrinks only after the banner area has scrolled
                // away.
                if (verticalOffset < 0 && verticalOffset > -bannerScrollOffset) {
                    realHeight = maxHeight
                } else if (verticalOffset >= 0 && verticalOffset < (totalScrollRange - bannerScrollOffset)) {
                    realHeight = maxHeight
                } else {
                    if (verticalOffset > 0) {
                        // The offset is normally 0 or negative, so the negative branch below is
                        // the one that usually runs.
                        val editSize =
                            maxEditTextSize * (verticalOffset - bannerScrollOffset) / (totalScrollRange - bannerScrollOffset)
                        realHeight = editSize + minHeight
                    } else {
                        // The shrink is linear across the range left after the banner. For
                        // example, with a 63 px banner offset and a 100 px total range, an offset
                        // of -63 gives 0 and a height of 130dp, and an offset of -100 gives 50 ×
                        // (-37) / 37 = -50, so 130 - 50 = 80dp.
                        val editSize =
                            maxEditTextSize * (verticalOffset + bannerScrollOffset) / (totalScrollRange - bannerScrollOffset)
                        realHeight = editSize + maxHeight
                    }
                }

                // Layout params are set only when the height actually changes, which avoids a
                // relayout on every scroll callback.
                if (portalEdittextLayout!!.getHeight() != realHeight) {
                    val layoutParams = portalEdittextLayout!!.getLayoutParams()
                    layoutParams.height = realHeight
                    portalEdittextLayout!!.setLayoutParams(layoutParams)
                }

                // 同步更新提示位置
                positionLongPressTip()
                // Both bubbles are placed relative to grid cells, so they have to move whenever
                // the header offset changes.
                positionReaderModeTip()
            }
        })

        // ScrollView 滚动时也更新气泡位置
        portalScroll!!.setOnScrollChangeListener(object : NestedScrollView.OnScrollChangeListener {
            // Scrolling the content also moves the grid, so the bubbles are repositioned here as
            // well.
            override fun onScrollChange(
                v: NestedScrollView,
                scrollX: Int,
                scrollY: Int,
                oldScrollX: Int,
                oldScrollY: Int
            ) {
                positionLongPressTip()
                positionReaderModeTip()
            }
        })

        // Both "all history" entries share one path: they open the login screen when signed out
        // and the history page when signed in.
        portalHistoryAll!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Tracker.onClick(v)
                openSearchOrLogin()
            }
        })

        portalHistoryAll2!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Tracker.onClick(v)
                openSearchOrLogin()
            }
        })

        // 编辑模式下点击其他区域退出
        portalScrollContent!!.setOnClickListener(object : View.OnClickListener {
            // A tap on empty content leaves shortcut edit mode.
            override fun onClick(v: View?) {
                Tracker.onClick(v)
                portalShortcutAdapter.exitEditMode()
            }
        })

        // 编辑模式下触摸历史记录列表区域退出
        portalHistoryRecycler!!.setOnTouchListener(object : View.OnTouchListener {
            // Returning true on ACTION_DOWN consumes the touch. The first tap in edit mode only
            // leaves edit mode and does not reach a history row.
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                // Outside edit mode the listener returns false, so the recycler handles scrolling
                // and row taps as usual.
                if (event.getAction() == MotionEvent.ACTION_DOWN && portalShortcutAdapter.isEditMode()) {
                    portalShortcutAdapter.exitEditMode()
                    return true
                }
                return false
            }
        })

        // 编辑模式下触摸顶部区域退出
        portalHeadBar!!.setOnTouchListener(object : View.OnTouchListener {
            // The header uses the same rule: a first touch in edit mode exits edit mode and is
            // consumed.
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                if (event.getAction() == MotionEvent.ACTION_DOWN && portalShortcutAdapter.isEditMode()) {
                    portalShortcutAdapter.exitEditMode()
                    return true
                }
                return false
            }
        })

        // The card and the text inside it both check edit mode before launching search. A tap on
        // either one first exits edit mode, and only a later tap opens search.
        portalEdittextLayout!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Tracker.onClick(v)
                if (portalShortcutAdapter.isEditMode()) {
                    portalShortcutAdapter.exitEditMode()
                    return
                }
                WebSearchActivity.launch(context, "search_text")
            }
        })

        // Same behavior as the card click above, because the text view takes its own clicks.
        portalEdittext1!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Tracker.onClick(v)
                if (portalShortcutAdapter.isEditMode()) {
                    portalShortcutAdapter.exitEditMode()
                    return
                }
                WebSearchActivity.launch(context, "search_text")
            }
        })

        // Opens the web container screen with the target extra set to "Container".
        webContainer!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Tracker.onClick(v)
                val intent = Intent(
                    context,
                    WebContainerActivity::class.java
                )
                intent.putExtra("target", "Container")
                context.startActivity(intent)
            }
        })

        // "知道了"按钮 → 关闭长按提示
        portalLongPressTipGotIt!!.setOnClickListener(object : View.OnClickListener {
            // Closing through the button also goes through hideLongPressTip, so the guide is
            // marked as shown.
            override fun onClick(v: View?) {
                Tracker.onClick(v)
                hideLongPressTip()
            }
        })

        // "知道了"按钮 → 关闭阅读模式提示
        portalReaderModeTipGotIt!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Tracker.onClick(v)
                hideReaderModeTip()
            }
        })

        // Each theme choice triggers a refresh of the button icon so it matches the new mode. The
        // popup is anchored to the button.
        toDarkButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Tracker.onClick(v)
                ThemeSwitchPopup(context, object : ThemeSwitchPopup.ThemeCallback {
                    override fun onDark() {
                        updateDarkButton()
                    }

                    override fun onLight() {
                        updateDarkButton()
                    }

                    override fun onSystem() {
                        updateDarkButton()
                    }
                }).show(toDarkButton)
            }
        })

        // Sets the icon once when binding, so it is right before the first refresh.
        updateDarkButton()
    }

    /**
     * 点击历史标题，登录状态时打开历史记录页面，未登录时打开登录页面
     */
    private fun openSearchOrLogin() {
        // Only the presence of user info is checked. A missing user starts the login screen for a
        // result, with request code 4004.
        if (UserManager.getInstance().getUserInfo() == null) {
            (context as Activity).startActivityForResult(
                Intent(
                    context,
                    LoginWindowActivity::class.java
                ), 4004
            )
        } else {
            AppUtils.openHistory(context as Activity)
        }
    }

    /**
     * Reports true when at least one WebWorkBean row is stored. A database error is logged and
     * counts as no content, which keeps the reader-mode hint hidden.
     */
    private fun hasClipContent(): Boolean {
        return try {
            DataSupport.count(WebWorkBean::class.java) > 0
        } catch (e: Exception) {
            Logger.d("PortalView hasClipContent error: " + e.message)
            false
        }
    }

    // ================== ① 长按提示 ==================

    private fun showLongPressTipIfNeeded() {
        // The bubble is shown only while the manager reports the long-press guide as pending and
        // at least one shortcut exists. With no shortcuts there is no icon to point at.
        val sManager: PortalShortcutManager = PortalShortcutManager.getInstance()
        val isLongPressGuide: Boolean = sManager.isLongPressGuide
        val shortcuts: List<PortalShortcut> = sManager.getShortcuts()

        if (isLongPressGuide && !shortcuts.isEmpty()) {
            portalLongPressTip!!.visibility = VISIBLE
            portalLongPressTip!!.post(object : Runnable {
                override fun run() {
                    positionLongPressTip()
                }
            })
        } else {
            portalLongPressTip!!.visibility = GONE
        }
    }

    /**
     * 将气泡横向居中对齐到第3个icon(下标 2)，并保持在父布局范围内
     */
    private fun positionLongPressTip() {
        // Places the long-press bubble centred over the third grid cell, at adapter position 2,
        // and just above it, within the bubble's parent. It does nothing while the bubble is
        // hidden.
        if (portalLongPressTip!!.visibility != VISIBLE) {
            return
        }

        // Until the bubble has been measured, its width and height are 0. The method reposts
        // itself and tries again after layout.
        val tipW = portalLongPressTip!!.width
        val tipH = portalLongPressTip!!.height
        if (tipW == 0 || tipH == 0) {
            portalLongPressTip!!.post(object : Runnable {
                override fun run() {
                    positionLongPressTip()
                }
            })
            return
        }

        // Coordinates are converted into the parent's space by subtracting the parent's window
        // position. Margins set on the bubble are relative to that parent.
        val scrollContent = portalLongPressTip!!.getParent() as? View
        if (scrollContent == null) {
            return
        }

        val scIc = IntArray(2)
        scrollContent.getLocationInWindow(scIc)

        var iconCenterX = 0
        var iconCenterY = 0
        // The cell's icon_bg view is used if it exists, otherwise the whole cell. If the cell is
        // not bound, the fallback below estimates its position.
        val vh = portalShortcutRecycler!!.findViewHolderForAdapterPosition(2)
        var icon: View? = null
        if (vh != null) {
            icon = vh.itemView.findViewById<View?>(R.id.icon_bg)
            if (icon == null) {
                icon = vh.itemView
            }
        }
        if (icon != null) {
            val iconLoc = IntArray(2)
            icon.getLocationInWindow(iconLoc)
            iconCenterX = iconLoc[0] - scIc[0] + icon.width / 2
            iconCenterY = iconLoc[1] - scIc[1]
        } else {
            val recLoc = IntArray(2)
            portalShortcutRecycler!!.getLocationInWindow(recLoc)
            // Fallback estimate: with a 1000 px wide grid, each column is 200 px, so the third
            // cell's centre is 2 × 200 + 100 = 500 px from the grid's left edge. The top is taken
            // as 11dp below the grid's top.
            val colW = if (portalShortcutRecycler!!.width > 0) portalShortcutRecycler!!.width / 5 else 0
            iconCenterX = (recLoc[0] - scIc[0]) + colW * 2 + colW / 2
            iconCenterY =
                (recLoc[1] - scIc[1]) + DensityUtils.dp2px(context, 11f)
        }

        // Keeps a 16dp margin on both sides. The right clamp is applied only when maxLeft is at
        // least the gap. A bubble too wide for both margins is held only at the left margin.
        val gap = DensityUtils.dp2px(context, 16f)

        var targetLeft = iconCenterX - tipW / 2
        val maxLeft = scrollContent.getWidth() - tipW - gap
        if (targetLeft < gap) {
            targetLeft = gap
        }
        if (maxLeft >= gap && targetLeft > maxLeft) {
            targetLeft = maxLeft
        }

        // The bubble's bottom edge sits 2dp above the icon's top edge, because the top margin is
        // iconTop - height - 2dp.
        val lp = portalLongPressTip!!.getLayoutParams() as ViewGroup.MarginLayoutParams
        lp.leftMargin = targetLeft
        lp.topMargin = iconCenterY - tipH + DensityUtils.dp2px(context, -2f)
        portalLongPressTip!!.setLayoutParams(lp)
    }

    // ================== 阅读模式提示 ==================

    private fun showReaderModeTipIfNeeded() {
        // If the preference cannot be read, the hint is treated as already shown, so an error
        // never causes it to appear.
        var hasTipShown: Boolean
        try {
            hasTipShown = PreferenceHelper.get(
                context.getApplicationContext(),
                "home_reader_mode_tip_shown",
                false
            ) as Boolean
        } catch (e: Exception) {
            Logger.d("PortalView showReaderModeTipIfNeeded getSp error: " + e.message)
            hasTipShown = true
        }
        if (hasTipShown) {
            portalReaderModeTip!!.visibility = GONE
            return
        }
        // Only one bubble is visible at a time. While the long-press hint is showing, this hint
        // waits for a later check.
        if (portalLongPressTip!!.visibility == VISIBLE) {
            portalReaderModeTip!!.visibility = GONE
            return
        }
        // There is nothing for the reader-mode hint to point at until at least one saved clip
        // exists.
        if (!hasClipContent()) {
            portalReaderModeTip!!.visibility = GONE
            return
        }

        // After it has been made visible, the bubble is positioned in a post so that its size is
        // known.
        portalReaderModeTip!!.visibility = VISIBLE
        portalReaderModeTip!!.post(object : Runnable {
            override fun run() {
                positionReaderModeTip()
            }
        })

        // The flag is written as soon as the hint appears, so later checks find it set and keep
        // the hint hidden, even if the user never presses its button.
        try {
            PreferenceHelper.put(
                context.getApplicationContext(),
                "home_reader_mode_tip_shown",
                true
            )
        } catch (e: Exception) {
            Logger.d("PortalView showReaderModeTipIfNeeded putSp error: " + e.message)
        }
    }

    /**
     * Works like positionLongPressTip, but targets the second grid cell, at adapter position 1.
     * The fallback centre for a 1000 px grid is therefore 200 + 100 = 300 px.
     */
    private fun positionReaderModeTip() {
        if (portalReaderModeTip!!.visibility != VISIBLE) {
            return
        }

        val tipW = portalReaderModeTip!!.width
        val tipH = portalReaderModeTip!!.height
        if (tipW == 0 || tipH == 0) {
            portalReaderModeTip!!.post(object : Runnable {
                override fun run() {
                    positionReaderModeTip()
                }
            })
            return
        }

        val scrollContent = portalReaderModeTip!!.getParent() as? View
        if (scrollContent == null) {
            return
        }

        val scIc = IntArray(2)
        scrollContent.getLocationInWindow(scIc)

        var iconCenterX = 0
        var iconCenterY = 0
        val vh = portalShortcutRecycler!!.findViewHolderForAdapterPosition(1)
        var icon: View? = null
        if (vh != null) {
            icon = vh.itemView.findViewById<View?>(R.id.icon_bg)
            if (icon == null) {
                icon = vh.itemView
            }
        }
        if (icon != null) {
            val iconLoc = IntArray(2)
            icon.getLocationInWindow(iconLoc)
            iconCenterX = iconLoc[0] - scIc[0] + icon.width / 2
            iconCenterY = iconLoc[1] - scIc[1]
        } else {
            val recLoc = IntArray(2)
            portalShortcutRecycler!!.getLocationInWindow(recLoc)
            val colW = if (portalShortcutRecycler!!.width > 0) portalShortcutRecycler!!.width / 5 else 0
            iconCenterX = (recLoc[0] - scIc[0]) + colW + colW / 2
            iconCenterY =
                (recLoc[1] - scIc[1]) + DensityUtils.dp2px(context, 11f)
        }

        val gap = DensityUtils.dp2px(context, 16f)

        var targetLeft = iconCenterX - tipW / 2
        val maxLeft = scrollContent.getWidth() - tipW - gap
        if (targetLeft < gap) {
            targetLeft = gap
        }
        if (maxLeft >= gap && targetLeft > maxLeft) {
            targetLeft = maxLeft
        }

        val lp = portalReaderModeTip!!.getLayoutParams() as ViewGroup.MarginLayoutParams
        lp.leftMargin = targetLeft
        lp.topMargin = iconCenterY - tipH + DensityUtils.dp2px(context, -2f)
        portalReaderModeTip!!.setLayoutParams(lp)
    }

    /**
     * Loads up to 40 history rows for the signed-in user. Without user info it polls every 300 ms
     * through resolveUserId and gives up after 12 tries or when no id is found. The response is
     * turned into rows with a favicon URL and formatted time, with a date header inserted wherever
     * the date changes.
     */
    private fun getHistoryList() {
        if (UserManager.getInstance().getUserInfo() == null) {
            var userId: String?
            try {
                userId = UserManager.getInstance().resolveUserId(context)
            } catch (e: Exception) {
                Logger.d("PortalView getHistoryList getUserId error: " + e.message)
                userId = ""
            }
            // An empty resolved id ends the wait at once. Exhausted retries end it as well. Both
            // clear the list and show the no-data view.
            if (TextUtils.isEmpty(userId) || historyRetryCount >= MAX_HISTORY_RETRIES) {
                hideHistorySkeleton()
                historyList!!.clear()
                portalHistoryRecycler!!.getAdapter()?.notifyDataSetChanged()
                portalHistoryAll2!!.visibility = GONE
                noData!!.visibility = VISIBLE
                return
            }
            historyRetryCount++
            Logger.d("PortalView getHistoryList userInfo not ready, retry " + historyRetryCount)
            // The skeleton appears during the wait only if the list is empty, so old rows stay on
            // screen while retrying.
            showHistorySkeleton()
            postDelayed(object : Runnable {
                override fun run() {
                    getHistoryList()
                }
            }, HISTORY_RETRY_DELAY)
            return
        }

        // The counter is reset as soon as user info is available, so a later wait starts from
        // zero.
        historyRetryCount = 0
        showHistorySkeleton()
        val request = JSONObject()
        try {
            request.put("user_id", UserManager.getInstance().getUserId())
            request.put("include_video", false)
            request.put("distinct", AppInitializer.webHistoryDistinct)
        } catch (e: Exception) {
        }

        // The page size in the URL is 40. The callback compares the returned count against that
        // same 40 to decide whether to show the second "all" entry.
        ApiClient3.postWithKey(
            UrlManager.getInstance().getWebUrl() + "/user/" + UserManager.getInstance()
                .getUserId() + "/page?page_size=40&page=1",
            request,
            "data",
            object : ApiClient3.ResultCallback() {
                // Failure and error are handled the same way. Existing rows are kept, and the
                // empty view appears only if nothing was loaded before.
                override fun onFailure2() {
                    hideHistorySkeleton()
                    if (historyList!!.size < 1) {
                        portalHistoryAll2!!.visibility = GONE
                        noData!!.visibility = VISIBLE
                    }
                }

                override fun onError(msg: String) {
                    hideHistorySkeleton()
                    if (historyList!!.size < 1) {
                        portalHistoryAll2!!.visibility = GONE
                        noData!!.visibility = VISIBLE
                    }
                }

                // An empty body skips parsing. The final check below then shows the empty view if
                // the list is still empty.
                override fun onRaw(resultJson: String) {
                    hideHistorySkeleton()
                    if (!TextUtils.isEmpty(resultJson)) {
                        val tempList: MutableList<MyHistory> = Gson().fromJson(
                            resultJson,
                            object : TypeToken<MutableList<MyHistory>>() {}.type
                        )
                        if (tempList.size > 0) {
                            // A full page of 40 implies there may be more rows, so the extra "all
                            // history" link is shown.
                            if (tempList.size >= 40) {
                                portalHistoryAll2!!.visibility = VISIBLE
                            } else {
                                portalHistoryAll2!!.visibility = GONE
                            }
                            var i = 0
                            while (i < tempList.size) {
                                // 切割网址，获取图标
                                val link = tempList[i].link
                                // Removes either scheme. The part before the first slash is taken
                                // as the host, and the icon URL becomes https, that host, and
                                // /favicon.ico. A link with no slash uses the whole link as the
                                // host.
                                var url = link.replace("http://", "")
                                url = url.replace("https://", "")
                                val split = url.split("/".toRegex()).dropLastWhile { it.isEmpty() }
                                val segments: MutableList<String?> = ArrayList()
                                for (segment in split) {
                                    segments.add(segment)
                                }
                                tempList[i].iconUrl = "https://" + segments[0] + "/favicon.ico"
                                // 获取日期 时分
                                formatHistoryTime(tempList[i])
                                // 添加日期
                                if (i == 0 || !TextUtils.equals(
                                        tempList[i].date,
                                        tempList[i - 1].date
                                    )
                                ) {
                                    // Header insertion trace: for entries A and B on the same date
                                    // and C on another, i=0 inserts H1, giving [H1,A,B,C] with
                                    // i=2. B matches A, so i=3. C differs from B, so H2 is
                                    // inserted, giving [H1,A,B,H2,C] with i=5, and the loop ends.
                                    // The extra i++ skips past the moved entry.
                                    val date = MyHistory()
                                    date.setDate(tempList[i].date)
                                    tempList.add(i, date)
                                    i++
                                }
                                i++
                            }
                            noData!!.visibility = GONE
                            // The shared list is replaced only when the ids differ. An identical
                            // reload does not rebind every row.
                            if (!isHistorySame(tempList)) {
                                historyList!!.clear()
                                historyList!!.addAll(tempList)
                                portalHistoryRecycler!!.getAdapter()
                                    ?.notifyDataSetChanged()
                            }
                        } else {
                            // 清空旧数据
                            historyList!!.clear()
                            // An empty array from the server clears the rows that were shown
                            // before.
                            portalHistoryRecycler!!.getAdapter()?.notifyDataSetChanged()
                        }
                    }
                    if (historyList!!.size < 1) {
                        portalHistoryAll2!!.visibility = GONE
                        noData!!.visibility = VISIBLE
                    }
                }
            })
    }

    /**
     * Always sets the same drawable. Both init and refresh call it.
     */
    private fun setWebContainerIcon() {
        // 网页窗口图标
        webContainer!!.setImageResource(R.drawable.web_window_icon)
    }

    /**
     * Compares the lists by position and id only. Rows where both ids are null, such as the date
     * headers built without an id, count as equal. A changed date or time with the same ids also
     * counts as the same.
     */
    private fun isHistorySame(newList: List<MyHistory>): Boolean {
        if (historyList!!.size != newList.size) {
            return false
        }
        var i = 0
        val size = historyList!!.size
        while (i < size) {
            if (historyList!!.get(i).id != null || newList.get(i).id != null) {
                if (historyList!!.get(i).id != newList.get(i).id) {
                    return false
                }
            }
            i++
        }
        return true
    }

    /**
     * The skeleton appears only when the list is empty, so a refresh over existing rows does not
     * flash it. It also hides the no-data view so the two never overlap.
     */
    private fun showHistorySkeleton() {
        if (!historyList!!.isEmpty()) return
        noData!!.visibility = GONE
        portalHistorySkeleton!!.visibility = VISIBLE
        portalHistorySkeleton!!.startShimmer()
    }

    /**
     * The visibility check means repeated calls from the callbacks stop the shimmer only once.
     */
    private fun hideHistorySkeleton() {
        if (portalHistorySkeleton!!.visibility != GONE) {
            portalHistorySkeleton!!.stopShimmer()
            portalHistorySkeleton!!.visibility = GONE
        }
    }

    /**
     * MAX_HISTORY_SPACING is in dp. The item decoration in init converts it to pixels with the
     * display density.
     */
    companion object {
        private val MAX_HISTORY_SPACING: Int = 8
    }
}
