/*
 * Backs a screen that creates or edits a translation style, holding the name, prompt and icon in
 * LiveData, where the icon is either the first character of the name or an emoji the user picked.
 * At construction it builds emoji groups from EmojiRepository, one list per entry of
 * styleCategories. setName and setPrompt keep saveEnabledLiveData current, and saveStyle
 * validates, sends the style through TranslationPromptApi, then stores the returned model in
 * AppSession. setDefault must be called before saveStyle, because it decides whether the result
 * replaces webStyle or textStyle. editStyle updates an existing style and refreshes whichever
 * session slots hold that style's id.
 */
package app.translate

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.TranslationPromptApi
import app.emoji.Emoji
import app.emoji.EmojiCategory
import app.emoji.EmojiRepository
import app.network.HttpException
import app.network.Result
import com.evvabex.activity.R
import com.evvabex.activity.model.TranslationStyleModel
import com.evvabex.activity.utils.DataTrackingUtil
import com.evvabex.activity.utils.Logger
import com.evvabex.activity.utils.StringUtils
import com.evvabex.activity.utils.AppSession
import com.evvabex.activity.utils.UserManager
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * The context is kept only to resolve string resources for category names and user messages.
 */
class CreateStyleViewModel(private val context: Context) : ViewModel() {

    private val repository = TranslationPromptApi()

    /**
     * The name limit is checked both while typing and at save; the prompt limit is checked only by
     * isInputValid at save time.
     */
    private val maxNameLength = 20
    private val maxPromptLength = 200

    // Whether the style is created as the default (web) style
    private var isDefault: Boolean? = false

    // Store emoji groups
    private var groupedEmojis: List<List<StyleEmoji>>? = null
    /**
     * Once true, setName stops deriving the icon from the name, and saveStyle sends the icon.
     * updateIconFromName sets it back to false.
     */
    private var emojiChosen = false

    // UI state
    private val _name = MutableLiveData<String>()
    private val nameLiveData: LiveData<String> = _name

    private val _prompt = MutableLiveData<String>()
    private val promptLiveData: LiveData<String> = _prompt

    private val _message = MutableLiveData<String>()
    val messageLiveData: LiveData<String> = _message

    // 样式图标 emoji
    private val _icon = MutableLiveData<String>()
    val iconLiveData: LiveData<String> = _icon

    private val _saveEnabled = MutableLiveData<Boolean>()
    val saveEnabledLiveData: LiveData<Boolean> = _saveEnabled

    private val _isLoading = MutableLiveData<Boolean>()
    val loadingLiveData: LiveData<Boolean> = _isLoading

    private val _saved = MutableLiveData<Boolean>()
    val savedLiveData: LiveData<Boolean> = _saved

    // Nested class to wrap emoji with its selection status
    data class StyleEmoji(
        val emoji: Emoji,
        var isSelected: Boolean
    )

    data class StyleCategory(
        val name: String,
        val category: EmojiCategory
    )

    // Create emoji category list when class initializes
    val styleCategories = arrayListOf(
        StyleCategory(context.getString(R.string.emoji_category_smileys), EmojiCategory.SMILEYS),
        StyleCategory(context.getString(R.string.emoji_category_people), EmojiCategory.PEOPLE),
        StyleCategory(context.getString(R.string.emoji_category_nature), EmojiCategory.NATURE),
        StyleCategory(context.getString(R.string.emoji_category_foods), EmojiCategory.FOODS),
        StyleCategory(context.getString(R.string.emoji_category_activity), EmojiCategory.ACTIVITY),
        StyleCategory(context.getString(R.string.emoji_category_places), EmojiCategory.PLACES),
        StyleCategory(context.getString(R.string.emoji_category_objects), EmojiCategory.OBJECTS),
        StyleCategory(context.getString(R.string.emoji_category_symbols), EmojiCategory.SYMBOLS),
        StyleCategory(context.getString(R.string.emoji_category_flags), EmojiCategory.FLAGS)
    )

    // Getter method to get emoji list
    fun getEmojiGroups(): List<List<StyleEmoji>>? {
        return groupedEmojis
    }

    // Build the emoji groups, one list per category
    private fun buildEmojiGroups() {
        // groupedEmojis points at this list before it is filled, so the filling below happens in
        // place. Group i lines up with styleCategories[i], and every StyleEmoji starts unselected.
        val emojiList = ArrayList<List<StyleEmoji>>()
        groupedEmojis = emojiList

        // Iterate through each category to build grouped data
        for (category in styleCategories) {
            val categoryEmojis = ArrayList<StyleEmoji>()
            val emojisForCategory = EmojiRepository.getEmojis(category.category)

            for (emoji in emojisForCategory) {
                categoryEmojis.add(StyleEmoji(emoji, false))
            }

            emojiList.add(categoryEmojis)
        }
    }

    /**
     * Kotlin runs initializers and init blocks in declaration order, so this block must stay below
     * styleCategories or buildEmojiGroups would loop over a null list.
     */
    init {
        // Initialize emoji data
        buildEmojiGroups()
    }

    // 输入校验
    private fun isInputValid(): Boolean {
        // A null value counts as empty, and trimming comes first, so "  ab " is checked as "ab"
        // with length 2.
        val name = _name.value?.trim() ?: ""
        val prompt = _prompt.value?.trim() ?: ""

        // 校验名称：不能为空
        if (name.isEmpty()) {
            // Every failed check posts the same operation_error text, so the UI cannot tell which
            // rule failed. For example, a 21-character name fails at the length check below.
            _message.value = context.getString(R.string.operation_error)
            return false
        }

        // 校验名称：长度限制
        if (name.length > maxNameLength) {
            _message.value = context.getString(R.string.operation_error)
            return false
        }

        // 校验提示词：不能为空
        if (prompt.isEmpty()) {
            _message.value = context.getString(R.string.operation_error)
            return false
        }

        // 校验提示词：长度限制
        if (prompt.length > maxPromptLength) {
            _message.value = context.getString(R.string.operation_error)
            return false
        }

        return true
    }

    // 当名称改变时更新图标
    fun updateIconFromName() {
        // Clearing the flag makes later setName calls follow the name again, and saveStyle then
        // sends a null icon.
        emojiChosen = false // 用户直接修改名称时，意味着以名称首个字符为准
        val name = _name.value
        _icon.value = StringUtils.firstGrapheme(name)
    }

    fun isDefaultStyle(): Boolean? {
        return isDefault
    }

    // 保存样式
    fun saveStyle() {
        if (!isInputValid()) {
            return
        }

        // Loading is switched on before the coroutine starts and is cleared in its finally block,
        // whatever the outcome.
        _isLoading.value = true
        _message.value = ""

        viewModelScope.launch {
            try {
                val name = _name.value?.trim() ?: ""
                val prompt = _prompt.value?.trim() ?: ""
                // An icon derived from the name is never sent; it is null unless selectEmoji was
                // called after the last updateIconFromName.
                val icon = if (emojiChosen) _icon.value else null
                try {
                    // With org.json, putting a null value removes the key, so "icon" is left out
                    // of the tracking event when no emoji was chosen.
                    val jsonObject = JSONObject().apply {
                        put("name", name)
                        put("prompt", prompt)
                        put("icon", icon)
                        put("user_id", UserManager.getInstance().userId)
                    }
                    DataTrackingUtil.trackEventObject("submit_save_translation_style_btn", jsonObject)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                // viewModelScope runs on the main dispatcher, so the LiveData value assignments
                // after this suspending call stay on the main thread.
                when (val result = repository.createPrompt(name, prompt, icon)) {
                    is Result.ResultSuccess -> {
                        // The success flag is set before the session is updated; a failed cast
                        // below still ends in the outer catch.
                        _saved.value = true
                        val settings = AppSession.getInstance()
                        settings.clearSelectedState()
                        // A true flag makes the result replace webStyle and clear targetText.
                        // False or null replaces textStyle and clears sourceText instead.
                        if (isDefault == true) {
                            settings.targetText = null
                            settings.webStyle = result.data as TranslationStyleModel
                        } else {
                            settings.sourceText = null
                            settings.textStyle = result.data as TranslationStyleModel
                        }
                        Logger.d("CreateStyleViewModel", "样式保存成功")
                    }
                    is Result.ResultError -> {
                        // HTTP errors always show the generic save_failed text, while other
                        // exceptions show their own message when they have one.
                        when (val exception = result.exception) {
                            is HttpException -> {
                                val errorDetail = exception.errorDetail
                                _message.value = context.getString(R.string.save_failed)
                            }
                            else -> {
                                _message.value = exception.message ?: context.getString(R.string.save_failed)
                            }
                        }
                        Logger.e("CreateStyleViewModel", "样式保存失败: ${result.exception.message}")
                    }
                }
            } catch (e: Exception) {
                _message.value = context.getString(R.string.save_failed)
                Logger.e("CreateStyleViewModel", "样式保存异常: ${e.message}")
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * The value is read only when saveStyle's request succeeds, so it must be set before then.
     */
    fun setDefault(isDefault: Boolean?) {
        this.isDefault = isDefault
    }

    fun setPrompt(prompt: String) {
        _prompt.value = prompt
        updateSaveEnabled()
    }

    /**
     * The save state is recomputed on every keystroke, and the icon follows the name's first
     * character until an emoji is picked.
     */
    fun setName(name: String) {
        _name.value = name
        updateSaveEnabled()
        if (!emojiChosen) {
            _icon.value = StringUtils.firstGrapheme(name)
        }
    }

    // Select emoji icon
    fun selectEmoji(emoji: String) {
        // Picking an emoji pins the icon, so later name changes leave it as it is.
        emojiChosen = true
        _icon.value = emoji
    }

    // 更新保存按钮状态
    fun updateSaveEnabled() {
        val name = _name.value?.trim() ?: ""
        val prompt = _prompt.value?.trim() ?: ""
        // Only the name's length is capped here, so a prompt over 200 characters can enable the
        // button and then fail isInputValid at save.
        val isValid = name.isNotEmpty() && name.length <= maxNameLength &&
                prompt.isNotEmpty()

        _saveEnabled.value = isValid
    }

    /**
     * The request uses the passed style's own name, prompt and emoji, not the values entered
     * through setName or setPrompt. It skips isInputValid and never changes the loading flag.
     */
    fun editStyle(style: TranslationStyleModel?) {
        if (style == null) return
        viewModelScope.launch {
            val name = style.name?.trim() ?: ""
            val prompt = style.system_prompt?.trim() ?: ""
            val icon = style.emoji
            try {
                val jsonObject = JSONObject().apply {
                    put("name", name)
                    put("prompt", prompt)
                    put("icon", icon)
                    put("user_id", UserManager.getInstance().userId)
                }
                DataTrackingUtil.trackEventObject("submit_save_translation_style_btn", jsonObject)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            val id = style._id
            // The update is keyed by the style's _id, and the returned model replaces a session
            // slot only when that slot holds the same id.
            when (val result = repository.updatePrompt(id, name, prompt, icon)) {
                is Result.ResultSuccess -> {
                    _saved.value = true
                    Logger.d("CreateStyleViewModel", "样式保存成功")
                    val settings = AppSession.getInstance()
                    // Both checks can match, so one style used as both text and web style updates
                    // both slots.
                    if (style._id == settings.textStyle?._id) {
                        settings.textStyle = result.data as TranslationStyleModel
                    }
                    if (style._id == settings.webStyle?._id) {
                        settings.webStyle = result.data as TranslationStyleModel
                    }
                }
                is Result.ResultError -> {
                    when (val exception = result.exception) {
                        is HttpException -> {
                            val errorDetail = exception.errorDetail
                            _message.value = context.getString(R.string.save_failed)
                        }
                        else -> {
                            _message.value = exception.message ?: context.getString(R.string.save_failed)
                        }
                    }
                    Logger.e("CreateStyleViewModel", "样式保存失败: ${result.exception.message}")
                }
            }

        }
    }
}
