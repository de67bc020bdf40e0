/*
 * Shows a translation comparison as a transparent pop-up window, switching one fragment container
 * between an input fragment and a display fragment as a TranslationComparisonViewModel's page
 * state changes. onCreate makes the window transparent, then runs setupFragments, initView,
 * handleIntent and observePageState in that order. setupFragments creates the view model and binds
 * it to both fragments, so every later step depends on it running first. Empty content forces the
 * INPUT state, while non-empty content is only stored as pending text and leaves the state to the
 * view model.
 */
package com.evvabex.activity.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.lifecycle.LiveData;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.fragment.TranslationComparisonPopDisplayFragment;
import com.evvabex.activity.fragment.TranslationComparisonPopInputFragment;

import app.translate.TranslationComparisonViewModel;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;

public final class TranslationComparisonPopWindowActivity extends BaseActivity {
    public static final Companion Companion = new Companion(null);
    public static final int $stable = 8;

    /**
     * Keys that callers put on the launching intent; handleIntent reads them.
     */
    public static final String EXTRA_CONTENT = "content";
    public static final String EXTRA_TRANSLATE = "translate";
    public static final String EXTRA_TRANS_TYPE = "transType";
    public static final String EXTRA_MODEL = "model";

    private TranslationComparisonPopInputFragment inputFragment;
    private TranslationComparisonPopDisplayFragment displayFragment;
    private FrameLayout container;
    private ImageView closeButton;
    private TranslationComparisonViewModel viewModel;

    private final void showInputFragment() {
        if (this.inputFragment != null) {
            getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.fragment_container, inputFragment)
            .commit();
        }
    }

    private final void showDisplayFragment() {
        if (this.displayFragment != null) {
            getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, displayFragment)
                .commit();
        }
    }

    private final void handleIntent() {
        Intent intent = getIntent();
        String content = intent.getStringExtra(EXTRA_CONTENT);
        String translateResult = intent.getStringExtra(EXTRA_TRANSLATE);
        String transType = intent.getStringExtra(EXTRA_TRANS_TYPE);
        String modelFilter = intent.getStringExtra(EXTRA_MODEL);

        // The model filter and language pair are applied only when non-empty, so a missing or
        // empty extra leaves the view model's defaults in place.
        if (modelFilter != null && modelFilter.length() != 0 && this.viewModel != null) {
            viewModel.setModelFilter(modelFilter);
        }
        if (transType != null && transType.length() != 0 && this.viewModel != null) {
            viewModel.setLanguagePairText(transType);
        }
        // Only empty content sets a page state here. Non-empty content is handed over with
        // setPendingText, and the view model decides what state follows.
        if (content == null || content.length() == 0) {
            if (this.viewModel != null) {
                viewModel.setPageState(TranslationComparisonViewModel.PageState.INPUT);
            }
        } else if (this.viewModel != null) {
            viewModel.setPendingText(content);
        }
    }

    private final void initView() {
        container = (FrameLayout) this.findViewById(R.id.fragment_container);
        this.closeButton = (ImageView) this.findViewById(R.id.close);
        if (this.closeButton != null) {
            // The close button only finishes the activity, with the click reported to the tracker
            // first.
            closeButton.setOnClickListener((view) -> {
                Tracker.onClick(view);
                finish();
            });
        }
    }

    private final void setupFragments() {
        // handleIntent and observePageState both read this field. If they ran before
        // setupFragments, their null checks would make them do nothing.
        this.viewModel = new TranslationComparisonViewModel();
        this.inputFragment = TranslationComparisonPopInputFragment.Companion.newInstance();
        if (inputFragment != null) {
            inputFragment.setViewModel(viewModel);
        }
        this.displayFragment = TranslationComparisonPopDisplayFragment.Companion.create();
        if (displayFragment != null) {
            displayFragment.setViewModel(viewModel);
        }
    }

    private final void observePageState() {
        if (viewModel != null) {
            LiveData<TranslationComparisonViewModel.PageState> liveData = viewModel.getPageStateLiveData();
            if (liveData != null) {
                // Registered last, so it receives whatever state handleIntent or the view model
                // has already set.
                liveData.observe(this, new TranslationComparisonPopWindowActivity$PageStateObserver(pageState -> handlePageState(this, (TranslationComparisonViewModel.PageState) pageState)));
            }
        }
    }

    private static final Unit handlePageState(TranslationComparisonPopWindowActivity activity, TranslationComparisonViewModel.PageState pageState) {
        // Null and INPUT both show the input fragment, and DISPLAY shows the display fragment. Any
        // other state throws.
        if (pageState != null && pageState != TranslationComparisonViewModel.PageState.INPUT) {
            if (pageState == TranslationComparisonViewModel.PageState.DISPLAY) {
                activity.showDisplayFragment();
            } else {
                throw new NoWhenBranchMatchedException();
            }
        } else {
            activity.showInputFragment();
        }
        return Unit.INSTANCE;
    }

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = this.getWindow();
        // A transparent window background lets the screen underneath show around the pop-up
        // layout, and the flag makes the navigation bar translucent.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        this.setContentView(R.layout.translation_comparison_popwindow);
        this.setupFragments();
        this.initView();
        this.handleIntent();
        this.observePageState();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion( DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
