/*
 * Runs a camera screen for photo translation: it opens the legacy camera, shows a live preview
 * with an optional grid overlay, and turns taken, picked or freshly added gallery photos into a
 * list of pictures for a translation screen. An accelerometer listener keeps a rotation angle that
 * the grid and the saved bitmap both use, and a preview-frame callback samples brightness to
 * decide when to show the flash button. The single-picture mode (layoutExpanded true) opens
 * translation right after each shot, while multiple mode adds shots to selectedPictures until the
 * complete button is pressed. The camera is released in onPause and reopened on a background
 * thread in onResume. Camera setup waits until the camera permission is granted.
 */
package com.evvabex.activity.ocr.activity

import android.Manifest
import android.app.Activity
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
import android.view.ViewStub
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.Barrier
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.app.ActivityCompat
import androidx.legacy.widget.Space

import com.bytedance.applog.tracker.Tracker
import com.evvabex.activity.R
import com.evvabex.activity.common.AppConstant
import com.evvabex.activity.common.BaseActivity
import com.evvabex.activity.model.PictureItem
import com.evvabex.activity.ocr.view.PictureDirectionLayout
import com.evvabex.activity.utils.DataTrackingUtil
import com.evvabex.activity.utils.DensityUtils
import com.evvabex.activity.utils.ImageUtils
import com.evvabex.activity.utils.PermissionChecker
import com.evvabex.activity.utils.PermissionCollector
import com.evvabex.activity.utils.ScreenUtils
import com.evvabex.activity.utils.StatusBarUtil
import com.evvabex.activity.utils.ToastUtils
import com.evvabex.activity.view.DrawableTextView
import com.evvabex.activity.view.GridSurfaceView
import com.facebook.drawee.view.SimpleDraweeView
import com.umeng.analytics.MobclickAgent

import app.core.AppInitializer
import popup.PermissionTipPopup
import com.evvabex.activity.view.CameraPreview

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import kotlin.math.abs
import kotlin.math.roundToInt

class PhotoActivity : BaseActivity() {
    /**
     * Pictures queued for translation; the camera thread in takePicture, the picker result and the
     * gallery shortcut all add to or replace it, and launchPictureTranslation clears it.
     */
    private var selectedPictures = ArrayList<PictureItem>()
    /**
     * Copy of selectedPictures taken just before the picker opens, so a cancelled picker can put
     * the earlier selection back in onActivityResult.
     */
    private var picturesBeforePicker = ArrayList<PictureItem>()
    /**
     * Request code for the picture picker; onActivityResult acts on results carrying this code and
     * ignores the rest.
     */
    private val requestCode = 51111
    private var gridView: GridSurfaceView? = null//参考线
    /**
     * True in single-picture mode and false in multiple mode; the two OCR buttons swap layouts
     * when it changes, and takePicture reads it to choose between opening translation and adding
     * to the count.
     */
    private var layoutExpanded = true
    private var originalPicture = false//true表示保存原文件
    private var cameraView: CameraPreview? = null
    private var sensorManager: SensorManager? = null
    /**
     * Rotation in degrees (0, -90 or 90) set from the accelerometer; takePicture adds 90 to it
     * before rotating the captured bitmap.
     */
    private var orientation:Int = 0

    /*闪光灯仅当暗环境下显示*/
    var lastRecordTime: Long = System.currentTimeMillis()
    /**
     * Count of brightness samples taken so far; modulo darkList.size it picks the ring slot to
     * overwrite next.
     */
    var darkIndex: Long = 0
    /**
     * Ring of the last four average luminance values on a 0–255 scale; starting at 255 counts as
     * bright, so four dark samples are needed before the flash button appears.
     */
    var darkList: LongArray? = longArrayOf(255, 255, 255, 255)//若环境很暗，则该日志一直为0
    /**
     * Minimum gap in milliseconds between two brightness samples, compared against lastRecordTime
     * in the preview callback.
     */
    var waitScanTime = 600//扫描间隔
    /**
     * A sample counts as dark when its average luminance is at or below this value; all four ring
     * entries must be dark.
     */
    var darkValue = 60
    var cameraPath = "/DCIM/Camera"

    private var permissionDialog: PermissionTipPopup? = null
    /**
     * Registered in initCamera and unregistered in onDestroy; the same instance must be passed to
     * both calls.
     */
    private val orientationListener = OrientationSensorListener()

    private inner class OrientationSensorListener : SensorEventListener{
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {

        }

        // Tilt decides the angle: upright (x about 0, y about 9.8) gives 0, lying on one side (x
        // about 9.8, y about 0) gives -90, and the other side (x about -9.8) gives 90. Readings
        // that fit none of the bands, such as the phone lying flat, keep the previous angle, and
        // the grid is told only when a band matches.
        override fun onSensorChanged(event: SensorEvent?) {
            if(event!=null&&event.sensor!=null&&Sensor.TYPE_ACCELEROMETER == event.sensor.type){
                val values = event.values
                // Gravity is about 9.8, so above 7.5 on one axis means the phone lies mostly along
                // it.
                val gravityX = values[0]
                val gravityY = values[1]
                if (gravityX < 7.5 && gravityX > -7.5 && gravityY >= 4.5) {
                    orientation = 0
                    if(gridView!=null){
                        gridView!!.updateOrientation(orientation)
                    }
                } else if (gravityX >= 7.5 && gravityY < 4.5 && gravityY >= -4.5) {
                    orientation = -90
                    if(gridView!=null){
                        gridView!!.updateOrientation(orientation)
                    }
                } else if (gravityX <= -7.5 && gravityY < 4.5 && gravityY >= -4.5) {
                    orientation = 90
                    if (gridView != null) {
                        gridView!!.updateOrientation(orientation)
                    }
                }
            }
        }
    }

    /**
     * Passes the current selection, the translation direction and the original-picture flag to the
     * translation screen, then clears the selection and hides the count and complete button so the
     * camera screen starts a new batch when the user comes back.
     */
    private fun launchPictureTranslation() {
        val intent = Intent(activity, PictureTranslationActivity::class.java)
        val bundle = Bundle()
        bundle.putSerializable("selected", selectedPictures)
        intent.putExtras(bundle)
        intent.putExtra("trans_Type", transTypeLayout.getTransType())
        intent.putExtra("isOriginalPicture", originalPicture)
        startActivity(intent)
        selectedPictures.clear()
        originalPicture = false
        pictureSize.visibility = View.GONE
        completeButton.visibility = View.GONE
    }

    /**
     * Builds the preview stack in order: the camera view first, then the grid drawn on top, the
     * orientation listener, and the brightness callback. If any step throws, the error group is
     * shown and only the gallery shortcut is set up. After that come the gesture, focus, shutter
     * and flash handlers, and last the recent-photo check.
     */
    private fun initCamera() {
        try {
            PermissionCollector.setCameraGranted(this)
            PermissionCollector.incrementCameraTranslateCount(this)
            // With no argument, Camera.open picks the first back-facing camera and returns null if
            // there is none, which leads to the error group.
            camera = Camera.open()
            if (camera == null) {
                showCameraError()
                return
            }
            cameraView = CameraPreview(this, camera!!)
            cameraPreview.addView(cameraView)
            gridView = GridSurfaceView(activity)
            cameraPreview.addView(gridView)
            sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
            sensorManager?.registerListener(orientationListener,
                sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL)
            setupPreviewCallback()
        } catch (e: Exception) {
            showCameraError()
            getLatestPhoto()
            return
        }
        try {
            val scaleGestureDetector = ScaleGestureDetector(this,
                object : ScaleGestureDetector.OnScaleGestureListener {
                    private var lastSpan = 0f

                    // Each scale event moves zoom by a single step: up when the span between the
                    // fingers grew since the last event, down when it shrank. lastSpan is then
                    // updated so the next event is compared with this one.
                    override fun onScale(detector: ScaleGestureDetector): Boolean {
                        try {
                            if (camera != null) {
                                if (detector.currentSpan > lastSpan) {
                                    val parameters = camera!!.parameters
                                    if (parameters.isZoomSupported) {
                                        val curZoomValue = parameters.zoom + 1
                                        // Zoom stays below maxZoom when going up and at 0 or above
                                        // when going down, so parameters are only written back for
                                        // a value inside the supported range.
                                        if (curZoomValue < parameters.maxZoom) {
                                            parameters.zoom = curZoomValue
                                            if (camera != null) {
                                                camera!!.parameters = parameters
                                            }
                                        }
                                    }
                                } else {
                                    val parameters = camera!!.parameters
                                    if (parameters.isZoomSupported) {
                                        val curZoomValue = parameters.zoom - 1
                                        if (curZoomValue >= 0) {
                                            parameters.zoom = curZoomValue
                                            if (camera != null) {
                                                camera!!.parameters = parameters
                                            }
                                        }
                                    }

                                }
                                lastSpan = detector.currentSpan
                            }
                        } catch (e: Exception) {

                        }
                        return false
                    }

                    // Starting lastSpan at the current span makes the first onScale compare
                    // against the start of this pinch rather than the end of the previous one.
                    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                        lastSpan = detector.currentSpan
                        return true
                    }

                    override fun onScaleEnd(detector: ScaleGestureDetector) {
                        lastSpan = detector.currentSpan
                    }
                })
            // Every touch goes to the scale detector first; a finger going down also starts
            // tap-to-focus on the touched point.
            cameraPreview.setOnTouchListener { _, event ->
                scaleGestureDetector.onTouchEvent(event)
                if (event.action == MotionEvent.ACTION_DOWN) {
                    // focusing blocks a new focus request while one is running and is cleared by
                    // touchFocusCallback. When camera is null it stays false, so the next tap
                    // tries again.
                    if (!focusing) {
                        try {
                            focusing = camera != null
                            val x = event.x
                            val y = event.y
                            val touchRect = Rect(
                                (x - 100).roundToInt(),
                                (y - 100).roundToInt(),
                                (x + 100).roundToInt(),
                                (y + 100).roundToInt()
                            )

                            // Maps screen pixels to the camera's -1000..1000 focus space. A tap at
                            // (540, 960) on a 1080×1920 screen gives a 200-pixel box 440..640 by
                            // 860..1060. The division truncates, giving left 814 - 1000 = -186,
                            // right 1185 - 1000 = 185, top 895 - 1000 = -105 and bottom 1104 -
                            // 1000 = 104.
                            val focusRect = Rect(
                                touchRect.left * 2000 / screenWidth - 1000,
                                touchRect.top * 2000 / screenHeight - 1000,
                                touchRect.right * 2000 / screenWidth - 1000,
                                touchRect.bottom * 2000 / screenHeight - 1000
                            )

                            // 将对焦区域限制在(-1000,-1000)到(1000,1000)的范围内
                            val fFocusRect = Rect(
                                if (focusRect.left < -1000) -1000 else focusRect.left,
                                if (focusRect.top < -1000) -1000 else focusRect.top,
                                if (focusRect.right > 1000) 1000 else focusRect.right,
                                if (focusRect.bottom > 1000) 1000 else focusRect.bottom
                            )

                            val focusList = ArrayList<Camera.Area>()
                            // 1000 is the highest weight a Camera.Area accepts; with a single area
                            // the weight matters only relative to itself.
                            val focusArea = Camera.Area(fFocusRect, 1000)
                            focusList.add(focusArea)

                            val parameters = if (camera != null) camera!!.parameters else null
                            parameters?.focusAreas = focusList
                            parameters?.meteringAreas = focusList
                            parameters?.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
                            try {
                                // Stopping any focus run already in progress before applying new
                                // areas means autoFocus starts from the new parameters.
                                camera?.cancelAutoFocus()
                                camera?.parameters = parameters
                                camera?.autoFocus(touchFocusCallback)
                            } catch (ex: Exception) {
                                focusing = false
                            }
                        } catch (ex: Exception) {
                            focusing = false
                        }
                    }
                }
                // Returning true consumes every touch on the preview, so the gesture detector
                // keeps getting the whole event stream.
                true
            }
            // Assigned in the same main-thread call that installed the touch listener, so it is
            // set before any tap can reach autoFocus. It records whether the last focus succeeded,
            // which the shutter reads.
            touchFocusCallback = Camera.AutoFocusCallback { success, _ ->
                focusing = false
                focused = success
            }
            shutterButton.setOnClickListener {
                Tracker.onClick(it)
                guessPictureLayout.visibility = View.GONE
                try {
                    // When no tap focus has succeeded yet, the shot is taken inside an autofocus
                    // callback whatever its result. If autoFocus throws, the shot is taken at
                    // once.
                    if (!focused) {
                        if (camera != null) {
                            val parameters = camera!!.parameters
                            parameters?.focusMode = Camera.Parameters.FOCUS_MODE_AUTO//开启自动聚焦
                        }
                        try {
                            camera?.autoFocus { _, _ -> takePicture() }
                        } catch (ex: Exception) {
                            takePicture()
                        }
                    } else {
                        takePicture()
                    }
                } catch (ex: Exception) {

                }
            }
            // Toggles the torch; the button itself is shown or hidden by the brightness callback.
            flashLampButton.setOnClickListener {
                Tracker.onClick(it)
                flashOn = !flashOn
                setFlashEnabled(flashOn)
            }
        } catch (e: Exception) {
        }
        // Also reached when the gesture setup throws, so the recent-photo shortcut can appear even
        // without handlers.
        getLatestPhoto()
    }

    private var camera: Camera? = null
    private var flashOn = false
    private var focused = false
    private var focusing = false
    private var screenWidth = 0
    private var screenHeight = 0
    /**
     * Set in initCamera; the touch listener and autoFocus read it only after initCamera has got
     * past that point.
     */
    lateinit var touchFocusCallback: Camera.AutoFocusCallback
    /**
     * Gives lambdas and anonymous listeners a handle to the activity where this would mean the
     * inner object.
     */
    private val activity: PhotoActivity by lazy { this }
    /**
     * Watches preview frames to show the flash button only in dim light. It is installed again
     * after every reopen because onPause clears the callback before releasing the camera.
     */
    private fun setupPreviewCallback() {
        if (camera != null) {
            camera?.setPreviewCallback(object : Camera.PreviewCallback {
                override fun onPreviewFrame(data: ByteArray, camera: Camera) {
                    try {
                        // While the torch is on, frames are lit by the lamp itself, so sampling
                        // stops and the button stays as it is.
                        if (flashOn)
                            return
                        val nowTime = System.currentTimeMillis()
                        // Sampling runs at most once per waitScanTime; frames in between return at
                        // once.
                        if (nowTime - lastRecordTime >= waitScanTime) {
                            lastRecordTime = nowTime
                            val size: Long =
                                camera.parameters.previewSize.width.toLong() * camera.parameters.previewSize.height
                            // Default preview frames are NV21: width×height luminance bytes
                            // followed by half as many colour bytes, so the array length must be
                            // 1.5 times the pixel count. Other formats fail this check and are
                            // skipped.
                            if (abs(data.size - size * 1.5f) < 1e-5f) {
                                // 每隔10个像素采样亮度，求平均值
                                var darkCount: Long = 0
                                var i = 0
                                while (i < size) {
                                    darkCount += (data[i].toLong() and 0xff)
                                    i += 10
                                }
                                // For a 1280×720 preview, size is 921600; the loop adds the
                                // luminance of bytes 0, 10, 20 … up to 921590, which is 92160
                                // values, and divides by 921600 / 10 = 92160 to get their average.
                                val darkness: Long = darkCount / (size / 10)
                                // Overwrites the oldest of the four slots, so isDark below
                                // reflects roughly the last 2.4 seconds of sampled frames.
                                darkList!![(darkIndex % darkList!!.size).toInt()] = darkness
                                darkIndex++
                                var isDark = true
                                for (i in darkList!!.indices) {
                                    if (darkList!![i] > darkValue) {
                                        isDark = false
                                    }
                                }
                                // Frames can still arrive while the activity is finishing;
                                // touching the button then is skipped.
                                if (isFinishing) {
                                    return
                                }
                                if (isDark) {
                                    flashLampButton.visibility = View.VISIBLE
                                } else {
                                    flashLampButton.visibility = View.GONE
                                }

                            }
                        }
                    } catch (e: Exception) {

                    }
                }
            })
        }
    }

    /**
     * Runs only after initCamera has built a preview view and while no camera is held, which is
     * the state onPause leaves. On the first onResume after onCreate the camera is still open, so
     * nothing happens. Camera.open runs off the main thread, and the preview start is posted back
     * to the main looper.
     */
    private fun reopenCamera() {
        try {
            if (cameraView != null && camera == null) {
                Thread {
                    try {
                        val openedCamera = Camera.open()
                        camera = openedCamera
                        cameraView?.setCamera(openedCamera)
                        // The one-second delay gives the preview view time to take the new camera
                        // before preview starts; isPreviewing stops it from starting twice.
                        Handler(Looper.getMainLooper()).postDelayed({
                            try {
                                if (!cameraView!!.isPreviewing()) {
                                    cameraView?.startPreview()
                                }
                            } catch (e: Exception) {
                            }
                        }, 1000)
                        // onPause removed the old callback and the camera is a new instance, so
                        // brightness sampling has to be attached again.
                        setupPreviewCallback()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }.start()
            }
        } catch (ex: Exception) {

        }
    }

    /**
     * Shows the camera error group and wires its button: it asks for the permission again while it
     * is denied, and opens the app settings once nothing is denied.
     */
    private fun showCameraError() {
        cameraErrorGroup.visibility = View.VISIBLE
        openCameraPermissions.setOnClickListener {
            Tracker.onClick(it)
            val list = PermissionChecker(activity).getDeniedPermissions(*AppConstant.PERMISSION_CAMERA)
            // Request code 1 sends the answer to onRequestPermissionsResult, which calls
            // initCamera when the camera permission is granted.
            if (list.size > 0) {
                permissionDialog = PermissionTipPopup(
                    activity,
                    "在您使用本软件的拍照翻译功能时，我们需要读取您拍摄的图像信息用于为您提供翻译和文本批改服务。")
                ActivityCompat.requestPermissions(activity, list, 1)
                return@setOnClickListener
            }
            PermissionChecker.openAppSettings(activity)
        }
    }

    /**
     * Wires the buttons that work without a camera and places the direction bar below the status
     * bar, which onCreate made translucent.
     */
    private fun initView() {
        backButton.setOnClickListener {
            Tracker.onClick(it)
            finish()
        }
        pictureSelectButton.setOnClickListener {
            Tracker.onClick(it)
            val list = PermissionChecker(activity).getDeniedPermissions(*AppConstant.PERMISSION_FILE)
            if (list.size > 0) {
                permissionDialog = PermissionTipPopup(
                    activity,
                    "在您使用本软件的拍照翻译功能时，我们需要读取本地存储的图像信息用于为您提供翻译和文本批改服务。")
                ActivityCompat.requestPermissions(activity, list, 1)
                return@setOnClickListener
            }
            // Existing selections are passed to the picker so it can show them as chosen; the
            // picker's result later replaces the list.
            val intent = Intent(activity, PictureSelectActivity::class.java)
            if (selectedPictures.size > 0) {
                val bundle = Bundle()
                bundle.putSerializable("selected", selectedPictures)
                intent.putExtras(bundle)
            }
            intent.putExtra("trans_Type", transTypeLayout.getTransType())
            intent.putExtra("isOriginalPicture", originalPicture)
            startActivityForResult(intent, requestCode)
            // The list is emptied only after the copy is taken; onActivityResult needs that copy
            // when the picker is cancelled.
            picturesBeforePicker = ArrayList(selectedPictures)
            selectedPictures.clear()
            pictureSize.visibility = View.GONE
            completeButton.visibility = View.GONE
            guessPictureLayout.visibility = View.GONE
        }
        referenceLineButton.setOnClickListener {
            Tracker.onClick(it)
            // If the grid was never created (camera failed), the else branch runs and the
            // null-safe call does nothing.
            if (gridView != null && gridView!!.visibility == View.GONE) {//显示参考线
                gridView?.visibility = View.VISIBLE
            } else {//隐藏参考线
                gridView?.visibility = View.GONE
            }
        }
        // Status bar height plus 8 dp keeps the direction bar clear of the translucent status bar.
        val margin = ScreenUtils.getStatusBarHeight(this) + DensityUtils.dp2px(this, 8f)
        val params = transTypeLayout.layoutParams as ConstraintLayout.LayoutParams
        params.setMargins(0, margin, 0, 0)
        transTypeLayout.loadDefaultLanguages()
        singlePictureOcr.setOnClickListener {
            Tracker.onClick(it)
            // Switching to single mode enlarges and centres the single button, shrinks the
            // multiple button and anchors it to the right of the single one. It also drops any
            // queued pictures, because single mode translates each shot on its own.
            if (!layoutExpanded) {
                layoutExpanded = true
                singlePictureOcr.scaleX = 1.0f
                singlePictureOcr.scaleY = 1.0f
                val singleParams = singlePictureOcr.layoutParams as ConstraintLayout.LayoutParams
                singleParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
                singleParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
                singleParams.rightToLeft = ConstraintLayout.LayoutParams.UNSET
                singleParams.setMargins(0, 0, 0, DensityUtils.dp2px(activity, 8.77f))
                singlePictureOcr.layoutParams = singleParams
                multiplePictureOcr.scaleX = 0.8f
                multiplePictureOcr.scaleY = 0.8f
                val multipleParams =
                    multiplePictureOcr.layoutParams as ConstraintLayout.LayoutParams
                multipleParams.leftToRight = R.id.single_picture_ocr
                multipleParams.rightToRight = ConstraintLayout.LayoutParams.UNSET
                multipleParams.leftToLeft = ConstraintLayout.LayoutParams.UNSET
                multipleParams.setMargins(DensityUtils.dp2px(activity, 12f), 0, 0, 0)
                multiplePictureOcr.layoutParams = multipleParams
                pictureSize.visibility = View.GONE
                completeButton.visibility = View.GONE
                selectedPictures.clear()
            }
        }
        multiplePictureOcr.setOnClickListener {
            Tracker.onClick(it)
            // The complete button appears when pictures are already queued; the layout swap runs
            // either way.
            if (selectedPictures.size > 0) {
                completeButton.visibility = View.VISIBLE
            }
            resetOcrLayout()
        }
        completeButton.setOnClickListener {
            Tracker.onClick(it)
            launchPictureTranslation()
        }
    }

    /**
     * Every permission request on this screen uses code 1, so the answer is told apart by the
     * permission names in the result.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        if (permissionDialog != null) {
            permissionDialog?.dismiss()
        }
        if (requestCode == 1) {
            for (i in permissions.indices) {
                if (TextUtils.equals(permissions[i], Manifest.permission.CAMERA)) {
                    if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        PermissionCollector.setCameraGranted(this)
                        initCamera()
                        if (cameraErrorGroup.visibility == View.VISIBLE) {
                            cameraErrorGroup.visibility = View.GONE
                        }
                    } else {//拒绝权限申请
                        // A second refusal while the error group is already shown sends the user
                        // to settings. A first refusal shows the error group and the gallery
                        // shortcut.
                        if (cameraErrorGroup.visibility == View.VISIBLE) {
                            PermissionChecker.openAppSettings(activity)
                        } else {
                            showCameraError()
                            getLatestPhoto()
                        }
                    }
                } else if (TextUtils.equals(
                        permissions[i],
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                ) {
                    if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        PermissionCollector.setDocStorageGranted(this)
                    } else {
                        PermissionChecker.openAppSettings(activity)
                    }
                }
            }
        }
    }

    /**
     * Switches to multiple mode: centres and enlarges the multiple button, then shrinks the single
     * button and anchors it to the left. It does nothing when already in multiple mode, so calling
     * it again is harmless.
     */
    private fun resetOcrLayout() {
        if (layoutExpanded) {
            layoutExpanded = false
            multiplePictureOcr.scaleX = 1.0f
            multiplePictureOcr.scaleY = 1.0f
            val multipleParams = multiplePictureOcr.layoutParams as ConstraintLayout.LayoutParams
            multipleParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
            multipleParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
            multipleParams.leftToRight = ConstraintLayout.LayoutParams.UNSET
            multipleParams.setMargins(0, 0, 0, 0)
            multiplePictureOcr.layoutParams = multipleParams
            singlePictureOcr.scaleX = 0.8f
            singlePictureOcr.scaleY = 0.8f
            val singleParams = singlePictureOcr.layoutParams as ConstraintLayout.LayoutParams
            singleParams.rightToLeft = R.id.multiple_picture_ocr
            singleParams.leftToLeft = ConstraintLayout.LayoutParams.UNSET
            singleParams.rightToRight = ConstraintLayout.LayoutParams.UNSET
            singleParams.setMargins(
                0,
                0,
                DensityUtils.dp2px(activity, 12f),
                DensityUtils.dp2px(activity, 8.77f)
            )
            singlePictureOcr.layoutParams = singleParams
        }
    }

    /**
     * Updates the button icon and text and the camera flash mode together. If there is no camera,
     * the button still changes and null parameters are passed on. A camera that rejects the mode
     * lands in the catch and shows a toast.
     */
    private fun setFlashEnabled(enabled: Boolean) {
        try {
            val parameters = if (camera != null) {
                camera!!.parameters
            } else {
                null
            }
            if (enabled) {
                flashLampButton.setLeftDrawable(R.drawable.flash_open)
                // Torch mode keeps the lamp lit during preview, unlike flash modes that fire only
                // at capture.
                parameters?.flashMode = Camera.Parameters.FLASH_MODE_TORCH
                flashLampButton.setText(R.string.turn_off_flashlight)
            } else {
                flashLampButton.setLeftDrawable(R.drawable.flash_off)
                parameters?.flashMode = Camera.Parameters.FLASH_MODE_OFF
                flashLampButton.setText(R.string.turn_on_flashlight)
            }
            camera?.parameters = parameters
        } catch (e: Exception) {
            ToastUtils.showLongToast(this, "该设备不支持闪光灯")
        }
    }

    /**
     * Captures a still; the JPEG callback decodes, rotates and saves it on a worker thread, then
     * either opens translation or adds the picture to the batch. The notification volume lowered
     * here is put back both after saving and when no data arrives.
     */
    private fun takePicture() {
        try {
            val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
            var originalVolume = -1//记录最初的音量设置
            try {
                // Notification volume is changed only when media volume is already 0 and
                // notification volume is not. originalVolume stays -1 otherwise, so the restore
                // steps skip.
                val streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION)
                //媒体音量为0且通知音量不为0时，将通知音量设为0
                if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0 && streamVolume != 0) {
                    originalVolume = streamVolume//记录最初的音量设置
                    audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0)
                }
            } catch (ex: Exception) {

            }
            if (camera != null) {
                camera!!.takePicture(null, null, Camera.PictureCallback { data, _ ->
                    if (data != null) {
                        // Decoding, rotating and writing a full-size image are kept off the main
                        // thread; view changes from here go through runOnUiThread.
                        Thread {
                            try {
                                var bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
                                // orientation + 90: upright (0) rotates the bitmap 90°, -90 leaves
                                // it as it is, and 90 rotates it 180°.
                                bitmap = ImageUtils.rotateBitmap(bitmap, orientation + 90)
                                val dateFormat = SimpleDateFormat("yyyyMMddHHmmss")
                                val name = "${dateFormat.format(Date())}photo.png"
                                val file = File(AppInitializer.getContext().externalCacheDir, name)
                                var bos: BufferedOutputStream? = null
                                try {
                                    bos = BufferedOutputStream(FileOutputStream(file))
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos)
                                    bos.flush()
                                    bos.close()
                                    // With nine pictures already queued the shot is still saved
                                    // and broadcast but not added to the batch.
                                    if (selectedPictures.size >= 9) {
                                        runOnUiThread {
                                            ToastUtils.showLongToastRes(
                                                activity,
                                                R.string.image_maximum_tips
                                            )
                                        }
                                    } else {
                                        val item = PictureItem()
                                        item.picturePath = file.absolutePath
                                        item.pictureUri = Uri.fromFile(file).toString()
                                        item.pictureName = name
                                        selectedPictures.add(item)
                                        // serialNumber is the 1-based position, read after add, so
                                        // the first shot gets 1.
                                        item.serialNumber = selectedPictures.size
                                    }
                                    //保存文件后使图库刷新，以使用户能立刻在相册查询到新拍摄的照片
                                    val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                                    intent.data = Uri.fromFile(file)
                                    sendBroadcast(intent)
                                    // Single mode opens translation straight away; multiple mode
                                    // updates the count and thumbnail and restarts the preview,
                                    // which the camera stops after each capture.
                                    if (layoutExpanded) {
                                        //进入图片翻译页面
                                        launchPictureTranslation()
                                    } else {//显示选中图片数量
                                        runOnUiThread {
                                            try {
                                                pictureSize.text = selectedPictures.size.toString()
                                                pictureSize.visibility = View.VISIBLE
                                                completeButton.visibility = View.VISIBLE
                                                camera!!.startPreview()
                                                pictureSelectImage.setImageBitmap(bitmap)
                                            } catch (ex: Exception) {

                                            }
                                        }
                                    }
                                    MobclickAgent.onEvent(
                                        activity,
                                        "camera_take_picture",
                                        layoutExpanded.toString()
                                    )
                                } catch (e: FileNotFoundException) {
                                    // A file that cannot be created leads to a full camera release
                                    // and reopen on the main thread, like onPause followed by
                                    // onResume.
                                    e.printStackTrace()
                                    runOnUiThread {
                                        ToastUtils.showLongToast(
                                            activity,
                                            "未获取到照片，请检查应用的存储权限"
                                        )
                                        if (camera != null) {
                                            camera?.stopPreview()
                                            camera?.setPreviewCallback(null)
                                            camera?.release()
                                        }
                                        camera = null
                                        cameraView?.setStart(false)
                                        reopenCamera()
                                    }
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                } finally {
                                    // bos is set only when the stream was opened, so the EXIF
                                    // rewrite runs only for a file that was created.
                                    if (bos != null) {
                                        try {
                                            bos.close()
                                            val exifInterface = ExifInterface(file.path)
                                            exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, "no")
                                            exifInterface.saveAttributes()
                                        } catch (ioException: IOException) {
                                            ioException.printStackTrace()
                                        }
                                    }

                                    //恢复之前的音量
                                    if (originalVolume > 0) {
                                        // Restoring only when originalVolume > 0 leaves the volume
                                        // alone when it was never changed.
                                        audioManager.setStreamVolume(
                                            AudioManager.STREAM_NOTIFICATION,
                                            originalVolume,
                                            0
                                        )
                                    }
                                }
                            } catch (ex: Exception) {

                            }

                        }.start()
                    } else {
                        // With no picture data nothing is saved, but the volume still has to be
                        // put back.
                        try {
                            //恢复之前的音量
                            if (originalVolume > 0) {
                                audioManager.setStreamVolume(
                                    AudioManager.STREAM_NOTIFICATION,
                                    originalVolume,
                                    0
                                )
                            }
                        } catch (ex: Exception) {

                        }
                    }
                })
            }
        } catch (e: Exception) {

        }
    }

    /**
     * Finds the newest JPEG or PNG in shared storage and, if it was added within a minute of
     * lastRecordTime and is newer than the last one offered, shows it as a one-tap translation
     * shortcut. Failures are only printed, so the screen works without it.
     */
    fun getLatestPhoto() {
        try {
            val projection = arrayOf(
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.WIDTH,
                MediaStore.Images.Media.HEIGHT,
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.MIME_TYPE,
            )
            // One placeholder per argument.
            val selection = MediaStore.Images.Media.MIME_TYPE + "=? or " +
                    MediaStore.Images.Media.MIME_TYPE + "=? or " +
                    MediaStore.Images.Media.MIME_TYPE + "=?"
            val selectionArgs = arrayOf(
                "image/jpeg",
                "image/png",
                "image/jpg",
            )
            val photo = PictureItem()
            // Sorting by DATE_ADDED descending puts the newest image first; a null cursor throws
            // and falls into the outer catch.
            val cursor: Cursor = contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, selection, selectionArgs,
                MediaStore.Images.Media.DATE_ADDED + " DESC"
            )!!
            // The loop stops after the first row it reads in full; a row that fails to read makes
            // it try the next one.
            while (cursor.moveToNext()) {
                try {
                    photo.picturePath =
                        cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA))
                    photo.pictureAddTime =
                        cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED))
                    photo.pictureHeight =
                        cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT))
                    photo.pictureWidth =
                        cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH))
                    photo.pictureMimeType =
                        cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE))
                    photo.pictureSize =
                        cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE))
                    photo.pictureName =
                        cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME))
                    break
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            if (!cursor.isClosed) {
                cursor.close()
            }
            // DATE_ADDED is in seconds and lastRecordTime in milliseconds, hence the factor of
            // 1000. A photo added 30 s before lastRecordTime gives 30,000 ms, below the 60,000 ms
            // limit, so it is offered; one from 2 minutes before is not.
            if (lastRecordTime - photo.pictureAddTime * 1000 < 1 * 60 * 1000) {
                // Raising the shared timestamp means later calls skip this photo and offer the
                // shortcut again only for a newer one.
                if (AppInitializer.latestPhotoAddTime < photo.pictureAddTime) {
                    AppInitializer.latestPhotoAddTime = photo.pictureAddTime
                    guessPictureLayout.visibility = View.VISIBLE
                    val uri = Uri.fromFile(File(photo.picturePath))
                    photo.pictureUri = uri.toString()
                    ImageUtils.loadResizedImage(
                        guessPictureImage,
                        uri,
                        DensityUtils.dp2px(activity, 95.04f),
                        DensityUtils.dp2px(activity, 105.6f)
                    )
                    // Tapping queues the photo and opens translation at once, whatever mode is
                    // active.
                    guessPictureLayout.setOnClickListener {
                        Tracker.onClick(it)
                        guessPictureLayout.visibility = View.GONE
                        selectedPictures.add(photo)
                        launchPictureTranslation()
                        DataTrackingUtil.trackSimpleEvent("click_photo_translation_shortcut")
                    }
                    // The shortcut hides itself after 10 seconds if not tapped.
                    Handler().postDelayed({
                        guessPictureLayout.visibility = View.GONE
                    }, 10 * 1000)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Handles only the picker's result: on cancel the earlier batch comes back; on success the
     * returned list, direction and original flag replace the current ones.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        try {
            // picturesBeforePicker is restored by reference; the count label is not refreshed here
            // and keeps the value it showed before the picker.
            if (requestCode == this.requestCode && resultCode != Activity.RESULT_OK) {
                selectedPictures = picturesBeforePicker
                if (selectedPictures.size > 0) {
                    pictureSize.visibility = View.VISIBLE
                    completeButton.visibility = View.VISIBLE
                }
            }
            if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
                data?.let {
                    PermissionCollector.incrementDocUploadCount(this@PhotoActivity)
                    originalPicture = it.getBooleanExtra("isOriginalPicture", false)
                    transTypeLayout.applyTransType(it.getStringExtra("trans_Type"))
                }
                // When the result has no list, selectedPictures stays as the empty list initView
                // left, and the else branch below hides the count.
                val result = data?.getSerializableExtra("selected")
                if (result != null) {
                    selectedPictures = result as ArrayList<PictureItem>
                }
                // A non-empty result switches to multiple mode and shows the first picture as the
                // thumbnail.
                if (selectedPictures.size > 0) {
                    pictureSize.text = selectedPictures.size.toString()
                    pictureSize.visibility = View.VISIBLE
                    resetOcrLayout()
                    completeButton.visibility = View.VISIBLE
                    pictureSelectImage.setImageURI(Uri.parse(selectedPictures.first().pictureUri))
                } else {
                    pictureSize.visibility = View.GONE
                    completeButton.visibility = View.GONE
                }
            }
        } catch (ex: Exception) {

        }
    }

    /**
     * Screen size is cached before the camera exists because the tap-to-focus maths divides by it.
     * Without the camera permission, setup stops here and resumes from onRequestPermissionsResult.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera_layout)
        StatusBarUtil.setTranslucentStatusBar(this)
        screenWidth = ScreenUtils.getScreenWidth(this).toInt()
        screenHeight = ScreenUtils.getScreenHeight(this).toInt()
        initView()
        val list = PermissionChecker(activity).getDeniedPermissions(*AppConstant.PERMISSION_CAMERA)
        if (list.size > 0) {
            permissionDialog = PermissionTipPopup(
                this,
                "在您使用本软件的拍照翻译功能时，我们需要读取您拍摄的图像信息用于为您提供翻译和文本批改服务。")
            ActivityCompat.requestPermissions(this, list, 1)
            return
        }
        initCamera()
    }

    /**
     * Matches the registration in initCamera; sensorManager stays null when initCamera failed
     * before reaching it.
     */
    override fun onDestroy() {
        super.onDestroy()
        if(sensorManager!=null){
            sensorManager!!.unregisterListener(orientationListener)
        }
    }

    /**
     * Turns the torch mode off and releases the camera so other apps can open it. flashOn keeps
     * its value. camera becomes null, which is the signal reopenCamera checks on resume.
     */
    override fun onPause() {
        super.onPause()
        try {
            if (flashOn) {
                setFlashEnabled(false)
            }
            if (camera != null) {
                camera?.stopPreview()
                camera?.setPreviewCallback(null)
                camera?.release()
            }
        } catch (e: Exception) {

        }
        // Clearing focusing drops a focus request that can no longer finish, so taps work after
        // reopening.
        camera = null
        focusing = false
        cameraView?.setStart(false)
    }

    /**
     * After the first launch this reopens the camera released in onPause; on the first launch the
     * camera is still open and reopenCamera skips.
     */
    override fun onResume() {
        super.onResume()
        reopenCamera()
    }

    /**
     * Views are looked up on first use; each must be first read after setContentView in onCreate,
     * or findViewById finds nothing.
     */
    private val backButton: ImageView by lazy { findViewById<ImageView>(R.id.backbutton) }

    private val cameraErrorStub: ViewStub by lazy { findViewById<ViewStub>(R.id.camera_error) }

    private val cameraErrorGroup: Group by lazy { findViewById<Group>(R.id.camera_error_group) }

    private val cameraErrorTips: DrawableTextView by lazy { findViewById<DrawableTextView>(R.id.camera_error_tips) }

    private val cameraPreview: FrameLayout by lazy { findViewById<FrameLayout>(R.id.camera_preview) }

    private val completeButton: TextView by lazy { findViewById<TextView>(R.id.complete) }

    private val flashLampButton: DrawableTextView by lazy { findViewById<DrawableTextView>(R.id.flash_lamp_button) }

    private val guessPictureImage: SimpleDraweeView by lazy { findViewById<SimpleDraweeView>(R.id.guess_picture_iv) }

    private val guessPictureLayout: LinearLayout by lazy { findViewById<LinearLayout>(R.id.guess_picture_layout) }

    private val multiplePictureOcr: TextView by lazy { findViewById<TextView>(R.id.multiple_picture_ocr) }

    private val ocrTypeBarrier: Barrier by lazy { findViewById<Barrier>(R.id.ocr_type_barrier) }

    private val openCameraPermissions: TextView by lazy { findViewById<TextView>(R.id.open_camera_permissions) }

    private val pictureSelectButton: LinearLayout by lazy { findViewById<LinearLayout>(R.id.picture_select_button) }

    private val pictureSelectImage: SimpleDraweeView by lazy { findViewById<SimpleDraweeView>(R.id.picture_select_iv) }

    private val pictureSize: TextView by lazy { findViewById<TextView>(R.id.picture_size) }

    private val referenceLineButton: DrawableTextView by lazy { findViewById<DrawableTextView>(R.id.reference_line_button) }

    private val shutterButton: Button by lazy { findViewById<Button>(R.id.shutter_button) }

    private val singlePictureOcr: TextView by lazy { findViewById<TextView>(R.id.single_picture_ocr) }

    private val space: Space by lazy { findViewById<Space>(R.id.space) }

    private val transTypeLayout: PictureDirectionLayout by lazy { findViewById<PictureDirectionLayout>(R.id.trans_type_layout) }
}
