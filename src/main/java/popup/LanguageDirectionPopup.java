/*
 * Lets the user pick a source and a target language for comic translation from a list of supported
 * languages, then reports the pair to a LanguageSelectListener. Two direction buttons show the
 * current pair, and one of them is styled as the active side. Clicks on the list flow through
 * LanguageSelectCallback into selectLanguage, which writes the picked language into the active
 * side. The lazily created list adapter is given the active language code after each change, so
 * its highlight follows the buttons. show must be called to fill in the pair and display the
 * window; the title, the background and a successful confirm each dismiss it.
 */
package popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.model.CLanguage;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.LanguageManager;
import com.evvabex.activity.utils.ScreenUtils;
import com.evvabex.activity.view.ComicTransDirectionButton;

import app.adapter.LanguageAdapter;

import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class LanguageDirectionPopup {
    private final Activity activity;
    private final View contentView;
    private PopupWindow popupWindow;
    private final LanguageSelectListener listener;
    /**
     * Kotlin Lazy whose first getValue builds the adapter through createAdapter; the constructor
     * triggers that when it attaches the adapter to the recycler.
     */
    private final Lazy lazyAdapter;

    public interface LanguageSelectListener {
        void onConfirm(CLanguage source, CLanguage target);
    }

    private static final void onCloseClick(final LanguageDirectionPopup popup, View it) {
        Tracker.onClick(it);
        popup.popupWindow.dismiss();
    }

    /**
     * Acts only while the target button reports isEnabledSelection. It then gives the selected
     * style to the source button and points the list highlight at the source language; otherwise
     * the click changes nothing.
     */
    private static final void onSourceClick(final LanguageDirectionPopup popup, View it) {
        Tracker.onClick(it);
        if (((ComicTransDirectionButton) popup.contentView.findViewById(R.id.target)).isEnabledSelection()) {
            ((ComicTransDirectionButton) popup.contentView.findViewById(R.id.target)).applyStyle(false);
            ((ComicTransDirectionButton) popup.contentView.findViewById(R.id.source)).applyStyle(true);
            LanguageAdapter languageAdapter = popup.getLanguageAdapter();
            CLanguage language = ((ComicTransDirectionButton) popup.contentView.findViewById(R.id.source)).getLanguage();
            Intrinsics.checkNotNull(language);
            String language_code = language.getLanguage_code();
            Intrinsics.checkNotNullExpressionValue(language_code, "getLanguage_code(...)");
            languageAdapter.setSelectedCode(language_code);
            popup.getLanguageAdapter().refresh();
        }
    }

    /**
     * Mirror of onSourceClick: acts only while the source button reports isEnabledSelection, then
     * makes the target side active and highlights the target language.
     */
    private static final void onTargetClick(final LanguageDirectionPopup popup, View it) {
        Tracker.onClick(it);
        if (((ComicTransDirectionButton) popup.contentView.findViewById(R.id.source)).isEnabledSelection()) {
            ((ComicTransDirectionButton) popup.contentView.findViewById(R.id.target)).applyStyle(true);
            ((ComicTransDirectionButton) popup.contentView.findViewById(R.id.source)).applyStyle(false);
            LanguageAdapter languageAdapter = popup.getLanguageAdapter();
            CLanguage language = ((ComicTransDirectionButton) popup.contentView.findViewById(R.id.target)).getLanguage();
            Intrinsics.checkNotNull(language);
            String language_code = language.getLanguage_code();
            Intrinsics.checkNotNullExpressionValue(language_code, "getLanguage_code(...)");
            languageAdapter.setSelectedCode(language_code);
            popup.getLanguageAdapter().refresh();
        }
    }

    /**
     * After the swap, the list highlight follows whichever side reports isEnabledSelection,
     * checking the source first. Example: with source en, target ja and the source active, the
     * swap leaves ja on the source, so ja is highlighted.
     */
    private static final void onSwapClick(final LanguageDirectionPopup popup, View it) {
        Tracker.onClick(it);
        popup.swapLanguages();
        String code = ((ComicTransDirectionButton) popup.contentView.findViewById(R.id.source)).isEnabledSelection() ? ((ComicTransDirectionButton) popup.contentView.findViewById(R.id.source)).getLanguage().getLanguage_code() : ((ComicTransDirectionButton) popup.contentView.findViewById(R.id.target)).getLanguage().getLanguage_code();
        LanguageAdapter languageAdapter = popup.getLanguageAdapter();
        Intrinsics.checkNotNull(code);
        languageAdapter.setSelectedCode(code);
        popup.getLanguageAdapter().refresh();
    }

    /**
     * Passes both displayed languages to the listener and closes only after onConfirm returns. If
     * either language is null or the listener throws, the exception is caught and the popup stays
     * open.
     */
    private static final void onConfirmClick(final LanguageDirectionPopup popup, View it) {
        Tracker.onClick(it);
        try {
            LanguageSelectListener languageSelectListener = popup.listener;
            CLanguage sourceLanguage = ((ComicTransDirectionButton) popup.contentView.findViewById(R.id.source)).getLanguage();
            Intrinsics.checkNotNull(sourceLanguage);
            CLanguage targetLanguage = ((ComicTransDirectionButton) popup.contentView.findViewById(R.id.target)).getLanguage();
            Intrinsics.checkNotNull(targetLanguage);
            languageSelectListener.onConfirm(sourceLanguage, targetLanguage);
            popup.popupWindow.dismiss();
        } catch (Exception e) {
        }
    }

    private static final void onBackgroundClick(final LanguageDirectionPopup popup, View it) {
        Tracker.onClick(it);
        popup.popupWindow.dismiss();
    }

    /**
     * Builds the window and binds every click handler but does not display it; show does that.
     * Both arguments are required, and a null fails checkNotNullParameter.
     */
    public LanguageDirectionPopup(Activity activity, LanguageSelectListener listener) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.activity = activity;
        this.listener = listener;
        final LanguageDirectionPopup languageDirectionPopup = this;
        this.lazyAdapter = LazyKt.lazy(new Function0() {
            @Override
            public Object invoke() {
                return LanguageDirectionPopup.createAdapter(languageDirectionPopup);
            }
        });
        View contentView = LayoutInflater.from(activity).inflate(R.layout.comic_translate_direction_popwindow, null);
        Intrinsics.checkNotNullExpressionValue(contentView, "inflate(...)");
        this.contentView = contentView;
        int statusBarHeight = getStatusBarHeight(activity);
        // The height is the screen height minus the status bar. Example: a 2400 px screen with an
        // 80 px status bar gives a 2320 px tall popup.
        int screenHeight = ScreenUtils.getScreenHeight(activity) - statusBarHeight;
        this.popupWindow = new PopupWindow(this.contentView, ViewGroup.LayoutParams.MATCH_PARENT, screenHeight);
        this.popupWindow.setOutsideTouchable(true);
        this.popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // Focusable, so the popup takes key input such as back.
        this.popupWindow.setFocusable(true);
        try {
            ((RecyclerView) this.contentView.findViewById(R.id.all_language_recycler)).setLayoutManager(new LinearLayoutManager(activity));
            ((RecyclerView) this.contentView.findViewById(R.id.all_language_recycler)).setAdapter(getLanguageAdapter());
            // Disabling clipping lets the window be placed partly outside the screen bounds
            // instead of being pushed back inside them.
            this.popupWindow.setClippingEnabled(false);
            ((TextView) this.contentView.findViewById(R.id.source_title)).setVisibility(View.GONE);
            ((TextView) this.contentView.findViewById(R.id.target_title)).setVisibility(View.GONE);
            ((ImageView) this.contentView.findViewById(R.id.direction_change)).setImageResource(R.drawable.comic_language_switch);
            ((TextView) this.contentView.findViewById(R.id.title)).setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public final void onClick(View view) {
                    LanguageDirectionPopup.onCloseClick(LanguageDirectionPopup.this, view);
                }
            });
            ((ComicTransDirectionButton) this.contentView.findViewById(R.id.source)).setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public final void onClick(View view) {
                    LanguageDirectionPopup.onSourceClick(LanguageDirectionPopup.this, view);
                }
            });
            ((ComicTransDirectionButton) this.contentView.findViewById(R.id.target)).setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public final void onClick(View view) {
                    LanguageDirectionPopup.onTargetClick(LanguageDirectionPopup.this, view);
                }
            });
            ((ImageView) this.contentView.findViewById(R.id.direction_change)).setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public final void onClick(View view) {
                    LanguageDirectionPopup.onSwapClick(LanguageDirectionPopup.this, view);
                }
            });
            ((TextView) this.contentView.findViewById(R.id.confirm)).setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public final void onClick(View view) {
                    LanguageDirectionPopup.onConfirmClick(LanguageDirectionPopup.this, view);
                }
            });
            // Like the title, a tap on bg_view dismisses without notifying the listener.
            this.contentView.findViewById(R.id.bg_view).setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public final void onClick(View view) {
                    LanguageDirectionPopup.onBackgroundClick(LanguageDirectionPopup.this, view);
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Reads the source language before overwriting the source button, so the old value can be
     * moved to the target. Only the target is null-checked, so a null source is copied to the
     * target as is.
     */
    private final void swapLanguages() {
        CLanguage sourceLanguage = ((ComicTransDirectionButton) this.contentView.findViewById(R.id.source)).getLanguage();
        ComicTransDirectionButton sourceButton = this.contentView.findViewById(R.id.source);
        CLanguage targetLanguage = ((ComicTransDirectionButton) this.contentView.findViewById(R.id.target)).getLanguage();
        Intrinsics.checkNotNull(targetLanguage);
        sourceButton.setCLanguage(targetLanguage);
        ((ComicTransDirectionButton) this.contentView.findViewById(R.id.target)).setCLanguage(sourceLanguage);
    }

    /**
     * Uses LanguageManager's comic-supported list and sends item clicks to a
     * LanguageSelectCallback bound to this popup, which calls back into selectLanguage.
     */
    private static final LanguageAdapter createAdapter(LanguageDirectionPopup popup) {
        LanguageManager languageManager = LanguageManager.Companion.getInstance();
        List supportedLanguages = languageManager.getComicSupportedLanguages();
        return new LanguageAdapter(popup.activity, supportedLanguages, new LanguageSelectCallback(popup));
    }

    /**
     * Static entry point that lets LanguageSelectCallback reach the private selectLanguage.
     */
    public static final void applyLanguage(LanguageDirectionPopup popup, CLanguage language) {
        popup.selectLanguage(language);
    }

    /**
     * Writes the picked language into the active side, found by asking the source button
     * isEnabledSelection. Picking the language already on the active side leaves the buttons
     * unchanged. Picking the one on the other side swaps the pair instead of putting the same code
     * on both sides. Example: with source en (active) and target ja, picking ja gives source ja
     * and target en, while picking fr gives source fr and target ja. Codes are compared with
     * TextUtils.equals, so two null codes count as equal.
     */
    private final void selectLanguage(CLanguage selected) {
        if (((ComicTransDirectionButton) this.contentView.findViewById(R.id.source)).isEnabledSelection()) {
            CLanguage sourceLanguage = ((ComicTransDirectionButton) this.contentView.findViewById(R.id.source)).getLanguage();
            Intrinsics.checkNotNull(sourceLanguage);
            if (!TextUtils.equals(sourceLanguage.getLanguage_code(), selected.getLanguage_code())) {
                CLanguage targetLanguage = ((ComicTransDirectionButton) this.contentView.findViewById(R.id.target)).getLanguage();
                Intrinsics.checkNotNull(targetLanguage);
                if (TextUtils.equals(targetLanguage.getLanguage_code(), selected.getLanguage_code())) {
                    swapLanguages();
                } else {
                    ((ComicTransDirectionButton) this.contentView.findViewById(R.id.source)).setCLanguage(selected);
                }
            }
        } else {
            CLanguage targetLanguage = ((ComicTransDirectionButton) this.contentView.findViewById(R.id.target)).getLanguage();
            Intrinsics.checkNotNull(targetLanguage);
            if (!TextUtils.equals(targetLanguage.getLanguage_code(), selected.getLanguage_code())) {
                CLanguage sourceLanguage = ((ComicTransDirectionButton) this.contentView.findViewById(R.id.source)).getLanguage();
                Intrinsics.checkNotNull(sourceLanguage);
                if (TextUtils.equals(sourceLanguage.getLanguage_code(), selected.getLanguage_code())) {
                    swapLanguages();
                } else {
                    ((ComicTransDirectionButton) this.contentView.findViewById(R.id.target)).setCLanguage(selected);
                }
            }
        }
        // The highlight is updated in every branch, including when the buttons did not change.
        LanguageAdapter languageAdapter = getLanguageAdapter();
        String language_code = selected.getLanguage_code();
        Intrinsics.checkNotNullExpressionValue(language_code, "getLanguage_code(...)");
        languageAdapter.setSelectedCode(language_code);
        getLanguageAdapter().refresh();
    }

    /**
     * The first call creates the adapter; later calls return that same instance.
     */
    public final LanguageAdapter getLanguageAdapter() {
        return (LanguageAdapter) this.lazyAdapter.getValue();
    }

    /**
     * Looks up the platform's status_bar_height dimension by name. It returns 0 when the resource
     * id is 0 (not found), and the popup then takes the full screen height.
     */
    public final int getStatusBarHeight(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * l1 goes to the source button and l2 to the target. sourceSelected chooses which side starts
     * active and which code the list highlights. An exception before showAtLocation is caught and
     * leaves the popup hidden.
     */
    public final void show(CLanguage l1, CLanguage l2, boolean sourceSelected) {
        Intrinsics.checkNotNullParameter(l1, "l1");
        Intrinsics.checkNotNullParameter(l2, "l2");
        try {
            KeyboardUtils2.hideKeyboard(this.activity);
            ((ComicTransDirectionButton) this.contentView.findViewById(R.id.source)).setCLanguage(l1);
            ((ComicTransDirectionButton) this.contentView.findViewById(R.id.target)).setCLanguage(l2);
            if (sourceSelected) {
                ((ComicTransDirectionButton) this.contentView.findViewById(R.id.source)).applyStyle(true);
                ((ComicTransDirectionButton) this.contentView.findViewById(R.id.target)).applyStyle(false);
                LanguageAdapter languageAdapter = getLanguageAdapter();
                CLanguage sourceLanguage = ((ComicTransDirectionButton) this.contentView.findViewById(R.id.source)).getLanguage();
                Intrinsics.checkNotNull(sourceLanguage);
                String sourceCode = sourceLanguage.getLanguage_code();
                Intrinsics.checkNotNullExpressionValue(sourceCode, "getLanguage_code(...)");
                languageAdapter.setSelectedCode(sourceCode);
            } else {
                ((ComicTransDirectionButton) this.contentView.findViewById(R.id.target)).applyStyle(true);
                ((ComicTransDirectionButton) this.contentView.findViewById(R.id.source)).applyStyle(false);
                LanguageAdapter languageAdapter = getLanguageAdapter();
                CLanguage targetLanguage = ((ComicTransDirectionButton) this.contentView.findViewById(R.id.target)).getLanguage();
                Intrinsics.checkNotNull(targetLanguage);
                String targetCode = targetLanguage.getLanguage_code();
                Intrinsics.checkNotNullExpressionValue(targetCode, "getLanguage_code(...)");
                languageAdapter.setSelectedCode(targetCode);
            }
            // Refreshes after the code is set, so the list redraws with the new highlight before
            // the window appears.
            getLanguageAdapter().refresh();
            this.popupWindow.showAtLocation(this.activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        } catch (Exception e) {
        }
    }
}
