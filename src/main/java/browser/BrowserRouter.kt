/*
 * Returns a new, unconfigured Glide RequestOptions object on every call, shared by nothing.
 */
package browser

import com.bumptech.glide.request.RequestOptions

/** The Glide options the browser uses for its local animated images. */
object BrowserRouter {
    @JvmStatic
    fun defaultOptions(): RequestOptions = RequestOptions()
}
