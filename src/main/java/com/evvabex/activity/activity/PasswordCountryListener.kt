/*
 * Receives the country chosen in the password form, stores it on the activity without the plus
 * sign, and shows it in both phone inputs.
 */
package com.evvabex.activity.activity

import com.evvabex.activity.model.Country
import popup.CountryPickerPopup

/**
 * 密码登录国家选择监听器
 */
internal class PasswordCountryListener(private val activity: LoginWindowActivity) :
    CountryPickerPopup.OnCountrySelectedListener {
    override fun onCountrySelected(country: Country?) {
        // For example, zone "+44" becomes "44". A null country or zone falls back to "86".
        activity.countryCode = country?.zone?.replace("+", "") ?: "86"
        // Update both the main phone input and password phone input
        activity.phoneInput.setCountryCodeText(activity.countryCode)
        activity.passwordPhoneInput.setCountryCodeText(activity.countryCode)
    }
}
