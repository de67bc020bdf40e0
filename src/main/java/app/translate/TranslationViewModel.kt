/*
 * Runs a two-sided voice translation screen. Each side presses once to start speech recognition
 * into its own text, then presses again to send that text for translation; the result is shown on
 * the opposite side and spoken in that side's language. One ConversationState LiveData is the hub:
 * the press handlers, onRecognitionResult and the translation callback all read it to decide which
 * side's text to change, so each state must be set before the step that reads it. inputBuffer is
 * the prefix that final recognition results build on. Hints start as resource text and are
 * replaced by translations that arrive later; the last spoken text and its side are kept for
 * replaySpeech.
 */
package app.translate

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.evvabex.activity.R
import com.evvabex.activity.common.AppConstant
import com.evvabex.activity.interpreter.Listener.SynthesizerListener
import com.evvabex.activity.interpreter.entity.CaiyunxiaoyiReceive
import com.evvabex.activity.interpreter.interpreter.EvvaBex
import com.evvabex.activity.interpreter.session.TextWords
import com.evvabex.activity.interpreter.speaker.CommonSpeaker
import com.evvabex.activity.interpreter.translator.SplashModeTranslateCallback
import com.evvabex.activity.interpreter.translator.Translator
import com.evvabex.activity.model.AiModel
import com.evvabex.activity.utils.DataTrackingUtil
import com.evvabex.activity.utils.TranslationHistory
import com.evvabex.activity.utils.KeyboardUtils2
import com.evvabex.activity.utils.LanguageManager
import com.evvabex.activity.utils.Logger
import com.evvabex.activity.utils.InformationFactory
import com.evvabex.activity.utils.AppSession
import com.evvabex.activity.utils.ToastUtils
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * 处理翻译逻辑：
 * - 管理对话状态转换
 * - 开始/停止语音识别
 * - 调用翻译 API
 * - 管理 TTS 播放
 * - 存储文本内容
 */
class TranslationViewModel(private val appContext: Context) : ViewModel() {

    // ========== 提示文本 ==========
    var ourHint: String
    /**
     * The hint fields come in pairs for the two sides. The Ours variants are shown to the side
     * using languageMode1 and the Others variants to the side using languageMode2. initHints fills
     * them from resources, and loadHints later overwrites them from translation callbacks.
     */
    var otherHint: String
    var translatingHintOurs: String
    var translatingHintOthers: String
    var otherSpeakHintOurs: String
    var otherSpeakHintOthers: String
    /**
     * Holds the committed recognition text that new results are appended to. Final results extend
     * it, partial results only read it. It is cleared when a side starts speaking, and it is
     * replaced by setOurInputText or setOtherInputText, so an edited text becomes the prefix for
     * later speech.
     */
    var inputBuffer: String

    // ========== 对话状态 ==========
    private val stateLive = MutableLiveData<ConversationState>()
    /**
     * Read-only view of the conversation state. Every routing decision in this class compares
     * against stateLive.value, so observers must not expect any other source of truth.
     */
    val stateData: LiveData<ConversationState>
        get() = stateLive

    // ========== 文本内容 ==========
    private val otherTextLive = MutableLiveData<String>()
    /**
     * Text shown on the other side. Depending on state it holds the other side's live recognition,
     * the translation of our speech, or otherHint while the state is EMPTY_WAITING.
     */
    val otherTextData: LiveData<String>
        get() = otherTextLive

    /**
     * Mirror of otherTextLive for our side. It holds our live recognition, the translation of the
     * other side's speech, or ourHint while the state is EMPTY_WAITING.
     */
    private val ourTextLive = MutableLiveData<String>()
    val ourTextData: LiveData<String>
        get() = ourTextLive

    // ========== 语音合成 (TTS) ==========
    private val speaker: CommonSpeaker = CommonSpeaker(appContext)

    /**
     * True only between onSpeakBegin and onCompleted of speech started by a translation result.
     * replaySpeech never sets it to true; it only clears it on completion.
     */
    private val ourSpeakingLive = MutableLiveData<Boolean>()
    val ourSpeakingData: LiveData<Boolean>
        get() = ourSpeakingLive

    /**
     * Counterpart of ourSpeakingLive for speech in languageMode2. The two flags are always cleared
     * together, so at most one ends up true after a translation starts speaking.
     */
    private val otherSpeakingLive = MutableLiveData<Boolean>()
    val otherSpeakingData: LiveData<Boolean>
        get() = otherSpeakingLive

    /**
     * 提供各种提示文本以及初始状态
     */
    init {
        // The hint properties have no initializers, so each one must be assigned here before
        // initHints runs. The compiler cannot see assignments made inside a member call. stateLive
        // is declared above this block, so it already exists when the loadHints callbacks read it.
        ourHint = ""
        otherHint = ""
        translatingHintOurs = ""
        translatingHintOthers = ""
        otherSpeakHintOurs = ""
        otherSpeakHintOthers = ""
        inputBuffer = ""
        // Builds the hints synchronously and then starts their asynchronous translation. The state
        // is set to EMPTY_WAITING right after, which is the state in which translated hints are
        // pushed into the text LiveData.
        initHints()
        stateLive.setValue(ConversationState.EMPTY_WAITING)
    }

    /**
     * Rebuilds every hint from string resources, inserting the two language names into the
     * please_say format. For example, with languageMode1 named English, ourHint becomes please_say
     * formatted with English. The Others variants start as copies of the Ours text, and loadHints
     * then replaces them with translations. Calling it again after a language change refreshes all
     * hints.
     */
    fun initHints() {
        val mode1 = LanguageManager.getInstance().languageMode1
        val mode2 = LanguageManager.getInstance().languageMode2

        val shortA = mode1.language_name
        val shortB = mode2.language_name

        // otherHint uses languageMode2's name and ourHint uses languageMode1's name. Each side is
        // prompted to speak its own language.
        otherHint = String.format(appContext.getString(R.string.please_say), shortB)
        otherSpeakHintOurs =  appContext.getString(R.string.other_speak)
        ourHint = String.format(appContext.getString(R.string.please_say), shortA)
        translatingHintOurs = appContext.getString(R.string.translating)
        otherSpeakHintOthers = otherSpeakHintOurs
        translatingHintOthers = translatingHintOurs

        // Runs last because loadHints sends the values just assigned above as the text to
        // translate.
        loadHints()
    }

    /**
     * 将提示文本翻译成双方的语言，必要时刷新到界面上
     */
    fun loadHints() {
        // The two branches differ by whether our language is zh. If it is zh, our hints stay as
        // they are, and only the three Others hints are translated from zh into the other language
        // (three requests). Otherwise the three Ours hints are translated from zh into our
        // language, and, when the other language is not zh either, the three Others hints are
        // translated from zh into it. Example: en and ja send six requests; en and zh send three,
        // and the Others hints keep the resource text.
        val myLangCode = LanguageManager.getInstance().languageMode1.language_code
        val otherLangCode = LanguageManager.getInstance().languageMode2.language_code

        if ("zh" == myLangCode) {
            val translateParams = JSONObject()
            translateParams.put("mode", "mix")
            translateParams.put("source_lang", myLangCode)
            translateParams.put("target_lang", otherLangCode)

            // Every request below is fire-and-forget with its own Callback. Results may arrive in
            // any order, and each one writes only the single field named in its onResponse.
            Translator.getInstance()
                .translate(otherHint, translateParams, false, "", "", false, object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        // 如果翻译失败，不影响主流程
                    }

                    @Throws(IOException::class)
                    override fun onResponse(call: Call, response: Response) {
                        try {
                            val jsonObject = JSONObject(response.body!!.string())

                            // The response's target is either a JSONArray or a plain string. An
                            // array is joined with single spaces, so ["Hello","world"] becomes
                            // "Hello world". Any parse error, or a missing body, falls into the
                            // catch, and the hint keeps its previous value.
                            if (jsonObject.get("target") is JSONArray) {
                                val result = jsonObject.getJSONArray("target")

                                otherHint = buildString {
                                    for (i in 0 until result.length()) {
                                        if (i != 0) {
                                            append(" ")
                                        }
                                        append(result.getString(i))
                                    }
                                }
                            } else {
                                otherHint = jsonObject.getString("target")
                            }
                            // The hint is pushed to the screen only while nothing has been said
                            // yet, so a late translation cannot overwrite recognized or translated
                            // text. postValue is used because this callback may run off the main
                            // thread.
                            if (stateLive.value == ConversationState.EMPTY_WAITING) {
                                otherTextLive.postValue(otherHint)
                            }
                        } catch (x: Exception) {
                            // ignore error
                        }
                    }
                })

            // The argument is read when this call is made. The result goes to
            // translatingHintOthers, so translatingHintOurs itself is left unchanged in this
            // branch.
            Translator.getInstance()
                .translate(translatingHintOurs, translateParams, false, "", "", false, object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        // 如果翻译失败，不影响主流程
                    }

                    @Throws(IOException::class)
                    override fun onResponse(call: Call, response: Response) {
                        try {
                            val jsonObject = JSONObject(response.body!!.string())

                            if (jsonObject.get("target") is JSONArray) {
                                val result = jsonObject.getJSONArray("target")

                                translatingHintOthers = buildString {
                                    for (i in 0 until result.length()) {
                                        if (i != 0) {
                                            append(" ")
                                        }
                                        append(result.getString(i))
                                    }
                                }
                            } else {
                                translatingHintOthers = jsonObject.getString("target")
                            }
                        } catch (x: Exception) {
                            // ignore error
                        }
                    }
                })

            // Same pattern again: the source is otherSpeakHintOurs and the result is stored in
            // otherSpeakHintOthers.
            Translator.getInstance()
                .translate(otherSpeakHintOurs, translateParams, false, "", "", false, object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        // 如果翻译失败，不影响主流程
                    }

                    @Throws(IOException::class)
                    override fun onResponse(call: Call, response: Response) {
                        try {
                            val jsonObject = JSONObject(response.body!!.string())

                            if (jsonObject.get("target") is JSONArray) {
                                val result = jsonObject.getJSONArray("target")

                                val st = buildString {
                                    for (i in 0 until result.length()) {
                                        if (i != 0) {
                                            append(" ")
                                        }
                                        append(result.getString(i))
                                    }
                                }
                                otherSpeakHintOthers = st
                            } else {
                                otherSpeakHintOthers = jsonObject.getString("target")
                            }
                        } catch (x: Exception) {
                            // ignore error
                        }
                    }
                })
        } else {
            // In this branch the hint text is sent with source_lang zh. The loaded resource
            // strings are therefore treated as Chinese text to be put into our language.
            val translateParams = JSONObject()
            translateParams.put("mode", "mix")
            translateParams.put("source_lang", "zh")
            translateParams.put("target_lang", myLangCode)

            Translator.getInstance()
                .translate(ourHint, translateParams, false, "", "", false, object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        // 如果翻译失败，不影响主流程
                    }

                    @Throws(IOException::class)
                    override fun onResponse(call: Call, response: Response) {
                        try {
                            val jsonObject = JSONObject(response.body!!.string())

                            if (jsonObject.get("target") is JSONArray) {
                                val result = jsonObject.getJSONArray("target")

                                ourHint = buildString {
                                    for (i in 0 until result.length()) {
                                        if (i != 0) {
                                            append(" ")
                                        }
                                        append(result.getString(i))
                                    }
                                }
                            } else {
                                ourHint = jsonObject.getString("target")
                            }
                            // Only ourHint is shown on screen at once, and only when the state is
                            // still EMPTY_WAITING. The translating and other-speak hints are just
                            // stored for later display.
                            if (stateLive.value == ConversationState.EMPTY_WAITING) {
                                ourTextLive.postValue(ourHint)
                            }
                        } catch (x: Exception) {
                            // ignore error
                        }
                    }
                })

            // This callback overwrites translatingHintOurs itself. The request at 361 reads the
            // same field as its argument at call time, so both requests normally start from the
            // same resource text.
            Translator.getInstance()
                .translate(translatingHintOurs, translateParams, false, "", "", false, object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        // 如果翻译失败，不影响主流程
                    }

                    @Throws(IOException::class)
                    override fun onResponse(call: Call, response: Response) {
                        try {
                            val jsonObject = JSONObject(response.body!!.string())

                            if (jsonObject.get("target") is JSONArray) {
                                val result = jsonObject.getJSONArray("target")

                                translatingHintOurs = buildString {
                                    for (i in 0 until result.length()) {
                                        if (i != 0) {
                                            append(" ")
                                        }
                                        append(result.getString(i))
                                    }
                                }
                            } else {
                                translatingHintOurs = jsonObject.getString("target")
                            }
                        } catch (x: Exception) {
                            // ignore error
                        }
                    }
                })

            Translator.getInstance()
                .translate(otherSpeakHintOurs, translateParams, false, "", "", false, object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        // 如果翻译失败，不影响主流程
                    }

                    @Throws(IOException::class)
                    override fun onResponse(call: Call, response: Response) {
                        try {
                            val jsonObject = JSONObject(response.body!!.string())

                            if (jsonObject.get("target") is JSONArray) {
                                val result = jsonObject.getJSONArray("target")

                                otherSpeakHintOurs = buildString {
                                    for (i in 0 until result.length()) {
                                        if (i != 0) {
                                            append(" ")
                                        }
                                        append(result.getString(i))
                                    }
                                }
                            } else {
                                otherSpeakHintOurs = jsonObject.getString("target")
                            }
                        } catch (x: Exception) {
                            // ignore error
                        }
                    }
                })

            // When the other language is zh, the Others hints are not sent anywhere; they keep the
            // copies initHints made from the Ours resource text.
            if (!("zh" == otherLangCode)) {
                // These are separate parameters because the target is the other side's language,
                // while translateParams above targets ours. Both use zh as the source.
                val otherLangParams = JSONObject()
                otherLangParams.put("mode", "mix")
                otherLangParams.put("source_lang", "zh")
                otherLangParams.put("target_lang", otherLangCode)
                Translator.getInstance()
                    .translate(otherHint, otherLangParams, false, "", "", false, object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            // 如果翻译失败，不影响主流程
                        }

                        @Throws(IOException::class)
                        override fun onResponse(call: Call, response: Response) {
                            try {
                                val jsonObject = JSONObject(response.body!!.string())

                                // Same array-or-string handling as above. On success, otherHint is
                                // shown on the other side if no conversation has started.
                                if (jsonObject.get("target") is JSONArray) {
                                    val result = jsonObject.getJSONArray("target")

                                    otherHint = buildString {
                                        for (i in 0 until result.length()) {
                                            if (i != 0) {
                                                append(" ")
                                            }
                                            append(result.getString(i))
                                        }
                                    }
                                } else {
                                    otherHint = jsonObject.getString("target")
                                }
                                if (stateLive.value == ConversationState.EMPTY_WAITING) {
                                    otherTextLive.postValue(otherHint)
                                }
                            } catch (x: Exception) {
                                // ignore error
                            }
                        }
                    })

                // The source is translatingHintOurs as it stands when this call runs. Only
                // translatingHintOthers is written by this callback.
                Translator.getInstance()
                    .translate(translatingHintOurs, otherLangParams, false, "", "", false, object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            // 如果翻译失败，不影响主流程
                        }

                        @Throws(IOException::class)
                        override fun onResponse(call: Call, response: Response) {
                            try {
                                val jsonObject = JSONObject(response.body!!.string())

                                if (jsonObject.get("target") is JSONArray) {
                                    val result = jsonObject.getJSONArray("target")

                                    translatingHintOthers = buildString {
                                        for (i in 0 until result.length()) {
                                            if (i != 0) {
                                                append(" ")
                                            }
                                            append(result.getString(i))
                                        }
                                    }
                                } else {
                                    translatingHintOthers = jsonObject.getString("target")
                                }
                            } catch (x: Exception) {
                                // ignore error
                            }
                        }
                    })

                // The result goes to otherSpeakHintOthers, the text shown to the other side while
                // our side is speaking.
                Translator.getInstance()
                    .translate(otherSpeakHintOurs, otherLangParams, false, "", "", false, object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            // 如果翻译失败，不影响主流程
                        }

                        @Throws(IOException::class)
                        override fun onResponse(call: Call, response: Response) {
                            try {
                                val jsonObject = JSONObject(response.body!!.string())

                                if (jsonObject.get("target") is JSONArray) {
                                    val result = jsonObject.getJSONArray("target")

                                    val st = buildString {
                                        for (i in 0 until result.length()) {
                                            if (i != 0) {
                                                append(" ")
                                            }
                                            append(result.getString(i))
                                        }
                                    }
                                    otherSpeakHintOthers = st
                                } else {
                                    otherSpeakHintOthers = jsonObject.getString("target")
                                }
                            } catch (x: Exception) {
                                // ignore error
                            }
                        }
                    })
            }
        }
    }

    // ========== 用户交互方法 ==========

    /**
     * 我方说话：开始识别，或结束识别并翻译
     */
    fun onOurSpeakPressed() {
        // This is a toggle. Any state other than OUR_INPUTTING starts a new capture, including the
        // other side's input or a translation in progress. Pressing again while OUR_INPUTTING ends
        // the capture.
        if (stateLive.value != ConversationState.OUR_INPUTTING) {
            // 清空之前的识别结果，转入"我方正在说话"状态
            ourTextLive.setValue("")
            // Clearing the buffer stops the previous utterance from being used as the prefix for
            // the new one.
            inputBuffer = ""

            // Points recognition at our language, languageMode1. A null code is passed on as an
            // empty string rather than failing here.
            EvvaBex.getInstance().updateLanguageMode(
                LanguageManager.getInstance().languageMode1.language_code ?: "",
                AppConstant.SINGLE_RECOGNITION,
                1
            )
            // The cast throws unless the Context given to the constructor is an Activity.
            KeyboardUtils2.hideKeyboard(appContext as Activity)
            // Sets OUR_INPUTTING, the only state in which onRecognitionResult writes into
            // ourTextLive.
            startOurInput()
        } else {
            // 我方结束说话，进入"翻译中"状态
            if (ourTextLive.value != null && ourTextLive.value!!.isNotEmpty()) {
                // Records an analytics event with our language as source and the other language as
                // target before the translation starts.
                val dtjObj = JSONObject()
                val myLang = LanguageManager.getInstance().languageMode1
                val theirLang = LanguageManager.getInstance().languageMode2
                dtjObj.put("source", myLang.language_code)
                dtjObj.put("target", theirLang.language_code)
                dtjObj.put("scenario", "dialogue_translation")
                DataTrackingUtil.trackEventObject("voice_translation", dtjObj)
                // Recognition is cancelled first. Even so, once the state leaves OUR_INPUTTING,
                // onRecognitionResult no longer routes text to either side.
                EvvaBex.getInstance().stopRecognizers(AppConstant.CANCEL_RECOGNITION)
                // This state must be set before translateRecognizedText. onTranslateResult reads it to
                // decide which side gets the translation.
                stateLive.setValue(ConversationState.OUR_TRANSLATING)

                val text = ourTextLive.value
                translateRecognizedText(text ?: "")
            } else {
                // A null or empty recognition result is not translated; the user is told nothing
                // was recognized and the screen returns to idle.
                ToastUtils.showShortToastRes(appContext, R.string.unidentified_content)
                stateLive.setValue(ConversationState.EMPTY_WAITING)
            }
        }
    }

    /**
     * 对方说话：开始识别，或结束识别并翻译
     */
    fun onOtherSpeakPressed() {
        // Mirror of onOurSpeakPressed for the side using languageMode2. Any state other than
        // OTHER_INPUTTING starts a capture, and pressing again ends it.
        if (stateLive.value != ConversationState.OTHER_INPUTTING) {
            // 清空之前的识别结果，转入"对方正在说话"状态
            otherTextLive.setValue("")
            inputBuffer = ""

            // Recognition switches to the other side's language, languageMode2.
            EvvaBex.getInstance().updateLanguageMode(
                LanguageManager.getInstance().languageMode2.language_code ?: "",
                AppConstant.SINGLE_RECOGNITION,
                1
            )
            KeyboardUtils2.hideKeyboard(appContext as Activity)
            startOtherInput()
        } else {
            // 对方结束说话，进入"翻译中"状态
            if (otherTextLive.value != null && otherTextLive.value!!.isNotEmpty()) {
                val dtjObj = JSONObject()
                // Here the local named myLang holds languageMode2, so the tracked source is the
                // other side's language and the target is ours.
                val myLang = LanguageManager.getInstance().languageMode2
                val theirLang = LanguageManager.getInstance().languageMode1
                dtjObj.put("source", myLang.language_code)
                dtjObj.put("target", theirLang.language_code)
                dtjObj.put("scenario", "dialogue_translation")
                DataTrackingUtil.trackEventObject("voice_translation", dtjObj)
                EvvaBex.getInstance().stopRecognizers(AppConstant.CANCEL_RECOGNITION)
                // onTranslateResult sees OTHER_TRANSLATING and puts the translation into
                // ourTextLive, spoken with languageMode1.
                stateLive.setValue(ConversationState.OTHER_TRANSLATING)

                val text = otherTextLive.value
                translateRecognizedText(text ?: "")
            } else {
                // Same empty-input handling as our side: show a toast, then return to
                // EMPTY_WAITING.
                ToastUtils.showShortToastRes(appContext, R.string.unidentified_content)
                stateLive.setValue(ConversationState.EMPTY_WAITING)
            }
        }
    }

    /**
     * 切换到"我方正在编辑"状态
     */
    fun startOurEdit() {
        // While OUR_EDIT or OTHER_EDIT is set, onRecognitionResult drops every incoming result, so
        // typed edits are not overwritten.
        stateLive.setValue(ConversationState.OUR_EDIT)
    }

    /**
     * 切换到"我方正在输入"状态
     */
    fun startOurInput() {
        // Only sets the state; the press handlers do the buffer clearing and language setup first.
        stateLive.setValue(ConversationState.OUR_INPUTTING)
    }

    /**
     * 切换到"对方正在编辑"状态
     */
    fun startOtherEdit() {
        stateLive.setValue(ConversationState.OTHER_EDIT)
    }

    /**
     * 切换到"对方正在输入"状态
     */
    fun startOtherInput() {
        stateLive.setValue(ConversationState.OTHER_INPUTTING)
    }

    /**
     * 重置到"空闲等待"状态
     */
    fun resetToWaiting() {
        // Returns to the state in which late hint translations are allowed to replace the
        // displayed text.
        stateLive.setValue(ConversationState.EMPTY_WAITING)
    }

    /**
     * pendingText is the last text handed to speak, or stored directly in mute mode. replaySpeech
     * uses it, and null means there is nothing to replay.
     */
    private var pendingText: String? = null
    /**
     * Selects the voice for replay: true uses languageMode1's code and accent, false uses
     * languageMode2's.
     */
    private var ourSide = true

    /**
     * Records the text and side before speaking so a later replaySpeech repeats exactly this
     * output. Both the code and the accent must be non-null, or the !! throws a
     * NullPointerException.
     */
    private fun speak(text: String, isOurSpeak: Boolean, listener: SynthesizerListener) {
        var code: String? = null
        var accent: String? = null
        pendingText = text
        ourSide = isOurSpeak
        if (isOurSpeak) {
            code = LanguageManager.getInstance().languageMode1.language_code
            accent = LanguageManager.getInstance().languageMode1.accent_value
        } else {
            code = LanguageManager.getInstance().languageMode2.language_code
            accent = LanguageManager.getInstance().languageMode2.accent_value
        }
        speaker.speak(text, code!!, accent!!, listener)
    }

    /**
     * Used with setPendingText in mute mode, so a muted translation can still be replayed with the
     * correct voice.
     */
    fun setOurSide(isOurSpeak: Boolean) {
        ourSide = isOurSpeak
    }

    fun setPendingText(text: String?) {
        pendingText = text
    }

    /**
     * 设置对方文本，并作为后续识别结果的前缀
     */
    fun setOtherInputText(text: String) {
        // The given text becomes the prefix for later recognition. With "Hello " set, a final
        // result "world" makes the displayed text "Hello world".
        inputBuffer = text
        otherTextLive.setValue(text)
    }

    /**
     * Same as setOtherInputText, but for our side.
     */
    fun setOurInputText(text: String) {
        inputBuffer = text
        ourTextLive.setValue(text)
    }

    /**
     * 回放上一次的译文，不改变当前状态
     */
    fun replaySpeech() {
        // Does nothing when no text has been spoken or stored yet. The state is not touched, and
        // the listener only clears the speaking flags when playback completes.
        val text = pendingText
        if (text != null) {
            speak(text, ourSide, object : SynthesizerListener {
                override fun onSpeakBegin() {
                    // intentionally empty
                }

                override fun onCompleted() {
                    ourSpeakingLive.postValue(false)
                    otherSpeakingLive.postValue(false)
                }
            })
        }
    }

    /**
     * 停止朗读
     */
    fun stopSpeaking() {
        // The flags are cleared here too, because the listener's onCompleted may not be called
        // after a stop.
        speaker.stop()
        ourSpeakingLive.postValue(false)
        otherSpeakingLive.postValue(false)
    }

    // 翻译识别出的文本
    fun translateRecognizedText(text: String) {
        try {
            // The same timestamp goes both into the request record and to transText, linking the
            // request to its result.
            val timestamp = InformationFactory.createEmptyInformation().time

            val request = TextWords()
            request.source = text
            request.time = timestamp

            // 配置 AI 翻译
            val aiModel: AiModel? = AppSession.instance.textAiModel
            // aiType is set to 1 only when a text AI model is configured and its glossaryEnable is
            // not 1; otherwise it keeps its default.
            if (aiModel != null && aiModel.glossaryEnable != 1) {
                request.aiType = 1
            }

            // 发起翻译请求
            EvvaBex.getInstance().transText(
                text,
                timestamp,
                SplashModeTranslateCallback(request, object : SplashModeTranslateCallback.TranslateListener {
                    // A failed translation returns the screen to idle; the recognized text stays
                    // as it is.
                    override fun onTranslateError() {
                        stateLive.postValue(ConversationState.EMPTY_WAITING)
                    }

                    override fun onTranslateResult(textWords: TextWords?) {
                        // A null result is ignored, which leaves the state at OUR_TRANSLATING or
                        // OTHER_TRANSLATING.
                        if (textWords != null) {
                            ourSpeakingLive.postValue(false)
                            otherSpeakingLive.postValue(false)
                            // The side is inverted. OTHER_TRANSLATING puts the translation in our
                            // text and speaks it in languageMode1; OUR_TRANSLATING puts it on the
                            // other side in languageMode2. If the state has changed by the time
                            // this runs, no text is updated and the speech defaults to our side.
                            var isOurSpeech = true

                            // 根据正在翻译的状态，更新界面文本
                            if (stateLive.value == ConversationState.OTHER_TRANSLATING) {
                                ourTextLive.postValue(textWords.translation)
                                isOurSpeech = true
                            } else if (stateLive.value == ConversationState.OUR_TRANSLATING) {
                                otherTextLive.postValue(textWords.translation)
                                isOurSpeech = false
                            }

                            // 切换到"翻译完成，继续等待"状态
                            stateLive.postValue(ConversationState.CONTENT_WAITING)
                            // 将翻译结果添加到 GlossaryPopup
                            TranslationHistory.getInstance().addTextWords(textWords)
                            // The flag is set right after the entry is added, so readers of
                            // TranslationHistory can tell that a new entry exists.
                            TranslationHistory.getInstance().isRefreshed = true

                            // 朗读翻译结果，静音模式由 isVoiceTransMuteMode 控制
                            if (!EvvaBex.getInstance().isVoiceTransMuteMode) {
                                // Speaking goes through speak, which also stores pendingText and
                                // ourSide for replaySpeech.
                                speak(
                                    textWords.translation,
                                    isOurSpeech,
                                    object : SynthesizerListener {
                                        override fun onSpeakBegin() {
                                            Logger.i("speak begin")
                                            if (isOurSpeech) {
                                                ourSpeakingLive.postValue(true)
                                            } else {
                                                otherSpeakingLive.postValue(true)
                                            }
                                        }

                                        override fun onCompleted() {
                                            ourSpeakingLive.postValue(false)
                                            otherSpeakingLive.postValue(false)
                                        }
                                    }
                                )
                            } else {
                                // In mute mode nothing is spoken, but the translation and its side
                                // are stored, so replaySpeech can still play it later.
                                setPendingText(textWords.translation)
                                setOurSide(isOurSpeech)
                            }
                        }
                    }
                })
            )
        } catch (x: Exception) {
            // A failure while building or sending the request also returns the screen to idle.
            stateLive.postValue(ConversationState.EMPTY_WAITING)
        }
    }

    /**
     * 接收来自语音识别引擎的实时文本结果。
     */
    fun onRecognitionResult(receive: CaiyunxiaoyiReceive?) {
        // 如果停留在文本编辑状态，则直接返回
        if (stateLive.value == ConversationState.OUR_EDIT || stateLive.value == ConversationState.OTHER_EDIT) {
            // Results that arrive during editing are dropped completely and do not touch
            // inputBuffer.
            return
        }

        // 识别中的结果只临时拼接在之前的文本后，最终结果拼接后会保存下来
        val text: String
        // receive must not be null, or the !! throws a NullPointerException. A "recognizing"
        // status is a partial result: it is shown on top of inputBuffer without being kept. Any
        // other status commits the result into inputBuffer. Example: with buffer "Hi. ", the
        // partial "how ar" shows "Hi. how ar", and the final "how are you" makes the buffer "Hi.
        // how are you".
        if (TextUtils.equals(receive!!.status, "recognizing")) {
            text = inputBuffer + receive.text
        } else {
            text = inputBuffer + receive.text
            inputBuffer = text
        }

        // 根据当前状态，把接收到的文本交给界面
        if (stateLive.value == ConversationState.OUR_INPUTTING) {
            // setValue needs the main thread, so results must be delivered there. In states other
            // than the two inputting states the text is not shown, although a final result still
            // extends inputBuffer.
            ourTextLive.setValue(text)
        } else if (stateLive.value == ConversationState.OTHER_INPUTTING) {
            otherTextLive.setValue(text)
        }
    }
}
