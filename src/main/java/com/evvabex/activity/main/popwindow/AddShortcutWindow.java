/*
 * Shows a full-screen dialog for picking websites to pin as shortcuts, with three tabs: the
 * selected websites from PortalShortcutManager, the user's recent history fetched from the server,
 * and a custom name and URL form. One RecyclerView serves the first two tabs through a lazily
 * built HistoryAdapter bound to displayedItems, which each tab switch refills in place before
 * notifying the adapter. loadHistory derives favicon URLs, formats read times and inserts date
 * header rows into historyItems, and it copies them to the screen only while the recent tab's
 * indicator is visible. Toggling a row or submitting the form writes through PortalShortcutManager
 * and fires OnShortcutChangedListener, and the adapter's onOpenLink callback opens an embedded
 * WebView panel over the list. Instances must come from create or newInstance, so that activity
 * and listener are set before the adapter is first built.
 */
package com.evvabex.activity.main.popwindow;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.LoginWindowActivity;
import com.evvabex.activity.common.SafeWebViewClient;
import com.evvabex.activity.interpreter.util.SdkUtil;
import com.evvabex.activity.model.MyHistory;
import com.evvabex.activity.utils.DataTrackingUtil;
import com.evvabex.activity.utils.DensityUtils;
import com.evvabex.activity.utils.KeyboardUtils;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.PortalShortcutManager;
import com.evvabex.activity.utils.ResourceUtils;
import com.evvabex.activity.utils.ToastUtils;
import com.evvabex.activity.utils.UrlManager;
import com.evvabex.activity.utils.UserManager;
import com.google.gson.Gson;

import app.adapter2.HistoryAdapter;
import app.core.AppInitializer;
import app.network.ApiClient3;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import org.json.JSONObject;

/**
 * 自定义添加快捷方式的对话框
 */
public final class AddShortcutWindow extends DialogFragment {

    // 事件回调
    public interface OnShortcutChangedListener {
        /**
         * Called after a shortcut is added or removed through this window, either from the custom
         * form in onUseClick or from a toggled row in ShortcutItemCallback.saveItem.
         */
        void onShortcutChanged();
    }

    /**
     * Single factory holder; create forwards to its newInstance.
     */
    public static final Companion Companion = new Companion(null);

    /**
     * Returns a window with its activity and listener already set; both must be non-null or
     * newInstance throws before any window is made.
     */
    public static AddShortcutWindow create(Activity activity, OnShortcutChangedListener listener) {
        return Companion.newInstance(activity, listener);
    }

    /**
     * Context for the adapter, tab colors, dp conversion, toasts and the login screen; only
     * setActivity assigns it, so a window made with the plain constructor keeps it null.
     */
    private Activity activity;
    /**
     * May be null; every call site checks before calling it.
     */
    private OnShortcutChangedListener listener;
    /**
     * The one list the adapter is bound to; tab switches and history loads clear and refill this
     * same instance, so the adapter never needs rebinding, only notifyDataSetChanged.
     */
    private final List<MyHistory> displayedItems = new ArrayList<>();

    /**
     * Latest server history with date header rows mixed in, cached so the recent tab can show it
     * at once while a new request is still pending.
     */
    private List<MyHistory> historyItems = new ArrayList<>();
    /**
     * Null until onCreateView assigns it; the history callback and ShortcutItemCallback check for
     * null before looking up views.
     */
    private View rootView;

    /**
     * Holds the HistoryAdapter, which is built on the first getAdapter call and reused after that.
     */
    private final Lazy adapter$delegate;

    public AddShortcutWindow() {
        // createAdapter reads activity and displayedItems when the adapter is first built, so
        // activity must already be set by then, or the adapter receives null.
        this.adapter$delegate = LazyKt.lazy(() -> createAdapter(this));
    }

    /**
     * Hides the soft keyboard before dismissing, so it does not stay up after the dialog closes.
     */
    private static final void onCloseClick(AddShortcutWindow window, View view) {
        Tracker.onClick(view);
        KeyboardUtils2.hideSoftInput(window.getContext());
        window.dismiss();
    }

    /**
     * rootRef holds the inflated root view that every listener created in onCreateView shares.
     */
    private static final void onWebViewCloseClick(Ref.ObjectRef rootRef, View view) {
        Tracker.onClick(view);
        // Replaces the loaded page with about:blank before the panel is hidden, so the old page is
        // not left in the WebView behind the list.
        Tracker.loadUrl((WebView) ((View) rootRef.element).findViewById(R.id.c_webview), "about:blank");
        ((ConstraintLayout) ((View) rootRef.element).findViewById(R.id.webview_layout)).setVisibility(View.GONE);
    }

    /**
     * 获取根视图
     */
    public static final View getRootView(AddShortcutWindow addShortcutWindow) {
        // Null before onCreateView has run.
        return addShortcutWindow.rootView;
    }

    /**
     * 获取历史记录项
     */
    public static final List getHistoryItems(AddShortcutWindow addShortcutWindow) {
        // Returns the live cache itself, so a caller that clears it or adds to it changes the
        // window's cache directly.
        return addShortcutWindow.historyItems;
    }

    /**
     * 获取监听器
     */
    public static final OnShortcutChangedListener getListener(AddShortcutWindow addShortcutWindow) {
        return addShortcutWindow.listener;
    }

    /**
     * 获取显示项列表
     */
    public static final List getDisplayedItems(AddShortcutWindow addShortcutWindow) {
        // Returns the adapter's own backing list; changes made through it reach the screen after
        // notifyDataSetChanged.
        return addShortcutWindow.displayedItems;
    }

    /**
     * 设置Activity引用
     */
    public static final void setActivity(AddShortcutWindow dialog, Activity activity) {
        dialog.activity = activity;
    }

    /**
     * 设置监听器
     */
    public static final void setListener(AddShortcutWindow dialog, OnShortcutChangedListener listener) {
        dialog.listener = listener;
    }

    /**
     * The ShortcutItemCallback routes row toggles and link opens from the adapter back to this
     * window.
     */
    private static final HistoryAdapter createAdapter(AddShortcutWindow addShortcutWindow) {
        Activity activity = addShortcutWindow.activity;
        List<MyHistory> list = addShortcutWindow.displayedItems;
        return new HistoryAdapter(activity, list, new ShortcutItemCallback(addShortcutWindow));
    }

    /**
     * Requests the first page of up to 40 history entries for the current user and rebuilds
     * historyItems from the reply. onError and onFailure do nothing, so a failed request leaves
     * both the cache and the screen as they were.
     */
    private final void loadHistory() {
        // A failing put skips the fields after it, but the request is still sent.
        JSONObject body = new JSONObject();
        try {
            body.put("user_id", UserManager.getInstance().getUserId());
            body.put("include_video", false);
            body.put("distinct", true);
        } catch (Exception unused) {
        }
        // The user id appears both in the path and in the body.
        String url = UrlManager.Companion.getInstance().getApiVersionUrl() + "/user/" + UserManager.getInstance().getUserId() + "/page?page_size=40&page=1";
        // The "data" key is handed to postWithKey for the response, and onRaw parses whatever
        // string it delivers as a list of MyHistory.
        ApiClient3.postWithKey(url, body, "data", new ApiClient3.ResultCallback() {
            @Override
            public void onError(String e) {
                Intrinsics.checkNotNullParameter(e, "e");
            }

            @Override
            public void onFailure() {
            }

            @Override
            public void onRaw(String historys) {
                View item;
                Intrinsics.checkNotNullParameter(historys, "historys");
                // An empty reply changes nothing, not even the cache.
                if (!TextUtils.isEmpty(historys)) {
                    // HistoryListToken supplies the List<MyHistory> type that Gson needs to parse
                    // a generic list.
                    List list = (List) new Gson().fromJson(historys, new HistoryListToken().getType());
                    if (list.size() > 0) {
                        // The bound is read again on every pass because header rows are inserted
                        // into this same list while it is being walked.
                        for (int i = 0; i < list.size(); i++) {
                            String link = ((MyHistory) list.get(i)).getLink();
                            Intrinsics.checkNotNullExpressionValue(link, "getLink(...)");
                            String withoutScheme = StringsKt.replace(StringsKt.replace(link, "http://", "", false), "https://", "", false);
                            List parts = new Regex("/").split(withoutScheme, 0);
                            List domainParts;
                            // 去掉末尾的空段
                            trim:
                            {
                                if (!parts.isEmpty()) {
                                    // Walks backwards to the last non-empty segment and keeps
                                    // everything up to it, which in the example is the first three
                                    // segments.
                                    ListIterator iterator = parts.listIterator(parts.size());
                                    while (iterator.hasPrevious()) {
                                        if (((String) iterator.previous()).length() != 0) {
                                            // After previous(), nextIndex() is that segment's own
                                            // index, so adding 1 gives the number of segments to
                                            // keep.
                                            domainParts = CollectionsKt.take(parts, iterator.nextIndex() + 1);
                                            break trim;
                                        }
                                    }
                                }
                                // Reached only when every segment is empty.
                                domainParts = CollectionsKt.emptyList();
                            }
                            String[] domainArray = (String[]) domainParts.toArray(new String[0]);
                            ((MyHistory) list.get(i)).setIconUrl("https://" + domainArray[0] + "/favicon.ico");
                            // Formatting runs before the comparison below, so days are compared by
                            // their formatted labels, either the today string or yyyy.MM.dd, and
                            // the previous item already carries its label.
                            AddShortcutWindow.this.formatReadTime((MyHistory) list.get(i));
                            // 日期与上一条不同时插入日期标题，并跳过插入的标题
                            if (i == 0 || !TextUtils.equals(((MyHistory) list.get(i)).getDate(), ((MyHistory) list.get(i - 1)).getDate())) {
                                // A header row carries only a date and is placed just before the
                                // first item of each day.
                                MyHistory myHistory = new MyHistory();
                                myHistory.setDate(((MyHistory) list.get(i)).getDate());
                                list.add(i, myHistory);
                                // Moves past the inserted header so that i points at the current
                                // item again, and the next pass compares with a real item rather
                                // than a header. For A and B from one day and C from the next: i=0
                                // inserts a header and moves to A at 1, i=2 is B with the same
                                // label, i=3 is C with a new label, so a header goes in at 3 and C
                                // moves to 4, giving [H, A, B, H, C].
                                i++;
                            }
                        }
                        // The cache is replaced, not merged, with the list that now contains the
                        // header rows.
                        AddShortcutWindow.getHistoryItems(AddShortcutWindow.this).clear();
                        List historyItems = AddShortcutWindow.getHistoryItems(AddShortcutWindow.this);
                        Intrinsics.checkNotNull(list);
                        historyItems.addAll(list);
                    } else {
                        // A reply that parses to an empty list clears the cache; the empty state
                        // below appears only if the recent tab is selected.
                        AddShortcutWindow.getHistoryItems(AddShortcutWindow.this).clear();
                    }
                    View rootView = AddShortcutWindow.getRootView(AddShortcutWindow.this);
                    // Without a view or an indicator, updating the cache is all that happens.
                    if (rootView == null || (item = rootView.findViewById(R.id.recently_indicator)) == null) {
                        return;
                    }
                    // A visible indicator means the recent tab is selected. On any other tab only
                    // the cached history changes.
                    if (item.getVisibility() == View.VISIBLE) {
                        // displayedItems receives the cache's entries in a separate list, so later
                        // cache changes do not reach the adapter until the next refill.
                        if (AddShortcutWindow.getHistoryItems(AddShortcutWindow.this).size() > 0) {
                            View rootView3 = AddShortcutWindow.getRootView(AddShortcutWindow.this);
                            Group group = rootView3 != null ? (Group) rootView3.findViewById(R.id.nodata_group) : null;
                            if (group != null) {
                                group.setVisibility(View.GONE);
                            }
                            AddShortcutWindow.getDisplayedItems(AddShortcutWindow.this).clear();
                            AddShortcutWindow.getDisplayedItems(AddShortcutWindow.this).addAll(AddShortcutWindow.getHistoryItems(AddShortcutWindow.this));
                            AddShortcutWindow.this.getAdapter().notifyDataSetChanged();
                            View rootView4 = AddShortcutWindow.getRootView(AddShortcutWindow.this);
                            RecyclerView recyclerView = rootView4 != null ? (RecyclerView) rootView4.findViewById(R.id.web_recycler) : null;
                            if (recyclerView != null) {
                                recyclerView.setVisibility(View.VISIBLE);
                                return;
                            }
                            return;
                        }
                        // With no history the list is hidden and the shared empty-state views are
                        // set up for "no records". Padding and background are reset because the
                        // logged-out state in onRecentlyClick sets them on the same text view.
                        View rootView5 = AddShortcutWindow.getRootView(AddShortcutWindow.this);
                        RecyclerView recyclerView = (RecyclerView) (rootView5 != null ? rootView5.findViewById(R.id.web_recycler) : null);
                        if (recyclerView != null) {
                            recyclerView.setVisibility(View.GONE);
                        }
                        View rootView6 = AddShortcutWindow.getRootView(AddShortcutWindow.this);
                        Group group = (Group) (rootView6 != null ? rootView6.findViewById(R.id.nodata_group) : null);
                        if (group != null) {
                            group.setVisibility(View.VISIBLE);
                        }
                        View rootView7 = AddShortcutWindow.getRootView(AddShortcutWindow.this);
                        ImageView imageView = (ImageView) (rootView7 != null ? rootView7.findViewById(R.id.nodata_iv) : null);
                        if (imageView != null) {
                            imageView.setImageResource(R.drawable.no_data3);
                        }
                        View rootView8 = AddShortcutWindow.getRootView(AddShortcutWindow.this);
                        TextView textView = (TextView) (rootView8 != null ? rootView8.findViewById(R.id.nodata_tv) : null);
                        if (textView != null) {
                            textView.setText(R.string.no_records);
                        }
                        View rootView9 = AddShortcutWindow.getRootView(AddShortcutWindow.this);
                        TextView textView2 = (TextView) (rootView9 != null ? rootView9.findViewById(R.id.nodata_tv) : null);
                        if (textView2 != null) {
                            textView2.setTextColor(Color.parseColor("#9B9E9C"));
                        }
                        View rootView10 = AddShortcutWindow.getRootView(AddShortcutWindow.this);
                        TextView textView3 = (TextView) (rootView10 != null ? rootView10.findViewById(R.id.nodata_tv) : null);
                        if (textView3 != null) {
                            textView3.setPadding(0, 0, 0, 0);
                        }
                        View rootView11 = AddShortcutWindow.getRootView(AddShortcutWindow.this);
                        TextView textView4 = (TextView) (rootView11 != null ? rootView11.findViewById(R.id.nodata_tv) : null);
                        if (textView4 != null) {
                            textView4.setBackground(null);
                        }
                    }
                }
            }
        });
    }

    /**
     * If show throws, the exception is swallowed and the click event is not logged.
     */
    public final void show(FragmentManager fragmentManager) {
        Intrinsics.checkNotNullParameter(fragmentManager, "fragmentManager");
        try {
            // The "add_shortcut" tag identifies this fragment in the manager.
            show(fragmentManager, "add_shortcut");
            DataTrackingUtil.trackSimpleEvent("click_add_web_shortcut");
        } catch (Exception unused) {
        }
    }

    /**
     * Sets both window dimensions to match parent. A missing dialog or window ends the try
     * silently. History is requested on every call, but only when a user id is present.
     */
    @Override
    public void onResume() {
        try {
            Dialog dialog = getDialog();
            Intrinsics.checkNotNull(dialog);
            Window window = dialog.getWindow();
            Intrinsics.checkNotNull(window);
            WindowManager.LayoutParams attributes = window.getAttributes();
            Intrinsics.checkNotNullExpressionValue(attributes, "getAttributes(...)");
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
            attributes.height = WindowManager.LayoutParams.MATCH_PARENT;
            Dialog dialog2 = getDialog();
            Intrinsics.checkNotNull(dialog2);
            Window window2 = dialog2.getWindow();
            Intrinsics.checkNotNull(window2);
            window2.setAttributes(attributes);
        } catch (Exception unused) {
        }
        if (!TextUtils.isEmpty(UserManager.getInstance().getUserId())) {
            loadHistory();
        }
        super.onResume();
    }

    /**
     * Sets the date and time labels of one history row from its read_at value. A row read less
     * than 24 hours ago and on the same day of the month as now gets the today label plus a
     * relative time. Any other row gets yyyy.MM.dd plus an H:mm clock time. Any exception is
     * swallowed and leaves both labels unset.
     */
    public final void formatReadTime(MyHistory myHistory) {
        String dateText;
        Intrinsics.checkNotNullParameter(myHistory, "myHistory");
        try {
            // read_at is in seconds; multiplying by 1000 gives the milliseconds that Date expects.
            long read_at = myHistory.getRead_at() * 1000L;
            Date date = new Date(read_at);
            String timeText = "";
            long elapsed = System.currentTimeMillis() - read_at;
            Date now = new Date();
            // 86,400,000 ms is 24 hours. getDate compares only the day of the month, so a row from
            // the same day number of another month still falls into this branch through the
            // 24-hour test.
            if (elapsed >= 86400000 || date.getDate() != now.getDate()) {
                dateText = new SimpleDateFormat("yyyy.MM.dd").format(date);
                // Hours are not padded but minutes are: 9 h 5 min gives "9:05", and 14 h 30 min
                // gives "14:30".
                int minutes = date.getMinutes();
                if (minutes < 10) {
                    timeText = date.getHours() + ":0" + minutes;
                } else {
                    timeText = date.getHours() + ":" + date.getMinutes();
                }
            } else {
                // An elapsed time of up to 60,000 ms, including a read_at ahead of the clock, gets
                // the one-minute label.
                if (elapsed > 60000) {
                    if (elapsed < 3600000) {
                        // Whole minutes, rounded down: 45 min (2,700,000 ms) gives "45" followed
                        // by the minutes_ago string.
                        timeText = (elapsed / 60000) + AppInitializer.getContext().getString(R.string.minutes_ago);
                    } else if (elapsed < 86400000) {
                        // Whole hours, rounded down: 90 min gives 1 and so the one_hour_ago label,
                        // while 3 h gives "3" followed by hours_ago.
                        long hours = elapsed / 3600000;
                        timeText = hours > 1 ? hours + AppInitializer.getContext().getString(R.string.hours_ago) : AppInitializer.getContext().getString(R.string.one_hour_ago);
                    }
                } else {
                    timeText = AppInitializer.getContext().getString(R.string.one_minute_ago);
                }
                dateText = AppInitializer.getContext().getString(R.string.today);
            }
            myHistory.setDate(dateText);
            myHistory.setTime(timeText);
        } catch (Exception unused) {
        }
    }

    /**
     * The window background is set fully transparent. Any exception while
     * wiring views is swallowed, and the inflated view is still returned, possibly with some
     * listeners not attached.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
        // Shared holder whose element is the inflated root; every listener built below reaches
        // views through it.
        final Ref.ObjectRef objectRef = new Ref.ObjectRef();
        View inflate = inflater.inflate(R.layout.web_shortcut_popwindow, container, false);
        objectRef.element = inflate;
        try {
            // Assigned before any wiring, so the history callback and ShortcutItemCallback can
            // find the views even if a later step throws.
            this.rootView = inflate;
            ((TextView) inflate.findViewById(R.id.recommend_title)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AddShortcutWindow.onRecommendClick(AddShortcutWindow.this, objectRef, view);
                }
            });
            ((TextView) ((View) objectRef.element).findViewById(R.id.recently_title)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AddShortcutWindow.onRecentlyClick(AddShortcutWindow.this, objectRef, view);
                }
            });
            // The list starts with the selected websites, the same content that onRecommendClick
            // loads.
            this.displayedItems.addAll(PortalShortcutManager.Companion.getInstance().getSelectedWebsites());
            ((RecyclerView) ((View) objectRef.element).findViewById(R.id.web_recycler)).setLayoutManager(new LinearLayoutManager(this.activity));
            ((RecyclerView) ((View) objectRef.element).findViewById(R.id.web_recycler)).setAdapter(getAdapter());
            ((TextView) ((View) objectRef.element).findViewById(R.id.custom_title)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AddShortcutWindow.onCustomClick(AddShortcutWindow.this, objectRef, view);
                }
            });
            ((ImageView) ((View) objectRef.element).findViewById(R.id.web_name_editiv)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AddShortcutWindow.onNameEditClick(objectRef, view);
                }
            });
            ((EditText) ((View) objectRef.element).findViewById(R.id.web_name_edittext)).setOnFocusChangeListener(new NameFocusListener(objectRef));
            ((ImageView) ((View) objectRef.element).findViewById(R.id.web_url_editiv)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AddShortcutWindow.onUrlEditClick(objectRef, view);
                }
            });
            ((EditText) ((View) objectRef.element).findViewById(R.id.web_url_edittext)).setFilters(new InputFilter[]{new SpaceStripFilter()});
            ((EditText) ((View) objectRef.element).findViewById(R.id.web_url_edittext)).setOnFocusChangeListener(new UrlFocusListener(objectRef));
            Object root = objectRef.element;
            Intrinsics.checkNotNull(root);
            ((ImageView) ((View) root).findViewById(R.id.close)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AddShortcutWindow.onCloseClick(AddShortcutWindow.this, view);
                }
            });
            // The embedded preview WebView runs with JavaScript and DOM storage on, and
            // ProgressChromeClient drives its progress bar.
            WebSettings settings = ((WebView) ((View) objectRef.element).findViewById(R.id.c_webview)).getSettings();
            Intrinsics.checkNotNullExpressionValue(settings, "getSettings(...)");
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            ((WebView) ((View) objectRef.element).findViewById(R.id.c_webview)).setWebViewClient(new SafeWebViewClient());
            ((WebView) ((View) objectRef.element).findViewById(R.id.c_webview)).setWebChromeClient(new ProgressChromeClient(objectRef));
            ((ImageView) ((View) objectRef.element).findViewById(R.id.webview_close)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AddShortcutWindow.onWebViewCloseClick(objectRef, view);
                }
            });
            ((TextView) ((View) objectRef.element).findViewById(R.id.use_bt)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AddShortcutWindow.onUseClick(objectRef, AddShortcutWindow.this, view);
                }
            });
        } catch (Exception ignored) {
        }
        return (View) objectRef.element;
    }

    /**
     * The first call builds the adapter through createAdapter; later calls return the same
     * instance.
     */
    public final HistoryAdapter getAdapter() {
        return (HistoryAdapter) adapter$delegate.getValue();
    }

    /**
     * Selects the recommend tab: disables both custom fields, gives this tab's title the active
     * color and the other titles the inactive one, hides the custom form and the empty state, and
     * refills the list with the selected websites. A tap on the tab that is already selected,
     * judged by its indicator's visibility, does nothing.
     */
    private static final void onRecommendClick(AddShortcutWindow window, Ref.ObjectRef rootRef, View view) {
        Tracker.onClick(view);
        if (((View) rootRef.element).findViewById(R.id.recommend_indicator).getVisibility() != View.VISIBLE) {
            ((EditText) ((View) rootRef.element).findViewById(R.id.web_name_edittext)).setEnabled(false);
            ((EditText) ((View) rootRef.element).findViewById(R.id.web_url_edittext)).setEnabled(false);
            ((TextView) ((View) rootRef.element).findViewById(R.id.recommend_title))
                    .setTextColor(ResourceUtils.resolveColor(window.activity, R.color.web_popwindow_title));
            ((TextView) ((View) rootRef.element).findViewById(R.id.recently_title))
                    .setTextColor(ResourceUtils.resolveColor(window.activity, R.color.portal_shortcut_set));
            ((TextView) ((View) rootRef.element).findViewById(R.id.custom_title))
                    .setTextColor(ResourceUtils.resolveColor(window.activity, R.color.portal_shortcut_set));
            ((Group) ((View) rootRef.element).findViewById(R.id.custom_group)).setVisibility(View.GONE);
            ((View) rootRef.element).findViewById(R.id.recommend_indicator).setVisibility(View.VISIBLE);
            ((View) rootRef.element).findViewById(R.id.recently_indicator).setVisibility(View.GONE);
            ((Group) ((View) rootRef.element).findViewById(R.id.nodata_group)).setVisibility(View.GONE);
            // Refilled from PortalShortcutManager on every switch to this tab rather than taken
            // from a cache.
            window.displayedItems.clear();
            window.displayedItems.addAll(PortalShortcutManager.Companion.getInstance().getSelectedWebsites());
            window.getAdapter().notifyDataSetChanged();
            ((RecyclerView) ((View) rootRef.element).findViewById(R.id.web_recycler)).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Selects the recent tab. Logged-out users see the empty state turned into a login prompt.
     * Otherwise the cached history is shown at once and a fresh load starts, and its reply
     * replaces the list if this tab is still selected when it arrives.
     */
    private static final void onRecentlyClick(AddShortcutWindow window, Ref.ObjectRef rootRef, View view) {
        Tracker.onClick(view);
        if (((View) rootRef.element).findViewById(R.id.recently_indicator).getVisibility() != View.VISIBLE) {
            ((EditText) ((View) rootRef.element).findViewById(R.id.web_name_edittext)).setEnabled(false);
            ((EditText) ((View) rootRef.element).findViewById(R.id.web_url_edittext)).setEnabled(false);
            ((TextView) ((View) rootRef.element).findViewById(R.id.recently_title))
                    .setTextColor(ResourceUtils.resolveColor(window.activity, R.color.web_popwindow_title));
            ((TextView) ((View) rootRef.element).findViewById(R.id.recommend_title))
                    .setTextColor(ResourceUtils.resolveColor(window.activity, R.color.portal_shortcut_set));
            ((TextView) ((View) rootRef.element).findViewById(R.id.custom_title))
                    .setTextColor(ResourceUtils.resolveColor(window.activity, R.color.portal_shortcut_set));
            ((Group) ((View) rootRef.element).findViewById(R.id.custom_group)).setVisibility(View.GONE);
            ((View) rootRef.element).findViewById(R.id.recently_indicator).setVisibility(View.VISIBLE);
            ((View) rootRef.element).findViewById(R.id.recommend_indicator).setVisibility(View.GONE);
            if (TextUtils.isEmpty(UserManager.getInstance().getUserId())) {
                // 未登录时显示登录入口
                ((RecyclerView) ((View) rootRef.element).findViewById(R.id.web_recycler)).setVisibility(View.GONE);
                ((Group) ((View) rootRef.element).findViewById(R.id.nodata_group)).setVisibility(View.VISIBLE);
                ((ImageView) ((View) rootRef.element).findViewById(R.id.nodata_iv)).setImageResource(R.drawable.nodata_login);
                ((TextView) ((View) rootRef.element).findViewById(R.id.nodata_tv)).setText(R.string.log_in_to_view);
                ((TextView) ((View) rootRef.element).findViewById(R.id.nodata_tv)).setTextColor(Color.WHITE);
                ((TextView) ((View) rootRef.element).findViewById(R.id.nodata_tv))
                        .setPadding(DensityUtils.dp2px(window.activity, 22.0f), DensityUtils.dp2px(window.activity, 9.0f),
                                DensityUtils.dp2px(window.activity, 22.0f), DensityUtils.dp2px(window.activity, 9.0f));
                ((TextView) ((View) rootRef.element).findViewById(R.id.nodata_tv))
                        .setBackgroundResource(R.drawable.green_gradient_elliptic_but);
                ((TextView) ((View) rootRef.element).findViewById(R.id.nodata_tv)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AddShortcutWindow.onLoginClick(window, view);
                    }
                });
                // Returns before any history request, so nothing is loaded without a user id.
                return;
            }
            window.displayedItems.clear();
            window.displayedItems.addAll(window.historyItems);
            window.getAdapter().notifyDataSetChanged();
            ((RecyclerView) ((View) rootRef.element).findViewById(R.id.web_recycler)).setVisibility(View.VISIBLE);
            // Started after the indicator is made visible, so the visibility check in loadHistory
            // sees this tab as selected when the reply arrives.
            window.loadHistory();
        }
    }

    /**
     * Opens the login screen, or does nothing if activity was never set.
     */
    private static final void onLoginClick(AddShortcutWindow window, View view) {
        Activity activity = window.activity;
        if (activity != null) {
            activity.startActivity(new Intent(window.activity, LoginWindowActivity.class));
        }
    }

    /**
     * Selects the custom tab, judged by the custom group's visibility. It hides the list, both
     * indicators and the empty state, shows the form, and enables the two fields that the other
     * tabs disable.
     */
    private static final void onCustomClick(AddShortcutWindow window, Ref.ObjectRef rootRef, View view) {
        Tracker.onClick(view);
        if (((Group) ((View) rootRef.element).findViewById(R.id.custom_group)).getVisibility() != View.VISIBLE) {
            ((TextView) ((View) rootRef.element).findViewById(R.id.custom_title))
                    .setTextColor(ResourceUtils.resolveColor(window.activity, R.color.web_popwindow_title));
            ((TextView) ((View) rootRef.element).findViewById(R.id.recommend_title))
                    .setTextColor(ResourceUtils.resolveColor(window.activity, R.color.portal_shortcut_set));
            ((TextView) ((View) rootRef.element).findViewById(R.id.recently_title))
                    .setTextColor(ResourceUtils.resolveColor(window.activity, R.color.portal_shortcut_set));
            ((RecyclerView) ((View) rootRef.element).findViewById(R.id.web_recycler)).setVisibility(View.GONE);
            ((View) rootRef.element).findViewById(R.id.recommend_indicator).setVisibility(View.GONE);
            ((View) rootRef.element).findViewById(R.id.recently_indicator).setVisibility(View.GONE);
            ((Group) ((View) rootRef.element).findViewById(R.id.nodata_group)).setVisibility(View.GONE);
            ((Group) ((View) rootRef.element).findViewById(R.id.custom_group)).setVisibility(View.VISIBLE);
            ((EditText) ((View) rootRef.element).findViewById(R.id.web_name_edittext)).setEnabled(true);
            ((EditText) ((View) rootRef.element).findViewById(R.id.web_url_edittext)).setEnabled(true);
        }
    }

    /**
     * Focusing the field triggers the focused styling in NameFocusListener.
     */
    private static final void onNameEditClick(Ref.ObjectRef rootRef, View view) {
        Tracker.onClick(view);
        ((EditText) ((View) rootRef.element).findViewById(R.id.web_name_edittext)).requestFocus();
    }

    /**
     * Focusing the field triggers the focused styling in UrlFocusListener.
     */
    private static final void onUrlEditClick(Ref.ObjectRef rootRef, View view) {
        Tracker.onClick(view);
        ((EditText) ((View) rootRef.element).findViewById(R.id.web_url_edittext)).requestFocus();
    }

    /**
     * Adds a custom shortcut from the two fields. Nothing happens if either field is empty. If
     * SdkUtil.isURL rejects the address, url_invalid is shown and the window stays open. Any exception
     * is swallowed.
     */
    private static final void onUseClick(Ref.ObjectRef rootRef, AddShortcutWindow window, View view) {
        Tracker.onClick(view);
        try {
            Editable urlText = ((EditText) ((View) rootRef.element).findViewById(R.id.web_url_edittext)).getText();
            Intrinsics.checkNotNullExpressionValue(urlText, "getText(...)");
            // Both inputs are trimmed at the ends, so an input made only of whitespace counts as
            // empty below.
            String url = StringsKt.trim(urlText).toString();
            Editable nameText = ((EditText) ((View) rootRef.element).findViewById(R.id.web_name_edittext)).getText();
            Intrinsics.checkNotNullExpressionValue(nameText, "getText(...)");
            String name = StringsKt.trim(nameText).toString();
            if (TextUtils.isEmpty(url) || TextUtils.isEmpty(name)) {
                return;
            }
            if (SdkUtil.isURL(url)) {
                // Stays empty if host extraction throws, and the shortcut is still added.
                String favicon = "";
                try {
                    String withoutScheme = StringsKt.replace(StringsKt.replace(url, "http://", "", false), "https://", "", false);
                    List parts = new Regex("/").split(withoutScheme, 0);
                    List domainParts;
                    // 去掉末尾的空段
                    trim:
                    {
                        if (!parts.isEmpty()) {
                            ListIterator iterator = parts.listIterator(parts.size());
                            while (iterator.hasPrevious()) {
                                if (((String) iterator.previous()).length() != 0) {
                                    domainParts = CollectionsKt.take(parts, iterator.nextIndex() + 1);
                                    break trim;
                                }
                            }
                        }
                        domainParts = CollectionsKt.emptyList();
                    }
                    String[] domainArray = (String[]) domainParts.toArray(new String[0]);
                    favicon = "https://" + domainArray[0] + "/favicon.ico";
                } catch (Exception ignored) {
                }
                // Stores the trimmed URL as typed, scheme included, with "custom" as the last
                // argument.
                PortalShortcutManager.Companion.getInstance().addShortcutDefaultIcon(url, name, favicon, "custom");
                OnShortcutChangedListener listener = window.listener;
                if (listener != null) {
                    listener.onShortcutChanged();
                }
                // The window closes only after a successful add, and only after the listener has
                // been told.
                window.dismiss();
            } else {
                ToastUtils.showLongToastRes(window.activity, R.string.url_invalid);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Holder for newInstance; the marker constructor only forwards to the private one.
     */
    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Checks both arguments for null, then sets them on a new window through the static
         * setters.
         */
        public final AddShortcutWindow newInstance(Activity activity, OnShortcutChangedListener onEventListener) {
            Intrinsics.checkNotNullParameter(activity, "activity");
            Intrinsics.checkNotNullParameter(onEventListener, "onEventListener");
            AddShortcutWindow window = new AddShortcutWindow();
            AddShortcutWindow.setActivity(window, activity);
            AddShortcutWindow.setListener(window, onEventListener);
            return window;
        }

        private Companion() {
        }
    }
}
