/*
 * Stores one reading position per page URL in a JSON map kept in preferences. The map is loaded
 * once into a shared cache and keyed by a normalized URL. Entries expire after 30 days, and only
 * the 300 most recently saved are kept. Reads and edits of the map lock on INSTANCE, and each save
 * writes the whole map back on a background thread. The class also builds JavaScript for a
 * WebView: the capture script returns the fields of a ReadPosition, and the restore script scrolls
 * back to one.
 */
package com.evvabex.activity.utils;

import android.content.Context;
import android.net.Uri;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;
import kotlin.collections.CollectionsKt;

public final class ReadPositionStore {
    /**
     * Cap on stored URLs. trimOldest drops the oldest entries after each save that goes over it.
     */
    private static final int MAX_URLS = 300;
    private static final long EXPIRE_MS = 30L * 24 * 60 * 60 * 1000; // 30天
    /**
     * Inserted into the capture script as the most ancestors it climbs from the probed element.
     */
    public static final int hopLimit = 8;

    /**
     * Lazily filled by loadPositions and shared by all calls. It is volatile so the first unlocked
     * check can see a map published under the lock.
     */
    private static volatile JSONObject positionCache;
    /**
     * Also the lock object for every access to the position map.
     */
    public static final ReadPositionStore INSTANCE = new ReadPositionStore();

    private ReadPositionStore() {
    }

    /**
     * 单页的阅读位置
     */
    public final static class ReadPosition {
        private final String path;   // 段落的结构路径（nth-of-type 链），可为 null
        private final String text;   // 段落前 80 字文本，可为 null
        /**
         * The anchor element's top relative to the viewport at capture time, in CSS pixels.
         * Restore subtracts it so the element returns to the same on-screen offset.
         */
        private final double topGap;
        /**
         * Scroll fraction, scrollY / (scrollHeight - viewportHeight), used when no anchor element
         * can be found.
         */
        private final double ratio;
        /**
         * Epoch milliseconds. Used for expiry in getPosition and for ordering in trimOldest.
         */
        private final long savedAt;

        public ReadPosition(String path, String text, double topGap, double ratio, long savedAt) {
            this.path = path;
            this.text = text;
            this.topGap = topGap;
            this.ratio = ratio;
            this.savedAt = savedAt;
        }

        public final String getPath() {
            return path;
        }

        public final double getRatio() {
            return ratio;
        }

        public final long getSavedAt() {
            return savedAt;
        }

        public final String getText() {
            return text;
        }

        public final double getTopGap() {
            return topGap;
        }

        /**
         * Text alone does not count. A page at the very top with no path (ratio 0) is not saved.
         */
        public boolean hasPosition() {
            return (path != null && !path.isEmpty()) || ratio > 0;
        }

        /**
         * Compares all five fields, matching hashCode. Doubles are compared with Double.compare.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof ReadPosition)) {
                return false;
            }
            ReadPosition other = (ReadPosition) o;
            if (!kotlin.jvm.internal.Intrinsics.areEqual(path, other.path)) {
                return false;
            }
            if (!kotlin.jvm.internal.Intrinsics.areEqual(text, other.text)) {
                return false;
            }
            if (Double.compare(topGap, other.topGap) != 0) {
                return false;
            }
            if (Double.compare(ratio, other.ratio) != 0) {
                return false;
            }
            return savedAt == other.savedAt;
        }

        @Override
        public int hashCode() {
            int result = (path == null ? 0 : path.hashCode()) * 31;
            return (((result + (text != null ? text.hashCode() : 0)) * 31 + Double.hashCode(topGap)) * 31
                    + Double.hashCode(ratio)) * 31 + Long.hashCode(savedAt);
        }

        @Override
        public String toString() {
            return "ReadPosition(path=" + path + ", text=" + text + ", topGap=" + topGap + ", ratio=" + ratio
                    + ", savedAt=" + savedAt + ")";
        }
    }


    /**
     * Returns null for an empty URL, a missing or expired entry, or any error. An expired entry is
     * also removed from the map and persisted.
     */
    public ReadPosition getPosition(Context context, String url) {
        if (url == null || url.isEmpty()) return null;
        Context appContext = context.getApplicationContext();
        if (appContext == null) return null;
        try {
            JSONObject positions = loadPositions(appContext);
            String key = normalizeUrl(url);
            JSONObject item;
            synchronized (INSTANCE) {
                item = positions.optJSONObject(key);
            }
            if (item == null) return null;
            long savedAt = item.optLong("s", 0L);
            // Entries without "s" read as 0, so they always count as expired and are removed here.
            if (System.currentTimeMillis() - savedAt > EXPIRE_MS) {
                synchronized (INSTANCE) {
                    positions.remove(key);
                }
                persistAsync(appContext, positions);
                return null;
            }
            // isNull is true for both JSON null and an absent key. Together with the empty checks,
            // every form of missing text becomes Java null.
            String path = item.isNull("p") ? null : item.optString("p", "");
            if (path != null && path.isEmpty()) path = null;
            String text = item.isNull("t") ? null : item.optString("t", "");
            if (text != null && text.isEmpty()) text = null;
            // Missing numbers default to 0, so an old entry without "r" restores to the top.
            double topGap = item.optDouble("g", 0d);
            double ratio = item.optDouble("r", 0d);
            ReadPosition position = new ReadPosition(path, text, topGap, ratio, savedAt);
            Logger.d("WebReadPosition", "get url=" + url + " pos=" + position);
            return position;
        } catch (Exception e) {
            Logger.e("WebReadPosition", "get error: " + e.getMessage());
        }
        return null;
    }

    /**
     * The position must be non-null, because hasPosition is called on it. Positions without a path
     * and with ratio 0 are ignored.
     */
    public void savePosition(Context context, String url, ReadPosition position) {
        if (url == null || url.isEmpty() || !position.hasPosition()) return;
        Context appContext = context.getApplicationContext();
        if (appContext == null) return;
        try {
            JSONObject positions = loadPositions(appContext);
            synchronized (INSTANCE) {
                String key = normalizeUrl(url);
                // Short keys keep the stored map small. getPosition and SavedAtComparator read the
                // same keys.
                JSONObject item = new JSONObject();
                // JSONObject.NULL keeps the key present, because put with a null value would
                // remove it.
                item.put("p", position.getPath() == null ? JSONObject.NULL : position.getPath());
                item.put("t", position.getText() == null ? JSONObject.NULL : position.getText());
                item.put("g", position.getTopGap());
                item.put("r", position.getRatio());
                item.put("s", position.getSavedAt());
                positions.put(key, item);
                // Trims inside the same lock, so no reader sees the map over its cap.
                trimOldest(positions);
            }
            // Persists the shared cached object itself, so edits made before the task runs are
            // written too.
            persistAsync(appContext, positions);
            Logger.d("WebReadPosition", "save url=" + url + " pos=" + position);
        } catch (Exception e) {
            Logger.e("WebReadPosition", "save error: " + e.getMessage());
        }
    }

    /**
     * 生成"捕获阅读位置"的 JS。返回 JSON：
     * {path:string|null, text:string|null, topGap:number, ratio:number}
     * expectedUrl 为发起 JS 时的源页 URL；若页面已跳转使得 location.href（去掉 # 与末尾斜杠后）
     * 与之不一致，则整条捕获丢弃返回 null，避免把位置存到错误页面。
     */
    public String buildCaptureScript(String expectedUrl) {
        // JSONObject.quote yields a quoted, escaped string that is also a valid JavaScript
        // literal. The literal null turns off the URL check in the script.
        String expected = (expectedUrl == null || expectedUrl.isEmpty())
                ? "null" : JSONObject.quote(expectedUrl);
        // The script drops the result if the current URL differs from the expected one after
        // removing the fragment and trailing slashes. The ratio is scrollY/(scrollH-vh), for
        // example 500/(2500-500) = 0.25. It probes the point at the viewport's horizontal centre
        // and min(8, 10% of vh) from the top. From there it climbs up to hopLimit ancestors to the
        // first block element with at least 12 trimmed characters. The path is built up to an id
        // or body, at most 20 steps of tag:nth-of-type.
        return StringsKt.trimIndent("\n" +
                "        (function(){\n" +
                "          try{\n" +
                "            var doc=document.documentElement, body=document.body;\n" +
                "            if(!doc||!body) return null;\n" +
                "            var expected=" + expected + ";\n" +
                "            if(expected){\n" +
                "              var cur=(location.href||'').split('#')[0].replace(/\\/+$/,'');\n" +
                "              var exp=expected.split('#')[0].replace(/\\/+$/,'');\n" +
                "              if(cur!==exp) return null;\n" +
                "            }\n" +
                "            var vw=window.innerWidth||doc.clientWidth||0;\n" +
                "            var vh=window.innerHeight||doc.clientHeight||0;\n" +
                "            var scrollY=window.pageYOffset||doc.scrollTop||0;\n" +
                "            var scrollH=Math.max(doc.scrollHeight, body.scrollHeight);\n" +
                "            var ratio=(scrollH>vh)?(scrollY/(scrollH-vh)):0;\n" +
                "            function isBlock(n){ try{ var d=getComputedStyle(n).display; return d && d.indexOf('inline')!==0; }catch(e){ return true; } }\n" +
                "            var probeY=Math.min(8, vh*0.1);\n" +
                "            var el=document.elementFromPoint(Math.floor(vw/2), Math.floor(probeY));\n" +
                "            var node=el, hop=0;\n" +
                "            while(node && hop<" + hopLimit + "){\n" +
                "              if(node.nodeType===1 && (node.textContent||'').trim().length>=12 && isBlock(node)) break;\n" +
                "              node=node.parentElement; hop++;\n" +
                "            }\n" +
                "            if(!node || node===body || node===doc){ return {path:null,text:null,topGap:0,ratio:ratio}; }\n" +
                "            function esc(s){ try{ return (window.CSS&&CSS.escape)?CSS.escape(s):s; }catch(e){ return s; } }\n" +
                "            function cssPath(n){\n" +
                "              var parts=[];\n" +
                "              while(n && n.nodeType===1 && n!==body && parts.length<20){\n" +
                "                var tag=n.tagName.toLowerCase();\n" +
                "                if(n.id){ parts.unshift(tag+'#'+esc(n.id)); break; }\n" +
                "                var p=n.parentElement, idx=1;\n" +
                "                if(p){ var c=0; for(var i=0;i<p.children.length;i++){ if(p.children[i].tagName===n.tagName){ c++; if(p.children[i]===n) idx=c; } } }\n" +
                "                parts.unshift(tag+':nth-of-type('+idx+')');\n" +
                "                n=n.parentElement;\n" +
                "              }\n" +
                "              return parts.join('>');\n" +
                "            }\n" +
                "            var rect=node.getBoundingClientRect();\n" +
                "            var text=(node.textContent||'').trim().replace(/\\s+/g,' ').slice(0,80);\n" +
                "            return {path:cssPath(node), text:text, topGap:rect.top, ratio:ratio};\n" +
                "          }catch(e){ return null; }\n" +
                "        })()\n" +
                "        ");
    }

    /**
     * 按 path -> text -> ratio 候选链定位并恢复滚动。
     * 注意：__cyReadPos 保存元素引用以跳过重复 DOM 扫描；SPA 重建 DOM 后引用失效，
     * 回退到下一级（path -> text -> ratio）定位。
     */
    public String buildRestoreScript(ReadPosition position) {
        // Empty strings become the literal null, so the restore script skips the path or text
        // step.
        String path = (position.getPath() == null || position.getPath().isEmpty()) ? "null" : JSONObject.quote(position.getPath());
        String text = (position.getText() == null || position.getText().isEmpty()) ? "null" : JSONObject.quote(position.getText());
        // Doubles are concatenated into the script source as Java's decimal text, for example
        // 12.5.
        double topGap = position.getTopGap();
        double ratio = position.getRatio();
        // Tries the element cached on window.__cyReadPos when its key matches path-or-text and it
        // is still connected, then querySelector(path), ignoring selector errors. The text scan
        // runs when no element was found or the element's first 80 characters differ. It checks up
        // to 3000 candidates by equal first 80 characters or by prefix. Target = rect.top +
        // scrollY - topGap, clamped at 0. For example, 1200 + 0 - 40 = 1160. Otherwise the ratio
        // is used: 0.25 * (2500 - 500) = 500. Returns a status string.
        return StringsKt.trimIndent("\n" +
                "            (function(){\n" +
                "              try{\n" +
                "                var doc=document.documentElement, body=document.body;\n" +
                "                if(!doc||!body) return 'nodoc';\n" +
                "                var vh=window.innerHeight||doc.clientHeight||0;\n" +
                "                var scrollH=Math.max(doc.scrollHeight, body.scrollHeight);\n" +
                "                var path=" + path + ", text=" + text + ", topGap=" + topGap + ", ratio=" + ratio + ";\n" +
                "                var S=(window.__cyReadPos=window.__cyReadPos||{});\n" +
                "                function norm(s){ return (s||'').trim().replace(/\\s+/g,' '); }\n" +
                "                var el=null;\n" +
                "                // 1) 复用上次定位到的元素(避免重复扫描)\n" +
                "                if(S.key===(path||text) && S.el && S.el.isConnected){ el=S.el; }\n" +
                "                // 2) 结构路径\n" +
                "                if(!el && path){ try{ el=document.querySelector(path); }catch(e){} }\n" +
                "                // 3) 文本兜底:只扫文本型块级标签(不含 div),且限量,避免大页面卡顿\n" +
                "                if(text && (!el || norm(el.textContent).slice(0,80)!==text)){\n" +
                "                  var cands=document.querySelectorAll('p,li,h1,h2,h3,h4,h5,h6,blockquote,article,section');\n" +
                "                  var n=Math.min(cands.length,3000);\n" +
                "                  for(var i=0;i<n;i++){ var t=norm(cands[i].textContent); if(t && (t.slice(0,80)===text || t.indexOf(text)===0)){ el=cands[i]; break; } }\n" +
                "                }\n" +
                "                if(el){\n" +
                "                  S.el=el; S.key=(path||text);\n" +
                "                  var rect=el.getBoundingClientRect();\n" +
                "                  var target=Math.max(0, Math.round(rect.top+(window.pageYOffset||doc.scrollTop||0)-topGap));\n" +
                "                  window.scrollTo(0, target); S.last=target;\n" +
                "                  return 'anchor';\n" +
                "                }\n" +
                "                if(scrollH>vh){ var ty=Math.max(0, Math.round(ratio*(scrollH-vh))); window.scrollTo(0, ty); S.last=ty; return 'ratio'; }\n" +
                "                return 'none';\n" +
                "              }catch(e){ return 'err:'+e; }\n" +
                "            })()\n" +
                "        ");
    }

    /**
     * Double-checked locking, so only the first call reads preferences.
     */
    private static JSONObject loadPositions(Context context) {
        JSONObject cached = positionCache;
        if (cached != null) return cached;
        synchronized (INSTANCE) {
            cached = positionCache;
            if (cached != null) return cached;
            try {
                // A non-string value, an empty value or unparsable JSON all give an empty map.
                // That map is cached and overwrites the stored value on the next persist.
                Object raw = PreferenceHelper.get(context, "web_read_position_map", "");
                String value = raw instanceof String ? (String) raw : null;
                cached = (value == null || value.length() == 0) ? new JSONObject() : new JSONObject(value);
            } catch (Exception e) {
                cached = new JSONObject();
            }
            positionCache = cached;
            return cached;
        }
    }

    private static void persistAsync(final Context context, final JSONObject positions) {
        ThreadUtils.execute(() -> writePositions(context, positions));
    }

    /**
     * Serializes under the lock so the map cannot change while toString walks it. The preference
     * write happens outside the lock.
     */
    private static void writePositions(Context context, JSONObject positions) {
        try {
            String json;
            synchronized (INSTANCE) {
                json = positions.toString();
            }
            PreferenceHelper.put(context, "web_read_position_map", json);
        } catch (Exception e) {
            Logger.e("WebReadPosition", "persist error: " + e.getMessage());
        }
    }

    /**
     * Must be called while holding the INSTANCE lock. Example: 302 entries give an excess of 2, so
     * the two smallest "s" values are removed. Entries without "s" count as 0 and go first.
     */
    private void trimOldest(JSONObject positions) {
        if (positions.length() <= MAX_URLS) return;
        // 按 savedAt 老->新排序，删除最老的前 (length - MAX_URLS) 条
        Iterator<String> it = positions.keys();
        // Keys are copied into a sorted list first, so the removals below do not touch the live
        // key iterator.
        List<String> keys = CollectionsKt.sortedWith((Iterable) SequencesKt.toList(SequencesKt.asSequence(it)), new SavedAtComparator(positions));
        int excess = positions.length() - MAX_URLS;
        for (int i = 0; i < excess; i++) {
            positions.remove(keys.get(i));
        }
    }

    /**
     * Drops the fragment, lowercases scheme and authority, defaults a missing scheme to https and
     * strips all trailing slashes from the path. The query is kept. Example: path /a/b/ with #x
     * becomes /a/b without the fragment.
     */
    private String normalizeUrl(String url) {
        try {
            Uri u = Uri.parse(url);
            String path = u.getPath();
            if (path != null) path = StringsKt.trimEnd(path, '/');
            if (path == null) path = "";
            // 去掉 fragment，scheme 与 authority 统一小写，路径去掉末尾斜杠
            Uri.Builder b = u.buildUpon().fragment(null);
            String scheme = u.getScheme();
            scheme = scheme != null ? scheme.toLowerCase(Locale.ROOT) : null;
            if (scheme == null) scheme = "https";
            String authority = u.getAuthority();
            if (authority != null) authority = authority.toLowerCase(Locale.ROOT);
            String normalized = b.scheme(scheme)
                    .authority(authority)
                    .path(path.length() == 0 ? "" : path)
                    .build().toString();
            return normalized;
        } catch (Exception e) {
            // Fallback when parsing or building fails: the whole URL is lowercased and its
            // trailing slashes are removed.
            String lower = url.toLowerCase(Locale.ROOT);
            return StringsKt.trimEnd(lower, '/');
        }
    }
}
