/*
 * Holds a country list for observers. An empty or null keyword fetches the list from the countries
 * URL and stores it. A non-empty keyword filters the stored list locally. The network callback
 * parses the array chosen by the system language into Country objects, saves them as allCountries
 * and then publishes them. filterCountries always starts from that saved list, so filtering before
 * any successful load publishes an empty list. Results reach observers only through the countries
 * LiveData.
 */
package app.translate;

import android.content.Context;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.network.JsonUtils;
import app.network.RawApiClient;

import com.evvabex.activity.common.AppConstant;
import com.evvabex.activity.model.Country;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.UrlManager;
import com.evvabex.activity.utils.UserManager;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.text.StringsKt;

/** Country list ViewModel. Loads the country list and filters it by keyword. */
public final class CountryListViewModel extends ViewModel {
    /**
     * Used to resolve the user id and to read the system language inside the network callback.
     */
    private Context context;
    /**
     * Both writers use setValue, which LiveData allows only on the main thread.
     */
    private final MutableLiveData<ArrayList<Country>> mutableCountries;
    /**
     * Read-only view of mutableCountries handed to observers.
     */
    private final LiveData<ArrayList<Country>> countries;
    /**
     * The last full list from the network. It stays null until the first successful load and is
     * the source every filter starts from.
     */
    private ArrayList<Country> allCountries;

    public CountryListViewModel(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        this.mutableCountries = new MutableLiveData<>();
        this.countries = this.mutableCountries;
    }

    /**
     * Static accessor that lets the anonymous callback reach the private context field; the next
     * accessor does the same for mutableCountries.
     */
    public static final Context access$getContext$p(CountryListViewModel $this) {
        return $this.context;
    }

    public static final MutableLiveData access$getMutableCountries$p(CountryListViewModel $this) {
        return $this.mutableCountries;
    }

    // Keeps the loaded countries whose name or zone contains the keyword, ignoring case.
    private final void filterCountries(String keyword) {
        ArrayList<Country> countryList = new ArrayList<>();
        // Filters the last full list loaded from the network, so every keyword starts from all
        // countries; a null list yields an empty result.
        ArrayList<Country> current = this.allCountries;
        Iterator<Country> iterator =
                (current == null ? new ArrayList<Country>() : current).iterator();
        Intrinsics.checkNotNullExpressionValue(iterator, "iterator(...)");

        while (iterator.hasNext()) {
            Country it = iterator.next();
            Intrinsics.checkNotNullExpressionValue(it, "next(...)");
            String name = it.getName();
            Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
            Locale locale = Locale.getDefault();
            Intrinsics.checkNotNullExpressionValue(locale, "getDefault(...)");
            String lowerName = name.toLowerCase(locale);
            Intrinsics.checkNotNullExpressionValue(lowerName, "toLowerCase(...)");
            Locale locale1 = Locale.getDefault();
            Intrinsics.checkNotNullExpressionValue(locale1, "getDefault(...)");
            String lowerKeyword = keyword.toLowerCase(locale1);
            Intrinsics.checkNotNullExpressionValue(lowerKeyword, "toLowerCase(...)");
            // StringsKt.contains with ignoreCase false; case is already folded by the lowercasing.
            if (StringsKt.contains(lowerName, lowerKeyword, false)) {
                countryList.add(it);
            }

            // A second, independent check on the zone, so a keyword can match through either
            // field.
            String zone = it.getZone();
            Intrinsics.checkNotNullExpressionValue(zone, "getZone(...)");
            Locale locale2 = Locale.getDefault();
            Intrinsics.checkNotNullExpressionValue(locale2, "getDefault(...)");
            String lowerZone = zone.toLowerCase(locale2);
            Intrinsics.checkNotNullExpressionValue(lowerZone, "toLowerCase(...)");
            Locale locale3 = Locale.getDefault();
            Intrinsics.checkNotNullExpressionValue(locale3, "getDefault(...)");
            String lowerKeyword2 = keyword.toLowerCase(locale3);
            Intrinsics.checkNotNullExpressionValue(lowerKeyword2, "toLowerCase(...)");
            if (StringsKt.contains(lowerZone, lowerKeyword2, false)) {
                countryList.add(it);
            }
        }

        // Publishes the matches in place of whatever list observers last saw; an unmatched keyword
        // publishes an empty list.
        this.mutableCountries.setValue(countryList);
    }

    public final LiveData<ArrayList<Country>> getCountries() {
        return this.countries;
    }

    /**
     * Example: "fr" filters locally and makes no request, while null or "" fetches the full list
     * again and replaces allCountries.
     */
    public final void loadCountries(String keyword) {
        if (keyword != null && !TextUtils.isEmpty(keyword)) {
            filterCountries(keyword);
            return;
        }
        JSONObject params = new JSONObject();
        String userId = UserManager.getInstance().resolveUserId(this.context);

        try {
            params.put("user_id", userId);
        } catch (JSONException e) {
        }

        // The callback runs later, so observers see the fetched list only after onSuccess
        // completes.
        RawApiClient.getWithCode(
                UrlManager.Companion.getInstance().getCountriesUrl(),
                new RawApiClient.StatusCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        super.onSuccess(result);
                        String language =
                                KeyboardUtils2.getSystemLanguage(
                                        CountryListViewModel.access$getContext$p(
                                                CountryListViewModel.this));
                        Intrinsics.checkNotNullExpressionValue(
                                language, "getSystemLanguage(...)");
                        Locale locale = Locale.getDefault();
                        Intrinsics.checkNotNullExpressionValue(locale, "getDefault(...)");
                        // Candidate key is the system language lowercased with the default locale;
                        // for example, a language of "FR" reads the "fr" array.
                        String index = language.toLowerCase(locale);
                        Intrinsics.checkNotNullExpressionValue(index, "toLowerCase(...)");
                        // When the unmodified system language equals AppConstant.LANG_ZH, the
                        // array is read from the "cn" key instead. The comparison uses the raw
                        // value, not the lowercased one.
                        JSONArray jsonArray = JsonUtils.optArray(result,
                                Intrinsics.areEqual(
                                        KeyboardUtils2.getSystemLanguage(
                                                CountryListViewModel.access$getContext$p(
                                                        CountryListViewModel.this)),
                                        AppConstant.LANG_ZH)
                                        ? "cn" : index);
                        // If optArray returns null, this check throws, so nothing is stored or
                        // published.
                        Intrinsics.checkNotNullExpressionValue(jsonArray, "getJSONArray(...)");
                        ArrayList<Country> countryList = new ArrayList<>();
                        int length = jsonArray.length();

                        for (int i = 0; i < length; i++) {
                            // A non-object element gives null, and the check below throws, which aborts the whole
                            // callback and publishes nothing.
                            JSONObject item = jsonArray.optJSONObject(i);
                            Intrinsics.checkNotNullExpressionValue(item, "getJSONObject(...)");
                            // A new Gson per element maps the object's JSON text onto Country
                            // fields.
                            Object country = new Gson().fromJson(item.toString(), Country.class);
                            Intrinsics.checkNotNullExpressionValue(country, "fromJson(...)");
                            countryList.add((Country) country);
                        }

                        // Stored before publishing because setValue notifies observers
                        // synchronously, so a filter they trigger already sees the new list.
                        CountryListViewModel.this.allCountries = countryList;
                        CountryListViewModel.access$getMutableCountries$p(CountryListViewModel.this)
                                .setValue(countryList);
                    }
                });
    }
}
