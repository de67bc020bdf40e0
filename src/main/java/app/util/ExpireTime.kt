/*
 * Widens a nullable Int to a Long, turning null into 0L.
 */
package app.util

/** Token expiry helper: the expires_at value of an AccessToken, in epoch seconds (0 when absent). */
object ExpireTime {
    @JvmStatic
    fun toEpochSeconds(expiresAt: Int?): Long = expiresAt?.toLong() ?: 0L
}
