/*
 * Displays one picture in a fragment, either as a zoomable image or as an OCR error page that
 * embeds the picture. The setters store a URI, its pixel size, optional raw bytes and an error
 * code in fields, and onCreateView reads them once to choose and fill a layout. Images wider than
 * the screen are requested at screen width with the height scaled in proportion. On the error
 * page, the feedback link opens a dialog whose confirm button opens the app's feedback screen and
 * resets the session. Lifecycle and visibility hooks forward each event to the applog Tracker
 * before the superclass runs.
 */
package com.evvabex.activity.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.popupwindow.FeedbackDialog;
import com.evvabex.activity.utils.AppUtils;
import com.evvabex.activity.utils.CacheCleaner;
import com.evvabex.activity.utils.ImageUtils;
import com.evvabex.activity.utils.ScreenUtils;
import com.evvabex.activity.view.DrawableTextView;
import com.evvabex.activity.view.ZoomableDraweeView;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Shows one image in a zoomable view, or, when errorCode is negative, an error page with the
 * image, an OCR message and a feedback link. Call setImage, setImageWithError or setImageBytes
 * before the view is created, since onCreateView reads the fields only then.
 */
public final class ViewPictureFragment extends Fragment {

    /**
     * Each factory call returns a new fragment whose fields are still at their defaults, so the
     * setters decide what it will show.
     */
    public static final Companion companion = new Companion();

    /**
     * Assigned in both branches of onCreateView and null until then, which
     * getHorizontalMovableDirection relies on.
     */
    private ZoomableDraweeView imageView;

    private String imageUri = "";
    /**
     * A width of zero counts as an unknown size: the URI is then loaded as is and the resize
     * division is skipped.
     */
    private int imageWidth;
    private int imageHeight;

    /**
     * When non-empty, these bytes replace the URI in the normal branch; the error branch never
     * reads them.
     */
    private byte[] imageBytes;
    /**
     * Any negative value selects the error page, with -2 giving the no-text variant and every
     * other negative value the failure variant; zero or positive gives the zoomable view.
     */
    private int errorCode = 0;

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
     * Returns -1 before onCreateView has built the view; otherwise the view decides.
     */
    public final int getHorizontalMovableDirection() {
        if (this.imageView == null) {
            return -1;
        }
        return this.imageView.getHorizontalMovableDirection();
    }

    public final void setImage(String image_uri, int width, int height) {
        this.imageUri = image_uri;
        this.imageWidth = width;
        this.imageHeight = height;
        // Clearing the bytes stops an earlier setImageBytes call from overriding the new URI.
        this.imageBytes = null;
        // Zero means no error, so onCreateView builds the zoomable view rather than the error page.
        this.errorCode = 0;
    }

    public final void setImageWithError(String image_uri, int width, int height, int errorCode) {
        this.imageUri = image_uri;
        this.imageWidth = width;
        this.imageHeight = height;
        this.imageBytes = null;
        this.errorCode = errorCode;
    }

    public final void setImageBytes(byte[] byteArray) {
        // URI and errorCode are left untouched, so after a negative setImageWithError the error
        // page still wins and these bytes go unused.
        this.imageBytes = byteArray;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (this.errorCode < 0) {
            View error_view = inflater.inflate(R.layout.view_picture_error_fragment, container, false);
            try {
                this.imageView = (ZoomableDraweeView) error_view.findViewById(R.id.iv);
                int max_width = ScreenUtils.getScreenWidth(getContext());
                int width = this.imageWidth;
                // For example, a 1080-pixel screen and a 2160x3000 image take the else path and
                // request 1080x1500; an image of 1080 pixels or narrower is loaded at its own
                // size.
                if (width == 0 || width <= max_width) {
                    SimpleDraweeView simpleDraweeView = this.imageView;
                    if (simpleDraweeView != null) {
                        simpleDraweeView.setImageURI(this.imageUri);
                    }
                } else {
                    ImageUtils.loadResizedUrl(this.imageView, this.imageUri, max_width, (this.imageHeight * max_width) / width);
                }
                DrawableTextView feedbackView = (DrawableTextView) error_view.findViewById(R.id.txc_feedback);
                // The listener hands this fragment to the static helper, which needs its context
                // to build the dialog.
                final ViewPictureFragment viewPictureFragment = this;
                View.OnClickListener feedbackClickListener = new View.OnClickListener() {
                    public final void onClick(View v) {
                        viewPictureFragment.showFeedbackDialog(viewPictureFragment, v);
                    }
                };
                feedbackView.setOnClickListener(feedbackClickListener);
                feedbackView.setText(getString(R.string.txc_feedback));
                feedbackView.setLeftDrawable(R.drawable.custom_service_headphone_white);
                DrawableTextView error_tv = (DrawableTextView) error_view.findViewById(R.id.error_tv);
                TextView error_details_tv = (TextView) error_view.findViewById(R.id.error_details_tv);
                error_tv.setTypeface(AppUtils.getAppTypeface(getContext()));
                // -2 means the OCR found no text and gets the warning colours; any other negative
                // code is treated as a failed recognition.
                if (this.errorCode == -2) {
                    error_tv.setTextColor(ContextCompat.getColor(getContext(), R.color.ocr_warning));
                    error_tv.setText(R.string.ocr_no_text);
                    error_tv.setLeftDrawable(R.drawable.error_blue);
                    error_details_tv.setTextColor(ContextCompat.getColor(getContext(), R.color.ocr_warning_description));
                    error_details_tv.setText(R.string.ocr_no_text_description);
                } else {
                    error_tv.setLeftDrawable(R.drawable.file_fail);
                    error_tv.setTextColor(ContextCompat.getColor(getContext(), R.color.ocr_error));
                    error_tv.setText(R.string.ocr_fail);
                    error_details_tv.setTextColor(ContextCompat.getColor(getContext(), R.color.ocr_error_description));
                    error_details_tv.setText(R.string.ocr_fail_description);
                }
            } catch (Throwable ignored) {
            }
            return error_view;
        }
        // A fresh view is built on every call, scaled with FIT_CENTER so the whole picture stays
        // visible before any zoom.
        this.imageView = new ZoomableDraweeView(getContext());
        try {
            this.imageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
            byte[] bytes = this.imageBytes;
            // An empty array falls through to the URI path just like a null one.
            if (bytes != null && bytes.length > 0) {
                ZoomableDraweeView iv = this.imageView;
                if (iv != null) {
                    byte[] imageData = this.imageBytes;
                    iv.setImageBitmap(BitmapFactory.decodeByteArray(imageData, 0, imageData.length));
                }
            } else {
                int max_width2 = ScreenUtils.getScreenWidth(getContext());
                // Same width rule as the error branch, with the comparison written the other way
                // round.
                if (this.imageWidth == 0 || max_width2 >= this.imageWidth) {
                    SimpleDraweeView simpleDraweeView2 = this.imageView;
                    if (simpleDraweeView2 != null) {
                        simpleDraweeView2.setImageURI(this.imageUri);
                    }
                } else {
                    // Integer division truncates: a 720-pixel screen and a 1000x1333 image give
                    // 1333*720/1000 = 959.
                    ImageUtils.loadResizedUrl(this.imageView, this.imageUri, max_width2, (this.imageHeight * max_width2) / this.imageWidth);
                }
            }
        } catch (Throwable ignored) {
        }
        // Returned even if loading threw, leaving an empty zoomable view.
        return this.imageView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Tracker.onHiddenChanged(this, hidden);
        super.onHiddenChanged(hidden);
    }

    /**
     * Its constructor is private, so the static companion field holds the only instance.
     */
    public static final class Companion {
        private Companion() {
        }

        public final ViewPictureFragment newInstance(String uri, int width, int height) {
            return new ViewPictureFragment();
        }

        public final ViewPictureFragment newErrorInstance(String uri, int width, int height, int error_code) {
            return new ViewPictureFragment();
        }

        public final ViewPictureFragment newInstanceFromBytes(byte[] byteArray) {
            return new ViewPictureFragment();
        }
    }

    /**
     * Static, so the fragment is passed in explicitly and read again for its context when the user
     * confirms.
     */
    private static final void showFeedbackDialog(final ViewPictureFragment fragment, View view) {
        Tracker.onClick(view);
        // Holds the dialog so the listener can dismiss it once it has been created
        final Dialog[] dialogHolder = new Dialog[1];
        try {
            // A detached fragment has no context, and the click then does nothing beyond the
            // tracker call.
            if (fragment.getContext() != null) {
                FeedbackDialog.Companion feedbackCompanion = FeedbackDialog.Companion;
                Context context = fragment.getContext();
                dialogHolder[0] = feedbackCompanion.createFeedbackDialog(context, null, null, new FeedbackDialog.DialogActionListener() {
                    @Override
                    public void onNegativeClick() {
                        if (dialogHolder[0] != null) {
                            AlertDialog dialog = (AlertDialog) dialogHolder[0];
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    }

                    @Override
                    public void onPositiveClick() {
                        if (dialogHolder[0] != null) {
                            AlertDialog dialog = (AlertDialog) dialogHolder[0];
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            // The dialog is dismissed first, then feedback opens with the
                            // fragment's current context and the session is reset; the negative
                            // button only dismisses.
                            AppUtils.openFeedback(fragment.getContext());
                            CacheCleaner.SessionResetter.reset();
                        }
                    }
                });
                // The window background is made transparent before show; any exception here is
                // swallowed, so the click then shows nothing.
                Window window = dialogHolder[0].getWindow();
                window.setBackgroundDrawableResource(R.color.transparant);
                ((AlertDialog) dialogHolder[0]).show();
            }
        } catch (Exception ignored) {
        }
    }
}
