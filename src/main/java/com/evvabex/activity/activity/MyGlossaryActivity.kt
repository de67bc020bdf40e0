/*
 * Shows the signed-in user's personal glossaries in a pull-to-refresh list backed by the shared
 * GlossaryManager.instance.userGlossaries list, which is fetched from the server's "all" endpoint
 * on create, on refresh and after several child screens return. The toolbar and bottom buttons
 * open the add, search and AI-extraction flows. onActivityResult then either patches one row in
 * place (request 100) or reloads the whole list (200, 300, 400). Row taps and deletes go through
 * GlossaryItemListener, which turns the clicked view into an adapter position and indexes the same
 * shared list with it. Every path that changes the list calls setResult(RESULT_OK).
 */
package com.evvabex.activity.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bytedance.applog.tracker.Tracker
import com.evvabex.activity.R
import com.evvabex.activity.common.BaseActivity
import com.evvabex.activity.model.Glossary
import com.evvabex.activity.popupwindow.AIGlossaryEditorPopupWindow
import com.evvabex.activity.utils.AgentLogger
import com.evvabex.activity.utils.AiGlossaryTaskManager
import com.evvabex.activity.utils.DataTrackingUtil
import com.evvabex.activity.utils.GlossaryManager
import com.evvabex.activity.utils.StatusBarUtil
import com.evvabex.activity.utils.ToastUtils
import com.evvabex.activity.utils.UrlManager
import com.evvabex.activity.utils.UserManager
import com.evvabex.activity.view.CommonToolbar
import com.evvabex.activity.view.DrawableTextView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import app.adapter.GlossaryAdapter6
import app.network.ApiClient3
import androidx.core.content.ContextCompat
import popup.AddGlossaryMethodPopup

import org.json.JSONObject

class MyGlossaryActivity : BaseActivity() {

    /**
     * Popup created on first use; onPersonGlossaryClick shows it anchored below the toolbar's more
     * button.
     */
    private val glossaryHelper by lazy { AddGlossaryMethodPopup(this) }
    /**
     * All view fields are resolved lazily by findViewById on first access, so none may be read
     * before setContentView runs in onCreate, or the lookup returns null.
     */
    private val rootLayout by lazy { findViewById<ConstraintLayout>(R.id.root_layout) }
    private val titleBar by lazy { findViewById<CommonToolbar>(R.id.title_bar) }
    private val titleLabel by lazy { findViewById<TextView>(R.id.t_title) }
    private val refreshLayout by lazy { findViewById<SwipeRefreshLayout>(R.id.refresh_layout) }
    private val glossaryRecycler by lazy { findViewById<RecyclerView>(R.id.my_glossary_recycler) }

    private val addNewGlossaryView by lazy { findViewById<TextView>(R.id.add_new_glossary) }
    private val entrySubmitButton by lazy { findViewById<TextView>(R.id.entry_submit_bt) }

    /**
     * Pull-to-refresh handler. loadGlossaries turns the spinner on itself, and refreshEmptyState
     * turns it off on every callback path.
     */
    private fun onRefreshRequested() {
        loadGlossaries()
    }

    private val titleBarLeftButton by lazy { findViewById<ImageButton>(R.id.titlebar_leftbutton) }
    private val noDataView by lazy { findViewById<DrawableTextView>(R.id.no_data) }
    private val aiExtractGlossaryView by lazy { findViewById<TextView>(R.id.ai_extract_glossary) }
    private val titleBarMore by lazy { findViewById<ImageView>(R.id.titlebar_more) }
    private val titleBarSearch by lazy { findViewById<ImageView>(R.id.titlebar_search) }
    private val titleBarTextView by lazy { findViewById<TextView>(R.id.titlebar_textview) }
    private val bottomActionLayout by lazy { findViewById<LinearLayout>(R.id.bottom_action_layout) }
    private val dictNameGroup by lazy { findViewById<Group>(R.id.dict_name_group) }
    private val dictNameTvTips by lazy { findViewById<TextView>(R.id.dict_name_tv_tips) }
    private val dictNameTvTitle by lazy { findViewById<TextView>(R.id.dict_name_tv_title) }
    private val dictNameTv by lazy { findViewById<DrawableTextView>(R.id.dict_name_tv) }
    private val entryPartOfSpeech by lazy { findViewById<DrawableTextView>(R.id.entry_part_of_speech) }
    private val entryCase by lazy { findViewById<DrawableTextView>(R.id.entry_case) }
    private val targetLanguageTitleTips by lazy { findViewById<TextView>(R.id.target_language_title_tips) }
    private val translationEditText by lazy { findViewById<EditText>(R.id.translation_edittext) }
    private val partOfSpeechTitle by lazy { findViewById<TextView>(R.id.part_of_speech_title) }
    private val originalLanguageTitle by lazy { findViewById<TextView>(R.id.o_language_title) }
    private val originalEditText by lazy { findViewById<EditText>(R.id.original_edittext) }

    /**
     * The adapter is given the manager's list. Updates happen on that same list object:
     * loadGlossaries clears and refills it and then calls refresh(), and onDelete removes an index
     * and then calls removeItem with that same index. This keeps positions in the list and in the
     * adapter aligned.
     */
    private val glossaryAdapter by lazy {
        GlossaryAdapter6(this, GlossaryManager.instance.userGlossaries, GlossaryItemListener(this))
    }

    private fun onAddGlossaryClick(view: View) {
        Tracker.onClick(view)
        val intent = Intent(this, AddGlossaryNewActivity::class.java)
        // Request 200. If the add screen returns RESULT_OK, onActivityResult reloads the full
        // list.
        startActivityForResult(intent, 200)
        DataTrackingUtil.trackSimpleEvent("click_create_mannual_glossary")
    }

    private fun onAiExtractClick(view: View) {
        Tracker.onClick(view)
        // A pending AI task makes the click a no-op. updateAiButtonState also disables the button,
        // but it only runs in initView and onResume, so this check covers a task that started
        // after the last resume.
        if (AiGlossaryTaskManager.hasPendingTask()) return
        AIGlossaryEditorPopupWindow.show(this)
    }

    /**
     * Maps a clicked row view back to its index with getChildAdapterPosition. That index is used
     * directly into userGlossaries, so the list and the adapter must hold the same order. A
     * detached view yields -1, the list access then throws, and the empty catch drops the click.
     */
    class GlossaryItemListener(private val activity: MyGlossaryActivity) : GlossaryAdapter6.OnGlossaryClickListener {
        override fun onClick(v: View) {
            try {
                val rvPos = activity.glossaryRecycler.getChildAdapterPosition(v)
                val intent = Intent(activity, GlossaryActivity::class.java)
                intent.putExtra("dict_name", GlossaryManager.instance.userGlossaries[rvPos].name)
                intent.putExtra("dict_id", GlossaryManager.instance.userGlossaries[rvPos].id)
                intent.putExtra("trans_type", GlossaryManager.instance.userGlossaries[rvPos].trans_type)
                // Request 100. The glossary screen may return dict_id, number and name, which
                // onActivityResult applies to the matching row.
                activity.startActivityForResult(intent, 100)
            } catch (_: Exception) {
            }
        }

        override fun onDelete(v: View) {
            try {
                val rvPos = activity.glossaryRecycler.getChildAdapterPosition(v)
                val name = GlossaryManager.instance.userGlossaries[rvPos].name
                val id = GlossaryManager.instance.userGlossaries[rvPos].id
                val jsonObj = JSONObject()
                jsonObj.put("user_id", UserManager.getInstance().userId)
                jsonObj.put("dict_id", id)
                jsonObj.put("dict_name", name)
                // The delete request passes a null callback, so its outcome is not observed. The
                // row is removed locally right away, whether or not the server call succeeds.
                ApiClient3.postDefault(UrlManager.getInstance().ownUserDictUrl + "delete", jsonObj, null)
                // The row is removed from the list first and the adapter is then notified at the
                // same index. The name and id used for tracking were read before the removal.
                GlossaryManager.instance.userGlossaries.removeAt(rvPos)
                activity.glossaryAdapter.removeItem(rvPos)

                val trackObj = JSONObject()
                trackObj.put("user_id", UserManager.getInstance().userId)
                trackObj.put("glossary_id", id)
                trackObj.put("glossary_name", name)
                DataTrackingUtil.trackEventObject("delete_person_glossary", trackObj)
                activity.setResult(Activity.RESULT_OK)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Marks the spinner as refreshing and posts user_id with os_type "android" to the "all"
     * endpoint. Both failure callbacks show a network-error toast and then refreshEmptyState.
     */
    private fun loadGlossaries() {
        refreshLayout.isRefreshing = true
        val json = JSONObject()
        json.put("user_id", UserManager.getInstance().userId)
        json.put("os_type", "android")
        ApiClient3.postDefault(UrlManager.getInstance().ownUserDictUrl + "all", json, object : ApiClient3.ResultCallback() {
            override fun onFailure2() {
                ToastUtils.showNetError(this@MyGlossaryActivity)
                refreshEmptyState()
            }

            override fun onError(error: String) {
                ToastUtils.showNetError(this@MyGlossaryActivity)
                refreshEmptyState()
            }

            override fun onSuccess(result: JSONObject) {
                try {
                    // dict_list is read as a string holding a JSON array and parsed into
                    // List<Glossary>. If either step throws, clear() has not yet run, so the
                    // previous entries stay on screen.
                    val dictListJson = result.getString("dict_list")
                    val glossaries = Gson().fromJson<List<Glossary>>(dictListJson, object : TypeToken<List<Glossary>>() {}.type)
                    // The list is cleared and refilled rather than replaced, so the adapter and
                    // other holders of this list object see the new contents.
                    GlossaryManager.instance.userGlossaries.clear()
                    GlossaryManager.instance.userGlossaries.addAll(glossaries)
                    glossaryAdapter.refresh()
                } catch (_: Exception) {
                }
                // Runs even after a parse failure, so the spinner always stops and visibility
                // matches whatever the list now holds.
                refreshEmptyState()
            }
        })
    }

    private fun refreshEmptyState() {
        refreshLayout.isRefreshing = false
        // An empty list (size 0) hides the recycler and shows the no-data view; one or more
        // entries does the reverse.
        if (GlossaryManager.instance.userGlossaries.size < 1) {
            glossaryRecycler.visibility = View.GONE
            noDataView.visibility = View.VISIBLE
        } else {
            glossaryRecycler.visibility = View.VISIBLE
            noDataView.visibility = View.GONE
        }
    }

    private fun initView() {
        glossaryRecycler.layoutManager = LinearLayoutManager(this)
        // The layout manager and adapter are attached here, before onCreate calls loadGlossaries,
        // so the first refresh has a bound adapter to update.
        glossaryRecycler.adapter = glossaryAdapter
        titleBarLeftButton.setOnClickListener { onBackClick(it) }
        titleBarMore.setOnClickListener { onPersonGlossaryClick(it) }
        titleBarSearch.setOnClickListener { onSearchGlossaryClick(it) }
        addNewGlossaryView.setOnClickListener { onAddGlossaryClick(it) }
        aiExtractGlossaryView.setOnClickListener { onAiExtractClick(it) }
        updateAiButtonState()
        refreshLayout.setOnRefreshListener { onRefreshRequested() }
    }

    private fun onBackClick(view: View) {
        Tracker.onClick(view)
        finish()
    }

    private fun onPersonGlossaryClick(view: View) {
        Tracker.onClick(view)
        glossaryHelper.showBelow(titleBarMore)
        DataTrackingUtil.trackSimpleEvent("click_add_person_glossary_btn")
    }

    private fun onSearchGlossaryClick(view: View) {
        Tracker.onClick(view)
        val intent = Intent(this, GlossarySearchActivity::class.java)
        // Request 300. The search screen's RESULT_OK triggers a full reload, the same as request
        // 400.
        startActivityForResult(intent, 300)
        DataTrackingUtil.trackSimpleEvent("click_add_person_glossary_btn")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The whole dispatch sits in one try, so any exception from reading extras or updating
        // rows is silently dropped.
        try {
            when (requestCode) {
                100 -> {
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        val dictId = data.getStringExtra("dict_id")
                        val glossaries = GlossaryManager.instance.userGlossaries
                        // The row is found by id rather than by position. If no entry has that id,
                        // the early return leaves the list and the result unchanged.
                        val pos = glossaries.indexOfFirst { it.id == dictId }
                        if (pos < 0) return
                        val glossary = glossaries[pos]
                        // A missing "number" extra sets word_count to -1. For example, extras
                        // {dict_id:"a", number:12, name:""} on an entry with id "a" set its
                        // word_count to 12 and keep its old name.
                        glossary.word_count = data.getIntExtra("number", -1)
                        val newName = data.getStringExtra("name")
                        // Only a non-empty returned name replaces the current one, so the !!
                        // cannot hit null.
                        if (!TextUtils.isEmpty(newName)) {
                            glossary.name = newName!!
                        }
                        glossaryAdapter.updateItem(pos)
                        setResult(Activity.RESULT_OK)
                    }
                }

                200 -> {
                    if (resultCode == Activity.RESULT_OK) {
                        loadGlossaries()
                        setResult(Activity.RESULT_OK)
                    }
                }

                300, 400 -> {
                    if (resultCode == Activity.RESULT_OK) {
                        loadGlossaries()
                        setResult(Activity.RESULT_OK)
                    }
                }

                // The AI editor popup returns a generated-dictionary id, which is forwarded to the
                // result screen.
                AIGlossaryEditorPopupWindow.REQUEST_CODE -> {
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        val dictGenerateId = data.getStringExtra("extra_dict_generate_id")
                        openResultPage(dictGenerateId)
                    }
                }
            }
        } catch (_: Exception) {
        }
    }

    private fun openResultPage(dictGenerateId: String?) {
        val intent = Intent(this, AIGlossaryResultEntryActivity::class.java).apply {
            // A null id is sent as an empty string, so the extra is always present.
            putExtra("extra_dict_generate_id", dictGenerateId ?: "")
        }
        try {
            // Started with request code 3002. Any exception from the launch is caught and only
            // logged.
            ActivityCompat.startActivityForResult(this, intent, 3002, null)
            AgentLogger.logDefault("openResultPage to (dictGenerateId")
        } catch (_: Exception) {
            AgentLogger.logDefault("openResultPage to ")
        }
    }

    /**
     * Reads the pending-task flag once and applies it to all four properties, so they always
     * agree. A pending task gives a disabled, unclickable button with a gray background and
     * tip-colored text; otherwise the button is enabled with a green background and green text.
     */
    private fun updateAiButtonState() {
        val hasPendingTask = AiGlossaryTaskManager.hasPendingTask()
        aiExtractGlossaryView.isEnabled = !hasPendingTask
        aiExtractGlossaryView.isClickable = !hasPendingTask
        aiExtractGlossaryView.setBackgroundResource(if (hasPendingTask) R.drawable.gray_radius24_but else R.drawable.light_green_radius24_but)
        aiExtractGlossaryView.setTextColor(ContextCompat.getColor(this, if (hasPendingTask) R.color.style_tip_text else R.color.text_green))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setContentView must come before initView, because every lazy view field depends on this
        // layout being inflated.
        setContentView(R.layout.activity_my_glossary)
        StatusBarUtil.setDefaultNavigationBar(this)
        initView()
        loadGlossaries()
    }

    override fun onResume() {
        super.onResume()
        // Re-checks the AI task state each time the screen returns to the foreground, since a task
        // may have started or finished while another screen was shown.
        updateAiButtonState()
    }
}
