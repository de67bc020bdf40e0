/*
 * Stand-in server handlers for the account, VIP and settings: sign-in by phone or email code, by
 * password and by a platform (its user id), code checks and password reset, token refresh and
 * upgrade, the user's profile, devices, points, coupons and orders, the VIP products, and account
 * deletion. Accounts live in memory: a code login makes the user from the phone number or email
 * sent, a platform login from the platform's user id; a password login only signs in an account
 * that has set a password. Codes "sent" by SMS or email
 * are kept per account, as the phone would receive them (codeSentTo). Paying ends unpaid: an order
 * is created and listed, but it is never marked paid, so nobody becomes VIP here; only a test may
 * make a user VIP (vipUsers).
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class AccountHandlers {
    private AccountHandlers() {
    }

    /** Users a test has made VIP (by user id). Nothing in the server adds to it. */
    public static final Set<String> vipUsers = ConcurrentHashMap.newKeySet();

    /** One account: its id, phone ("+86 138...") or email, password and what it holds. */
    static final class Account {
        final String id;
        final String phone;
        final String email;
        /** The platform ("Wechat", "QQ", ...) of an account made by a platform sign-in, else null. */
        String platform;
        String password;
        final List<JSONObject> coupons = new ArrayList<>();
        final List<JSONObject> orders = new ArrayList<>();
        final List<JSONObject> points = new ArrayList<>();
        final List<JSONObject> devices = new ArrayList<>();
        /** What the account may still use, by the user answer's field name (QUOTA_FIELDS). */
        final Map<String, Integer> quotas = new ConcurrentHashMap<>(NEW_ACCOUNT_QUOTAS);

        Account(String id, String phone, String email) {
            this.id = id;
            this.phone = phone;
            this.email = email;
        }
    }

    /**
     * The quotas of the user answer (the *_remain fields, and the VIP's doc_download, conversation
     * and comic_translate of its user_quota) and what a new account starts with: a few free AI questions
     * (total_conversation_remain counts them with the add-on and VIP ones) and page translations; documents, downloads, comics and premium models start at none.
     */
    static final Map<String, Integer> NEW_ACCOUNT_QUOTAS = Map.ofEntries(
            Map.entry("total_doc_translate_remain", 0), Map.entry("total_doc_addition_remain", 0),
            Map.entry("free_download_times_remain", 0), Map.entry("doc_download", 0), Map.entry("conversation", 0),
            Map.entry("total_comic_translate_remain", 0), Map.entry("free_comic_translate_remain", 0),
            Map.entry("comic_translate", 0), Map.entry("total_conversation_remain", 5),
            Map.entry("total_conversation_addition_remain", 0), Map.entry("free_conversation_times_remain", 5),
            Map.entry("premium_model_translate_remain", 0), Map.entry("free_translate_remain", 20));

    private static final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private static final Map<String, String> codes = new ConcurrentHashMap<>();
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** The verify token a passed code check gave, by user id; a password reset must bring it. */
    private static final Map<String, String> verifyTokens = new ConcurrentHashMap<>();
    /** Redeem codes the coupon service knows: code -> coupon title and discount. */
    private static final Map<String, Object[]> redeemCodes = new LinkedHashMap<>();

    static {
        redeemCodes.put("NEWUSER10", new Object[]{"新用户立减券", 10});
        redeemCodes.put("VIP30", new Object[]{"会员月卡优惠券", 30});
    }

    /** Country zones: Chinese name, English name, zone. */
    private static final String[][] COUNTRIES = {
            {"中国", "China", "+86"}, {"中国香港", "Hong Kong", "+852"}, {"日本", "Japan", "+81"},
            {"美国", "United States", "+1"}, {"英国", "United Kingdom", "+44"},
    };

    /** VIP rights: type, names, descriptions (Chinese, English), and "svip" for the rights only SVIP has. */
    private static final String[][] RIGHTS = {
            {"web", "网页翻译", "Web translation", "不限次数翻译网页", "Unlimited web page translation", "vip"},
            {"doc", "文档翻译", "Documents", "每月文档翻译额度", "Monthly document quota", "vip"},
            {"ai", "AI 模型", "AI models", "使用全部 AI 翻译模型", "All AI translation models", "svip"},
    };

    /** The code last sent to this phone ("+86 13800000000") or email, as the user would read it. */
    public static String codeSentTo(String account) {
        return codes.get(account);
    }

    /** A test's own call: sets what the account (by user id) may still use of one quota. */
    public static void setQuota(String userId, String field, int value) {
        accounts.get(userId).quotas.put(field, value);
    }

    /** What the account of this user id may still use of one quota; 0 for an unknown user. */
    static int quota(String userId, String field) {
        Account a = userId == null ? null : accounts.get(userId);
        return a == null ? 0 : a.quotas.getOrDefault(field, 0);
    }

    /** Uses n of a quota if the account has that much left; false (nothing used) otherwise. */
    static boolean useQuota(String userId, String field, int n) {
        Account a = userId == null ? null : accounts.get(userId);
        if (a == null || a.quotas.getOrDefault(field, 0) < n) {
            return false;
        }
        a.quotas.merge(field, -n, Integer::sum);
        return true;
    }

    /** The points the account of this user id holds; 0 for an unknown user. */
    static int points(String userId) {
        Account a = userId == null ? null : accounts.get(userId);
        int total = 0;
        for (JSONObject p : a == null ? List.<JSONObject>of() : a.points) {
            total += p.optInt("point_effect");
        }
        return total;
    }

    /** The user id of the access token the request carries, or null. */
    static String signedInUser(StandInServer.Request req) {
        Account a = signedIn(req);
        return a == null ? null : a.id;
    }

    static void register() {
        // --- sign-in ---
        StandInServer.route("/api/v1/sms/send_code", req -> sendCode(req.param("phone_num")));
        StandInServer.route("/api/v1/email/send_code", req -> sendCode(req.param("email")));
        StandInServer.route("/api/v1/sms/login", req -> codeLogin(req.param("phone_num"), null, req.param("code")));
        StandInServer.route("/api/v1/email/login", req -> codeLogin(null, req.param("email"), req.param("code")));
        StandInServer.route("/api/v1/password/login", AccountHandlers::passwordLogin);
        StandInServer.route("/api/v1/verification_codes/verify", req -> {
            String account = req.param("email").isEmpty() ? req.param("phone_num") : req.param("email");
            if (!req.param("code").equals(codes.get(account))) {
                return error(400, "421005", "验证码错误");
            }
            Account a = find(req.param("phone_num"), req.param("email"));
            if (a == null) {
                return error(404, "404", "账号不存在");
            }
            String token = "vt-" + Long.toHexString(System.nanoTime()) + Integer.toHexString(account.hashCode());
            verifyTokens.put(a.id, token);
            return new JSONObject().put("verify_token", token);
        });
        // A reset brings the code check's verify token; a signed-in user setting a password
        // brings the current one when the account has it.
        StandInServer.route("/api/v1/password/reset", req -> {
            Account a = find(req.param("phone_num"), req.param("email"));
            if (a == null) {
                return error(404, "404", "账号不存在");
            }
            Account user = signedIn(req);
            String verifyToken = req.param("verify_token");
            if (!verifyToken.isEmpty()) {
                if (!verifyToken.equals(verifyTokens.get(a.id))) {
                    return error(400, "421006", "验证已失效，请重新获取验证码");
                }
                verifyTokens.remove(a.id);
            } else if (user != a) {
                return error(401, "401", "请先登录");
            } else if (a.password != null && !a.password.equals(req.param("old_password"))) {
                return error(400, "400", "原密码错误");
            }
            a.password = req.param("password");
            return new JSONObject();
        });
        StandInServer.route("/api/v1/password/verify", req -> {
            Account a = signedIn(req);
            if (a == null || a.password == null || !a.password.equals(req.param("password"))) {
                return error(400, "400", "密码错误");
            }
            return new JSONObject();
        });
        StandInServer.route("/api/v1/oauth/app/login", AccountHandlers::platformLogin);
        StandInServer.route("/api/v1/token/refresh", req -> {
            String id = req.param("refresh_token").replaceFirst("^rt-", "");
            Account a = req.param("refresh_token").startsWith("rt-") ? accounts.get(id) : null;
            return a == null ? error(401, "401", "登录已失效") : token(a, false);
        });
        StandInServer.route("/api/v1/token/upgrade", req -> {
            String id = req.param("token").replaceFirst("^ut-", "");
            Account a = req.param("token").startsWith("ut-") ? accounts.get(id) : null;
            return a == null ? error(401, "401", "登录已失效") : token(a, false);
        });

        // --- configs: the country zones of the phone fields, the VIP rights ---
        StandInServer.route("/contryzone\\.json", req -> {
            JSONArray cn = new JSONArray();
            JSONArray en = new JSONArray();
            for (String[] c : COUNTRIES) {
                cn.put(new JSONObject().put("name", c[0]).put("zone", c[2]));
                en.put(new JSONObject().put("name", c[1]).put("zone", c[2]));
            }
            return new JSONObject().put("cn", cn).put("en", en);
        });
        StandInServer.route("/xiaoyi_members_rights\\.json", req -> {
            JSONArray vip = new JSONArray();
            JSONArray svip = new JSONArray();
            for (String[] r : RIGHTS) {
                JSONObject right = new JSONObject().put("type", r[0]).put("icon", "").put("name_zh", r[1]).put("name_en", r[2])
                        .put("desc_zh", r[3]).put("desc_en", r[4]);
                svip.put(right);
                if (!"svip".equals(r[5])) {
                    vip.put(right);
                }
            }
            return new JSONObject().put("VIP", vip).put("SVIP", svip);
        });

        // --- the user ---
        StandInServer.route("/v1/user/([^/]+)/account/delete", req -> {
            Account a = accounts.get(req.group(1));
            String phone = a == null || a.phone == null ? "" : a.phone;
            if (a == null || !req.param("sms_code").equals(codes.get(phone))) {
                return error(400, "421005", "验证码错误");
            }
            accounts.remove(a.id);
            return new JSONObject();
        });
        StandInServer.route("/v1/user/point", req -> {
            Account a = accounts.get(req.param("user_id"));
            return new JSONObject().put("rc", 0).put("point", new JSONArray(a == null ? List.of() : a.points));
        });
        // Only the accounts made here; other users fall through to the start handlers' route.
        StandInServer.route("/v1/user/(u\\d+|[ep][0-9a-f]+)", req -> {
            Account a = accounts.get(req.group(1));
            // A points action (opening the app, sharing a page) earns 5 points, shown as its effect.
            int effect = 0;
            if (a != null && req.param("action").startsWith("POINT_")) {
                effect = 5;
                addPoints(a, req.param("action"), effect);
            }
            return userInfo(a, req.param("action"), effect);
        });
        StandInServer.route("/p/v1/user_devices", req -> {
            Account a = signedIn(req);
            return new JSONObject().put("devices", new JSONArray(a == null ? List.of() : a.devices));
        });

        // --- coupons ---
        StandInServer.route("/v1/voucher/user/query", req -> {
            Account a = accounts.get(req.query.getOrDefault("user_id", ""));
            return new JSONObject().put("data", new JSONArray(a == null ? List.of() : a.coupons));
        });
        StandInServer.route("/v1/voucher/code/receive", req -> {
            Account a = accounts.get(req.param("user_id"));
            String code = req.param("code").toUpperCase();
            Object[] known = redeemCodes.get(code);
            if (a == null || known == null) {
                return error(400, "421005", "兑换码错误");
            }
            for (JSONObject c : a.coupons) {
                if (code.equals(c.optString("code"))) {
                    return error(400, "421010", "已兑换");
                }
            }
            long now = System.currentTimeMillis() / 1000;
            a.coupons.add(new JSONObject().put("_id", "c" + (a.coupons.size() + 1)).put("title", known[0])
                    .put("description", "开通会员时抵扣").put("code", code).put("expired_at", now + 30 * 86400)
                    .put("created_at", now).put("vip_type", "vip").put("product_discount_value", known[1])
                    .put("product_duration_days", 30).put("channel", ""));
            return new JSONObject();
        });

        // --- VIP products, orders and payment (never paid) ---
        StandInServer.route("/v1/product", req -> {
            Account a = accounts.get(req.param("user_id"));
            return DocumentHandlers.addAddOnPacks(new JSONObject().put("rc", 0)
                    .put("pay", products("vip", a)).put("svip", products("svip", a)));
        });
        StandInServer.route("/v1/product/promotion/weibo_repost_info", req -> new JSONObject().put("rc", 0).put("promotion_has_started", false));
        StandInServer.route("/p/v1/vip_info", req -> new JSONObject().put("upcoming_renewals", new JSONArray()));
        StandInServer.route("/p/v1/subscription/cancel", req -> new JSONObject());
        // A points exchange's precheck: -1 for an unknown user; a VIP is told the time is added on.
        StandInServer.route("/user/redeem/precheck", req -> {
            Account a = accounts.get(req.param("user_id"));
            JSONObject result = new JSONObject().put("value", a == null ? -1 : vipUsers.contains(a.id) ? 1 : 0);
            if (a != null && vipUsers.contains(a.id)) {
                result.put("msg", "兑换的会员时长将顺延至当前会员到期后");
            }
            return new JSONObject().put("rc", 0).put("result", result);
        });
        StandInServer.route("/v1/orders/([^/]+)", req -> {
            for (Account a : accounts.values()) {
                for (JSONObject order : a.orders) {
                    if (order.getString("_id").equals(req.group(1))) {
                        return new JSONObject().put("order", order);
                    }
                }
            }
            return error(404, "404", "订单不存在");
        });
        StandInServer.route("/v1/orders", AccountHandlers::createOrder);
        StandInServer.route("/v2/pay/query", req -> {
            Account a = accounts.get(req.param("id"));
            return new JSONObject().put("rc", 0).put("result", new JSONObject()
                    .put("data", new JSONArray("1".equals(req.param("page")) && a != null ? a.orders : List.of())));
        });
    }

    private static Object sendCode(String account) throws Exception {
        if (account.isEmpty()) {
            return error(400, "400", "缺少账号");
        }
        String code = String.format("%06d", Math.abs((account + System.nanoTime()).hashCode()) % 1000000);
        codes.put(account, code);
        return new JSONObject().put("verify_id", "v-" + Integer.toHexString(account.hashCode()));
    }

    private static Object codeLogin(String phone, String email, String code) throws Exception {
        String account = phone != null ? phone : email;
        if (code.isEmpty() || !code.equals(codes.get(account))) {
            return error(400, "421005", "验证码错误");
        }
        return token(accountFor(phone, email));
    }

    private static Object passwordLogin(StandInServer.Request req) throws Exception {
        Account a = find(req.param("phone_num"), req.param("email"));
        if (a == null) {
            return error(404, "404", "账号不存在");
        }
        if (a.password == null) {
            return error(400, "400", "该账号未设置密码，请使用验证码登录");
        }
        if (!a.password.equals(req.param("password"))) {
            return error(400, "400", "密码错误");
        }
        return token(a);
    }

    /**
     * A platform sign-in: the account bound to the platform's user id, made on its first sign-in.
     * The platform's token is not checked here (no platform server to ask), only that one came.
     */
    private static Object platformLogin(StandInServer.Request req) throws Exception {
        String platform = req.param("platform");
        String uid = req.param("uid");
        if (platform.isEmpty() || uid.isEmpty() || req.param("access_token").isEmpty()) {
            return error(400, "400", "授权失败");
        }
        Account a = accounts.computeIfAbsent("p" + Integer.toHexString((platform + ":" + uid).hashCode()), k -> {
            Account made = new Account(k, null, null);
            made.platform = platform;
            addPoints(made, "POINT_REGISTRATION", 20);
            return made;
        });
        return new JSONObject().put("need_verify", false).put("oauth_token", "").put("token", token(a));
    }

    /** The account of this phone ("+86 138...", or the bare number) or email, or null. */
    private static Account find(String phone, String email) {
        if (!email.isEmpty()) {
            return accounts.get("e" + Integer.toHexString(email.toLowerCase().hashCode()));
        }
        return phone.isEmpty() ? null : findByPhone(phone);
    }

    /**
     * The account of this phone or email, made on first use (with its registration points); its id
     * is built from the digits or the email.
     */
    private static Account accountFor(String phone, String email) {
        String id = phone != null ? "u" + phone.replaceAll("\\D", "") : "e" + Integer.toHexString(email.toLowerCase().hashCode());
        return accounts.computeIfAbsent(id, k -> {
            Account a = new Account(k, phone, email);
            addPoints(a, "POINT_REGISTRATION", 20);
            return a;
        });
    }

    private static void addPoints(Account a, String action, int points) {
        try {
            a.points.add(0, new JSONObject().put("action", action).put("point_effect", String.valueOf(points))
                    .put("created_at", String.valueOf(System.currentTimeMillis() / 1000)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Account findByPhone(String phone) {
        String digits = phone.replaceAll("\\D", "");
        for (Account a : accounts.values()) {
            if (a.phone != null && a.phone.replaceAll("\\D", "").endsWith(digits)) {
                return a;
            }
        }
        return null;
    }

    private static JSONObject token(Account a) throws Exception {
        return token(a, true);
    }

    /** A new access token for the account; a sign-in (not a refresh) also lists the device. */
    private static JSONObject token(Account a, boolean signIn) throws Exception {
        String access = "at-" + a.id + "-" + System.nanoTime();
        tokens.put(access, a.id);
        if (signIn) {
            a.devices.add(new JSONObject().put("os_type", "android").put("device_name", "Android").put("ip", "127.0.0.1")
                    .put("login_time", System.currentTimeMillis() / 1000));
        }
        return new JSONObject().put("access_token", access).put("expires_at", Integer.MAX_VALUE)
                .put("refresh_token", "rt-" + a.id).put("user_id", a.id);
    }

    /** The account whose access token the request carries ("Authorization: Bearer ..."). */
    private static Account signedIn(StandInServer.Request req) {
        List<String> auth = req.headers.get("Authorization");
        String bearer = auth == null || auth.isEmpty() ? "" : auth.get(0).replaceFirst("^Bearer ", "");
        String id = tokens.get(bearer);
        return id == null ? null : accounts.get(id);
    }

    private static Object userInfo(Account a, String action, int pointEffect) throws Exception {
        if (a == null) {
            return error(404, "404", "user not found");
        }
        boolean vip = vipUsers.contains(a.id);
        long expire = System.currentTimeMillis() / 1000 + (vip ? 30 * 86400 : 0);
        String name = a.phone != null ? a.phone.substring(Math.max(0, a.phone.length() - 11))
                : a.email != null ? a.email : a.platform + "用户";
        int total = points(a.id);
        JSONObject user = new JSONObject().put("username", name).put("point", String.valueOf(total)).put("avatar_url", "")
                .put("has_password", a.password != null).put("email", a.email == null ? "" : a.email).put("token", "ut-" + a.id)
                .put("vip_type", vip ? "vip" : "").put("vip_take_effect", vip ? 0 : 1).put("svip_take_effect", 1)
                .put("created_at", System.currentTimeMillis() / 1000).put("continuous_reading_count", signInDays(a))
                .put("biz", new JSONObject().put("xy_vip_expire", expire).put("xy_svip_expire", 0).put("is_xy_auto_renewal", false)
                        .put("phone_num", a.phone == null ? "" : a.phone).put("platform_name", a.platform == null ? "" : a.platform));
        for (Map.Entry<String, Integer> q : a.quotas.entrySet()) {
            if (q.getKey().endsWith("_remain")) {
                user.put(q.getKey(), q.getValue());
            }
        }
        // The comic quota's parts add up to its total: the VIP part (up to the total), the rest free.
        int comicVip = Math.min(a.quotas.get("comic_translate"), a.quotas.get("total_comic_translate_remain"));
        user.put("free_comic_translate_remain", a.quotas.get("total_comic_translate_remain") - comicVip);
        user.put("user_quota", new JSONObject().put("update_time", System.currentTimeMillis() / 1000)
                .put("doc_download", new JSONObject().put("remain", a.quotas.get("doc_download")))
                .put("conversation", new JSONObject().put("remain", a.quotas.get("conversation")))
                .put("comic_translate", new JSONObject().put("quota", comicVip)));
        return new JSONObject().put("rc", "0").put("user", user)
                .put("point", new JSONObject().put("point_effect", pointEffect).put("action", action).put("total_point", String.valueOf(total)));
    }

    /** The reading streak: consecutive days, up to today, on which the user signed in. */
    private static int signInDays(Account a) {
        Set<Long> days = ConcurrentHashMap.newKeySet();
        for (JSONObject d : a.devices) {
            days.add(d.optLong("login_time") / 86400);
        }
        int streak = 0;
        for (long day = System.currentTimeMillis() / 1000 / 86400; days.contains(day); day--) {
            streak++;
        }
        return streak;
    }

    /**
     * A small price list; svip products (type "4") cost more than vip ones (type "2"). A user's
     * coupon for the product's tier and duration takes its discount off the price.
     */
    private static JSONArray products(String type, Account a) throws Exception {
        JSONArray list = new JSONArray();
        String[][] rows = "svip".equals(type)
                ? new String[][]{{"21", "超级会员月卡", "45", "30"}, {"22", "超级会员年卡", "398", "365"}}
                : new String[][]{{"11", "会员月卡", "25", "30"}, {"12", "会员季卡", "68", "90"}, {"13", "会员年卡", "218", "365"}};
        for (String[] r : rows) {
            list.put(new JSONObject().put("id", r[0]).put("name", r[1]).put("price", r[2]).put("original_price", r[2])
                    .put("first_price", r[2]).put("duration", r[3]).put("first_duration", Integer.parseInt(r[3]))
                    .put("type", "svip".equals(type) ? "4" : "2").put("auto", false).put("hot", false).put("is_special_price", false));
            for (JSONObject c : a == null ? List.<JSONObject>of() : a.coupons) {
                if (type.equals(c.getString("vip_type")) && r[3].equals(String.valueOf(c.getInt("product_duration_days")))) {
                    String price = String.valueOf(Math.max(0, Integer.parseInt(r[2]) - c.getInt("product_discount_value")));
                    list.getJSONObject(list.length() - 1).put("price", price).put("first_price", price)
                            .put("isCoupon", true).put("discount_label", c.getString("title"));
                }
            }
        }
        return list;
    }

    /**
     * A recharge order (or a points exchange, which sends no pay_channel): the order is recorded for
     * the user with the product's name and price, and the answer carries an order for the cashier,
     * which never completes the payment here (the order stays at status "1", unpaid). A points
     * exchange takes the product's points when the balance covers them; VIP itself is only ever
     * set by a test (vipUsers).
     */
    private static Object createOrder(StandInServer.Request req) throws Exception {
        return createOrder(req, req.param("product_id"));
    }

    /** The same order for a product named by the route ({ver}/product/{id}/pay of the document handlers). */
    static Object createOrder(StandInServer.Request req, String productId) throws Exception {
        Account a = accounts.get(req.param("user_id"));
        if (a == null) {
            return new JSONObject().put("rc", -1).put("message", "请先登录");
        }
        if (req.param("pay_channel").isEmpty()) {
            // A points exchange: a month of VIP costs 1000 points.
            if (points(a.id) < POINTS_PER_EXCHANGE) {
                return new JSONObject().put("rc", -1).put("is_xy_vip", vipUsers.contains(a.id)).put("message", "积分不足");
            }
            addPoints(a, "POINT_EXCHANGE", -POINTS_PER_EXCHANGE);
            return new JSONObject().put("rc", 0).put("is_xy_vip", vipUsers.contains(a.id));
        }
        JSONObject product = null;
        for (JSONArray list : new JSONArray[]{products("vip", a), products("svip", a)}) {
            for (int i = 0; i < list.length(); i++) {
                if (list.getJSONObject(i).getString("id").equals(productId)) {
                    product = list.getJSONObject(i);
                }
            }
        }
        if (product == null) {
            return new JSONObject().put("rc", -1).put("message", "no product " + productId);
        }
        String orderId = "o" + (a.orders.size() + 1) + "-" + a.id;
        a.orders.add(0, new JSONObject().put("_id", orderId).put("status", "1").put("order_name", product.getString("name"))
                .put("amount", product.getString("price")).put("create_time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date())));
        // The sign=SIGN in this order string is not a merchant-key signature, which a real Alipay
        // order string must carry.
        JSONObject pay = new JSONObject().put("order_id", orderId).put("order_info", "out_trade_no=" + orderId + "&total_amount="
                + product.getString("price") + "&sign=SIGN").put("sign", "unsigned");
        return new JSONObject().put("rc", 0).put("alipay", pay).put("weixinpay", new JSONObject().put("order_id", orderId));
    }

    /** What a points exchange of a month of VIP costs. */
    private static final int POINTS_PER_EXCHANGE = 1000;

    private static StandInServer.Response error(int status, String code, String message) throws Exception {
        return StandInServer.Response.status(status, new JSONObject().put("error_code", code).put("message", message));
    }
}
