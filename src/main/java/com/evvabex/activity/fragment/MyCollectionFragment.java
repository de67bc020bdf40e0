/*
 * Shows the signed-in user's favorites grouped under collapsible categories in a single
 * RecyclerView, where category header rows and favorite rows sit together in one flat list. After
 * the view is created it posts for the category list, expands the first category and fetches its
 * favorites 20 at a time, ending a full page with a synthetic "load more" row. The collections
 * list backs the adapter directly. categoryCollections caches each category's loaded favorites,
 * and expanding, collapsing, moving and deleting all read that cache. Row actions change these
 * lists locally first and then notify the adapter, and calls that need the server send a request
 * afterwards.
 */
package com.evvabex.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.WebContainerActivity;
import com.evvabex.activity.model.MyCollection;
import com.evvabex.activity.popupwindow.CategoryNameWindow;
import com.evvabex.activity.popupwindow.FavoriteEditPopup;
import com.evvabex.activity.popupwindow.OfflineRemovePopup;
import com.evvabex.activity.utils.UrlManager;
import com.evvabex.activity.utils.DataTrackingUtil;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.ToastUtils;
import com.evvabex.activity.utils.UserManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import app.adapter.CollectionAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.network.ApiClient3;

import popup.ItemMenuPopup;

public class MyCollectionFragment extends Fragment{
    private View rootView;
    private CollectionAdapter collectionAdapter;
    private RecyclerView dataList;
    private String userId;
    /**
     * Backing list handed to CollectionAdapter, so every insert or remove here must be followed by
     * the matching notify call or the adapter's positions drift from the data.
     */
    private List collections = new ArrayList();
    /**
     * Category rows only, passed to FavoriteEditPopup as the choices for moving a favorite;
     * addCollection keeps the first loaded category at index 0.
     */
    private List categories = new ArrayList();
    private CategoryNameWindow categoryPopup;
    /**
     * Maps a category id, or "d" when the id is empty, to the favorites loaded for it including
     * any trailing "load more" row; the same item objects are inserted into collections, which is
     * what lets removeAll on a cached list strip a category's rows.
     */
    private HashMap categoryCollections = new HashMap<>();
    private ImageView newDirButton;


    /**
     * Given a category header, inserts that category's first page of favorites after it, reusing
     * the cache when present. Given a "load more" row (non-empty id), fetches the page after that
     * id and inserts it after the last favorite already shown.
     */
    private void loadMoreFavorites(MyCollection linkData){
        String collectionId = linkData.getId();
        String tag = linkData.getCategory_id();
        // Empty category ids are cached under "d", so every cache lookup must apply the same
        // mapping.
        if(TextUtils.isEmpty(tag)){
            tag = "d";
        }
        // Cache hit for an already loaded category: no request is made and the cached rows are
        // reinserted after the first row with the header's category id. A cached empty list
        // inserts nothing.
        if(TextUtils.isEmpty(collectionId)&&categoryCollections.containsKey(tag)){
            List result = (List) categoryCollections.get(tag);

            for(int i=0; i<collections.size(); i++) {
                if (TextUtils.equals(((MyCollection) collections.get(i)).getCategory_id(), linkData.getCategory_id())) {
                    collections.addAll(i + 1, result);
                    collectionAdapter.notifyItemRangeInserted(i + 1, result.size());
                    break;
                }
            }
            return;
        }
        JSONObject params = new JSONObject();
        try {
            params.put("user_id", userId);
            if(!TextUtils.isEmpty(linkData.getCategory_id())){
                params.put("category_id",linkData.getCategory_id());
            }
        } catch (JSONException e) {
        }
        // Same endpoint for both cases; a header asks for page=1, while a "load more" row passes
        // its id as fav_offset_id, so pages chain by the last id seen rather than by page number.
        String url = UrlManager.COMPANION.getInstance().getApiVersionUrl() + "/user/" + userId;

        if(TextUtils.isEmpty(collectionId)) {
            url += "/favorite?page_size=20&page=1";
        }else{
            url += "/favorite?page_size=20&fav_offset_id=" + linkData.getId();
        }
        // Copy of tag for use inside the callback, since tag is reassigned above and so cannot be
        // captured directly.
        String finalTag = tag;
        ApiClient3.get(url, params, "favorite", new ApiClient3.ResultCallback() {
            @Override
            public void onFailure() {
                refreshEmptyState();
            }

            @Override
            public void onError(String errorMsg) {
                refreshEmptyState();
            }

            @Override
            public void onResponse(String response) {
                try {
                    if (!TextUtils.isEmpty(response)) {
                        List newlyCollections = new Gson().fromJson(response, new TypeToken<List<MyCollection>>() {
                        }.getType());

                        if (newlyCollections.size() > 0) {
                            // a full page gets a trailing "load more" item
                            if(newlyCollections.size()==20) {
                                // The "load more" row takes the id of the page's last favorite, so
                                // a later onMoreClick passes that id as the offset and the insert
                                // loop below finds that favorite's row by id. For example, 20
                                // results ending in id 57 give a 21st row with content type "m"
                                // and id 57.
                                MyCollection lastCollection = new MyCollection();
                                lastCollection.setCategory_id(linkData.getCategory_id());
                                lastCollection.setContent_type("m");
                                lastCollection.setId(((MyCollection) newlyCollections.get(newlyCollections.size() - 1)).getId());
                                newlyCollections.add(lastCollection);
                            }
                            // First page: cache the page under the tag, then place it right after
                            // the first row carrying the header's category id.
                            if(TextUtils.isEmpty(collectionId)){
                                categoryCollections.put(finalTag,newlyCollections);
                                for(int i=0; i<collections.size(); i++){
                                    if(TextUtils.equals(((MyCollection)collections.get(i)).getCategory_id(),linkData.getCategory_id())){
                                        collections.addAll(i+1,newlyCollections);
                                        collectionAdapter.notifyItemRangeInserted(i+1,newlyCollections.size());
                                        break;
                                    }
                                }
                            }else{
                                // Later page: grow the cached list so a collapse or re-expand
                                // covers every loaded page, then insert after the row whose id
                                // equals the offset id, which is the last favorite shown.
                                List result = (List) categoryCollections.get(finalTag);
                                if(result!=null){
                                    result.addAll(newlyCollections);
                                }

                                for(int j=0; j<collections.size(); j++){
                                    if(TextUtils.equals(((MyCollection)collections.get(j)).getId(),linkData.getId())){
                                        collections.addAll(j+1,newlyCollections);
                                        collectionAdapter.notifyItemRangeInserted(j+1,newlyCollections.size());
                                        break;
                                    }

                                }
                            }
                        }else{
                            // An empty first page is still cached, so expanding the category again
                            // skips the request.
                            if(TextUtils.isEmpty(collectionId)) {
                                categoryCollections.put(finalTag,newlyCollections);
                            }
                        }
                    }
                }catch (Exception e){}
            }
        });
    }

    /**
     * Removes the favorite at position from collections and from its category's cache, then asks
     * the server to unfavorite its link. The caller must call notifyItemRemoved itself, since this
     * method does not.
     */
    private void deleteFavorite(int position){
        JSONObject params = new JSONObject();
        MyCollection collection = (MyCollection) collections.get(position);
        try {
            params.put("user_id", userId);
            params.put("url", collection.getLink());
            // Done inside the try so a missing cache entry cannot undo the removal; a null cached
            // list throws on the next line after collections is already updated.
            collections.remove(position);
            String tag = collection.getCategory_id();
            if(TextUtils.isEmpty(tag)){
                tag = "d";
            }
            List result = (List) categoryCollections.get(tag);
            result.remove(collection);
        }catch(Exception e){}

        ApiClient3.post(UrlManager.COMPANION.getInstance().getApiVersionUrl() + "/user/" + userId + "/unfav",params, new ApiClient3.ResultCallback() {
            @Override
            public void onFailure() {
                super.onFailure();
            }

            @Override
            public void onError(String errorMsg) {
                super.onError(errorMsg);
            }

            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                try {
                    ToastUtils.showToast(getContext(),"已删除");
                    // Tells other screens, through a local broadcast carrying the URL and
                    // isFav=false, that this link is no longer a favorite.
                    LocalBroadcastManager localBroadcastManager= LocalBroadcastManager.getInstance(getContext());
                    Intent intent=new Intent("FavBroadcastReceiver");
                    intent.putExtra("URL",collection.getLink());
                    intent.putExtra("isFav",false);
                    localBroadcastManager.sendBroadcast(intent);
                } catch (Exception e) {}
            }
        });
    }

    /**
     * Adds a newly created category row. In categories it goes at index 1 once a first category
     * exists, keeping the first loaded category at the front.
     */
    public void addCollection(MyCollection collection){
        try{
            if(categories.size()<1) {
                categories.add(collection);
            }else{
                categories.add(1, collection);
            }

            // With fewer than two rows, or when the last row's category id is empty, the new row
            // is appended. Otherwise it goes before the first row that has a non-empty category
            // id; because the last row has one, the loop always finds an index.
            if (collections.size() < 2 || TextUtils.isEmpty(((MyCollection) collections.get(collections.size() - 1)).getCategory_id())) {
                collections.add(collection);
                collectionAdapter.notifyItemInserted(collections.size()-1);
            } else {
                for(int i=0; i<collections.size(); i++){
                    if(!TextUtils.isEmpty(((MyCollection) collections.get(i)).getCategory_id())){
                        collections.add(i, collection);
                        collectionAdapter.notifyItemInserted(i);
                        break;
                    }
                }
            }
        }catch(Exception e){}
    }

    /**
     * Renames the row at position; an out-of-range position throws, which the rename callback
     * catches.
     */
    public void updateCategoryName(String name,int position){
        ((MyCollection) collections.get(position)).setCategory_name(name);
        collectionAdapter.notifyItemChanged(position);
    }

    /**
     * Creates the rename/create window once and reuses it. New categories go to addCollection and
     * renames to updateCategoryName at the position passed to showForEdit.
     */
    public void showCategoryPopup(String name,String id,int position){
        if(categoryPopup==null){
            categoryPopup = new CategoryNameWindow(getActivity(), new CategoryNameWindow.CategoryListener() {
                @Override
                public void onCategoryAdded(MyCollection category) {
                    addCollection(category);
                }

                @Override
                public void onCategoryRenamed(int position, String name) {
                    try {
                        updateCategoryName(name, position);
                    }catch (Exception e){}
                }

                @Override
                public void cancel() {

                }
            });
        }
        categoryPopup.showForEdit(name,id,position);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in rootView because onViewCreated and refreshEmptyState look up child views through
        // it rather than the view argument.
        rootView = inflater.inflate(R.layout.listdata_layout,container,false);
        return rootView;
    }

    /**
     * Only ever switches to the empty view, and only when no rows are loaded; it never makes the
     * list visible again.
     */
    private void refreshEmptyState(){
        if (collections.size() < 1) {
            dataList.setVisibility(View.GONE);
            rootView.findViewById(R.id.nodata_layout).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        userId = UserManager.getInstance().getCurrentUserId(getContext());
        dataList = rootView.findViewById(R.id.data_list);
        dataList.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter gets the collections list itself, not a copy, so later mutations of
        // collections are what it draws.
        collectionAdapter = new CollectionAdapter(getActivity(),collections);
        dataList.setAdapter(collectionAdapter);
        newDirButton = rootView.findViewById(R.id.new_dir);

        newDirButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                // Empty name and id with position 0 open the window for creating a category rather
                // than renaming one.
                showCategoryPopup("", "", 0);
            }
        });

        collectionAdapter.setListener(new CollectionAdapter.CollectionListener() {
            @Override
            public void onItemClick(View view) {
                try {
                    // Row positions are read from the clicked view, so they index into collections
                    // as it is at click time.
                    int position = dataList.getChildAdapterPosition(view);
                    Intent intent = new Intent(getContext(), WebContainerActivity.class);
                    intent.putExtra("web_url", ((MyCollection) collections.get(position)).getLink());
                    intent.putExtra("type", "favorite");
                    startActivity(intent);
                    //收藏页点击单个网页进入原文的统计
                    JSONObject params =new JSONObject();
                    try {
                        params.put("path","favoriate");
                        params.put("url",((MyCollection)collections.get(position)).getLink());
                    } catch (Exception e) {
                    }
                    DataTrackingUtil.trackEvent("click_web_person_list", params);
                }catch (Exception e){}
            }

            @Override
            public void onItemLongClick(View view) {
                // Position is captured when the menu opens, and every menu action below indexes
                // collections with it later.
                int position = dataList.getChildAdapterPosition(view);
                new ItemMenuPopup(getContext(), view, 1, new ItemMenuPopup.ItemMenuListener() {
                    @Override
                    public void onCopy() {
                        try {
                            KeyboardUtils2.copyToClipboard(getContext(), ((MyCollection) collections.get(position)).getLink());
                            ToastUtils.showToast(getContext(), "已复制到剪贴板");
                            MobclickAgent.onEvent(getContext(), "copyCollection");
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onDelete() {
                        try {
                            deleteFavorite(position);
                            // deleteFavorite has already removed the row from collections, so this
                            // notify keeps the adapter in step.
                            collectionAdapter.notifyItemRemoved(position);
                            MobclickAgent.onEvent(getContext(), "removeCollection");
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onEdit() {
                        MyCollection favorite = (MyCollection) collections.get(position);
                        // Mode 1 with the category list lets the user change title, link and
                        // category. The popup is shown only if a category in categories matches
                        // the favorite's category id, as the loop below checks.
                        FavoriteEditPopup editPopup=new FavoriteEditPopup((Activity)getContext(),categories);
                        editPopup.setMode(1);
                        editPopup.setListener(new FavoriteEditPopup.OnFavoriteListener() {
                            @Override
                            public void onCollectionSelected(MyCollection category) {
                                addCollection(category);
                            }

                            @Override
                            public void onFavoriteUpdated(String title, String url, String category_id, MyCollection category) {
                                try {
                                    favorite.setName(title);
                                    favorite.setLink(url);
                                    // No category id, or the same category as the chosen one,
                                    // means only title or link changed, so the row is just redrawn
                                    // in place.
                                    if (category_id == null || TextUtils.equals(category_id, category.getCategory_id())) {
                                        collectionAdapter.notifyItemChanged(position);
                                    } else {
                                        // Moving to another category: the row leaves the list. The
                                        // first row with the target category id is used as its
                                        // header; the favorite joins that header's section only if
                                        // it is expanded, and joins the front of its cached list
                                        // if one exists.
                                        collections.remove(favorite);
                                        collectionAdapter.notifyItemRemoved(position);
                                        for (int i = 0; i < collections.size(); i++) {
                                            if (TextUtils.equals(((MyCollection) collections.get(i)).getCategory_id(), category.getCategory_id())) {
                                                favorite.setCategory_id(category.getCategory_id());
                                                // only insert when the target category is expanded
                                                if(!TextUtils.isEmpty(((MyCollection) collections.get(i)).getLink())) {
                                                    collections.add(i + 1, favorite);
                                                    collectionAdapter.notifyItemInserted(i + 1);
                                                }

                                                String tag = category.getCategory_id();
                                                if (TextUtils.isEmpty(tag)) {
                                                    tag = "d";
                                                }
                                                List result = (List) categoryCollections.get(tag);
                                                if (result != null) {
                                                    result.add(0, favorite);
                                                }
                                                break;
                                            }
                                        }

                                        // The favorite is then removed, matched by link, from the
                                        // list cached under category_id, the category it is
                                        // leaving; a missing cache entry throws here and is caught
                                        // below.
                                        String tag = category_id;
                                        if (TextUtils.isEmpty(tag)) {
                                            tag = "d";
                                        }
                                        List result = (List) categoryCollections.get(tag);
                                        for (int j = 0; j < result.size(); j++) {
                                            if (TextUtils.equals(((MyCollection) result.get(j)).getLink(), favorite.getLink())) {
                                                result.remove(j);
                                                break;
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        for(MyCollection category:(List<MyCollection>)categories){
                            if(TextUtils.equals(favorite.getCategory_id(),category.getCategory_id())){
                                editPopup.showForEdit(favorite.getLink(),favorite.getName(),favorite.getId(),category);
                                break;
                            }
                        }
                    }
                });
            }

            @Override
            public void onMoreClick(View view) {
                // The clicked row is the "load more" row. It is dropped from both the cache and
                // the list before the next page is requested with its id as the offset, so each
                // page ends with at most one such row.
                try {
                    int position = dataList.getChildAdapterPosition(view);
                    MyCollection collection=(MyCollection)collections.get(position);
                    String tag = collection.getCategory_id();
                    if(TextUtils.isEmpty(tag)){
                        tag = "d";
                    }
                    List result = (List) categoryCollections.get(tag);
                    result.remove(collection);
                    collections.remove(position);
                    collectionAdapter.notifyItemRemoved(position);
                    loadMoreFavorites(collection);
                } catch (Exception e) {}
            }

            @Override
            public void onDeleteClick(View view) {
                try{
                    int position=dataList.getChildAdapterPosition(view);
                    OfflineRemovePopup removePopup=new OfflineRemovePopup((Activity) getContext(), new OfflineRemovePopup.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            // Position was captured when the delete button was clicked. The
                            // category's cached favorites are removed first; because they sit
                            // after the header, position still points at the header afterwards.
                            MyCollection category = (MyCollection) collections.get(position);

                            // This lookup uses the raw category id without the "d" mapping used
                            // elsewhere.
                            List result = (List) categoryCollections.get(((MyCollection) collections.get(position)).getCategory_id());
                            if (result != null&&result.size()>0) {
                                collections.removeAll(result);
                            }

                            categories.remove(category);
                            collectionAdapter.notifyDataSetChanged();

                            JSONObject params = new JSONObject();
                            try {
                                params.put("user_id", userId);
                                params.put("category_id", category.getCategory_id());

                                // Removes the header row itself, then the header object from its
                                // category's cache if it is present there.
                                collections.remove(position);
                                String tag = category.getCategory_id();
                                if(TextUtils.isEmpty(tag)){
                                    tag = "d";
                                }
                                List result_ = (List) categoryCollections.get(tag);
                                result_.remove(category);

                            } catch (Exception e) {
                            }

                            ApiClient3.post(UrlManager.COMPANION.getInstance().getApiVersionUrl() + "/page/favorite/category/delete", params, new ApiClient3.ResultCallback() {
                                @Override
                                public void onFailure() {
                                    super.onFailure();

                                }

                                @Override
                                public void onError(String errorMsg) {
                                    super.onError(errorMsg);
                                }

                                @Override
                                public void onSuccess(JSONObject response) {
                                    super.onSuccess(response);
                                    try {
                                        ToastUtils.showToast(getContext(), "已删除");
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        }
                    });
                    // The confirm text is built from the category name at click time, formatted
                    // into the remove_dir_title string.
                    removePopup.setContent(String.format(getContext().getString(R.string.remove_dir_title), ((MyCollection) collections.get(position)).getCategory_name()), getContext().getString(R.string.remove_dir_tips));
                }catch (Exception e){e.printStackTrace();}
            }

            @Override
            public void onSpreadClick(View view) {
                try {
                    int position = dataList.getChildAdapterPosition(view);

                    // the category's link marks it as expanded ("1") or collapsed ("")
                    if(TextUtils.isEmpty(((MyCollection)collections.get(position)).getLink())){
                        ((MyCollection)collections.get(position)).setLink("1");
                        collectionAdapter.notifyItemChanged(position);
                        // Expanding: the header row is passed as linkData, which fetches or reuses
                        // the category's first page.
                        loadMoreFavorites((MyCollection) collections.get(position));
                        return;
                    } else{
                        ((MyCollection)collections.get(position)).setLink("");
                        collectionAdapter.notifyItemChanged(position);

                        String tag = ((MyCollection)collections.get(position)).getCategory_id();
                        if(TextUtils.isEmpty(tag)){
                            tag = "d";
                        }
                        // Collapsing removes every cached row of this category, including later
                        // pages and a trailing "load more" row, because the cache holds the same
                        // objects shown in the list.
                        List result = (List) categoryCollections.get(tag);

                        if (result != null&&result.size()>0) {
                            collections.removeAll(result);
                        }
                        collectionAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {}
            }

            @Override
            public void onEditClick(View view) {
                try {
                    int position = dataList.getChildAdapterPosition(view);

                    // Opens the shared window in rename mode with the row's current name, id and
                    // position.
                    showCategoryPopup(((MyCollection)collections.get(position)).getCategory_name(), ((MyCollection)collections.get(position)).getCategory_id(),position);
                }catch (Exception e){}
            }
        });

        JSONObject params=new JSONObject();
        try {
            params.put("user_id",UserManager.getInstance().getUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Initial load: the category list comes from a POST with the user id, while favorites come
        // from per-category GETs in loadMoreFavorites.
        ApiClient3.post(UrlManager.COMPANION.getInstance().getFavoriteCategoryListUrl(), params, new ApiClient3.ResultCallback() {
            @Override
            public void onFailure() {
                refreshEmptyState();
            }

            @Override
            public void onError(String errorMsg){
                refreshEmptyState();
            }
            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                try {
                    List categorys = new Gson().fromJson(response.getString("fav_category_list"), new TypeToken<List<MyCollection>>() {
                    }.getType());
                    if (categorys.size() > 0) {
                        ((MyCollection)categorys.get(0)).setLink("1");
                        collections.addAll(categorys);
                        collectionAdapter.notifyDataSetChanged();
                        loadMoreFavorites((MyCollection) categorys.get(0));

                        // Filled after the headers are added to collections, and holds the same
                        // objects, so removing a header from categories by reference also works.
                        categories.addAll(categorys);
                    } else {
                        // An empty category list or an unreadable response shows the empty view
                        // only when no rows are loaded.
                        if (collections.size() < 1) {
                            dataList.setVisibility(View.GONE);
                            rootView.findViewById(R.id.nodata_layout).setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (collections.size() < 1) {
                        dataList.setVisibility(View.GONE);
                        rootView.findViewById(R.id.nodata_layout).setVisibility(View.VISIBLE);
                    }
                }

            }
        });
    }
    @Override
    public void onHiddenChanged(boolean hidden){
        // Each lifecycle and visibility callback reports to Tracker before passing on to the
        // Fragment implementation.
        Tracker.onHiddenChanged(this,hidden);
        super.onHiddenChanged(hidden);
    }
    @Override
    public void onPause(){
        Tracker.onPause(this);
        super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser){
        Tracker.setUserVisibleHint(this,isVisibleToUser);
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onResume()
    {
        Tracker.onResume(this);
        super.onResume();
    }
}
