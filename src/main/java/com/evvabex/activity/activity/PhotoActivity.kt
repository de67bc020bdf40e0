/*
 * Runs a camera screen for photo translation. It opens the device camera into a preview with a
 * grid overlay, tracks device tilt from the accelerometer, and handles pinch zoom, touch focus and
 * a torch toggle. Each shot is saved to the app's external cache and passed on to
 * PictureTranslationActivity. In single-picture mode a shot is sent at once; in multiple-picture
 * mode shots collect in pictures until the complete button sends them, and PictureSelectActivity
 * can edit that list and return it through onActivityResult. The camera is released in onPause and
 * reopened on a worker thread in onResume, and a preview callback samples frame brightness to show
 * the flash button in dark scenes.
 */
package com.evvabex.activity.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.hardware.Camera
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.TextUtils
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.app.ActivityCompat

import com.evvabex.activity.R
import com.evvabex.activity.common.AppConstant
import com.evvabex.activity.common.BaseActivity
import com.evvabex.activity.interpreter.interpreter.EvvaBex
import com.evvabex.activity.model.PictureItem
import com.evvabex.activity.utils.DensityUtils
import com.evvabex.activity.utils.ImageUtils
import com.evvabex.activity.utils.PermissionChecker
import com.evvabex.activity.utils.ScreenUtils
import com.evvabex.activity.utils.PreferenceHelper
import com.evvabex.activity.utils.DataTrackingUtil
import com.evvabex.activity.utils.StatusBarUtil
import com.evvabex.activity.utils.ToastUtils
import com.evvabex.activity.view.CameraPreview
import com.evvabex.activity.view.DrawableTextView
import com.evvabex.activity.view.GridSurfaceView
import com.facebook.drawee.view.SimpleDraweeView
import com.umeng.analytics.MobclickAgent

import app.core.AppInitializer
import dialog.PermissionDialog
import dialog.TransTypePopup
import com.bytedance.applog.tracker.Tracker

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

import kotlin.math.roundToInt

/**
 * Many handlers take the activity as an explicit parameter and reach its state through it; every
 * caller in this class passes this same activity from the listeners set up in initView,
 * startCamera, showCameraError and getLatestPhoto.
 */
class PhotoActivity : BaseActivity() {
    /**
     * Resolves to this activity; getSelfActivity reads it wherever a Context is needed.
     */
    private val activityLazy: Lazy<PhotoActivity> = lazy { this }

    private var gridSurfaceView: GridSurfaceView? = null
    private var transTypePopup: TransTypePopup? = null
    private var isOriginalPicture = false
    private var cameraPreview: CameraPreview? = null
    private var sensorManager: SensorManager? = null
    /**
     * Device tilt in degrees as set by sensorListener: 0, -90 or 90. savePhoto adds 90 to it when
     * rotating the captured bitmap.
     */
    private var rotation = 0
    /**
     * Time in milliseconds of the last brightness sample taken by the preview callback, starting
     * at construction; getLatestPhoto also measures the age of the newest gallery image against
     * it.
     */
    var lastRecordTime = System.currentTimeMillis()
    private var permissionDialog: PermissionDialog? = null

    /**
     * Assigned in startCamera right after the preview touch listener that uses it; both run on the
     * main thread, so no touch reaches onTouchPreview before it is set.
     */
    lateinit var touchFocusCallback: Camera.AutoFocusCallback

    private var camera: Camera? = null
    private var flashOn = false
    /**
     * True when the last touch focus reported success; onShutterClick then shoots without focusing
     * again.
     */
    private var autoFocusing = false
    /**
     * Blocks a new touch focus while one is running; cleared by the focus callback, by a failing
     * focus request and in onPause.
     */
    private var touchFocusBusy = false
    /**
     * Screen size in pixels, used as the preview size when mapping touch points to camera focus
     * coordinates.
     */
    private var previewWidth = 0
    private var previewHeight = 0
    /**
     * Photos gathered for translation, in shot order. openPictureTranslation and
     * onPictureSelectClick hand it on and then clear it, and onActivityResult replaces it with the
     * returned list.
     */
    private var pictures = ArrayList<PictureItem>()
    /**
     * Request code for PictureSelectActivity, checked in onActivityResult; camera permission
     * requests use 1 instead.
     */
    private val requestCode = 51111
    /**
     * OCR language pair passed to the next screens; updateLanguageLabels maps it to the labels at
     * the top of the screen.
     */
    private var transType = ""
    /**
     * Starts true, where each shot is translated at once; resetOcrButtons sets it false, and shots
     * are then collected.
     */
    private var singlePictureMode = true
    /**
     * Count of brightness samples taken; modulo darkList.size it picks the slot to overwrite.
     */
    var darkIndex: Long = 0
    /**
     * Ring of the last four average luminance values. It starts at 255, so the scene counts as
     * dark only after four real samples are all at or below darkValue.
     */
    var darkList: LongArray? = longArrayOf(255, 255, 255, 255)
    /**
     * Minimum gap in milliseconds between brightness samples.
     */
    var waitScanTime = 600
    /**
     * Luminance, on a 0 to 255 scale, at or below which a sample counts as dark.
     */
    var darkValue = 60
    var cameraPath = "/DCIM/Camera"

    /**
     * Registered in startCamera at normal delay and unregistered in onDestroy; it reads
     * accelerometer events only.
     */
    private val sensorListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent?) {
            if (event == null || event.sensor == null || event.sensor.type != Sensor.TYPE_ACCELEROMETER) {
                return
            }
            val values = event.values
            val f = values[0]
            val f1 = values[1]
            val d1 = f.toDouble()

            // Accelerometer x and y are in m/s². Upright, x is near 0 and y near 9.8, giving 0.
            // Lying on a side, x is near 9.8 or -9.8 and y near 0, giving -90 or 90. In between,
            // for example x = 6 and y = 3, no branch matches and the previous rotation is kept.
            if (d1 < 7.5 && d1 > -7.5 && f1 >= 4.5) {
                rotation = 0
                gridSurfaceView?.updateOrientation(rotation)
            } else if (d1 >= 7.5 && f1 < 4.5 && f1 >= -4.5) {
                rotation = -90
                gridSurfaceView?.updateOrientation(rotation)
            } else if (d1 <= -7.5 && f1 < 4.5 && f1 >= -4.5) {
                rotation = 90
                gridSurfaceView?.updateOrientation(rotation)
            }
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        }
    }

    /**
     * Switches from single to multiple picture mode. The multiple button returns to full size with
     * its constraints reset, and the single button shrinks to 0.8 and is re-anchored against the
     * multiple button. It does nothing when already in multiple mode, so onMultiplePictureClick
     * and onActivityResult may call it repeatedly. Unlike onSinglePictureClick, it leaves pictures
     * untouched.
     */
    private fun resetOcrButtons() {
        if (singlePictureMode) {
            singlePictureMode = false
            findViewById<TextView>(R.id.multiple_picture_ocr).scaleX = 1f
            findViewById<TextView>(R.id.multiple_picture_ocr).scaleY = 1f
            val layoutParams = findViewById<TextView>(R.id.multiple_picture_ocr).layoutParams as ConstraintLayout.LayoutParams
            layoutParams.g = 0
            layoutParams.d = 0
            layoutParams.e = ConstraintLayout.LayoutParams.UNSET
            layoutParams.setMargins(0, 0, 0, 0)
            findViewById<TextView>(R.id.multiple_picture_ocr).layoutParams = layoutParams

            findViewById<TextView>(R.id.single_picture_ocr).scaleX = 0.8f
            findViewById<TextView>(R.id.single_picture_ocr).scaleY = 0.8f
            val layoutParams2 = findViewById<TextView>(R.id.single_picture_ocr).layoutParams as ConstraintLayout.LayoutParams
            layoutParams2.f = R.id.multiple_picture_ocr
            layoutParams2.d = ConstraintLayout.LayoutParams.UNSET
            layoutParams2.g = ConstraintLayout.LayoutParams.UNSET
            layoutParams2.setMargins(0, 0, DensityUtils.dp2px(getSelfActivity(), 12f), DensityUtils.dp2px(getSelfActivity(), 8.77f))
            findViewById<TextView>(R.id.single_picture_ocr).layoutParams = layoutParams2
        }
    }

    private fun getSelfActivity(): PhotoActivity {
        return activityLazy.value
    }

    /**
     * Chooses the default automatic OCR pair from EvvaBex's language mode so that initView can
     * show matching labels. It then either starts the camera or requests the camera permissions,
     * in which case startCamera runs later from onRequestPermissionsResult.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera_layout)
        StatusBarUtil.setTransparent(this)
        previewWidth = ScreenUtils.getScreenWidth(this)
        previewHeight = ScreenUtils.getScreenHeight(this)

        if (EvvaBex.getInstance().languageMode == AppConstant.LANG_ZH_EN) {
            transType = AppConstant.OCR_TYPE_EN_ZH_AUTO
        } else if (EvvaBex.getInstance().languageMode == AppConstant.LANG_ZH_JP){
            transType = AppConstant.OCR_TYPE_JP_ZH_AUTO
        }else{
            transType = AppConstant.OCR_TYPE_KO_ZH_AUTO
        }
        initView()

        // A non-empty result is treated as the permissions still to request and is passed to
        // requestPermissions.
        val needCameraPermissions = PermissionChecker(getSelfActivity()).getDeniedPermissions(AppConstant.PERMISSION_CAMERA)
        if (needCameraPermissions.size > 0) {
            // The explanation dialog is created only while the stored flag is not "-1". The flag
            // is set right after, together with the storage flag, so later requests skip the
            // dialog. onRequestPermissionsResult closes it.
            if (!TextUtils.equals(PreferenceHelper.get(this, "PERMISSION_CAMERA_Permissions", "0").toString(), "-1")) {
                permissionDialog = PermissionDialog(this,
                        "在您使用本软件的拍照翻译功能时，我们需要读取您拍摄的图像信息或者本地存储的图像信息用于为您提供翻译和文本批改服务。")
                PreferenceHelper.put(this, "PERMISSION_CAMERA_Permissions", "-1")
                PreferenceHelper.put(this, "EXTERNAL_STORAGE_Permissions", "-1")
            }
            // Request code 1 is the one onRequestPermissionsResult handles.
            ActivityCompat.requestPermissions(this, needCameraPermissions, 1)
        } else {
            startCamera()
        }
    }

    /**
     * Only the sensor listener is released here; the camera is released in onPause.
     */
    override fun onDestroy() {
        super.onDestroy()
        sensorManager?.unregisterListener(sensorListener)
    }

    /**
     * Adds the suggested gallery photo to pictures and sends the whole list to translation at
     * once, whatever the picture mode.
     */
    private fun onGuessPictureClick(activity: PhotoActivity, pictureItem: PictureItem, v: View) {
        Tracker.onClick(v)

        activity.findViewById<LinearLayout>(R.id.guess_picture_layout).visibility = View.GONE
        activity.pictures.add(pictureItem)
        activity.openPictureTranslation()
        DataTrackingUtil.trackSimpleEvent("click_photo_translation_shortcut")
    }

    /**
     * Runs ten seconds after the suggestion appears; hiding a layout that is already hidden
     * changes nothing.
     */
    private fun onGuessPictureTimeout(activity: PhotoActivity) {
        activity.findViewById<LinearLayout>(R.id.guess_picture_layout).visibility = View.GONE
    }

    /**
     * Starts PictureTranslationActivity with the current pictures, language pair and
     * original-picture flag. It then resets the list, the flag and the counters so the next shots
     * begin a new batch. The extras are filled before clear is called.
     */
    private fun openPictureTranslation() {
        val intent = Intent(getSelfActivity(), PictureTranslationActivity::class.java)
        val bundle = Bundle()
        bundle.putSerializable("selected", pictures)
        intent.putExtras(bundle)
        intent.putExtra("trans_Type", transType)
        intent.putExtra("isOriginalPicture", isOriginalPicture)
        startActivity(intent)
        pictures.clear()
        isOriginalPicture = false
        findViewById<TextView>(R.id.picture_size).visibility = View.GONE
        findViewById<TextView>(R.id.complete).visibility = View.GONE
    }

    /**
     * Opens the camera and stacks the preview with the grid overlay above it, since views added
     * later draw on top. It then starts tilt tracking and brightness sampling and wires zoom,
     * touch focus, shutter and flash. Camera.open returns null when there is no back-facing
     * camera; that case and any exception show the error group, and an exception still checks for
     * a recent gallery photo. If the second try block fails, only listener setup is lost, and
     * getLatestPhoto still runs.
     */
    private fun startCamera() {
        try {
            camera = Camera.open()
            if (camera == null) {
                showCameraError()
                return
            } else {
                cameraPreview = CameraPreview(this, camera!!)
                findViewById<FrameLayout>(R.id.camera_preview).addView(cameraPreview)
                gridSurfaceView = GridSurfaceView(getSelfActivity())
                findViewById<FrameLayout>(R.id.camera_preview).addView(gridSurfaceView)
                sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
                sensorManager?.registerListener(sensorListener, sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL)
                // Installed on the camera opened here; openCameraInBackground installs it again on
                // each reopened camera.
                installPreviewCallback()
            }
        } catch (e: Exception) {
            showCameraError()
            getLatestPhoto()
            return
        }

        try {
            // Pinch zoom moves the camera zoom by one step per onScale call. A span larger than
            // the last one zooms in; otherwise it zooms out. Zooming in stops at maxZoom - 1
            // because of the curZoom + 1 < maxZoom check: with maxZoom 30, the highest value set
            // is 29. Zooming out stops at 0.
            val gestureDetector = ScaleGestureDetector(this, object : ScaleGestureDetector.OnScaleGestureListener {
                private var lastSpan: Float = 0.toFloat()

                override fun onScale(detector: ScaleGestureDetector?): Boolean {
                    try {
                        if (detector != null && camera != null) {
                            if (detector.currentSpan > lastSpan) {
                                val params = camera!!.parameters
                                if (params.isZoomSupported) {
                                    val curZoomValue = params.zoom
                                    if (curZoomValue + 1 < params.maxZoom) {
                                        params.zoom = curZoomValue + 1
                                        camera?.parameters = params
                                    }
                                }
                            } else {
                                val params = camera!!.parameters
                                if (params.isZoomSupported) {
                                    val curZoomValue = params.zoom
                                    if (curZoomValue - 1 >= 0) {
                                        params.zoom = curZoomValue - 1
                                        camera?.parameters = params
                                    }
                                }
                            }
                            lastSpan = detector.currentSpan
                        }
                    } catch (e: Exception) {
                    }

                    // The change is measured against lastSpan, which this listener keeps itself,
                    // so the detector's own baseline is not relied on.
                    return false
                }

                // Each gesture starts from its own span, so the first onScale compares against the
                // fingers' starting distance.
                override fun onScaleBegin(detector: ScaleGestureDetector?): Boolean {
                    if (detector != null) lastSpan = detector.currentSpan
                    return true
                }

                override fun onScaleEnd(detector: ScaleGestureDetector?) {
                    if (detector != null) lastSpan = detector.currentSpan
                }
            })
            // Every event goes to the zoom detector, and ACTION_DOWN also starts touch focus.
            findViewById<FrameLayout>(R.id.camera_preview).setOnTouchListener { v, event -> onTouchPreview(gestureDetector, this, v, event) }
            touchFocusCallback = Camera.AutoFocusCallback { focused, focusCamera -> onTouchFocusDone(this, focused, focusCamera) }
            findViewById<Button>(R.id.shutter_button).setOnClickListener { v -> onShutterClick(this, v) }
            findViewById<DrawableTextView>(R.id.flash_lamp_button).setOnClickListener { v -> onFlashButtonClick(this, v) }
        } catch (e: Exception) {
        }

        getLatestPhoto()
    }

    /**
     * Hides the gallery suggestion and takes a photo, focusing first unless the last touch focus
     * succeeded. The photo is taken in the focus callback whether or not focus succeeded, and
     * straight away if autoFocus throws.
     */
    private fun onShutterClick(activity: PhotoActivity, v: View) {
        Tracker.onClick(v)
        activity.findViewById<LinearLayout>(R.id.guess_picture_layout).visibility = View.GONE
        try {
            if (!activity.autoFocusing) {
                val parameters: Camera.Parameters? = activity.camera?.parameters
                parameters?.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
                try {
                    activity.camera?.autoFocus(Camera.AutoFocusCallback { b, camera -> onAutoFocusDone(activity, b, camera) })
                } catch (e: Exception) {
                    activity.takePhoto()
                }

            } else {
                activity.takePhoto()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Ignores the focus result, so a shot is taken even when focus fails.
     */
    private fun onAutoFocusDone(activity: PhotoActivity, b: Boolean, c: Camera?) {
        activity.takePhoto()
    }

    /**
     * flashOn is flipped before it is applied, so it records the last request even if the camera
     * rejects it.
     */
    private fun onFlashButtonClick(activity: PhotoActivity, v: View) {
        Tracker.onClick(v)
        activity.flashOn = !activity.flashOn
        activity.toggleFlash(activity.flashOn)
    }

    /**
     * Maps a 200-pixel square around the touch point from screen pixels to the camera's
     * -1000..1000 area coordinates and uses it for both focus and metering. Example with a 1080 x
     * 2340 preview and a touch at (540, 1170): the square is (440, 1070, 640, 1270), which after
     * integer division gives left 440*2000/1080 - 1000 = -186, top -86, right 185 and bottom 85.
     */
    private fun onTouchPreview(gestureDetector: ScaleGestureDetector, activity: PhotoActivity, v: View?, event: MotionEvent): Boolean {
        gestureDetector.onTouchEvent(event)
        if (event.action == MotionEvent.ACTION_DOWN) {
            if (!activity.touchFocusBusy) {
                try {
                    // Busy is set only when a camera exists, so touches before the camera opens or
                    // after onPause do not lock out later focus.
                    activity.touchFocusBusy = activity.camera != null
                    val x = event.x
                    val y = event.y
                    val touchRect = Rect(
                            (x - 100).roundToInt(), (y - 100).roundToInt(),
                            (x + 100).roundToInt(), (y + 100).roundToInt())
                    var left = touchRect.left * 2000 / activity.previewWidth - 1000
                    var top = touchRect.top * 2000 / activity.previewHeight - 1000
                    var right = touchRect.right * 2000 / activity.previewWidth - 1000
                    var bottom = touchRect.bottom * 2000 / activity.previewHeight - 1000

                    // Clamping keeps the rectangle inside the camera range near the edges. A touch
                    // at x = 50 gives left (-50)*2000/1080 - 1000 = -1092, which is clamped to
                    // -1000. For touches on screen, only the low side of left and top and the high
                    // side of right and bottom can leave the range.
                    if (left < -1000)
                        left = -1000
                    if (top < -1000)
                        top = -1000
                    if (right > 1000)
                        right = 1000
                    if (bottom > 1000)
                        bottom = 1000

                    val focusRect = Rect(left, top, right, bottom)

                    val areas = ArrayList<Camera.Area>()
                    // 1000 is the highest weight a Camera.Area accepts.
                    areas.add(Camera.Area(focusRect, 1000))
                    var parameters: Camera.Parameters? = null
                    parameters = activity.camera?.parameters
                    parameters?.focusAreas = areas
                    parameters?.meteringAreas = areas
                    parameters?.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
                    // Any focus run still in progress is cancelled before the new areas are
                    // applied; focus then restarts with touchFocusCallback.
                    activity.camera?.cancelAutoFocus()
                    activity.camera?.parameters = parameters
                    activity.camera?.autoFocus(activity.touchFocusCallback)
                } catch (e: Exception) {
                    activity.touchFocusBusy = false
                }

            }
        }
        // Always consumes the event, so the rest of the gesture keeps reaching this listener and
        // the zoom detector.
        return true
    }

    /**
     * Clears the busy flag and records whether this focus succeeded, which decides whether the
     * shutter focuses again.
     */
    private fun onTouchFocusDone(activity: PhotoActivity, w: Boolean, c: Camera) {
        activity.touchFocusBusy = false
        activity.autoFocusing = w
    }

    private fun onBackClick(activity: PhotoActivity, v: View) {
        Tracker.onClick(v)
        activity.finish()
    }

    /**
     * Opens PictureSelectActivity for a result, passing the current list only when it is
     * non-empty. The local list and its counters are cleared at once; onActivityResult restores
     * whatever list comes back.
     */
    private fun onPictureSelectClick(activity: PhotoActivity, v: View) {
        Tracker.onClick(v)
        val intent = Intent(activity.getSelfActivity(), PictureSelectActivity::class.java)
        if (activity.pictures.size > 0) {
            val bundle = Bundle()
            bundle.putSerializable("selected", activity.pictures)
            intent.putExtras(bundle)
        }
        intent.putExtra("trans_Type", activity.transType)
        intent.putExtra("isOriginalPicture", activity.isOriginalPicture)
        activity.startActivityForResult(intent, activity.requestCode)
        activity.pictures.clear()
        activity.findViewById<TextView>(R.id.picture_size).visibility = View.GONE
        activity.findViewById<TextView>(R.id.complete).visibility = View.GONE
        activity.findViewById<LinearLayout>(R.id.guess_picture_layout).visibility = View.GONE
    }

    /**
     * Toggles the grid overlay; when startCamera never created it, the safe calls leave everything
     * unchanged.
     */
    private fun onReferenceLineClick(activity: PhotoActivity, v: View) {
        Tracker.onClick(v)
        if (activity.gridSurfaceView?.visibility == View.GONE) {
            activity.gridSurfaceView?.visibility = View.VISIBLE
        } else {
            activity.gridSurfaceView?.visibility = View.GONE
        }
    }

    /**
     * Ignored while the camera error group is shown. The popup is built once, anchored to the
     * language bar, and reused, and each show is given the current type. The triangle icon turns
     * 90 degrees while the popup is open and returns to 0 on dismiss. A selection updates
     * transType and redraws the labels.
     */
    private fun onTransTypeClick(a: PhotoActivity, v: View) {
        Tracker.onClick(v)
        if (a.findViewById<Group>(R.id.camera_error_group).visibility != View.VISIBLE) {
            a.findViewById<ImageView>(R.id.trans_type_triangle).rotation = 90f

            if (a.transTypePopup == null) {
                a.transTypePopup = TransTypePopup(a.getSelfActivity(), a.findViewById<LinearLayout>(R.id.trans_type_layout), a.transType,
                        object : TransTypePopup.OnTransTypeListener {
                            override fun onDismiss() {
                                a.findViewById<ImageView>(R.id.trans_type_triangle).rotation = 0f
                            }

                            override fun onTransTypeSelected(type: String) {
                                a.transType = type
                                a.updateLanguageLabels()
                            }
                        })
            }
            a.transTypePopup?.show(a.transType)
        }
    }

    /**
     * Reverse of resetOcrButtons. It enlarges the single button, shrinks and re-anchors the
     * multiple button next to the picture select button, hides the counters and drops any photos
     * collected in multiple mode. Nothing happens when already in single mode.
     */
    private fun onSinglePictureClick(activity: PhotoActivity, v: View) {
        Tracker.onClick(v)
        if (!activity.singlePictureMode) {
            activity.singlePictureMode = true
            activity.findViewById<TextView>(R.id.single_picture_ocr).scaleX = 1f
            activity.findViewById<TextView>(R.id.single_picture_ocr).scaleY = 1f
            val layoutParams = activity.findViewById<TextView>(R.id.single_picture_ocr).layoutParams as ConstraintLayout.LayoutParams
            layoutParams.g = 0
            layoutParams.d = 0
            layoutParams.f = ConstraintLayout.LayoutParams.UNSET
            layoutParams.setMargins(0, 0, 0, DensityUtils.dp2px(activity.getSelfActivity(), 8.77f))
            activity.findViewById<TextView>(R.id.single_picture_ocr).layoutParams = layoutParams

            activity.findViewById<TextView>(R.id.multiple_picture_ocr).scaleX = 0.8f
            activity.findViewById<TextView>(R.id.multiple_picture_ocr).scaleY = 0.8f
            val layoutParams2 = activity.findViewById<TextView>(R.id.multiple_picture_ocr).layoutParams as ConstraintLayout.LayoutParams
            layoutParams2.e = R.id.picture_select_button
            layoutParams2.g = ConstraintLayout.LayoutParams.UNSET
            layoutParams2.d = ConstraintLayout.LayoutParams.UNSET
            layoutParams2.setMargins(DensityUtils.dp2px(activity.getSelfActivity(), 12f), 0, 0, 0)
            activity.findViewById<TextView>(R.id.multiple_picture_ocr).layoutParams = layoutParams2

            activity.findViewById<TextView>(R.id.picture_size).visibility = View.GONE
            activity.findViewById<TextView>(R.id.complete).visibility = View.GONE

            activity.pictures.clear()
        }
    }


    /**
     * Shows the complete button only when photos are already collected, then switches to multiple
     * mode.
     */
    private fun onMultiplePictureClick(activity: PhotoActivity, v: View) {
        Tracker.onClick(v)
        if (activity.pictures.size > 0) {
            activity.findViewById<TextView>(R.id.complete).visibility = View.VISIBLE
        }
        activity.resetOcrButtons()
    }

    private fun onCompleteClick(activity: PhotoActivity, v: View) {
        Tracker.onClick(v)
        activity.openPictureTranslation()
    }

    /**
     * Reopens the camera only after onPause released it, so camera is null, and only if
     * startCamera once built the preview. On the first onResume after onCreate the camera is
     * already open, so nothing happens. Camera.open runs on a new thread, off the main thread.
     */
    private fun resumeCamera() {
        try {
            if (cameraPreview != null && camera == null) {
                val activity = this
                val thread = Thread { openCameraInBackground(activity) }
                thread.start()
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * Runs on the worker thread started by resumeCamera. The new camera is handed to the preview
     * and gets the brightness callback again. The preview is started on the main thread one second
     * later, and only if it is not already running. On failure camera stays null, so the next
     * onResume tries again.
     */
    private fun openCameraInBackground(activity: PhotoActivity) {
        try {
            val camera = Camera.open()
            activity.camera = camera
            activity.cameraPreview?.setCamera(camera)
            Handler(Looper.getMainLooper()).postDelayed({ startPreviewDelayed(activity) }, 1000)
            activity.installPreviewCallback()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun startPreviewDelayed(activity: PhotoActivity) {
        try {
            if (!activity.cameraPreview!!.isPreviewing())
                activity.cameraPreview?.startPreview()
        } catch (e: Exception) {
        }
    }

    /**
     * Samples preview brightness at most once per waitScanTime. The flash button is shown only
     * when the last four samples are all dark and hidden otherwise. Sampling pauses while the
     * torch is on, so the button stays visible for turning it off.
     */
    private fun installPreviewCallback() {
        camera?.setPreviewCallback(object : Camera.PreviewCallback {
            override fun onPreviewFrame(pv: ByteArray, camera: Camera) {
                try {
                    if (!flashOn) {
                        val recordTime = System.currentTimeMillis()
                        if (recordTime - lastRecordTime >= waitScanTime) {
                            lastRecordTime = recordTime

                            val width = camera.parameters.previewSize.width
                            val height = camera.parameters.previewSize.height
                            var yuv: Long = 0
                            val total = width.toLong() * height
                            // Only a frame of width*height*1.5 bytes is sampled, the NV21 size in
                            // which the first width*height bytes are luminance. For 640 x 480,
                            // total is 307200 and the frame is 460800 bytes.
                            if (Math.abs(pv.size - total * 1.5f) < 0.00001f) {
                                // sample every 10th luminance byte of the NV21 frame
                                var i = 0
                                while (i < total) {
                                    // The mask turns the signed byte into a value from 0 to 255.
                                    yuv += pv[i].toLong() and 0xff
                                    i += 10
                                }
                                // Dividing by total/10 gives the mean of the sampled bytes: 640 x
                                // 480 yields 30720 samples, and a sum of 1,843,200 averages to 60.
                                // That still counts as dark, because only values above darkValue
                                // clear isDark.
                                val averageLum = yuv / (total / 10)
                                // Overwrites the oldest of the four slots: samples 0, 1, 2, 3 and
                                // 4 land in slots 0, 1, 2, 3 and 0.
                                darkList!![(darkIndex % darkList!!.size).toInt()] = averageLum
                                darkIndex++
                                var isDark = true
                                for (i in darkList!!.indices) {
                                    if (darkList!![i] > darkValue) {
                                        isDark = false
                                    }
                                }
                                // The view update is skipped once the activity is finishing.
                                if(!isFinishing){
                                    if (isDark) {
                                        findViewById<DrawableTextView>(R.id.flash_lamp_button).visibility = View.VISIBLE
                                    } else {
                                        findViewById<DrawableTextView>(R.id.flash_lamp_button).visibility = View.GONE
                                    }
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                }
            }
        })
    }

    /**
     * Auto types show one combined label and hide the target label. Fixed directions such as
     * "zh2en" show the source and target separately. A type not listed leaves the labels as they
     * are.
     */
    private fun updateLanguageLabels() {
        if (transType == AppConstant.OCR_TYPE_EN_ZH_AUTO) {
            findViewById<TextView>(R.id.source_language).setText(R.string.zh_en_auto)
            findViewById<DrawableTextView>(R.id.trans_language).visibility = View.GONE
        } else if (transType == "zh2en") {
            findViewById<DrawableTextView>(R.id.trans_language).visibility = View.VISIBLE
            findViewById<TextView>(R.id.source_language).setText(R.string.language_zh)
            findViewById<DrawableTextView>(R.id.trans_language).setText(R.string.language_en)
        } else if (transType == "en2zh") {
            findViewById<DrawableTextView>(R.id.trans_language).visibility = View.VISIBLE
            findViewById<TextView>(R.id.source_language).setText(R.string.language_en)
            findViewById<DrawableTextView>(R.id.trans_language).setText(R.string.language_zh)
        }else if (transType == AppConstant.OCR_TYPE_JP_ZH_AUTO) {
            findViewById<TextView>(R.id.source_language).setText(R.string.zh_jp_auto)
            findViewById<DrawableTextView>(R.id.trans_language).visibility = View.GONE
        }else if (transType == "zh2ja") {
            findViewById<DrawableTextView>(R.id.trans_language).visibility = View.VISIBLE
            findViewById<TextView>(R.id.source_language).setText(R.string.language_zh)
            findViewById<DrawableTextView>(R.id.trans_language).setText(R.string.language_jp)
        } else if (transType == "ja2zh") {
            findViewById<DrawableTextView>(R.id.trans_language).visibility = View.VISIBLE
            findViewById<TextView>(R.id.source_language).setText(R.string.language_jp)
            findViewById<DrawableTextView>(R.id.trans_language).setText(R.string.language_zh)
        }else if (transType == AppConstant.OCR_TYPE_KO_ZH_AUTO) {
            findViewById<TextView>(R.id.source_language).setText(R.string.zh_ko_auto)
            findViewById<DrawableTextView>(R.id.trans_language).visibility = View.GONE
        }else if (transType == "ko2zh") {
            findViewById<DrawableTextView>(R.id.trans_language).visibility = View.VISIBLE
            findViewById<TextView>(R.id.source_language).setText(R.string.language_ko)
            findViewById<DrawableTextView>(R.id.trans_language).setText(R.string.language_zh)
        } else if (transType == "zh2ko") {
            findViewById<DrawableTextView>(R.id.trans_language).visibility = View.VISIBLE
            findViewById<TextView>(R.id.source_language).setText(R.string.language_zh)
            findViewById<DrawableTextView>(R.id.trans_language).setText(R.string.language_ko)
        }
    }

    /**
     * Shows the error group and wires its button. While visible, the group also blocks the
     * language popup and tells onRequestPermissionsResult that a repeat request came from this
     * button.
     */
    private fun showCameraError() {
        findViewById<Group>(R.id.camera_error_group).visibility = View.VISIBLE
        val activity = this
        findViewById<TextView>(R.id.open_camera_permissions).setOnClickListener { v -> onOpenPermissionsClick(activity, v) }
    }

    /**
     * Requests again while a permission is still denied. When all are granted but the camera still
     * failed, it opens the app settings instead.
     */
    private fun onOpenPermissionsClick(activity: PhotoActivity, v: View) {
        Tracker.onClick(v)
        val needCameraPermissions = PermissionChecker(activity.getSelfActivity()).getDeniedPermissions(AppConstant.PERMISSION_CAMERA)
        // 没有权限，申请权限。
        if (needCameraPermissions.size > 0) {
            // 申请权限。
            ActivityCompat.requestPermissions(activity, needCameraPermissions, 1)
        } else {
            PermissionChecker.openAppSettings(activity.getSelfActivity())
        }
    }

    /**
     * Updates the button icon and text and sets torch or off mode on the camera. Exceptions from
     * applying the parameters are caught and shown as a toast. With camera null, the parameters
     * are null and the camera is not touched.
     */
    private fun toggleFlash(open: Boolean) {
        try {
            val parameters: Camera.Parameters? = camera?.parameters
            if (open) {
                findViewById<DrawableTextView>(R.id.flash_lamp_button).setLeftDrawable(R.drawable.flash_open)
                parameters?.flashMode = Camera.Parameters.FLASH_MODE_TORCH
                findViewById<DrawableTextView>(R.id.flash_lamp_button).setText(R.string.turn_off_flashlight)
            } else {
                findViewById<DrawableTextView>(R.id.flash_lamp_button).setLeftDrawable(R.drawable.flash_off)
                parameters?.flashMode = Camera.Parameters.FLASH_MODE_OFF
                findViewById<DrawableTextView>(R.id.flash_lamp_button).setText(R.string.turn_on_flashlight)
            }
            camera?.parameters = parameters
        } catch (e: Exception) {
            ToastUtils.showText(this, "该设备不支持闪光灯")
        }
    }

    /**
     * When media volume is zero but the notification stream is not, the notification stream is
     * muted for the shot and its old level kept in oldVolume; -1 means nothing was changed. The
     * level is restored after the photo is saved, or at once if no data arrives.
     */
    private fun takePhoto() {
        try {
            val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            var oldVolume = -1
            // mute the shutter sound while media volume is off
            try {
                val volume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION)
                if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0 && volume != 0) {
                    oldVolume = volume
                    audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0)
                }
            } catch (e: Exception) {
            }

            val activity = this
            // Only the JPEG callback is given; the result is handled in onPhotoTaken.
            camera?.takePicture(null, null, Camera.PictureCallback { data, camera -> onPhotoTaken(oldVolume, audioManager, activity, data, camera) })
        } catch (e: Exception) {
        }
    }

    /**
     * Saving runs on a new thread so decoding and writing the image stay off the main thread.
     */
    private fun onPhotoTaken(oldVolume: Int, audioManager: AudioManager, activity: PhotoActivity, data: ByteArray?, c: Camera?) {
        if (data != null) {
            Thread { savePhoto(data, activity, oldVolume, audioManager) }.start()
        } else {
            try {
                if (oldVolume > 0) {
                    audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, oldVolume, 0)
                }
            } catch (e: Exception) {
            }

        }
    }

    /**
     * Pushes the language bar below the transparent status bar with an 8 dp gap and wires the
     * controls that work without a camera; the camera controls are wired in startCamera. The
     * labels are drawn here from the transType chosen in onCreate.
     */
    private fun initView() {
        val layoutParams = findViewById<LinearLayout>(R.id.trans_type_layout).layoutParams as ConstraintLayout.LayoutParams
        layoutParams.setMargins(0, ScreenUtils.getStatusBarHeight(this) + DensityUtils.dp2px(this, 8f), 0, 0)

        val activity = this
        findViewById<ImageView>(R.id.backbutton).setOnClickListener { v -> onBackClick(activity, v) }
        findViewById<LinearLayout>(R.id.picture_select_button).setOnClickListener { v -> onPictureSelectClick(activity, v) }
        findViewById<DrawableTextView>(R.id.reference_line_button).setOnClickListener { v -> onReferenceLineClick(activity, v) }
        updateLanguageLabels()
        findViewById<LinearLayout>(R.id.trans_type_layout).setOnClickListener { v -> onTransTypeClick(activity, v) }
        findViewById<TextView>(R.id.single_picture_ocr).setOnClickListener { v -> onSinglePictureClick(activity, v) }
        findViewById<TextView>(R.id.multiple_picture_ocr).setOnClickListener { v -> onMultiplePictureClick(activity, v) }
        findViewById<TextView>(R.id.complete).setOnClickListener { v -> onCompleteClick(activity, v) }
    }

    /**
     * Runs on the worker thread from onPhotoTaken. It decodes the JPEG and rotates it by rotation
     * + 90, so upright 0 gives 90, -90 gives 0 and 90 gives 180. It writes the result to the
     * external cache, adds it to pictures unless nine are already held, and asks the media scanner
     * to index it. It then either opens translation in single mode or updates the counter and
     * thumbnail in multiple mode.
     */
    private fun savePhoto(data: ByteArray, activity: PhotoActivity, oldVolume: Int, audioManager: AudioManager) {
        try {
            val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
            val rBitmap = ImageUtils.rotateBitmap(bitmap, activity.rotation + 90)
            var filOutStr: FileOutputStream? = null
            var outStream: BufferedOutputStream? = null
            val dateFormat = SimpleDateFormat("yyyyMMddHHmmss")
            val dataStr = dateFormat.format(Date())
            // The name is the timestamp to the second plus "photo.png"; the bytes written below
            // are JPEG at quality 100.
            val picName = dataStr + "photo.png"
            val picFile = File(AppInitializer.getContext().externalCacheDir, picName)
            try {
                filOutStr = FileOutputStream(picFile)
                outStream = BufferedOutputStream(filOutStr)
                rBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream)

                outStream.flush()
                outStream.close()

                // With nine pictures held, the new shot is still written and scanned but not
                // added, and a toast is shown on the main thread.
                if (activity.pictures.size >= 9) {
                    activity.runOnUiThread { showMaxPicturesTip(activity) }
                } else {
                    val pictureItem = PictureItem()
                    pictureItem.picturePath = picFile.absolutePath
                    pictureItem.pictureUri = Uri.fromFile(picFile).toString()
                    pictureItem.pictureName = picName
                    activity.pictures.add(pictureItem)
                    // serialNumber is the 1-based position, set after adding: the first shot gets
                    // 1.
                    pictureItem.serialNumber = activity.pictures.size
                }

                // The broadcast asks the system media scanner to index the new file.
                val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                intent.data = Uri.fromFile(picFile)
                activity.sendBroadcast(intent)

                if (activity.singlePictureMode) {
                    activity.openPictureTranslation()
                } else {
                    // Multiple mode stays on the camera: onPhotoSaved restarts the preview, which
                    // takePicture stops, and shows the count.
                    activity.runOnUiThread { onPhotoSaved(activity, rBitmap) }
                }
                MobclickAgent.onEvent(activity.getSelfActivity(), "camera_take_picture", "" + activity.singlePictureMode)
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                activity.runOnUiThread { onPhotoSaveFailed(activity) }
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                if (outStream != null) {
                    try {
                        outStream.close()
                        val exifInterface = ExifInterface(picFile.path)
                        exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, "no")
                        exifInterface.saveAttributes()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                }
                // The notification volume muted in takePhoto is restored whatever happened above.
                try {
                    if (oldVolume > 0) {
                        audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, oldVolume, 0)
                    }
                } catch (e: Exception) {
                }
            }
        } catch (e: Exception) {
        }
    }

    private fun showMaxPicturesTip(activity: PhotoActivity) {
        ToastUtils.showTextRes(activity.getSelfActivity(), R.string.image_maximum_tips)
    }

    /**
     * Runs on the main thread. It shows the count, restarts the preview and shows the rotated shot
     * as the thumbnail.
     */
    private fun onPhotoSaved(activity: PhotoActivity, bitmap: Bitmap) {
        try {
            activity.findViewById<TextView>(R.id.picture_size).text = activity.pictures.size.toString() + ""
            activity.findViewById<TextView>(R.id.picture_size).visibility = View.VISIBLE
            activity.findViewById<TextView>(R.id.complete).visibility = View.VISIBLE

            activity.camera!!.startPreview()
            activity.findViewById<SimpleDraweeView>(R.id.picture_select_iv).setImageBitmap(bitmap)
        } catch (e: Exception) {
        }

    }

    /**
     * Releases the camera the same way onPause does, then reopens it through resumeCamera, which
     * acts because camera is now null.
     */
    private fun onPhotoSaveFailed(activity: PhotoActivity) {
        ToastUtils.showText(activity.getSelfActivity(), "未获取到照片，请检查应用的存储权限")

        if (activity.camera != null) {
            activity.camera?.stopPreview()
            activity.camera?.setPreviewCallback(null)
            activity.camera?.release()
        }
        activity.camera = null
        activity.cameraPreview?.setStart(false)
        activity.resumeCamera()
    }

    /**
     * Queries the gallery for JPEG and PNG images, newest first, and keeps the first row whose
     * columns all read without error; rows that throw are skipped. If that image was added less
     * than a minute before lastRecordTime and is newer than AppInitializer.latestPhotoTime, it is
     * offered as a one-tap translation shortcut for ten seconds.
     */
    fun getLatestPhoto() {
        try {
            val cursor: Cursor?
            val picture = PictureItem()
            val IMAGE_PROJECTION = arrayOf(MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.MIME_TYPE)
            val whereClause = MediaStore.Images.Media.MIME_TYPE + "=?" + " or " + MediaStore.Images.Media.MIME_TYPE + "=?" + " or " + MediaStore.Images.Media.MIME_TYPE + "=?"
            val whereArgs = arrayOf<String>("image/jpeg", "image/png", "image/jpg")
            val orderBy = MediaStore.Images.Media.DATE_ADDED + " DESC"
            cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION, whereClause, whereArgs, orderBy)
            while (cursor!!.moveToNext()) {
                try {
                    picture.picturePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA))
                    picture.pictureAddTime = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED))
                    picture.pictureHeight = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT))
                    picture.pictureWidth = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH))
                    picture.pictureMimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE))
                    picture.pictureSize = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE))
                    picture.pictureName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME))
                } catch (e: Exception) {
                    e.printStackTrace()
                    continue
                }

                break
            }
            if (!cursor.isClosed) {
                cursor.close()
            }

            // DATE_ADDED is in seconds, hence the * 1000: an image added 30 s before
            // lastRecordTime gives 30000 < 60000 and is shown. Storing its time in latestPhotoTime
            // stops the same image being offered again.
            if (lastRecordTime - picture.pictureAddTime * 1000 < 60 * 1000 && AppInitializer.latestPhotoTime.toLong() < picture.pictureAddTime) {
                AppInitializer.latestPhotoTime = picture.pictureAddTime
                findViewById<LinearLayout>(R.id.guess_picture_layout).visibility = View.VISIBLE
                val uri = Uri.fromFile(File(picture.picturePath))
                picture.pictureUri = uri.toString()
                ImageUtils.loadResizedImage(findViewById<SimpleDraweeView>(R.id.guess_picture_iv), uri
                        , DensityUtils.dp2px(getSelfActivity(), 95.04f), DensityUtils.dp2px(getSelfActivity(), 105.6f))
                val activity = this
                findViewById<LinearLayout>(R.id.guess_picture_layout).setOnClickListener { v -> onGuessPictureClick(activity, picture, v) }
                // Hides the suggestion after ten seconds, whether or not it was used.
                Handler().postDelayed({ onGuessPictureTimeout(activity) }, 10000)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Takes back the language pair, the original-picture flag and the photo list from
     * PictureSelectActivity. A non-empty list switches to multiple mode and shows the count, the
     * complete button and the last photo as thumbnail; an empty one hides the counters. Other
     * request codes and cancelled results are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        try {
            if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    isOriginalPicture = data.getBooleanExtra("isOriginalPicture", false)
                    transType = data.getStringExtra("trans_Type")!!
                    updateLanguageLabels()
                }

                // When no list comes back, pictures keeps its current value, which
                // onPictureSelectClick emptied before starting the picker.
                val seriable = if (data != null) data.getSerializableExtra("selected") else null
                if (seriable != null) {
                    pictures = seriable as ArrayList<PictureItem>
                }
                if (pictures.size > 0) {
                    findViewById<TextView>(R.id.picture_size).text = pictures.size.toString() + ""
                    findViewById<TextView>(R.id.picture_size).visibility = View.VISIBLE
                    resetOcrButtons()
                    findViewById<TextView>(R.id.complete).visibility = View.VISIBLE
                    findViewById<SimpleDraweeView>(R.id.picture_select_iv).setImageURI(Uri.parse(pictures[pictures.size - 1].pictureUri))
                } else {
                    findViewById<TextView>(R.id.picture_size).visibility = View.GONE
                    findViewById<TextView>(R.id.complete).visibility = View.GONE
                }
            }
        } catch (e: Exception) {
        }

    }

    /**
     * Turns the torch off, then stops the preview, removes the frame callback and releases the
     * camera. camera is set to null so that resumeCamera reopens it.
     */
    override fun onPause() {
        super.onPause()
        try {
            if (flashOn) {
                toggleFlash(false)
            }
            if (camera != null) {
                camera?.stopPreview()
                camera?.setPreviewCallback(null)
                camera?.release()
            }
        } catch (e: Exception) {
        }

        camera = null
        touchFocusBusy = false
        cameraPreview?.setStart(false)
    }

    /**
     * Handles request code 1, sent from onCreate and from the error button. Only the CAMERA entry
     * is acted on, using the first grant result. When granted, the camera starts and the error
     * group is hidden. When denied, the error is shown the first time; if it was already shown, so
     * the request came from its button, the app settings open instead.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        permissionDialog?.close()
        if (requestCode == 1) {
            for (permission in permissions) {
                if (TextUtils.equals(permission, Manifest.permission.CAMERA)) {
                    if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startCamera()
                        if (findViewById<Group>(R.id.camera_error_group).visibility == View.VISIBLE) {
                            findViewById<Group>(R.id.camera_error_group).visibility = View.GONE
                        }
                    } else {
                        if (findViewById<Group>(R.id.camera_error_group).visibility == View.VISIBLE) {
                            PermissionChecker.openAppSettings(getSelfActivity())
                        } else {
                            showCameraError()
                            getLatestPhoto()
                        }
                    }
                }
            }
        }
    }

    /**
     * Reopens the camera that onPause released.
     */
    override fun onResume() {
        super.onResume()
        resumeCamera()
    }

}
