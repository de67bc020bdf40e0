/*
 * Shows a list of pictures as swipeable pages, each one a ViewPictureFragment made by the nested
 * adapter. Call setPictures or setPageListener before any touch arrives, because they store the
 * fragment manager and the lateinit listener that touch handling uses. The page-change listeners
 * keep the scrolling flag current. onInterceptTouchEvent reads that flag and the current
 * fragment's swipe state to decide whether a drag pages the pager or stays with the fragment. It
 * also reports a press that barely moved as a tap.
 */
package com.evvabex.activity.view

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import androidx.viewpager.widget.ViewPager.OnPageChangeListener
import com.evvabex.activity.fragment.ViewPictureFragment
import com.evvabex.activity.model.PictureItem
import androidx.core.view.ViewConfigurationCompat
import java.io.File
import java.util.ArrayList
import kotlin.math.abs

class ViewPictureViewpager : ViewPager {

    constructor(context: Context, attrs: AttributeSet?): super(context, attrs)

    private var fragmentManager: FragmentManager? = null
    private var scrolling = false
    private var lastRawX = 0f
    private var deltaX = 0f
    /**
     * 0 means the gesture still counts as a tap; -1 means it has moved too far or too vertically.
     */
    private var tapState = 0
    private var downX = 0f
    private var downY = 0f
    /**
     * Paging touch slop from the platform, scaled for screen density, in pixels.
     */
    private var touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(ViewConfiguration.get(context))
    /**
     * Page to jump to on the first selection after setPictures; -1 once used.
     */
    private var pendingPosition = 0
    private lateinit var onEventListener: OnEventListener
    private var intercepting = true

    interface OnEventListener {
        fun onTap()
        fun onPageSelected(position: Int)
    }

    /**
     * Because getItemPosition returns POSITION_NONE, this makes the pager instantiate every page
     * again.
     */
    fun refresh() {
        adapter?.notifyDataSetChanged()
    }

    fun setPictures(fragmentManager: FragmentManager, pictureList: ArrayList<PictureItem>, position: Int, onEventListener: OnEventListener) {
        this.fragmentManager = fragmentManager
        pendingPosition = position
        this.onEventListener = onEventListener
        adapter = PictureAdapter(fragmentManager, pictureList)
        offscreenPageLimit = 1
        this.addOnPageChangeListener(object : OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                scrolling = positionOffset != 0f
            }

            override fun onPageSelected(position: Int) {
                try {
                    scrolling = false
                    // Example: pendingPosition 3 and first selection 0 jumps to page 3. The
                    // listener is told only about the selection that matches, so it never hears
                    // about page 0.
                    if (pendingPosition != -1 && pendingPosition != position) {
                        currentItem = pendingPosition
                        pendingPosition = -1
                    } else {
                        pendingPosition = -1
                        onEventListener.onPageSelected(position)
                    }
                } catch (e: Exception) {
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
    }

    /**
     * Registers a listener without setting an adapter; every selection is forwarded unchanged.
     */
    fun setPageListener(fragmentManager: FragmentManager, onEventListener: OnEventListener) {
        this.fragmentManager = fragmentManager
        this.onEventListener = onEventListener
        this.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                scrolling = positionOffset != 0f
            }

            override fun onPageSelected(position: Int) {
                scrolling = false
                onEventListener.onPageSelected(position)
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
    }

    override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
        val action = event?.action
        // Reset for each event so a refusal from a previous event does not carry over.
        intercepting = true
        try {
            when {
                event != null && action == MotionEvent.ACTION_DOWN -> {
                    downX = event.x
                    downY = event.y
                    lastRawX = event.rawX
                    tapState = 0
                }

                // multi-touch gestures are left to the child view
                action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_2_DOWN || action == MotionEvent.ACTION_POINTER_3_DOWN -> {
                    intercepting = false
                }
                action == MotionEvent.ACTION_POINTER_2_UP || action == MotionEvent.ACTION_POINTER_3_UP -> {
                    intercepting = false
                }
                // Skipped while a page is partly scrolled, so an ongoing swipe is not interrupted.
                event != null && action == MotionEvent.ACTION_MOVE && !scrolling -> {
                    val xDistance = abs(event.x - downX)
                    val yDistance = abs(event.y - downY)
                    // Worked on each move, so moving back inside the slop restores a tap. Example:
                    // down at (100,100), move to (105,102), slop 16: 5 < 16 and 5 >= 2, so it
                    // stays 0. Move to (105,110) and it becomes -1.
                    tapState = if (xDistance < touchSlop && xDistance >= yDistance) 0 else -1
                    // Horizontal movement since the previous event, in screen coordinates;
                    // positive means a drag to the right.
                    deltaX = event.rawX - lastRawX
                    lastRawX = event.rawX
                    // FragmentPagerAdapter tags each fragment this way. If no fragment is found,
                    // the cast throws and the catch below returns false.
                    val fragment = fragmentManager?.findFragmentByTag("android:switcher:${id}:${currentItem}") as ViewPictureFragment
                    // depending on the fragment's swipe state and the drag direction, the drag is left to the fragment
                    when {
                        // State 0 leaves every drag to the fragment, state 1 only rightward drags,
                        // state 2 only leftward drags; other states fall through to the pager.
                        fragment.getSwipeState() == 0 -> {
                            intercepting = false
                        }
                        deltaX > 0 && fragment.getSwipeState() == 1 -> {
                            intercepting = false
                        }
                        deltaX < 0 && fragment.getSwipeState() == 2 -> {
                            intercepting = false
                        }
                    }
                }
                // The tap is reported, but the event still goes to ViewPager's own handling below.
                event != null && action == MotionEvent.ACTION_UP && tapState == 0 -> {
                    onEventListener.onTap()
                }
            }
            // ViewPager's own decision is asked for only when no branch above has turned the event
            // down.
            if (intercepting) {
                intercepting = super.onInterceptTouchEvent(event)
            }
        }catch (e: Throwable) {
            // Any failure leaves the event to the child views.
            intercepting = false
        }
        return intercepting
    }

    class PictureAdapter(fragmentManager: FragmentManager, private val pictureList: ArrayList<PictureItem>) : FragmentPagerAdapter(fragmentManager) {
        override fun getItem(position: Int): Fragment {
            // A missing URI is built from picturePath as a file URI and written back into the
            // shared list item.
            if (pictureList[position].pictureUri == null) {
                pictureList[position].pictureUri = Uri.fromFile(File(pictureList[position].picturePath)).toString()
            }
            return ViewPictureFragment.newInstance(pictureList[position].pictureUri, pictureList[position].pictureWidth, pictureList[position].pictureHeight)
        }
        override fun getCount(): Int {
            return pictureList.size
        }
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            if (pictureList[position].pictureUri == null) {
                pictureList[position].pictureUri = Uri.fromFile(File(pictureList[position].picturePath)).toString()
            }
            // Returns the fragment already in the manager if there is one, otherwise calls
            // getItem. loadPicture runs either way, so a reused fragment shows the list's current
            // data.
            val fragment = super.instantiateItem(container, position) as ViewPictureFragment
            fragment.loadPicture(pictureList[position].pictureUri, pictureList[position].pictureWidth, pictureList[position].pictureHeight)
            return fragment
        }

        /**
         * Marks every page as changed, so refresh reloads all pages instead of keeping old ones.
         */
        override fun getItemPosition(`object`: Any): Int {
            return POSITION_NONE
        }
    }

}
