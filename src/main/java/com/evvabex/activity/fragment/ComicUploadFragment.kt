/*
 * Shows the comic file picked for translation, lets the user choose the source and target
 * languages and edit the name, and then starts the translation. All state lives in a
 * ComicUploadViewModel taken from the host activity's ViewModelProvider, so other screens of that
 * activity share it. The fragment observes its LiveData to redraw views, and sends user actions
 * back through updateLanguages, setImageName and submitTranslate. Language choices are written to
 * the LanguageManager singleton first, and updateLanguages then refreshes the labels. In
 * onViewCreated, views must be bound before observers and listeners are set up, because both use
 * the lateinit view fields.
 */
package com.evvabex.activity.fragment

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.bytedance.applog.tracker.Tracker
import com.evvabex.activity.R
import com.evvabex.activity.model.CLanguage
import com.evvabex.activity.utils.KeyboardUtils2
import com.evvabex.activity.utils.LanguageManager
import com.evvabex.activity.utils.ToastUtils
import com.evvabex.activity.utils.UserManager
import com.evvabex.activity.view.DrawableTextView
import app.translate.ComicUploadViewModel
import popup.LanguageDirectionPopup
import java.text.SimpleDateFormat
import java.util.Date

/**
 * 漫画翻译上传 Fragment
 *
 * 职责：纯 UI 控制，业务逻辑委托给 {@link ComicUploadViewModel}
 *
 */
class ComicUploadFragment : Fragment(R.layout.fragment_comic_upload) {

    // region 成员变量 - ViewModel
    private lateinit var viewModel: ComicUploadViewModel
    // endregion

    // region 成员变量 - Views
    // 首次文字变化不做裁剪与长度校验
    private var ignoreTextChange = true

    private lateinit var uploadIcon: ImageView
    private lateinit var uploadComicName: TextView
    private lateinit var uploadComicSize: TextView
    private lateinit var comicSourceLanguage: DrawableTextView
    private lateinit var comicTargetLanguage: DrawableTextView
    private lateinit var comicNameInput: EditText
    private lateinit var translateButton: TextView
    private lateinit var translateButtonLayout: LinearLayout
    private lateinit var comicLanguageSwitch: ImageView
    private lateinit var comicUploadIcon: ImageView
    private lateinit var uploadComicTip: TextView
    private lateinit var comicReminderTip: DrawableTextView
    private lateinit var uploadComicContent: LinearLayout
    private lateinit var uploadComicMask: View
    /**
     * Holds the icon rotation that runs only in the UPLOADING state, and is null otherwise. It is
     * cancelled on WAIT and in onDestroyView so it never keeps animating a view that is gone.
     */
    private var uploadAnimator: ObjectAnimator? = null
    // endregion

    companion object {
        /**
         * Takes no arguments, so there is no Bundle to restore; all state comes from the shared
         * ViewModel.
         */
        fun newInstance(): ComicUploadFragment {
            return ComicUploadFragment()
        }

    }

    // region 图标更新
    /**
     * 根据文件类型更新上传图标
     */
    private fun updateUploadIcon(fileType: String?) {
        // A null type, or any type without a branch below such as "rar", leaves the icon that is
        // already shown.
        if (fileType == null) return
        when (fileType) {
            "pdf" -> uploadIcon.setImageResource(R.drawable.comic_upload_pdf)
            "image" -> uploadIcon.setImageResource(R.drawable.comic_upload_image)
            "cbz", "zip" -> uploadIcon.setImageResource(R.drawable.comic_upload_zip)
        }
    }
    // endregion

    // region 语言选择
    /**
     * 显示语言选择弹窗
     */
    private fun showLanguagePicker(isSource: Boolean) {
        val activity = context as Activity
        // The listener saves both languages together and then asks the ViewModel to republish the
        // label texts, which reach the views through observeViewModel.
        val popup = LanguageDirectionPopup(activity, object : LanguageDirectionPopup.LanguageSelectListener {
            override fun onConfirm(source: CLanguage, target: CLanguage) {
                LanguageManager.getInstance().setComicLanguage(source, target)
                viewModel.updateLanguages()
            }
        })
        val languageManager = LanguageManager.getInstance()
        // The popup gets the current pair and whether the source side was tapped, so it knows
        // which side is being edited.
        popup.show(languageManager.getComicLanguage1(), languageManager.getComicLanguage2(), isSource)
    }
    // endregion

    // region 配额弹窗
    /**
     * 显示配额提示弹窗
     */
    private fun showRemainQuotaDialog() {
        // Without user info there are no quota numbers, so no dialog opens.
        if (UserManager.getInstance().userInfo == null) return
        val dialog = LayoutInflater.from(context).inflate(R.layout.dialog_comic_remain,null)
        val vipQuota = dialog.findViewById<DrawableTextView>(R.id.vip_quota)
        val freeQuota = dialog.findViewById<DrawableTextView>(R.id.free_quota)
        val updateTime = dialog.findViewById<TextView>(R.id.update_time_tv)
        val know = dialog.findViewById<TextView>(R.id.tv_i_know)

        var contentStr = getString(R.string.comic_reminder_tip_2)
        // Each count is turned into a string by concatenation before it fills the resource's
        // placeholder.
        contentStr = String.format(contentStr, "" + UserManager.getInstance().userInfo.comicTranslateVip)
        vipQuota.text = contentStr

        contentStr = getString(R.string.comic_reminder_tip_3)
        contentStr = String.format(contentStr, "" + UserManager.getInstance().userInfo.comicTranslateFree)
        freeQuota.text = contentStr

        val timestamp = UserManager.getInstance().userInfo.quota_update_time
        if (timestamp != null) {
            // The stored time is in seconds and Date expects milliseconds, so it is multiplied by
            // 1000. When the time is null, the text in the layout is left as it is.
            val date = Date(timestamp * 1000)
            val format = SimpleDateFormat("yyyy.MM.dd")
            contentStr = getString(R.string.comic_reminder_tip_4)
            contentStr = java.lang.String.format(contentStr, "" + format.format(date))
            updateTime.text = contentStr
        }

        // Not cancelable, so back and outside taps are ignored; only the button wired below closes
        // it.
        val dialogFragment = AlertDialog.Builder(context)
            .setView(dialog)
            .setCancelable(false)
            .create()

        know.setOnClickListener {
            Tracker.onClick(it)
            dialogFragment.dismiss()
        }

        // Replaces the default window background with the comic_mask color.
        dialogFragment.window?.setBackgroundDrawable(resources.getDrawable(R.color.comic_mask))

        dialogFragment.show()
    }
    // endregion

    // region findViewById
    /**
     * 查找所有 View
     */
    private fun bindViews(view: View) {
        // Must run before any other method in this class, because every field assigned here is
        // lateinit and throws if read unset.
        uploadIcon = view.findViewById(R.id.upload_icon)
        uploadComicName = view.findViewById(R.id.upload_comic_name)
        uploadComicSize = view.findViewById(R.id.upload_comic_size)
        comicSourceLanguage = view.findViewById(R.id.comic_source_language)
        comicTargetLanguage = view.findViewById(R.id.comic_target_language)
        comicNameInput = view.findViewById(R.id.comic_name_input)
        translateButton = view.findViewById(R.id.translate_button)
        uploadComicTip = view.findViewById(R.id.upload_comic_tip)
        comicReminderTip = view.findViewById(R.id.comic_reminder_tip)
        uploadComicContent = view.findViewById(R.id.upload_comic_content)
        uploadComicMask = view.findViewById(R.id.upload_comic_mask)
        comicUploadIcon = view.findViewById(R.id.comic_upload_icon)
        translateButtonLayout = view.findViewById(R.id.translate_button_layout)
        comicLanguageSwitch = view.findViewById(R.id.comic_language_switch)
    }
    // endregion

    // region 事件处理
    /**
     * 提交翻译
     */
    private fun submitTranslate() {
        // Does nothing when the fragment is no longer attached.
        val ctx = context ?: return
        // The keyboard is hidden before the ViewModel starts work, so it does not stay over the
        // upload state.
        KeyboardUtils2.hideKeyboard(comicNameInput)
        viewModel.submitTranslate(ctx)
    }
    // endregion

    // region 事件监听器
    /**
     * 设置所有事件监听器
     */
    private fun setListeners() {
        // 源语言点击
        comicSourceLanguage.setOnClickListener { onSourceLanguageClick(it) }

        // 目标语言点击
        comicTargetLanguage.setOnClickListener { onTargetLanguageClick(it) }

        // 语言交换
        comicLanguageSwitch.setOnClickListener { onSwapLanguageClick(it) }

        // 配额提示
        comicReminderTip.setOnClickListener { onReminderTipClick(it) }

        // 输入框文字变化
        comicNameInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // The first call only clears ignoreTextChange and stores the text as it is. Later
            // calls first return when the text already equals the ViewModel's name, which ends the
            // loop caused by observers writing that name back. They then trim spaces and cut the
            // text to 20 characters. Editing the Editable here calls this watcher again, and that
            // nested call stores the edited text.
            override fun afterTextChanged(s: Editable?) {
                if (!ignoreTextChange) {
                    val input = s.toString()
                    val trimmed = input.trim()
                    // The early return below also skips setImageName, so a value that is already
                    // stored is never sent again.
                    val currentValue = viewModel.imageNameLiveData.value as String?
                    if (TextUtils.equals(input, currentValue)) return

                    if (input != trimmed) {
                        s?.clear()
                        s?.append(trimmed)
                    }
                    // For example, 25 characters become characters 0 to 19 (20 in all) and a toast
                    // is shown; exactly 20 passes with no toast.
                    if (s != null && s.length > 20) {
                        s.delete(20, s.length)
                        ToastUtils.showLongToast(context, getString(R.string.comic_file_limit))
                    }
                }
                ignoreTextChange = false
                // Every change that does not return early, the first one included, is sent to the
                // ViewModel, and null is sent as "".
                viewModel.setImageName(s?.toString() ?: "")
            }
        })

        // 翻译按钮
        translateButtonLayout.setOnClickListener { onTranslateButtonClick(it) }

        // 遮罩
        uploadComicMask.setOnClickListener { onMaskClick(it) }
    }

    // region 事件处理方法
    private fun onSourceLanguageClick(view: View) {
        Tracker.onClick(view)
        showLanguagePicker(true)
    }

    private fun onTargetLanguageClick(view: View) {
        Tracker.onClick(view)
        showLanguagePicker(false)
    }

    private fun onSwapLanguageClick(view: View) {
        Tracker.onClick(view)
        val lm = LanguageManager.getInstance()
        // The two languages trade places, so language 2 becomes language 1 and language 1 becomes
        // language 2.
        lm.setComicLanguage(lm.getComicLanguage2(), lm.getComicLanguage1())
        viewModel.updateLanguages()
    }

    private fun onReminderTipClick(view: View) {
        Tracker.onClick(view)
        showRemainQuotaDialog()
    }

    private fun onTranslateButtonClick(view: View) {
        Tracker.onClick(view)
        submitTranslate()
    }

    /**
     * Having a click listener makes the mask consume taps, so while it is shown during uploading,
     * the views under it get no clicks.
     */
    private fun onMaskClick(view: View) {
        Tracker.onClick(view)
    }
    // endregion
    // endregion

    // region 观察者
    /**
     * 设置所有观察者
     */
    private fun observeViewModel() {
        // Each observer is bound to viewLifecycleOwner, so it stops when the view is destroyed.
        // Each one is wrapped in FunctionObserver and casts the value to the type its setter
        // expects.
        viewModel.sourceLanguageLiveData.observe(viewLifecycleOwner, FunctionObserver { value: Any? -> setSourceLanguageText(value as String?) })
        viewModel.targetLanguageLiveData.observe(viewLifecycleOwner, FunctionObserver { value: Any? -> setTargetLanguageText(value as String?) })
        // The name is only written back when it differs from the field, while imageInfoLiveData
        // below always replaces the text and uses an empty string for null.
        viewModel.imageNameLiveData.observe(viewLifecycleOwner, FunctionObserver { value: Any? -> setNameInputIfChanged(value as String?) })
        viewModel.progressLiveData.observe(viewLifecycleOwner, FunctionObserver { value: Any? -> setTranslateProgress(value as Int?) })
        viewModel.submitEnabledLiveData.observe(viewLifecycleOwner, FunctionObserver { value: Any? -> setTranslateEnabled(value as Boolean) })
        viewModel.statusLiveData.observe(viewLifecycleOwner, FunctionObserver { value: Any? -> updateUploadState(value as ComicUploadViewModel.UploadState?) })
        viewModel.fileInfoLiveData.observe(viewLifecycleOwner, FunctionObserver { value: Any? -> setComicName(value as String?) })
        viewModel.imageInfoLiveData.observe(viewLifecycleOwner, FunctionObserver { value: Any? -> setNameInputText(value as String?) })
        viewModel.fileSizeLiveData.observe(viewLifecycleOwner, FunctionObserver { value: Any? -> setUploadSizeText(value as String?) }) // 更新文件大小
        viewModel.fileTypeLiveData.observe(viewLifecycleOwner, FunctionObserver { value: Any? -> updateUploadIcon(value as String?) }) // 更新文件类型
    }
    // endregion

    // region 视图更新辅助方法
    private fun setSourceLanguageText(name: String?) {
        if (name != null) {
            comicSourceLanguage.setText(name)
        }
    }

    private fun setTargetLanguageText(name: String?) {
        if (name != null) {
            comicTargetLanguage.setText(name)
        }
    }

    private fun setNameInputIfChanged(name: String?) {
        if (name != null) {
            val input = comicNameInput.text.toString()
            // Calling setText only on a real difference keeps the cursor in place and avoids
            // another watcher round.
            if (input != name) {
                comicNameInput.setText(name)
            }
        }
    }

    private fun setTranslateProgress(progress: Int?) {
        // The progress fills the resource's placeholder, and the result is parsed as HTML, so the
        // resource may style the number.
        val html = String.format(getString(R.string.translate_in_progress), "" + progress)
        translateButton.text = Html.fromHtml(html)
    }

    private fun setTranslateEnabled(enabled: Boolean) {
        // Only clickability changes here; the button's look is set by updateUploadState.
        translateButtonLayout.isClickable = enabled
    }

    /**
     * In WAIT, the reminder gets comicTranslate first and the sum of the VIP and free counts
     * second (VIP 3 plus free 2 gives "5"). The content is restored to full alpha, the mask is
     * hidden and the animator is stopped. UPLOADING dims the content to 0.4, shows the mask and
     * the spinning icon, and switches to the dark button. A null state or any other state leaves
     * the views unchanged.
     */
    private fun updateUploadState(state: ComicUploadViewModel.UploadState?) {
        when (state) {
                    ComicUploadViewModel.UploadState.WAIT -> {
            uploadComicTip.visibility = View.GONE
            comicReminderTip.visibility = View.VISIBLE
            val userInfo = UserManager.getInstance().userInfo
            if (userInfo != null) {
                val content = String.format(getString(R.string.comic_reminder_tip),
                    "" + userInfo.comicTranslate,
                    "" + (userInfo.comicTranslateVip + userInfo.comicTranslateFree))
                            comicReminderTip.text = Html.fromHtml(content)
            }

            uploadComicContent.setAlpha(1.0f)
            uploadComicMask.visibility = View.GONE
            translateButtonLayout.setBackgroundResource(R.drawable.green_radius24_but)
            comicUploadIcon.visibility = View.GONE
            uploadAnimator?.cancel()
            uploadAnimator = null
        }
        ComicUploadViewModel.UploadState.UPLOADING -> {
            uploadComicTip.visibility = View.VISIBLE
            uploadComicContent.setAlpha(0.4f)
            uploadComicMask.visibility = View.VISIBLE
            comicReminderTip.visibility = View.GONE
            translateButtonLayout.setBackgroundResource(R.drawable.green_dark_radius24_but)
            comicUploadIcon.visibility = View.VISIBLE

                    // Cancelling the previous animator first keeps a single rotation running when
                    // UPLOADING arrives twice. Each turn goes from 0 to 360 degrees in 1000 ms and
                    // repeats without end.
                    uploadAnimator?.cancel()
                    val animator = ObjectAnimator.ofFloat(comicUploadIcon, "rotation", 0.0f, 360.0f)
                    animator.duration = 1000L
                    animator.repeatCount = ValueAnimator.INFINITE
                    animator.start()
                    uploadAnimator = animator
            }
            else -> {}
        }
    }

    private fun setComicName(fileInfo: String?) {
        // The file info is shown as HTML, and null shows as empty.
        uploadComicName.text = Html.fromHtml(fileInfo?:"")
    }

    private fun setNameInputText(imageInfo: String?) {
        comicNameInput.setText(imageInfo ?: "")
    }

    private fun setUploadSizeText(fileSize: String?) {
        uploadComicSize.text = fileSize  ?: ""
    }
    // endregion

    // region 生命周期方法
    /**
     * Fragment 生命周期方法 - onViewCreated
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The ViewModel is tied to the activity, so it keeps its upload state while this view is
        // destroyed and created again.
        super.onViewCreated(view, savedInstanceState)

        // 获取 ViewModel 实例
        viewModel = ViewModelProvider(requireActivity()).get(ComicUploadViewModel::class.java)

        // 初始化各个模块
        bindViews(view)           // View 绑定
        // Observers are set before listeners, so the first name text from imageInfoLiveData meets
        // a watcher that still has ignoreTextChange set.
        observeViewModel()        // ViewModel 观察
        setListeners()            // 事件监听

        // 初始化语言显示
        viewModel.updateLanguages()
    }
    // endregion

    override fun onPause() {
        // Each lifecycle and visibility callback below reports to Tracker before calling the
        // superclass.
        Tracker.onPause(this)
        super.onPause()
    }

    override fun onDestroyView() {
        // The fragment instance can outlive its view, so the rotation on the old icon is stopped
        // here.
        uploadAnimator?.cancel()
        uploadAnimator = null
        super.onDestroyView()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        Tracker.setUserVisibleHint(this, isVisibleToUser)
        super.setUserVisibleHint(isVisibleToUser)
    }

    override fun onResume() {
        Tracker.onResume(this)
        super.onResume()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        Tracker.onHiddenChanged(this, hidden)
        super.onHiddenChanged(hidden)
    }

}
