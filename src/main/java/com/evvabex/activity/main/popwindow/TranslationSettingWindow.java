/*
 * An activity that shows three tabs over one TranslateConfigViewModel, which is built by a factory
 * so it survives configuration changes and its state is shared by the fragments that receive it.
 * Tab clicks and the starting "type" extra only call selectTab. The tab LiveData then drives
 * showTab, which swaps in a new fragment and marks the selected tab button. Confirm asks the view
 * model to save and finishes with RESULT_OK and "reset_style", while the close button finishes
 * without setting a result, leaving RESULT_CANCELED. Results of the style and glossary editors
 * reload the matching lists.
 */
package com.evvabex.activity.main.popwindow;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.fragment.ModelFragment;
import com.evvabex.activity.fragment.StyleFragment;
import com.evvabex.activity.fragment.TermFragment;
import com.evvabex.activity.model.TranslationStyleModel;
import com.evvabex.activity.utils.GlossaryManager;
import com.evvabex.activity.utils.UserManager;

import java.io.Serializable;

import app.translate.DictionaryCategory;
import app.translate.TranslateConfigViewModel;

/**
 * Translation settings: the model, glossary and style tabs (ModelFragment, TermFragment,
 * StyleFragment) over one TranslateConfigViewModel. The "type" extra picks the first tab; confirm
 * saves the choice and returns RESULT_OK with "reset_style" when the style changed.
 */
public class TranslationSettingWindow extends BaseActivity {

    /** Request code of the style editor started from the style tab. */
    public static final int CreateStyleCode = 3001;
    /** Request code of the glossary editor started from the glossary tab. */
    public static final int CreateGlossaryCode = 3002;

    private TranslateConfigViewModel viewModel;
    private boolean isFromWeb;
    /**
     * The tab shown now; showTab ignores a repeat of it, so emitting the same value again does not
     * rebuild the fragment.
     */
    private DictionaryCategory shownTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_translation_setting);
        isFromWeb = getIntent().getBooleanExtra("isFromWeb", false);
        boolean isCreated = getIntent().getBooleanExtra("isCreated", false);
        // ViewModelProvider returns the existing instance after recreation, so the factory's
        // create runs only once for this activity's scope.
        viewModel = new ViewModelProvider(this, new ViewModelProvider.Factory() {
            @NonNull
            @Override
            @SuppressWarnings("unchecked")
            public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
                return (T) new TranslateConfigViewModel(TranslationSettingWindow.this, !isFromWeb, isCreated);
            }
        }).get(TranslateConfigViewModel.class);
        // Runs on every onCreate, recreation included, so the intent's style is applied again to
        // the kept view model.
        viewModel.setStyleAndRestoreGlossaries((TranslationStyleModel) getIntent().getSerializableExtra("style"), true);

        findViewById(R.id.translation_setting_close).setOnClickListener(v -> {
            Tracker.onClick(v);
            finish();
        });
        findViewById(R.id.translation_setting_tab_model).setOnClickListener(v -> {
            Tracker.onClick(v);
            viewModel.selectTab(DictionaryCategory.MODEL);
        });
        findViewById(R.id.translation_setting_tab_term).setOnClickListener(v -> {
            Tracker.onClick(v);
            viewModel.selectTab(DictionaryCategory.TERM);
        });
        findViewById(R.id.translation_setting_tab_style).setOnClickListener(v -> {
            Tracker.onClick(v);
            viewModel.selectTab(DictionaryCategory.STYLE);
        });
        findViewById(R.id.translation_setting_confirm).setOnClickListener(v -> {
            Tracker.onClick(v);
            // The "url" extra may be missing, in which case null is passed.
            boolean styleChanged = viewModel.confirmStyle(isFromWeb, getIntent().getStringExtra("url"));
            setResult(RESULT_OK, new Intent().putExtra("reset_style", styleChanged));
            finish();
        });
        // Observing starts before the starting tab is chosen, and LiveData delivers its current
        // value once the activity is started.
        viewModel.getTabState().observe(this, this::showTab);

        // The callers pass CustomInputView.InputMode (or the web layout's own type enum); the
        // constant's name picks the tab.
        Serializable type = getIntent().getSerializableExtra("type");
        // A missing or non-enum extra picks no tab here, leaving whatever tab state the view model
        // starts with.
        if (type instanceof Enum) {
            String name = ((Enum<?>) type).name();
            if (name.equals("AIMODEL")) {
                viewModel.selectTab(DictionaryCategory.MODEL);
            } else if (name.equals("GLOSSARY")) {
                viewModel.selectTab(DictionaryCategory.TERM);
            } else {
                // Any other name must be a DictionaryCategory constant, such as STYLE or
                // PUBLIC_STYLE; valueOf throws IllegalArgumentException for a name that is not
                // one.
                viewModel.selectTab(DictionaryCategory.valueOf(name));
            }
        }
    }

    private void showTab(DictionaryCategory tab) {
        // A null value or the tab already shown leaves everything as it is.
        if (tab == null || tab == shownTab) {
            return;
        }
        Fragment fragment;
        if (tab == DictionaryCategory.MODEL) {
            fragment = ModelFragment.Companion.newInstance(!isFromWeb);
        } else if (tab == DictionaryCategory.TERM || tab == DictionaryCategory.PRIVATE_TERM) {
            TermFragment term = TermFragment.Companion.newInstance(!isFromWeb);
            term.setViewModel(viewModel);
            fragment = term;
        } else {
            StyleFragment style = StyleFragment.Companion.newInstance(!isFromWeb);
            style.setViewModel(viewModel);
            fragment = style;
        }
        shownTab = tab;
        findViewById(R.id.translation_setting_tab_model).setSelected(tab == DictionaryCategory.MODEL);
        findViewById(R.id.translation_setting_tab_term).setSelected(tab == DictionaryCategory.TERM || tab == DictionaryCategory.PRIVATE_TERM);
        findViewById(R.id.translation_setting_tab_style).setSelected(tab == DictionaryCategory.STYLE || tab == DictionaryCategory.PUBLIC_STYLE);
        // commitNow attaches the fragment synchronously, which the selectPage call below needs for
        // PUBLIC_STYLE.
        getSupportFragmentManager().beginTransaction().replace(R.id.translation_setting_container, fragment).commitNow();
        if (tab == DictionaryCategory.PUBLIC_STYLE) {
            ((StyleFragment) fragment).selectPage(1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled editor changes nothing.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == CreateStyleCode) {
            // A style was made in the editor, so the custom style list is loaded again.
            viewModel.loadCustomStyles();
        } else if (requestCode == CreateGlossaryCode) {
            // The glossary made or imported is on the server: the personal list (个人术语库, read
            // from GlossaryManager's cache) is fetched again, then shown.
            GlossaryManager.Companion.getInstance().fetchUserGlossaries(UserManager.getInstance().getUserId(),
                    viewModel::loadPublicGlossaries);
        }
    }
}
