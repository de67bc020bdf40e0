/*
 * A pager for full-size pictures that gives each picture its own ViewPictureFragment page.
 * onInterceptTouchEvent decides for each event whether the pager takes the gesture or leaves it to
 * the current fragment. It leaves the gesture to the fragment for extra-finger events and for
 * moves in a direction the fragment reports it can move. A touch that never leaves the tap zone is
 * reported as a click. Touch fields reset on ACTION_DOWN, and scrolling is kept current by the
 * page-change listener added in setup or setupPages.
 */
package com.evvabex.activity.ocr.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.evvabex.activity.fragment.ViewPictureFragment
import com.evvabex.activity.model.PictureItem

import java.io.File
import java.util.ArrayList

import android.net.Uri
import android.view.ViewGroup

import androidx.core.view.ViewConfigurationCompat

class ViewPictureViewpager(context : Context, attrs: AttributeSet) : ViewPager(context,attrs) {
    /**
     * True while the page offset is nonzero; the move check is skipped during that time.
     */
    private var scrolling = false
    private var touchSlop: Int
    private var downY = 0f
    private var downX = 0f
    /**
     * Raw screen x of the previous event, used to get the per-move deltaX.
     */
    private var lastRawX = 0f
    private var deltaX = 0f
    private var intercepting = true
    /**
     * If neither setup nor setupPages has run, using this throws, and the catch in
     * onInterceptTouchEvent turns that into no interception.
     */
    private lateinit var onEventListener: OnPagerEventListener
    private var touchDirection //0代表未动，-1代表移动
            = 0
    private var fragmentManager: FragmentManager? = null
    /**
     * Page to jump to on the first selection; -1 once used.
     */
    private var pendingPosition = 0

    interface OnPagerEventListener {
        // 单击大图
        fun onClick()

        // 页码改变
        fun onPageSelected(position: Int)
    }

    /**
     * Each call adds another page-change listener, so calling this and setupPages both registers
     * two.
     */
    fun setup(fragmentManager: FragmentManager, onEventListener: OnPagerEventListener) {
        this.fragmentManager = fragmentManager
        this.onEventListener = onEventListener
        addOnPageChangeListener(object : OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                scrolling = false
                onEventListener.onPageSelected(position)
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                scrolling = positionOffset != 0f
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        intercepting = true
        try {
            if (ev?.action == MotionEvent.ACTION_DOWN) {
                downX = ev.x
                downY = ev.y
                lastRawX = ev.rawX
                touchDirection = 0
            } else if (ev?.action == MotionEvent.ACTION_POINTER_DOWN
                || ev?.action == MotionEvent.ACTION_POINTER_2_DOWN
                || ev?.action == MotionEvent.ACTION_POINTER_3_DOWN)
            {
                intercepting = false
            } else if (ev?.action == MotionEvent.ACTION_POINTER_2_UP || ev?.action == MotionEvent.ACTION_POINTER_3_UP) {
                intercepting = false
            } else if (ev?.action == MotionEvent.ACTION_MOVE && !scrolling) {
                val offsetX = Math.abs(ev.x - downX)
                val offsetY = Math.abs(ev.y - downY)
                // Example: with touchSlop 16, offsetX 5 and offsetY 3 keep the touch a tap (0);
                // offsetX 20, or offsetX 5 with offsetY 10, marks it moved (-1).
                if (touchSlop > offsetX && offsetX >= offsetY) {
                    touchDirection = 0
                } else {
                    touchDirection = -1
                }
                deltaX = ev.rawX - lastRawX
                lastRawX = ev.rawX
                // FragmentPagerAdapter tags its fragments "android:switcher:<viewId>:<itemId>",
                // and itemId defaults to the position. A null result throws and is caught.
                val fragment = fragmentManager!!.findFragmentByTag("android:switcher:" + id + ":" + currentItem) as ViewPictureFragment?
                // 0: cannot move horizontally, 1: only towards the left, 2: only towards the right
                if (fragment!!.horizontalMovableDirection == 0) {
                    intercepting = false
                } else if (deltaX > 0 && fragment.horizontalMovableDirection == 1) {
                    intercepting = false
                } else if (deltaX < 0 && fragment.horizontalMovableDirection == 2) {
                    intercepting = false
                }
            } else if (ev?.action == MotionEvent.ACTION_UP && touchDirection == 0) {
                onEventListener.onClick()
            }
            // Only when no case above vetoed does ViewPager's own logic decide.
            if (intercepting) {
                intercepting = super.onInterceptTouchEvent(ev)
            }
        } catch (t: Throwable) {
            intercepting = false
        }
        return intercepting
    }

    fun setupPages(
        fragmentManager: FragmentManager,
        pictureList: ArrayList<PictureItem>,
        position: Int,
        onEventListener: OnPagerEventListener
    ) {
        this.fragmentManager = fragmentManager
        pendingPosition = position
        this.onEventListener = onEventListener
        adapter = PictureFragmentAdapter(fragmentManager, pictureList)
        offscreenPageLimit = 1
        addOnPageChangeListener(object : OnPageChangeListener {
            override fun onPageSelected(newPosition: Int) {
                try {
                    scrolling = false
                    // Example: pendingPosition 3 and onPageSelected(0) set currentItem to 3. That
                    // nested onPageSelected(3) matches pendingPosition, so it takes the else
                    // branch and notifies the listener once with 3.
                    if (pendingPosition != -1 && pendingPosition != newPosition) {
                        currentItem = pendingPosition
                        pendingPosition = -1
                    } else {
                        pendingPosition = -1
                        onEventListener.onPageSelected(newPosition)
                    }
                } catch (_: Exception) {
                }
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                scrolling = positionOffset != 0f
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    /**
     * Because getItemPosition returns POSITION_NONE, each notify destroys and rebuilds the live
     * pages.
     */
    fun refreshPages() {
        if (adapter != null) {
            adapter!!.notifyDataSetChanged()
        }
    }

    class PictureFragmentAdapter(fm: FragmentManager, private val list: ArrayList<PictureItem>) : FragmentPagerAdapter(
        fm
    ) {
        /**
         * Builds a file Uri from picturePath the first time and caches it on the item.
         */
        override fun getItem(position: Int): Fragment {
            if (list[position].pictureUri == null) {
                list[position].pictureUri =
                    Uri.fromFile(File(list[position].picturePath)).toString()
            }
            val uriString = list[position].pictureUri
            return ViewPictureFragment.companion.newInstance(
                uriString,
                list[position].pictureWidth,
                list[position].pictureHeight
            )
        }

        override fun getCount(): Int {
            return list.size
        }

        /**
         * -2 is PagerAdapter.POSITION_NONE.
         */
        override fun getItemPosition(`object`: Any): Int {
            // always recreate pages when the data set changes
            return -2
        }

        /**
         * FragmentPagerAdapter reuses a fragment already in the manager without calling getItem.
         * setImage pushes the current data into that reused fragment, and the Uri is filled here
         * as well.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            if (list[position].pictureUri == null) {
                list[position].pictureUri =
                    Uri.fromFile(File(list[position].picturePath)).toString()
            }
            val fragment = super.instantiateItem(
                container,
                position
            ) as ViewPictureFragment
            fragment.setImage(
                list[position].pictureUri,
                list[position].pictureWidth,
                list[position].pictureHeight
            )
            return fragment
        }
    }

    /**
     * touchSlop has no initializer, so this assignment must happen before any touch event.
     */
    init {
        val configuration = ViewConfiguration.get(context)
        touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration)
    }
}
