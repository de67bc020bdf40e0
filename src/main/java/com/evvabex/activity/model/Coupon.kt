/*
 * Coupon record with its code, expiry and creation times, VIP type, discount value, duration in
 * days and channel.
 */
package com.evvabex.activity.model

data class Coupon(
    var _id: String,
    var title: String,
    var description: String,
    var code: String,
    var expired_at: Long,
    var created_at: Long,
    var vip_type: String,
    var product_discount_value: Int,
    var product_duration_days: Int,
    var channel: String
)
