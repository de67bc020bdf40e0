/*
 * Shows a bottom popup where the user records speech in either of two languages or with automatic
 * detection, can edit the recognized text, and then hands that text to a listener for translation
 * before the popup closes. The class is its own LifecycleOwner, so the LiveData of
 * VoiceTipsViewModel drive the tip text, tip colour, text visibility, edit mode and recognized
 * text only while the popup's lifecycle is STARTED. That lifecycle reaches STARTED at the end of
 * setup and becomes DESTROYED when the popup is dismissed. Each of the three record buttons calls
 * startRecognition on press. On release the button calls translate, or cancelRecognition if
 * nothing was recognized. The host feeds recognizer output in through onResultReceived. Closing
 * always ends in onWindowDismissed, which restores the activity and notifies the listener.
 */
package app.dialogue

import android.animation.ObjectAnimator
import android.app.Activity
import android.net.Uri
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

import com.bytedance.applog.tracker.Tracker
import com.evvabex.activity.R
import com.evvabex.activity.common.AppConstant
import com.evvabex.activity.interpreter.entity.CaiyunxiaoyiReceive
import com.evvabex.activity.interpreter.interpreter.EvvaBex
import com.evvabex.activity.model.CLanguage
import com.evvabex.activity.utils.DataTrackingUtil
import com.evvabex.activity.utils.DensityUtils
import com.evvabex.activity.utils.KeyboardUtils2
import com.evvabex.activity.utils.LanguageManager
import com.evvabex.activity.utils.ToastUtils
import com.evvabex.activity.view.BlinkingCursorTextView
import com.evvabex.activity.view.speechrecognitionview.SpeechRecognitionCentreButton
import com.evvabex.activity.view.speechrecognitionview.SpeechRecognitionTextButton
import com.facebook.drawee.view.SimpleDraweeView

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.AbstractDraweeController

import app.translate.TipType
import app.translate.VoiceTipsViewModel

import org.json.JSONObject

/**
 * The popup is built and shown during construction; the view argument is only the anchor passed to
 * showAtLocation, so the anchor must already be attached to a window.
 */
class PhoneticTranslationWindow(private val activity: Activity, view: View, onEventListener: OnEventListener) : LifecycleOwner {

    /**
     * The popup is full width and 450 dp tall; its showing state backs isShowing and
     * handleBackPressed.
     */
    private val popupWindow: PopupWindow

    /**
     * The inflated layout; every widget is looked up again through findViewById on it each time
     * rather than kept in a field.
     */
    private val contentView: View

    /**
     * Public so the host can read it; its LiveData are observed in init with this window as
     * lifecycle owner.
     */
    val viewModel: VoiceTipsViewModel

    /**
     * Rotates the loading view from 0 to 360 degrees; it stays null if setup throws before it is
     * created.
     */
    private var rotationAnimator: ObjectAnimator? = null

    /**
     * Owned here so that observers registered with this window follow the popup, not the activity:
     * they become active at STARTED and are removed at DESTROYED.
     */
    private val lifecycleRegistry: LifecycleRegistry

    /**
     * Receives the recognized text from translate and the notification from onWindowDismissed.
     */
    private val onEventListener: OnEventListener

    init {
        this.onEventListener = onEventListener
        // The registry must exist before the observe calls below, because observe reads this
        // window's lifecycle.
        lifecycleRegistry = LifecycleRegistry(this)

        viewModel = VoiceTipsViewModel(activity)
        val contentView: View = LayoutInflater.from(activity).inflate(R.layout.phonetic_translation_window, null)
        this.contentView = contentView
        // Height is converted from dp, so on a screen with density 2.0 the popup is 900 px tall.
        popupWindow = PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(activity, 450f))
        try {
            popupWindow.setAnimationStyle(R.style.paypop_anim_style)
            popupWindow.setOnDismissListener(object : PopupWindow.OnDismissListener  {
                override fun onDismiss() {
                    EvvaBex.getInstance().setOnlyRecognizing(false)
                    val params: WindowManager.LayoutParams = activity.window.attributes
                    params.alpha = 1.0f
                    activity.window.attributes = params
                    lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
                }
            })
            // Close cancels any running recognition before dismissing; see handleCloseClick.
            contentView.findViewById<View>(R.id.close)!!.setOnClickListener { view -> handleCloseClick(view) }
            contentView.findViewById<View>(R.id.edit)!!.setOnClickListener { view -> handleEditClick(view) }
            // Replaces the dismiss listener set above, so on dismiss only onWindowDismissed runs;
            // it clears the recognize-only flag, restores the window alpha and moves the
            // lifecycle to DESTROYED. restoreAndDismiss also restores alpha before dismissing.
            popupWindow.setOnDismissListener( { this.onWindowDismissed() } )

            popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    or WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED)


            // Builds a res: URI whose path is the drawable's resource id, so Fresco loads the
            // animated drawable from the app's resources and autoplays it.
            val imageUri: Uri = Uri.Builder().scheme("res")
                .path(
                    R.drawable.speech_animation.toString()
                ).build()
            val controller: AbstractDraweeController<*, *> = Fresco.newDraweeControllerBuilder().setUri(imageUri).setAutoPlayAnimations(true).build()
            val ms: SimpleDraweeView = contentView.findViewById(R.id.sound_ripple_animation)!!
            ms.setController(controller)
            val loadingView: View = contentView.findViewById(R.id.loading_animation)!!
            rotationAnimator = ObjectAnimator.ofFloat(loadingView, "rotation", 0f, 360f)


            // The right button records in languageMode2 and translates from languageMode2 to
            // languageMode1, the reverse of the left button.
            contentView.findViewById<SpeechRecognitionTextButton>(R.id.right_language_button)!!.setOnEventListener(object :
                SpeechRecognitionTextButton.OnEventListener {
                // In continuous mode the centre button is hidden and the side buttons become
                // cancel and confirm. In single mode the centre button animates and the left
                // button is disabled, so the other language cannot start recording meanwhile.
                override fun onStart(recognitionType: Int) {
                    KeyboardUtils2.hideKeyboard(activity)
                    startRecognition(LanguageManager.getInstance().languageMode2, recognitionType)
                    if (recognitionType == AppConstant.CONTINUOUS_RECOGNITION) {
                        contentView.findViewById<SpeechRecognitionCentreButton>(R.id.centre_language_button)!!
                            .setVisibility(View.INVISIBLE)
                        contentView.findViewById<SpeechRecognitionTextButton>(R.id.left_language_button)!!
                            .setModel(SpeechRecognitionTextButton.TextButtonState.CANCEL)
                        contentView.findViewById<SpeechRecognitionTextButton>(R.id.right_language_button)!!
                            .setModel(SpeechRecognitionTextButton.TextButtonState.CONFIRM)

                        viewModel.setTipType(TipType.TIPS_CONTINUOUS_VOICE_RECOGNITION_LANGUAGE2)
                    } else {
                        contentView.findViewById<SpeechRecognitionCentreButton>(R.id.centre_language_button)!!
                            .setVisibility(View.VISIBLE)
                        contentView.findViewById<SpeechRecognitionCentreButton>(R.id.centre_language_button)!!
                            .startAnimation()
                        contentView.findViewById<SpeechRecognitionTextButton>(R.id.left_language_button)!!
                            .disable()
                        viewModel.setTipType(TipType.TIPS_SINGLE_VOICE_RECOGNITION_LANGUAGE2)
                    }
                }

                override fun onMoveOutside() {
                    viewModel.setTipType(TipType.TIPS_RELEASE_CANCEL_SEND)
                }

                // A null or empty recognized text shows the unidentified-content toast and resets
                // everything through cancelRecognition instead of translating.
                override fun onRelease(recognitionType: Int) {
                    if (TextUtils.isEmpty(viewModel.getRecognizedTextLive().getValue())) {
                        ToastUtils.showShortToastRes(activity, R.string.unidentified_content)
                        cancelRecognition()
                        return
                    }
                    val from: String =
                        LanguageManager.getInstance().languageMode2.language_code
                    val to: String =
                        LanguageManager.getInstance().languageMode1.language_code
                    translate(from, to)
                }

                override fun onCancel() {
                    cancelRecognition()
                }
            })


            // Mirror of the right button: it records in languageMode1, disables the right button
            // in single mode and translates from languageMode1 to languageMode2.
            contentView.findViewById<SpeechRecognitionTextButton>(R.id.left_language_button)!!.setOnEventListener(object :
                SpeechRecognitionTextButton.OnEventListener {
                override fun onStart(recognitionType: Int) {
                    KeyboardUtils2.hideKeyboard(activity)
                    startRecognition(LanguageManager.getInstance().languageMode1, recognitionType)
                    if (recognitionType == AppConstant.CONTINUOUS_RECOGNITION) {
                        contentView.findViewById<SpeechRecognitionCentreButton>(R.id.centre_language_button)!!
                            .setVisibility(View.INVISIBLE)
                        contentView.findViewById<SpeechRecognitionTextButton>(R.id.left_language_button)!!
                            .setModel(SpeechRecognitionTextButton.TextButtonState.CANCEL)
                        contentView.findViewById<SpeechRecognitionTextButton>(R.id.right_language_button)!!
                            .setModel(SpeechRecognitionTextButton.TextButtonState.CONFIRM)

                        viewModel.setTipType(TipType.TIPS_CONTINUOUS_VOICE_RECOGNITION_LANGUAGE1)
                    } else {
                        contentView.findViewById<SpeechRecognitionCentreButton>(R.id.centre_language_button)!!
                            .setVisibility(View.VISIBLE)
                        contentView.findViewById<SpeechRecognitionCentreButton>(R.id.centre_language_button)!!
                            .startAnimation()
                        contentView.findViewById<SpeechRecognitionTextButton>(R.id.right_language_button)!!
                            .disable()
                        viewModel.setTipType(TipType.TIPS_SINGLE_VOICE_RECOGNITION_LANGUAGE1)
                    }
                }

                override fun onMoveOutside() {
                    viewModel.setTipType(TipType.TIPS_RELEASE_CANCEL_SEND)
                }

                override fun onRelease(recognitionType: Int) {
                    if (TextUtils.isEmpty(viewModel.getRecognizedTextLive().getValue())) {
                        ToastUtils.showShortToastRes(activity, R.string.unidentified_content)
                        cancelRecognition()
                        return
                    }

                    val from: String =
                        LanguageManager.getInstance().languageMode1.language_code
                    val to: String =
                        LanguageManager.getInstance().languageMode2.language_code
                    translate(from, to)
                }

                override fun onCancel() {
                    cancelRecognition()
                }
            })


            // The centre button passes a null language to startRecognition; in single mode it
            // disables both side buttons and does not call startAnimation itself.
            contentView.findViewById<SpeechRecognitionCentreButton>(R.id.centre_language_button)!!.setOnEventListener(object :
                SpeechRecognitionCentreButton.OnEventListener {
                override fun onStart(recognitionType: Int) {
                    KeyboardUtils2.hideKeyboard(activity)
                    startRecognition(null, recognitionType)
                    if (recognitionType == AppConstant.CONTINUOUS_RECOGNITION) {
                        contentView.findViewById<SpeechRecognitionCentreButton>(R.id.centre_language_button)!!
                            .setVisibility(View.INVISIBLE)
                        contentView.findViewById<SpeechRecognitionTextButton>(R.id.left_language_button)!!
                            .setModel(SpeechRecognitionTextButton.TextButtonState.CANCEL)
                        contentView.findViewById<SpeechRecognitionTextButton>(R.id.right_language_button)!!
                            .setModel(SpeechRecognitionTextButton.TextButtonState.CONFIRM)

                        viewModel.setTipType(TipType.TIPS_AUTO_VOICE_RECOGNITION)
                    } else {
                        contentView.findViewById<SpeechRecognitionCentreButton>(R.id.centre_language_button)!!
                            .setVisibility(View.VISIBLE)
                        contentView.findViewById<SpeechRecognitionTextButton>(R.id.left_language_button)!!
                            .disable()
                        contentView.findViewById<SpeechRecognitionTextButton>(R.id.right_language_button)!!
                            .disable()
                        viewModel.setTipType(TipType.TIPS_SINGLE_VOICE_RECOGNITION)
                    }
                }

                override fun onMoveOutside() {
                    viewModel.setTipType(TipType.TIPS_RELEASE_CANCEL_SEND)
                }

                override fun onRelease(recognitionType: Int) {
                    if (TextUtils.isEmpty(viewModel.getRecognizedTextLive().getValue())) {
                        ToastUtils.showShortToastRes(activity, R.string.unidentified_content)
                        cancelRecognition()
                        return
                    }

                    // Auto-detected speech is still translated from languageMode1 to
                    // languageMode2, whatever language was detected.
                    val from: String =
                        LanguageManager.getInstance().languageMode1.language_code
                    val to: String =
                        LanguageManager.getInstance().languageMode2.language_code
                    translate(from, to)
                }

                override fun onCancel() {
                    cancelRecognition()
                }
            })
            contentView.findViewById<View>(R.id.save_button)!!.setOnClickListener { view -> handleSaveClick(view) }
            contentView.findViewById<View>(R.id.save_translation_button)!!.setOnClickListener { view -> handleSaveTranslationClick(view) }

            // These observers are registered while the lifecycle is still INITIALIZED; LiveData
            // delivers nothing to them until the lifecycle reaches STARTED further down, and then
            // each receives its current value if it has one.
            viewModel.getTipTextLive().observe(
                this
            ) { text -> showToast(text) }
            viewModel.getTipVisibleLive().observe(
                this
            ) { visibility -> updateTextVisibility(visibility) }
            viewModel.getPausedState().observe(
                this
            ) { edit -> setEditMode(edit) }
            viewModel.getRecognizedTextLive().observe(
                this
            ) { text -> updateRecognitionText(text) }
            viewModel.getTipColorLive().observe(
                this
            ) { color -> updateToastColor(color) }

            // The top cover is shown whenever the text is scrolled away from the very top, and is
            // removed again at scrollY 0.
            contentView.findViewById<ScrollView>(R.id.scrollView)!!.setOnScrollChangeListener(View.OnScrollChangeListener { view, scrollX, scrollY, oldScrollX, oldScrollY ->
                if (scrollY > 0) {
                    contentView.findViewById<RelativeLayout>(R.id.top_cover)!!.setVisibility(View.VISIBLE)
                } else {
                    contentView.findViewById<RelativeLayout>(R.id.top_cover)!!.setVisibility(View.GONE)
                }

            })



            // Sets the side button labels from LanguageManager, resets the buttons to idle and
            // leaves edit mode before the popup is shown.
            refreshLanguages()

            // 初始化生命周期
            lifecycleRegistry.currentState = Lifecycle.State.CREATED
            // Reaching STARTED activates all the observers above, so tip, colour and text updates
            // begin from here.
            lifecycleRegistry.currentState = Lifecycle.State.STARTED

            val params = activity.window.attributes
            // Dims the host activity while the popup is open; every dismiss path through restoreAndDismiss
            // sets it back to 1.0.
            params.alpha = 0.7f
            activity.window.attributes = params
            // The popup is anchored to the bottom of the anchor view's window with no offset.
            popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0)

            // 关闭外部点击事件
            popupWindow.isOutsideTouchable = false
            // The popup must be focusable so the EditText used in edit mode can take keyboard
            // input.
            popupWindow.isFocusable = true
            popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED)
            popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

            viewModel.onWindowShown()

            // 只识别语音
            EvvaBex.getInstance().setOnlyRecognizing(true)
        } catch (e: java.lang.Exception) {
            // Any exception during setup is printed and swallowed, so the constructor still
            // returns; the steps after the failing one are skipped, such as showing the popup or
            // setting the recognize-only flag.
            e.printStackTrace()
        }
    }

    override val lifecycle: Lifecycle
        get() = lifecycleRegistry

    /**
     * Only the language is forwarded, with null meaning automatic detection; the view model always
     * receives SINGLE_RECOGNITION whatever recognitionType the button reported, and the continuous
     * or single difference only changes the button and tip UI in the callers.
     */
    private fun startRecognition(lang: CLanguage?, recognitionType: Int) {
        viewModel.updateRecognitionLanguage(lang, AppConstant.SINGLE_RECOGNITION)
    }

    /**
     * Stops the recognizers with the cancel type, re-enables the buttons and clears the recognized
     * text; resetLanguageButtons then leaves edit mode and restores idle labels. The tip is reset
     * to start-recognition in stopRecognition before the text is cleared.
     */
    private fun cancelRecognition() {
        stopRecognition(AppConstant.CANCEL_RECOGNITION)
        contentView.findViewById<SpeechRecognitionCentreButton>(R.id.centre_language_button)!!.stopAnimation()
        contentView.findViewById<SpeechRecognitionTextButton>(R.id.right_language_button)!!.enable()
        contentView.findViewById<SpeechRecognitionTextButton>(R.id.left_language_button)!!.enable()
        viewModel.clearRecognizedText()
        resetLanguageButtons()
    }

    /**
     * Returns all three buttons to their idle state. Labels are re-read from LanguageManager on
     * every call, so a language change made elsewhere shows up the next time this runs.
     */
    private fun resetLanguageButtons() {
        viewModel.setPaused(false) // 退出编辑模式

        contentView.findViewById<SpeechRecognitionCentreButton>(R.id.centre_language_button)!!.stopAnimation()
        contentView.findViewById<SpeechRecognitionTextButton>(R.id.left_language_button)!!.enable()
        contentView.findViewById<SpeechRecognitionTextButton>(R.id.right_language_button)!!.enable()
        contentView.findViewById<SpeechRecognitionTextButton>(R.id.left_language_button)!!.setModel(SpeechRecognitionTextButton.TextButtonState.COMMON)
        contentView.findViewById<SpeechRecognitionTextButton>(R.id.right_language_button)!!.setModel(SpeechRecognitionTextButton.TextButtonState.COMMON)
        contentView.findViewById<SpeechRecognitionCentreButton>(R.id.centre_language_button)!!.setVisibility(View.VISIBLE)
        contentView.findViewById<SpeechRecognitionTextButton>(R.id.right_language_button)!!.setText(
            LanguageManager.getInstance().languageMode2.language_name
        )
        contentView.findViewById<SpeechRecognitionTextButton>(R.id.left_language_button)!!.setText(
            LanguageManager.getInstance().languageMode1.language_name
        )
    }

    /**
     * Public entry for the host after the language pair changes; it also leaves edit mode and
     * resets the button states.
     */
    fun refreshLanguages() {
        resetLanguageButtons()
    }

    /**
     * The recognitionType is passed straight to the engine; callers pass CANCEL_RECOGNITION here,
     * and translate stops recognizers with NULL_RECOGNITION separately.
     */
    private fun stopRecognition(recognitionType: Int) {
        viewModel.setTipType(TipType.TIPS_START_VOICE_RECOGNITION)
        EvvaBex.getInstance().stopRecognizers(recognitionType)
    }

    /**
     * Called with a delay from setEditMode; it asks for the keyboard on the EditText, and any
     * failure is only printed.
     */
    fun showKeyboard() {
        try {
            val imr: InputMethodManager = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            imr.showSoftInput(contentView.findViewById<View>(R.id.recognition_edittext), 0)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Focus is cleared first, then the keyboard is hidden using the EditText's window token; any
     * failure is only printed.
     */
    fun hideKeyboard() {
        try {
            KeyboardUtils2.clearKeyboardFocus(activity)
            val imm: InputMethodManager = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(contentView.findViewById<EditText>(R.id.recognition_edittext)!!.getWindowToken(), 0)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The click is reported to Tracker before recognition is cancelled and the popup is closed.
     */
    private fun handleCloseClick(view: View) {
        Tracker.onClick(view)
        cancelRecognition()
        restoreAndDismiss()
    }

    /**
     * Only sets the paused flag; the getPausedState observer then calls setEditMode(true) to swap
     * in the EditText.
     */
    private fun handleEditClick(view: View) {
        Tracker.onClick(view)
        viewModel.setPaused(true)
    }

    /**
     * The edit icon appears only when there is text; for example an empty result hides it. The
     * scroll target is the ScrollView's own bottom edge, and ScrollView clamps targets past the
     * end of the content, so the view lands on the latest lines.
     */
    private fun updateRecognitionText(text: String) {
        if (text.length > 0) {
            contentView.findViewById<View>(R.id.edit)!!.setVisibility(View.VISIBLE)
        } else {
            contentView.findViewById<View>(R.id.edit)!!.setVisibility(View.GONE)
        }

        contentView.findViewById<BlinkingCursorTextView>(R.id.recognition_text)!!.setText(text)
        contentView.findViewById<ScrollView>(R.id.scrollView)!!.smoothScrollTo(0, contentView.findViewById<ScrollView>(R.id.scrollView)!!.getBottom())
    }

    /**
     * Receives colour ints from the tip colour LiveData and applies them to the tip TextView.
     */
    private fun updateToastColor(color: Int) {
        val toast: TextView = contentView.findViewById(R.id.recognition_toast)!!
        toast.setTextColor(color)
    }

    /**
     * Runs on every dismiss, including the one in restoreAndDismiss, so alpha is restored on both
     * paths. Lifecycle goes to DESTROYED, which removes all observers, before the scene is set to
     * text and the listener is notified last.
     */
    private fun onWindowDismissed() {
        EvvaBex.getInstance().setOnlyRecognizing(false)
        val params: WindowManager.LayoutParams = activity.window.attributes
        params.alpha = 1.0f
        activity.window.attributes = params
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
        EvvaBex.getInstance().setTransScene("text")
        onEventListener.dismiss()
    }



    /**
     * Leaves edit mode and stores the edited text in the view model; the recognized-text observer
     * then redraws the read-only text and the edit icon.
     */
    private fun handleSaveClick(view: View) {
        Tracker.onClick(view)
        viewModel.setPaused(false)
        viewModel.setRecognizedText(contentView.findViewById<EditText>(R.id.recognition_edittext)!!.getText().toString())
    }


    /**
     * The edited text is stored even when it is empty. Empty text then shows the toast and keeps
     * edit mode open. Otherwise edit mode ends and the display is set directly, because translate
     * reads the text shown there. The direction is always languageMode1 to languageMode2.
     */
    private fun handleSaveTranslationClick(view: View) {
        Tracker.onClick(view)
        viewModel.setRecognizedText(contentView.findViewById<EditText>(R.id.recognition_edittext)!!.getText().toString())
        if (TextUtils.isEmpty(contentView.findViewById<EditText>(R.id.recognition_edittext)!!.getText().toString())) {
            ToastUtils.showShortToastRes(activity, R.string.unidentified_content)
            return
        }
        viewModel.setPaused(false)
        val recognitionText: BlinkingCursorTextView? = contentView.findViewById(R.id.recognition_text)!!
        recognitionText?.setText(contentView.findViewById<EditText>(R.id.recognition_edittext)!!.getText().toString())

        val from: String =
            LanguageManager.getInstance().languageMode1.language_code
        val to: String =
            LanguageManager.getInstance().languageMode2.language_code
        translate(from, to)
    }

    /**
     * The tip is written into an in-layout TextView, not into a system toast.
     */
    private fun showToast(text: String?) {
        contentView.findViewById<TextView>(R.id.recognition_toast)!!.setText(text)
    }

    /**
     * Receives a View visibility constant from the view model and applies it to the read-only
     * recognition text.
     */
    private fun updateTextVisibility(visibility: Int) {
        val recognitionText: View = contentView.findViewById(R.id.recognition_text)!!
        recognitionText.setVisibility(visibility)
    }

    /**
     * With edit set, the voice controls are swapped for the edit controls and the EditText
     * replaces the read-only text. With edit cleared, the voice controls return and the keyboard
     * is hidden. In both cases the keyboard call is posted 200 ms later on the EditText.
     */
    private fun setEditMode(edit: Boolean) {
        if (edit) { // 编辑模式
            contentView.findViewById<ConstraintLayout>(R.id.bottom_voice_layout)!!.setVisibility(View.INVISIBLE)
            contentView.findViewById<LinearLayout>(R.id.bottom_edit_layout)!!.setVisibility(View.VISIBLE)

            contentView.findViewById<EditText>(R.id.recognition_edittext)!!.setVisibility(View.VISIBLE)
            contentView.findViewById<BlinkingCursorTextView>(R.id.recognition_text)!!.setVisibility(View.GONE)
            contentView.findViewById<View>(R.id.edit)!!.setVisibility(View.GONE)

            // A null recognized text becomes an empty edit box rather than the string null.
            if (viewModel.getRecognizedTextLive().getValue() != null) {
                contentView.findViewById<EditText>(R.id.recognition_edittext)!!.setText(viewModel.getRecognizedTextLive().getValue().toString())
            } else {
                contentView.findViewById<EditText>(R.id.recognition_edittext)!!.setText("")
            }

            // update is needed so that a change of focusability takes effect on a popup that is
            // already showing.
            popupWindow.isFocusable = true
            popupWindow.update()
            contentView.findViewById<EditText>(R.id.recognition_edittext)!!.requestFocus()
            contentView.findViewById<EditText>(R.id.recognition_edittext)!!.postDelayed({ this.showKeyboard() }, 200)
            // Puts the cursor at the end of the text in the edit box.
            contentView.findViewById<EditText>(R.id.recognition_edittext)!!.setSelection(contentView.findViewById<EditText>(R.id.recognition_edittext)!!.text.length)
        } else { // 语音模式
            contentView.findViewById<ConstraintLayout>(R.id.bottom_voice_layout)!!.setVisibility(View.VISIBLE)
            contentView.findViewById<LinearLayout>(R.id.bottom_edit_layout)!!.setVisibility(View.GONE)

            contentView.findViewById<EditText>(R.id.recognition_edittext)!!.setVisibility(View.GONE)
            contentView.findViewById<BlinkingCursorTextView>(R.id.recognition_text)!!.setVisibility(View.VISIBLE)
            contentView.findViewById<EditText>(R.id.recognition_edittext)!!.clearFocus()
            // Focus is cleared at once, but the keyboard is hidden only when the delayed post
            // runs.
            contentView.findViewById<EditText>(R.id.recognition_edittext)!!.postDelayed({ this.hideKeyboard() }, 200)
        }
    }

    /**
     * Returns false when the popup was showing and has now been dismissed, so the back press is
     * consumed; it returns true only when the popup is not showing, leaving the caller to handle
     * back.
     */
    fun handleBackPressed(): Boolean {
        if (popupWindow.isShowing) {
            restoreAndDismiss()
            return false
        }
        return true
    }

    /**
     * Restores window alpha and leaves edit mode before dismissing.
     */
    fun restoreAndDismiss() {
        val params = activity.window.attributes
        params.alpha = 1.0f
        activity.window.attributes = params
        // Leaving edit mode before dismiss lets the still-active pause observer switch back to
        // voice mode and post the keyboard hide before DESTROYED removes the observers.
        viewModel.setPaused(false)
        // Dismissing triggers onWindowDismissed, which notifies the listener.
        popupWindow.dismiss()
    }

    /**
     * Reflects the popup's own showing state, so it is false once any dismiss path has run.
     */
    val isShowing: Boolean
        get() = popupWindow.isShowing

    /**
     * Does not translate by itself: it switches the buttons to a translating look, stops
     * recognition, logs an analytics event, hands the displayed text to the listener and closes
     * the popup. Source and target are only used in the event; after a right-button release, for
     * example, source is the languageMode2 code.
     */
    fun translate(source: String, target: String) {
        contentView.findViewById<SpeechRecognitionCentreButton>(R.id.centre_language_button)!!.stopAnimation()
        contentView.findViewById<SpeechRecognitionTextButton>(R.id.right_language_button)!!.enable()
        contentView.findViewById<SpeechRecognitionTextButton>(R.id.left_language_button)!!.enable()

        contentView.findViewById<SpeechRecognitionTextButton>(R.id.left_language_button)!!.setModel(SpeechRecognitionTextButton.TextButtonState.CANCEL)
        contentView.findViewById<SpeechRecognitionTextButton>(R.id.right_language_button)!!.setModel(SpeechRecognitionTextButton.TextButtonState.CONFIRM)

        contentView.findViewById<SpeechRecognitionCentreButton>(R.id.centre_language_button)!!.setVisibility(View.INVISIBLE)
        contentView.findViewById<SimpleDraweeView>(R.id.sound_ripple_animation)!!.setVisibility(View.GONE)
        contentView.findViewById<SpeechRecognitionTextButton>(R.id.right_language_button)!!.setTextColor(activity.getColor(R.color.translation_loading))
        contentView.findViewById<SpeechRecognitionTextButton>(R.id.left_language_button)!!.setTextColor(activity.getColor(R.color.translation_loading_left))
        contentView.findViewById<SpeechRecognitionTextButton>(R.id.right_language_button)!!.setText(activity.getString(R.string.in_translation) + "...")
        contentView.findViewById<SpeechRecognitionTextButton>(R.id.left_language_button)!!.setBackgroundResource(R.drawable.grayeb_elliptic_bt)
        contentView.findViewById<SpeechRecognitionTextButton>(R.id.right_language_button)!!.setBackgroundResource(R.drawable.bright_green48_elliptic_bt)
        contentView.findViewById<SpeechRecognitionTextButton>(R.id.left_language_button)!!.setButtonEnabled(false)
        contentView.findViewById<SpeechRecognitionTextButton>(R.id.right_language_button)!!.setButtonEnabled(false)
        contentView.findViewById<View>(R.id.loading_animation)!!.setVisibility(View.VISIBLE)
        contentView.findViewById<BlinkingCursorTextView>(R.id.recognition_text)!!.stopBlinking()
        viewModel.setTipType(TipType.TIPS_TRANSLATION)
        // The stop happens after the translating UI is set, so any later recognizer output does
        // not start a new recording from this window.
        EvvaBex.getInstance().stopRecognizers(AppConstant.NULL_RECOGNITION)

        // The event payload carries the source and target language codes plus a fixed
        // voice_translation scenario.
        val translateJsonObject: JSONObject = JSONObject()
        translateJsonObject.put("source",source)
        translateJsonObject.put("target",target)
        translateJsonObject.put("scenario","voice_translation")
        DataTrackingUtil.trackEventObject("voice_translation",translateJsonObject)
        // Reads the text currently shown in the read-only view, not the view model's value; a
        // missing view yields an empty string.
        onEventListener.onTextRecognized((contentView.findViewById<BlinkingCursorTextView?>(R.id.recognition_text)?.text ?: "").toString())
        // The popup closes right after handing off the text, so the loading state set above is
        // visible only until dismiss.
        restoreAndDismiss()
    }

    /**
     * The host forwards recognizer results here; the view model updates the recognized-text
     * LiveData, which the observer shows only while the lifecycle is STARTED.
     */
    fun onResultReceived(receive: CaiyunxiaoyiReceive) {
        viewModel.onRecognitionResult(receive)
    }

    /**
     * Implemented by the host: onTextRecognized receives the text to translate, and dismiss is
     * called once the popup has closed.
     */
    interface OnEventListener {
        fun onTextRecognized(text: String)
        fun dismiss()
    }


}
