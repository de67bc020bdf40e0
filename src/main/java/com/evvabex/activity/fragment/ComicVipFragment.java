/*
 * Shows the screen that appears when the comic translation quota is used up, driven by a
 * ComicUploadViewModel shared through the host activity. onViewCreated gets that view model, binds
 * the title, tip and button views, and then observes the status and error-message LiveData. The
 * status picks between an SVIP variant, whose button opens WeChat customer service, and a VIP
 * variant, whose button opens the VIP center; either button then finishes the host activity.
 * Lifecycle and visibility callbacks are reported to Tracker before the superclass runs.
 */
package com.evvabex.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.translate.ComicUploadViewModel;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.VIPCenterActivity;
import com.evvabex.activity.utils.AppUtils;
import com.evvabex.activity.utils.UserManager;
import com.evvabex.activity.view.DrawableTextView;

import kotlin.Unit;

public final class ComicVipFragment extends Fragment {

    private ComicUploadViewModel viewModel;

    private TextView bottomButton;
    private DrawableTextView title;
    private TextView errorTip;

    public ComicVipFragment() {
        // Passing the layout to the Fragment constructor lets the default onCreateView inflate it,
        // so this class does not override onCreateView.
        super(R.layout.fragment_comic_vip);
    }
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        public final ComicVipFragment create() {
            return new ComicVipFragment();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The provider is keyed on requireActivity(), so any caller asking the same owner for
        // ComicUploadViewModel gets this same instance.
        viewModel = new ViewModelProvider(requireActivity())
                .get(ComicUploadViewModel.class);

        // Views must be bound before observers are registered, because updateUi and showErrorTip
        // dereference these fields without null checks.
        bindViews(view);

        observeViewModel();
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
    public void onHiddenChanged(boolean hidden) {
        Tracker.onHiddenChanged(this, hidden);
        super.onHiddenChanged(hidden);
    }

    private void bindViews(View view) {
        bottomButton = view.findViewById(R.id.reload_button);
        title = view.findViewById(R.id.comic_error_title);
        errorTip = view.findViewById(R.id.comic_error_tip);
    }

    private void observeViewModel() {
        // Observing with the view lifecycle owner removes these observers when the view is
        // destroyed, so a recreated view gets one fresh pair instead of piling up duplicates.
        viewModel.getStatusLiveData().observe(getViewLifecycleOwner(), new FunctionObserver(state -> {
            // The cast is needed because FunctionObserver is used here without a type argument, so
            // the value arrives as Object.
            updateUi((ComicUploadViewModel.UploadState) state);
            return Unit.INSTANCE;
        }));

        viewModel.getErrorMessageLiveData().observe(getViewLifecycleOwner(), new FunctionObserver(msg -> {
            showErrorTip((String) msg);
            return Unit.INSTANCE;
        }));
    }

    private void updateUi(ComicUploadViewModel.UploadState state) {
        // A null status leaves the views as they are, and any state other than the two handled
        // cases also changes nothing.
        if(state != null) {
            switch (state) {
                case SVIP_QUOTA_EXCEEDED:
                    title.setText(getString(R.string.comic_svip_title));
                    // The SVIP variant hides the tip and turns the button into a green
                    // customer-service button.
                    errorTip.setVisibility(View.GONE);
                    bottomButton.setText(getString(R.string.comic_wechat_cus_but));
                    bottomButton.setBackgroundResource(R.drawable.green_radius24_but);
                    bottomButton.setOnClickListener(v -> openCustomerService());
                    break;

                case QUOTA_EXCEEDED:
                    title.setText(getString(R.string.comic_vip_title));
                    errorTip.setVisibility(View.VISIBLE);
                    String tip = getString(R.string.comic_quota_tip);

                    // String concatenation turns a null into the text "null". For example, a quota
                    // of 20 and 35 images give "20" and "35", which are passed to String.format as
                    // the tip's first and second arguments.
                    String vipCount = "" + UserManager.getInstance().getUserInfo().getComicTranslate();
                    String totalCount = "" + viewModel.getImageCountLiveData().getValue();

                    String finalTip = String.format(tip, vipCount, totalCount);

                    // The formatted tip is parsed as HTML so markup in the string resource renders
                    // as styled text.
                    errorTip.setText(Html.fromHtml(finalTip));

                    // This branch changes the button background and click target but not its text,
                    // so the text stays as the layout or an earlier state left it.
                    bottomButton.setBackgroundResource(R.drawable.comic_svip_but_bg);

                    bottomButton.setOnClickListener(v -> openVipCenter());
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Launches the VIP center, then finishes the host activity. getActivity() is checked because
     * the fragment may already be detached when the click arrives.
     */
    private void openVipCenter() {
        Intent intent = new Intent(getActivity(), VIPCenterActivity.class);
        startActivity(intent);

        Activity activity = getActivity();
        if(activity != null) {
            activity.finish();
        }
    }

    private void openCustomerService() {
        AppUtils.openWechatCustomerService(getActivity());

        Activity activity = getActivity();
        if(activity != null) {
            activity.finish();
        }
    }

    /**
     * A null message is ignored, so the previous tip text stays. Otherwise the message is rendered
     * as compact-mode HTML.
     */
    private void showErrorTip(String msg) {
        if(msg != null) {
            errorTip.setText(Html.fromHtml(msg, Html.FROM_HTML_MODE_COMPACT));
        }
    }
}
