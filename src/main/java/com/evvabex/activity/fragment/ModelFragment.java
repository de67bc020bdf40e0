/*
 * Shows the AI models for text or non-text mode in a RecyclerView, fed by the model-list LiveData
 * of a TranslateConfigViewModel. onCreate reads the mode flag from the arguments. onViewCreated
 * then gets the view model, either injected or scoped to the activity, builds the adapter from the
 * current list, sets the banner, wires item clicks and starts observing before asking the view
 * model to load models. In non-text mode, a click may open the VIP center instead of selecting
 * when quotas are at zero. Lifecycle and visibility callbacks are also forwarded to Tracker.
 */
package com.evvabex.activity.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.VIPCenterActivity;
import com.evvabex.activity.interpreter.interpreter.EvvaBex;
import com.evvabex.activity.model.AiModel;
import com.evvabex.activity.utils.DataTrackingUtil;
import com.evvabex.activity.utils.UserManager;

import app.adapter.AiModelAdapter2;
import app.core.AppInitializer;
import app.translate.TranslateConfigViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * AI 模型选择列表 Fragment，模型列表与选择由 ViewModel 管理。
 */
public final class ModelFragment extends Fragment {

    private static final String ARG_IS_TEXT = "arg_is_text";

    /**
     * Static factory holder; callers create instances through Companion.newInstance.
     */
    public static final Companion Companion = new Companion();

    public static final int $stable = 8;

    private AiModelAdapter2 adapter;
    private TranslateConfigViewModel viewModel;
    /**
     * Defaults to text mode when no arguments are supplied; onCreate overwrites it before
     * onViewCreated builds the adapter.
     */
    private boolean isText = true;
    private ImageView banner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_model, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (viewModel == null) {
            try {
                // A failure here is swallowed and leaves viewModel null; each later use checks for
                // null before calling it.
                viewModel = new ViewModelProvider(requireActivity()).get(TranslateConfigViewModel.class);
            } catch (Exception ignored) { }
        }
        // Until the LiveData has a value, the adapter starts with an empty list, and the observer
        // fills it in later.
        List<AiModel> initialModels = viewModel != null && viewModel.getModelListState() != null
                && viewModel.getModelListState().getValue() != null
                ? viewModel.getModelListState().getValue()
                : new ArrayList<>();
        Context context = getContext() != null ? getContext() : AppInitializer.getContext();
        // requireNonNull throws if neither the fragment nor the application context is available.
        adapter = new AiModelAdapter2(initialModels, Objects.requireNonNull(context), isText,
                viewModel != null && viewModel.isVipEnabled());
        banner = view.findViewById(R.id.translation_setting_deepseek_banner);
        // 非 VIP、已登录且非文本模式时显示 DS v3 入口图，点击跳转 VIP 中心
        if (!UserManager.getInstance().isVip() && UserManager.getInstance().getUserInfo() != null && !isText) {
            if (banner != null) {
                banner.setVisibility(View.VISIBLE);
            }
        } else {
            if (banner != null) {
                banner.setVisibility(View.GONE);
            }
        }
        // 非文本模式下按高级模型剩余额度决定是否显示 banner
        if (!isText) {
            int pointRemain = EvvaBex.getInstance().getPremiumModelTranslateRemain();
            if (banner != null) {
                banner.setVisibility(pointRemain == 0 ? View.VISIBLE : View.GONE);
            }
        }
        if (banner != null) {
            banner.setOnClickListener(this::onBannerClick);
        }
        setupRecycler(view);
        // Observing is set up before loadAiModels, so the observer is already registered when the
        // load publishes its list.
        observeModels();
        if (viewModel != null) {
            viewModel.loadAiModels(isText);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // A missing key also falls back to true, meaning text mode.
            isText = args.getBoolean(ARG_IS_TEXT, true);
        }
    }

    @Override
    public void onPause() {
        // Each lifecycle or visibility hook reports to Tracker first, then calls the Fragment
        // implementation.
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
    public void onHiddenChanged(boolean hidden) {
        Tracker.onHiddenChanged(this, hidden);
        super.onHiddenChanged(hidden);
    }

    /**
     * 由外部注入 ViewModel。
     */
    public void setViewModel(TranslateConfigViewModel viewModel) {
        // This only takes effect if called before onViewCreated, which otherwise fetches the
        // activity-scoped instance itself.
        this.viewModel = viewModel;
    }

    private void setupRecycler(View view) {
        RecyclerView recyclerView = view.findViewById(R.id.model_recycler_view);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        if (adapter != null) {
            // position indexes the view model's current list, which the observer keeps equal to
            // the adapter's list.
            adapter.setOnItemClickListener(position -> {
                if (!isText) {
                    int freeRemain = EvvaBex.getInstance().getFreeTranslateRemain();
                    int pointRemain = EvvaBex.getInstance().getPointWebRemain();
                    // The free and point quotas are summed, so free 0 and point 0 for a non-VIP
                    // user sends them to the VIP center; free 0 and point 2 lets the selection go
                    // on.
                    if (freeRemain + pointRemain == 0 && !UserManager.getInstance().isVip()) {
                        DataTrackingUtil.trackSimpleEvent("click_web_model_selector_to_vipcenter");
                        Intent intent = new Intent(getActivity(), VIPCenterActivity.class);
                        intent.putExtra("isShowSvip", true);
                        if (getActivity() != null) {
                            // Launched through the activity, so the result reaches the activity's
                            // onActivityResult, not this fragment's.
                            getActivity().startActivityForResult(intent, 2118);
                        }
                        return;
                    }
                    // When the premium quota is used up, only the deepseek_v3 entry is blocked;
                    // other models can still be selected.
                    if (EvvaBex.getInstance().getPremiumModelTranslateRemain() == 0) {
                        AiModel selected = viewModel != null && viewModel.getModelListState() != null
                                && viewModel.getModelListState().getValue() != null
                                ? viewModel.getModelListState().getValue().get(position) : null;
                        if (selected != null && Objects.equals(selected.getValue(), "deepseek_v3")) {
                            DataTrackingUtil.trackSimpleEvent("click_web_model_selector_to_vipcenter");
                            Intent intent = new Intent(getActivity(), VIPCenterActivity.class);
                            intent.putExtra("isShowSvip", true);
                            if (getActivity() != null) {
                                getActivity().startActivityForResult(intent, 2118);
                            }
                            return;
                        }
                    }
                    if (viewModel != null) {
                        // The shortcut selection is cleared before the new model is chosen, in
                        // both modes.
                        viewModel.resetShortcutSelection();
                        viewModel.selectModel(position);
                    }
                    return;
                }
                // 文本模式：直接通过 ViewModel 选择
                if (viewModel != null) {
                    viewModel.resetShortcutSelection();
                    viewModel.selectModel(position);
                }
            });
        }
    }

    private void observeModels() {
        if (viewModel == null) return;
        if (viewModel.getModelListState() == null) return;
        // The observer is tied to the view lifecycle, so it is removed when the view is destroyed
        // and added again on the next onViewCreated.
        viewModel.getModelListState().observe(getViewLifecycleOwner(), models -> updateAdapterList(models));
    }

    private void updateAdapterList(List<AiModel> models) {
        if (adapter != null) {
            // A null emission clears the list rather than being passed to the adapter.
            adapter.setModels(models != null ? models : new ArrayList<>());
        }
    }

    private void onBannerClick(View view) {
        Tracker.onClick(view);
        if (viewModel != null) {
            // The banner does not start an activity itself; navigation is left to the view model.
            viewModel.navigateToVip();
        }
    }

    public static final class Companion {

        private Companion() {}

        public final ModelFragment newInstance(boolean isText) {
            ModelFragment fragment = new ModelFragment();
            Bundle args = new Bundle();
            // The flag is stored in the arguments, so it survives fragment recreation and onCreate
            // reads it back.
            args.putBoolean(ARG_IS_TEXT, isText);
            fragment.setArguments(args);
            return fragment;
        }
    }
}
