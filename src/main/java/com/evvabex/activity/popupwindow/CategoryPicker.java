/*
 * A popup that lists the favourites folders in a three-column grid. It also offers a button that
 * opens CategoryNameWindow to create a folder. The adapter holds both the selection and the folder
 * list. A newly created folder is appended to the adapter and reported at once through
 * onCategoryPicked. The confirm button reports the adapter's selected folder through
 * onCategoryChanged. The constructor shows the window, so callers only build it.
 */
package com.evvabex.activity.popupwindow;

import android.app.Activity;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvabex.activity.R;
import com.evvabex.activity.model.MyCollection;

import java.util.List;

import app.adapter.CollectionCategoryAdapter;

/**
 * Picks the favourites folder of a page: the folders as chips, the current one selected; a new
 * folder can be made here. Shown as soon as it is built.
 */
public final class CategoryPicker extends BasePopup {

    public interface Listener {
        /** A folder was made here. */
        void onCategoryPicked(MyCollection collection);

        /** The chosen folder, on confirm. */
        void onCategoryChanged(MyCollection collection);
    }

    /**
     * categories is a raw List handed straight to the adapter; its element type is whatever
     * CollectionCategoryAdapter expects.
     */
    public CategoryPicker(Activity activity, String selectedName, List categories, Listener listener) {
        super(activity, R.layout.category_picker_window);
        CollectionCategoryAdapter adapter = new CollectionCategoryAdapter(activity, selectedName, categories);
        RecyclerView list = getContentView().findViewById(R.id.category_picker_list);
        list.setLayoutManager(new GridLayoutManager(activity, 3));
        list.setAdapter(adapter);
        getContentView().findViewById(R.id.category_picker_new).setOnClickListener(v ->
                new CategoryNameWindow(activity, new CategoryNameWindow.CategoryListener() {
                    @Override
                    public void onCategoryAdded(MyCollection category) {
                        adapter.addCollection(category);
                        // The new folder is reported immediately, independent of confirm, so a
                        // caller may hear onCategoryPicked and later onCategoryChanged for
                        // different folders.
                        listener.onCategoryPicked(category);
                    }

                    @Override
                    public void onCategoryRenamed(int position, String name) {
                    }

                    @Override
                    public void cancel() {
                    }
                }).showForEdit("", "", 0));
        getContentView().findViewById(R.id.confirm).setOnClickListener(v -> {
            MyCollection selected = adapter.findSelectedCollection();
            // With nothing selected, confirm just closes the window and the listener hears
            // nothing.
            if (selected != null) {
                listener.onCategoryChanged(selected);
            }
            getPopupWindow().dismiss();
        });
        getContentView().findViewById(R.id.cancel).setOnClickListener(v -> getPopupWindow().dismiss());
        show();
    }
}
