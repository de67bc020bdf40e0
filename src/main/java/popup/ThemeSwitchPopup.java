/*
 * Offers a three-choice theme picker (day, night, follow system) built on OptionListPopup, with
 * the entry for the theme currently active in ThemeManager marked as checked. When an option is
 * chosen, ThemeManager is given the new mode and the matching ThemeCallback method runs. The popup
 * list is built once in the constructor and can then be shown with show.
 */
package popup;

import android.content.Context;
import android.view.View;

import com.evvabex.activity.utils.ThemeManager;

import com.evvabex.activity.R;

import java.util.List;

import kotlin.jvm.functions.Function1;

import kotlin.Unit;

import kotlin.collections.CollectionsKt;

import app.core.AppInitializer;

public final class ThemeSwitchPopup {
    public interface ThemeCallback {
        void onDark();
        void onLight();
        void onSystem();
    }

    private final Context context;
    private final ThemeCallback callback;
    private final OptionListPopup optionPopup;

    public ThemeSwitchPopup(Context activity, ThemeCallback callback) {
        this.context = activity;
        this.callback = callback;
        // The current mode is read once, so the checked flags reflect the theme at construction
        // time, not at show time.
        ThemeManager.ThemeMode current = ThemeManager.Companion.getInstance(activity).getThemeMode();

        String dayLabel = activity.getString(R.string.facade_pattern_day);
        OptionListPopup.Option dayOption = new OptionListPopup.Option(dayLabel, current == ThemeManager.ThemeMode.LIGHT);

        String nightLabel = activity.getString(R.string.facade_pattern_night);
        OptionListPopup.Option nightOption = new OptionListPopup.Option(nightLabel, current == ThemeManager.ThemeMode.DARK);

        String systemLabel = activity.getString(R.string.follow_system);
        OptionListPopup.Option systemOption = new OptionListPopup.Option(systemLabel, current == ThemeManager.ThemeMode.SYSTEM);

        List options = CollectionsKt.listOf(dayOption, nightOption, systemOption);
        // The raw Function1 receives an Object that is cast to Integer and unboxed. Any other
        // argument type fails the cast.
        Function1 selectCallback = given -> onOptionSelected((Integer) given);
        this.optionPopup = new OptionListPopup(activity, options, selectCallback);
    }

    // The index follows the option order: day, night, follow system
    private Unit onOptionSelected(int index) {
        if (index != 0) {
            if (index != 1) {
                if (index == 2) {
                    ThemeManager.Companion.getInstance(context).setThemeMode(ThemeManager.ThemeMode.SYSTEM);
                    // Unlike day and night, choosing follow system leaves
                    // AppInitializer.themeChosenManually as it was. An index outside 0 to 2
                    // changes nothing and calls no callback.
                    callback.onSystem();
                }
            } else {
                AppInitializer.themeChosenManually = true;
                ThemeManager.Companion.getInstance(context).setThemeMode(ThemeManager.ThemeMode.DARK);
                callback.onDark();
            }
        } else {
            AppInitializer.themeChosenManually = true;
            ThemeManager.Companion.getInstance(context).setThemeMode(ThemeManager.ThemeMode.LIGHT);
            callback.onLight();
        }
        return Unit.INSTANCE;
    }

    public final void show(View locationView) {
        // Both offsets are 0, so placement relative to locationView is left entirely to
        // OptionListPopup.
        this.optionPopup.show(locationView, 0, 0);
    }
}
