/*
 * Holds the signed-in user for the whole process in one eagerly created instance. User info and
 * access token are read from the preferences as Gson json once, on first use. Every setter writes
 * both memory and preferences, so later reads come from memory. The user id falls back to the
 * separately stored uuid, and isLoggedIn rests only on that id. The VIP products, codes and invite
 * entry are plain fields that are lost when the process ends.
 */
package com.evvabex.activity.utils;

import android.content.Context;
import android.text.TextUtils;

import com.evvabex.activity.model.AccessToken;
import com.evvabex.activity.model.UserInfo;
import com.evvabex.activity.model.VIPProduct;
import com.google.gson.Gson;

import app.core.AppInitializer;

/**
 * The signed-in user. The user id ("uuid"), the user info, the access token and the cached web
 * scripts are kept in the app preferences; the VIP offer and codes live for the process only.
 */
public final class UserManager {
    public static final UserManager instance = new UserManager();

    private static final String KEY_UUID = "uuid";
    private static final String KEY_USER_INFO = "user_info";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_TRANSLATE_JS = "translate_js";
    private static final String KEY_PRESMART_JS = "presmart_js";

    private final Gson gson = new Gson();
    private UserInfo userInfo;
    /**
     * Tells "not read yet" apart from "read and absent", so a missing json does not send each call
     * back to the preferences.
     */
    private boolean userInfoLoaded;
    private AccessToken accessToken;
    private boolean accessTokenLoaded;
    private VIPProduct vipProduct;
    private VIPProduct previousVipProduct;
    private String promoCode;
    private String couponCode;
    private final InviteBean inviteBean = new InviteBean();

    /** Entry of the "invite" group of the user center menu. */
    public static final class InviteBean {
        public String img;
        public String extraImg;
        public String msg;
        public String target;
        public boolean isShare;
        public String group;
        public String inviteUid;
    }

    private UserManager() {
    }

    public static UserManager getInstance() {
        return instance;
    }

    /**
     * Can be null; the user info and token methods check for that and then skip the preferences.
     */
    private static Context appContext() {
        return AppInitializer.getContext();
    }

    public synchronized UserInfo getUserInfo() {
        // With no context the loaded flag stays false, so a later call reads the preferences once
        // a context exists.
        if (!userInfoLoaded && appContext() != null) {
            String json = PreferenceHelper.get(appContext(), KEY_USER_INFO, "");
            if (!TextUtils.isEmpty(json)) {
                userInfo = gson.fromJson(json, UserInfo.class);
            }
            userInfoLoaded = true;
        }
        return userInfo;
    }

    public UserInfo getCurrentUser() {
        return getUserInfo();
    }

    /** Stores the user and, when it has an id, that id as the signed-in user id; null signs out the info. */
    public synchronized void setUserInfo(UserInfo info) {
        userInfo = info;
        // Marked loaded even without a context, so this value wins over whatever the preferences
        // hold.
        userInfoLoaded = true;
        if (appContext() == null) {
            return;
        }
        if (info == null) {
            // Removing the info leaves the uuid key in place; logout clears that separately.
            PreferenceHelper.remove(appContext(), KEY_USER_INFO);
        } else {
            PreferenceHelper.put(appContext(), KEY_USER_INFO, gson.toJson(info));
            // A user with an empty id keeps whatever uuid was stored before.
            if (!TextUtils.isEmpty(info.getId())) {
                PreferenceHelper.put(appContext(), KEY_UUID, info.getId());
            }
        }
    }

    public String getUserId() {
        return getUserId(appContext());
    }

    /** The id of the loaded user, else the stored user id, else "". */
    public String getUserId(Context context) {
        UserInfo info = getUserInfo();
        if (info != null && !TextUtils.isEmpty(info.getId())) {
            return info.getId();
        }
        // Example: with no user info but uuid "abc" stored, the result is "abc"; with neither, it
        // is "".
        if (context == null) {
            return "";
        }
        return PreferenceHelper.get(context, KEY_UUID, "");
    }

    public String resolveUserId(Context context) {
        return getUserId(context);
    }

    public String getCurrentUserId() {
        return getUserId();
    }

    public String getCurrentUserId(Context context) {
        return getUserId(context);
    }

    public String getUserKey(Context context) {
        return getUserId(context);
    }

    /** The user token the user info call returned ("" when none). */
    public String getToken() {
        UserInfo info = getUserInfo();
        // This token comes from UserInfo and is separate from the AccessToken that
        // getAuthorizationHeader uses.
        return info == null || info.getToken() == null ? "" : info.getToken();
    }

    public String getToken(Context context) {
        return getToken();
    }

    public String getUserToken(Context context) {
        return getToken();
    }

    public boolean isLoggedIn() {
        // Rests only on the id, so a stored uuid counts as logged in even with no user info or
        // access token.
        return !TextUtils.isEmpty(getUserId());
    }

    public boolean isVip() {
        UserInfo info = getUserInfo();
        return info != null && info.isVIP();
    }

    public boolean isSvip() {
        // getUserInfo is non-null here because isVip was true; TextUtils.equals also handles a
        // null vip type.
        return isVip() && TextUtils.equals(getUserInfo().getVip_type(), "svip");
    }

    /** Forgets the user: user info, access token and the stored user id. */
    public synchronized void logout() {
        // The nested calls are synchronized too. Java monitors are reentrant, so they run under
        // the lock already held.
        setUserInfo(null);
        clearAccessToken();
        if (appContext() != null) {
            // The uuid is set to "" rather than removed; getUserId treats an empty value the same
            // as a missing one.
            PreferenceHelper.put(appContext(), KEY_UUID, "");
        }
    }

    public synchronized AccessToken getAccessToken() {
        if (!accessTokenLoaded && appContext() != null) {
            String json = PreferenceHelper.get(appContext(), KEY_ACCESS_TOKEN, "");
            if (!TextUtils.isEmpty(json)) {
                accessToken = gson.fromJson(json, AccessToken.class);
            }
            accessTokenLoaded = true;
        }
        return accessToken;
    }

    public synchronized void saveAuthToken(AccessToken token) {
        accessToken = token;
        accessTokenLoaded = true;
        if (appContext() != null) {
            // A null token is written as "", which getAccessToken reads back as no token.
            PreferenceHelper.put(appContext(), KEY_ACCESS_TOKEN, token == null ? "" : gson.toJson(token));
        }
    }

    public synchronized void clearAccessToken() {
        saveAuthToken(null);
    }

    /** "Bearer &lt;access token&gt;", or "" when there is no access token. */
    public String getAuthorizationHeader() {
        AccessToken token = getAccessToken();
        if (token == null || TextUtils.isEmpty(token.getAccess_token())) {
            return "";
        }
        return "Bearer " + token.getAccess_token();
    }

    /**
     * These fields are neither synchronized nor stored, unlike the user info and token.
     */
    public VIPProduct getVipProduct() {
        return vipProduct;
    }

    public void setVipProduct(VIPProduct vipProduct) {
        this.vipProduct = vipProduct;
    }

    public VIPProduct getPreviousVipProduct() {
        return previousVipProduct;
    }

    public void setPreviousVipProduct(VIPProduct previousVipProduct) {
        this.previousVipProduct = previousVipProduct;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public void setCouponCode(String couponCode) {
        this.couponCode = couponCode;
    }

    /**
     * One shared object; callers fill and read its fields in place.
     */
    public InviteBean getInviteBean() {
        return inviteBean;
    }

    public String getTranslateJs() {
        // Stored as plain text; "" when nothing has been saved.
        return PreferenceHelper.get(appContext(), KEY_TRANSLATE_JS, "");
    }

    public void setTranslateJs(String js) {
        PreferenceHelper.put(appContext(), KEY_TRANSLATE_JS, js);
    }

    public String getPresmartJs() {
        return PreferenceHelper.get(appContext(), KEY_PRESMART_JS, "");
    }

    public void setPresmartJs(String js) {
        PreferenceHelper.put(appContext(), KEY_PRESMART_JS, js);
    }
}
