/*
 * Shows a full-screen pager of pictures in which the user marks up to nine pictures, each numbered
 * by the order in which it was picked. The caller passes the picture list, the selected list and
 * their total size through setData, then opens the window with showWindow; both must run before
 * the view is built because onCreateView reads the fields they set. Selecting and deselecting edit
 * the caller's selectedList in place and keep each picture's serialNumber equal to its index plus
 * one (0 when unselected). When size checking is on, an error blocks the finish button; on
 * dismiss, a changed selection is reported back with the total size and any visible error.
 */
package com.evvabex.activity.ocr.popupwindow;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.model.PictureItem;
import com.evvabex.activity.ocr.view.ViewPictureViewpager;
import com.evvabex.activity.utils.ScreenUtils;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.ToastUtils;
import com.evvabex.activity.view.DrawableTextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

public final class ViewPictureWindow extends DialogFragment {
    /**
     * Page the pager opens on; set by showWindow and applied both when the view is built and again
     * in onViewCreated.
     */
    private int startPosition;
    /**
     * Set by every add or remove and cleared after dismiss, so onSelectionClosed fires only when
     * this session changed the selection.
     */
    private boolean selectionChanged;
    private TextView selectButton;
    private TextView finishButton;
    private DrawableTextView sizeErrorTip;
    private TextView imageSizeText;
    /**
     * These lists are replaced by the caller's own list objects in setData, so additions, removals
     * and renumbering here are visible to the caller.
     */
    private ArrayList<PictureItem> pictureList = new ArrayList<>();
    private ArrayList<PictureItem> selectedList = new ArrayList<>();
    private ViewPictureViewpager pictureViewPager;
    private ViewPictureListener listener;
    private boolean isBarsVisible = true;

    private FrameLayout titleBar;
    private LinearLayout bottomBar;
    private boolean isAnimating;

    /**
     * Running byte total of the selected pictures; only updated while showImageSize is true.
     */
    private long selectedTotalSize;
    private boolean showImageSize;
    /**
     * Error text carried in from the caller so that an error from an earlier session is shown
     * again and keeps the finish button disabled.
     */
    private String errorTips = "";

    public interface ViewPictureListener {
        void onConfirm();

        /**
         * Receives the final total and the visible error text, or an empty string when no error is
         * showing.
         */
        void onSelectionClosed(long selectedTotalSize, String errorTips);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        @SuppressLint("InflateParams") final View view = inflater.inflate(R.layout.view_picture_window, null);
        try {
            view.findViewById(R.id.backbutton).setOnClickListener(v -> {
                Tracker.onClick(v);
                dismiss();
            });
            // 计算状态栏的高度
            titleBar = view.findViewById(R.id.title_bar);
            // Pads the title bar down by the status bar height so its content is not drawn under
            // the status bar in the full-screen style.
            titleBar.setPadding(0, ScreenUtils.getStatusBarHeight(getContext()), 0, 0);
            selectButton = view.findViewById(R.id.select_button);
            finishButton = view.findViewById(R.id.select_finish);
            sizeErrorTip =  view.findViewById(R.id.image_size_error_tip);
            imageSizeText =  view.findViewById(R.id.image_size_tv);
            pictureViewPager = view.findViewById(R.id.picture_viewpager);

            // For a start position of 0 the select button is painted directly here; other start
            // positions are left to the pager's onPageSelected callback.
            if (startPosition == 0) {
                updateSelectButton(0);
            }
            if (!TextUtils.isEmpty(errorTips)) {
                showSizeError(errorTips);
            }
            pictureViewPager.setupPages(getChildFragmentManager(), pictureList, startPosition,
                    new ViewPictureViewpager.OnPagerEventListener() {
                        @Override
                        public void onPageSelected(int position) {
                            updateSelectButton(position);
                        }

                        @Override
                        public void onClick() {
                            // A tap on the picture toggles both bars between shown and hidden.
                            setBarsVisible(!isBarsVisible);
                        }
                    }
            );
            view.findViewById(R.id.select_layout).setOnClickListener(v -> {
                Tracker.onClick(v);
                toggleSelection();
            });
            updateFinishButton();
            view.findViewById(R.id.select_finish).setOnClickListener(v -> {
                Tracker.onClick(v);
                // Finishing does nothing with an empty selection, which matches the grey,
                // unlabelled state set by updateFinishButton.
                if (selectedList.size() > 0) {
                    dismiss();
                    if (listener != null) {
                        listener.onConfirm();
                    }
                }
            });

            bottomBar = view.findViewById(R.id.bottom_bar);

        } catch (Exception ignored) {
        }
        return view;
    }

    /**
     * Keeps references rather than copies, so the selection edits made in this window act on the
     * caller's lists.
     */
    public void setData(@NonNull ArrayList<PictureItem> pictureList,
                        @NonNull ArrayList<PictureItem> selectedList,
                        long selectedTotalSize,
                        @NonNull ViewPictureListener listener) {
        this.listener = listener;
        this.selectedList = selectedList;
        this.pictureList = pictureList;
        this.selectedTotalSize = selectedTotalSize;
    }

    /**
     * Must be called after setData; the fields set here are read when the dialog builds its view.
     */
    public void showWindow(@NonNull FragmentManager fm, int position, boolean showImageSize, @NonNull String errorTips) {
        startPosition = position;
        this.showImageSize = showImageSize;
        this.errorTips = errorTips;
        try {
            show(fm, "view_picture");

        } catch (Exception ignored) {
        }
    }

    /**
     * Adds or removes the current page's picture. Removing takes out index serialNumber-1 and
     * renumbers the pictures after it; with A,B,C numbered 1,2,3, removing B (2) leaves A,C and
     * the loop sets C to 2. Adding appends the picture and gives it the new list size as its
     * number.
     */
    private void toggleSelection() {
        try {
            int pos = pictureViewPager.getCurrentItem();
            PictureItem item = pictureList.get(pos);

            if (item.serialNumber > 0) {

                // The error checks below read selectedList, so the removal must happen before
                // them.
                selectionChanged = true;
                // remove from selected list
                selectedList.remove(item.serialNumber - 1);
                // The check skips renumbering when the removed picture was last, since no later
                // pictures remain to shift.
                if (item.serialNumber - 1 < selectedList.size()) {
                    for (int i = item.serialNumber - 1, size = selectedList.size(); i < size; i++) {
                        selectedList.get(i).serialNumber = i + 1;
                    }
                }
                item.serialNumber = 0;

                // update ui
                selectButton.setText("");
                selectButton.setBackgroundResource(R.drawable.ellipse_hollow_white);

                // After a removal, the error state is worked out again from the pictures still
                // selected: an item over 4 MiB (4194304 bytes) wins, then a total over 20 MiB
                // (20971520 bytes), and only if neither holds is the error hidden and finish
                // enabled again. For example, 21 MiB minus a 3 MiB picture gives 18 MiB, which
                // clears the total error.
                if (showImageSize) {
                    // 取消后，需要检查已选图片是否需要报错
                    selectedTotalSize = selectedTotalSize - item.pictureSize;
                    boolean hasOversizedItem = false;
                    Iterator<PictureItem> iterator = selectedList.iterator();
                    while (iterator.hasNext()) {
                        PictureItem nextItem = iterator.next();
                        if (nextItem.pictureSize > 1024 * 1024 * 4) {
                            String message = getString(R.string.ocr_item_max_tip);
                            showSizeError(message);
                            hasOversizedItem = true;
                            break;
                        }
                    }
                    // 取消后，需要检查所有图片大小是否超过 20M
                    if (!hasOversizedItem) {
                        if (selectedTotalSize > 1024 * 1024 * 20) {
                            String message = String.format(getString(R.string.ocr_total_max_tip), KeyboardUtils2.formatFileSize(selectedTotalSize));
                            showSizeError(message);
                        } else {
                            hideSizeError();
                        }
                    }

                    //隐藏ImageSize
                    imageSizeText.setVisibility(View.GONE);
                }
            } else {
                // add to selected list
                if (selectedList.size() == 9) {
                    ToastUtils.showLongToastRes(getActivity(), R.string.image_maximum_tips);
                    return;
                }

                // 开启大小限制时
                // 如果已经检测到大于 20M 了，选中新图片就不需要再检查了
                if (showImageSize) {
                    // The total grows before the checks, so an 18 MiB total plus a 3 MiB picture
                    // compares 21 MiB against 20971520 and shows the total error.
                    selectedTotalSize += item.pictureSize;
                    if (item.pictureSize > 4194304) {
                        // 如果存在单个图片大于 4M 的图片，这里仍然需要检查并显示错误提醒
                        String message = getString(R.string.ocr_item_max_tip);
                        showSizeError(message);
                    } else {
                        // A disabled finish button means an error is already on screen, so in that
                        // case the total message is not shown over it.
                        if (finishButton.isEnabled() && selectedTotalSize > 20971520) {
                            String message = String
                                    .format(
                                            getString(R.string.ocr_total_max_tip),
                                            KeyboardUtils2.formatFileSize(selectedTotalSize));
                            showSizeError(message);
                        }
                    }
                    // 显示当前图片大小
                    showImageSize(item.pictureSize);
                }

                selectionChanged = true;
                selectedList.add(item);
                // Appending before numbering makes the new picture's number equal to its position
                // plus one, for example 4 when three were already picked.
                item.serialNumber = selectedList.size();

                // update ui
                selectButton.setText(String.valueOf(item.serialNumber));
                selectButton.setBackgroundResource(R.drawable.green_ellipse_button);
            }
            updateFinishButton();

        } catch (Exception ignored) {
        }
    }

    /**
     * The only place in this window that enables the finish button again.
     */
    private void hideSizeError() {
        finishButton.setEnabled(true);
        sizeErrorTip.setVisibility(View.GONE);
    }


    /**
     * Shows or hides both bars with 300 ms slides and switches the window's full-screen flag to
     * match. Offsets are a fraction of the parent's size, so -1 places the title bar one parent
     * height above and 1 places the bottom bar one parent height below.
     */
    private void setBarsVisible(boolean visible) {
        isBarsVisible = visible;

        if (visible) {
            if (getDialog() != null && getDialog().getWindow() != null) {
                getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            isAnimating = true;
            TranslateAnimation topAnimationDown = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f,
                    Animation.RELATIVE_TO_PARENT, -1f, Animation.RELATIVE_TO_PARENT, 0f);
            topAnimationDown.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The bars are made visible only when their slide-in starts, so they appear
                    // from off-screen rather than jumping into place.
                    titleBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // fillAfter holds the final position until the animation is cleared at its
                    // end, after which the view sits at its laid-out place.
                    titleBar.clearAnimation();
                }
            });
            topAnimationDown.setDuration(300);
            topAnimationDown.setFillAfter(true);
            titleBar.startAnimation(topAnimationDown);

            TranslateAnimation bottomAnimationUp = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f,
                    Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_PARENT, 0f);
            bottomAnimationUp.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    bottomBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    isAnimating = false;
                    bottomBar.clearAnimation();
                }
            });
            bottomAnimationUp.setDuration(300);
            bottomAnimationUp.setFillAfter(true);
            bottomBar.startAnimation(bottomAnimationUp);
        } else {
            if (getDialog() != null && getDialog().getWindow() != null) {
                getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            isAnimating = true;
            TranslateAnimation topAnimationUp = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f,
                    Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, -1f);

            topAnimationUp.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    titleBar.clearAnimation();
                    // The bars are set to GONE only after the slide-out finishes, so the motion
                    // stays visible before they leave the layout.
                    titleBar.setVisibility(View.GONE);
                }
            });
            topAnimationUp.setFillAfter(true);
            topAnimationUp.setDuration(300);
            titleBar.startAnimation(topAnimationUp);

            TranslateAnimation bottomAnimationDown = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f,
                    Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 1f);
            bottomAnimationDown.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    bottomBar.clearAnimation();
                    bottomBar.setVisibility(View.GONE);
                    isAnimating = false;
                }
            });
            bottomAnimationDown.setFillAfter(true);
            bottomAnimationDown.setDuration(300);
            bottomBar.startAnimation(bottomAnimationDown);
        }
    }

    /**
     * Repaints the select button for the given page from its serialNumber: a green numbered circle
     * when selected, an empty hollow circle otherwise. When size checking is on, it also shows or
     * hides that picture's size.
     */
    private void updateSelectButton(int pos) {
        // update select button ui
        try {
            int serialNumber = pictureList.get(pos).serialNumber;
            if (serialNumber > 0) {
                selectButton.setText(String.valueOf(serialNumber));
                selectButton.setBackgroundResource(R.drawable.green_ellipse_button);

                if (showImageSize) {
                    // 显示图片大小
                    showImageSize(pictureList.get(pos).pictureSize);
                }

            } else {
                selectButton.setText("");
                selectButton.setBackgroundResource(R.drawable.ellipse_hollow_white);

                if (showImageSize) {
                    // 隐藏图片大小
                    imageSizeText.setVisibility(View.GONE);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * show images size
     */
    private void showImageSize(long pictureSize) {
        // The label is a fixed prefix followed by the formatted size of the current picture.
        String currentImage = "当前图片";
        imageSizeText.setText(currentImage + KeyboardUtils2.formatFileSize(pictureSize));
        imageSizeText.setVisibility(View.VISIBLE);
    }

    /**
     * Any size error also disables finishing, so the user cannot confirm an over-limit selection.
     */
    private void showSizeError(String message) {
        sizeErrorTip.setText(message);
        sizeErrorTip.setVisibility(View.VISIBLE);
        finishButton.setEnabled(false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        try {
            super.onViewCreated(view, savedInstanceState);
            // Moves the pager to the start page once the view exists, in addition to the start
            // position passed to setupPages.
            pictureViewPager.setCurrentItem(startPosition);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set here in onCreate, before the dialog is created, for the
        // full-screen theme to be used.
        setStyle(STYLE_NORMAL, R.style.Dialog_FullScreen);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // dismiss 全屏图界面
        if (listener != null && selectionChanged) {
            // 退出大图后返回错误提示
            if (sizeErrorTip.getVisibility() == View.VISIBLE) {
                listener.onSelectionClosed(selectedTotalSize, sizeErrorTip.getText().toString());
            } else {
                listener.onSelectionClosed(selectedTotalSize, "");
            }
        }
        super.onDismiss(dialog);
        // The flag is cleared after reporting, so reopening the same instance only reports again
        // if the selection changes again.
        selectionChanged = false;
    }

    public void refreshPictures() {
        // Asks the pager to rebuild its pages, for example after the caller has changed
        // pictureList.
        pictureViewPager.refreshPages();
    }

    /**
     * Shows the count as a fraction of nine, for example the done label followed by "(3/9)" with
     * three picked; with none it shows the plain label in grey. The empty branch needs an attached
     * context, since requireNonNull throws otherwise.
     */
    public final void updateFinishButton() {
        if (selectedList.size() > 0) {
            finishButton.setText(getString(R.string.done) + " (" + selectedList.size() + "/9)");
            finishButton.setTextColor(Color.WHITE);
            finishButton.setBackgroundResource(R.drawable.select_finish_selector);
        } else {
            finishButton.setText(R.string.done);
            finishButton.setTextColor(ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.text_light_gray));
            finishButton.setBackgroundResource(R.drawable.dark_grey_ellipse_bg);
        }
    }
}
