/*
 * Shows an error screen for the comic upload flow: the title shows, as HTML, whatever error
 * message the activity-scoped ComicUploadViewModel publishes, and the reload button finishes the
 * host activity. onViewCreated gets the shared view model, then binds views, observes and wires
 * the button in that order, since the observer and listener read the fields bindViews sets.
 */
package com.evvabex.activity.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.view.DrawableTextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.translate.ComicUploadViewModel;

public final class ComicErrorFragment extends Fragment {
    /**
     * Holds 8, the same value as the platform's View.GONE constant.
     */
    public static final int GONE;
    public static final Companion Companion = new Companion(null);

    private ComicUploadViewModel viewModel;

    private TextView reloadButton;

    private DrawableTextView titleView;

    static {
        GONE = 8;
    }

    public ComicErrorFragment() {
        // Passing the layout id to the Fragment constructor makes the base class inflate it, which
        // is why there is no onCreateView override and setup starts in onViewCreated.
        super(R.layout.fragment_comic_error);
    }

    /**
     * The casts require these ids to be a TextView and a DrawableTextView, and both fields must be
     * set before observeViewModel or bindReloadButton runs.
     */
    private final void bindViews(View view) {
        View error = view.findViewById(R.id.reload_button);
        this.reloadButton = (TextView) error;
        View title = view.findViewById(R.id.comic_error_title);
        this.titleView = (DrawableTextView) title;
    }

    private final void bindReloadButton() {
        View view = null;
        View reloadButton = this.reloadButton;
        if (reloadButton == null) {
            Intrinsics.throwUninitializedPropertyAccessException("reloadButton");
        } else {
            view = reloadButton;
        }
        view.setOnClickListener(clicked -> onReloadClick(this, clicked));
    }

    /**
     * A tap ends the host activity; when the fragment is detached getActivity returns null and the
     * tap is only tracked.
     */
    private static final void onReloadClick(ComicErrorFragment fragment, View view) {
        Tracker.onClick(view);
        Activity activity = fragment.getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    private final void observeViewModel() {
        ComicUploadViewModel viewModel = this.viewModel;
        if (viewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            viewModel = null;
        }
        // Observing with the view lifecycle owner detaches the observer when the view is
        // destroyed, so a re-created view does not add a second observer.
        LiveData<String> errorMessageLiveData = viewModel.getErrorMessageLiveData();
        LifecycleOwner owner = getViewLifecycleOwner();
        Function1 onErrorMessage = message -> showTitle(this, (String) message);
        errorMessageLiveData.observe(owner, new ErrorObserver(onErrorMessage));
    }

    private static final Unit showTitle(ComicErrorFragment fragment, String temp) {
        // A null message is skipped, leaving the previous title; otherwise the text is parsed as
        // HTML so markup in it shows as formatting.
        if (temp != null) {
            TextView titleView = fragment.titleView;
            if (titleView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("title");
                titleView = fragment.titleView;
            }
            titleView.setText(Html.fromHtml(temp, 63));
        }
        return Unit.INSTANCE;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final ComicErrorFragment newInstance() {
            return new ComicErrorFragment();
        }
    }

    @Override
    public void onPause() {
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
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, bundle);
        FragmentActivity activity = requireActivity();
        Intrinsics.checkNotNullExpressionValue(activity, "requireActivity(...)");
        // Scoped to the activity, so this fragment gets the same ComicUploadViewModel instance as
        // any other component using that activity as owner.
        this.viewModel = new ViewModelProvider(activity).get(ComicUploadViewModel.class);
        bindViews(view);
        observeViewModel();
        bindReloadButton();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Tracker.onHiddenChanged(this, hidden);
        super.onHiddenChanged(hidden);
    }
}
