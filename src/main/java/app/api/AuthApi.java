/*
 * Builds the requests for the authentication service. These cover sending SMS or email codes,
 * logging in by SMS, email, password or OAuth, verifying codes and passwords, resetting passwords,
 * reading server time, and getting refresh, device and upgrade token calls. Each coroutine method
 * builds a string map and appends a path to the auth base URL from UrlManager. It hands both to
 * the shared ApiClient2 with a Gson type token that names the expected reply type. The three token
 * methods instead build raw OkHttp calls with a JSON body and caller-supplied headers, and return
 * them without running them, so the caller chooses to execute or enqueue.
 */
package app.api;

import com.evvabex.activity.model.AccessToken;
import com.evvabex.activity.model.AuthLoginModel;
import com.evvabex.activity.utils.UrlManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import app.network.ApiClient;
import app.network.ApiClient2;
import app.network.Result;

import kotlin.coroutines.Continuation;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.MapsKt;

import kotlin.TuplesKt;
import kotlin.Unit;

public final class AuthApi {

   /**
    * Phone numbers go out as a plus sign, the country code, a space and the number, so countryCode
    * "1" and phone "5550100" give "+1 5550100". A null type falls back to "login" and null captcha
    * fields become empty strings, so every key is always sent. The reply is read as a
    * string-to-string map.
    */
   public final Object sendSmsCode(String phone, String countryCode, String captchaId, String validate, String type, Continuation<? super Result> continuation) {
      Map<String, String> payload = MapsKt.mapOf(
         TuplesKt.to("phone_num", "+" + countryCode + " " + phone),
         TuplesKt.to("app_name", "xiaoyi"),
         TuplesKt.to("os_type", "android"),
         TuplesKt.to("type", type != null ? type : "login"),
         TuplesKt.to("captcha_id", captchaId != null ? captchaId : ""),
         TuplesKt.to("validate", validate != null ? validate : "")
      );
      return ApiClient2.Companion.getInstance().post(UrlManager.Companion.getInstance().getAuthBaseUrl() + "api/v1/sms/send_code", payload, new SmsCodeType().getType(), continuation);
   }

   
   /**
    * Exchanges an SMS code for an AccessToken, using the same "+code number" phone format as
    * sendSmsCode. A null verify_id is sent as an empty string.
    */
   public final Object loginBySms(String phone, String code, String country_code, String verify_id, Continuation<? super Result> continuation) {
      Map<String, String> map = MapsKt.mapOf(
         TuplesKt.to("phone_num", "+" + country_code + " " + phone),
         TuplesKt.to("code", code + ""),
         TuplesKt.to("verify_id", verify_id != null ? verify_id : "")
      );
      return ApiClient2.Companion.getInstance().post(UrlManager.Companion.getInstance().getAuthBaseUrl() + "api/v1/sms/login", map, new SmsLoginType().getType(), continuation);
   }

   
   /**
    * Sends either email or phone_num, never both: a null or empty email switches to the prefixed
    * phone form. The password and captcha values are always added through String.valueOf.
    * LinkedHashMap keeps the keys in insertion order, and the reply is an AccessToken.
    */
   public final Object loginByPassword(String email, String phoneNumber, String countryCode, String password, String captchaId, String validate, Continuation<? super Result> continuation) {
      LinkedHashMap linkedHashMap = new LinkedHashMap();
      if (email == null || email.length() == 0) {
         linkedHashMap.put("phone_num", "+" + countryCode + " " + phoneNumber);
      } else {
         linkedHashMap.put("email", email);
      }
      linkedHashMap.put("password", String.valueOf(password));
      linkedHashMap.put("captcha_id", String.valueOf(captchaId));
      linkedHashMap.put("validate", String.valueOf(validate));
      return ApiClient2.Companion.getInstance().post(UrlManager.Companion.getInstance().getAuthBaseUrl() + "api/v1/password/login", linkedHashMap, new PasswordLoginType().getType(), continuation);
   }

   
   /**
    * Unlike the login calls, the phone is sent as given, without the country-code prefix, when no
    * email is present. verify_token is added only when non-empty, and a null password is sent as
    * an empty string. The reply carries no payload.
    */
   public final Object resetPassword(String phone, String email, String password, String verifyId, String verifyToken, String oldPassword, Continuation<? super Result> continuation) {
      LinkedHashMap linkedHashMap = new LinkedHashMap();
      if (email == null || email.length() == 0) {
         linkedHashMap.put("phone_num", phone + "");
      } else {
         linkedHashMap.put("email", email);
      }
      linkedHashMap.put("app_name", "xiaoyi");
      linkedHashMap.put("os_type", "android");
      linkedHashMap.put("verify_id", String.valueOf(verifyId));
      linkedHashMap.put("password", password != null ? password : "");
      if (verifyToken != null && verifyToken.length() != 0) {
         linkedHashMap.put("verify_token", verifyToken);
      }
      // A signed-in user's current password, when the password screen asked for it.
      if (oldPassword != null && oldPassword.length() != 0) {
         linkedHashMap.put("old_password", oldPassword);
      }
      return ApiClient2.Companion.getInstance().post(UrlManager.Companion.getInstance().getAuthBaseUrl() + "api/v1/password/reset", linkedHashMap, new ResetPasswordType().getType(), continuation);
   }

   
   /**
    * Picks the identifier the same way as loginByPassword. Null verifyId, type and code are each
    * sent as empty strings, so the body always has all six keys. The reply is a string map.
    */
   public final Object verifyCode(String phone, String countryCode, String email, String code, String type, String verifyId, Continuation<? super Result> continuation) {
      LinkedHashMap linkedHashMap = new LinkedHashMap();
      if (email == null || email.length() == 0) {
         linkedHashMap.put("phone_num", "+" + countryCode + " " + phone);
      } else {
         linkedHashMap.put("email", email);
      }
      linkedHashMap.put("app_name", "xiaoyi");
      linkedHashMap.put("os_type", "android");
      linkedHashMap.put("verify_id", verifyId != null ? verifyId : "");
      linkedHashMap.put("type", type != null ? type : "");
      linkedHashMap.put("code", code != null ? code : "");
      return ApiClient2.Companion.getInstance().post(UrlManager.Companion.getInstance().getAuthBaseUrl() + "api/v1/verification_codes/verify", linkedHashMap, new VerifyCodeType().getType(), continuation);
   }

   
   /**
    * The body holds only the password, and the reply has no payload, so the outcome comes through
    * the Result alone.
    */
   public final Object verifyPassword(String password, Continuation<? super Result> continuation) {
      LinkedHashMap linkedHashMap = new LinkedHashMap();
      linkedHashMap.put("password", "" + password);
      return ApiClient2.Companion.getInstance().post(UrlManager.Companion.getInstance().getAuthBaseUrl() + "api/v1/password/verify", linkedHashMap, new VerifyPasswordType().getType(), continuation);
   }

   
   /**
    * Email counterpart of sendSmsCode with the same defaults: type falls back to "login" and null
    * captcha fields are sent as empty strings.
    */
   public final Object sendEmailCode(String email, String captchaId, String validate, String type, Continuation<? super Result> continuation) {
      Map<String, String> map = MapsKt.mapOf(TuplesKt.to("email", email + ""), TuplesKt.to("app_name", "xiaoyi"), TuplesKt.to("os_type", "android"), TuplesKt.to("type", type != null ? type : "login"), TuplesKt.to("captcha_id", captchaId != null ? captchaId : ""), TuplesKt.to("validate", validate != null ? validate : ""));
      return ApiClient2.Companion.getInstance().post(UrlManager.Companion.getInstance().getAuthBaseUrl() + "api/v1/email/send_code", map, new EmailCodeType().getType(), continuation);
   }

   /**
    * Exchanges an emailed code for an AccessToken. verify_id and captcha_id are sent empty when
    * null.
    */
   public final Object loginByEmail(String email, String code, String verifyId, String captchaId, Continuation<? super Result> continuation) {
      Map<String, String> map = MapsKt.mapOf(
         TuplesKt.to("email", email + ""),
         TuplesKt.to("code", code + ""),
         TuplesKt.to("verify_id", verifyId != null ? verifyId : ""),
         TuplesKt.to("captcha_id", captchaId != null ? captchaId : "")
      );
      return ApiClient2.Companion.getInstance().post(UrlManager.Companion.getInstance().getAuthBaseUrl() + "api/v1/email/login", map, new EmailLoginType().getType(), continuation);
   }

   /**
    * Replies with an AuthLoginModel rather than the AccessToken that the other logins return.
    * Every field other than the token becomes an empty string when null.
    */
   public final Object oauthLogin(String accessToken, String platform, String uid, String deviceName, String clientId, Continuation<? super Result> continuation) {
      Map<String, String> map = MapsKt.mapOf(TuplesKt.to("access_token", accessToken + ""), TuplesKt.to("platform", platform != null ? platform : ""), TuplesKt.to("uid", uid != null ? uid : ""), TuplesKt.to("device_name", deviceName != null ? deviceName : ""), TuplesKt.to("client_id", clientId != null ? clientId : ""));
      return ApiClient2.Companion.getInstance().post(UrlManager.Companion.getInstance().getAuthBaseUrl() + "api/v1/oauth/app/login", map, new OauthLoginType().getType(), continuation);
   }

   /**
    * Sends the device clock in milliseconds as "local" through a GET and reads the reply as a
    * string map.
    */
   public final Object getServerTime(Continuation<? super Result> continuation) {
      Map<String, String> map = MapsKt.mapOf(TuplesKt.to("local", System.currentTimeMillis() + ""));
      return ApiClient2.Companion.getInstance().get(UrlManager.Companion.getInstance().getAuthBaseUrl() + "api/v1/time", map, new ServerTimeType().getType(), continuation);
   }

   /**
    * Builds, but does not run, a POST with body {"refresh_token": ...}. Each map entry becomes a
    * request header, and a null map adds none. Returns null when ApiClient2 has no OkHttp client.
    */
   public final Call refreshTokenCall(String refreshToken, Map<String, String> map) throws JSONException {
      MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
      JSONObject json = new JSONObject();
      json.put("refresh_token", refreshToken);
      Request.Builder builder = new Request.Builder();
      if (map != null) {
         Set<Map.Entry<String, String>> entrySet = map.entrySet();
         for (Map.Entry<String, String> entry : entrySet) {
            String key = entry.getKey();
            String value = entry.getValue();
            builder.addHeader(key, value);
         }
      }
      RequestBody body = RequestBody.create(mediaType, json.toString());
      Request request = builder.url(UrlManager.Companion.getInstance().getAuthBaseUrl() + "api/v1/token/refresh").post(body).build();
      OkHttpClient client = ApiClient2.Companion.getInstance().getOkHttpClient();
      OkHttpClient.Builder clientBuilder;
      // newBuilder().build() makes a new client that inherits the shared client's settings, such
      // as interceptors and timeouts.
      OkHttpClient newClient = (client == null || (clientBuilder = client.newBuilder()) == null) ? null : clientBuilder.build();
      if (newClient == null) {
         return null;
      } else {
         return newClient.newCall(request);
      }
   }


   /**
    * Same shape as refreshTokenCall, but the body is the empty JSON object "{}", so the headers
    * carry all the request data.
    */
   public final Call deviceTokenCall(Map<String, String> map) {
      MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
      JSONObject json = new JSONObject();
      Request.Builder builder = new Request.Builder();
      if (map != null) {
         Set<Map.Entry<String, String>> entrySet = map.entrySet();
         for (Map.Entry<String, String> entry : entrySet) {
            String key = entry.getKey();
            String value = entry.getValue();
            builder.addHeader(key, value);
         }
      }
      RequestBody body = RequestBody.create(mediaType, json.toString());
      Request request = builder.url(UrlManager.Companion.getInstance().getAuthBaseUrl() + "api/v1/token/device").post(body).build();
      OkHttpClient client = ApiClient2.Companion.getInstance().getOkHttpClient();
      OkHttpClient.Builder clientBuilder;
      OkHttpClient newClient = (client == null || (clientBuilder = client.newBuilder()) == null) ? null : clientBuilder.build();
      if (newClient == null) {
         return null;
      } else {
         return newClient.newCall(request);
      }
   }

   /**
    * Goes through ApiClient rather than ApiClient2 and passes 10000 as the timeout argument.
    * Unlike the other two token methods it never returns null: checkNotNull throws if ApiClient
    * gives back no call.
    */
   public final Call upgradeTokenCall(String token, Map<String, String> map) throws JSONException {
      MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
      JSONObject json = new JSONObject();
      json.put("token", token);
      Request.Builder builder = new Request.Builder();
      if (map != null) {
         Set<Map.Entry<String, String>> entrySet = map.entrySet();
         for (Map.Entry<String, String> entry : entrySet) {
            String key = entry.getKey();
            String value = entry.getValue();
            builder.addHeader(key, value);
         }
      }
      RequestBody body = RequestBody.create(mediaType, json.toString());
      Call call = ApiClient.getInstance().postBuilderWithTimeout(builder, UrlManager.Companion.getInstance().getAuthBaseUrl() + "api/v1/token/upgrade", body, 10000L);
      Intrinsics.checkNotNull(call);
      return call;
   }
}
