/*
 * Issues user-related backend calls and copies their results into the shared UserManager state.
 * postUserAction sends an action report carrying device and app details. loadUserInfoWithOptions
 * parses the JSON reply into a fresh UserInfo and stores it. It then triggers loadVipProducts and
 * either fetches glossaries or clears the text AI model, depending on VIP status. loadVipProducts
 * picks a discounted product according to the A/B group held in AppInitializer and records it,
 * along with an auto-renewing product, in UserManager. refreshPoints reuses the same action call
 * to update only the point fields of the current user.
 */
package app.network;

import android.content.Context;
import android.text.TextUtils;

import app.core.AppInitializer;

import com.evvabex.activity.interpreter.util.SdkUtil;
import com.evvabex.activity.model.UserInfo;
import com.evvabex.activity.model.VIPProduct;
import com.evvabex.activity.utils.AgentLogger;
import com.evvabex.activity.utils.DataTrackingUtil;
import com.evvabex.activity.utils.GlossaryManager;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.AppSession;
import com.evvabex.activity.utils.UrlManager;
import com.evvabex.activity.utils.UserManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.message.PushAgent;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User info loader: fetches VIP products, points, and basic user info, updating
 * {@link UserManager} and the VIP product cache.
 */
public abstract class UserLoader {
    /** Loads VIP product list and writes the current user VIP product to {@link UserManager}. */
    public static void loadVipProducts(
            final String userId,
            final VipProductCallback callback) {
        // The product request is made only for non-VIP users in a non-empty A/B group other than
        // "reserve". Everyone else has the VIP product cleared at once, and the callback is never
        // called.
        if (!UserManager.getInstance().isVip()
                && !TextUtils.isEmpty(AppInitializer.abGroup)
                && !TextUtils.equals(AppInitializer.abGroup, "reserve")) {
            JSONObject params = new JSONObject();
            // A JSONException is ignored, so the request is still sent with whichever fields were
            // added before it.
            try {
                params.put("user_id", userId);
                params.put("os_type", "android");
                params.put("version", KeyboardUtils2.getAppVersion());
                params.put("device_id", SdkUtil.getDeviceId(AppInitializer.getContext()));
            } catch (JSONException ignored) {
            }
            // On this path UserManager and the callback are written only inside onSuccess, so if
            // it is never invoked the previously stored product stays.
            ApiClient3.postDefault(UrlManager.Companion.getInstance().getVipProductUrl(), params, new ApiClient3.ResultCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        // Both keys are required. A missing key throws and is swallowed by the
                        // catch below, and an empty value returns early; either way no product is
                        // stored and the callback is not invoked.
                        String payJson = response.getString("pay");
                        String svipJson = response.getString("svip");
                        if (TextUtils.isEmpty(payJson) || TextUtils.isEmpty(svipJson)) {
                            return;
                        }
                        Gson gson = new Gson();
                        Type type = new TypeToken<List<VIPProduct>>() {
                        }.getType();
                        List payProducts = (List) gson.fromJson(payJson, type);
                        List svipProducts = (List) new Gson().fromJson(svipJson, new TypeToken<List<VIPProduct>>() {
                        }.getType());
                        VIPProduct vipProduct;
                        VIPProduct selectedProduct = null;
                        // Group "expirement_svip" searches the svip list, and "expirement_vip" or
                        // "stay_vip" searches the pay list. Each takes the first product with
                        // isIs_special_price true and getFirst_price equal to "1". For example, a
                        // pay list of [not special, special with first price "1"] selects the
                        // second product. Any other group keeps null.
                        if (TextUtils.equals(AppInitializer.abGroup, "expirement_svip")) {
                            Iterator svipIterator = svipProducts.iterator();
                            while (true) {
                                if (!svipIterator.hasNext()) {
                                    break;
                                }
                                vipProduct = (VIPProduct) svipIterator.next();
                                if (vipProduct.isIs_special_price() && TextUtils.equals(vipProduct.getFirst_price(), "1")) {
                                    selectedProduct = vipProduct;
                                    break;
                                }
                            }
                        } else if (TextUtils.equals(AppInitializer.abGroup, "expirement_vip")
                                        || TextUtils.equals(AppInitializer.abGroup, "stay_vip")
                            ) {
                            Iterator payIterator = payProducts.iterator();
                            while (true) {
                                if (!payIterator.hasNext()) {
                                    selectedProduct = null;
                                    break;
                                }
                                vipProduct = (VIPProduct) payIterator.next();
                                if (vipProduct.isIs_special_price()
                                                && TextUtils.equals(vipProduct.getFirst_price(), "1")
                                    ) {
                                    selectedProduct = vipProduct;
                                    break;
                                }
                            }
                        }
                        // Stored even when null, so a load that finds no match clears any earlier
                        // product; the callback also receives null in that case.
                        UserManager.getInstance().setVipProduct(selectedProduct);
                        VipProductCallback vipProductCallback = callback;
                        if (vipProductCallback != null) {
                            vipProductCallback.onVipProduct(selectedProduct);
                        }
                        // A separate pass over the pay list that runs whatever the group is. The
                        // first auto-renewing product without a special price becomes the previous
                        // product; if none exists, the method returns and the old previous product
                        // is kept.
                        Iterator autoIterator = payProducts.iterator();
                        while (true) {
                            if (autoIterator.hasNext()) {
                                vipProduct = (VIPProduct) autoIterator.next();
                            } else {
                                return;
                            }
                            if (vipProduct.isAuto() && !vipProduct.isIs_special_price()) {
                                break;
                            }
                        }
                        UserManager.getInstance().setPreviousVipProduct(vipProduct);
                    } catch (Exception ignored) {
                    }
                }
            });
            return;
        }
        UserManager.getInstance().setVipProduct(null);
    }

    /** Loads VIP products for the currently logged-in user. */
    public static void loadVipProductsForCurrentUser(VipProductCallback callback) {
        // The user id is resolved through UserManager from the application context rather than
        // being passed in.
        loadVipProducts(UserManager.getInstance().resolveUserId(AppInitializer.getContext()), callback);
    }

    /**
     * Sends a user action to the backend and returns the response body.
     *
     * @param context  used to read the device ID and app version
     * @param userId   the logged-in user ID
     * @param action   the action type, e.g. {@code "POINT_SHARE_PAGE"}
     * @param sync     value sent as the {@code sync} flag
     */
    public static String postUserAction(Context context, String userId,
            String action, boolean sync) {
        // Any exception while filling params is only printed, and the request still goes out with
        // the fields set so far.
        JSONObject params = new JSONObject();
        try {
            params.put("user_id", userId);
            params.put("device_id", SdkUtil.getDeviceId(context));
            params.put("os_type", "android");
            // reg_id is the push agent's registration id for this install.
            params.put("reg_id", PushAgent.getInstance(AppInitializer.getContext()).getRegistrationId());
            params.put("version", KeyboardUtils2.getVersionName(context));
            params.put("action", action);
            params.put("sync", sync);
            if (TextUtils.equals(action, "POINT_OPEN_APP")) {
                // Only the app-open action sends a time zone, using the default zone's short,
                // non-daylight display name.
                params.put("time_zone", TimeZone.getDefault().getDisplayName(false, 0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Callers in this class treat an empty result as a failed request and otherwise parse it
        // as JSON.
        return ApiClient.getInstance().postJsonSync(UrlManager.Companion.getInstance().getUserInfoUrl(userId), params);
    }

    /** Loads user info and updates {@link UserManager}. Returns the user object on success. */
    public static UserInfo loadUserInfo(final Context context,
            final String userId,
            final String action,
            final boolean sync) {
        return loadUserInfoWithOptions(context, userId, action, sync, false);
    }

    /** Loads user info with an optional login tracking flag. Returns the user object on success. */
    public static UserInfo loadUserInfoWithOptions(Context context, String userId,
            String action, boolean sync, boolean isLoginFlow) {
        // A fresh object is filled and later passed whole to UserManager, so any field not set
        // below keeps UserInfo's default rather than the previously stored value.
        UserInfo userInfo = new UserInfo();
        String response = postUserAction(context, userId, action, sync);
        String failTag;
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject responseJson = new JSONObject(response);
                // getString throws when rc is absent, and the outer catch turns that into a null
                // result. Any rc other than "0" is logged, and during login it is also tracked.
                if (TextUtils.equals(responseJson.getString("rc"), "0")) {
                    JSONObject userJson = responseJson.getJSONObject("user");
                    userInfo.setId(userId);
                    userInfo.setName(JsonUtils.optString(userJson, "username"));
                    userInfo.setCloud_num(JsonUtils.optString(userJson, "point"));
                    userInfo.setAvatar(JsonUtils.optString(userJson, "avatar_url"));
                    userInfo.setHas_password(JsonUtils.optBoolean(userJson, "has_password"));
                    userInfo.setEmail(JsonUtils.optString(userJson, "email"));
                    userInfo.setToken(JsonUtils.optString(userJson, "token"));
                    // The token is handed to ApiClient before the remaining required fields are
                    // read. If a later read throws, the method returns null, but this call has
                    // already happened and UserManager keeps its old user info.
                    ApiClient.setUserId(userInfo.getToken());
                    JSONObject bizJson = userJson.getJSONObject("biz");
                    String vipType = userJson.getString("vip_type");
                    // getInt throws if either flag is missing, which ends the load with null. A
                    // value of 0 in either flag makes the user VIP below.
                    int vipTakeEffect = userJson.getInt("vip_take_effect");
                    int svipTakeEffect = userJson.getInt("svip_take_effect");
                    boolean isVip = vipTakeEffect == 0 || svipTakeEffect == 0;//是否会员
                    DateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
                    if (vipTakeEffect != 1) {
                        // The expiry is read in seconds, truncated to a whole number, then
                        // converted to milliseconds: 1700000000.7 becomes 1700000000000, formatted
                        // as yyyy.MM.dd in the default time zone. This step is skipped when the
                        // flag equals 1.
                        long vipExpire = (long) (new Double(bizJson.getDouble("xy_vip_expire")).longValue() * 1000);
                        userInfo.setXy_vip_expire(vipExpire);
                        userInfo.setVip_time(dateFormat.format(new Date(vipExpire)));
                    }
                    if (svipTakeEffect != 1) {
                        long svipExpire = (long) (new Double(bizJson.getDouble("xy_svip_expire")).longValue() * 1000);
                        userInfo.setXy_svip_expire(svipExpire);
                        userInfo.setSvip_time(dateFormat.format(new Date(svipExpire)));
                    }
                    userInfo.setVIP(isVip);
                    userInfo.setVip_type(vipType);
                    // Best-effort quota block: the first missing field throws, which skips every
                    // later setter in the block but keeps the ones already applied.
                    try {
                        userInfo.setTotal_doc_translate_remain(userJson.getLong("total_doc_translate_remain"));
                        userInfo.setTotal_doc_addition_remain(userJson.getLong("total_doc_addition_remain"));
                        JSONObject quotaJson = userJson.getJSONObject("user_quota");
                        userInfo.setVip_doc_download_remain(quotaJson.getJSONObject("doc_download").getLong("remain"));
                        userInfo.setVip_conversation_remain(quotaJson.getJSONObject("conversation").getInt("remain"));
                        userInfo.setUser_quota_update_time(quotaJson.getLong("update_time"));
                        userInfo.setComicTranslate(userJson.getInt("total_comic_translate_remain"));
                        JSONObject comicJson = quotaJson.getJSONObject("comic_translate");
                        userInfo.setComicTranslateVip(comicJson.getInt("quota"));
                        userInfo.setComicTranslateFree(userJson.getInt("free_comic_translate_remain"));
                        userInfo.setQuota_update_time(quotaJson.getLong("update_time"));
                    } catch (Exception ignored) {
                    }
                    // These three reads sit outside the quota block, so they still run when that
                    // block stops early.
                    userInfo.setTotal_conversation_remain(JsonUtils.optInt(userJson, "total_conversation_remain"));
                    userInfo.setTotal_conversation_addition_remain(JsonUtils.optInt(userJson, "total_conversation_addition_remain"));
                    userInfo.setFree_conversation_times_remain(JsonUtils.optInt(userJson, "free_conversation_times_remain"));

                    userInfo.setVip_take_effect(vipTakeEffect);
                    userInfo.setSvip_take_effect(svipTakeEffect);
                    // Unlike the quota fields, these biz fields and the top-level point object are
                    // required. A missing one throws, and the load returns null without storing
                    // the user.
                    userInfo.setAutoRenewal(bizJson.getBoolean("is_xy_auto_renewal"));
                    userInfo.setCreated_at(userJson.getLong("created_at"));
                    userInfo.setPhone_num(bizJson.getString("phone_num"));
                    userInfo.setPlatform_name(bizJson.getString("platform_name"));
                    JSONObject pointJson = responseJson.getJSONObject("point");
                    userInfo.setPoint_effect(JsonUtils.optInt(pointJson, "point_effect"));
                    userInfo.setAction(JsonUtils.optString(pointJson, "action"));
                    // Replaces the stored user with this new object. The VIP product load and the
                    // glossary or model update run only after this point.
                    UserManager.getInstance().setUserInfo(userInfo);
                    AgentLogger.logUser("info.load ok", "id=" + userId + " vip_type=" + vipType + " vip_effect=" + vipTakeEffect + " svip_effect=" + svipTakeEffect + " action=" + action);
                    loadVipProducts(userId, null);
                    // VIP users get their glossaries fetched; for non-VIP users the text AI model
                    // is reset to null.
                    if (isVip) {
                        GlossaryManager.Companion.getInstance().fetchUserGlossaries(userId);
                    } else {
                        AppSession.Companion.getInstance().setTextAiModel(null);
                    }
                } else {
                    if (isLoginFlow) {
                        DataTrackingUtil.trackEvent("user_login_error", "result", response);
                    }
                    AgentLogger.logUser("info.load fail", "id=" + userId + " rc!=0 isLogin=" + isLoginFlow + " result=" + response);
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                failTag = "info.load fail";
                AgentLogger.logUser(failTag, "id=" + userId + " ex=" + e.getMessage());
                return null;
            }
            // Reached only after a successful parse with rc "0".
            return userInfo;
        }
        // An empty response is tracked only during login but is always logged before null is
        // returned.
        if (isLoginFlow) {
            DataTrackingUtil.trackEvent("user_login_error", "result", "request error");
        }
        failTag = "info.load fail";
        AgentLogger.logUser(failTag, "id=" + userId + " emptyResponse isLogin=" + isLoginFlow);
        return null;
    }

    /** Returns true if the response reports a non-zero point total; false otherwise or on failure. */
    public static boolean refreshSharePoints(Context context) {
        // Thin wrapper that reports the share-page action.
        return refreshPoints(context, "POINT_SHARE_PAGE");
    }

    /** Returns true if the response reports a non-zero point total; false otherwise or on failure. */
    public static boolean refreshPoints(Context context, String action) {
        try {
            // Works on the object already held by UserManager. Any exception, such as a missing rc
            // or point key, is printed and gives false.
            UserInfo userInfo = UserManager.getInstance().getUserInfo();
            String response = postUserAction(context, userInfo.getId(), action, false);
            if (!TextUtils.isEmpty(response)) {
                JSONObject json = new JSONObject(response);
                if (TextUtils.equals(json.getString("rc"), "0")) {
                    JSONObject pointJson = json.getJSONObject("point");
                    // point_effect is written to the shared object before the total is checked, so
                    // it changes even when the method returns false.
                    userInfo.setPoint_effect(JsonUtils.optInt(pointJson, "point_effect"));
                    String totalPoint = JsonUtils.optString(pointJson, "total_point");
                    // An empty or "0" total leaves cloud_num untouched and returns false. A total
                    // such as "120" is stored as the new cloud_num and returns true.
                    if (!TextUtils.isEmpty(totalPoint) && !TextUtils.equals(totalPoint, "0")) {
                        userInfo.setCloud_num(totalPoint);
                        UserManager.getInstance().setUserInfo(userInfo);
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Callback through which the loaded VIP product is returned. */
    public interface VipProductCallback {
        /**
         * Receives null when no product matched the user's A/B group.
         */
        void onVipProduct(VIPProduct vipProduct);
    }
}
