/*
 * Lists translation styles and offers a help link and a create-style button whose behaviour
 * depends on VIP status. The constructor creates the view model and the list fragment in advance.
 * onCreate reads the isFromWeb extra before initView, so that value reaches both the fragment and
 * the editor intent. initView finds the views, wires the toolbar, help link and create button,
 * styles the button for the VIP status at that moment, and puts the list fragment into the
 * container. initView runs inside one try block, so any exception is printed and the remaining
 * steps are skipped. onNewIntent only asks the existing list fragment to refresh.
 */
package com.evvabex.activity.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.fragment.TranslationStyleListFragment;
import com.evvabex.activity.utils.DataTrackingUtil;
import com.evvabex.activity.utils.StatusBarUtil;
import com.evvabex.activity.utils.UserManager;
import com.evvabex.activity.view.CommonToolbar;
import com.evvabex.activity.view.DrawableTextView;

import app.translate.TranslationStyleViewModel;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

public final class TranslationStyleActivity extends BaseActivity {
    private CommonToolbar toolbar;
    private TranslationStyleViewModel styleData;
    private DrawableTextView describeText;
    private LinearLayout createStyleLayout;
    private DrawableTextView createStyleText;
    /**
     * Read from the isFromWeb extra in onCreate, default false, then passed to the list fragment
     * and to the style editor.
     */
    private boolean fromWeb;
    private TranslationStyleListFragment listFragment;

    public static final int $stable = 8;

    /**
     * Creating these at construction means they already exist in initView and in onNewIntent.
     */
    public TranslationStyleActivity() {
        TranslationStyleViewModel viewModel = new TranslationStyleViewModel();
        this.styleData = viewModel;
        this.listFragment = new TranslationStyleListFragment();
    }

    private final void initView() {

        // An exception at any step prints its trace and skips everything after it; for example,
        // the list fragment is then never added.
        try {
            this.toolbar = (CommonToolbar)this.findViewById(R.id.title_bar);
            this.createStyleLayout = (LinearLayout)this.findViewById(R.id.create_style_layout);
            this.describeText = (DrawableTextView)this.findViewById(R.id.trans_style_describe_text);
            this.createStyleText = (DrawableTextView)this.findViewById(R.id.create_style_text);
            listFragment.setStyleViewModel(styleData);
            // This relies on onCreate having set fromWeb before calling initView.
            listFragment.setFromWeb(fromWeb);
            if (this.toolbar != null) {
                this.toolbar.setOnEventListener((CommonToolbar.ToolbarListener)(new CommonToolbar.ToolbarListener() {
                    @Override
                    public void onLeftClick(View v) {
                        // Runs the listener's default handling and then finishes the screen.
                        super.onLeftClick(v);
                        finish();
                    }
                }));
            }

            if (this.describeText != null) {
                this.describeText.setOnClickListener((OnClickListener)(new OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        Tracker.onClick(view);
                        // Opens the help page in CommonWebActivity, passing a URL and the title
                        // under the webview_url and webview_title keys.
                        Intent intent = new Intent((Context)TranslationStyleActivity.this, CommonWebActivity.class);
                        intent.putExtra("webview_url", "https://docs.example/wiki/translation-style");
                        intent.putExtra("webview_title", TranslationStyleActivity.this.getString(R.string.create_style_describe));
                        TranslationStyleActivity.this.startActivity(intent);
                    }
                }));
            }

            if (this.createStyleLayout != null) {
                this.createStyleLayout.setOnClickListener((OnClickListener)(new OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        Tracker.onClick(view);
                        Intent intent;
                        // VIP status is checked again at click time, separately from the label
                        // chosen later in initView.
                        if (UserManager.getInstance().isVip()) {
                            try {
                                JSONObject object = new JSONObject();
                                object.put("from", "create_translation_style_page");
                                // The tracking event goes out before the editor opens. A
                                // JSONException while building it is printed, and navigation still
                                // continues.
                                DataTrackingUtil.trackEventObject("enter_debug_translation_style", object);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            intent = new Intent((Context)TranslationStyleActivity.this, EditStyleActivity.class);
                            // Forwards the fromWeb value and sets isCreated to true for the
                            // editor.
                            intent.putExtra("isFromWeb",TranslationStyleActivity.this.fromWeb);
                            intent.putExtra("isCreated",true);
                            TranslationStyleActivity.this.startActivity(intent);
                        } else {
                            // Users without VIP status are sent to the VIP center instead of the
                            // editor.
                            intent = new Intent((Context)TranslationStyleActivity.this, VIPCenterActivity.class);
                            TranslationStyleActivity.this.startActivity(intent);

                        }

                    }
                }));
            }

            // Background and label are chosen once, in initView, which runs only from onCreate.
            if (UserManager.getInstance().isVip()) {
                if (this.createStyleLayout != null) {
                    this.createStyleLayout.setBackgroundResource(R.drawable.create_style_bg);
                }

                if (this.createStyleText != null) {
                    this.createStyleText.setText(R.string.create_style);
                }
            } else {
                if (this.createStyleLayout != null) {
                    this.createStyleLayout.setBackgroundResource(R.drawable.create_style_vip_bg);
                }

                if (this.createStyleText != null) {
                    this.createStyleText.setText(R.string.create_style_vip_text);
                }
            }

            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            // Throws if beginTransaction returned null, and that exception is caught by the
            // surrounding try block.
            Intrinsics.checkNotNullExpressionValue(transaction, "beginTransaction(...)");
            transaction.replace(R.id.fragment_container, (Fragment)this.listFragment).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_translation_style);
        StatusBarUtil.setStatusBarColorRes((Activity)this, R.color.page_bg);
        this.fromWeb = getIntent().getBooleanExtra("isFromWeb", false);
        this.initView();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        super.onNewIntent(intent);
        // An intent delivered to an existing instance is not read here, so fromWeb keeps its
        // earlier value. The list fragment's onResume is called directly so the list can refresh.
        this.listFragment.onResume();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
