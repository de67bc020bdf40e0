/*
 * Shows a text file whose path comes from the launching intent, inside an embedded TbsReaderView.
 * A toolbar right button opens a bottom popup menu. onCreate wires the toolbar first, then reads
 * the path into filePath, which the menu actions and the fallback button read when clicked. If the
 * reader cannot pre-open the txt format, the reader container is hidden and an error layout offers
 * to open the file in another app. The popup is built once on first use and cached in popupMenu,
 * and the window is dimmed while it shows.
 */
package com.evvabex.activity.activity;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.StatusBarUtil;
import com.evvabex.activity.utils.ToastUtils;
import com.evvabex.activity.view.CommonToolbar;
import com.tencent.smtt.sdk.TbsReaderView;

import java.io.File;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import com.bytedance.applog.tracker.Tracker;

public final class OCRTxtActivity extends BaseActivity {

    // PopupMenu
    private PopupWindow popupMenu;
    /**
     * Lazily yields this activity instance; getActivity() casts the stored value back to
     * OCRTxtActivity.
     */
    private final Lazy activityLazy = LazyKt.lazy(new Function0<OCRTxtActivity>() {
        @Override
        public final OCRTxtActivity invoke() {
            return OCRTxtActivity.this;
        }
    });
    /**
     * Starts empty and is overwritten in onCreate with the "filePath" intent extra; the listeners
     * read the field at click time, so they see that value.
     */
    private String filePath = "";

    private OCRTxtActivity getActivity() {
        return (OCRTxtActivity) activityLazy.getValue();
    }

    private static final void onTbsEvent(Integer actionType, Object args, Object result) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocr_txt);
        StatusBarUtil.setDefaultStatusBar(this);
        ((CommonToolbar) findViewById(R.id.title_bar)).setOnEventListener(new CommonToolbar.ToolbarListener() {
            @Override
            public void onLeftClick(View view) {
                super.onLeftClick(view);
                OCRTxtActivity.this.finish();
            }

            @Override
            public void onRightClick(final View v) {
                super.onRightClick(v);
                // The popup and its listeners are built only on the first right click; later
                // clicks reuse the cached window.
                if (popupMenu == null) {
                    View root = LayoutInflater.from(getActivity()).inflate(R.layout.ocr_txt_menu, null);
                    popupMenu = new PopupWindow(root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                    root.<LinearLayout>findViewById(R.id.txt_menu_download).setOnClickListener(view -> {
                        Tracker.onClick(view);
                        // Each item closes the menu before acting; dismissing fires the listener
                        // set below, which restores window alpha.
                        PopupWindow popupWindow = OCRTxtActivity.this.popupMenu;
                        if (popupWindow != null) {
                            popupWindow.dismiss();
                        }
                        // Shows a fixed prefix followed by the path; no file is written here.
                        ToastUtils.showToast(getActivity(), "保存在" + filePath);
                    });
                    root.<LinearLayout>findViewById(R.id.txt_menu_openbyother).setOnClickListener(view -> {
                        Tracker.onClick(view);
                        PopupWindow popupWindow = OCRTxtActivity.this.popupMenu;
                        if (popupWindow != null) {
                            popupWindow.dismiss();
                        }
                        KeyboardUtils2.openFile(getActivity(), new File(filePath), "txt");
                    });
                    root.<LinearLayout>findViewById(R.id.txt_menu_share_file).setOnClickListener(view -> {
                        Tracker.onClick(view);
                        PopupWindow popupWindow = OCRTxtActivity.this.popupMenu;
                        if (popupWindow != null) {
                            popupWindow.dismiss();
                        }
                        KeyboardUtils2.shareFile(getActivity(), new File(filePath), "txt");
                    });
                    root.<TextView>findViewById(R.id.txt_menu_close).setOnClickListener(view -> {
                        Tracker.onClick(view);
                        PopupWindow popupWindow = OCRTxtActivity.this.popupMenu;
                        if (popupWindow != null) {
                            popupWindow.dismiss();
                        }
                    });
                    popupMenu.setOutsideTouchable(true);
                    popupMenu.setAnimationStyle(R.style.paypop_anim_style);
                    // A non-null background lets outside touches dismiss the popup on older
                    // platform versions.
                    popupMenu.setBackgroundDrawable(new BitmapDrawable());
                    // Restores full brightness whatever closed the menu: an item, the close button
                    // or an outside touch.
                    popupMenu.setOnDismissListener(() -> {
                        KeyboardUtils2.setWindowAlpha(getActivity(), 1.0f);
                    });
                }
                // Dims the window to half opacity on every show; the dismiss listener undoes it.
                KeyboardUtils2.setWindowAlpha(getActivity(), 0.5f);
                PopupWindow menu = popupMenu;
                if (menu != null) {
                    // The menu sits at the bottom of the reader layout.
                    menu.showAtLocation(OCRTxtActivity.this.<View>findViewById(R.id.txt_read_layout), Gravity.BOTTOM, 0, 0);
                }
            }
        });
        // If any step throws, the catch drops it, and the reader may not be added nor the fallback
        // listener set.
        try {
            TbsReaderView tbsReaderView = new TbsReaderView(this, (actionType, args, result) -> onTbsEvent(actionType, args, result));
            Bundle bundle = new Bundle();
            // Must run before the bundle is built, since the reader opens the path stored in the
            // field.
            String stringExtra = getIntent().getStringExtra("filePath");
            this.filePath = stringExtra;
            bundle.putString("filePath", filePath);
            bundle.putString("tempPath", Environment.getExternalStorageDirectory().getPath() + "/evvabex/");
            // The file is opened only if preOpen accepts the txt extension. The view goes in at
            // index 0, beneath the container's other children.
            if (tbsReaderView.preOpen("txt", false)) {
                tbsReaderView.openFile(bundle);
                ((FrameLayout) findViewById(R.id.forum_context)).addView(tbsReaderView, 0);
            } else {
                ((FrameLayout) findViewById(R.id.forum_context)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.error_layout)).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.openbyother)).setOnClickListener(view -> {
                    Tracker.onClick(view);
                    // Same action as the menu's open-by-other item, offered when the built-in
                    // reader cannot handle the file.
                    KeyboardUtils2.openFile(getActivity(), new File(filePath), "txt");
                });
            }
        } catch (Exception unused) {
            // Failures while opening the reader are ignored
        }
    }
}
