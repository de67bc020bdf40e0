/*
 * Shows a full-screen two-half conversation translator in a PopupWindow over the host activity,
 * with one half per speaker. TranslationViewModel holds the conversation state, both texts and
 * speaking flags as LiveData; this class is the LifecycleOwner those observers are bound to, so
 * they deliver values only between show() (STARTED) and dismissal (DESTROYED). Button clicks call
 * view-model actions, and applyDialogueState redraws both halves for each ConversationState. A
 * global-layout listener added in show() measures the soft keyboard and, through
 * applyLayoutWeights, gives the half being edited more height while the keyboard is open.
 */
package app.dialogue

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

import com.bytedance.applog.tracker.Tracker
import com.evvabex.activity.R
import com.evvabex.activity.common.AppConstant
import com.evvabex.activity.interpreter.entity.CaiyunxiaoyiReceive
import com.evvabex.activity.interpreter.interpreter.EvvaBex
import com.evvabex.activity.model.CLanguage
import com.evvabex.activity.utils.KeyboardUtils2
import com.evvabex.activity.utils.LanguageManager
import com.evvabex.activity.utils.PermissionChecker
import com.evvabex.activity.utils.PermissionCollector
import com.evvabex.activity.utils.StatusBarUtil
import com.evvabex.activity.view.BlinkingCursorTextView
import com.evvabex.activity.view.DrawableTextView
import com.evvabex.activity.view.ReadAloudButton
import com.evvabex.activity.view.RotatableLayout

import app.translate.ConversationState
import app.translate.TranslationViewModel

import popup.LanguageDirectionPopup2
import popup.PermissionTipPopup

/**
 * Dialogue split-screen translation window.
 */
class DialogueTranslationWindow(
    private val context: Context,
    val listener: DismissListener
) : LifecycleOwner, ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Callback to the owner, invoked from the popup's dismiss listener after speech is stopped and
     * the lifecycle is destroyed.
     */
    interface DismissListener {
        fun dismiss()
    }

    /**
     * The window is its own LifecycleOwner, so every LiveData observer registered in
     * observeViewModel is tied to this registry's state.
     */
    private val lifecycleRegistry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = lifecycleRegistry

    /**
     * Inflated with a null parent, so the root's own layout_ attributes are not applied; the
     * PopupWindow below fixes the size to match the parent both ways.
     */
    private val rootView: View = LayoutInflater.from(context)
        .inflate(R.layout.activity_dialogue_translation, null)

    /**
     * Every dismissal path, including dismissPopup and the system closing the popup, runs this
     * listener.
     */
    private val popupWindow: PopupWindow = PopupWindow(rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
        // Stops any speech, moves the lifecycle to DESTROYED so LiveData drops all observers,
        // tells the owner, then clears the recognizing-only flag that show() set on EvvaBex.
        setOnDismissListener {
            viewModel.stopSpeaking()
            lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
            listener.dismiss()
            EvvaBex.getInstance().setOnlyRecognizing(false)
        }
    }

    /**
     * Assigned in observeViewModel during init; any use before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: TranslationViewModel
    /**
     * Keyboard height from the previous global layout pass; starting at -1 means the first nonzero
     * height measured counts as the keyboard opening.
     */
    private var lastKeyboardHeight = -1
    /**
     * lastState and lastOpen record the state and open/closed pair whose weights
     * applyLayoutWeights last applied.
     */
    private var lastState: ConversationState? = null
    private var lastOpen = false

    /**
     * Set by checkRecordPermission when record permission is missing, so dismissPermissionTip can
     * close it later.
     */
    private var permissionTip: PermissionTipPopup? = null

    // Views
    private var otherLayout: ConstraintLayout? = null
    private var myLayout: ConstraintLayout? = null
    private var voiceButton: ImageView? = null
    private var myVoiceButton: ImageView? = null
    private var rotationIcon: ImageView? = null
    private var closeButton: ImageView? = null
    private var myLanguageView: DrawableTextView? = null
    private var otherLanguageView: DrawableTextView? = null
    private var myBottomLayout: ConstraintLayout? = null
    private var otherBottomLayout: ConstraintLayout? = null
    private var otherContent: BlinkingCursorTextView? = null
    private var myContent: BlinkingCursorTextView? = null
    private var myLabel: TextView? = null
    private var otherLabel: TextView? = null
    private var rotatableLayout: RotatableLayout? = null
    private var myEditButton: ImageView? = null
    private var voiceEditButton: ImageView? = null
    private var myEditLayout: LinearLayout? = null
    private var otherEditLayout: LinearLayout? = null
    private var myScroll: ScrollView? = null
    private var otherScroll: ScrollView? = null
    private var myCover: RelativeLayout? = null
    private var otherCover: RelativeLayout? = null
    private var myEditText: EditText? = null
    private var otherEditText: EditText? = null
    private var mySaveSendButton: DrawableTextView? = null
    private var mySaveButton: DrawableTextView? = null
    private var otherSaveButton: DrawableTextView? = null
    private var otherSaveSendButton: DrawableTextView? = null
    private var myReadAloudButton: ReadAloudButton? = null
    private var otherReadAloudButton: ReadAloudButton? = null

    /**
     * True while the rotation icon's 180-degree turn is applied; flipped on each rotation click.
     */
    private var rotated = false

    /**
     * Must be called after construction for anything to appear: it also moves the lifecycle to
     * STARTED, which is when the LiveData observers first receive values.
     */
    fun show() {
        // Set status bar color to dialogue green
        val activity = context as Activity
        // Translucent status must be cleared and system-bar backgrounds enabled, or the
        // statusBarColor set below has no effect.
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        activity.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        activity.window.statusBarColor = activity.getColor(R.color.dialogue_green)
        // The registry is stepped through CREATED to STARTED; at STARTED the observers become
        // active and get the current state, texts and speaking flags.
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
        lifecycleRegistry.currentState = Lifecycle.State.STARTED
        EvvaBex.getInstance().setTransScene("voice")

        // Anchored at the top of the activity's decor view with no offset, covering the whole
        // screen.
        popupWindow.showAtLocation(activity.window.decorView, Gravity.TOP, 0, 0)
        // Enable only recognizing mode
        EvvaBex.getInstance().setOnlyRecognizing(true)
        // Registered after showing so keyboard measurement starts with the popup's layout;
        // dismissPopup removes it again.
        rootView.viewTreeObserver?.addOnGlobalLayoutListener(this)
    }

    /**
     * Restores the activity's status and navigation bars and removes the layout listener before
     * dismissing; the popup's dismiss listener then does the rest of the teardown.
     */
    fun dismissPopup() {
        val activity = context as Activity
        StatusBarUtil.setTranslucentStatusBar(activity)
        rootView.viewTreeObserver?.removeOnGlobalLayoutListener(this)
        StatusBarUtil.setDefaultNavigationBar(context as Activity)
        popupWindow.dismiss()
    }

    fun isShowing(): Boolean = popupWindow.isShowing

    fun dismissPermissionTip() {
        permissionTip?.dismiss()
    }

    /**
     * Returns false when it closed the popup and true when the popup was not showing.
     */
    fun onBackPressed(): Boolean {
        if (popupWindow.isShowing) {
            dismissPopup()
            return false
        }
        return true
    }

    /** Forwards a received result to the view model. */
    fun onTranslationReceived(receive: CaiyunxiaoyiReceive) {
        viewModel.onRecognitionResult(receive)
    }

    // ==================== Initialization ====================

    init {
        // Order matters: views must be bound before observers can update them, and
        // updateLanguageLabels reads viewModel, which observeViewModel creates.
        bindViews()
        observeViewModel()
        updateLanguageLabels()
    }

    /**
     * Called at init and after each language choice: the selectors take names from languageMode1
     * (our half) and languageMode2 (other half), and the view model rebuilds its hints for the new
     * pair.
     */
    private fun updateLanguageLabels() {
        myLanguageView?.text = LanguageManager.getInstance().languageMode1.language_name
        otherLanguageView?.text = LanguageManager.getInstance().languageMode2.language_name
        viewModel.initHints()
        // The new pair's hints show at once: a side whose language is Chinese gets no translated hint later.
        if (viewModel.stateData.value == ConversationState.EMPTY_WAITING) {
            myContent?.text = viewModel.ourHint
            otherContent?.text = viewModel.otherHint
        }
    }

    /**
     * Only looks up views and wires listeners; no state-dependent visibility is set here, that
     * comes from applyDialogueState when the first state arrives.
     */
    private fun bindViews() {
        otherLayout = rootView.findViewById(R.id.other_layout)
        myLayout = rootView.findViewById(R.id.my_layout)
        voiceButton = rootView.findViewById(R.id.translation_voice)
        rotationIcon = rootView.findViewById(R.id.icon_rotation)
        closeButton = rootView.findViewById(R.id.close)
        myLabel = rootView.findViewById(R.id.my_text)
        otherLabel = rootView.findViewById(R.id.translation_text)
        myEditText = rootView.findViewById(R.id.my_content_edittext)
        otherEditText = rootView.findViewById(R.id.translation_content_edittext)
        otherContent = rootView.findViewById(R.id.translation_content)
        rotatableLayout = rootView.findViewById(R.id.translation_layout)
        otherBottomLayout = rootView.findViewById(R.id.translation_bottom_layout)
        otherLanguageView = rootView.findViewById(R.id.other_language)
        myVoiceButton = rootView.findViewById(R.id.my_voice)
        myLanguageView = rootView.findViewById(R.id.my_language)
        myBottomLayout = rootView.findViewById(R.id.my_bottom_layout)
        myContent = rootView.findViewById(R.id.my_content)
        voiceEditButton = rootView.findViewById(R.id.translation_voice_edit)
        myEditButton = rootView.findViewById(R.id.my_voice_edit)
        myScroll = rootView.findViewById(R.id.my_content_scroll)
        myCover = rootView.findViewById(R.id.my_cover)
        otherScroll = rootView.findViewById(R.id.translation_content_scroll)
        otherCover = rootView.findViewById(R.id.other_cover)
        otherEditLayout = rootView.findViewById(R.id.other_edit_layout)
        myEditLayout = rootView.findViewById(R.id.my_edit_layout)
        mySaveButton = rootView.findViewById(R.id.my_save_button)
        mySaveSendButton = rootView.findViewById(R.id.my_save_send_button)
        otherSaveButton = rootView.findViewById(R.id.other_save_button)
        otherSaveSendButton = rootView.findViewById(R.id.other_save_send_button)
        myReadAloudButton = rootView.findViewById(R.id.my_voice_ripple_animation)
        otherReadAloudButton = rootView.findViewById(R.id.translation_voice_ripple_animation)

        // The other half's text is white, so its blinking cursor is set to white as well.
        otherContent?.setCursorColor(context.resources.getColor(R.color.white))

        // Wire scroll and click listeners
        myScroll?.setOnScrollChangeListener { v, x, y, ox, oy -> onMyScroll(v, x, y, ox, oy) }
        otherScroll?.setOnScrollChangeListener { v, x, y, ox, oy -> onOtherScroll(v, x, y, ox, oy) }
        // Each handler first passes the view to Tracker.onClick, then acts; the close button goes
        // through dismissPopup so the bars and layout listener are restored.
        closeButton?.setOnClickListener { Tracker.onClick(it); dismissPopup() }
        rotationIcon?.setOnClickListener { onRotationIconClick(it) }
        otherLanguageView?.setOnClickListener { onOtherLanguageClick(it) }
        myLanguageView?.setOnClickListener { onMyLanguageClick(it) }
        voiceButton?.setOnClickListener { onOtherVoiceClick(it) }
        myVoiceButton?.setOnClickListener { onMyVoiceClick(it) }
        voiceEditButton?.setOnClickListener { onTranslationEditClick(it) }
        myEditButton?.setOnClickListener { onMyEditClick(it) }
        mySaveButton?.setOnClickListener { onMySaveClick(it) }
        mySaveSendButton?.setOnClickListener { onMySaveSendClick(it) }
        otherSaveButton?.setOnClickListener { onOtherSaveClick(it) }
        otherSaveSendButton?.setOnClickListener { onOtherSaveSendClick(it) }
        myReadAloudButton?.setOnClickListener { onMyReadAloudClick(it) }
        otherReadAloudButton?.setOnClickListener { onOtherReadAloudClick(it) }
    }

    // ==================== Click Handlers ====================

    private fun onMyScroll(v: View, scrollX: Int, scrollY: Int, ox: Int, oy: Int) {
        // The cover overlay shows only while this half is scrolled away from the top.
        myCover?.visibility = if (scrollY == 0) View.GONE else View.VISIBLE
        otherScroll?.scrollTo(scrollX, scrollY)
    }

    private fun onOtherScroll(v: View, scrollX: Int, scrollY: Int, ox: Int, oy: Int) {
        otherCover?.visibility = if (scrollY == 0) View.GONE else View.VISIBLE
        myScroll?.scrollTo(scrollX, scrollY)
    }

    /**
     * Saves the edited text into our input without sending it; the save-and-send variant below
     * does the same and then calls onOurSpeakPressed as the speak button would.
     */
    private fun onMySaveClick(v: View) {
        Tracker.onClick(v)
        viewModel.startOurInput()
        viewModel.setOurInputText(myEditText?.text.toString())
        KeyboardUtils2.hideKeyboard(myEditText)
    }

    private fun onMySaveSendClick(v: View) {
        Tracker.onClick(v)
        viewModel.startOurInput()
        viewModel.setOurInputText(myEditText?.text.toString())
        viewModel.onOurSpeakPressed()
        KeyboardUtils2.hideKeyboard(myEditText)
    }

    /**
     * Mirror of the save handlers for the other half, using its own EditText and view-model
     * methods.
     */
    private fun onOtherSaveClick(v: View) {
        Tracker.onClick(v)
        viewModel.startOtherInput()
        viewModel.setOtherInputText(otherEditText?.text.toString())
        KeyboardUtils2.hideKeyboard(otherEditText)
    }

    private fun onOtherSaveSendClick(v: View) {
        Tracker.onClick(v)
        viewModel.startOtherInput()
        viewModel.setOtherInputText(otherEditText?.text.toString())
        viewModel.onOtherSpeakPressed()
        KeyboardUtils2.hideKeyboard(otherEditText)
    }

    /**
     * Acts as a toggle: while the button's animation is playing a click stops speech, otherwise
     * the animation starts and the view model replays the speech.
     */
    private fun onMyReadAloudClick(v: View) {
        Tracker.onClick(v)
        if (myReadAloudButton?.isPlaying == true) {
            viewModel.stopSpeaking()
        } else {
            myReadAloudButton?.play()
            viewModel.replaySpeech()
        }
    }

    private fun onOtherReadAloudClick(v: View) {
        Tracker.onClick(v)
        if (otherReadAloudButton?.isPlaying == true) {
            viewModel.stopSpeaking()
        } else {
            otherReadAloudButton?.play()
            viewModel.replaySpeech()
        }
    }

    /**
     * Example: with rotated false the layout turns from 0 to 180 degrees about its centre over
     * 1000 ms; fillAfter keeps the final angle after the animation ends, and the next click turns
     * it from 180 back to 0.
     */
    private fun onRotationIconClick(v: View) {
        Tracker.onClick(v)
        val fromDeg = if (rotated) 180f else 0f
        val toDeg = if (rotated) 0f else 180f
        val anim: Animation = RotateAnimation(
            fromDeg, toDeg,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        )
        anim.duration = 1000
        anim.fillAfter = true
        rotated = !rotated
        rotatableLayout?.startAnimation(anim)
        rotatableLayout?.rotated = rotated
    }

    /**
     * Both language selectors open the same picker; the flag tells it which side was tapped.
     */
    private fun onMyLanguageClick(v: View) {
        Tracker.onClick(v)
        showLanguagePicker(true)
    }

    private fun onOtherLanguageClick(v: View) {
        Tracker.onClick(v)
        showLanguagePicker(false)
    }

    /**
     * Nothing happens without record-audio permission; when granted, any speech in progress is
     * stopped before the other side's speak action runs, and its half scrolls back to the top.
     */
    private fun onOtherVoiceClick(v: View) {
        Tracker.onClick(v)
        if (checkRecordPermission()) {
            PermissionCollector.setVoiceGranted(context)
            viewModel.stopSpeaking()
            viewModel.onOtherSpeakPressed()
            otherScroll?.scrollTo(0, 0)
        }
    }

    /**
     * Same flow as the other side's voice button, for our half.
     */
    private fun onMyVoiceClick(v: View) {
        Tracker.onClick(v)
        if (checkRecordPermission()) {
            PermissionCollector.setVoiceGranted(context)
            viewModel.stopSpeaking()
            viewModel.onOurSpeakPressed()
            myScroll?.scrollTo(0, 0)
        }
    }

    /**
     * If the layout is turned, the rotation icon is clicked first so the layout turns back upright
     * and rotated becomes false before editing starts.
     */
    private fun onTranslationEditClick(v: View) {
        Tracker.onClick(v)
        if (rotated) {
            rotationIcon?.performClick()
        }
        viewModel.startOtherEdit()
    }

    private fun onMyEditClick(v: View) {
        Tracker.onClick(v)
        viewModel.startOurEdit()
    }

    // ==================== ViewModel Observers ====================

    private fun observeViewModel() {
        // The view model is built here during init, before any observer can fire, since the
        // lifecycle is still INITIALIZED until show().
        viewModel = TranslationViewModel(context)

        viewModel.stateData.observe(this) { value ->
            applyDialogueState(value)
        }
        // Registered after the state observer; updateLanguageLabels, called next in init, reads
        // stateData.value to decide whether to show the hints.
        viewModel.resetToWaiting()
        viewModel.otherTextData.observe(this) { value ->
            updateOtherText(value)
        }
        viewModel.ourTextData.observe(this) { value ->
            updateMyText(value)
        }
        viewModel.otherSpeakingData.observe(this) { value ->
            updateOtherReadAloud(value)
        }
        viewModel.ourSpeakingData.observe(this) { value ->
            updateMyReadAloud(value)
        }
    }

    // ==================== State → UI Sync ====================

    private fun applyDialogueState(state: ConversationState) {
        when (state) {
            ConversationState.EMPTY_WAITING -> {
                // Both language selectors and record buttons enabled, hints shown
                setLanguageEnabled(true, true)
                setLanguageEnabled(true, false)
                myReadAloudButton?.visibility = View.GONE
                otherReadAloudButton?.visibility = View.GONE
                otherEditLayout?.visibility = View.GONE
                myEditLayout?.visibility = View.GONE
                otherBottomLayout?.visibility = View.VISIBLE
                myBottomLayout?.visibility = View.VISIBLE
                myEditText?.visibility = View.GONE
                myContent?.visibility = View.VISIBLE
                myEditButton?.visibility = View.GONE
                voiceEditButton?.visibility = View.GONE
                voiceButton?.isEnabled = true
                voiceButton?.setImageResource(R.drawable.icon_recording_white)
                voiceButton?.alpha = 1.0f
                myVoiceButton?.alpha = 1.0f
                myVoiceButton?.isEnabled = true
                myVoiceButton?.setImageResource(R.drawable.icon_recording_green)
                myContent?.text = viewModel.ourHint
                otherContent?.text = viewModel.otherHint
                myContent?.setTextColor(context.resources.getColor(R.color.translation_hint_left))
                otherContent?.setTextColor(context.resources.getColor(R.color.translation_hint))
                otherContent?.stopBlinking()
                myContent?.stopBlinking()
            }

            // The other side is speaking: its voice button turns into a send icon, our button is
            // dimmed and disabled, both selectors are disabled, and the other half is cleared with
            // a blinking cursor while our half shows a waiting hint.
            ConversationState.OTHER_INPUTTING -> {
                myReadAloudButton?.visibility = View.GONE
                otherReadAloudButton?.visibility = View.GONE
                otherEditLayout?.visibility = View.GONE
                myEditLayout?.visibility = View.GONE
                otherBottomLayout?.visibility = View.VISIBLE
                myBottomLayout?.visibility = View.VISIBLE
                myEditText?.visibility = View.GONE
                myContent?.visibility = View.VISIBLE
                otherContent?.visibility = View.VISIBLE
                otherEditText?.visibility = View.GONE
                voiceButton?.isEnabled = true
                setLanguageEnabled(false, true)
                setLanguageEnabled(false, false)
                voiceButton?.alpha = 1.0f
                voiceButton?.setImageResource(R.drawable.icon_send_white)
                myVoiceButton?.isEnabled = false
                myVoiceButton?.setImageResource(R.drawable.icon_recording_green)
                myVoiceButton?.alpha = 0.7f
                otherContent?.text = ""
                otherContent?.setTextColor(context.resources.getColor(R.color.white))
                myContent?.text = viewModel.otherSpeakHintOthers
                myContent?.setTextColor(context.resources.getColor(R.color.translation_loading_left))
                otherContent?.startBlinking()
                myContent?.stopBlinking()
            }

            // Mirror of OTHER_INPUTTING for our side: our button shows the send icon, our half is
            // cleared and blinks, and the other half shows viewModel.inputBuffer.
            ConversationState.OUR_INPUTTING -> {
                myReadAloudButton?.visibility = View.GONE
                otherReadAloudButton?.visibility = View.GONE
                otherEditLayout?.visibility = View.GONE
                myEditLayout?.visibility = View.GONE
                otherBottomLayout?.visibility = View.VISIBLE
                myEditText?.visibility = View.GONE
                myBottomLayout?.visibility = View.VISIBLE
                otherEditText?.visibility = View.GONE
                myContent?.visibility = View.VISIBLE
                otherContent?.visibility = View.VISIBLE
                voiceButton?.isEnabled = false
                setLanguageEnabled(false, true)
                setLanguageEnabled(false, false)
                voiceButton?.setImageResource(R.drawable.icon_recording_white)
                voiceButton?.alpha = 0.7f
                myVoiceButton?.isEnabled = true
                myVoiceButton?.setImageResource(R.drawable.icon_send_green)
                myVoiceButton?.alpha = 1.0f
                myContent?.text = ""
                myContent?.setTextColor(context.resources.getColor(R.color.web_popwindow_title))
                otherContent?.text = viewModel.inputBuffer
                otherContent?.setTextColor(context.resources.getColor(R.color.translation_hint))
                otherContent?.stopBlinking()
                myContent?.startBlinking()
            }

            // Both record buttons and both selectors are disabled; only the other half's
            // read-aloud button appears, and the other half shows a translating hint.
            ConversationState.OUR_TRANSLATING -> {
                myReadAloudButton?.visibility = View.GONE
                otherReadAloudButton?.visibility = View.VISIBLE
                voiceButton?.isEnabled = false
                voiceButton?.setImageResource(R.drawable.icon_recording_white)
                voiceButton?.alpha = 0.7f
                myEditButton?.visibility = View.GONE
                voiceEditButton?.visibility = View.GONE
                setLanguageEnabled(false, true)
                setLanguageEnabled(false, false)
                myVoiceButton?.isEnabled = false
                myVoiceButton?.setImageResource(R.drawable.icon_recording_green)
                myVoiceButton?.alpha = 0.7f
                otherContent?.text = viewModel.translatingHintOthers
                otherContent?.stopBlinking()
                myContent?.stopBlinking()
                myScroll?.smoothScrollTo(0, 0)
            }

            // Mirror of OUR_TRANSLATING: only our half's read-aloud button appears and our half
            // shows the translating hint.
            ConversationState.OTHER_TRANSLATING -> {
                myReadAloudButton?.visibility = View.VISIBLE
                otherReadAloudButton?.visibility = View.GONE
                myBottomLayout?.visibility = View.VISIBLE
                voiceButton?.isEnabled = false
                voiceButton?.setImageResource(R.drawable.icon_recording_white)
                voiceButton?.alpha = 0.7f
                myEditButton?.visibility = View.GONE
                voiceEditButton?.visibility = View.GONE
                setLanguageEnabled(false, true)
                setLanguageEnabled(false, false)
                otherLanguageView?.isEnabled = false
                myVoiceButton?.isEnabled = false
                myVoiceButton?.setImageResource(R.drawable.icon_recording_green)
                myVoiceButton?.alpha = 0.7f
                myContent?.text = viewModel.translatingHintOurs
                otherContent?.stopBlinking()
                myContent?.stopBlinking()
                otherScroll?.smoothScrollTo(0, 0)
            }

            // Re-enables both record buttons and selectors and resets text colours, but leaves
            // texts and read-aloud buttons as they are, so the last exchange stays on screen.
            ConversationState.CONTENT_WAITING -> {
                voiceButton?.isEnabled = true
                voiceButton?.setImageResource(R.drawable.icon_recording_white)
                voiceButton?.alpha = 1.0f
                myEditButton?.visibility = View.GONE
                voiceEditButton?.visibility = View.GONE
                setLanguageEnabled(true, true)
                setLanguageEnabled(true, false)
                myVoiceButton?.isEnabled = true
                myVoiceButton?.setImageResource(R.drawable.icon_recording_green)
                myVoiceButton?.alpha = 1.0f
                myContent?.setTextColor(context.resources.getColor(R.color.web_popwindow_title))
                otherContent?.setTextColor(context.resources.getColor(R.color.white))
                otherContent?.stopBlinking()
                myContent?.stopBlinking()
            }

            // The popup must become focusable before the EditText can take keyboard input;
            // update() applies the new focus and resize mode to the popup.
            ConversationState.OUR_EDIT -> {
                myReadAloudButton?.visibility = View.GONE
                otherReadAloudButton?.visibility = View.GONE
                popupWindow.isFocusable = true
                popupWindow.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                popupWindow.update()
                myEditButton?.visibility = View.GONE
                voiceEditButton?.visibility = View.GONE
                otherEditLayout?.visibility = View.GONE
                myEditLayout?.visibility = View.VISIBLE
                myBottomLayout?.visibility = View.GONE
                otherBottomLayout?.visibility = View.GONE
                myEditText?.visibility = View.VISIBLE
                myContent?.visibility = View.GONE
                // The shown text is copied into the EditText, and the cursor goes to its end: for
                // "hello" the selection is 5.
                myEditText?.setText(myContent?.text)
                myEditText?.requestFocus()
                myEditText?.setSelection(myContent?.text.toString().length)
                // The keyboard is requested 200 ms later, after focus has moved to the EditText.
                myEditText?.postDelayed({ showMyKeyboard() }, 200)
            }

            // Same as OUR_EDIT for the other half, but both the popup and the activity window are
            // set to ADJUST_NOTHING, so the window is not resized or panned while the keyboard is
            // open.
            ConversationState.OTHER_EDIT -> {
                myReadAloudButton?.visibility = View.GONE
                otherReadAloudButton?.visibility = View.GONE
                popupWindow.isFocusable = true
                popupWindow.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                (context as Activity).window.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
                popupWindow.update()
                myEditButton?.visibility = View.GONE
                voiceEditButton?.visibility = View.GONE
                otherEditLayout?.visibility = View.VISIBLE
                myEditLayout?.visibility = View.GONE
                otherBottomLayout?.visibility = View.GONE
                myBottomLayout?.visibility = View.GONE
                otherEditText?.visibility = View.VISIBLE
                otherContent?.visibility = View.GONE
                otherEditText?.setText(otherContent?.text)
                otherEditText?.requestFocus()
                otherEditText?.setSelection(otherContent?.text.toString().length)
                otherEditText?.postDelayed({ showOtherKeyboard() }, 200)
            }
        }
    }

    // ==================== Keyboard ====================

    private fun showMyKeyboard() {
        // Any exception from the input method service is only printed, so a failed request leaves
        // the EditText focused without a keyboard.
        try {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(myEditText, InputMethodManager.SHOW_IMPLICIT)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showOtherKeyboard() {
        try {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(otherEditText, InputMethodManager.SHOW_IMPLICIT)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Runs on every layout pass of the root view, which includes the keyboard opening and closing.
     */
    override fun onGlobalLayout() {
        handleKeyboardVisibility()
    }

    /**
     * Keyboard height is the screen height minus the bottom of the visible window frame: for a
     * screen 2340 px tall and a visible frame ending at 1500, the height is 840.
     */
    private fun handleKeyboardVisibility() {
        val screenSize = Point()
        val activity = context as Activity
        activity.windowManager.defaultDisplay.getSize(screenSize)
        val rect = Rect()
        rootView.getWindowVisibleDisplayFrame(rect)
        val keyboardHeight = screenSize.y - rect.bottom
        // A zero height always counts as closed; applyLayoutWeights itself skips the work when
        // nothing changed.
        if (keyboardHeight == 0) {
            applyLayoutWeights(0, false)
        } else if (keyboardHeight != lastKeyboardHeight) {
            if (keyboardHeight > lastKeyboardHeight) {
                applyLayoutWeights(keyboardHeight, true)
            } else {
                applyLayoutWeights(keyboardHeight, false)
            }
        }
        lastKeyboardHeight = keyboardHeight
    }

    private fun applyLayoutWeights(keyboardHeight: Int, isOpen: Boolean) {
        // Layout weights change at most once per conversation state and keyboard open/closed pair:
        // if neither has changed since the last call, nothing is redone, so a second keyboard-height
        // change within the same state and open/closed pair keeps the earlier weights.
        if (lastState == viewModel.stateData.value && lastOpen == isOpen) return
        lastState = viewModel.stateData.value
        lastOpen = isOpen
        // With the keyboard open, only the half in its edit state gets weight 2; with the other
        // half at 1, it takes two thirds of the parent LinearLayout's height.
        if (isOpen) {
            if (viewModel.stateData.value == ConversationState.OTHER_EDIT) {
                ((otherLayout!!.layoutParams) as LinearLayout.LayoutParams).weight = 2f
                // The mutated params are assigned back to the view so the new weight is applied at
                // the next layout.
                otherLayout!!.layoutParams = otherLayout!!.layoutParams
                otherLayout!!.requestLayout()
            }
            if (viewModel.stateData.value == ConversationState.OUR_EDIT) {
                ((myLayout!!.layoutParams) as LinearLayout.LayoutParams).weight = 2f
                myLayout!!.layoutParams = myLayout!!.layoutParams
                myLayout!!.requestLayout()
            }
        } else {
            ((otherLayout!!.layoutParams) as LinearLayout.LayoutParams).weight = 1f
            otherLayout!!.layoutParams = otherLayout!!.layoutParams
            otherLayout!!.requestLayout()
            ((myLayout!!.layoutParams) as LinearLayout.LayoutParams).weight = 1f
            myLayout!!.layoutParams = myLayout!!.layoutParams
            myLayout!!.requestLayout()
        }
    }

    // ==================== UI Helpers ====================

    private fun updateOtherText(text: String?) {
        if (text == null) return
        otherContent?.text = text
        if (viewModel.stateData.value == ConversationState.OTHER_INPUTTING) {
            otherContent?.startBlinking()
            voiceEditButton?.visibility = View.VISIBLE
        }
        otherScroll?.let { it.smoothScrollTo(0, it.bottom) }
    }

    /**
     * Same as updateOtherText, for our half and OUR_INPUTTING.
     */
    private fun updateMyText(text: String?) {
        if (text == null) return
        myContent?.text = text
        if (viewModel.stateData.value == ConversationState.OUR_INPUTTING) {
            myContent?.startBlinking()
            myEditButton?.visibility = View.VISIBLE
        }
        myScroll?.let { it.smoothScrollTo(0, it.bottom) }
    }

    /**
     * Driven by otherSpeakingData: the read-aloud animation plays while the flag is true and stops
     * when it turns false, including when stopSpeaking is called.
     */
    private fun updateOtherReadAloud(show: Boolean) {
        if (show) otherReadAloudButton?.play()
        else otherReadAloudButton?.stop()
    }

    private fun updateMyReadAloud(show: Boolean) {
        if (show) myReadAloudButton?.play()
        else myReadAloudButton?.stop()
    }

    /**
     * A null or empty list of missing permissions means recording may start; otherwise a tip popup
     * is kept in permissionTip and the permission is requested, and the answer arrives in the
     * activity's onRequestPermissionsResult with request code 10003.
     */
    private fun checkRecordPermission(): Boolean {
        val checker = PermissionChecker(context)
        val missing = checker.getMissingPermissions(*AppConstant.PERMISSION_ONLY_RECORD_AUDIO)
        if (missing == null || missing.size == 0) return true
        permissionTip = PermissionTipPopup(context as Activity, context.getString(R.string.permission_record_audio))
        ActivityCompat.requestPermissions(context as Activity, AppConstant.PERMISSION_RECORD_AUDIO, 10003)
        return false
    }

    /**
     * With isOurSide true it changes otherLanguageView and otherLabel, with false myLanguageView
     * and myLabel; callers always call it for both values, so both selectors end up the same.
     * Disabled means dimmed to 0.7 alpha.
     */
    private fun setLanguageEnabled(enabled: Boolean, isOurSide: Boolean) {
        if (isOurSide) {
            otherLanguageView?.isEnabled = enabled
            if (enabled) {
                otherLanguageView?.alpha = 1.0f
                otherLabel?.alpha = 1.0f
            } else {
                otherLanguageView?.alpha = 0.7f
                otherLabel?.alpha = 0.7f
            }
        } else {
            myLanguageView?.isEnabled = enabled
            if (enabled) {
                myLanguageView?.alpha = 1.0f
                myLabel?.alpha = 1.0f
            } else {
                myLanguageView?.alpha = 0.7f
                myLabel?.alpha = 0.7f
            }
        }
    }

    /**
     * The chosen pair is stored in LanguageManager and then both labels and hints are refreshed
     * through updateLanguageLabels.
     */
    private fun showLanguagePicker(isOurSide: Boolean) {
        val activity = context as Activity
        val listener = object : LanguageDirectionPopup2.LanguagesSelectedListener {
            override fun onLanguagesSelected(language1: CLanguage, language2: CLanguage) {
                LanguageManager.getInstance().setLanguageMode(language1, language2)
                updateLanguageLabels()
            }
        }
        LanguageDirectionPopup2(activity, 0, listener).showWithStoredLanguages(isOurSide)
    }
}
