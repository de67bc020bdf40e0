/*
 * Runs a translation-comparison screen in one fragment container and swaps between an input
 * fragment and a comparison fragment as the page-state LiveData of a shared TranslateViewModel
 * changes. onCreate reads the content, translate, transType and model extras, builds the view
 * model from model, and gives the same view model to both fragments. When content is non-empty it
 * preloads the view model and sets the state to COMPARISON; otherwise it only sets the flag to
 * true. Observing the page state comes last, and from then on the observer decides which fragment
 * is shown.
 */
package com.evvabex.activity.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LiveData;

import com.evvabex.activity.R;
import com.evvabex.activity.fragment.TranslationComparisonFragment;
import com.evvabex.activity.fragment.TranslationInputFragment;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.StatusBarUtil;
import com.evvabex.activity.view.CommonToolbar;

import app.translate.TranslateViewModel;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;

public final class TranslationComparisonActivity extends AppCompatActivity {

    private TranslateViewModel viewModel;
    private CommonToolbar toolbar;


    private TranslationInputFragment inputFragment;
    private TranslationComparisonFragment comparisonFragment;

    public static final int $stable = 8;

    /**
     * replace removes whatever the container currently holds, and commit applies the change
     * asynchronously.
     */
    private final void showInputFragment() {
        if (this.inputFragment != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, inputFragment).commit();
        }
    }

    private final void showComparisonFragment() {
        if (this.comparisonFragment != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, comparisonFragment).commit();
        }
    }

    /**
     * INPUT shows the input fragment and COMPARISON shows the comparison fragment. Any other
     * value, including null, fails both checks and throws. It returns Unit so it can act as the
     * Function1 body passed to the observer.
     */
    private static final Unit handlePageState(TranslationComparisonActivity activity, TranslateViewModel.PageState pageState) {
        if (pageState == TranslateViewModel.PageState.INPUT) {
            activity.showInputFragment();
        } else if (pageState == TranslateViewModel.PageState.COMPARISON) {
            activity.showComparisonFragment();
        } else {
            throw new NoWhenBranchMatchedException();
        }
        return Unit.INSTANCE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_translation_comparison);
        StatusBarUtil.setDefaultNavigationBar(this);
        toolbar = findViewById(R.id.title_bar);
        if (toolbar != null) {
            toolbar.setOnEventListener(new CommonToolbar.ToolbarListener() {
                @Override
                public void onLeftClick(View v) {
                    // The screen is finished first and the soft keyboard is then hidden for this
                    // activity.
                    TranslationComparisonActivity.this.finish();
                    KeyboardUtils2.hideCurrentKeyboard(TranslationComparisonActivity.this);
                }
            });
        }
        if (toolbar != null) {
            toolbar.setTitle(R.string.translation_comparison);
        }

        //Intent类型
        Intent intent = getIntent();
        //传递过来的Key对应的值
        String content = intent.getStringExtra("content");
        String translate = intent.getStringExtra("translate");
        String transType = intent.getStringExtra("transType");
        String model = intent.getStringExtra("model");
        // A missing model extra is passed on as null.
        viewModel = new TranslateViewModel(this, model);
        this.comparisonFragment = TranslationComparisonFragment.Companion.create();
        if (comparisonFragment != null) {
            comparisonFragment.setViewModel(viewModel);
        }
        this.inputFragment = TranslationInputFragment.Companion.newInstance();
        if (inputFragment != null) {
            inputFragment.setViewModel(viewModel);
        }
        // With missing or empty content the page state is not set here, so the first fragment
        // shown depends on the view model's initial state.
        if (content == null || content.length() == 0) {
            if (viewModel != null) {
                viewModel.setFlag(true);
            }
        } else {
            // Prefill/state details into ViewModel.
            if (viewModel != null) {
                // The content extra is stored through setError, the transType extra through
                // setLastInput and the translate extra through setOutput.
                viewModel.setError(content);
            }
            if (viewModel != null) {
                // This is set before the observer exists. LiveData delivers the latest value once
                // the observer becomes active, so the comparison fragment appears when the
                // activity starts.
                viewModel.setPageState(TranslateViewModel.PageState.COMPARISON);
            }
            if (viewModel != null) {
                // A missing extra becomes an empty string before it reaches the view model.
                if (transType == null) {
                    transType = "";
                }
                viewModel.setLastInput(transType);
            }
            if (viewModel != null) {
                if (translate == null) {
                    translate = "";
                }
                viewModel.setOutput(translate);
            }
            if (viewModel != null) {
                viewModel.setFlag(false);
            }
        }
        
        //observePageState
        LiveData<TranslateViewModel.PageState> liveData = viewModel != null ? (LiveData) viewModel.getPageStateLiveData() : null;
        if (liveData != null) {
            // The observer is bound to this activity's lifecycle and stops receiving values when
            // the activity is destroyed.
            liveData.observe(this, new TranslationComparisonActivity$PageStateObserver(pageState -> handlePageState(this, (TranslateViewModel.PageState) pageState)));
        }
    }

}
