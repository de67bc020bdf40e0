/*
 * Describes one logged-in device by OS type, name, IP address and login time.
 */
package com.evvabex.activity.model

data class Device(
    var os_type: String,
    var device_name: String,
    var ip: String,
    var login_time: Long
)
