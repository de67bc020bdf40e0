/*
 * Sharing helpers that collect share content and pass it to SharePopup or to the Xhs share SDK.
 * requestShare posts user, device, URL, browser and language fields to the share endpoint. On
 * success it opens a card with the returned title, description, link and icon. On a failure, or a
 * share_type of "2", it falls back to shareWebScreenshot when a WebView was given; that method
 * captures the page after a short delay and shares the image through shareText. shareLink passes
 * no WebView, so it never falls back to a screenshot. requestShare and shareWebScreenshot cast the
 * Context to Activity, so they need an Activity context.
 */
package com.evvabex.activity.utils;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.WebView;

import com.evvabex.activity.R;
import com.evvabex.activity.interpreter.util.SdkUtil;
import com.umeng.analytics.MobclickAgent;
import com.xingin.xhssharesdk.callback.XhsShareCallback;
import com.xingin.xhssharesdk.callback.XhsShareRegisterCallback;
import com.xingin.xhssharesdk.core.XhsShareSdk;
import com.xingin.xhssharesdk.model.config.XhsShareGlobalConfig;
import com.xingin.xhssharesdk.model.sharedata.XhsImageInfo;
import com.xingin.xhssharesdk.model.sharedata.XhsImageResourceBean;
import com.xingin.xhssharesdk.model.sharedata.XhsNote;

import app.core.AppInitializer;

import app.network.ApiClient3;

import app.network.ApiUrls;

import app.network.JsonUtils;

import popup.SharePopup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ShareUtils {
	public static void shareLink(Context context, String url, String browserId) {
		requestShare(context, url, browserId, null);
	}

	/**
	 * Registers with the Xhs SDK on every call, using the application context, its external cache
	 * directory and this app's FileProvider authority. The note is built and sent only after
	 * registration succeeds. The note carries one image from imageFile plus title and content. The
	 * share callback is set after shareNote is called, and only the success path clears it.
	 */
	public static void shareImageToXhs(final Context context, final File imageFile, final String title, final String
			content) {
		XhsShareSdk.registerApp(AppInitializer.getContext(), "YOUR_XHS_APP_KEY",
				new XhsShareGlobalConfig()
						.setClearCacheWhenShareComplete(false)
						.setCacheDirPath(AppInitializer.getContext().getExternalCacheDir().getPath())
						.setFileProviderAuthority("com.evvabex.activity.fileprovider")
				, new XhsShareRegisterCallback() {

					@Override
					public void onSuccess() {

						List<XhsImageResourceBean> beans = new ArrayList<>();
						beans.add(new XhsImageResourceBean(imageFile));
						XhsImageInfo imageInfo = new XhsImageInfo(beans);

						XhsNote xhsNote = new XhsNote();
						xhsNote.setTitle(title);
						xhsNote.setContent(content);
						xhsNote.setImageInfo(imageInfo);

						XhsShareSdk.shareNote(context, xhsNote);

						XhsShareSdk.setShareCallback(new XhsShareCallback() {
							@Override
							public void onError(String noteId, int errorCode, String errorMsg, Throwable error) {
								// These two error codes show no toast; every other code shows the
								// failure toast.
								if (errorCode != -10000013 && errorCode != -10000014) {
									ToastUtils.showLongToast(context, "\u5206\u4eab\u5931\u8d25");
								}
							}

							@Override
							public void onSuccess(String noteId) {
								XhsShareSdk.setShareCallback(null);
							}
						});
					}

					@Override
					public void onError(int resultCode, String errorMsg, Exception error) {
						ToastUtils.showLongToast(context, "\u5206\u4eab\u5931\u8d25");
					}
				});
	}


	/**
	 * 分享网页截图
	 */
	private static void shareWebScreenshot(Context context, WebView webView) {
		// The Activity is checked before the toast and again inside the delayed task, because it
		// may finish during the 100 ms wait. new Handler() binds to the calling thread's Looper,
		// so this must run on a thread that has one, such as the main thread.
		if (context == null || ((Activity) context).isFinishing()) return;
		ToastUtils.showLongToast(context, "\u6b63\u5728\u622a\u56fe\uff0c\u8bf7\u7a0d\u7b49");
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				String path = ScreenUtils.captureWebView((Activity) context, webView);
				if (context == null || ((Activity) context).isFinishing()) return;
				// A null or empty capture path means the capture failed, so a toast is shown
				// instead. On success the image path is shared with the current user id and a
				// share_web_image analytics event is logged.
				if (TextUtils.isEmpty(path)) {
					ToastUtils.showLongToast(context, "\u622a\u56fe\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
					return;
				}
				ShareUtils.shareText(context, context.getString(R.string.share_webtranslation), path, UserManager
						.getInstance().getUserId());
				MobclickAgent.onEvent(context, "share_web_image");
			}
		}, 100);
	}


	/**
	 * 请求分享卡片内容
	 */
	public static void requestShare(Context context, String srcUrl, String browserId, final WebView webView) {
		// The toast appears before the request. All body fields are put inside one try, so a
		// JSONException stops the later fields and the request is still sent with the fields
		// already set.
		ToastUtils.showLongToast(context, "\u751f\u6210\u5206\u4eab\u4e2d...");
		String url = UrlManager.Companion.getInstance().getShareUrl();
		JSONObject body = new JSONObject();
		try {
			body.put("user_id", UserManager.getInstance().getUserId());
			body.put("device_id", SdkUtil.getDeviceId(context));
			body.put("url", srcUrl);
			body.put("browser_id", browserId);
			body.put("lang", KeyboardUtils2.getLanguage(context));
			body.put("os_type", "android");
		} catch (JSONException e) {
		}
		ApiClient3.postDefault(url, body, new ApiClient3.ResultCallback() {
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				try {
					// Skips the popup if the Activity finished while the request ran. A missing
					// share object throws a JSONException that is only printed, so no card
					// appears.
					if (((Activity) context).isFinishing()) return;
					JSONObject shareObj = response.getJSONObject("share");
					String title = JsonUtils.optString(shareObj, "title");
					String description = JsonUtils.optString(shareObj, "description");
					String shareUrl = JsonUtils.optString(shareObj, "share_url");
					String userId = UserManager.getInstance().getUserId();
					String iconUrl = JsonUtils.optString(shareObj, "icon_url");
					ShareUtils.shareCardWithIcon(context, title, description, shareUrl, userId, iconUrl);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure2() {
				super.onFailure2();
				// A failed request falls back to a screenshot share only when a WebView was
				// passed; without one a toast is shown.
				if (webView != null) {
					shareWebScreenshot(context, webView);
				} else {
					ToastUtils.showLongToast(context, "\u751f\u6210\u5206\u4eab\u94fe\u63a5\u5931\u8d25");
				}
			}

			@Override
			public void onErrorWithBody(String message, JSONObject jsonObject) {
				super.onError(message);
				String type = JsonUtils.optString(jsonObject, "share_type");
				// share_type "2" takes the same fallback as a failure, "1" shows the server's
				// message field as a toast, and any other value shows nothing.
				if (TextUtils.equals("2", type)) {
					if (webView != null) {
						shareWebScreenshot(context, webView);
					} else {
						ToastUtils.showLongToast(context, "\u751f\u6210\u5206\u4eab\u94fe\u63a5\u5931\u8d25");
					}
				} else if (TextUtils.equals("1", type)) {
					ToastUtils.showLongToast(context, JsonUtils.optString(jsonObject, "message"));
				}
			}
		});
	}


	/**
	 * 分享截图，无图片时按纯文本分享
	 */
	public static void shareText(Context context, String shareTitle, String shareImage, String userId) {
		SharePopup sharePopup = new SharePopup(context);
		// Mode 1 is used when there is no image and mode 0 when there is one; the image path is
		// passed in both cases.
		if (TextUtils.isEmpty(shareImage)) {
			sharePopup.show("", shareTitle, shareImage, "", 1, userId, "");
		} else {
			sharePopup.show("", shareTitle, shareImage, "", 0, userId, "");
		}
	}


	public static void shareUrlMessage(Context context, String source, String urlSuffix) {
		// A null or empty source shares nothing. urlSuffix is appended as is after encoding. The
		// user id comes from resolveUserId(context) here, whereas the other paths use getUserId.
		if (!TextUtils.isEmpty(source)) {
			// The "TEXT" placeholder in dictUrl is replaced with the URL-encoded source.
			String url = ApiUrls.dictUrl.replace("TEXT", Uri.encode(source)) + urlSuffix;
			String userId = UserManager.getInstance().resolveUserId(context);
			shareCard(context, source, "", url, userId);
		}
	}

	public static void shareCard(Context context, String title, String summary, String url, String userId) {
		SharePopup sharePopup = new SharePopup(context);
		// Shows mode 3 with no image and no icon. shareCardWithIcon makes the same call with
		// iconUrl as the last argument.
		sharePopup.show(title, summary, "", url, 3, userId, "");
	}


	public static void shareCardWithIcon(Context context, String title, String summary, String url, String userId,
										 String iconUrl) {
		SharePopup sharePopup = new SharePopup(context);
		sharePopup.show(title, summary, "", url, 3, userId, iconUrl);
	}
}
