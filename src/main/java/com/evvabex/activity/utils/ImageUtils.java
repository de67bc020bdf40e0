/*
 * Static image helpers for Android that load pictures into Fresco SimpleDraweeViews, scale, crop
 * and rotate Bitmaps, decode sampled bitmaps from URIs, capture Views, and write or read Bitmaps
 * as PNG files or Base64. Decoding runs in a fixed order: decodeSampledBitmap may first call
 * readBitmapBounds to measure the source, then calls decodeUriBitmap with a computed inSampleSize,
 * then getExifRotation and rotateBitmap. centerCropBitmap calls scaleBitmap before it crops. The
 * class has no fields, so calls share no state. Many methods catch their exceptions and return
 * null or the input instead of throwing.
 */
package com.evvabex.activity.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Animatable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;

import app.core.AppInitializer;

import com.facebook.drawee.backends.pipeline.Fresco;

import com.facebook.imagepipeline.common.ResizeOptions;

import com.facebook.drawee.controller.BaseControllerListener;

import com.facebook.imagepipeline.image.ImageInfo;

import com.facebook.imagepipeline.request.ImageRequest;

import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Declared abstract and holds only static methods, so callers use it without creating instances.
 */
public abstract class ImageUtils {

    /**
     * Builds an ImageRequest whose ResizeOptions let Fresco decode at about width x height. It
     * passes the view's current controller as the old one so the builder can reuse it. The
     * listener starts any animatable once the final image is set, so animated images play without
     * extra calls. Nothing is caught here; loadResizedUrl wraps this call in a try.
     */
    public static void loadResizedImage(SimpleDraweeView simpleDraweeView, Uri uri, int width, int height) {
        ImageRequest request = ImageRequestBuilder
                .newBuilderWithSource(uri)
                .setResizeOptions(new ResizeOptions(width, height))
                .build();
        simpleDraweeView.setController(Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(simpleDraweeView.getController())
                .setControllerListener(new BaseControllerListener<ImageInfo>() {
                    @Override
                    public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                        super.onFinalImageSet(id, imageInfo, animatable);
                        // animatable is null for still images, so only animated results are
                        // started.
                        if (animatable != null) {
                            animatable.start();
                        }
                    }
                })
                .build());
    }

    /**
     * Picks the path by URL suffix alone. A URL ending in ".gif" (case-sensitive) gets a
     * controller that starts the animation. Any other URL goes through setImageURI with no
     * listener. Every exception, including the one a null url throws at endsWith, is swallowed.
     */
    public static void loadGifOrImage(SimpleDraweeView simpleDraweeView, String url) {
        try {
            if (url.endsWith(".gif")) {
                simpleDraweeView.setController(Fresco
                        .newDraweeControllerBuilder()
                        .setUri(url)
                        .setOldController(simpleDraweeView.getController())
                        .setControllerListener(new BaseControllerListener<ImageInfo>() {
                            @Override
                            public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                                super.onFinalImageSet(id, imageInfo, animatable);
                                if (animatable != null) {
                                    animatable.start();
                                }
                            }
                        })
                        .build());
            } else {
                simpleDraweeView.setImageURI(url);
            }
        } catch (Exception e) {

        }
    }

    public static void loadResizedUrl(SimpleDraweeView simpleDraweeView, String url, int width, int height) {
        try {
            // Parses the string into a Uri and delegates. Any exception from parsing or loading is
            // swallowed, so a bad URL does not crash the caller.
            loadResizedImage(simpleDraweeView, Uri.parse(url), width, height);
        } catch (Exception e) {
        }
    }


    /**
     * 加载网络图片，在图片加载完成后将View宽度设为给定值，高度按图片比例缩放。
     */
    public static void loadScaledImage(final SimpleDraweeView view, String url, int widthPx) {
        // The callback captures this LayoutParams object and changes it, so the view must already
        // have layout params when the image arrives.
        final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        BaseControllerListener<ImageInfo> controllerListener = new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable anim) {
                if (imageInfo == null) {
                    return;
                }
                int width = imageInfo.getWidth();
                int height = imageInfo.getHeight();
                layoutParams.width = widthPx;
                // The height follows the image aspect ratio. For an 800x600 image and widthPx 400,
                // height = (400*600)/800 = 300. widthPx*height is multiplied in int before the
                // float cast, so the product must fit in an int.
                layoutParams.height = (int) ((float) (widthPx * height) / width);
                view.setLayoutParams(layoutParams);
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                throwable.printStackTrace();
            }

            @Override
            public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
                Log.d("TAG", "Intermediate image received");
            }
        };
        view.setController(Fresco
                .newDraweeControllerBuilder()
                .setControllerListener(controllerListener)
                .setUri(url)
                .build());
    }


    /**
     * 将超尺寸的图片压缩到指定尺寸，并裁剪为给定的大小
     */
    public static Bitmap centerCropBitmap(Bitmap source, int maxWidth, int maxHeight) {
        // Scales down only when both sides exceed the limits. It uses the larger of the two
        // ratios, so the result covers the box on one side exactly and on the other side equals or
        // exceeds it. Example: 2000x1000 into 500x500 gives ratios 0.25 and 0.5; 0.5 yields
        // 1000x500.
        if (source.getWidth() > maxWidth && source.getHeight() > maxHeight) {
            float widthRatio = (float) maxWidth / (float) source.getWidth();
            float heightRatio = (float) maxHeight / (float) source.getHeight();
            float ratio;
            if (widthRatio > heightRatio) {
                ratio = widthRatio;
            } else {
                ratio = heightRatio;
            }
            source = scaleBitmap(source, ratio);
        }
        // 若图片大小小于显示区域，则新建一个截图区域，即可以利用源图片的宽高，也可以利用视图的宽高
        if (source.getWidth() <= maxWidth && source.getHeight() <= maxHeight) {
            return source;
        } else if (source.getWidth() < maxWidth) {
            // The width fits but the height is over, so the crop keeps the full width and takes a
            // top slice at the box's aspect, of height maxHeight*width/maxWidth. For 300x900 into
            // 500x500 that is 300*500/500 = 300, which gives a 300x300 crop from the top-left
            // corner.
            return Bitmap.createBitmap(source, 0, 0, source.getWidth(), maxHeight * source.getWidth() / maxWidth, null, false);
        } else if (source.getHeight() < maxHeight) {
            // The height fits but the width is over, so the crop keeps the full height and takes a
            // strip of width maxWidth*height/maxHeight from the left edge.
            return Bitmap.createBitmap(source, 0, 0, maxWidth * source.getHeight() / maxHeight, source.getHeight(), null, false);
        } else {
            // Both sides are at least the limits, so the crop takes a maxWidth x maxHeight window
            // centred on the source. For the 1000x500 example, x = (1000-500)/2 = 250 and y = 0.
            // If createBitmap throws, the uncropped source is returned.
            int x = (source.getWidth() - maxWidth) / 2;
            int y = (source.getHeight() - maxHeight) / 2;
            try {
                return Bitmap.createBitmap(source, x, y, maxWidth, maxHeight, null, false);
            } catch (Exception e) {
                return source;
            }
        }
    }


    /**
     * 按给定高度等比缩放bitmap
     *
     * @param bitmap 原bitmap
     * @param height 目标高度
     * @return 处理后图片
     */
    public static Bitmap scaleBitmapToHeight(Bitmap bitmap, int height) {
        // Applies one ratio, height / bitmap height, to both axes, which keeps the aspect ratio.
        // For example, 400x200 scaled to height 100 gives ratio 0.5 and a 200x100 bitmap. Any
        // exception returns the original bitmap.
        try {
            int bmpWidth = bitmap.getWidth();
            int bmpHeight = bitmap.getHeight();
            float ratio = (float) height / bmpHeight;
            Matrix matrix = new Matrix();
            matrix.postScale(ratio, ratio); //长和宽放大缩小的比例
            return Bitmap.createBitmap(bitmap, 0, 0, bmpWidth, bmpHeight, matrix, false);
        } catch (Exception e) {
            e.printStackTrace();
            return bitmap;
        }
    }


    /**
     * 按一定比例缩放bitmap
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, float ratio) {
        // Scales both axes by ratio through a Matrix. Unlike the width and height variants, a
        // failure returns null rather than the input, and centerCropBitmap receives that null as
        // its new source.
        try {
            int bmpWidth = bitmap.getWidth();
            int bmpHeight = bitmap.getHeight();
            Matrix matrix = new Matrix();
            matrix.postScale(ratio, ratio);
            return Bitmap.createBitmap(bitmap, 0, 0, bmpWidth, bmpHeight, matrix, false);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * 按给定宽度缩放bitmap
     */
    public static Bitmap scaleBitmapToWidth(Bitmap bitmap, int width) {
        try {
            int bmpWidth = bitmap.getWidth();
            int bmpHeight = bitmap.getHeight();
            // The ratio is width / bitmap width, applied to both axes. For example, 1000x500
            // scaled to width 250 gives ratio 0.25 and a 250x125 bitmap. Any exception returns the
            // input.
            float ratio = (float) width / bmpWidth;
            Matrix matrix = new Matrix();
            matrix.postScale(ratio, ratio);
            return Bitmap.createBitmap(bitmap, 0, 0, bmpWidth, bmpHeight, matrix, false);
        } catch (Exception e) {
            e.printStackTrace();
            return bitmap;
        }
    }


    /**
     * Decodes uri with an integer inSampleSize and then rotates the result by the EXIF orientation
     * read from uriString. When decodeWidth and decodeHeight are both positive they are taken as
     * the source size and the bounds pass is skipped. Note the parameter order: reqHeight comes
     * before reqWidth. Returns null when the decode fails or the scheme is neither content nor
     * file.
     */
    public static Bitmap decodeSampledBitmap(Context context, Uri uri, String uriString, int decodeWidth,
                                             int decodeHeight, int reqHeight, int reqWidth) {
        // First decode with inJustDecodeBounds=true to check dimensions
        Bitmap bitmap = null;
        int imgWidth, imgHeight;

        // With supplied sizes, imgWidth takes the smaller side and imgHeight the larger (on a tie
        // both take the same value).
        if (decodeHeight > decodeWidth) {
            imgWidth = decodeWidth;
            imgHeight = decodeHeight;
        } else {
            imgWidth = decodeHeight;
            imgHeight = decodeWidth;
        }

        final BitmapFactory.Options options = new BitmapFactory.Options();

        if (decodeWidth <= 0 || decodeHeight <= 0) {
            options.inJustDecodeBounds = true;
            readBitmapBounds(context, uri, options);
            imgWidth = options.outWidth;
            imgHeight = options.outHeight;
            // After this swap, imgWidth holds the larger measured side and imgHeight the smaller.
            if (imgHeight > imgWidth) {
                int temp = imgWidth;
                imgWidth = imgHeight;
                imgHeight = temp;
            }
        }

        int inSampleSize = 1;

        // The larger of the two rounded per-axis ratios becomes the sample size, so the more
        // oversized side decides. Example: 4000x3000 with reqWidth 1000 and reqHeight 1000 gives
        // round(4.0)=4 and round(3.0)=3, so the size is 4. Because of Math.round, a source only
        // 1.4 times too large still gets 1.
        if (imgWidth > reqWidth || imgHeight > reqHeight) {
            final int halfWidth = Math.round((float) imgWidth / (float) reqWidth);
            final int halfHeight = Math.round((float) imgHeight / (float) reqHeight);

            // 宽高比大的作为参考，保证尺寸较高的一边一定在目标矩形之内
            inSampleSize = halfWidth > halfHeight ? halfWidth : halfHeight;
        }

        options.inSampleSize = inSampleSize;
        // Must be cleared, because the bounds pass may have set it; otherwise the second decode
        // would return no pixels.
        options.inJustDecodeBounds = false;

        try {
            bitmap = decodeUriBitmap(context, uri, options);
            // EXIF data is read from uriString, not from uri. An unreadable path yields 0, and any
            // value under 90 skips rotation. Any Throwable here leaves the bitmap as far as it
            // got.
            int rotate = ImageUtils.getExifRotation(uriString);
            if (rotate >= 90) {
                bitmap = ImageUtils.rotateBitmap(bitmap, rotate);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return bitmap;
    }


    public static Bitmap decodeSampledBitmapFromPath(Context context, String path, String uriString, int
            decodeWidth, int decodeHeight, int reqHeight, int reqWidth) {
        Uri uri = Uri.parse(path);
        return decodeSampledBitmap(context, uri, uriString, decodeWidth, decodeHeight, reqHeight, reqWidth);
    }


    /**
     * 截图
     */
    public static Bitmap captureView(View view) {
        // Returns null for a null view or one not yet laid out, since a bitmap cannot be created
        // at a zero size.
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        // Draws the view at its current size into a new ARGB_8888 bitmap owned by the caller.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }


    /**
     * 截图
     */
    public static Bitmap getViewBitmap(View view) {
        // Measures the view with UNSPECIFIED specs so it takes its own preferred size, then lays
        // it out at the origin and builds the drawing cache. A new bitmap is made from that cache.
        // The view's layout changes as a side effect, and the drawing cache stays enabled.
        view.setDrawingCacheEnabled(true);
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        return Bitmap.createBitmap(view.getDrawingCache());
    }


    /**
     * Maps the EXIF orientation tag to degrees. ROTATE_90, 180 and 270 give those values; every
     * other orientation, including flips and a missing tag, gives 0. An IOException also yields 0,
     * while other exceptions propagate.
     */
    public static int getExifRotation(String path) {
        int rotate = 0;
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface
                    .ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rotate;
    }


    /**
     * Opens content and file URIs through the ContentResolver and decodes with the caller's
     * options. With inJustDecodeBounds set, only the out sizes are filled. Other schemes are only
     * logged and leave options untouched. Whenever a stream was opened, the finally block closes
     * it.
     */
    private static void readBitmapBounds(Context context, Uri uri, BitmapFactory.Options options) {
        if (uri != null) {
            InputStream stream = null;
            try {
                String scheme = uri.getScheme();
                if (ContentResolver.SCHEME_CONTENT.equals(scheme) || ContentResolver.SCHEME_FILE.equals(scheme)) {
                    stream = context.getContentResolver().openInputStream(uri);
                    BitmapFactory.decodeStream(stream, null, options);
                } else if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme)) {
                    Log.w("resolveUri", "Unable to close content: " + uri);
                } else {
                    Log.w("resolveUri", "Unable to close content: " + uri);
                }
            } catch (Exception e) {
                Log.w("resolveUri", "Unable to open content: " + uri, e);
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        Log.w("resolveUri", "Unable to close content: " + uri, e);
                    }
                }
            }
        }
    }


    /**
     * Handles schemes the same way as readBitmapBounds but returns the decoded bitmap. The result
     * is null for a null uri, another scheme, an open failure or data that cannot be decoded.
     */
    private static Bitmap decodeUriBitmap(Context context, Uri uri, BitmapFactory.Options options) {
        Bitmap bitmap = null;
        if (uri != null) {
            InputStream stream = null;
            try {
                String scheme = uri.getScheme();
                if (ContentResolver.SCHEME_CONTENT.equals(scheme) || ContentResolver.SCHEME_FILE.equals(scheme)) {
                    stream = context.getContentResolver().openInputStream(uri);
                    bitmap = BitmapFactory.decodeStream(stream, null, options);
                } else if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme)) {
                    Log.w("resolveUriForBitmap", "Unable to close content: " + uri);
                } else {
                    Log.w("resolveUriForBitmap", "Unable to close content: " + uri);
                }
            } catch (Exception e) {
                Log.w("resolveUriForBitmap", "Unable to open content: " + uri, e);
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        Log.w("resolveUriForBitmap", "Unable to close content: " + uri, e);
                    }
                }
            }
        }
        return bitmap;
    }


    /**
     * 图片旋转
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int rotate) {
        // Rotates with filtering on. On OutOfMemoryError the input comes back unrotated. When a
        // new bitmap is produced the input is recycled, so callers must stop using the passed
        // bitmap unless the same object is returned.
        Matrix matrix = new Matrix();
        matrix.postRotate(rotate);
        Bitmap bmp = null;
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            bmp = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        } catch (OutOfMemoryError e) {
        }
        if (bmp == null) {
            bmp = bitmap;
        }
        if (bitmap != bmp) bitmap.recycle();
        return bmp;
    }


    /**
     * 保存截图
     */
    public static File saveBitmapToPictures(Bitmap screenShotBitmap, String imageName, String fileFormat) {
        try {
            // Writes to the shared public Pictures directory. fileFormat sets only the file
            // extension; the data is always PNG at quality 100. Any failure returns null.
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    imageName + "." + fileFormat);
            FileOutputStream ostream = new FileOutputStream(file);

            screenShotBitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
            ostream.flush();
            ostream.close();
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    public static File saveBitmapToCache(Bitmap bitmap, String imageName) {
        if (bitmap == null) return null;
        File file = null;
        try {
            // Writes PNG into the app's external cache directory, using the context from
            // AppInitializer. The File is assigned before the write, so unlike
            // saveBitmapToPictures it is returned even when writing failed and the error was only
            // logged.
            file = new File(AppInitializer.getContext().getExternalCacheDir(), imageName);
            FileOutputStream ostream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
            ostream.flush();
            ostream.close();
        } catch (Exception e) {
            Log.e("tag", "saveBitmap: " + e.getMessage());
        }
        return file;
    }


    public static Bitmap decodeBase64Bitmap(String base64String) {
        Bitmap bitmap = null;
        try {
            // Decodes with the DEFAULT Base64 flags, then decodes the bytes as an image. Invalid
            // Base64 is caught and yields null, and so do bytes BitmapFactory cannot decode.
            byte[] bytes = Base64.decode(base64String, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }


}
