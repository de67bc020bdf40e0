/*
 * Runs a search screen that suggests completions while the user types, keeps a saved list of past
 * queries and shows results in a two-page pager of SearchResultFragment instances: accounts at
 * index 0 and news at index 1. The action button, the keyboard send or Enter key, and a tap on a
 * history row all lead to performSearch. performSearch rewrites the history, then either opens a
 * URL in WebContainerActivity or asks every result fragment to search and shows the pager.
 * Empty-result reports go through getEmptyData; the second report since the last reset swaps the
 * pager for a recommendation fragment. performSearch, the pager scroll callback, getEmptyData and
 * onResume all read or write emptyCallCount and ignorePageChange.
 */
package com.evvabex.activity.activity

import app.adapter.AssociationAdapter
import adapter.FollowAdapter
import adapter.SearchHistoryAdapter
import adapter.WatchWorldAdapter
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.PopupWindow
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.evvabex.activity.R
import com.evvabex.activity.common.BaseActivity
import com.evvabex.activity.interpreter.util.SdkUtil
import com.evvabex.activity.model.InputAssociation
import com.evvabex.activity.model.MyFollow
import com.evvabex.activity.model.WatchWorldBean
import com.evvabex.activity.utils.DataTrackingUtil
import com.evvabex.activity.utils.KeyboardUtils
import com.evvabex.activity.utils.PreferenceHelper
import com.evvabex.activity.utils.StatusBarUtil
import fragment.SearchResultFragment
import org.json.JSONArray
import request.AssociationRequest

class SeeWorldSearchActivity : BaseActivity() {
    /**
     * Each lazy lookup caches the view found on first read, so these views may only be read after
     * setContentView in onCreate.
     */
    private val input_action_button by lazy { findViewById<android.widget.TextView>(R.id.input_action_button) }
    private val input_clean by lazy { findViewById<View>(R.id.input_clean) }
    private val input_edit by lazy { findViewById<android.widget.EditText>(R.id.input_edit) }
    private val ly_container by lazy { findViewById<View>(R.id.ly_container) }
    private val ly_empty by lazy { findViewById<View>(R.id.ly_empty) }
    private val news_tab by lazy { findViewById<android.widget.TextView>(R.id.news_tab) }
    private val other_follow_list by lazy { findViewById<RecyclerView>(R.id.other_follow_list) }
    private val other_follow_tv by lazy { findViewById<View>(R.id.other_follow_tv) }
    private val result_viewpager by lazy { findViewById<ViewPager>(R.id.result_viewpager) }
    private val search_history_clear by lazy { findViewById<View>(R.id.search_history_clear) }
    private val search_history_list by lazy { findViewById<RecyclerView>(R.id.search_history_list) }
    private val tab_dividing by lazy { findViewById<View>(R.id.tab_dividing) }
    private val tab_indicator by lazy { findViewById<View>(R.id.tab_indicator) }
    private val tab_layout by lazy { findViewById<View>(R.id.tab_layout) }
    private val xiaoyi_tab by lazy { findViewById<android.widget.TextView>(R.id.xiaoyi_tab) }
    /**
     * Read from the "from" intent extra; FOLLOW shows the recommendation view at once, while
     * SEARCH is the default.
     */
    private var fromType = 2


    companion object {
        const val FOLLOW = 1
        const val SEARCH = 2
    }

    private var followList = ArrayList<MyFollow>()
    private lateinit var followAdapter: FollowAdapter

    /**
     * Order matters: index 0 must be the account fragment and index 1 the news fragment, to match
     * the tab clicks, getItem and the indicator offsets.
     */
    var viewList = ArrayList<SearchResultFragment>()

    /**
     * Past query strings, oldest first, saved under historyKey as the array's JSON text; clearing
     * saves an empty string instead.
     */
    private lateinit var searchHistoryList: JSONArray
    private val historyKey = "see_world_search_history"

    private lateinit var associationRequest: AssociationRequest
    private var associationList = ArrayList<InputAssociation>()
    private var associationPopup: PopupWindow? = null
    private var associationAdapter: AssociationAdapter? = null

    private lateinit var seeWorldSearchAdapter: SearchHistoryAdapter
    /**
     * translationX values that centre tab_indicator under each tab; a value of zero (or below 1
     * for news) means it has not been measured yet.
     */
    private var xiaoyiTabOffset = 0f
    private var newsTabOffset = 0f


    private val activity by lazy { this }

    /**
     * Counts empty-result reports since the last reset; see getEmptyData.
     */
    private var emptyCallCount = 0
    /**
     * Set by performSearch so that the next onPageScrolled call does not reset emptyCallCount.
     */
    private var ignorePageChange = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_see_world_search)
        StatusBarUtil.setTranslucent(this)
        fromType = intent.getIntExtra("from", SEARCH)
        other_follow_list.layoutManager = LinearLayoutManager(this)
        followAdapter = FollowAdapter(this, followList, object : FollowAdapter.OnItemListener {
            override fun onItemClick(id: Int) {
            }

        })
        other_follow_list.adapter = followAdapter

        try {
            // Any stored value that fails to parse falls back to an empty history instead of
            // crashing onCreate.
            searchHistoryList = JSONArray(PreferenceHelper.get(activity, historyKey, "") as String)
        } catch (e: Exception) {
            searchHistoryList = JSONArray()
        }

        if (searchHistoryList.length() < 1) {
            setHistoryVisibility(View.GONE)
        }

        // Clears the views, the in-memory array and the saved value together, so a relaunch also
        // starts with no history.
        search_history_clear.setOnClickListener {
            com.bytedance.applog.tracker.Tracker.onClick(it)
            setHistoryVisibility(View.GONE)
            searchHistoryList = JSONArray()
            seeWorldSearchAdapter.updateData(searchHistoryList)
            PreferenceHelper.put(activity, historyKey, "")
        }
        input_edit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            // Sets the action label from the text: empty gives cancel (the button then finishes
            // the activity), a URL gives enter, anything else gives search. Every non-empty change
            // fires a suggestion request, which relies on associationRequest having been assigned
            // later in onCreate before any edit happens.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                if (TextUtils.isEmpty(s)) {
                    input_clean.visibility = View.GONE
                    input_action_button.text = resources.getString(R.string.cancel)
                } else {
                    if (SdkUtil.isURL(s.toString())) {
                        input_clean.visibility = View.VISIBLE
                        input_action_button.text = resources.getString(R.string.enter)
                    } else {
                        input_clean.visibility = View.VISIBLE
                        input_action_button.text = resources.getString(R.string.search)
                    }
                    associationRequest.request(s.toString(), SdkUtil.getTransType(s.toString()), 20, "link")
                }


            }

            override fun afterTextChanged(s: Editable) {

            }
        })
        input_clean.setOnClickListener {
            com.bytedance.applog.tracker.Tracker.onClick(it)
            input_edit.setText("")
        }

        // After a 500 ms delay, makes the field focusable, focuses it and opens the soft keyboard.
        input_edit.postDelayed({
            input_edit.isFocusable = true
            input_edit.setFocusableInTouchMode(true)
            input_edit.requestFocus()
            KeyboardUtils.showKeyboard(input_edit)
        }, 500)
        // The keyboard is hidden in both branches; an empty field closes the screen instead of
        // searching.
        input_action_button.setOnClickListener {
            com.bytedance.applog.tracker.Tracker.onClick(it)
            KeyboardUtils.hideKeyboard(activity)
            if (TextUtils.isEmpty(input_edit.text.toString())) {
                finish()
            } else {
                performSearch()
            }
        }
        // 设置键盘回车事件的监听
        input_edit.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEND || (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER)) {
                // Fires for the IME send action or any Enter key event; returning false leaves the
                // event unconsumed.
                performSearch()
            }
            false
        }


        var followResultRecyclerView = RecyclerView(activity)
        followResultRecyclerView.layoutManager = LinearLayoutManager(this)
        var followAdapter = FollowAdapter(this, followList, object : FollowAdapter.OnItemListener {
            override fun onItemClick(id: Int) {
            }

        })
        followResultRecyclerView.adapter = followAdapter
        var newsResultRecyclerView = RecyclerView(activity)
        newsResultRecyclerView.layoutManager = LinearLayoutManager(this)
        var list: ArrayList<WatchWorldBean.NewsBean> = ArrayList()
        var watchWorldAdapter = WatchWorldAdapter(list, activity, null)
        newsResultRecyclerView.adapter = watchWorldAdapter
        // The two result fragments differ only by their "type" argument: "news" or "account".
        var newsResultFragment = SearchResultFragment()
        var bundle = Bundle()
        bundle.putString("type", "news")
        newsResultFragment.arguments = bundle
        var followResultFragment = SearchResultFragment()
        bundle = Bundle()
        bundle.putString("type", "account")
        followResultFragment.arguments = bundle

        viewList.add(followResultFragment)
        viewList.add(newsResultFragment)
        // getItem writes the type into the fragment's arguments again on every call, which keeps
        // position 0 as "account" and position 1 as "news".
        result_viewpager.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getCount(): Int {
                return viewList.size
            }

            override fun getItem(position: Int): Fragment {
                if(position == 0){
                    viewList[position].arguments?.putString("type", "account")
                }else{
                    viewList[position].arguments?.putString("type", "news")
                }
                return viewList[position]

            }

        }


        result_viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrollStateChanged(state: Int) {


            }

            // The first scroll callback after performSearch only clears the ignore flag; any later
            // one resets emptyCallCount. newsTabOffset is measured lazily here while it is still
            // below 1. Example with xiaoyiTabOffset = 40 and newsTabOffset = 200: position 0 at
            // offset 0.5 gives 200 − 0.5×160 = 120. Position 1 at offset 0 needs its own branch,
            // because the general formula would give 40, the first tab's spot.
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                if (ignorePageChange) {
                    ignorePageChange = false
                } else {
                    emptyCallCount = 0
                }

                if (newsTabOffset < 1f) {
                    newsTabOffset = tab_layout.x + news_tab.x + news_tab.width / 2f - tab_indicator.width / 2f
                }
                if (position == 1 && positionOffset == 0f) {
                    tab_indicator.translationX = newsTabOffset
                } else {
                    tab_indicator.translationX = newsTabOffset - (1 - positionOffset) * (newsTabOffset - xiaoyiTabOffset)
                }

            }

            // Swaps the two colours between the tabs so the selected page's tab uses color1.
            override fun onPageSelected(position: Int) {

                if (position == 0) {
                    news_tab.setTextColor(androidx.core.content.ContextCompat.getColor(activity, R.color.text_normally))
                    xiaoyi_tab.setTextColor(androidx.core.content.ContextCompat.getColor(activity, R.color.color1))
                } else {
                    xiaoyi_tab.setTextColor(androidx.core.content.ContextCompat.getColor(activity, R.color.text_normally))
                    news_tab.setTextColor(androidx.core.content.ContextCompat.getColor(activity, R.color.color1))
                }

            }


        });

        // The tab clicks only change the page; colours and the indicator follow through the page
        // listener above.
        xiaoyi_tab.setOnClickListener {
            com.bytedance.applog.tracker.Tracker.onClick(it)
            result_viewpager.currentItem = 0
        }
        news_tab.setOnClickListener {
            com.bytedance.applog.tracker.Tracker.onClick(it)
            result_viewpager.currentItem = 1
        }




        associationRequest = AssociationRequest(activity)
        // When more than two suggestions arrive, the last two are dropped: 5 become 3, while 2 or
        // fewer stay as they are. The result replaces associationList and is shown in the popup.
        associationRequest.setCallback(object : AssociationRequest.Callback {
            override fun onAssociationResult(prefix: String, completeResults: ArrayList<InputAssociation>, searchType: String) {
                ma.h_2.k(completeResults)
                if (completeResults.size > 2) {
                    completeResults.removeAt(completeResults.size - 1)
                    completeResults.removeAt(completeResults.size - 1)
                }
                Log.d("showSearchAssociation", completeResults.size.toString() + "")
                associationList = completeResults
                popupWindwShowing()
            }

            // Empties the suggestion list and dismisses the popup, keeping the popup for reuse.
            override fun onAssociationCleared(prefix: String, s: String?) {
                associationList.clear()
                hidePopupWindw()
            }
        })

        // showRecommend makes ly_empty and other_follow_tv visible, so they are hidden again right
        // away for the follow entry.
        if (fromType == FOLLOW) {
            showRecommend()
            ly_empty.visibility = View.GONE
            other_follow_tv.visibility = View.GONE
        }


        // With reverseLayout, the newest entry, which is the last in the array, is drawn at the
        // top; the callbacks below still use position as an index into searchHistoryList.
        search_history_list.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, true)
        seeWorldSearchAdapter = SearchHistoryAdapter(this, searchHistoryList, object : SearchHistoryAdapter.OnHistoryClickListener {
            override fun onHistoryClick(position: Int) {
                // setText also runs the TextWatcher, so a suggestion request goes out before the
                // search runs.
                input_edit.setText(searchHistoryList.getString(position))
                input_edit.setSelection(searchHistoryList.getString(position).length)
                performSearch()
            }

            // Rebuilds the array without the entry at that index; when none are left, the list is
            // hidden and the saved value is cleared instead of being rewritten.
            override fun onHistoryDelete(position: Int) {
                var newData = JSONArray()
                for (i in 0 until searchHistoryList.length()) {
                    if (i != position) newData.put(searchHistoryList.getString(i))
                }
                searchHistoryList = newData
                if (searchHistoryList.length() < 1) {
                    setHistoryVisibility(View.GONE)
                    PreferenceHelper.put(activity, historyKey, "")
                } else {
                    seeWorldSearchAdapter.updateData(searchHistoryList)
                    PreferenceHelper.put(activity, historyKey, searchHistoryList.toString())
                }

            }

        })
        search_history_list.adapter = seeWorldSearchAdapter

    }

    /**
     * Resets the counter and arms ignorePageChange even when the query turns out to be blank and
     * the method returns early.
     */
    private fun performSearch() {
        emptyCallCount = 0
        ignorePageChange = true
        // A query made only of whitespace is ignored, but the duplicate check and history use the
        // untrimmed text.
        if ("" == input_edit.text.toString().trim()) return
        hideKeyboard()

        emptyCallCount = 0

        // Removes any equal entry, drops the oldest one if more than five remain, then appends the
        // query. With six saved entries and a new query: six after the duplicate check, five after
        // dropping index 0, six after appending. A repeated query moves to the end instead of
        // being stored twice.
        var newList = JSONArray()
        for (i in 0 until searchHistoryList.length()) {
            if (searchHistoryList.getString(i) != input_edit.text.toString()) {
                newList.put(searchHistoryList.getString(i))
            }
        }
        searchHistoryList = newList
        if (searchHistoryList.length() > 5) {
            var data = JSONArray()
            for (i in 1 until searchHistoryList.length()) {
                data.put(searchHistoryList.getString(i))
            }
            searchHistoryList = data
        }
        searchHistoryList.put(input_edit.text.toString())
        seeWorldSearchAdapter.updateData(searchHistoryList)
        setHistoryVisibility(View.VISIBLE)
        PreferenceHelper.put(activity, historyKey, searchHistoryList.toString())

        val keywords = input_edit.text.toString().trim()
        // A URL is logged as a "portal_search" event and opened in WebContainerActivity; the
        // result views are left unchanged.
        if (SdkUtil.isURL(keywords)) {
            DataTrackingUtil.onEvent("portal_search", keywords)
            var intent = Intent(this, WebContainerActivity::class.java)
            intent.putExtra("web_url", keywords)
            startActivity(intent)
        } else {
            // Every fragment gets the untrimmed text; each one's empty report can feed
            // getEmptyData.
            for (fragment in viewList) {
                fragment.search(input_edit.text.toString())
            }
            showSearchResult()
        }
    }

    private fun setHistoryVisibility(visibility: Int) {
        search_history_list.visibility = visibility
        search_history_clear.visibility = visibility
    }

    /**
     * Only the second empty report since a reset calls showRecommend; later reports do nothing
     * until performSearch, onResume or a page scroll resets the count.
     */
    fun getEmptyData() {
        emptyCallCount++
        if (emptyCallCount == 2) {
            showRecommend()
        }
    }

    @SuppressLint("WrongViewCast")
    override fun onResume() {
        super.onResume()
        // Returning to the screen starts the empty-report count over.
        emptyCallCount = 0
    }

    ///////////////////联想搜索//////////////////////
    fun hideKeyboard() {
        KeyboardUtils.hideKeyboard(this)

    }

    /**
     * Dismisses the popup but keeps it, so popupWindwShowing can reuse it.
     */
    fun hidePopupWindw() {
        if (associationPopup != null) {
            associationPopup!!.dismiss()
        }
    }

    @SuppressLint("InflateParams")
    fun popupWindwShowing() {
        // Suggestions can arrive after the screen has started closing; nothing is shown then.
        if (isFinishing || isDestroyed) {
            return
        }
        // The first call builds the popup and its adapter; later calls only give the adapter the
        // new list. The popup is not focusable, so typing stays in input_edit. Picking a
        // suggestion sets the text, which fires a new suggestion request through the TextWatcher.
        if (associationPopup == null) {
            val popupView = layoutInflater.inflate(R.layout.association_popup, null)
            val linearLayout = popupView.findViewById<View>(R.id.recycler_view_ppw) as RecyclerView
            linearLayout.layoutManager = LinearLayoutManager(activity)
            associationAdapter = AssociationAdapter(associationList, activity)
            linearLayout.adapter = associationAdapter
            associationAdapter?.setOnItemClickListener(object : AssociationAdapter.OnItemClickListener {
                override fun onItemClick(keyWord: String) {
                    input_edit.setText(keyWord)
                    input_edit.setSelection(keyWord.length)
                }
            })
            // The width is taken from input_edit once, when the popup is first built.
            associationPopup = PopupWindow(popupView, input_edit.width, ViewGroup.LayoutParams.WRAP_CONTENT, true)
            associationPopup!!.isFocusable = false
            associationPopup!!.isOutsideTouchable = true
            associationPopup!!.inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED
            associationPopup!!.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        } else {
            associationAdapter?.updateData(associationList, "s")
        }
        associationPopup?.showAsDropDown(input_edit, 0, 0)
    }

    /**
     * Hides the history, tabs and pager and puts a fresh "all" fragment into R.id.container; each
     * call replaces the previous fragment.
     */
    fun showRecommend() {
        search_history_list.visibility = View.GONE
        search_history_clear.visibility = View.GONE
        tab_layout.visibility = View.GONE
        tab_dividing.visibility = View.GONE
        result_viewpager.visibility = View.GONE
        tab_indicator.visibility = View.GONE
        ly_empty.visibility = View.VISIBLE
        other_follow_tv.visibility = View.VISIBLE
        ly_container.visibility = View.VISIBLE
        var bundle = Bundle()
        bundle.putString("type", "all")
        var recommendFragment = SearchResultFragment()
        recommendFragment.arguments = bundle
        supportFragmentManager.beginTransaction().replace(R.id.container, recommendFragment).commit()
    }

    fun showSearchResult() {
        ly_container.visibility = View.GONE
        tab_layout.visibility = View.VISIBLE
        tab_dividing.visibility = View.VISIBLE
        result_viewpager.visibility = View.VISIBLE
        tab_indicator.visibility = View.VISIBLE
        // The first tab's offset can only be measured once tab_layout has been laid out after
        // being made visible; the listener removes itself after setting the indicator once.
        if (xiaoyiTabOffset == 0f) {
            tab_layout.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {

                override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    xiaoyiTabOffset = tab_layout.x + xiaoyi_tab.width / 2f - tab_indicator.width / 2f
                    tab_indicator.translationX = xiaoyiTabOffset
                    tab_layout.removeOnLayoutChangeListener(this)
                }
            })
        }

        // Always opens the news page; this page change can trigger onPageScrolled, which uses up
        // the ignorePageChange flag armed by performSearch.
        result_viewpager.currentItem = 1


    }


}
