/*
 * Shows the user's translation styles in a list backed by GlossaryAdapter5 and fed by a
 * TranslationStyleViewModel that the host sets before the view is created. onCreateView inflates
 * the layout, subscribes to the view model's styles LiveData, then wires the RecyclerView.
 * onResume asks the view model to reload, and each emission refreshes the adapter and toggles the
 * empty view. For VIP users a tap opens EditStyleActivity and a long press asks to delete the
 * style via DeleteConfirmCallback. For other users the list is dimmed and masked, with no item
 * listeners.
 */
package com.evvabex.activity.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.GlossaryAdapter5;
import app.core.AppInitializer;
import app.translate.TranslationStyleViewModel;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.EditStyleActivity;
import com.evvabex.activity.model.TranslationStyleModel;
import com.evvabex.activity.utils.DataTrackingUtil;
import com.evvabex.activity.utils.UserManager;
import com.evvabex.activity.view.DrawableTextView;

import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import org.json.JSONException;
import org.json.JSONObject;

import popup.DialogHelper2;

public final class TranslationStyleListFragment extends Fragment {

    /**
     * Set from outside via setStyleViewModel. While it is null, no styles are observed, loaded,
     * opened or deleted.
     */
    private TranslationStyleViewModel styleViewModel;
    /**
     * Passed on to EditStyleActivity as the isFromWeb extra.
     */
    private boolean fromWeb;

    private final GlossaryAdapter5 adapter;
    private DrawableTextView emptyView;
    private View listMaskView;

    /**
     * 构造器
     */
    public TranslationStyleListFragment() {
        // During construction the fragment has no host yet, so getContext() returns null and the
        // adapter gets the application context.
        Context context = getContext() != null ? getContext() : AppInitializer.getAppContext();
        Intrinsics.checkNotNull(context);
        this.adapter = new GlossaryAdapter5(context);
    }

    /**
     * Static accessor that DeleteConfirmCallback uses to reach the view model at click time.
     */
    public static TranslationStyleViewModel getStyleViewModel(TranslationStyleListFragment fragment) {
        return fragment.styleViewModel;
    }

    public final boolean isFromWeb() {
        return this.fromWeb;
    }

    public final void setFromWeb(boolean fromWeb) {
        this.fromWeb = fromWeb;
    }

    public final void setStyleViewModel(TranslationStyleViewModel viewModel) {
        this.styleViewModel = viewModel;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");

        View rootView = inflater.inflate(R.layout.fragment_style_list, container, false);
        this.emptyView = rootView.findViewById(R.id.ly_empty);
        this.listMaskView = rootView.findViewById(R.id.list_mask);

        // emptyView and listMaskView are looked up first because the observer and
        // setupRecyclerView both use them.
        observeStyles();
        setupRecyclerView(rootView);

        return rootView;
    }

    private void observeStyles() {
        if (styleViewModel != null) {
            LiveData<List<TranslationStyleModel>> styleData = styleViewModel.getStyles();
            if (styleData != null) {
                Function1 function = styles -> updateStyleList(TranslationStyleListFragment.this, (List<TranslationStyleModel>) styles);
                // Tied to the view lifecycle owner, so values arrive only once the view is
                // started, and each onCreateView makes a new subscription.
                styleData.observe(getViewLifecycleOwner(), new FunctionObserver(function));
            }
        }
    }

    /**
     * Returns Unit because it serves as the body of a Kotlin Function1. A null or empty list shows
     * the empty view, and null is replaced with an empty list before reaching the adapter. For
     * example, null shows the empty view and clears the rows, while three styles hide it and show
     * three rows.
     */
    private static Unit updateStyleList(TranslationStyleListFragment fragment, List<TranslationStyleModel> list) {
        if (list == null || list.isEmpty()) {
            visibleEmpty(fragment);
        } else {
            gone(fragment);
        }

        if (list == null) {
            list = CollectionsKt.emptyList();
        }
        fragment.adapter.setStyles(list);
        return Unit.INSTANCE;
    }

    /**
     * Does nothing when the layout had no ly_empty view.
     */
    private static void visibleEmpty(TranslationStyleListFragment fragment) {
        if (fragment.emptyView != null) {
            fragment.emptyView.setVisibility(View.VISIBLE);
        }
    }

    private static void gone(TranslationStyleListFragment fragment) {
        if (fragment.emptyView != null) {
            fragment.emptyView.setVisibility(View.GONE);
        }
    }

    private void setupRecyclerView(View rootView) {
        RecyclerView recyclerView = rootView.findViewById(R.id.scroll_view);
        recyclerView.setAdapter(this.adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // VIP status is read once, when the view is built, so a change shows only after the view
        // is recreated.
        boolean isVip = UserManager.getInstance().isVip();
        if (!isVip) {
            // Non-VIP users see the list at 40% opacity under a visible mask. Rows get no
            // listeners, and only the empty view answers taps, by reporting the click.
            recyclerView.setAlpha(0.4f);
            if (this.listMaskView != null) {
                this.listMaskView.setVisibility(View.VISIBLE);
            }

            if (this.emptyView != null) {
                View.OnClickListener listener = view -> onEmptyClick(view);
                this.emptyView.setOnClickListener(listener);
            }
        } else {
            GlossaryAdapter5.OnStyleClickListener styleClickListener
                    =  new GlossaryAdapter5.OnStyleClickListener() {
                @Override
                public void onItemClick(int position) {
                    // The adapter position indexes the view model's current styles value. Any null
                    // along the way simply ends the tap.
                    if (getContext() != null) {
                        if (styleViewModel != null) {
                            LiveData<List<TranslationStyleModel>> data = styleViewModel.getStyles();
                            if (data != null) {
                                List<TranslationStyleModel> styles = data.getValue();
                                if (styles != null) {
                                    TranslationStyleModel style = styles.get(position);
                                    if (style != null) {
                                        TranslationStyleListFragment fragment = TranslationStyleListFragment.this;

                                        // Reports the entry event before opening the editor. A
                                        // JSON failure is only printed, so the editor still opens.
                                        try {
                                            JSONObject jsonObject = new JSONObject();
                                            jsonObject.put("from", "translation_config_component");
                                            DataTrackingUtil.trackEvent("enter_debug_translation_style", jsonObject);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        Intent intent = new Intent(fragment.getContext(), EditStyleActivity.class);
                                        // The style travels as an intent extra; isCreated is
                                        // always true on this path.
                                        intent.putExtra("style", style);
                                        intent.putExtra("isCreated", true);
                                        intent.putExtra("isFromWeb", fragment.isFromWeb());

                                        Context context = fragment.getContext();
                                        if (context != null) {
                                            context.startActivity(intent);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                @Override
                public boolean onItemLongClick(TranslationStyleModel styleModel) {
                    Intrinsics.checkNotNullParameter(styleModel, "translationStyleModel");

                    // The holder lets DeleteConfirmCallback reach a dialog that exists only after
                    // createAlertDialog returns, since the callback has to be passed into that
                    // call.
                    Ref.ObjectRef<Dialog> dialogHolder  = new Ref.ObjectRef<>();

                    DialogHelper2.DialogBuilder builder = DialogHelper2.factory;

                    Context context = getContext() != null ? getContext() : AppInitializer.getAppContext();
                    Intrinsics.checkNotNull(context);

                    // Without an attached context, the message falls back to an empty string.
                    Dialog dialog = builder.createAlertDialog(context,
                            getContext() != null ? getContext().getResources().getString(R.string.confime_delete_style) : "",
                            new DeleteConfirmCallback(dialogHolder, TranslationStyleListFragment.this, styleModel));
                    dialogHolder.element = dialog;
                    Window window = dialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawableResource(R.drawable.white_card_bg_r12);
                    }
                    ((AlertDialog) dialogHolder.element).show();

                    // Returning true marks the long press as handled.
                    return true;
                }
            };
            this.adapter.setOnStyleClickListener(styleClickListener);
        }
    }

    /**
     * Reports the tap on the empty view to Tracker.
     */
    private static void onEmptyClick(View view) {
        Tracker.onClick(view);
        new EmptyClickListener();
    }

    @Override
    public void onPause() {
        // Each lifecycle hook reports to Tracker before calling super.
        Tracker.onPause(this);
        super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Tracker.setUserVisibleHint(this, isVisibleToUser);
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onResume() {
        Tracker.onResume(this);
        super.onResume();
        // Each resume reloads the styles. The result reaches the list through the LiveData
        // observer set in onCreateView.
        if (styleViewModel != null) {
            styleViewModel.loadStyles();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Tracker.onHiddenChanged(this, hidden);
        super.onHiddenChanged(hidden);
    }
}
