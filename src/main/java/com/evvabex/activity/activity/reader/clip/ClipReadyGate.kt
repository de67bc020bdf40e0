package com.evvabex.activity.activity.reader.clip

import com.evvabex.activity.activity.reader.extractor.CrawlerWebViewHost
import com.evvabex.activity.utils.Logger
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * 剪藏截取前的"DOM 准备就绪"等待 gate.
 *
 * 整个 gate 是 suspend 的, 内部:
 * - 每 500ms poll reader `__halo__extractor.clipReady()`
 * - 总超时 30s
 * - extractor 没有 clipReady() → 返回 false
 */
object ClipReadyGate {

  private const val TAG = "ClipReadyGate"
  private const val RETRY_DELAY_MS = 500L
  private const val TIMEOUT_MS = 30_000L

  /**
   * 等 reader DOM 准备就绪. 流程:
   * 1. window.__halo__extractor?.clipReady 是否存在 (不存在 → 直接 return false)
   * 2. 等 ready → return true
   * 3. 总 30s 兜底超时 → return false
   */
  suspend fun await(host: CrawlerWebViewHost): Boolean {
    // Without this probe, calling clipReady() on an extractor that lacks it would fail on every
    // poll, and the loop would spin for the full 30s instead of returning false at once.
    if (!hasClipReady(host)) {
      Logger.e(TAG, "extractor has no clipReady(), reader package too old")
      return false
    }
    // The timeout yields null when it expires, and that null is folded into false. The loop
    // re-checks isActive so it stops as soon as cancellation arrives.
    val ready: Boolean = withTimeoutOrNull(TIMEOUT_MS) {
      var done = false
      while (isActive && !done) {
        done = evalOnce(host)
        // Sleeps only after a not-ready result, so a page that is ready on the first call adds no
        // delay.
        if (!done) delay(RETRY_DELAY_MS)
      }
      done
    } ?: false
    if (!ready) Logger.e(TAG, "dom not ready in ${TIMEOUT_MS}ms")
    return ready
  }

  private suspend fun hasClipReady(host: CrawlerWebViewHost): Boolean {
    return host.evalSync("typeof (window.__halo__extractor||{}).clipReady === 'function'") == "true"
  }

  /** 调一次 extractor.clipReady(), 解析返回 JSON 的 ready 布尔. */
  private suspend fun evalOnce(host: CrawlerWebViewHost): Boolean {
    // Each poll gets the whole TIMEOUT_MS as its own budget, but the outer withTimeoutOrNull still
    // caps the total wait at 30s. A null result counts as not ready and is polled again.
    val raw = host.evalAsync("window.__halo__extractor.clipReady()", TIMEOUT_MS) ?: return false
    return try {
      // A missing "ready" key or a non-boolean value reads as false. Input that is not valid JSON
      // is caught below and also counts as not ready.
      JSONObject(raw).optBoolean("ready", false)
    } catch (e: Exception) {
      Logger.e(TAG, "parse err=${e.message} raw=${raw.take(120)}")
      false
    }
  }
}
