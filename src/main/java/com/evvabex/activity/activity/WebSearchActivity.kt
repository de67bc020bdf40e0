/*
 * Collects an address or search words and hands them to WebContainerActivity. launch carries
 * "from" and an optional "url", and the url prefills the box. Either the keyboard's Go action or
 * the go button runs openInBrowser. openInBrowser forwards the trimmed text as "webUrl", passes on
 * the same "from" and then closes this screen.
 */
package com.evvabex.activity.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.bytedance.applog.tracker.Tracker
import com.evvabex.activity.R
import com.evvabex.activity.common.BaseActivity

/**
 * The browser's search box, opened from the web home ("search_text") and from the address bar
 * ("translateweb", with the page's url): the typed address or words open in the browser, where
 * words that are no address become a web search.
 */
class WebSearchActivity : BaseActivity() {

    companion object {
        /**
         * JvmStatic together with JvmOverloads lets Java call WebSearchActivity.launch(context,
         * from), with url defaulting to null.
         */
        @JvmStatic
        @JvmOverloads
        fun launch(context: Context, from: String, url: String? = null) {
            val intent = Intent(context, WebSearchActivity::class.java)
            intent.putExtra("from", from)
            intent.putExtra("url", url)
            context.startActivity(intent)
        }
    }

    private lateinit var editText: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_search)
        editText = findViewById(R.id.web_search_edit)
        // A null "url" extra leaves the box empty, because TextView.setText treats null as empty
        // text.
        editText.setText(intent.getStringExtra("url"))
        // Only IME_ACTION_GO is consumed; returning false leaves every other action to the default
        // handling.
        editText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO) {
                openInBrowser()
                true
            } else {
                false
            }
        }
        findViewById<View>(R.id.web_search_go).setOnClickListener {
            Tracker.onClick(it)
            openInBrowser()
        }
        findViewById<View>(R.id.web_search_back).setOnClickListener {
            Tracker.onClick(it)
            finish()
        }
    }

    private fun openInBrowser() {
        val text = editText.text.toString().trim()
        // Blank or whitespace-only input does nothing, and the screen stays open.
        if (text.isEmpty()) {
            return
        }
        val intent = Intent(this, WebContainerActivity::class.java)
        intent.putExtra("webUrl", text)
        intent.putExtra("from", getIntent().getStringExtra("from"))
        startActivity(intent)
        // Finishing after the start keeps the search box out of the back stack, so Back from the
        // browser skips it.
        finish()
    }
}
