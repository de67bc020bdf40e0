/*
 * Holds the state of a translation settings screen: the chosen AI model, a private (common)
 * glossary, a public (user) glossary, a translation style and a list of saved shortcuts (presets).
 * Loaders fill the LiveData fields from AiModelRepository, GlossaryManager and
 * TranslationPromptApi calls launched in viewModelScope, and user actions change the selections.
 * selectShortcut applies a preset to model, glossaries and style, but it only finds models and
 * styles whose lists were loaded first. confirmStyle writes the selections into AppSession for one
 * of three modes (primary, text, web) and records the chosen shortcut id, which loadShortcuts
 * reads back to mark that shortcut. The context must be an Activity, because navigation casts it
 * to start login and VIP screens for a result.
 */
package app.translate

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.TranslationPromptApi
import app.network.HttpException
import app.network.Result
import com.evvabex.activity.R
import com.evvabex.activity.activity.LoginWindowActivity
import com.evvabex.activity.activity.VIPCenterActivity
import com.evvabex.activity.model.AiModel
import com.evvabex.activity.model.Glossary
import com.evvabex.activity.model.TranslateShortcuts
import com.evvabex.activity.model.TranslationStyleModel
import com.evvabex.activity.utils.AiModelRepository
import com.evvabex.activity.utils.GlossaryManager
import com.evvabex.activity.utils.Logger
import com.evvabex.activity.utils.ToastUtils
import com.evvabex.activity.utils.AppSession
import com.evvabex.activity.utils.UserManager
import kotlinx.coroutines.launch
import org.json.JSONException

/**
 * ViewModel for Translate Config
 */
class TranslateConfigViewModel(
    val context: Context,
    private val isTextMode: Boolean,
    private val isPrimaryMode: Boolean
) : ViewModel() {

    // API and repository
    val repository = TranslationPromptApi()

    // ==================== Selected Values ====================
    // Holds the current model from the start, so confirming without opening the model tab keeps it.
    var selectedModel: AiModel? = (if (isPrimaryMode) AppSession.instance.selectedAiModel else null)
        ?: if (isTextMode) AppSession.instance.textAiModel else AppSession.instance.webAiModel
        /**
         * Only selectModel and loadAiModels replace this value. The start-up fallback order
         * (session selectedAiModel in primary mode, then the text or web model) matches what
         * loadAiModels uses when the value is null.
         */
        private set

    /**
     * Written by setStyleAndRestoreGlossaries and read only by applySelectedStyle in primary mode;
     * it is separate from selectedStyleMutable, which is what confirmStyle and saveShortcut read.
     */
    private var selectedStyle: TranslationStyleModel? = null

    /**
     * Nothing in this class sets this flag on its own; it changes only through setPendingChange
     * and is read through isDirty.
     */
    private var hasPendingChange = false

    // Request codes for navigation
    private val requestVipCode = 6002
    /**
     * Both codes go to startActivityForResult, so the hosting Activity can tell login results from
     * VIP results in onActivityResult.
     */
    private val requestLoginCode = 6001

    // ==================== LiveData State ====================

    // Tab selection state
    private val tabMutable = MutableLiveData<DictionaryCategory>()
    /**
     * Starts at MODEL in init; selectTab moves to any other tab only when a user is logged in.
     */
    val tabState: LiveData<DictionaryCategory> get() = tabMutable

    // Login required state
    private val needLoginMutable = MutableLiveData<Boolean>()
    /**
     * True when UserManager has no userInfo. It is computed in init and again only when
     * updateNeedLogin is called, for example after the login screen returns.
     */
    val needLoginState: LiveData<Boolean> get() = needLoginMutable

    // Shortcuts list
    private val shortcutListMutable = MutableLiveData<MutableList<TranslateShortcuts>>()
    /**
     * The published list is changed in place (isSelected flags, add) and then republished as a
     * copy made by toMutableList, so observers receive a new list instance.
     */
    val shortcutListState: LiveData<MutableList<TranslateShortcuts>> get() = shortcutListMutable

    // Model selection
    private val modelListMutable = MutableLiveData<List<AiModel>>()
    /**
     * Holds the shared list object from AiModelRepository, so the isSelected flags written here
     * sit on those shared AiModel instances.
     */
    val modelListState: LiveData<List<AiModel>> get() = modelListMutable

    // Private glossary
    private val glossaryListMutable = MutableLiveData<List<Glossary>>()
    val glossaryListState: LiveData<List<Glossary>> get() = glossaryListMutable

    private val privateGlossaryMutable = MutableLiveData<Glossary?>()
    /**
     * The private glossary choice; togglePrivateGlossary compares glossaries by name, while the
     * lookup helpers compare them by nameRequest.
     */
    val privateGlossaryState: LiveData<Glossary?> get() = privateGlossaryMutable

    // Public glossary
    private val publicGlossaryListMutable = MutableLiveData<List<Glossary>>()
    val publicGlossaryListState: LiveData<List<Glossary>> get() = publicGlossaryListMutable

    private val selectedGlossaryMutable = MutableLiveData<Glossary?>()
    /**
     * The public glossary choice; toggleGlossaryPublic and selectPublicGlossaryByName both compare
     * glossaries by nameRequest.
     */
    val selectedGlossaryState: LiveData<Glossary?> get() = selectedGlossaryMutable

    // Styles
    private val customStyleListMutable = MutableLiveData<List<TranslationStyleModel>>()
    val customStyleListState: LiveData<List<TranslationStyleModel>> get() = customStyleListMutable

    private val selectedStyleMutable = MutableLiveData<TranslationStyleModel?>()
    val selectedStyleState: LiveData<TranslationStyleModel?> get() = selectedStyleMutable

    private val styleListMutable = MutableLiveData<List<TranslationStyleModel>>()
    /**
     * Official styles, flagged isOfficial by loadOfficialStyles; selectShortcut searches this list
     * before the custom styles.
     */
    val styleListState: LiveData<List<TranslationStyleModel>> get() = styleListMutable

    // Term enabled state
    private val termEnabledMutable = MutableLiveData<Boolean>()
    /**
     * The setters write this value, and a successful saveShortcut resets it to false.
     */
    val termEnabledState: LiveData<Boolean> get() = termEnabledMutable

    private val privateTermEnabledMutable = MutableLiveData<Boolean>()
    /**
     * Unlike setTermEnabled, the setter for this value does not check login; saveShortcut also
     * resets it to false on success.
     */
    val privateTermEnabledState: LiveData<Boolean> get() = privateTermEnabledMutable

    // Flags
    private val styleFlagMutable = MutableLiveData<Boolean>()
    val styleFlagState: LiveData<Boolean> get() = styleFlagMutable

    private val vipFlagMutable = MutableLiveData<Boolean>()
    /**
     * Written only through setVipFlag; the class itself never reads it.
     */
    val vipFlagState: LiveData<Boolean> get() = vipFlagMutable

    // ==================== Initialization ====================

    init {
        // Sets the default tab before anything else runs, so an observer attached right after
        // creation sees MODEL.
        tabMutable.value = DictionaryCategory.MODEL
        updateNeedLogin()

        // Text mode restores the public glossary from the session's textCustomDict, and other
        // modes restore it from webCustomDict. Both match by name against userGlossaries and leave
        // the selection unset when nothing matches.
        if (isTextMode) {
            selectDefaultPublicGlossary()
        } else {
            restoreSelectedGlossary()
        }

        // The request is asynchronous, so shortcutListState stays empty until the server answers.
        loadShortcuts()
    }

    val isDirty: Boolean get() = hasPendingChange

    /**
     * Mirrors the primary-mode flag given to the constructor.
     */
    val isVipEnabled: Boolean get() = isPrimaryMode

    val isTextModeEnabled: Boolean get() = isTextMode

    // ==================== User Actions ====================

    /**
     * Select a style; selecting the current one again clears it unless forced
     */
    fun selectStyle(style: TranslationStyleModel?, forceSelect: Boolean = false) {
        // Choosing the style that is already selected (same name) clears it unless forceSelect is
        // set. Example: with style "A" selected, selectStyle(A) gives null, while selectStyle(A,
        // true) keeps A. Passing null always clears the selection.
        if (style != null && style.name == selectedStyleMutable.value?.name && !forceSelect) {
            selectedStyleMutable.value = null
        } else {
            selectedStyleMutable.value = style
        }
    }

    /**
     * Select a tab category
     */
    fun selectTab(targetTab: DictionaryCategory) {
        // MODEL is always reachable. The other four tabs need a logged-in user; otherwise the
        // login screen opens and the current tab stays as it is.
        when (targetTab) {
            DictionaryCategory.MODEL -> {
                tabMutable.value = targetTab
            }

            DictionaryCategory.TERM -> {
                if (UserManager.instance.userInfo == null) {
                    navigateToLogin()
                } else {
                    tabMutable.value = targetTab
                }
            }

            DictionaryCategory.PRIVATE_TERM -> {
                if (UserManager.instance.userInfo == null) {
                    navigateToLogin()
                } else {
                    tabMutable.value = targetTab
                }
            }

            DictionaryCategory.STYLE -> {
                if (UserManager.instance.userInfo == null) {
                    navigateToLogin()
                } else {
                    tabMutable.value = targetTab
                }
            }

            DictionaryCategory.PUBLIC_STYLE -> {
                if (UserManager.instance.userInfo == null) {
                    navigateToLogin()
                } else {
                    tabMutable.value = targetTab
                }
            }
        }
    }

    /**
     * Update login requirement state
     */
    fun updateNeedLogin() {
        needLoginMutable.value = UserManager.instance.userInfo == null
    }

    /**
     * Toggle term enabled state
     */
    fun setTermEnabled(enabled: Boolean) {
        // A logged-out user is sent to the login screen, and the flag keeps its old value.
        if (UserManager.instance.userInfo == null) {
            navigateToLogin()
        } else {
            termEnabledMutable.value = enabled
        }
    }

    /**
     * Toggle private term enabled state
     */
    fun setPrivateTermEnabled(enabled: Boolean) {
        privateTermEnabledMutable.value = enabled
    }

    /**
     * Set pending change state
     */
    fun setPendingChange(dirty: Boolean) {
        hasPendingChange = dirty
    }

    /**
     * Set style flag
     */
    fun setStyleFlag(value: Boolean) {
        styleFlagMutable.value = value
    }

    /**
     * Set VIP flag
     */
    fun setVipFlag(value: Boolean) {
        vipFlagMutable.value = value
    }

    private fun navigateToLogin() {
        // The context must be an Activity, because it is cast here to call startActivityForResult.
        val intent = Intent(context, LoginWindowActivity::class.java)
        (context as Activity).startActivityForResult(intent, requestLoginCode)
    }

    /**
     * Public so callers can open the VIP center directly; selectModel also uses it when a model is
     * VIP-only for this mode.
     */
    fun navigateToVip() {
        val intent = Intent(context, VIPCenterActivity::class.java)
        (context as Activity).startActivityForResult(intent, requestVipCode)
    }

    // ==================== Selection Operations ====================

    /**
     * Select a model by position
     */
    fun selectModel(position: Int) {
        // Check VIP status for strict VIP scene models
        val currentModelList = modelListMutable.value
        // VIP gate: if the model's strict VIP scene contains "text" (text mode) or "web"
        // (otherwise) and the user is not VIP, the VIP center opens and the current selection
        // stays unchanged.
        if (currentModelList != null) {
            // The position must be a valid index into the model list; indexing past the end
            // throws.
            val targetModel = currentModelList[position]
            if (targetModel != null) {
                val strictVipScene = targetModel.getStrictVipScene()
                if (strictVipScene != null && strictVipScene.contains(if (isTextMode) "text" else "web") && !UserManager.instance.isVip) {
                    navigateToVip()
                    return
                }
            }
        }

        // After the gate, selectedModel is set, every model's flag is cleared and only the one at
        // the position is marked.
        if (modelListMutable.value == null) return
        selectedModel = modelListMutable.value?.get(position)
        val list = modelListMutable.value ?: ArrayList()
        for (model in list) {
            model.isSelected = false
        }
        list[position]?.isSelected = true
        // The same list instance is assigned back; setValue still notifies observers, so the list
        // redraws with the new flags.
        modelListMutable.value = list
    }

    /**
     * Toggle private glossary selection
     */
    fun togglePrivateGlossary(glossary: Glossary?) {
        // TextUtils.equals treats two nulls as equal. Tapping the selected glossary (same name)
        // clears it, any other glossary replaces it, and toggling null always ends with no
        // selection.
        if (TextUtils.equals(
                glossary?.name,
                privateGlossaryMutable.value?.name
            )
        ) {
            privateGlossaryMutable.value = null
        } else {
            privateGlossaryMutable.value = glossary
        }
    }

    /**
     * Sets the private glossary directly, without the toggle behaviour of togglePrivateGlossary.
     */
    fun selectGlossary(glossary: Glossary?) { privateGlossaryMutable.value = glossary }

    /**
     * Toggle public glossary selection
     */
    fun toggleGlossaryPublic(glossary: Glossary?) {
        // Same toggle rule as the private glossary, but the match is on nameRequest instead of
        // name.
        if (TextUtils.equals(
                glossary?.nameRequest,
                selectedGlossaryMutable.value?.nameRequest
            )
        ) {
            selectedGlossaryMutable.value = null
        } else {
            selectedGlossaryMutable.value = glossary
        }
    }

    /**
     * Select a shortcut by position
     */
    fun selectShortcut(position: Int) {
        try {
            val shortcutCurrentList = shortcutListMutable.value
            // A position past the end of the list, or a list that has not loaded yet, does
            // nothing.
            if (shortcutCurrentList == null || shortcutCurrentList.size <= position) return

            // Check if clicking an already-selected shortcut (toggle off)
            for (loop in 0 until (shortcutListMutable.value?.size ?: 0)) {
                val shortcut = shortcutListMutable.value?.get(loop)
                if (shortcut != null && shortcut.isSelected && position == loop) {
                    shortcutListMutable.value?.get(loop)?.isSelected = false
                    shortcutListMutable.value = shortcutListMutable.value?.toMutableList()
                    return
                }
                shortcutListMutable.value?.get(loop)?.isSelected = false
            }

            // Select the clicked shortcut
            shortcutListMutable.value?.get(position)?.isSelected = true
            // Republishes a copy so observers see the new selection before the preset is applied
            // to the other fields.
            shortcutListMutable.value = shortcutListMutable.value?.toMutableList()

            val selectedShortcut = shortcutListMutable.value?.get(position)

            // Apply model selection
            for (loop in 0 until (modelListMutable.value?.size ?: 0)) {
                if (modelListMutable.value?.get(loop) != null) {
                    val compareModel = modelListMutable.value?.get(loop)
                    if (compareModel?.value == selectedShortcut?.model) {
                        selectModel(loop)
                    }
                }
            }

            // Apply glossary selection
            if (selectedShortcut?.dict_name != null &&
                selectedShortcut.dict_name.common_dict != null &&
                selectedShortcut.dict_name.common_dict.isNotEmpty()
            ) {
                val commonDictName = selectedShortcut.dict_name.common_dict[0]
                selectPrivateGlossaryByName(commonDictName ?: "")
            } else {
                togglePrivateGlossary(null)
            }

            // Only the first custom_dict entry is used, looked up by nameRequest in
            // userGlossaries. With no entry, the public glossary is cleared.
            if (selectedShortcut?.dict_name != null &&
                selectedShortcut.dict_name.custom_dict != null &&
                selectedShortcut.dict_name.custom_dict.isNotEmpty()
            ) {
                val customDictName = selectedShortcut.dict_name.custom_dict[0]
                selectPublicGlossaryByName(customDictName ?: "")
            } else {
                toggleGlossaryPublic(null)
            }

            // Apply style selection
            if (selectedShortcut?.translate_prompt_id != null) {
                val styleId = selectedShortcut.translate_prompt_id
                for (loop in 0 until (styleListMutable.value?.size ?: 0)) {
                    if (styleListMutable.value?.get(loop) != null) {
                        val style = styleListMutable.value?.get(loop)
                        if (style?._id == styleId) {
                            selectStyle(styleListMutable.value?.get(loop), true)
                            return
                        }
                    }
                }
                var customLoop = 0
                while (customLoop < (customStyleListMutable.value?.size ?: 0)) {
                    if (customStyleListMutable.value?.get(customLoop) != null) {
                        val customStyle = customStyleListMutable.value?.get(customLoop)
                        if (customStyle?._id == styleId) {
                            selectStyle(customStyleListMutable.value?.get(customLoop), true)
                        }
                    }
                    customLoop++
                }
            } else {
                selectStyle(null)
            }
        } catch (e: Exception) {
            // An exception midway leaves the preset partly applied; it is only logged.
            Logger.e("selectQuickConfig", e.message)
        }
    }

    // ==================== Data Loading ====================

    /**
     * Load shortcuts from server
     */
    fun loadShortcuts() {
        // Marks each returned shortcut whose _id equals the id that confirmStyle stored for this
        // mode: lastLanguage in primary mode, sourceText in text mode, targetText otherwise. An
        // error keeps the previous list.
        viewModelScope.launch {
            when (val result = repository.listShortcuts()) {
                is Result.ResultError -> {
                    // Error handled silently
                }

                is Result.ResultSuccess -> {
                    val responseList = result.data as MutableList<TranslateShortcuts>
                    for (loop in 0 until responseList.size) {
                        val shortcut = responseList[loop]
                        val shortcutId = shortcut?._id
                        val settingsId = when {
                            isPrimaryMode -> AppSession.instance.lastLanguage
                            isTextMode -> AppSession.instance.sourceText
                            else -> AppSession.instance.targetText
                        }
                        if (shortcutId == settingsId) {
                            responseList[loop].isSelected = true
                        }
                    }
                    // Replaces the whole list, so any isSelected flags set locally before the
                    // reload are dropped.
                    shortcutListMutable.value = responseList
                }
            }
        }
    }

    /**
     * Remove a shortcut by position
     */
    fun removeShortcut(position: Int) {
        try {
            val shortcutCurrentList = shortcutListMutable.value
            // A position past the end does nothing.
            if (shortcutCurrentList == null || shortcutCurrentList.size <= position) return

            val shortcutToRemove = shortcutListMutable.value?.get(position)
            viewModelScope.launch {
                // The shortcut is deleted on the server by id. On success the list is reloaded
                // rather than edited locally, so the selection falls back to the id saved in
                // AppSession.
                when (repository.deleteShortcut(shortcutToRemove?._id)) {
                    is Result.ResultError -> {
                        // Error handled silently
                    }
                    is Result.ResultSuccess -> {
                        loadShortcuts()
                    }
                }
            }
        } catch (e: Exception) {
            Logger.e("removeQuickConfig", e.message)
        }
    }

    /**
     * Save a new shortcut
     */
    fun saveShortcut(configName: String?) {
        try {
            // The name is trimmed before the empty check, so a name of only spaces also shows the
            // toast and nothing is sent.
            if (configName == null || TextUtils.isEmpty(configName.trim().toString())) {
                ToastUtils.showLongToast(context, context.getString(R.string.config_name_empty))
                return
            }

            viewModelScope.launch {
                // Sends the model value, the private glossary name, the public glossary name and
                // the selected style id; a missing selection is passed as null.
                when (val result = repository.createShortcut(
                    configName,
                    selectedModel?.getValue(),
                    privateGlossaryState.value?.name,
                    selectedGlossaryState.value?.name,
                    selectedStyleState.value?._id
                )) {
                    is Result.ResultError -> {
                        // Both error branches show the same save_failed toast.
                        when (result.exception) {
                            is HttpException -> {
                                val response = result.exception
                                response.errorDetail
                                ToastUtils.showLongToast(context, context.resources.getString(R.string.save_failed))
                            }
                            else -> {
                                ToastUtils.showLongToast(context, context.resources.getString(R.string.save_failed))
                            }
                        }
                    }

                    is Result.ResultSuccess -> {
                        try {
                            // On success both term flags are turned off and the new shortcut
                            // becomes the only selected one, placed at the top.
                            termEnabledMutable.value = false
                            privateTermEnabledMutable.value = false
                            val createdShortcut = result.data as TranslateShortcuts
                            createdShortcut.isSelected = true
                            for (loop in 0 until (shortcutListMutable.value?.size ?: 0)) {
                                shortcutListMutable.value?.get(loop)?.isSelected = false
                            }
                            // This inserts into the published list in place. If no list has loaded
                            // yet, the value is null and the new shortcut is not shown.
                            shortcutListMutable.value?.add(0, createdShortcut)
                            shortcutListMutable.value = shortcutListMutable.value?.toMutableList()
                        } catch (e: Exception) {
                            Logger.e("saveQuickConfig", e.message)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Errors raised before the coroutine starts are logged at debug level here.
            Logger.d("saveQuickConfig", e.message)
        }
    }

    /**
     * Load AI models list
     */
    fun loadAiModels(isTextMode: Boolean) {
        // Fills selectedModel only when it is null, using the same fallback order as the property
        // initializer. The parameter, not the constructor flag, picks text or web here.
        if (selectedModel == null) {
            selectedModel = if (isPrimaryMode) {
                AppSession.instance.selectedAiModel ?: if (isTextMode) {
                    AppSession.instance.textAiModel
                } else {
                    AppSession.instance.webAiModel
                }
            } else {
                if (isTextMode) {
                    AppSession.instance.textAiModel
                } else {
                    AppSession.instance.webAiModel
                }
            }
        }

        // The list used is AiModelRepository's shared text or web list, so the flags below change
        // those shared objects.
        var availableModelList: MutableList<AiModel> = ArrayList()
        availableModelList =
            if (isTextMode) AiModelRepository.textModels
            else AiModelRepository.webModels

        // Exactly the models whose getValue equals the selected model's value are marked. Example:
        // if the selected value is "m2" and the list holds m1, m2, m3, only m2 is marked. With no
        // selected model, a model whose value is null would match.
        for (model in availableModelList) {
            if (model.getValue() == selectedModel?.getValue()) {
                model.isSelected = true
            } else {
                model.isSelected = false
            }
        }
        modelListMutable.value = availableModelList
    }

    /**
     * Load private glossaries
     */
    fun loadPrivateGlossaries() {
        // Publishes GlossaryManager's commonGlossaries as they are; the private-glossary lookups
        // search the same list.
        glossaryListMutable.value = GlossaryManager.getInstance().commonGlossaries
    }

    /**
     * Load public glossaries
     */
    fun loadPublicGlossaries() {
        // Publishes GlossaryManager's userGlossaries, the same list the public-glossary lookups
        // search.
        publicGlossaryListMutable.value = GlossaryManager.getInstance().userGlossaries
    }

    /**
     * Load custom styles
     */
    fun loadCustomStyles() {
        viewModelScope.launch {
            // Calls listPrompts with the two flags reversed compared to loadOfficialStyles. An
            // error keeps the previous custom list.
            when (val result = repository.listPrompts(true, false)) {
                is Result.ResultError -> {
                    // Error handled silently
                }
                is Result.ResultSuccess -> {
                    customStyleListMutable.value = result.data as List<TranslationStyleModel>
                }
            }
        }
    }

    /**
     * Load official styles
     */
    fun loadOfficialStyles() {
        viewModelScope.launch {
            when (val result = repository.listPrompts(false, true)) {
                is Result.ResultError -> {
                    // Error handled silently
                }
                is Result.ResultSuccess -> {
                    // Each returned style is flagged isOfficial before it is published.
                    val responseList = result.data as List<TranslationStyleModel>
                    for (style in responseList) {
                        style.isOfficial = true
                    }
                    styleListMutable.value = responseList
                }
            }
        }
    }

    /**
     * Save glossary configuration
     */
    fun saveGlossaryConfig(
        commonDict: String?,
        customDict: String?,
        glossaryApi: String?,
        userId: String?
    ) {
        try {
            // Both dictionary keys are always present, each holding a list of one name or an empty
            // list, so dict_name is always added below. Example: commonDict "a" with customDict
            // null gives common_dict ["a"] and custom_dict [].
            val dictNameParams = HashMap<String, Any>()
            if (commonDict != null) {
                dictNameParams["common_dict"] = listOf(commonDict)
            } else {
                dictNameParams["common_dict"] = ArrayList<Any>()
            }
            if (customDict != null) {
                dictNameParams["custom_dict"] = listOf(customDict)
            } else {
                dictNameParams["custom_dict"] = ArrayList<Any>()
            }

            val optionParams = HashMap<String, Any>()
            // user_id and url are added only when they are non-null.
            if (userId != null) {
                optionParams["user_id"] = userId
            }
            if (glossaryApi != null) {
                optionParams["url"] = glossaryApi
            }
            if (!dictNameParams.isEmpty()) {
                optionParams["dict_name"] = dictNameParams
            }
            // The update runs without waiting, and its result is ignored.
            viewModelScope.launch { repository.updateDict(optionParams) }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    // ==================== Configuration Confirmation ====================

    /**
     * Reset shortcut selection
     */
    fun resetShortcutSelection() {
        // Clears every flag and republishes a copy; an unloaded list is published as an empty
        // list.
        for (loop in 0 until (shortcutListMutable.value?.size ?: 0)) {
            shortcutListMutable.value?.get(loop)?.isSelected = false
        }
        shortcutListMutable.value = shortcutListMutable.value?.toMutableList() ?: ArrayList()
    }

    /**
     * Returns true if style config changed
     */
    fun confirmStyle(isTextMode: Boolean, api: String?, ): Boolean {
        // Returns whether the style setting changed; the model and glossaries are written in every
        // branch but do not affect the result.
        try {
            var configChanged = false
            if (isPrimaryMode) {
                // Primary mode writes the model and both glossaries into the session's selected
                // fields and then sets isEnabled, which setStyleAndRestoreGlossaries checks.
                AppSession.instance.selectedAiModel = selectedModel
                AppSession.instance.selectedWebGlossary = privateGlossaryMutable.value
                AppSession.instance.selectedTextGlossary = selectedGlossaryMutable.value
                // In primary mode any non-null selection counts as a change, even when it matches
                // the saved style; clearing counts only when a style was saved.
                if (selectedStyleMutable.value != null) {
                    AppSession.instance.selectedStyle = selectedStyleMutable.value
                    configChanged = true
                } else if (AppSession.instance.selectedStyle == null) {
                    configChanged = false
                } else {
                    AppSession.instance.selectedStyle = null
                    configChanged = true
                }
                AppSession.instance.isEnabled = true
            } else if (isTextMode) {
                // This branch follows the isTextMode parameter. It writes the web* session fields
                // and then sends the glossary config, using the private glossary's nameRequest and
                // the public glossary's name.
                AppSession.instance.webAiModel = selectedModel
                AppSession.instance.webCommonDict = privateGlossaryMutable.value
                AppSession.instance.webCustomDict = selectedGlossaryMutable.value
                if (selectedStyleMutable.value != null) {
                    if (AppSession.instance.webStyle != null) {
                        // A change means the id differs or no style was saved. Example: saved id
                        // "a" and selected id "a" give false; saved "a" and selected "b" store b
                        // and give true.
                        if (AppSession.instance.webStyle?._id == selectedStyleMutable.value?._id) {
                            configChanged = false
                        } else {
                            AppSession.instance.webStyle = selectedStyleMutable.value
                            configChanged = true
                        }
                    } else {
                        AppSession.instance.webStyle = selectedStyleMutable.value
                        configChanged = true
                    }
                } else if (AppSession.instance.webStyle == null) {
                    configChanged = false
                } else {
                    AppSession.instance.webStyle = null
                    configChanged = true
                }
                saveGlossaryConfig(
                    privateGlossaryMutable.value?.nameRequest,
                    selectedGlossaryMutable.value?.name,
                    api,
                    UserManager.instance.userId
                )
            } else {
                // The remaining branch writes the text* session fields with the same change rules,
                // and sends no glossary config.
                AppSession.instance.textAiModel = selectedModel
                AppSession.instance.textCommonDict = privateGlossaryMutable.value
                AppSession.instance.textCustomDict = selectedGlossaryMutable.value
                if (selectedStyleMutable.value != null) {
                    if (AppSession.instance.textStyle != null) {
                        if (AppSession.instance.textStyle?._id == selectedStyleMutable.value?._id) {
                            configChanged = false
                        } else {
                            AppSession.instance.textStyle = selectedStyleMutable.value
                            configChanged = true
                        }
                    } else {
                        AppSession.instance.textStyle = selectedStyleMutable.value
                        configChanged = true
                    }
                } else if (AppSession.instance.textStyle == null) {
                    configChanged = false
                } else {
                    AppSession.instance.textStyle = null
                    configChanged = true
                }
            }
            try {
                val shortcuts = shortcutListMutable.value
                // The shortcut id is stored according to the constructor flags (this.isTextMode),
                // not the parameter, in the field that loadShortcuts reads. If no shortcut is
                // selected, the stored id stays as it was.
                if (shortcuts != null && shortcuts.isNotEmpty()) {
                    for (loop in 0 until shortcuts.size) {
                        if (shortcuts[loop] != null && shortcuts[loop].isSelected) {
                            val selectedId = shortcuts[loop]._id
                            if (isPrimaryMode) {
                                AppSession.instance.lastLanguage = selectedId
                            } else if (this.isTextMode) {
                                AppSession.instance.sourceText = selectedId
                            } else {
                                AppSession.instance.targetText = selectedId
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.d(e.message)
            }
            return configChanged
        } catch (e: Exception) {
            Logger.e("confirm_style", e.message)
            // Any exception returns false, even if some session fields were already written.
            return false
        }
    }

    // ==================== Private Helpers ====================

    /**
     * Select glossary by name (for public glossaries)
     */
    private fun selectPublicGlossaryByName(glossaryName: String?) {
        // Takes the first userGlossaries entry whose nameRequest matches, and clears the selection
        // when none does.
        for (glossary in GlossaryManager.getInstance().userGlossaries) {
            if (TextUtils.equals(glossaryName, glossary.nameRequest)) {
                selectedGlossaryMutable.value = glossary
                return
            }
        }
        selectedGlossaryMutable.value = null
    }

    /**
     * Select glossary by name (for private glossaries)
     */
    private fun selectPrivateGlossaryByName(glossaryName: String) {
        // Same lookup over commonGlossaries for the private selection, which is cleared when
        // nothing matches.
        for (glossary in GlossaryManager.getInstance().commonGlossaries) {
            if (TextUtils.equals(glossaryName, glossary.nameRequest)) {
                privateGlossaryMutable.value = glossary
                return
            }
        }
        privateGlossaryMutable.value = null
    }

    /**
     * Select default public glossary for text mode
     */
    fun selectDefaultPublicGlossary() {
        // Matches the session's textCustomDict by name rather than nameRequest. Unlike the lookup
        // helpers, it leaves the selection unchanged when nothing matches.
        for (glossary in GlossaryManager.getInstance().userGlossaries) {
            if (TextUtils.equals(
                    AppSession.instance.textCustomDict?.name,
                    glossary.name
                )
            ) {
                selectedGlossaryMutable.value = glossary
                return
            }
        }
    }

    /**
     * Restore selected glossary from settings
     */
    fun restoreSelectedGlossary() {
        // Same as selectDefaultPublicGlossary, but it starts from the session's webCustomDict.
        for (glossary in GlossaryManager.getInstance().userGlossaries) {
            if (TextUtils.equals(
                    AppSession.instance.webCustomDict?.name,
                    glossary.name
                )
            ) {
                selectedGlossaryMutable.value = glossary
                return
            }
        }
    }

    /**
     * Apply the stored style to the current selection
     */
    fun applySelectedStyle(isTextMode: Boolean){
        // Forced selection, so applying a saved style never toggles it off. Primary mode uses the
        // locally stored style, while the parameter picks textStyle or webStyle; a null saved
        // style clears the selection.
        if (isPrimaryMode) {
            selectStyle(selectedStyle, true)
        } else if (isTextMode) {
            selectStyle(AppSession.instance.textStyle, true)
        } else {
            selectStyle(AppSession.instance.webStyle, true)
        }
    }

    /**
     * Set local style and restore glossaries from settings. A tapped style (the default) is
     * selected as tapped; restoreSaved re-selects the saved style instead, as when a window opens.
     */
    @JvmOverloads
    fun setStyleAndRestoreGlossaries(style: TranslationStyleModel?, restoreSaved: Boolean = false) {
        // This must be set before applySelectedStyle runs at the end on a restore, which reads it
        // in primary mode.
        selectedStyle = style

        // Primary mode restores from the session only after confirmStyle has set isEnabled;
        // otherwise it falls through to the text or web branch. Those branches look up only saved
        // dictionaries, so a missing one leaves the current selection as it is.
        if (isPrimaryMode && AppSession.instance.isEnabled) {
            selectPrivateGlossaryByName(AppSession.instance.selectedWebGlossary?.name ?: "")
            selectPublicGlossaryByName(AppSession.instance.selectedTextGlossary?.name ?: "")
        } else if (isTextMode) {
            AppSession.instance.textCommonDict?.let { selectPrivateGlossaryByName(it.name ?: "") }
            AppSession.instance.textCustomDict?.let { selectPublicGlossaryByName(it.name ?: "") }
        } else {
            AppSession.instance.webCommonDict?.let { selectPrivateGlossaryByName(it.name ?: "") }
            AppSession.instance.webCustomDict?.let { selectPublicGlossaryByName(it.name ?: "") }
        }

        // A tapped style uses toggle semantics, so tapping the style that is already selected
        // clears it.
        if (restoreSaved) applySelectedStyle(isTextMode) else selectStyle(style)
    }

}
