/*
 * Builds a coupon popup as a side effect of construction: for a logged-in user it requests the
 * first page of up to 10 coupons and keeps those newer than a timestamp stored per `from` that
 * have no channel. It shows up to three of them in a full-screen PopupWindow and then stores the
 * newest creation time among all fetched coupons. The stored time stops the same coupons from
 * appearing again for that position. The window lets the user close it or open CouponActivity.
 * Parsing and display errors are caught, so a failure shows nothing.
 */
package popup

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.adapter.CouponAdapter2
import app.network.RawApiClient

import com.bytedance.applog.tracker.Tracker
import com.evvabex.activity.R
import com.evvabex.activity.activity.CouponActivity
import com.evvabex.activity.model.Coupon
import com.evvabex.activity.utils.DataTrackingUtil
import com.evvabex.activity.utils.PreferenceHelper
import com.evvabex.activity.utils.UrlManager
import com.evvabex.activity.utils.UserManager
import com.google.gson.Gson

import org.json.JSONObject

/**
 * `context` must be an Activity for the window to appear, and `from` keys both the stored
 * timestamp and the tracking events.
 */
class CouponPopup(val context: Context, val from: String) {

    init {
        // With an empty user id no request is made and no popup is ever shown.
        if (!TextUtils.isEmpty(UserManager.getInstance().userId)) {
            RawApiClient.getWithCode(UrlManager.getInstance().apiVersionUrl + "/voucher/user/query?os_type=android&per_page=10&page=1&user_id=" + UserManager.getInstance().userId, object : RawApiClient.StatusCallback() {
                override fun onSuccess(resultJson: JSONObject) {
                    try {
                        // A missing "data" key or a bad array lands in the catch below and is only
                        // printed.
                        val list = Gson().fromJson<Any>(resultJson.getString("data"), CouponListTypeToken().type) as List<Coupon>
                        if (list.size > 0) {
                            // The default of 0 means that on first use every channel-less coupon
                            // counts as new.
                            val t = PreferenceHelper.get(context, from + "CouponWindowT", 0L) as Long

                            val list_before = ArrayList<Coupon>()
                            for (model in list) {
                                // With t=100 and coupons created at 90, 120, 130, 140 and 150, all
                                // without a channel, this picks 120, 130 and 140, then breaks once
                                // the size reaches 3. The order is the server's list order.
                                if (model.created_at > t && TextUtils.isEmpty(model.channel)) {
                                    list_before.add(model)
                                    if (list_before.size > 2) {
                                        break
                                    }
                                }
                            }
                            if (list_before.size > 0) {
                                showCouponWindow(list_before)

                                // Remember the newest coupon time so these coupons are not shown again
                                var maxTime = 0L
                                // The maximum runs over every fetched coupon, not just the ones
                                // shown. In the example it stores 150, so coupon 150 will not be
                                // picked for this `from` later.
                                for (model in list) {
                                    if (model.created_at > maxTime) {
                                        maxTime = model.created_at
                                    }
                                }
                                // This is only written when something was shown, so a fetch with
                                // no qualifying coupons leaves the stored time unchanged.
                                PreferenceHelper.put(context, from + "CouponWindowT", maxTime)
                            }
                        }
                    } catch (err: Exception) {
                        err.printStackTrace()
                    }
                }
            })
        }
    }

    private fun showCouponWindow(list: List<Coupon>) {
        try {
            // A non-Activity context throws here, and the empty catch below swallows it silently.
            val activity = context as Activity
            // Showing a window on a finishing or destroyed activity would fail, so the popup is
            // skipped in that state.
            if (!activity.isFinishing && !activity.isDestroyed) {
                val view = LayoutInflater.from(activity).inflate(R.layout.coupon_issuance_window, null)
                // Full-screen window.
                val window = PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                window.isOutsideTouchable = true
                window.setAnimationStyle(R.style.popup_anim)
                // A background drawable together with outside-touchable lets taps outside the
                // content dismiss the window.
                window.setBackgroundDrawable(BitmapDrawable())
                window.isFocusable = true

                view.findViewById<RecyclerView>(R.id.glossary_recycler)!!.layoutManager = LinearLayoutManager(activity)
                val adapter = CouponAdapter2(activity, list)
                view.findViewById<RecyclerView>(R.id.glossary_recycler)!!.adapter = adapter

                view.findViewById<ImageView>(R.id.close)!!.setOnClickListener { v ->
                    Tracker.onClick(v)
                    window.dismiss()
                }
                // Tags the source as `from` plus "_pop", for example "home" becomes "home_pop",
                // then closes the popup.
                view.findViewById<TextView>(R.id.go_coupon)!!.setOnClickListener { v ->
                    Tracker.onClick(v)
                    val intent = Intent(activity, CouponActivity::class.java)
                    intent.putExtra("from", from + "_pop")
                    activity.startActivity(intent)
                    window.dismiss()
                }

                window.showAtLocation(activity.window.decorView, Gravity.CENTER, 0, 0)
                // The show event is tracked only after showAtLocation returns without throwing.
                DataTrackingUtil.trackEvent("coupons_pop_show", "position", from)
            }
        } catch (e: Exception) {
        }
    }
}
