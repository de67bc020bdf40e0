/*
 * Receives the country chosen in the SMS form and updates the shared code and the SMS phone input.
 */
package com.evvabex.activity.activity

import com.evvabex.activity.model.Country
import popup.CountryPickerPopup

/**
 * 手机验证码登录国家选择监听器
 */
internal class PhoneCountryListener(private val activity: LoginWindowActivity) :
    CountryPickerPopup.OnCountrySelectedListener {
    override fun onCountrySelected(country: Country?) {
        // The plus is stripped, as in PasswordCountryListener. The password input picks the value
        // up on the next switchLoginMode call.
        activity.countryCode = country?.zone?.replace("+", "") ?: "86"
        activity.phoneInput.setCountryCodeText(activity.countryCode)
    }
}
