/*
 * Shows the result side of a translation comparison. After inflation it binds views, attaches a
 * card adapter, subscribes to the view model's LiveData streams and wires click handlers, in that
 * order. The view model comes in through setViewModel and must be set before the view is created,
 * because subscriptions and click actions are skipped while it is null. Side changes switch
 * between the per-model card list and the original text. Item lists drive both the cards and a row
 * of overlapping model icons. Tapping that row opens a popup whose chosen indices go back to the
 * view model.
 */
package com.evvabex.activity.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.VIPCenterActivity;
import com.evvabex.activity.utils.DensityUtils;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.LanguageManager;
import com.evvabex.activity.utils.ToastUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import app.adapter.TranslationCardAdapter;
import app.translate.ModelTranslationResult;
import app.translate.TranslationComparisonViewModel;
import popup.ModelSelectionPopup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class TranslationComparisonPopDisplayFragment extends Fragment {
    /**
     * Factory holder. create returns a fresh fragment without a view model, so callers still need
     * to call setViewModel.
     */
    public static final Companion Companion = new Companion(null);
    private TextView originalText;
    private ScrollView originalScroll;
    private RecyclerView translationList;
    private ImageView copyButton;
    private ImageView editButton;
    private TextView langText1;
    private TextView langText2;
    private LinearLayout langSwitchContainer;
    private LinearLayout modelIconsLayout;
    private HorizontalScrollView modelIconsContainer;
    private TranslationComparisonViewModel viewModel;
    private TranslationCardAdapter translationAdapter;
    /**
     * Holds the latest selection popup so that onDestroyView can dismiss it. Each showModelPopup
     * call replaces it.
     */
    private ModelSelectionPopup modelPopup;

    /**
     * Call this before onViewCreated. observeViewModel reads the field once and registers nothing
     * if it is null, while click handlers and card callbacks read it again each time they fire.
     */
    public final void setViewModel(TranslationComparisonViewModel mViewModel) {
        this.viewModel = mViewModel;
    }

    /**
     * Looks up the views from the inflated layout. Later methods null-check each field, so a
     * missing id only disables that part. Labels are filled last because updateLanguageLabels
     * needs the two language TextViews bound.
     */
    private final void bindViews(View root) {
        translationList = root.findViewById(R.id.translation_list);
        originalScroll = root.findViewById(R.id.original_scroll);
        originalText = root.findViewById(R.id.original_text);
        langSwitchContainer = root.findViewById(R.id.lang_switch_container);
        langText1 = root.findViewById(R.id.lang_text1);
        langText2 = root.findViewById(R.id.lang_text2);
        modelIconsContainer = root.findViewById(R.id.model_icons_container);
        modelIconsLayout = root.findViewById(R.id.model_icons_layout);
        editButton = root.findViewById(R.id.btn_edit);
        copyButton = root.findViewById(R.id.btn_copy);
        updateLanguageLabels();
    }

    /**
     * Creates the card adapter, routes its card callbacks to the view model and attaches it to the
     * list. Each callback re-reads the viewModel field when it fires, so it uses the instance set
     * at that moment.
     */
    private final void setupAdapter() {
        if (requireContext() == null) return;
        Context context = requireContext();
        Intrinsics.checkNotNullExpressionValue(context, "requireContext(...)");
        translationAdapter = new TranslationCardAdapter(context, null, 2, null);

        translationAdapter.setListener(new TranslationCardAdapter.TranslationCardListener() {
            @Override
            public void onExpandClick(int position) {
                TranslationComparisonViewModel vm = TranslationComparisonPopDisplayFragment.this.viewModel;
                if (vm != null) {
                    vm.toggleFavorite(position);
                }
            }

            @Override
            public void onModelClick(int position) {
                TranslationComparisonViewModel vm = TranslationComparisonPopDisplayFragment.this.viewModel;
                if (vm != null) {
                    vm.toggleSelection(position);
                }
            }

            @Override
            public void onCopyClick(int position, String text) {
                Intrinsics.checkNotNullParameter(text, "text");
                KeyboardUtils2.copyToClipboard(TranslationComparisonPopDisplayFragment.this.requireContext(), text);
                ToastUtils.showLongToast(TranslationComparisonPopDisplayFragment.this.requireContext(), TranslationComparisonPopDisplayFragment.this.getString(R.string.copied_to_clipboard));
            }

            @Override
            public void onRetryClick(int position) {
                TranslationComparisonViewModel vm = TranslationComparisonPopDisplayFragment.this.viewModel;
                if (vm != null) {
                    vm.retryItem(position);
                }
            }

            @Override
            public void onVipRequired(int position) {
                Context context = TranslationComparisonPopDisplayFragment.this.getContext();
                if (context != null) {
                    context.startActivity(new Intent(TranslationComparisonPopDisplayFragment.this.getContext(), VIPCenterActivity.class));
                }
            }
        });
        // The list gets a default, vertical LinearLayoutManager before the adapter is attached.
        if (translationList != null) {
            Context layoutContext = requireContext();
            translationList.setLayoutManager(new LinearLayoutManager(layoutContext));
        }

        if (translationList != null) {
            translationList.setAdapter(translationAdapter);
        }
    }

    /**
     * Subscribes to five streams of the view model, each tied to the view lifecycle. The observers
     * are dropped when the view is destroyed and added again on the next onViewCreated. If the
     * view model is null, nothing is observed and the original text is not seeded.
     */
    private final void observeViewModel() {
        LiveData sideLiveData;
        LiveData itemsLiveData;
        LiveData itemUpdatesLiveData;
        LiveData sourceTextLiveData;
        LiveData pendingTextLiveData;

        TranslationComparisonViewModel vm = TranslationComparisonPopDisplayFragment.this.viewModel;
        if (vm != null) {
            if (vm != null && (sideLiveData = vm.getSideLiveData()) != null) {
                LifecycleOwner viewLifecycleOwner = TranslationComparisonPopDisplayFragment.this.getViewLifecycleOwner();
                Function1 onSideChanged = new Function1<TranslationComparisonViewModel.Side, Unit>() {
                    @Override
                    public Unit invoke(TranslationComparisonViewModel.Side side) {
                        TranslationComparisonPopDisplayFragment.this.applyDisplayMode(side);
                        return Unit.INSTANCE;
                    }
                };
                // The side stream decides which panel is visible, through applyDisplayMode.
                sideLiveData.observe(viewLifecycleOwner, new FunctionObserver(onSideChanged));
            }

            TranslationComparisonViewModel vm2 = TranslationComparisonPopDisplayFragment.this.viewModel;
            if (vm2 != null && (itemsLiveData = vm2.getItemsLiveData()) != null) {
                LifecycleOwner viewLifecycleOwner = TranslationComparisonPopDisplayFragment.this.getViewLifecycleOwner();
                Function1 onItemsChanged = new Function1<List<ModelTranslationResult>, Unit>() {
                    @Override
                    public Unit invoke(List<ModelTranslationResult> it) {
                        // A full list replaces the adapter data and also rebuilds the icon row
                        // from the same list, so cards and icons agree on which results are
                        // selected.
                        if (TranslationComparisonPopDisplayFragment.this.translationAdapter != null) {
                            Intrinsics.checkNotNull(it);
                            TranslationComparisonPopDisplayFragment.this.translationAdapter.replaceData(it);
                        }
                        TranslationComparisonPopDisplayFragment translationComparisonPopDisplayFragment = TranslationComparisonPopDisplayFragment.this;
                        Intrinsics.checkNotNull(it);
                        translationComparisonPopDisplayFragment.renderModelIcons(it);
                        return Unit.INSTANCE;
                    }
                };
                itemsLiveData.observe(viewLifecycleOwner, new FunctionObserver(onItemsChanged));
            }

            TranslationComparisonViewModel vm3 = TranslationComparisonPopDisplayFragment.this.viewModel;
            if (vm3 != null && (itemUpdatesLiveData = vm3.getItemUpdatesLiveData()) != null) {
                LifecycleOwner viewLifecycleOwner = TranslationComparisonPopDisplayFragment.this.getViewLifecycleOwner();
                Function1 onItemUpdated = new Function1<Pair<Integer, ModelTranslationResult>, Unit>() {
                    @Override
                    public Unit invoke(Pair<Integer, ModelTranslationResult> pair) {
                        if (TranslationComparisonPopDisplayFragment.this.translationAdapter != null) {
                            // An update arrives as a (position, result) pair and refreshes only
                            // that card. The icon row is still rebuilt from the whole current
                            // list, because icons depend on every result's selected flag.
                            TranslationComparisonPopDisplayFragment.this.translationAdapter.updateItem(pair.getFirst().intValue(), pair.getSecond());
                        }
                        TranslationComparisonViewModel vm = TranslationComparisonPopDisplayFragment.this.viewModel;
                        if (vm != null) {
                            LiveData itemsLiveData = vm.getItemsLiveData();
                            if (itemsLiveData != null) {
                                // Reads the latest full list straight from the items LiveData. If
                                // it has never held a value, the icon row is left unchanged.
                                List<ModelTranslationResult> current = (List<ModelTranslationResult>) itemsLiveData.getValue();
                                if (current != null) {
                                    TranslationComparisonPopDisplayFragment.this.renderModelIcons(current);
                                }
                            }
                        }
                        return Unit.INSTANCE;
                    }
                };
                itemUpdatesLiveData.observe(viewLifecycleOwner, new FunctionObserver(onItemUpdated));
            }

            TranslationComparisonViewModel vm4 = TranslationComparisonPopDisplayFragment.this.viewModel;
            if (vm4 != null && (sourceTextLiveData = vm4.getSourceTextLiveData()) != null) {
                LifecycleOwner viewLifecycleOwner = TranslationComparisonPopDisplayFragment.this.getViewLifecycleOwner();
                Function1 onSourceText = new Function1<String, Unit>() {
                    @Override
                    public Unit invoke(String text) {
                        // Source text is written even when it is null or empty, unlike the pending
                        // text below.
                        if (TranslationComparisonPopDisplayFragment.this.originalText != null) {
                            TranslationComparisonPopDisplayFragment.this.originalText.setText(text);
                        }
                        return Unit.INSTANCE;
                    }
                };
                sourceTextLiveData.observe(viewLifecycleOwner, new FunctionObserver(onSourceText));
            }
            TranslationComparisonViewModel vm5 = TranslationComparisonPopDisplayFragment.this.viewModel;
            if (vm5 != null && (pendingTextLiveData = vm5.getPendingTextLiveData()) != null) {
                LifecycleOwner viewLifecycleOwner = TranslationComparisonPopDisplayFragment.this.getViewLifecycleOwner();
                Function1 onPendingText = new Function1<String, Unit>() {
                    @Override
                    public Unit invoke(String text) {
                        // Pending text is applied only when it is non-empty, so an empty pending
                        // value keeps whatever text is already shown.
                        if (!TextUtils.isEmpty(text) && TranslationComparisonPopDisplayFragment.this.originalText != null) {
                            TranslationComparisonPopDisplayFragment.this.originalText.setText(text);
                        }
                        return Unit.INSTANCE;
                    }
                };
                pendingTextLiveData.observe(viewLifecycleOwner, new FunctionObserver(onPendingText));
            }
            // Seeds the original panel at once from getInputText. LiveData delivers values only
            // after the view lifecycle has started, so any current source or pending text arrives
            // later and replaces this seed.
            TextView textView = originalText;
            if (textView != null) {
                TranslationComparisonViewModel vm6 = TranslationComparisonPopDisplayFragment.this.viewModel;
                textView.setText(vm6 != null ? vm6.getInputText() : null);
            }
        }

    }

    /**
     * Wires four controls, and each handler reports the click to Tracker before acting. The
     * language switch asks the view model to swap sides. The icon row opens the model popup. Edit
     * moves the page back to its INPUT state. Copy puts the original text on the clipboard.
     */
    private final void setupClickListeners() {
        LinearLayout switchContainer = langSwitchContainer;
        if (switchContainer != null) {
            switchContainer.setOnClickListener(view -> {
                Tracker.onClick(view);
                TranslationComparisonViewModel vm = this.viewModel;
                if (vm != null) {
                    vm.swapSide();
                }
            });
        }
        LinearLayout iconsLayout = modelIconsLayout;
        if (iconsLayout != null) {
            iconsLayout.setOnClickListener(view -> {
                Tracker.onClick(view);
                showModelPopup();
            });
        }
        ImageView edit = editButton;
        if (edit != null) {
            edit.setOnClickListener(view -> {
                Tracker.onClick(view);
                TranslationComparisonViewModel vm = this.viewModel;
                if (vm != null) {
                    vm.setPageState(TranslationComparisonViewModel.PageState.INPUT);
                }
            });
        }
        ImageView copy = copyButton;
        if (copy != null) {
            copy.setOnClickListener(view -> {
                Tracker.onClick(view);
                TextView textView = originalText;
                // Copies whatever the original panel currently shows, which may be source, pending
                // or input text.
                if ((textView != null ? textView.getText() : null) != null) {
                    Context context = getContext();
                    TextView textView2 = originalText;
                    KeyboardUtils2.copyToClipboard(context, textView2 != null ? textView2.getText() : null);
                    ToastUtils.showLongToast(requireContext(), getString(R.string.copied_to_clipboard));
                }
            });
        }
    }

    /**
     * Builds a new selection popup over the current item list and anchors it to the icon row.
     * Nothing opens when the view model, its items LiveData or that LiveData's value is missing,
     * or when the list is empty. A tap on the icon row before the first items arrive is therefore
     * ignored.
     */
    private final void showModelPopup() {
        LiveData liveData;
        TranslationComparisonViewModel vm = this.viewModel;
        if (vm != null && (liveData = vm.getItemsLiveData()) != null) {
            List<ModelTranslationResult> models = (List<ModelTranslationResult>) liveData.getValue();
            if (models != null && (!models.isEmpty())) {
                Context context = requireContext();
                Intrinsics.checkNotNullExpressionValue(context, "requireContext(...)");
                ModelSelectionPopup popup = this.modelPopup = new ModelSelectionPopup(context, models, new Function1<Set<Integer>, Unit>() {
                    @Override
                    public Unit invoke(Set<Integer> selectedIndices) {
                        // The popup reports the chosen indices as a set, which is passed unchanged
                        // to setSelectedIndices.
                        Intrinsics.checkNotNullParameter(selectedIndices, "selectedIndices");
                        TranslationComparisonViewModel vm = TranslationComparisonPopDisplayFragment.this.viewModel;
                        if (vm != null) {
                            vm.setSelectedIndices(selectedIndices);
                        }
                        return Unit.INSTANCE;
                    }
                });
                // Without the icon row there is no anchor, so the popup is created and stored but
                // not shown.
                if (this.modelIconsLayout != null) {
                    popup.show(this.modelIconsLayout);
                }
            }
        }
    }

    /**
     * langText1 shows the target language name and langText2 the source language name. When the
     * view model is absent or returns null, they fall back to the abbreviations of
     * LanguageManager's second and first language modes respectively. Runs only from bindViews, so
     * the labels are set once per view.
     */
    private final void updateLanguageLabels() {
        if (langText1 != null) {
            TranslationComparisonViewModel vm = this.viewModel;
            String targetLabel = vm != null ? vm.getTargetLanguageName() : null;
            TextView label = langText1;
            if (targetLabel == null) {
                LanguageManager mInstance = LanguageManager.Companion.getInstance();
                targetLabel = mInstance.getLanguageMode2().getAbbreviation();
            }
            label.setText(targetLabel);
        }
        if (langText2 != null) {
            TranslationComparisonViewModel vm = this.viewModel;
            String sourceLabel = vm != null ? vm.getSourceLanguageName() : null;
            TextView label = langText2;
            if (sourceLabel == null) {
                LanguageManager mInstance = LanguageManager.Companion.getInstance();
                sourceLabel = mInstance.getLanguageMode1().getAbbreviation();
            }
            label.setText(sourceLabel);
        }
    }

    /**
     * Switches between two layouts. TRANSLATION and null both show the card list and icon row,
     * hide the original text and edit button, and give langText1 the rounded highlight; they
     * differ only in langText2's text color. ORIGINAL is the mirror image: it shows the original
     * text and edit button and moves the highlight and primary color to langText2. Any other Side
     * value throws NoWhenBranchMatchedException.
     */
    private final void applyDisplayMode(TranslationComparisonViewModel.Side side) {
        if (side == null) {
            if (translationList != null) {
                translationList.setVisibility(View.VISIBLE);
            }
            if (originalScroll != null) {
                originalScroll.setVisibility(View.GONE);
            }
            if (modelIconsContainer != null) {
                modelIconsContainer.setVisibility(View.VISIBLE);
            }
            if (editButton != null) {
                editButton.setVisibility(View.GONE);
            }
            if (langText2 != null) {
                langText2.setBackgroundResource(0);
            }
            if (langText2 != null) {
                langText2.setTextColor(getResources().getColor(R.color.web_container_count));
            }
            if (langText1 != null) {
                langText1.setBackgroundResource(R.drawable.garyed_bg_r20);
            }
            if (langText1 != null) {
                langText1.setTextColor(getResources().getColor(R.color.color1));
            }
        } else {
            // The null case is handled above because switching on a null enum would throw.
            switch (side) {
                case TRANSLATION:
                    if (translationList != null) {
                        translationList.setVisibility(View.VISIBLE);
                    }
                    if (originalScroll != null) {
                        originalScroll.setVisibility(View.GONE);
                    }
                    if (modelIconsContainer != null) {
                        modelIconsContainer.setVisibility(View.VISIBLE);
                    }
                    if (editButton != null) {
                        editButton.setVisibility(View.GONE);
                    }
                    if (langText1 != null) {
                        langText1.setTextColor(getResources().getColor(R.color.color1));
                    }
                    if (langText1 != null) {
                        langText1.setBackgroundResource(R.drawable.garyed_bg_r20);
                    }
                    if (langText2 != null) {
                        langText2.setBackgroundResource(0);
                    }
                    if (langText2 != null) {
                        langText2.setTextColor(getResources().getColor(R.color.item_selection_window_text));
                    }
                    break;
                case ORIGINAL:
                    if (translationList != null) {
                        translationList.setVisibility(View.GONE);
                    }
                    if (originalScroll != null) {
                        originalScroll.setVisibility(View.VISIBLE);
                    }
                    if (modelIconsContainer != null) {
                        modelIconsContainer.setVisibility(View.GONE);
                    }
                    if (editButton != null) {
                        editButton.setVisibility(View.VISIBLE);
                    }
                    if (langText1 != null) {
                        langText1.setTextColor(getResources().getColor(R.color.item_selection_window_text));
                    }
                    if (langText1 != null) {
                        langText1.setBackgroundResource(0);
                    }
                    if (langText2 != null) {
                        langText2.setTextColor(getResources().getColor(R.color.color1));
                    }
                    if (langText2 != null) {
                        langText2.setBackgroundResource(R.drawable.garyed_bg_r20);
                        break;
                    }
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }
        }
    }

    /**
     * Rebuilds the icon row: one round 28dp frame holding a 20dp icon for each selected result, in
     * list order, followed by a plus frame when some or all results are unselected. It must run on
     * the main thread, since it creates and adds views directly.
     */
    private final void renderModelIcons(List<ModelTranslationResult> items) {
        if (this.modelIconsLayout != null) {
            // Clearing first keeps icons from piling up across repeated item and update events.
            this.modelIconsLayout.removeAllViews();
        }
        int iconSize = DensityUtils.dpToPx(requireContext(), 20.0f);
        int frameSize = DensityUtils.dpToPx(requireContext(), 28.0f);
        // Negative margin so that each icon after the first overlaps the previous one
        int overlapMargin = DensityUtils.dpToPx(requireContext(), -28.0f);
        // Collects only the results flagged as selected, keeping their list order.
        Collection selectedItems = new ArrayList();
        Iterator it = items.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            Object element = it.next();
            ModelTranslationResult result = (ModelTranslationResult) element;
            if (result.isSelected()) {
                selectedItems.add(element);
            }
        }
        // count is the number of model icons drawn. It also sets the top elevation and decides
        // whether the plus frame appears.
        int count = selectedItems.size();
        int nextIndex = 0;
        for (Object selectedItem : selectedItems) {
            int index = nextIndex;
            nextIndex++;
            // nextIndex only turns negative after int overflow, which throws instead of laying out
            // a frame with a bad index.
            if (index < 0) {
                CollectionsKt.throwIndexOverflow();
            }
            ModelTranslationResult item = (ModelTranslationResult) selectedItem;
            FrameLayout frame = new FrameLayout(requireContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(frameSize, frameSize);
            params.topMargin = DensityUtils.dpToPx(requireContext(), 10.0f);
            params.bottomMargin = DensityUtils.dpToPx(requireContext(), 10.0f);
            // Only the first frame gets the 16dp start margin. Each later frame uses the -28dp
            // overlap margin. Combined with the previous frame's 28dp width and 16dp right margin,
            // that places it 16dp after the previous start: the first frame at 16dp, the second at
            // 16 + 28 + 16 - 28 = 32dp. Neighbouring frames therefore overlap by 12dp.
            if (index == 0) {
                params.leftMargin = DensityUtils.dpToPx(requireContext(), 16.0f);
            } else {
                params.leftMargin = overlapMargin;
            }
            params.rightMargin = DensityUtils.dpToPx(requireContext(), 16.0f);
            frame.setLayoutParams(params);
            GradientDrawable background = new GradientDrawable();
            background.setShape(GradientDrawable.OVAL);
            background.setColor(frame.getResources().getColor(R.color.translate_model_bg));
            frame.setBackground(background);
            // Earlier icons get higher elevation, so each is drawn over the next one that overlaps
            // it. With three selected results the elevations are 0.03, 0.02 and 0.01.
            frame.setElevation((float) ((count - index) * 0.01d));
            SimpleDraweeView iconView = new SimpleDraweeView(requireContext());
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(iconSize, iconSize);
            layoutParams.gravity = Gravity.CENTER;
            iconView.setLayoutParams(layoutParams);
            // The image is loaded by URI from the result's AI model into a drawee view.
            iconView.setImageURI(item.getAiModel().getModelIcon());
            frame.addView(iconView);
            if (this.modelIconsLayout != null) {
                this.modelIconsLayout.addView(frame);
            }
        }
        // The plus frame appears when not every result is selected, or when none is. Two of three
        // selected shows it after the two icons. Three of three leaves it out. An empty list gives
        // count 0, so only the plus is drawn, at the 16dp start margin.
        if (count < items.size() || count == 0) {
            FrameLayout plusFrame = new FrameLayout(requireContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(frameSize, frameSize);
            params.topMargin = DensityUtils.dpToPx(requireContext(), 10.0f);
            params.bottomMargin = DensityUtils.dpToPx(requireContext(), 10.0f);
            // With no model icons the plus takes the first slot's margin; otherwise it overlaps
            // the last icon like any later frame.
            if (count == 0) {
                params.leftMargin = DensityUtils.dpToPx(requireContext(), 16.0f);
            } else {
                params.leftMargin = overlapMargin;
            }
            params.rightMargin = DensityUtils.dpToPx(requireContext(), 16.0f);
            plusFrame.setLayoutParams(params);
            GradientDrawable background = new GradientDrawable();
            background.setShape(GradientDrawable.OVAL);
            background.setColor(plusFrame.getResources().getColor(R.color.translate_model_bg));
            plusFrame.setBackground(background);
            // Zero elevation keeps the plus beneath every model icon it overlaps.
            plusFrame.setElevation(0.0f);
            SimpleDraweeView plusIcon = new SimpleDraweeView(requireContext());
            FrameLayout.LayoutParams plusParams = new FrameLayout.LayoutParams(iconSize, iconSize);
            plusParams.gravity = Gravity.CENTER;
            plusIcon.setLayoutParams(plusParams);
            plusIcon.setImageResource(R.drawable.plus_gray);
            plusFrame.addView(plusIcon);
            if (this.modelIconsLayout != null) {
                this.modelIconsLayout.addView(plusFrame);
            }
        }
    }

    /**
     * Each tracked lifecycle hook reports to the applog Tracker before delegating to the Fragment
     * implementation.
     */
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

    /**
     * Inflates without attaching, because the fragment manager adds the returned view to the
     * container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        return inflater.inflate(R.layout.fragment_translation_comparison_pop_display, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        setupAdapter();
        observeViewModel();
        setupClickListeners();
    }

    /**
     * Dismisses any open popup and drops the reference so the popup does not outlive the destroyed
     * view. A later showModelPopup creates a new one.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (this.modelPopup != null) {
            this.modelPopup.dismiss();
        }
        this.modelPopup = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Tracker.onHiddenChanged(this, hidden);
        super.onHiddenChanged(hidden);
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }

        private Companion() {
        }

        /**
         * Returns a bare fragment. Its view model has to be supplied through setViewModel before
         * the fragment's view is created.
         */
        public final TranslationComparisonPopDisplayFragment create() {
            return new TranslationComparisonPopDisplayFragment();
        }
    }

    public static final int $stable = 8;
}
