/*
 * Shows a full-screen country chooser over an activity. A search field requests filtered lists
 * from CountryListViewModel, and tapping a row hands the Country to the caller's listener and
 * closes the popup. The class is its own LifecycleOwner, so the view model's country stream is
 * observed only while the popup is shown: showPopup moves the registry to STARTED and dismissal
 * drives it to DESTROYED. Each delivered list is copied into the one ArrayList shared with the
 * adapter. Construct it, then call showPopup.
 */
package popup;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.model.Country;

import app.adapter.CountryAdapter;
import app.translate.CountryListViewModel;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

/**
 * The lifecycle this class reports is driven by hand from showPopup and the dismiss listener, not
 * tied to the hosting activity's lifecycle.
 */
public  final class CountryPickerPopup implements LifecycleOwner {

    private final PopupWindow popupWindow;
    private final Activity activity;
    private final View contentView;
    private final String countryCode;
    private OnCountrySelectedListener listener;
    private final LifecycleRegistry lifecycleRegistry;
    /**
     * Created once and handed to CountryAdapter. updateCountries refills this same instance rather
     * than assigning a new list, so the field and the object given to the adapter stay one list.
     */
    private ArrayList countries;
    private final CountryListViewModel viewModel;

    public CountryPickerPopup(Activity activity, String countryCode, OnCountrySelectedListener listener) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(countryCode, "code");
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.activity = activity;
        this.countryCode = countryCode;
        this.listener = listener;
        this.lifecycleRegistry = new LifecycleRegistry(this);
        this.countries = new ArrayList();
        this.viewModel = new CountryListViewModel(activity);
        // Inflated with a null parent because the PopupWindow, not an existing view hierarchy,
        // holds the root and supplies its size below.
        View contentView = LayoutInflater.from(this.activity).inflate(R.layout.select_country_popwindow, null);
        Intrinsics.checkNotNullExpressionValue(contentView, "inflate(...)");
        this.contentView = contentView;
        // The popup covers the whole window.
        this.popupWindow = new PopupWindow(this.contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.popupWindow.setOutsideTouchable(true);
        this.popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // Focusable lets the search EditText inside the popup take keyboard input.
        this.popupWindow.setFocusable(true);
        ((ImageButton) this.contentView.findViewById(R.id.backbutton)).setOnClickListener(view -> onBackClick(this, view));
        this.popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Dismissal by the back button, a row tap or any other path lands here. DESTROYED
                // ends lifecycle-bound observation, including the country observer registered at
                // the end of the constructor.
                getLifecycleRegistry(CountryPickerPopup.this).setCurrentState(Lifecycle.State.DESTROYED);
            }
        });
        ((EditText) this.contentView.findViewById(R.id.editText)).setOnFocusChangeListener((view, hasFocus) -> onEditFocusChanged(this, view, hasFocus));
        ((EditText) this.contentView.findViewById(R.id.editText)).addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                Intrinsics.checkNotNullParameter(s, "s");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Intrinsics.checkNotNullParameter(s, "s");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Intrinsics.checkNotNullParameter(s, "s");
                // Trim leading and trailing whitespace to decide whether the clear button shows
                CharSequence text = s.toString();
                // This strips chars <= ' ' from both ends, as Kotlin trim does. For example, "  fr
                // " becomes "fr". An input that is only whitespace ends up with trimStart > length
                // and gives an empty string, so the clear button is hidden.
                int length = text.length() - 1;
                int trimStart = 0;
                boolean trimStartFound = false;
                while (trimStart <= length) {
                    boolean atWhitespace = text.charAt(!trimStartFound ? trimStart : length) <= ' ';
                    if (!trimStartFound) {
                        if (!atWhitespace) {
                            trimStartFound = true;
                        } else {
                            trimStart++;
                        }
                    } else if (!atWhitespace) {
                        break;
                    } else {
                        length--;
                    }
                }
                if (text.subSequence(trimStart, length + 1).toString().length() > 0) {
                    ((ImageView) getContentView(CountryPickerPopup.this).findViewById(R.id.clearButton)).setVisibility(View.VISIBLE);
                } else {
                    ((ImageView) getContentView(CountryPickerPopup.this).findViewById(R.id.clearButton)).setVisibility(View.GONE);
                }
                // The same trimming is repeated for the query, so " de " is loaded as "de". An
                // all-whitespace field passes "" rather than the null used for the initial load.
                CountryListViewModel viewModel = getViewModel(CountryPickerPopup.this);
                // Trimmed text is used as the search query
                CharSequence query = s.toString();
                int queryEnd = query.length() - 1;
                int queryStart = 0;
                boolean queryStartFound = false;
                while (queryStart <= queryEnd) {
                    boolean queryAtWhitespace = query.charAt(!queryStartFound ? queryStart : queryEnd) <= ' ';
                    if (!queryStartFound) {
                        if (!queryAtWhitespace) {
                            queryStartFound = true;
                        } else {
                            queryStart++;
                        }
                    } else if (!queryAtWhitespace) {
                        break;
                    } else {
                        queryEnd--;
                    }
                }
                viewModel.loadCountries(query.subSequence(queryStart, queryEnd + 1).toString());
            }
        });
        ((RecyclerView) this.contentView.findViewById(R.id.country_list)).setAdapter(new CountryAdapter(this.countries, countryCode, new CountryAdapter.CountryListener() {
            @Override
            public void onCountryClick(Country country) {
                // The listener runs before dismiss, so the caller receives the Country while the
                // popup is still showing and its lifecycle is still STARTED.
                getListener().onCountrySelected(country);
                getPopupWindow(CountryPickerPopup.this).dismiss();
            }
        }));
        ((RecyclerView) this.contentView.findViewById(R.id.country_list)).setLayoutManager(new LinearLayoutManager(activity));
        ((ImageView) this.contentView.findViewById(R.id.clearButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting the text to empty fires the TextWatcher above with an empty string,
                // which hides this button and reloads with an empty query.
                Tracker.onClick(view);
                ((EditText) getContentView(CountryPickerPopup.this).findViewById(R.id.editText)).setText("");
            }
        });
        // The initial load uses a null query. Its result reaches updateCountries only after the
        // observer registered next becomes active.
        this.viewModel.loadCountries(null);
        // Observed with this popup as owner, so delivery follows the hand-driven registry rather
        // than the activity's lifecycle.
        this.viewModel.getCountries().observe(this, countryList -> updateCountries(this, (ArrayList) countryList));
    }

    /**
     * Dismissing here triggers the dismiss listener, which moves the lifecycle to DESTROYED.
     */
    private static final void onBackClick(CountryPickerPopup countryPickerPopup, View view) {
        Tracker.onClick(view);
        countryPickerPopup.popupWindow.dismiss();
    }

    /**
     * Swaps the background of the field's container layout: one drawable while focused, another
     * when focus leaves. Tracker is told of the focus change first.
     */
    private static final void onEditFocusChanged(CountryPickerPopup countryPickerPopup, View view, boolean hasFocus) {
        Tracker.onFocusChange(view, hasFocus);
        if (hasFocus) {
            Drawable focusedBackground = countryPickerPopup.activity.getResources().getDrawable(R.drawable.white_bg_outline_r26);
            Intrinsics.checkNotNullExpressionValue(focusedBackground, "getDrawable(...)");
            countryPickerPopup.setEditBackground(focusedBackground);
            return;
        }
        Drawable unfocusedBackground = countryPickerPopup.activity.getResources().getDrawable(R.drawable.gary_bg_r26);
        Intrinsics.checkNotNullExpressionValue(unfocusedBackground, "getDrawable(...)");
        countryPickerPopup.setEditBackground(unfocusedBackground);
    }

    /**
     * Replaces the shared list's contents in place, then forces a full rebind of the list. If no
     * adapter is attached, the rebind is skipped.
     */
    private static final void updateCountries(CountryPickerPopup countryPickerPopup, ArrayList countryList) {
        countryPickerPopup.countries.clear();
        countryPickerPopup.countries.addAll(countryList);
        RecyclerView.Adapter adapter = ((RecyclerView) countryPickerPopup.contentView.findViewById(R.id.country_list)).getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * These static accessors take the instance explicitly. The anonymous listeners in the
     * constructor reach the popup's private state through them.
     */
    public static final View getContentView(CountryPickerPopup countryPickerPopup) {
        return countryPickerPopup.contentView;
    }

    public static final LifecycleRegistry getLifecycleRegistry(CountryPickerPopup countryPickerPopup) {
        return countryPickerPopup.lifecycleRegistry;
    }

    public static final PopupWindow getPopupWindow(CountryPickerPopup countryPickerPopup) {
        return countryPickerPopup.popupWindow;
    }

    public static final CountryListViewModel getViewModel(CountryPickerPopup countryPickerPopup) {
        return countryPickerPopup.viewModel;
    }

    private final void setEditBackground(Drawable drawable) {
        ((LinearLayout) this.contentView.findViewById(R.id.edit_layout)).setBackground(drawable);
    }

    /**
     * Returns the hand-driven registry, so consumers see INITIALIZED until showPopup succeeds,
     * STARTED while the popup is shown and DESTROYED after dismissal.
     */
    @Override
    public Lifecycle getLifecycle() {
        return this.lifecycleRegistry;
    }

    public final OnCountrySelectedListener getListener() {
        return this.listener;
    }

    public final void showPopup() {
        try {
            // The popup sits centred on the decor view at offset zero.
            // Any exception from showing is swallowed, and then the lifecycle stays INITIALIZED,
            // so the country observer never becomes active.
            this.popupWindow.showAtLocation(this.activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            // Stepping through CREATED to STARTED makes started-state observers active, which lets
            // an already loaded list reach updateCountries.
            this.lifecycleRegistry.setCurrentState(Lifecycle.State.CREATED);
            this.lifecycleRegistry.setCurrentState(Lifecycle.State.STARTED);
        } catch (Exception unused) {
        }
    }

    /**
     * Implemented by the caller. It is called once per row tap, just before the popup closes.
     */
    public interface OnCountrySelectedListener {
        void onCountrySelected(Country country);
    }
}
