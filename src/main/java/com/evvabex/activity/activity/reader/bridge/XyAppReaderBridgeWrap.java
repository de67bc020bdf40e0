/*
 * Builds and holds one constant JavaScript bridge script that, when evaluated in a web page, sets
 * up window.XyAppReaderBridge and forwards its calls to the native object window.__XyAppNative__.
 * Crawl requests become Promises that are keyed by a generated token and kept in a callbacks table
 * on window. The native side later settles each Promise by calling
 * window.__XyAppReaderBridgeResolve__ with that token and a JSON payload. The four notification
 * calls are fire-and-forget: they serialize their argument and do nothing if the native method is
 * absent.
 */
package com.evvabex.activity.activity.reader.bridge;

/**
 * 注入页面的 JS 桥脚本：在 window 上挂 XyAppReaderBridge（同时别名为 __XyAppReaderBridge__），
 * 把下列调用转发给原生对象 window.__XyAppNative__：
 * - runCrawlTask: 调 runCrawlTaskAsync 抓取，返回 Promise，原生经 __XyAppReaderBridgeResolve__ 回填结果
 * - onChapterChanged: 切章通知
 * - onReadingPositionChanged: 阅读进度上报
 * - onChaptersUpdated: 章节列表更新
 * - onWorkInfoUpdated: 作品信息更新
 */
public final class XyAppReaderBridgeWrap {

    public static final int $stable = 0;

    /**
     * Single shared instance; the private constructor below prevents any other.
     */
    public static final XyAppReaderBridgeWrap INSTANCE = new XyAppReaderBridgeWrap();

    private XyAppReaderBridgeWrap() {}

    /**
     * Evaluating the script again on the same window does nothing, because of the early return
     * when XyAppReaderBridge already exists. The callbacks table reuses any existing
     * window.__halo_crawl_callbacks__. Tokens look like halo_rcb_<base36 milliseconds>_<seq>, for
     * example ..._1 and then ..._2, so two calls in the same millisecond still differ. The
     * resolver deletes the entry before parsing, so a repeated or unknown token is ignored. It
     * expects {ok, data, error}: ok resolves with data, otherwise it rejects with error or
     * 'unknown error'. runCrawlTask defaults url to '' and methods to [], and removes its callback
     * if the native call throws.
     */
    private static final String SCRIPT =
        "(function(){\n" +
        "  if (window.XyAppReaderBridge) return;\n" +
        "  var callbacks = (window.__halo_crawl_callbacks__ = window.__halo_crawl_callbacks__ || {});\n" +
        "  var seq = 0;\n" +
        "  function getNative() {\n" +
        "    return window.__XyAppNative__;\n" +
        "  }\n" +
        "  function newToken() {\n" +
        "    seq += 1;\n" +
        "    return 'halo_rcb_' + Date.now().toString(36) + '_' + seq;\n" +
        "  }\n" +
        "  window.__XyAppReaderBridgeResolve__ = function(token, payloadJson) {\n" +
        "    try {\n" +
        "      var entry = callbacks[token];\n" +
        "      if (!entry) return;\n" +
        "      delete callbacks[token];\n" +
        "      var res;\n" +
        "      try {\n" +
        "        res = JSON.parse(payloadJson);\n" +
        "      } catch (pe) {\n" +
        "        entry.reject(new Error('payload parse error: ' + (pe && pe.message)));\n" +
        "        return;\n" +
        "      }\n" +
        "      if (res && res.ok) {\n" +
        "        entry.resolve(res.data);\n" +
        "      } else {\n" +
        "        entry.reject(new Error((res && res.error) || 'unknown error'));\n" +
        "      }\n" +
        "    } catch (e) {\n" +
        "      try { console && console.error && console.error('[halo:bridge] resolve err', e); } catch (_) {}\n" +
        "    }\n" +
        "  };\n" +
        "  function runCrawlTask(params) {\n" +
        "    return new Promise(function(resolve, reject) {\n" +
        "      try {\n" +
        "        var native = getNative();\n" +
        "        if (!native || typeof native.runCrawlTaskAsync !== 'function') {\n" +
        "          reject(new Error('__XyAppNative__.runCrawlTaskAsync missing'));\n" +
        "          return;\n" +
        "        }\n" +
        "        var url = (params && params.url) || '';\n" +
        "        var methods = (params && params.methods) || [];\n" +
        "        var token = newToken();\n" +
        "        callbacks[token] = { resolve: resolve, reject: reject };\n" +
        "        try {\n" +
        "          native.runCrawlTaskAsync(token, url, JSON.stringify(methods));\n" +
        "        } catch (e) {\n" +
        "          delete callbacks[token];\n" +
        "          reject(e);\n" +
        "        }\n" +
        "      } catch (e) {\n" +
        "        reject(e);\n" +
        "      }\n" +
        "    });\n" +
        "  }\n" +
        "  function onChapterChanged(chapterId, chapterUrl) {\n" +
        "    try {\n" +
        "      var native = getNative();\n" +
        "      if (!native || typeof native.onChapterChanged !== 'function') return;\n" +
        "      native.onChapterChanged(chapterId || '', chapterUrl || '');\n" +
        "    } catch (e) { /* swallow: 不让原生侧异常打断 reader 切章逻辑 */ }\n" +
        "  }\n" +
        "  function onReadingPositionChanged(payload) {\n" +
        "    try {\n" +
        "      var native = getNative();\n" +
        "      if (!native || typeof native.onReadingPositionChanged !== 'function') return;\n" +
        "      native.onReadingPositionChanged(JSON.stringify(payload || {}));\n" +
        "    } catch (e) { /* swallow: 不让原生侧异常打断 reader 进度上报逻辑 */ }\n" +
        "  }\n" +
        "  function onChaptersUpdated(payload) {\n" +
        "    try {\n" +
        "      var native = getNative();\n" +
        "      if (!native || typeof native.onChaptersUpdated !== 'function') return;\n" +
        "      native.onChaptersUpdated(JSON.stringify(payload || {}));\n" +
        "    } catch (e) { /* swallow: 剪藏元数据落库失败不该影响 reader 渲染 */ }\n" +
        "  }\n" +
        "  function onWorkInfoUpdated(payload) {\n" +
        "    try {\n" +
        "      var native = getNative();\n" +
        "      if (!native || typeof native.onWorkInfoUpdated !== 'function') return;\n" +
        "      native.onWorkInfoUpdated(JSON.stringify(payload || {}));\n" +
        "    } catch (e) { /* swallow: 剪藏元数据落库失败不该影响 reader 渲染 */ }\n" +
        "  }\n" +
        "  window.XyAppReaderBridge = {\n" +
        "    runCrawlTask: runCrawlTask,\n" +
        "    onChapterChanged: onChapterChanged,\n" +
        "    onReadingPositionChanged: onReadingPositionChanged,\n" +
        "    onChaptersUpdated: onChaptersUpdated,\n" +
        "    onWorkInfoUpdated: onWorkInfoUpdated,\n" +
        "  };\n" +
        "  window.__XyAppReaderBridge__ = window.XyAppReaderBridge;\n" +
        "})();";

    /**
     * Returns the same string every time; since the script guards itself, injecting it on each
     * page load is harmless.
     */
    public final String getSCRIPT() {
        return SCRIPT;
    }
}
