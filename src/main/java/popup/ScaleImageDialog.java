/*
 * Full-screen translucent dialog that shows an image in a zoomable PhotoView loaded by Glide, with
 * a long-press menu for saving or sharing it through an ImageActionListener. Views are looked up
 * in onCreate, which runs when the dialog is first shown, so loadImage must be called after show;
 * before that it does nothing and does not store the URL. A long press adds the menu over the
 * image, a tap on the image or the container removes it, and a fling or the close icon dismisses
 * the dialog. Back presses and outside touches do not close it.
 */
package popup;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.view.DrawableTextView;
import com.github.chrisbanes.photoview.PhotoView;

public final class ScaleImageDialog extends Dialog {

    public interface ImageActionListener {
        void onShare(String imageUrl);

        void onSave(String imageUrl);
    }

    private PhotoView photoView;
    private String imageUrl;
    private ImageActionListener listener;
    private ViewGroup container;
    private View shadowView;
    private View menuView;
    private ImageView closeView;

    public ScaleImageDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    }

    /**
     * Lets the layout extend under the status bar while keeping the reported inset values stable.
     */
    protected final int getSystemUiFlags() {
        return View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    }

    public final void setListener(ImageActionListener listener) {
        this.listener = listener;
    }

    public final void loadImage(String url) {
        if (photoView != null) {
            imageUrl = url;
            Glide.with(getContext())
                    .load(url)
                    .into(photoView);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_comic_big_scale);
        container = findViewById(R.id.content_layout);
        shadowView = findViewById(R.id.shadow_view);
        closeView = findViewById(R.id.iv_close);
        photoView = findViewById(R.id.image_view);
        if (photoView != null) {
            photoView.setOnLongClickListener(view -> {
                onLongPress();
                return true;
            });
        }
        if (photoView != null) {
            photoView.setOnClickListener(view -> {
                Tracker.onClick(view);
                onImageTapped();
            });
        }
        if (photoView != null) {
            // A fling reported by PhotoView dismisses the dialog, and returning true consumes the
            // event.
            photoView.setOnSingleFlingListener((downEvent, moveEvent, velocityX, velocityY) -> {
                dismiss();
                return true;
            });
        }
        Window window = getWindow();
        window.getDecorView().setSystemUiVisibility(getSystemUiFlags());
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setNavigationBarColor(Color.TRANSPARENT);
        window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
        // The width and height written into lp take effect only once setAttributes applies them.
        window.setAttributes(lp);
        if (closeView != null) {
            closeView.setOnClickListener(view -> {
                Tracker.onClick(view);
                dismiss();
            });
        }
        // With both turned off, the close icon and the fling gesture are the only user actions
        // that dismiss the dialog.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    private void onImageTapped() {
        removeMenu();
    }

    private void onLongPress() {
        showMenu();
    }

    private void showMenu() {
        // Clearing first keeps at most one menu in the container, and the isShowing check stops a
        // menu from being added to a closed dialog.
        removeMenu();
        if (!isShowing()) return;

        View menuView = getLayoutInflater().inflate(R.layout.scale_dialog_long_press_menu, null);

        DrawableTextView saveItem = menuView.findViewById(R.id.menu_save);
        DrawableTextView shareItem = menuView.findViewById(R.id.menu_share);
        saveItem.setOnClickListener(view -> {
            Tracker.onClick(view);
            // Both the URL and the listener must be set; if either is missing, the menu items only
            // close the menu.
            if (imageUrl != null && listener != null) {
                listener.onSave(imageUrl);
            }
            removeMenu();
        });

        shareItem.setOnClickListener(view -> {
            Tracker.onClick(view);
            if (imageUrl != null && listener != null) {
                listener.onShare(imageUrl);
            }
            removeMenu();
        });

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);

        if (container != null) {
            container.addView(menuView, lp);
        }
        this.menuView = menuView;

        // Registered each time the menu is shown, so a tap on the container background closes the
        // menu just as a tap on the image does.
        if (container != null) {
            container.setOnClickListener(view -> {
                Tracker.onClick(view);
                removeMenu();
            });
        }
    }

    /**
     * Does nothing when no menu is present, so it can be called before adding a menu or on any
     * tap.
     */
    private void removeMenu() {
        View menu = menuView;
        if (menu != null) {
            if (container != null) {
                container.removeView(menu);
            }
            menuView = null;
        }
    }
}
