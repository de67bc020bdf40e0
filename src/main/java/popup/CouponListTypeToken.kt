/*
 * Captures the generic type List<Coupon> so Gson can deserialize a JSON array into coupons.
 */
package popup

import com.evvabex.activity.model.Coupon
import com.google.gson.reflect.TypeToken

internal class CouponListTypeToken : TypeToken<List<Coupon>>()
