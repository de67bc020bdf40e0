/*
 * Shows one picture result in a fragment, chosen by state that a setter stores before the view is
 * built: a URI or file path, encoded image bytes and a status. onCreateView reads that state once
 * and picks one of three paths. A negative status inflates an error layout that shows the URI
 * image with a message. A URI plus bytes decodes both, rotates and resizes the file image to match
 * the byte image, and joins the two through combineBitmaps. Bytes alone are simply decoded and
 * shown.
 */
package com.evvabex.activity.ocr.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.utils.AppUtils;
import com.evvabex.activity.utils.ImageUtils;
import com.evvabex.activity.utils.ScreenUtils;
import com.evvabex.activity.view.DrawableTextView;
import com.evvabex.activity.view.ZoomableDraweeView;
import com.facebook.drawee.view.SimpleDraweeView;

import androidx.core.content.ContextCompat;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class PictureExportFragment extends Fragment {

    public static final Factory factory = new Factory(null);

    public static final int $stable = 8;
    private ZoomableDraweeView imageView;
    /**
     * A negative value selects the error layout in onCreateView, where -2 shows the no-text
     * message and any other negative value shows the failure message. Zero or more selects the
     * image paths.
     */
    private int status;
    private int imageWidth;
    private int imageHeight;
    /**
     * Read both as a file path (decodeFile, EXIF lookup) and as an image URI (error layout). An
     * empty string skips the combined-image branch.
     */
    private String imageUri = "";
    private byte[] imageBytes;

    /**
     * Joins two images into one ARGB_8888 bitmap with a 30 px gap. If transBitmap is wider than
     * tall, they are stacked (w by 2h+30); otherwise they sit in a row (2w+30 by h). Example: with
     * trans at 800x600, the result is 800x1230, with org at (0,0) and trans at (0,630).
     */
    public final Bitmap combineBitmaps(Bitmap orgBitmap, Bitmap transBitmap) {
        Bitmap combineBitmap;
        ScreenUtils.getScreenWidth(getContext());
        int shadow_width = 30;
        if (transBitmap.getWidth() > transBitmap.getHeight()) {
            combineBitmap = Bitmap.createBitmap(transBitmap.getWidth(),
                    transBitmap.getHeight() * 2 + shadow_width, Bitmap.Config.ARGB_8888);
        }
        else {
            combineBitmap = Bitmap.createBitmap(transBitmap.getWidth() * 2 + shadow_width,
                    transBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(combineBitmap);

        // Scaled bitmaps are drawn smoothed.
        PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.setDrawFilter(pfd);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        canvas.drawBitmap(orgBitmap, 0f, 0f, paint);
        // Equal width can only mean the stacked layout. In the row layout the result is 2w+30
        // wide, so org never matches and trans goes to x = w+30.
        if (orgBitmap.getWidth() == combineBitmap.getWidth()) {
            canvas.drawBitmap(transBitmap, 0f, orgBitmap.getHeight() + (float) shadow_width, paint);
        }
        else {
            canvas.drawBitmap(transBitmap, orgBitmap.getWidth() + shadow_width, 0f, paint);
        }

        return combineBitmap;
    }

    /**
     * Builds a width x height image from scaleImage, darkens it with a fill over the whole canvas,
     * and centers a label on it. The label is an off-screen TextView with an icon and the
     * deleted-image text, rendered to a bitmap.
     */
    private final Bitmap createPlaceholderBitmap(int width, int height, Bitmap scaleImage) {
        Bitmap combineBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(combineBitmap);

        PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.setDrawFilter(pfd);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        canvas.drawBitmap(scaleImage, 0f, 0f, paint);

        canvas.drawColor(0xB2000000);

        TextView errorLayout = new TextView(getActivity());

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        Drawable locked = getResources().getDrawable(R.drawable.error_blue);
        // setCompoundDrawables draws with these bounds as given, so the icon is 99 px square
        // whatever its own size.
        locked.setBounds(1, 1, 100, 100);
        errorLayout.setLayoutParams(lp);
        errorLayout.setGravity(Gravity.CENTER);
        // Integer division: a 700 px wide image gives text size 20, and widths under 35 give 0.
        errorLayout.setTextSize(width / 35);
        errorLayout.setTextColor(Color.WHITE);
        errorLayout.setCompoundDrawables(locked, null, null, null);
        errorLayout.setPadding(40, 6, 40, 6);
        errorLayout.setText(getString(R.string.original_image_deleted));
        Bitmap errorBitmap = ImageUtils.getViewBitmap(errorLayout);
        // Centers the label. For a 700x500 canvas and a 300x80 label, it lands at (200, 210).
        canvas.drawBitmap(errorBitmap, width / 2f - errorBitmap.getWidth() / 2f, height / 2f - errorBitmap.getHeight() / 2f, paint);

        return combineBitmap;
    }

    private final Bitmap scaleBitmap(Bitmap bitmapToScale, int newWidth, int newHeight) {
        // The true flag turns on filtering. Both dimensions are forced, so the aspect ratio can
        // change.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmapToScale, newWidth, newHeight, true);
        return scaledBitmap;
    }

    @Override // androidx.fragment.app.Fragment
    public void onResume() {
        // Each lifecycle override reports to Tracker first, then calls the superclass.
        Tracker.onResume(this);
        super.onResume();
    }

    @Override // androidx.fragment.app.Fragment
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Tracker.setUserVisibleHint(this, isVisibleToUser);
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override // androidx.fragment.app.Fragment
    public void onHiddenChanged(boolean hidden) {
        Tracker.onHiddenChanged(this, hidden);
        super.onHiddenChanged(hidden);
    }

    @Override // androidx.fragment.app.Fragment
    public void onPause() {
        Tracker.onPause(this);
        super.onPause();
    }

    /**
     * The fields are read only in onCreateView, so a setter must run before the view is created.
     * Clearing the bytes keeps onCreateView off the combined path. Width and height are used only
     * by the error layout to size the load.
     */
    public final void setImageUriWithSize(String imageUri, int width, int height, int status) {
        this.imageUri = imageUri;
        this.imageWidth = width;
        this.imageHeight = height;
        this.imageBytes = null;
        this.status = status;
    }

    /**
     * Status 0 with a non-empty URI and non-empty bytes leads onCreateView to the combined image.
     */
    public final void setImageUriAndBytes(String imageUri, byte[] byteArray) {
        this.imageUri = imageUri;
        this.imageBytes = byteArray;
        this.status = 0;
    }

    /**
     * The empty URI sends onCreateView straight to the bytes-only display.
     */
    public final void setImageBytes(byte[] byteArray) {
        this.imageUri = "";
        this.imageBytes = byteArray;
        this.status = 0;
    }

    @Override // androidx.fragment.app.Fragment
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        if (status < 0) {
            View errorView = layoutInflater.inflate(R.layout.view_picture_error_fragment, viewGroup, false);

            imageView = errorView.findViewById(R.id.iv);
            if (imageView != null) {
                // swallow touches so the error preview cannot be zoomed
                imageView.setOnTouchListener (new View.OnTouchListener() {
                    @Override // android.view.View.OnTouchListener
                    public final boolean onTouch(View view, MotionEvent event) {
                        return true;
                    }
                });
            }

            DrawableTextView errorTv = errorView.findViewById(R.id.error_tv);
            TextView errorDetailsTv = errorView.findViewById(R.id.error_details_tv);

            int screenWidth = ScreenUtils.getScreenWidth(getContext());
            // Images wider than the screen load scaled down to screen width, keeping their aspect
            // ratio: 2160x3840 on a 1080 px screen loads at 1080x1920. The zero check keeps the
            // division defined.
            if (imageWidth != 0 && imageWidth > screenWidth) {
                ImageUtils.loadResizedUrl(imageView, imageUri, screenWidth, imageHeight * screenWidth / imageWidth);
            }
            else {
                if (imageView != null) {
                    imageView.setImageURI(imageUri);
                }
            }

            errorTv.setTypeface(AppUtils.getAppTypeface(getContext()));
            if (status == -2) { // no text error
                errorTv.setTextColor(ContextCompat.getColor(getContext(), R.color.ocr_warning));
                errorTv.setText(R.string.ocr_no_text);

                errorTv.setLeftDrawable(R.drawable.error_blue);

                errorDetailsTv.setTextColor(ContextCompat.getColor(getContext(), R.color.ocr_warning_description));
                errorDetailsTv.setText(R.string.ocr_no_text_description);
            }
            else { // other ocr failure
                errorTv.setLeftDrawable(R.drawable.file_fail);

                errorTv.setTextColor(ContextCompat.getColor(getContext(), R.color.ocr_error));
                errorTv.setText(R.string.ocr_fail);

                errorDetailsTv.setTextColor(ContextCompat.getColor(getContext(), R.color.ocr_error_description));
                errorDetailsTv.setText(R.string.ocr_fail_description);
            }

            return errorView;
        }

        // Non-error path: a zoomable view is built in code, and like the error image it consumes
        // every touch.
        imageView = new ZoomableDraweeView(getContext());

        if (imageView != null) {
            imageView.setOnTouchListener (new View.OnTouchListener() {
                @Override // android.view.View.OnTouchListener
                public final boolean onTouch(View view, MotionEvent event) {
                    return true;
                }
            });
        }

        // Padding is in pixels, 20 on each side.
        imageView.setPadding(20, 20, 20, 20);

        if (!"".equals(imageUri)) {
            byte[] bytes = imageBytes;
            // This branch needs both a URI and non-empty bytes; otherwise control falls through to
            // the bytes-only code below.
            if (bytes != null && bytes.length > 0) {
                Bitmap transBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                Bitmap orgBitmap = BitmapFactory.decodeFile(imageUri);

                // Only rotations of 90 or more are applied.
                int exifRotation = ImageUtils.getExifRotation(imageUri);
                if (exifRotation >= 90) {
                    orgBitmap = ImageUtils.rotateBitmap(orgBitmap, exifRotation);
                }
                // A file that failed to decode is replaced by the darkened byte image with the
                // deleted-image label, already at the byte image's size.
                if (orgBitmap == null) {
                    orgBitmap = createPlaceholderBitmap(transBitmap.getWidth(), transBitmap.getHeight(), transBitmap);
                }
                // The scale forces both dimensions to those of the byte image, which is the size
                // combineBitmaps places org against.
                if (orgBitmap.getWidth() != transBitmap.getWidth()) {
                    orgBitmap = scaleBitmap(orgBitmap, transBitmap.getWidth(), transBitmap.getHeight());
                }

                if (imageView != null) {
                    imageView.setImageBitmap(combineBitmaps(orgBitmap, transBitmap));
                }
                return imageView;
            }
        }

        // Reached when there is no URI or no bytes. Null or empty bytes leave the view blank.
        byte[] onlyBytes = imageBytes;
        if (onlyBytes != null) {
            if (onlyBytes.length > 0) {
                if (imageView != null) {
                    byte[] decodeBytes = imageBytes;
                    imageView.setImageBitmap(BitmapFactory.decodeByteArray(decodeBytes, 0, decodeBytes.length));
                }
            }
        }

        return imageView;
    }

    /**
     * Holds one creation method per setter shape. Each returns a new, default-constructed
     * fragment.
     */
    public static final class Factory {
        private Factory() {
        }

        public /* synthetic */ Factory(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final PictureExportFragment newFromBytes(byte[] byteArray) {
            return new PictureExportFragment();
        }

        public final PictureExportFragment newFromUri(String imageUri, int width, int height) {
            return new PictureExportFragment();
        }

        public final PictureExportFragment newFromUriAndBytes(String imageUri, byte[] byteArray) {

            return new PictureExportFragment();
        }

        public final PictureExportFragment newFromUriWithStatus(String imageUri, int width, int height, int status) {
            return new PictureExportFragment();
        }
    }
}
