/*
 * Shows a full-window popup for adding a web page to favorites or editing an existing favorite,
 * with fields for name, URL and category. The constructor inflates the layout, loads the category
 * list (from the caller or by a request) and wires the click and focus handlers.
 * showWithTranslation or showForEdit then fills the fields and shows the window, and setMode
 * chooses whether save adds (mode 0) or updates. Saving validates the fields and posts a request
 * whose callback, AddFavoriteCallback or UpdateFavoriteCallback, reads popup state through the
 * static accessors and reports back through OnFavoriteListener. Name, URL, translation, the
 * selected collection and the previous category id are shared between the handlers and these
 * callbacks.
 */
package com.evvabex.activity.popupwindow;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.constraintlayout.widget.Group;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.interpreter.translator.Translator;
import com.evvabex.activity.interpreter.util.SdkUtil;
import com.evvabex.activity.model.AiModel;
import com.evvabex.activity.model.MyCollection;
import com.evvabex.activity.utils.LanguageManager;
import com.evvabex.activity.utils.PortalShortcutManager;
import com.evvabex.activity.utils.ToastUtils;
import com.evvabex.activity.utils.AppSession;
import com.evvabex.activity.utils.UrlManager;
import com.evvabex.activity.utils.UserManager;
import com.google.gson.Gson;

import kotlin.collections.CollectionsKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

import kotlin.jvm.internal.Ref.ObjectRef;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import app.network.ApiClient3;
import app.network.RawApiClient;

public final class FavoriteEditPopup {

    /**
     * Hosts the popup and supplies strings and toasts. Its decor view is the anchor used by both
     * show methods.
     */
    private final Activity activity;

    /**
     * Optional. Each notification site checks it for null before calling it.
     */
    private OnFavoriteListener listener;

    private PopupWindow popupWindow;
    private View contentView;

    /**
     * Currently selected category. It stays null until categories load or showForEdit supplies
     * one; while it is null, pickCategory fails inside its try block.
     */
    private MyCollection collection;
    /**
     * Available categories, filled in the constructor either from the caller's list or from the
     * category-list response. Its first entry becomes the initial selection.
     */
    private List collections;
    // category id the favorite had before another category was picked
    private String categoryId;

    /**
     * 0 makes save add a new favorite; any other value makes save update the entry identified by
     * pageId. It defaults to 0 and changes only through setMode.
     */
    private int mode;

    /**
     * Server id of the favorite being edited, placed in the update URL path. It stays empty until
     * showForEdit sets it.
     */
    private String pageId;
    /**
     * Original page title, which showOriginalText puts back into the name field.
     */
    private String name;
    /**
     * onSaveClick overwrites this with the field text before validating, so the callbacks read the
     * URL that was submitted.
     */
    private String url;
    /**
     * Translated title built from the translation response. It is empty until a response arrives,
     * and while empty showTranslatedText refuses to switch to it.
     */
    private String translation;

    /**
     * Builds the window once. windowFavoriteCategories may be null or empty, in which case the
     * categories are fetched asynchronously. Any exception during setup is swallowed and the
     * remaining setup steps are skipped.
     */
    public FavoriteEditPopup(final Activity activity, List windowFavoriteCategories) {
        this.activity = activity;
        this.url = "";
        this.name = "";
        this.translation = "";
        this.collections = new ArrayList<>();
        this.pageId = "";

        this.contentView = LayoutInflater.from(activity).inflate(R.layout.web_favorites_popwindow, null);
        // The popup covers the whole window and its root layout acts as the outside-tap area.
        this.popupWindow = new PopupWindow(this.contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        try {
            this.popupWindow.setOutsideTouchable(true);
            this.popupWindow.setAnimationStyle(R.style.popup_anim);
            this.popupWindow.setBackgroundDrawable(new BitmapDrawable());
            // Focusable so the edit texts inside the popup can receive keyboard input.
            this.popupWindow.setFocusable(true);
            // When the caller supplies no categories, the list is requested for the current user,
            // and the first entry is selected once the response arrives.
            if (windowFavoriteCategories == null || windowFavoriteCategories.size() < 1) {
                JSONObject params = new JSONObject();
                params.put("user_id", UserManager.getInstance().getUserId());
                ApiClient3.postDefault(UrlManager.Companion.getInstance().getFavCategoryListUrl(), params, new ApiClient3.ResultCallback() {
                    @Override
                    public void onFailure2() {
                        super.onFailure2();
                    }

                    @Override
                    public void onErrorWithBody(String message, JSONObject result) {
                        super.onErrorWithBody(message, result);
                    }

                    @Override
                    public void onSuccess(JSONObject result) {
                        super.onSuccess(result);
                        try {
                            // Parses the fav_category_list string field. A missing field, an empty
                            // list or a parse error throws into the empty catch. Because addAll
                            // runs before get(0), an empty list leaves collections empty and
                            // collection null.
                            List loaded = (List) new Gson().fromJson(result != null ? result.getString("fav_category_list") : null, new FavoriteCategoryToken().getType());
                            FavoriteEditPopup.getCollections(FavoriteEditPopup.this).addAll((Collection) loaded);
                            FavoriteEditPopup.setCollection(FavoriteEditPopup.this, (MyCollection) FavoriteEditPopup.getCollections(FavoriteEditPopup.this).get(0));
                            MyCollection selected = FavoriteEditPopup.getCollection(FavoriteEditPopup.this);
                            ((TextView) FavoriteEditPopup.getContentView(FavoriteEditPopup.this).findViewById(R.id.web_collect_tv)).setText(selected != null ? selected.getCategory_name() : null);
                        } catch (Exception e) {
                        }
                    }
                });
            } else {
                // The caller's categories are added into this popup's own list, and the first one
                // becomes the initial selection.
                this.collections.addAll((Collection) windowFavoriteCategories);
                this.collection = (MyCollection) this.collections.get(0);
            }
            // The original-name label's color depends on whether the dark_mode_judge string
            // resource equals "0". The same test picks the colors in showOriginalText and
            // showTranslatedText.
            if (TextUtils.equals(activity.getString(R.string.dark_mode_judge), "0")) {
                ((TextView) this.contentView.findViewById(R.id.web_name_original_tv)).setTextColor(Color.parseColor("#0F1A14"));
            } else {
                ((TextView) this.contentView.findViewById(R.id.web_name_original_tv)).setTextColor(Color.parseColor("#00BD58"));
            }
            ((ImageView) this.contentView.findViewById(R.id.web_name_original_check)).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // The original-name check icon and its label both lead to showOriginalText.
                    FavoriteEditPopup.onOriginalCheckClick(FavoriteEditPopup.this, view);
                }
            });
            ((TextView) this.contentView.findViewById(R.id.web_name_original_tv)).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    FavoriteEditPopup.onOriginalTextClick(FavoriteEditPopup.this, view);
                }
            });
            ((TextView) this.contentView.findViewById(R.id.web_name_trans_tv)).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // The translated-name label and its check icon both lead to
                    // showTranslatedText.
                    FavoriteEditPopup.onTranslatedTextClick(FavoriteEditPopup.this, view);
                }
            });
            ((ImageView) this.contentView.findViewById(R.id.web_name_trans_check)).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    FavoriteEditPopup.onTranslatedCheckClick(FavoriteEditPopup.this, view);
                }
            });
            ((ImageView) this.contentView.findViewById(R.id.web_name_editiv)).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // The pencil icon only moves focus to the name field; the focus listener below
                    // then swaps the icon and the background.
                    FavoriteEditPopup.onNameEditClick(FavoriteEditPopup.this, view);
                }
            });
            ((EditText) this.contentView.findViewById(R.id.web_name_edittext)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    Tracker.onFocusChange(view, hasFocus);
                    // Losing focus shows the pencil icon again and restores the normal background;
                    // gaining focus hides the icon and uses the highlight background. Save, close
                    // and outside taps clear focus, which puts the field back in its idle look.
                    if (!hasFocus) {
                        ((EditText) FavoriteEditPopup.getContentView(FavoriteEditPopup.this).findViewById(R.id.web_name_edittext)).clearFocus();
                        ((ImageView) FavoriteEditPopup.getContentView(FavoriteEditPopup.this).findViewById(R.id.web_name_editiv)).setVisibility(View.VISIBLE);
                        FavoriteEditPopup.getContentView(FavoriteEditPopup.this).findViewById(R.id.web_name_bg).setBackgroundResource(R.drawable.web_set_display_bg_r10);
                        return;
                    }
                    ((ImageView) FavoriteEditPopup.getContentView(FavoriteEditPopup.this).findViewById(R.id.web_name_editiv)).setVisibility(View.GONE);
                    FavoriteEditPopup.getContentView(FavoriteEditPopup.this).findViewById(R.id.web_name_bg).setBackgroundResource(R.drawable.web_set_display_bg_r10_highlight);
                }
            });
            ((ImageView) this.contentView.findViewById(R.id.web_url_editiv)).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // The URL pencil focuses the URL field. That field's input filter rejects a
                    // typed single space or newline.
                    FavoriteEditPopup.onUrlEditClick(FavoriteEditPopup.this, view);
                }
            });
            ((EditText) this.contentView.findViewById(R.id.web_url_edittext)).setFilters(new InputFilter[]{new WhitespaceInputFilter()});
            ((EditText) this.contentView.findViewById(R.id.web_url_edittext)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    Tracker.onFocusChange(view, hasFocus);
                    // Same idle and active switch as the name field, applied to the URL field's
                    // icon and background.
                    if (!hasFocus) {
                        ((EditText) FavoriteEditPopup.getContentView(FavoriteEditPopup.this).findViewById(R.id.web_url_edittext)).clearFocus();
                        ((ImageView) FavoriteEditPopup.getContentView(FavoriteEditPopup.this).findViewById(R.id.web_url_editiv)).setVisibility(View.VISIBLE);
                        FavoriteEditPopup.getContentView(FavoriteEditPopup.this).findViewById(R.id.web_url_bg).setBackgroundResource(R.drawable.web_set_display_bg_r10);
                        return;
                    }
                    ((ImageView) FavoriteEditPopup.getContentView(FavoriteEditPopup.this).findViewById(R.id.web_url_editiv)).setVisibility(View.GONE);
                    FavoriteEditPopup.getContentView(FavoriteEditPopup.this).findViewById(R.id.web_url_bg).setBackgroundResource(R.drawable.web_set_display_bg_r10_highlight);
                }
            });
            ((ImageView) this.contentView.findViewById(R.id.web_collect_editiv)).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // The category icon and the category label both open the category picker.
                    FavoriteEditPopup.onCategoryEditClick(FavoriteEditPopup.this, view);
                }
            });
            ((TextView) this.contentView.findViewById(R.id.web_collect_tv)).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    FavoriteEditPopup.onCategoryTextClick(FavoriteEditPopup.this, view);
                }
            });
            ((FrameLayout) this.contentView.findViewById(R.id.web_fv_window_layout)).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // The full-window root layout receives taps outside the dialog area and closes
                    // the popup the same way the close button does.
                    FavoriteEditPopup.onOutsideClick(FavoriteEditPopup.this, view);
                }
            });
            ((ImageView) this.contentView.findViewById(R.id.close)).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    FavoriteEditPopup.onCloseClick(FavoriteEditPopup.this, view);
                }
            });
            ((TextView) this.contentView.findViewById(R.id.use_bt)).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    FavoriteEditPopup.onSaveClick(FavoriteEditPopup.this, view);
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Each static handler takes the popup explicitly and reports the click to Tracker before
     * acting.
     */
    private static final void onOriginalCheckClick(FavoriteEditPopup favoriteEditPopup, View view) {
        Tracker.onClick(view);
        favoriteEditPopup.showOriginalText();
    }

    private static final void onOriginalTextClick(FavoriteEditPopup favoriteEditPopup, View view) {
        Tracker.onClick(view);
        favoriteEditPopup.showOriginalText();
    }

    /**
     * Validates the URL, then the name, and sends an add or update request depending on mode. Each
     * validation failure shows a toast and sends nothing. Any exception, including a JSON error,
     * is swallowed.
     */
    private static final void onSaveClick(FavoriteEditPopup favoriteEditPopup, View view) {
        Tracker.onClick(view);
        ((EditText) favoriteEditPopup.contentView.findViewById(R.id.web_url_edittext)).clearFocus();
        ((EditText) favoriteEditPopup.contentView.findViewById(R.id.web_name_edittext)).clearFocus();
        // Focus is cleared first so both fields leave their highlighted editing look before the
        // request is sent.
        try {
            // The field text is stored in url before validation, so even a rejected value replaces
            // the previous url.
            favoriteEditPopup.url = ((EditText) favoriteEditPopup.contentView.findViewById(R.id.web_url_edittext)).getText().toString();
            if (TextUtils.isEmpty(favoriteEditPopup.url)) {
                ToastUtils.showLongToastRes(favoriteEditPopup.activity, R.string.web_address_not_empty);
            } else if (!SdkUtil.isURL(favoriteEditPopup.url)) {
                ToastUtils.showLongToastRes(favoriteEditPopup.activity, R.string.url_invalid);
            } else {
                // The name goes into an ObjectRef that is handed to the callback, so success
                // handling uses the name as submitted.
                ObjectRef nameRef = new ObjectRef();
                nameRef.element = ((EditText) favoriteEditPopup.contentView.findViewById(R.id.web_name_edittext)).getText().toString();
                // Only the trimmed name is checked for emptiness, but the untrimmed text is what
                // gets sent. For example, "  a " passes and is sent with its spaces.
                if (TextUtils.isEmpty(StringsKt.trim((CharSequence) nameRef.element).toString())) {
                    ToastUtils.showLongToastRes(favoriteEditPopup.activity, R.string.page_name_not_empty);
                    return;
                }
                JSONObject params = new JSONObject();
                params.put("user_id", UserManager.getInstance().getUserId());
                params.put("name", nameRef.element);
                // Add mode sends the address as url and broadcasts FavBroadcastReceiver with URL
                // and isFav=true; this broadcast goes out before the request is made, whatever its
                // result. Update mode sends the address as link instead.
                if (favoriteEditPopup.mode == 0) {
                    params.put("url", favoriteEditPopup.url);
                    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(favoriteEditPopup.activity);
                    Intent intent = new Intent("FavBroadcastReceiver");
                    intent.putExtra("URL", favoriteEditPopup.url);
                    intent.putExtra("isFav", true);
                    broadcastManager.sendBroadcast(intent);
                } else {
                    params.put("link", favoriteEditPopup.url);
                }
                MyCollection collection = favoriteEditPopup.collection;
                String category_id = collection == null ? null : collection.getCategory_id();
                // category_id is added only when a category with a non-empty id is selected. With
                // no selection, the request carries no category.
                if (!TextUtils.isEmpty(category_id)) {
                    params.put("category_id", category_id);
                }
                if (favoriteEditPopup.mode == 0) {
                    // Add mode posts through ApiClient3 and returns, so the update call below runs
                    // only in other modes.
                    ApiClient3.postDefault(UrlManager.Companion.getInstance().getAddFavoriteUrl(), params, new AddFavoriteCallback(favoriteEditPopup, nameRef));
                    return;
                }
                // For example, pageId "42" gives the user's base URL + "/favorite/42/update".
                RawApiClient.postDefaultCode(UrlManager.Companion.getInstance().getUserBaseUrl(UserManager.getInstance().getUserId()) + "/favorite/" + favoriteEditPopup.pageId + "/update", params, new UpdateFavoriteCallback(favoriteEditPopup, nameRef));
            }
        } catch (Exception e) {
        }
    }

    private static final void onTranslatedTextClick(FavoriteEditPopup favoriteEditPopup, View view) {
        Tracker.onClick(view);
        favoriteEditPopup.showTranslatedText();
    }

    private static final void onTranslatedCheckClick(FavoriteEditPopup favoriteEditPopup, View view) {
        Tracker.onClick(view);
        favoriteEditPopup.showTranslatedText();
    }

    private static final void onNameEditClick(FavoriteEditPopup favoriteEditPopup, View view) {
        Tracker.onClick(view);
        ((EditText) favoriteEditPopup.contentView.findViewById(R.id.web_name_edittext)).requestFocus();
    }

    private static final void onUrlEditClick(FavoriteEditPopup favoriteEditPopup, View view) {
        Tracker.onClick(view);
        ((EditText) favoriteEditPopup.contentView.findViewById(R.id.web_url_edittext)).requestFocus();
    }

    private static final void onCategoryEditClick(FavoriteEditPopup favoriteEditPopup, View view) {
        Tracker.onClick(view);
        favoriteEditPopup.pickCategory();
    }

    private static final void onCategoryTextClick(FavoriteEditPopup favoriteEditPopup, View view) {
        Tracker.onClick(view);
        favoriteEditPopup.pickCategory();
    }

    /**
     * Clearing focus before dismissing returns both fields to their idle look, so they appear that
     * way if the popup is shown again.
     */
    private static final void onOutsideClick(FavoriteEditPopup favoriteEditPopup, View view) {
        Tracker.onClick(view);
        ((EditText) favoriteEditPopup.contentView.findViewById(R.id.web_url_edittext)).clearFocus();
        ((EditText) favoriteEditPopup.contentView.findViewById(R.id.web_name_edittext)).clearFocus();
        favoriteEditPopup.popupWindow.dismiss();
    }

    /**
     * Same steps as a tap outside the dialog.
     */
    private static final void onCloseClick(FavoriteEditPopup favoriteEditPopup, View view) {
        Tracker.onClick(view);
        ((EditText) favoriteEditPopup.contentView.findViewById(R.id.web_url_edittext)).clearFocus();
        ((EditText) favoriteEditPopup.contentView.findViewById(R.id.web_name_edittext)).clearFocus();
        favoriteEditPopup.popupWindow.dismiss();
    }

    /**
     * These static accessors and setters let the anonymous listeners and the callback classes in
     * this package read and change the private state. They do no checks or copying.
     */
    public static final List getCollections(FavoriteEditPopup favoriteEditPopup) {
        return favoriteEditPopup.collections;
    }

    public static final String getCategoryId(FavoriteEditPopup favoriteEditPopup) {
        return favoriteEditPopup.categoryId;
    }

    public static final String getTranslation(FavoriteEditPopup favoriteEditPopup) {
        return favoriteEditPopup.translation;
    }

    public static final void setCollection(FavoriteEditPopup favoriteEditPopup, MyCollection collection) {
        favoriteEditPopup.collection = collection;
    }

    public static final void setCategoryId(FavoriteEditPopup favoriteEditPopup, String categoryId) {
        favoriteEditPopup.categoryId = categoryId;
    }

    public static final void setTranslation(FavoriteEditPopup favoriteEditPopup, String translation) {
        favoriteEditPopup.translation = translation;
    }

    /**
     * Lets the package callbacks reach the private saveShortcut.
     */
    public static final void addShortcut(FavoriteEditPopup favoriteEditPopup, String link, String title) {
        favoriteEditPopup.saveShortcut(link, title);
    }

    public static final MyCollection getCollection(FavoriteEditPopup favoriteEditPopup) {
        return favoriteEditPopup.collection;
    }

    public static final View getContentView(FavoriteEditPopup favoriteEditPopup) {
        return favoriteEditPopup.contentView;
    }

    public static final String getUrl(FavoriteEditPopup favoriteEditPopup) {
        return favoriteEditPopup.url;
    }

    public final Activity getActivity() {
        return this.activity;
    }

    /**
     * Call before save: 0 selects add, and any other value selects update.
     */
    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final OnFavoriteListener getListener() {
        return this.listener;
    }

    public final void setListener(OnFavoriteListener listener) {
        this.listener = listener;
    }

    /**
     * Opens the popup for adding a page. It stores the URL and title, starts translating a
     * non-null title into translation, then fills the fields and shows the window without waiting
     * for the translation. A null title skips translation and leaves the name field empty.
     */
    public final void showWithTranslation(String url, String title) {
        try {
            this.url = url;
            if (title == null) {
                this.name = "";
            } else {
                this.name = title;
                JSONObject params = new JSONObject();
                params.put("mode", "mix");
                params.put("source_lang", LanguageManager.COMPANION.getInstance().getWebLanguage1().getLanguage_code());
                params.put("target_lang", LanguageManager.COMPANION.getInstance().getWebLanguage2().getLanguage_code());
                Translator translator = Translator.getInstance();
                AiModel model = AppSession.Companion.getInstance().getTextAiModel();
                String modelValue;
                // Uses the session's text model value, or an empty string when there is no model
                // or no value.
                if (model == null || (modelValue = model.getValue()) == null) {
                    modelValue = "";
                }
                translator.translate(title, params, modelValue, "", "", null, new Callback() {
                    // A failed request leaves translation unchanged, so picking the translated
                    // name keeps showing the try-again toast while translation is empty.
                    @Override
                    public void onFailure(Call call, IOException e) {
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        try {
                            ResponseBody body = response.body();
                            String bodyText = body.string();
                            JSONObject result = new JSONObject(bodyText);
                            // A target array is joined with single spaces and appended to whatever
                            // translation already holds. For example, ["Good","day"] on an empty
                            // translation gives "Good day". A missing target or an unreadable body
                            // is ignored.
                            if (result.get("target") instanceof JSONArray) {
                                JSONArray targets = result.getJSONArray("target");
                                int length = targets.length();
                                for (int i = 0; i < length; i++) {
                                    if (i != 0) {
                                        FavoriteEditPopup.setTranslation(FavoriteEditPopup.this, FavoriteEditPopup.getTranslation(FavoriteEditPopup.this) + " ");
                                    }
                                    FavoriteEditPopup.setTranslation(FavoriteEditPopup.this, FavoriteEditPopup.getTranslation(FavoriteEditPopup.this) + targets.getString(i));
                                }
                                return;
                            }
                            // A non-array target replaces translation instead of appending to it.
                            String target = result.getString("target");
                            FavoriteEditPopup.setTranslation(FavoriteEditPopup.this, target);
                        } catch (Exception e) {
                        }
                    }
                });
            }
            ((Group) this.contentView.findViewById(R.id.web_name_trans_set_group)).setVisibility(View.VISIBLE);
            ((Group) this.contentView.findViewById(R.id.web_shortcut_group)).setVisibility(View.VISIBLE);
            ((EditText) this.contentView.findViewById(R.id.web_name_edittext)).setText(title);
            ((EditText) this.contentView.findViewById(R.id.web_url_edittext)).setText(this.url);
            this.popupWindow.showAtLocation(this.activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        } catch (Exception e) {
        }
    }

    /**
     * Opens the popup for an existing favorite and its category. It does not set mode, so setMode
     * must be called for save to update. The shortcut option is hidden. A null collection throws
     * on getCategory_name before the window is shown, so the popup stays hidden.
     */
    public final void showForEdit(String url, String title, String pageId, MyCollection collection) {
        try {
            this.url = url;
            if (title == null) {
                this.name = "";
            } else {
                this.name = title;
            }
            this.collection = collection;
            this.pageId = pageId;
            ((Group) this.contentView.findViewById(R.id.web_shortcut_group)).setVisibility(View.GONE);
            ((TextView) this.contentView.findViewById(R.id.web_collect_tv)).setText(collection.getCategory_name());
            ((EditText) this.contentView.findViewById(R.id.web_name_edittext)).setText(title);
            ((EditText) this.contentView.findViewById(R.id.web_url_edittext)).setText(this.url);
            this.popupWindow.showAtLocation(this.activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        } catch (Exception e) {
        }
    }

    /**
     * Marks the original name as chosen. It puts the stored title back in the name field,
     * highlights the original label, dims the translated label and swaps the check icons.
     */
    private final void showOriginalText() {
        ((ImageView) this.contentView.findViewById(R.id.web_name_original_check)).setImageResource(R.drawable.circular_checked2);
        ((EditText) this.contentView.findViewById(R.id.web_name_edittext)).setText(this.name);
        if (TextUtils.equals(this.activity.getString(R.string.dark_mode_judge), "0")) {
            ((TextView) this.contentView.findViewById(R.id.web_name_original_tv)).setTextColor(Color.parseColor("#0F1A14"));
            ((TextView) this.contentView.findViewById(R.id.web_name_trans_tv)).setTextColor(Color.parseColor("#5D615F"));
        } else {
            ((TextView) this.contentView.findViewById(R.id.web_name_original_tv)).setTextColor(Color.parseColor("#00BD58"));
            ((TextView) this.contentView.findViewById(R.id.web_name_trans_tv)).setTextColor(Color.parseColor("#9B9E9C"));
        }
        ((ImageView) this.contentView.findViewById(R.id.web_name_trans_check)).setImageResource(R.drawable.circular_unchecked2);
    }

    /**
     * Switches the name field to the translation. If no translation has arrived yet, it only shows
     * a toast and keeps the current choice.
     */
    private final void showTranslatedText() {
        if (TextUtils.isEmpty(this.translation)) {
            ToastUtils.showLongToastRes(this.activity, R.string.title_not_available_try_again_later);
            return;
        }
        ((ImageView) this.contentView.findViewById(R.id.web_name_original_check)).setImageResource(R.drawable.circular_unchecked2);
        if (TextUtils.equals(this.activity.getString(R.string.dark_mode_judge), "0")) {
            ((TextView) this.contentView.findViewById(R.id.web_name_original_tv)).setTextColor(Color.parseColor("#5D615F"));
            ((TextView) this.contentView.findViewById(R.id.web_name_trans_tv)).setTextColor(Color.parseColor("#0F1A14"));
        } else {
            ((TextView) this.contentView.findViewById(R.id.web_name_original_tv)).setTextColor(Color.parseColor("#9B9E9C"));
            ((TextView) this.contentView.findViewById(R.id.web_name_trans_tv)).setTextColor(Color.parseColor("#00BD58"));
        }
        ((EditText) this.contentView.findViewById(R.id.web_name_edittext)).setText(this.translation);
        ((ImageView) this.contentView.findViewById(R.id.web_name_trans_check)).setImageResource(R.drawable.circular_checked2);
    }

    /**
     * Opens CategoryPicker with the current category name and the category list; a null selection
     * throws on getCategory_name, and then the picker is not opened. The name and URL fields are
     * disabled while the picker is created and enabled again right after the try block.
     */
    private final void pickCategory() {
        try {
            ((EditText) this.contentView.findViewById(R.id.web_url_edittext)).setEnabled(false);
            ((EditText) this.contentView.findViewById(R.id.web_name_edittext)).setEnabled(false);
            Activity activity = this.activity;
            MyCollection current = this.collection;
            String category_name = current.getCategory_name();
            new CategoryPicker(activity, category_name, this.collections, new CategoryPicker.Listener() {
                @Override
                public void onCategoryPicked(MyCollection collection) {
                    // A pick is only forwarded to the listener. The popup's own selection changes
                    // in onCategoryChanged.
                    FavoriteEditPopup.OnFavoriteListener listener = FavoriteEditPopup.this.getListener();
                    if (listener != null) {
                        listener.onCollectionSelected(collection);
                    }
                }

                @Override
                public void onCategoryChanged(MyCollection myCollection) {
                    MyCollection selected = FavoriteEditPopup.getCollection(FavoriteEditPopup.this);
                    // Only a different category id updates state: the old id goes to categoryId
                    // and the new collection becomes the selection. For example, changing A to B
                    // stores A, and then B to C stores B. Picking the same id changes nothing.
                    if (!TextUtils.equals(selected != null ? selected.getCategory_id() : null, myCollection.getCategory_id())) {
                        MyCollection previous = FavoriteEditPopup.getCollection(FavoriteEditPopup.this);
                        FavoriteEditPopup.setCategoryId(FavoriteEditPopup.this, previous != null ? previous.getCategory_id() : null);
                        FavoriteEditPopup.setCollection(FavoriteEditPopup.this, myCollection);
                        MyCollection updated = FavoriteEditPopup.getCollection(FavoriteEditPopup.this);
                        ((TextView) FavoriteEditPopup.getContentView(FavoriteEditPopup.this).findViewById(R.id.web_collect_tv)).setText(updated != null ? updated.getCategory_name() : null);
                    }
                }
            });
        } catch (Exception e) {
        }
        ((EditText) this.contentView.findViewById(R.id.web_url_edittext)).setEnabled(true);
        ((EditText) this.contentView.findViewById(R.id.web_name_edittext)).setEnabled(true);
    }

    /**
     * Inserts a portal shortcut for the saved page only when the shortcut checkbox exists and is
     * ticked and both link and title are non-empty. The icon URL is built from the link's host as
     * its favicon.ico.
     */
    private final void saveShortcut(String link, String title) {
        try {
            CompoundButton shortcutSwitch = (AppCompatCheckBox) this.contentView.findViewById(R.id.web_shortcut_switch);
            if (shortcutSwitch != null && shortcutSwitch.isChecked() && !TextUtils.isEmpty(link) && !TextUtils.isEmpty(title)) {
                String iconUrl = "";
                try {
                    // The scheme prefixes are removed case-sensitively, then the rest is split on
                    // "/". Kotlin's split keeps trailing empty strings, which is why the trimming
                    // below is needed.
                    String stripped = StringsKt.replace(StringsKt.replace(link, "http://", "", false), "https://", "", false);
                    List parts = new Regex("/").split(stripped, 0);
                    List segments;
                    // drop trailing empty segments
                    trailing: {
                        if (!parts.isEmpty()) {
                            ListIterator iterator = parts.listIterator(parts.size());
                            while (iterator.hasPrevious()) {
                                if (((String) iterator.previous()).length() != 0) {
                                    // For example, "h/a/" splits into ["h","a",""]. Scanning back
                                    // finds "a" at index 1, so take(2) keeps ["h","a"] and the
                                    // host is "h".
                                    segments = CollectionsKt.take((Iterable) parts, iterator.nextIndex() + 1);
                                    break trailing;
                                }
                            }
                        }
                        // If every segment is empty, as with a link that was only a scheme, the
                        // list is empty. Indexing [0] then throws, the catch keeps iconUrl as "",
                        // and the shortcut is still inserted.
                        segments = CollectionsKt.emptyList();
                    }
                    // favicon of the host part
                    iconUrl = "https://" + ((String[]) ((Collection) segments).toArray(new String[0]))[0] + "/favicon.ico";
                } catch (Exception e) {
                }
                PortalShortcutManager.Companion.getInstance().insertShortcut(link, title, iconUrl, 0, "favorite", false);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The request callbacks use this to close the popup after a success.
     */
    public final void dismiss() {
        this.popupWindow.dismiss();
    }

    /**
     * All methods have empty defaults, so a subclass overrides only the events it handles: a
     * category pick, a successful update or a successful add.
     */
    public abstract static class OnFavoriteListener {
        public void onCollectionSelected(MyCollection collection) {
        }

        public void onFavoriteUpdated(String title, String link, String categoryId, MyCollection collection) {
        }

        public void onFavoriteAdded(String link) {
        }
    }
}
