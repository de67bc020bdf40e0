/*
 * The popup opens first with the source text filled in, and the result view is filled only when
 * the translate call answers. The request sends the text, a direction chosen from the text, media
 * "text" and the user id.
 */
package popup

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import app.network.ApiClient3
import com.evvabex.activity.R
import com.evvabex.activity.interpreter.util.SdkUtil
import com.evvabex.activity.utils.UrlManager
import com.evvabex.activity.utils.UserManager
import org.json.JSONObject

/**
 * Translation of the text selected on a web page: the popup opens at the bottom of [anchor] and
 * shows the translator's answer under the selected text.
 */
class TextTranslatePopup(context: Context, anchor: View, text: String) {

    private val view: View = LayoutInflater.from(context).inflate(R.layout.text_translate_popup, null)
    private val popupWindow = PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    init {
        popupWindow.setBackgroundDrawable(BitmapDrawable())
        popupWindow.isOutsideTouchable = true
        // Focusable together with outside touch lets a tap outside or Back close the popup.
        popupWindow.isFocusable = true
        view.findViewById<TextView>(R.id.text_translate_source).text = text
        val result = view.findViewById<TextView>(R.id.text_translate_result)
        popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0)
        val params = JSONObject()
        params.put("source", text)
        // The direction is chosen from the text itself, not from any saved language pair.
        params.put("trans_type", SdkUtil.getTransType(text))
        params.put("media", "text")
        params.put("user_id", UserManager.getInstance().userId)
        ApiClient3.postDefault(UrlManager.getInstance().getTranslateUrl(), params, object : ApiClient3.ResultCallback() {
            override fun onSuccess(json: JSONObject) {
                val target = json.opt("target")
                // An array target is joined by newlines, and JSONArray.join quotes strings, so
                // ["Hello","World"] becomes "\"Hello\"\n\"World\"" and then, with the quotes
                // removed, two plain lines. A string target is used as is, and optString gives ""
                // when target is absent.
                result.text = if (target is org.json.JSONArray) target.join("\n").replace("\"", "") else json.optString("target")
            }
        })
    }
}
