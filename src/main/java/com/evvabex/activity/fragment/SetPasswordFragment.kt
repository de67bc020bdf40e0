/*
 * Collects a new password twice and submits it either as a reset, when an account argument was
 * supplied, or as a set call that carries an externally supplied old password. newInstance packs
 * the optional arguments into a Bundle, onCreate copies them into fields, and onCreateView builds
 * the labels, wires the listeners and observes the view model's resetPasswordData. The submit
 * button starts disabled and the text watchers enable it only while both inputs have content. A
 * matching pair is sent to the view model, and a true result swaps the input layout for the
 * success layout and notifies the registered listener.
 */
package com.evvabex.activity.fragment

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.translate.LoginWindowViewModel
import com.evvabex.activity.R
import com.evvabex.activity.utils.KeyboardUtils
import com.evvabex.activity.utils.StringUtils
import com.evvabex.activity.utils.UserManager
import com.evvabex.activity.view.CustomEditText
import androidx.core.content.ContextCompat

class SetPasswordFragment : Fragment() {
    /**
     * Filled only through setOldPassword and passed to setPassword in the non-reset path; it stays
     * null if setOldPassword is never called.
     */
    private var  oldPassword: String? = null

    /**
     * A non-null account selects reset mode, both for the titles in setupTitles and for the submit
     * action.
     */
    private var account: String? = null
    private var phone: String? = null
    private var email: String? = null
    /**
     * verifyId and verifyToken are passed unchanged to resetPassword together with phone and
     * email.
     */
    private var verifyId: String? = null
    private var verifyToken: String? = null

    /**
     * Created in onCreateView from the context, so it cannot be used before the view has been
     * built.
     */
    private lateinit var loginWindowViewModel: LoginWindowViewModel
    private var onSetPasswordListener: OnSetPasswordListener? = null


    private lateinit var rootView: View

    companion object {
        /**
         * Null parameters are left out of the bundle, so the matching getString calls in onCreate
         * return null; the key strings here must match the ones read there.
         */
        fun newInstance(
            account: String? = null,
            phone: String? = null,
            email: String? = null,
            verifyId: String? = null,
            verifyToken: String? = null
        ): SetPasswordFragment {
            val fragment = SetPasswordFragment()
            val bundle = Bundle()

            account?.let { bundle.putString("arg_account", it) }
            phone?.let { bundle.putString("arg_phone", it) }
            email?.let { bundle.putString("arg_email", it) }
            verifyId?.let { bundle.putString("arg_verify_id", it) }
            verifyToken?.let { bundle.putString("arg_verify_token", it) }

            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reading the arguments in onCreate fills the fields before onCreateView calls
        // setupTitles, which depends on account.
        arguments?.let { args ->
            account = args.getString("arg_account")
            phone = args.getString("arg_phone")
            email = args.getString("arg_email")
            verifyId = args.getString("arg_verify_id")
            verifyToken = args.getString("arg_verify_token")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootView = inflater.inflate(R.layout.fragment_set_password, container, false)
        // context!! throws if the fragment is not attached when the view is created.
        loginWindowViewModel = LoginWindowViewModel(context!!)
        setupTitles(rootView)
        setupListeners()
        // The button starts disabled; only the two text watchers in setupListeners change its
        // state.
        rootView.findViewById<Button>(R.id.set_password_button)!!.isEnabled = false
        // Only a true value changes the screen; false leaves the input form as it is.
        loginWindowViewModel.resetPasswordData.observe(this) { showSuccess(it) }


        return rootView
    }

    /**
     * Shows the input layout and hides the success layout, then builds the titles. For example,
     * with account "a@b" the title is "<title1> a@b <update_login_password>".
     */
    private fun setupTitles(rootView: View) {
        rootView.findViewById<LinearLayout>(R.id.phone_input_layout)!!.visibility = View.VISIBLE
        rootView.findViewById<LinearLayout>(R.id.success_layout)!!.visibility = View.GONE

        // The fallback comes from the stored profile only when account is null: the phone number,
        // or the email if the phone is blank. With an account present it is "" and is never
        // displayed, because the elvis expressions below pick account.
        val phoneOrEmail: String = if (account == null) {
            if(StringUtils.isBlank( UserManager.getInstance().userInfo.phone_num)){
                UserManager.getInstance().userInfo.email
            }else{
                UserManager.getInstance().userInfo.phone_num
            }
        } else {
            ""
        }

        if (account != null) {
            // 重置密码
            rootView.findViewById<Button>(R.id.back_button)!!.text =  getString(R.string.back_login)
            rootView.findViewById<ImageView>(R.id.success_password_image)!!.visibility = View.GONE
            rootView.findViewById<TextView>(R.id.set_password_title)!!.text = getString(R.string.update_login_password)
            rootView.findViewById<TextView>(R.id.set_password_title)!!.text = "${getString(R.string.set_password_title1)} ${account ?: phoneOrEmail} ${getString(R.string.update_login_password) }"
        } else {
            rootView.findViewById<TextView>(R.id.set_password_title)!!.text = "${getString(R.string.set_password_title1)} ${account ?: phoneOrEmail} ${getString(R.string.set_password_title2)}"
        }
        // The success text is built the same way in both modes, so it names the account or the
        // profile phone or email.
        rootView.findViewById<TextView>(R.id.success_password_title)!!.text = "${getString(R.string.set_password_success1)} ${account ?: phoneOrEmail} ${getString(R.string.set_password_success2)}"

    }

    /**
     * Hides the keyboard before hiding the input layout that holds the focused field, then shows
     * the success layout and calls the listener.
     */
    private fun showSuccess(success: Boolean) {
        if (success) {
            KeyboardUtils.hideKeyboard(rootView.findViewById(R.id.phone_input_layout))
            rootView.findViewById<LinearLayout>(R.id.phone_input_layout)!!.visibility = View.GONE
            rootView.findViewById<LinearLayout>(R.id.success_layout)!!.visibility = View.VISIBLE
            onSetPasswordListener?.onPasswordSet()
        }
    }

    private fun setupListeners() {
        // The context is cast to Activity and finished, which closes the whole screen rather than
        // just this fragment.
        rootView.findViewById<Button>(R.id.back_button)!!.setOnClickListener {
            (context as Activity).finish()
        }

        rootView.findViewById<Button>(R.id.set_password_button)!!.setOnClickListener {
            // Compares the raw texts without trimming, although the watchers trim when enabling.
            // For example, "abc " against "abc" does not match and shows the mismatch toast.
            if (rootView.findViewById<CustomEditText>(R.id.password_input)!!.getEditText().toString() == rootView.findViewById<CustomEditText>(R.id.again_password_input)!!.getEditText().toString()) {
                // 重置密码
                if (account != null) {
                    loginWindowViewModel.resetPassword(rootView.findViewById<CustomEditText>(R.id.password_input)!!.getEditText().toString(), phone, email, verifyId, verifyToken)
                } else {
                    loginWindowViewModel.setPassword(rootView.findViewById<CustomEditText>(R.id.password_input)!!.getEditText().toString(),oldPassword)
                }
            } else {
                // The toast is shown only while a context exists.
                if (context != null) {
                    Toast.makeText(context, context!!.getString(R.string.password_inputs_inconsistent), Toast.LENGTH_SHORT).show()
                }
            }
        }

        // Each field has its own watcher so that the button state is recalculated whenever either
        // input changes, always checking both fields.
        rootView.findViewById<CustomEditText>(R.id.password_input)!!.setTextWatcherListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // trim { it <= ' ' } strips spaces and control characters, so an input of "   "
                // counts as empty and keeps the button disabled.
                val inputText = s.toString().trim { it <= ' ' }
                if (inputText.isNotEmpty() && rootView.findViewById<CustomEditText>(R.id.again_password_input)!!.getEditText().isNotEmpty()
                ) {
                    rootView.findViewById<Button>(R.id.set_password_button)!!.isEnabled = true
                    rootView.findViewById<Button>(R.id.set_password_button)!!.background = ContextCompat.getDrawable(context!!,R.drawable.green_radius26_but)
                    rootView.findViewById<Button>(R.id.set_password_button)!!.setTextColor(resources.getColor(R.color.white))

                } else {
                    // Disabling also swaps in the grey background and the unable text colour, so
                    // the button's appearance matches its state.
                    rootView.findViewById<Button>(R.id.set_password_button)!!.isEnabled = false
                    rootView.findViewById<Button>(R.id.set_password_button)!!.background = ContextCompat.getDrawable(context!!,R.drawable.garyc4_bg_r26)
                    rootView.findViewById<Button>(R.id.set_password_button)!!.setTextColor(resources.getColor(R.color.bt_unable))
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        // Mirrors the first watcher, with the roles of the two fields swapped.
        rootView.findViewById<CustomEditText>(R.id.again_password_input)!!.setTextWatcherListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val inputText = s.toString().trim { it <= ' ' }
                if (inputText.isNotEmpty() && rootView.findViewById<CustomEditText>(R.id.password_input)!!.getEditText().isNotEmpty()
                ) {
                    rootView.findViewById<Button>(R.id.set_password_button)!!.isEnabled = true
                    rootView.findViewById<Button>(R.id.set_password_button)!!.background = ContextCompat.getDrawable(context!!,R.drawable.green_radius26_but)
                    rootView.findViewById<Button>(R.id.set_password_button)!!.setTextColor(resources.getColor(R.color.white))

                } else {
                    rootView.findViewById<Button>(R.id.set_password_button)!!.isEnabled = false
                    rootView.findViewById<Button>(R.id.set_password_button)!!.background = ContextCompat.getDrawable(context!!,R.drawable.garyc4_bg_r26)
                    rootView.findViewById<Button>(R.id.set_password_button)!!.setTextColor(resources.getColor(R.color.bt_unable))
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        // Tapping anywhere on the success layout closes the host activity.
        rootView.findViewById<LinearLayout>(R.id.success_layout)!!.setOnClickListener {
            (context as Activity).finish()
        }
    }

    /**
     * Called once the view model reports success, after the success layout has been shown.
     */
    interface OnSetPasswordListener {
        fun onPasswordSet()
    }

    /**
     * Must be called before the user submits in non-reset mode, or setPassword receives null.
     */
    fun setOldPassword(oldPassword: String){
        this.oldPassword = oldPassword
    }

    /**
     * The listener is stored without a lifecycle check and is called only from showSuccess.
     */
    fun setOnSetPasswordListener(onSetPasswordListener: OnSetPasswordListener) {
        this.onSetPasswordListener = onSetPasswordListener
    }
}
