/*
 * A popup with one text field, used both to create a favourites folder and to rename one.
 * showForEdit stores the folder id and list position in fields and opens the window. The id
 * decides everything later: submit posts to the "add" or "update" endpoint and, on success, calls
 * either onCategoryAdded or onCategoryRenamed. The window dismisses itself only after a successful
 * response or on cancel.
 */
package com.evvabex.activity.popupwindow;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.evvabex.activity.R;
import com.evvabex.activity.model.MyCollection;
import com.evvabex.activity.utils.ToastUtils;
import com.evvabex.activity.utils.UrlManager;
import com.evvabex.activity.utils.UserManager;

import org.json.JSONObject;

import app.network.ApiClient3;

/**
 * Names a favourites folder: a new one (empty id) is created on the server, an existing one is
 * renamed; the listener hears the new folder or the new name.
 */
public final class CategoryNameWindow extends BasePopup {

    public interface CategoryListener {
        void onCategoryAdded(MyCollection category);

        void onCategoryRenamed(int position, String name);

        void cancel();
    }

    private final CategoryListener listener;
    /**
     * Empty means "create"; every showForEdit call overwrites this, so one window instance can be
     * reused for different folders.
     */
    private String categoryId = "";
    /**
     * Echoed back unchanged to onCategoryRenamed so the caller can update the right row; it is
     * never sent to the server.
     */
    private int position;

    public CategoryNameWindow(Activity activity, CategoryListener listener) {
        super(activity, R.layout.card_pop_window_edittext);
        this.listener = listener;
        // Cancel notifies the listener before dismissing; confirm goes through submit and stays
        // open until the request succeeds.
        getContentView().findViewById(R.id.cancel).setOnClickListener(v -> {
            listener.cancel();
            getPopupWindow().dismiss();
        });
        getContentView().findViewById(R.id.confirm).setOnClickListener(v -> submit());
    }

    /** Opens the window on a folder's name; empty name and id make a new folder. */
    public void showForEdit(String name, String id, int position) {
        // A null id is stored as "" so the TextUtils.isEmpty checks in submit treat it as a new
        // folder.
        this.categoryId = id == null ? "" : id;
        this.position = position;
        ((TextView) getContentView().findViewById(R.id.title_tv)).setText(TextUtils.isEmpty(categoryId) ? R.string.new_category_title : R.string.rename_category_title);
        ((EditText) getContentView().findViewById(R.id.edittext)).setText(name);
        show();
    }

    private void submit() {
        // The name is trimmed before the emptiness check, so input of only spaces is rejected with
        // a toast and nothing is sent.
        String name = ((EditText) getContentView().findViewById(R.id.edittext)).getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            ToastUtils.showLongToastRes(getContext(), R.string.category_name_empty);
            return;
        }
        JSONObject params = new JSONObject();
        try {
            params.put("user_id", UserManager.getInstance().getUserId());
            params.put("category_name", name);
            // category_id is sent only on rename; for a new folder the server assigns one and
            // returns it in the response.
            if (!TextUtils.isEmpty(categoryId)) {
                params.put("category_id", categoryId);
            }
        } catch (Exception e) {
        }
        // The action is appended to a common base path, e.g. ".../page/favorite/category/add" when
        // categoryId is empty and ".../update" otherwise.
        String base = UrlManager.Companion.getInstance().getApiVersionUrl() + "/page/favorite/category/";
        ApiClient3.postDefault(base + (TextUtils.isEmpty(categoryId) ? "add" : "update"), params, new ApiClient3.ResultCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                // categoryId is read again here, inside the callback, so it must not change
                // between submit and the response; the add branch builds the new folder from the
                // returned category_id and the trimmed name.
                if (TextUtils.isEmpty(categoryId)) {
                    MyCollection category = new MyCollection();
                    category.setCategory_id(result.optString("category_id"));
                    category.setCategory_name(name);
                    listener.onCategoryAdded(category);
                } else {
                    listener.onCategoryRenamed(position, name);
                }
                getPopupWindow().dismiss();
            }
        });
    }
}
