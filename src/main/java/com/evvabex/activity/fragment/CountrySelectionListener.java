/*
 * Handles a choice made in the country picker opened from the phone input. It writes the calling
 * code into the fragment through the static setter, then reads it back to display in the phone
 * input.
 */
package com.evvabex.activity.fragment;

import com.evvabex.activity.R;
import com.evvabex.activity.model.Country;
import com.evvabex.activity.view.CustomEditText;

import popup.CountryPickerPopup;

// Stores the picked country's calling code without the "+" and shows it in the phone input.
public final class CountrySelectionListener implements CountryPickerPopup.OnCountrySelectedListener {

    final VerifyAccountFragment fragment;

    CountrySelectionListener(VerifyAccountFragment verifyAccountFragment) {
        this.fragment = verifyAccountFragment;
    }

    @Override
    public void onCountrySelected(Country country) {
        String zone;
        // A null country or a null zone falls back to "86"; a zone such as "+44" becomes "44".
        VerifyAccountFragment.setCountryCode(fragment, (country == null || (zone = country.getZone()) == null) ? "86" : zone.replace("+", ""));
        ((CustomEditText) VerifyAccountFragment.getRootView(this.fragment).findViewById(R.id.phone_input)).setCountryCodeText(VerifyAccountFragment.getCountryCode(fragment));
    }
}
