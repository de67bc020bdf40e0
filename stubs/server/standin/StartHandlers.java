/*
 * Stand-in server handlers for the calls the app makes at start: the device token and server time,
 * user info, the operation banners, the CDN configs (supporting languages, common glossaries, the
 * web-home site list and reading badges), the web-translate scripts and the yearly-recap status.
 * Each answer is made from the request it answers (path, query, body, headers).
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.UUID;

final class StartHandlers {
    private StartHandlers() {
    }

    /** Supporting languages: code, Chinese name, English name, abbreviation, OCR, comic, accents. */
    private static final String[][] LANGUAGES = {
            {"zh", "中文", "Chinese", "中", "1", "1", "普通话=zh-CN;粤语=yue-CN;河南话=zh-CN-henan;四川话=zh-CN-sichuan"},
            {"en", "英语", "English", "英", "1", "1", "美式英语=en-US;英式英语=en-GB;澳大利亚英语=en-AU;加拿大英语=en-CA;印度英语=en-IN"},
            {"ja", "日语", "Japanese", "日", "1", "1", "日语=ja-JP"},
            {"ko", "韩语", "Korean", "韩", "1", "1", "韩语=ko-KR"},
            {"fr", "法语", "French", "法", "1", "0", "法语=fr-FR"},
            {"de", "德语", "German", "德", "1", "0", "德语=de-DE"},
            {"es", "西班牙语", "Spanish", "西", "1", "0", "西班牙语=es-ES"},
            {"ru", "俄语", "Russian", "俄", "1", "0", "俄语=ru-RU"},
    };

    /** Common glossaries: id, Chinese name, English name, direction, entries. */
    private static final String[][] COMMON_GLOSSARIES = {
            {"common_it", "计算机", "Computing", "en2zh", "128"},
            {"common_med", "医学", "Medicine", "en2zh", "96"},
            {"common_law", "法律", "Law", "en2zh", "64"},
    };

    /** Sites of the web home: name, address, tag (Chinese, English), tag colour. */
    private static final String[][] SITES = {
            {"Wikipedia", "https://en.wikipedia.org/", "百科", "Wiki", "#3A7BD5"},
            {"BBC News", "https://www.bbc.com/news", "新闻", "News", "#E53935"},
            {"The Guardian", "https://www.theguardian.com/", "新闻", "News", "#052962"},
            {"Archive of Our Own", "https://archiveofourown.org/", "小说", "Fiction", "#990000"},
            {"Medium", "https://medium.com/", "博客", "Blog", "#00AB6C"},
    };

    static void register() {
        StandInServer.route("/api/v1/token/device", StartHandlers::deviceToken);
        StandInServer.route("/api/v1/time", StartHandlers::serverTime);
        StandInServer.route("/v1/user/((?!redeem|point|dict)[^/]+)", StartHandlers::userInfo);
        StandInServer.route("/v1/opevent", StartHandlers::opEvent);
        StandInServer.route("/opevent/(banner/)?(\\w+)\\.png", req -> png(req.group(2), req.group(1) != null));
        StandInServer.route("_supporting_languages_android\\.json", StartHandlers::languages);
        StandInServer.route("/common_glossary_android\\.json", StartHandlers::commonGlossaries);
        StandInServer.route("/selected_websites\\.json", StartHandlers::sites);
        StandInServer.route("/web_badge_android\\.json", StartHandlers::badges);
        StandInServer.route("/presmart\\.js", req -> script(req, "presmart"));
        StandInServer.route("/trs-app[^/]*\\.js", req -> script(req, "trs"));
        StandInServer.route("/v1/yearly_recap/(\\d+)/status", StartHandlers::yearlyRecap);
    }

    /** An anonymous token for the device that asks (its Device-Id header), valid for 30 days. */
    private static Object deviceToken(StandInServer.Request req) throws Exception {
        List<String> ids = req.headers.get("Device-Id");
        String device = ids == null || ids.isEmpty() ? UUID.randomUUID().toString() : ids.get(0);
        long expires = System.currentTimeMillis() / 1000 + 30L * 24 * 3600;
        return new JSONObject()
                .put("access_token", "device-" + device)
                .put("expires_at", expires)
                .put("refresh_token", "")
                .put("user_id", "");
    }

    /** The server clock, as a string of epoch milliseconds (the app casts it to String). */
    private static Object serverTime(StandInServer.Request req) throws Exception {
        return new JSONObject().put("timestamp", String.valueOf(System.currentTimeMillis()));
    }

    /** The profile of the user in the path: a plain user (no VIP), points as the action asked. */
    private static Object userInfo(StandInServer.Request req) throws Exception {
        String uid = req.group(1);
        long now = System.currentTimeMillis() / 1000;
        JSONObject user = new JSONObject()
                .put("username", "用户" + uid)
                .put("point", 0)
                .put("avatar_url", "")
                .put("has_password", false)
                .put("vip_type", "")
                .put("vip_take_effect", AccountHandlers.vipUsers.contains(uid) ? 0 : 1)
                .put("svip_take_effect", 1)
                .put("created_at", now)
                .put("biz", new JSONObject()
                        .put("xy_vip_expire", 0)
                        .put("xy_svip_expire", 0)
                        .put("is_xy_auto_renewal", false)
                        .put("phone_num", "")
                        .put("platform_name", ""));
        JSONObject point = new JSONObject()
                .put("point_effect", 0)
                .put("action", req.param("action"))
                .put("total_point", 0);
        return new JSONObject().put("rc", "0").put("user", user).put("point", point);
    }

    /**
     * One banner for the position code the app sends (Y004 text page, Y005 web home, Y006 document
     * page and me): its banner picture ("image") under /opevent/banner/, its row icon ("img") square.
     */
    private static Object opEvent(StandInServer.Request req) throws Exception {
        String code = req.param("code");
        String base = StandInServer.baseUrl();
        JSONObject banner = new JSONObject()
                .put("image", base + "/opevent/banner/" + code + ".png")
                .put("target", base + "/event/" + code)
                .put("title", "活动 " + code).put("msg", "活动 " + code).put("img", base + "/opevent/" + code + ".png").put("group", "event")
                .put("desc", "位置 " + code + " 的活动")
                .put("isShare", "0");
        return new JSONObject().put("rc", 0).put("result", StandInServer.array(banner));
    }

    /** Languages keyed by the Chinese list ("language") and an English-named list ("en"). */
    private static Object languages(StandInServer.Request req) throws Exception {
        JSONArray zh = new JSONArray();
        JSONArray en = new JSONArray();
        for (String[] l : LANGUAGES) {
            zh.put(language(l, l[1]));
            en.put(language(l, l[2]));
        }
        return new JSONObject().put("language", zh).put("zh", zh).put("en", en);
    }

    private static JSONObject language(String[] l, String name) throws Exception {
        // the accents (name=value;...), as the app's own fallback list names them
        JSONArray accents = new JSONArray();
        for (String accent : l[6].split(";")) {
            accents.put(new JSONObject().put("name", accent.substring(0, accent.indexOf('='))).put("value", accent.substring(accent.indexOf('=') + 1)));
        }
        return new JSONObject()
                .put("language_name", name)
                .put("language_code", l[0])
                .put("abbreviation", l[3])
                .put("support_ocr", l[4])
                .put("support_comic", l[5])
                .put("accent", accents);
    }

    private static Object commonGlossaries(StandInServer.Request req) throws Exception {
        JSONArray list = new JSONArray();
        long now = System.currentTimeMillis() / 1000;
        for (String[] g : COMMON_GLOSSARIES) {
            list.put(new JSONObject()
                    .put("id", g[0])
                    .put("name", g[1])
                    .put("name_zh", g[1])
                    .put("name_en", g[2])
                    .put("trans_type", g[3])
                    .put("icon", "")
                    .put("word_count", Integer.parseInt(g[4]))
                    .put("created_at", now));
        }
        return new JSONObject().put("common_customer_dicts", list);
    }

    private static Object sites(StandInServer.Request req) throws Exception {
        JSONArray list = new JSONArray();
        String base = StandInServer.baseUrl();
        for (String[] s : SITES) {
            list.put(new JSONObject()
                    .put("name", s[0])
                    .put("url", s[1])
                    .put("logo", base + "/opevent/" + s[0].replaceAll("\\W", "") + ".png")
                    .put("tag_zh", s[2])
                    .put("tag_zh-CN", s[2])
                    .put("tag_en", s[3])
                    .put("tag_color", s[4]));
        }
        return list;
    }

    /** Reading badges: day and page thresholds, each a level with its badge and its unearned badge. */
    private static Object badges(StandInServer.Request req) throws Exception {
        return new JSONObject()
                .put("read_days", badgeLevels("days", 1, 3, 7, 30))
                .put("read_pages", badgeLevels("pages", 10, 50, 100, 500))
                .put("bg_img_all_badge", StandInServer.baseUrl() + "/opevent/badges.png")
                .put("share_title", "阅读成就")
                .put("share_content", "我在网页翻译中获得了新的阅读成就");
    }

    /** Levels {level, value, badge, badge_unachieved} in ascending order of value. */
    private static JSONArray badgeLevels(String kind, int... values) throws Exception {
        JSONArray levels = new JSONArray();
        for (int i = 0; i < values.length; i++) {
            String badge = StandInServer.baseUrl() + "/opevent/badge_" + kind + "_" + values[i];
            levels.put(new JSONObject().put("level", "Lv" + (i + 1)).put("value", values[i])
                    .put("badge", badge + ".png").put("badge_unachieved", badge + "_gray.png"));
        }
        return levels;
    }

    /** A web-translate script that names itself and the path it was asked for. */
    private static Object script(StandInServer.Request req, String name) throws Exception {
        return StandInServer.Response.text("application/javascript; charset=utf-8",
                "window.__standin_" + name + " = " + JSONObject.quote(req.path) + ";\n");
    }

    /**
     * A PNG in a colour made from the name asked for: a banner 260x50, the 5.2:1 the app plans for
     * one (63 dp high at the screen's width less 32 dp), an icon, logo or badge 48x48.
     */
    private static Object png(String name, boolean banner) throws java.io.IOException {
        int width = banner ? 260 : 48;
        int height = banner ? 50 : 48;
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
        int rgb = name.hashCode() & 0xFFFFFF;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return new StandInServer.Response(200, "image/png", out.toByteArray());
    }

    /** No recap for the year in the path. */
    private static Object yearlyRecap(StandInServer.Request req) throws Exception {
        return new JSONObject().put("data", new JSONObject()
                .put("year", Integer.parseInt(req.group(1)))
                .put("has_year_recap", false)
                .put("banner_url", "")
                .put("activity_entry", ""));
    }
}
