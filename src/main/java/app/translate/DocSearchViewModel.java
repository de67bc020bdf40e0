/*
 * Runs a paged search over the user's translated documents and publishes each page of MyFile
 * results through a LiveData. search builds a URL from the versioned API base, the user id, the
 * search text and the current page. It then asks ApiClient3 for the doc_translateds field and
 * parses the returned JSON into a list. The success callback advances pageNumber by one after a
 * full page of 15 and sets it to 0 after a short or empty page. A new search text resets it to 1.
 * reloadLastSearch repeats the stored search text at whatever page is current.
 */
package app.translate;

import android.content.Context;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.network.ApiClient3;

import com.evvabex.activity.model.MyFile;
import com.evvabex.activity.utils.ToastUtils;
import com.evvabex.activity.utils.UrlManager;
import com.evvabex.activity.utils.UserManager;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Translated document search with paged results.
 */
public final class DocSearchViewModel extends ViewModel {
    private Context context;
    /**
     * The page sent to the server, starting at 1. It becomes 0 after a short or empty page and
     * returns to 1 only when the search text changes.
     */
    private int pageNumber;
    private final MutableLiveData<List<MyFile>> mutableResults;
    private final LiveData<List<MyFile>> results;
    /**
     * Last non-empty search text, compared on each call to decide whether paging restarts.
     */
    private String searchWord;

    public DocSearchViewModel(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        this.pageNumber = 1;
        this.mutableResults = new MutableLiveData<>();
        this.results = this.mutableResults;
        this.searchWord = "";
    }

    /**
     * Static accessors that let the anonymous callback read and write the private fields.
     */
    public static final Context access$getContext$p(DocSearchViewModel $this) {
        return $this.context;
    }

    public static final int access$getPageNumber$p(DocSearchViewModel $this) {
        return $this.pageNumber;
    }

    public static final MutableLiveData access$getMutableResults$p(DocSearchViewModel $this) {
        return $this.mutableResults;
    }

    public static final void access$setPageNumber$p(DocSearchViewModel $this, int param) {
        $this.pageNumber = param;
    }

    public final LiveData<List<MyFile>> getResults() {
        return this.results;
    }

    /**
     * Empty text is ignored entirely: no request is sent and no state changes.
     */
    public final void search(String searchWorld) {
        Intrinsics.checkNotNullParameter(searchWorld, "searchWorld");
        if (!TextUtils.isEmpty(searchWorld)) {
            // Example: searching "cat" after "dog" restarts at page 1, while searching "cat" again
            // keeps the current page.
            if (!searchWorld.equals(this.searchWord)) {
                this.pageNumber = 1;
            }
            this.searchWord = searchWorld;
            JSONObject params = new JSONObject();
            // The user id appears both in the URL path and in params under user_id.
            String userId = UserManager.getInstance().resolveUserId(this.context);

            try {
                params.put("user_id", userId);
            } catch (JSONException e) {
            }

            // The page_size of 15 here must stay in step with the 15 checked in onSuccess, or
            // paging stops early or runs on.
            ApiClient3.requestField(
                    UrlManager.Companion.getInstance().getApiVersionUrl()
                            + "/doc/"
                            + userId
                            + "/translate?s="
                            + searchWorld
                            + "&page_size=15&page="
                            + this.pageNumber,
                    params,
                    "doc_translateds",
                    new ApiClient3.ResultCallback() {
                        @Override
                        public void onFailure2() {
                            // Failures only show a network-error toast and leave pageNumber and
                            // the results unchanged.
                            ToastUtils.showNetError(
                                    DocSearchViewModel.access$getContext$p(
                                            DocSearchViewModel.this));
                        }

                        @Override
                        public void onError(String e) {
                            Intrinsics.checkNotNullParameter(e, "e");
                            ToastUtils.showNetError(
                                    DocSearchViewModel.access$getContext$p(
                                            DocSearchViewModel.this));
                        }

                        @Override
                        public void onSuccess(String sentence) {
                            Intrinsics.checkNotNullParameter(sentence, "sentence");
                            if (!TextUtils.isEmpty(sentence)) {
                                // MyFileListType supplies the generic list type that Gson needs to
                                // build MyFile elements.
                                List files = (List) new Gson()
                                        .fromJson(sentence, new MyFileListType().getType());
                                if (files.size() > 0) {
                                    MutableLiveData liveData =
                                            DocSearchViewModel.access$getMutableResults$p(
                                                    DocSearchViewModel.this);
                                    // The cast relies on Gson building an ArrayList for a List
                                    // target type.
                                    ArrayList fileList = (ArrayList) files;
                                    // Each page replaces the published value; pages are not
                                    // accumulated here.
                                    liveData.setValue(fileList);
                                    // A short page means there are no more results.
                                    if (fileList.size() < 15) {
                                        DocSearchViewModel.access$setPageNumber$p(
                                                DocSearchViewModel.this, 0);
                                        return;
                                    }
                                    // Example: a full page of 15 on page 2 moves pageNumber to 3
                                    // for the next call.
                                    int page = DocSearchViewModel.access$getPageNumber$p(
                                            DocSearchViewModel.this);
                                    DocSearchViewModel.access$setPageNumber$p(
                                            DocSearchViewModel.this, page + 1);
                                    return;
                                }
                            }
                            // Reached for an empty response string or an empty list; the last
                            // published results stay in place.
                            DocSearchViewModel.access$setPageNumber$p(
                                    DocSearchViewModel.this, 0);
                        }
                    });
        }
    }

    /**
     * When searchWord is still empty, as before the first search, this does nothing.
     */
    public final void reloadLastSearch() {
        this.search(this.searchWord);
    }
}
