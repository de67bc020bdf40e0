/*
 * Exposes native callbacks to the page's JavaScript in a translation WebView. Page scripts call
 * the annotated methods, which answer directly from the injected suppliers or pass work to the
 * host through the injected callbacks. Calls arrive on the WebView's JavaScript bridge thread, so
 * every host callback and UI action is reposted to the WebView through runOnWebView. sendPost runs
 * a network round trip on a new thread and adds model, style and glossary names to the page's
 * request. It hands the reply back by loading a javascript: URL that calls the page function named
 * in the request. The Activity and WebView are held weakly, and calls that need one do nothing
 * once it is gone.
 */
package app.webbridge;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.interpreter.interpreter.EvvaBex;
import com.evvabex.activity.interpreter.util.SdkUtil;
import com.evvabex.activity.model.Glossary;
import com.evvabex.activity.model.UserInfo;
import com.evvabex.activity.utils.AgentLogger;
import com.evvabex.activity.utils.AppSession;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.DataTrackingUtil;
import com.evvabex.activity.utils.GlossaryManager;
import com.evvabex.activity.utils.LanguageManager;
import com.evvabex.activity.utils.Logger;
import com.evvabex.activity.utils.ToastUtils;
import com.evvabex.activity.utils.UserManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import app.network.ApiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TranslateJsBridge {

	public static final int BLOCK_SIZE = 8;

	public static final Companion Companion = new Companion(null);

	/**
	 * Application context used for device id, locale, clipboard and toasts, so these keep working
	 * without a live Activity.
	 */
	private final Context appContext;
	/**
	 * Null when the constructor got a non-Activity context; closeView is then a no-op.
	 */
	private final WeakReference<Activity> activityRef;
	private final WeakReference<WebView> webViewRef;
	/**
	 * Suppliers are read on every call, so the page and outgoing requests always see the current
	 * value rather than one captured at construction.
	 */
	private final Function0<String> algorithmModeSupplier;
	private final Function0<String> pageUrlSupplier;
	private final Function0<String> themeIdSupplier;
	/**
	 * Fixed at construction and sent only as read_vehicle_type in the page-auth tracking event.
	 */
	private final String readVehicleType;
	private final Function0<String> styleSupplier;
	private final Function0<String> transTypeSupplier;
	private final Function0<String> zhTransSupplier;
	/**
	 * These host callbacks are only ever invoked through runOnWebView, so they run on the UI
	 * thread and are dropped if the WebView has been collected.
	 */
	private final Function1<? super Integer, Unit> progressListener;
	private final Function0<Unit> translateFinishCallback;
	private final Function0<Unit> loadingGoneCallback;
	private final Function1<? super String, Unit> vipDialogCallback;
	private final Function0<Unit> premiumDialogCallback;

	public TranslateJsBridge(Context context, WebView webView, Function0<String> algorithmModeSupplier, Function0<String> pageUrlSupplier, Function0<String> themeIdSupplier, String readVehicleType, Function0<String> styleSupplier, Function0<String> transTypeSupplier, Function0<String> zhTransSupplier, Function1<? super Integer, Unit> onProgressChanged, Function0<Unit> onTranslateFinish, Function0<Unit> onLoadingGone, Function1<? super String, Unit> onOpeningVIPDialogRequested, Function0<Unit> onOpeningPremiumDialogRequested) {
		super();
		Activity activity;
		this.algorithmModeSupplier = algorithmModeSupplier;
		this.pageUrlSupplier = pageUrlSupplier;
		this.themeIdSupplier = themeIdSupplier;
		this.readVehicleType = readVehicleType;
		this.styleSupplier = styleSupplier;
		this.transTypeSupplier = transTypeSupplier;
		this.zhTransSupplier = zhTransSupplier;
		this.progressListener = onProgressChanged;
		this.translateFinishCallback = onTranslateFinish;
		this.loadingGoneCallback = onLoadingGone;
		this.vipDialogCallback = onOpeningVIPDialogRequested;
		this.premiumDialogCallback = onOpeningPremiumDialogRequested;

		this.appContext = context.getApplicationContext();
		if (context instanceof Activity) {
			activity = (Activity) context;
		} else {
			activity = null;
		}

		this.activityRef = activity != null ? new WeakReference(activity) : null;
		// Weak references let the Activity and WebView be collected while the page still holds
		// this bridge; every use re-reads the reference and skips the work when it is empty.
		this.webViewRef = new WeakReference(webView);
	}

	@JavascriptInterface
	public final void TranslateFinish() {
		runOnWebView(() -> invokeTranslateFinish(this));
	}

	@JavascriptInterface
	public final void WebContentLanguage(String language) {
		Logger.d("TranslateJsBridge WebContentLanguage=" + language);
	}

	@JavascriptInterface
	public final void addGlossary(String word) {
	}

	@JavascriptInterface
	public final void addNotebook(String note) {
	}

	@JavascriptInterface
	public final void appLog(String message) {
		// Null or empty messages produce no log entry.
		if (message != null && message.length() != 0) {
			Logger.i("jsLog", message);
		}
	}

	@JavascriptInterface
	public final void cancelLoading() {
		runOnWebView(() -> runLoadingGone(this));
	}

	/**
	 * percent is forwarded unchanged, with no clamping to 0–100.
	 */
	@JavascriptInterface
	public final void changeProgress(int percent) {
		runOnWebView(() -> notifyProgress(this, percent));
	}

	@JavascriptInterface
	public final void checkWebChat(String chatData) {
	}

	@JavascriptInterface
	public final void closeView() {
		Activity activity;
		WeakReference<Activity> weakReference = this.activityRef;
		// Finishing is moved onto the Activity's UI thread; without a live Activity the request is
		// ignored.
		if (weakReference != null && (activity = weakReference.get()) != null) {
			activity.runOnUiThread(() -> finishActivity(activity));
		}
	}

	/**
	 * Same behavior as copyText, including skipping null or empty text.
	 */
	@JavascriptInterface
	public final void copySentence(String text) {
		copyText(text);
	}

	@JavascriptInterface
	public final void copyText(String text) {
		if (text != null && text.length() != 0) {
			runOnWebView(() -> copyToClipboard(this, text));
		}
	}

	@JavascriptInterface
	public final void editTranslation(String original, String edited) {
	}

	@JavascriptInterface
	public final void extractGlossaryByAI(String text) {
	}

	/**
	 * Runs the supplier on the JavaScript bridge thread rather than the UI thread, so it must be
	 * callable from there.
	 */
	@JavascriptInterface
	public final String getAlgorithmMode() {
		return this.algorithmModeSupplier.invoke();
	}

	@JavascriptInterface
	public final void getCurrentWord(String word) {
	}

	@JavascriptInterface
	public final String getUserAgent() {
		return "{\"ostype\":\"android\"}";
	}

	@JavascriptInterface
	public final String getUserData() {
		Locale locale = this.appContext.getResources().getConfiguration().locale;
		// Built by concatenation: a missing UserInfo prints name and avatar as the text null, e.g.
		// "username":"null". The language comes from the application configuration's locale.
		StringBuilder builder = new StringBuilder().append("{\"device_id\": \"").append(SdkUtil.getDeviceId(this.appContext)).append("\",\"lang\": \"").append(locale.getLanguage()).append("\",\"trans_type\": \"").append(this.transTypeSupplier.invoke()).append("\",\"user\": {\"username\":\"");
		UserInfo userInfo = UserManager.getInstance().getUserInfo();
		builder.append(userInfo != null ? userInfo.getName() : null).append("\", \"avatar_url\":\"");
		UserInfo avatarInfo = UserManager.getInstance().getUserInfo();
		return builder.append(avatarInfo != null ? avatarInfo.getAvatar() : null).append("\",\"_id\":\"").append(UserManager.getInstance().getUserId()).append("\",\"ostype\":\"android\"}}").toString();
	}

	@JavascriptInterface
	public final int getVersionCode() {
		return KeyboardUtils2.getVersionCode(this.appContext);
	}

	@JavascriptInterface
	public final String getZhTransType() {
		String transType = this.zhTransSupplier.invoke();
		// Only the literal zh2auto is rewritten; if the web language code is en the page gets
		// zh2en, while any other value is returned unchanged.
		if (Intrinsics.areEqual(transType, "zh2auto")) {
			transType = "zh2" + LanguageManager.Companion.getInstance().getWebLanguage2().getLanguage_code();
		}
		return transType;
	}

	@JavascriptInterface
	public final void hideTranslateButton(int visible) {
	}

	@JavascriptInterface
	public final void isSupportLineDrawing() {
	}

	@JavascriptInterface
	public final void loadJS(String script) {
		// Empty scripts are skipped; otherwise the string is passed to loadUrl unchanged on the UI
		// thread.
		if (script != null && script.length() != 0) {
			loadJavascript(script);
		}
	}

	@JavascriptInterface
	public final void loadLocalHtml(String html) {
	}

	@JavascriptInterface
	public final void onJsResponseHandler(String response) {
	}

	@JavascriptInterface
	public final void openReader() {
	}

	@JavascriptInterface
	public final void searchText(String query) {
	}

	@JavascriptInterface
	public final void selTranslate(String text) {
	}

	@JavascriptInterface
	public final void selTranslateV2(String text) {
	}

	@JavascriptInterface
	public final void sendPageID(String pageId) {
	}

	@JavascriptInterface
	public final void sendPost(String url, String body, String method, String key) {
		// Returns at once; each call starts its own thread, and the reply reaches the page later
		// through the function named by method.
		new Thread(() -> requestTranslation(body, this, url, key, method)).start();
	}

	@JavascriptInterface
	public final void sendQuoteSentenceWebChat(String message) {
	}

	@JavascriptInterface
	public final void sendTranslationFeedback(String feedback) {
	}

	@JavascriptInterface
	public final void sendWebChatStatus(String status) {
	}

	@JavascriptInterface
	public final void sendWebContentChange(String data) {
	}

	@JavascriptInterface
	public final void showAcademic() {
	}

	@JavascriptInterface
	public final void showEditSuccess(String original, String edited) {
	}

	@JavascriptInterface
	public final void showErrorFeedbackDialog(String title, String subtitle) {
		AgentLogger.log("reader error feedback", "title=" + title + " tips=" + subtitle);
	}

	@JavascriptInterface
	public final void showLoginDialog(String data) {
		WeakReference<Activity> weakReference = this.activityRef;
		Activity activity = weakReference != null ? weakReference.get() : null;
		String userId = UserManager.getInstance().getUserId();
		// An empty user id is logged as EMPTY; nothing else is done here.
		if (userId.length() == 0) {
			userId = "EMPTY";
		}
		AgentLogger.log("reader blocked login", "user_id=" + userId + " text=" + data);
	}

	/**
	 * Same as the one-argument overload, but the log line also records sourceBranch as code.
	 */
	@JavascriptInterface
	public final void showLoginDialog(String data, String sourceBranch) {
		String userId = UserManager.getInstance().getUserId();
		if (userId.length() == 0) {
			userId = "EMPTY";
		}
		AgentLogger.log("reader blocked login", "code=" + sourceBranch + " user_id=" + userId + " text=" + data);
	}

	@JavascriptInterface
	public final void showOpeningPremiumDialog() {
		// Logs on the bridge thread first, then asks the host on the UI thread to open the premium
		// dialog.
		AgentLogger.log("reader blocked premium", (String) null);
		runOnWebView(() -> showPremiumDialog(this));
	}

	@JavascriptInterface
	public final void showOpeningVIPDialog(String data) {
		AgentLogger.log("reader blocked vip", "text=" + data);
		// data goes to the host callback unchanged.
		runOnWebView(() -> showVipDialog(this, data));
	}

	@JavascriptInterface
	public final void showSpendCMoney(String originalWords, String detail) {
	}

	@JavascriptInterface
	public final void showToast(String text) {
		if (text != null && text.length() != 0) {
			runOnWebView(() -> showToastMessage(this, text));
		}
	}

	@JavascriptInterface
	public final void toOfficeAccountPage(String url) {
	}

	@JavascriptInterface
	public final void trackEvent(String value) {
		String paramsJson;
		String eventKey;
		// Expects e.g. {"action":"tap","params":{"id":1}}, giving trackEventObject("tap",
		// {"id":1}); {"action":"tap"} gives trackSimpleEvent("tap"). Malformed JSON, or params
		// that are not an object, end in the empty catch and nothing is tracked.
		if (value != null && value.length() != 0) {
			try {
				paramsJson = new JSONObject(value).optString("params");
				eventKey = new JSONObject(value).optString("action");
				if (paramsJson.length() == 0) {
					DataTrackingUtil.trackSimpleEvent(eventKey);
					return;
				}
				DataTrackingUtil.trackEventObject(eventKey, new JSONObject(paramsJson));
			} catch (Exception unused) {
			}
		}
	}

	@JavascriptInterface
	public final void translateImage(String base64) {
	}

	private final WebView getWebView() {
		// Null once the WebView has been collected, so callers must check.
		return (WebView) this.webViewRef.get();
	}

	/**
	 * Posts block to the WebView's message queue so it runs on the UI thread; if the WebView is
	 * gone the block is silently dropped.
	 */
	private final void runOnWebView(Function0<Unit> block) {
		WebView webView = getWebView();
		if (webView != null) {
			webView.post(() -> invokeOnUi(block));
		}
	}

	/**
	 * Used from the sendPost worker thread, so the load is posted to run on the UI thread.
	 */
	private final void loadJavascript(String script) {
		WebView webView = getWebView();
		if (webView != null) {
			webView.post(() -> loadUrlTracked(webView, script));
		}
	}

	private static final void invokeOnUi(Function0<Unit> block) {
		block.invoke();
	}

	private static final void loadUrlTracked(WebView webView, String url) {
		Tracker.loadUrl(webView, url);
	}

	/**
	 * Runs on the sendPost worker thread. Any exception, including a null body (new JSONObject("")
	 * throws), ends in the catch with only a log line, and the page then gets neither a reply nor
	 * a retry.
	 */
	private static final void requestTranslation(String body, TranslateJsBridge self, String url, String key, String method) {
		try {
			JSONObject requestJson = new JSONObject(body == null ? "" : body);
			String model = self.algorithmModeSupplier.invoke();
			// The model goes into the body only for auth requests, which also emit the page-auth
			// tracking event from this thread.
			if (url != null && StringsKt.contains(url, "page/auth", false)) {
				requestJson.put("model", model);
				self.trackPageAuth(model);
			}
			String style = self.styleSupplier.invoke();
			// Null or blank styles are left out of the body. Translator requests with a style also
			// record a prompt event, posted to the UI thread.
			if (style != null && !StringsKt.isBlank(style)) {
				requestJson.put("style", style);
				if (url != null && StringsKt.contains(url, "page/translator", false)) {
					self.runOnWebView(() -> trackTranslateWithPrompt(self, style));
				}
			}
			GlossaryManager.Companion glossaryCompanion = GlossaryManager.Companion;
			Glossary commonGlossary = AppSession.getInstance().getSelectedWebGlossary();
			String commonName;
			if (commonGlossary != null) {
				commonName = commonGlossary.getNameRequest();
			} else {
				commonName = null;
			}
			Glossary customGlossary = AppSession.getInstance().getSelectedTextGlossary();
			String customName;
			if (customGlossary != null) {
				customName = customGlossary.getNameRequest();
			} else {
				customName = null;
			}
			// dict_name is always sent: {} when no glossary is selected, or e.g.
			// {"common_dict":["A"],"custom_dict":["B"]} when both are. The common entry comes from
			// the selected web glossary and the custom entry from the selected text glossary.
			JSONObject dictJson = new JSONObject();
			if (commonName != null) {
				JSONArray array = new JSONArray();
				array.put(commonName);
				dictJson.put("common_dict", array);
			}
			if (customName != null) {
				JSONArray array = new JSONArray();
				array.put(customName);
				dictJson.put("custom_dict", array);
			}
			requestJson.put("dict_name", dictJson);
			// The EMPTY fallback only labels log lines; the request body does not carry the user
			// id.
			String userId = UserManager.getInstance().getUserId();
			if (userId.length() == 0) {
				userId = "EMPTY";
			}
			// Blocking post on this worker thread; a null or empty reply takes the retry path
			// below instead of a callback.
			String response = ApiClient.getInstance().post("token API_TOKEN_PLACEHOLDER", url, requestJson);
			if (response != null && response.length() != 0) {
				JSONObject resp = new JSONObject(response);
				// A missing rc defaults to "", so absent rc or "0" count as success and e.g. "5"
				// as failure.
				String rcKey = resp.optString("rc", "");
				// a non-empty rc other than "0" marks a failed request
				boolean rcFailed = rcKey.length() > 0 && !Intrinsics.areEqual(rcKey, "0");

				if (url != null && StringsKt.contains(url, "page/auth", false)) {
					// Quotas are stored only when the premium key exists; getInt then also
					// requires free_translate_remain and point_remain, and if either is missing
					// the JSONException skips the page callback.
					if (resp.has("premium_model_translate_remain")) {
						EvvaBex.getInstance().setPremiumModelTranslateRemain(resp.getInt("premium_model_translate_remain"));
						EvvaBex.getInstance().setFreeTranslateRemain(resp.getInt("free_translate_remain"));
						EvvaBex.getInstance().setPointRemain(resp.getInt("point_remain"));
						AgentLogger.log("reader auth ok", "user_id=" + userId + " premium=" + resp.optInt("premium_model_translate_remain") + " free=" + resp.optInt("free_translate_remain") + " point=" + resp.optInt("point_remain"));
					} else {
						AgentLogger.log("reader auth fail", "user_id=" + userId + " rc=" + rcKey + " error_code=" + resp.optString("error_code", "") + " resp=" + response);
					}
				} else if (url != null && StringsKt.contains(url, "page/translator", false) && rcFailed) {
					AgentLogger.log("reader translate fail", "user_id=" + userId + " rc=" + rcKey + " error_code=" + resp.optString("error_code", "") + " resp=" + response);
				}
				// The request's key is echoed in the reply, e.g. method onResp and key k1 give
				// javascript:onResp({..."key":"k1"}).
				resp.put("key", key);
				self.loadJavascript("javascript:" + method + "(" + resp + ")");
				return;
			}

			// empty response: let the page retry the request
			self.loadJavascript("javascript:sendPosts(" + JSONObject.quote(String.valueOf(url)) + "," + JSONObject.quote(String.valueOf(body)) + "," + JSONObject.quote(String.valueOf(method)) + "," + JSONObject.quote(String.valueOf(key)) + ")");
			// The sendPosts call above wraps each argument in JSONObject.quote so it forms a
			// JavaScript string literal, and a null argument arrives as "null". The retry is then
			// recorded with the WebView's current URL, or null when it is gone.
			JSONObject retryProps = new JSONObject();
			WebView webView = self.getWebView();
			retryProps.put("url", webView != null ? webView.getUrl() : null);
			retryProps.put("user_id", UserManager.getInstance().getUserId());
			DataTrackingUtil.trackEventObject("web_translate_retry", retryProps);
			AgentLogger.log("reader send retry", "empty resp url=" + url);
		} catch (Exception e) {
			AgentLogger.log("reader send fail", "url=" + url + " ex=" + e.getMessage());
		}
	}


	/**
	 * Called on the sendPost worker for auth requests. The URL falls back from pageUrlSupplier to
	 * the WebView's URL and then to "", and a null or blank theme id becomes none. Failures are
	 * only logged, so the request itself still goes out.
	 */
	private void trackPageAuth(String thirdModel) {
		try {
			JSONObject trackProps = new JSONObject();
			String pageUrl = (String) this.pageUrlSupplier.invoke();

			if (pageUrl == null || StringsKt.isBlank(pageUrl)) {
				WebView webView = getWebView();
				pageUrl = webView != null ? webView.getUrl() : null;
			}
			if (pageUrl == null) pageUrl = "";
			trackProps.put("url", pageUrl);

			String themeId = (String) this.themeIdSupplier.invoke();
			themeId = (themeId != null && !StringsKt.isBlank(themeId)) ? themeId : "none";
			trackProps.put("theme_id", themeId);

			trackProps.put("model", thirdModel);
			trackProps.put("read_vehicle_type", this.readVehicleType);
			DataTrackingUtil.trackEventObject("web_translation_page_auth", trackProps);

		} catch (Exception e) {
			Logger.d("TranslateJsBridge", "trackPageAuth err=" + e.getMessage());
		}
	}




	/**
	 * Boxes percent for the Function1 listener; reached only through runOnWebView.
	 */
	private static final Unit notifyProgress(TranslateJsBridge self, int percent) {
		self.progressListener.invoke(Integer.valueOf(percent));
		return Unit.INSTANCE;
	}

	/**
	 * Runs on the UI thread. dict_name lists the selected web glossary first and the common web
	 * dict second, skipping absent ones, e.g. ["Sel","Common"] or []. It uses getName1, whereas
	 * the request body uses getNameRequest.
	 */
	private static final Unit trackTranslateWithPrompt(TranslateJsBridge self, String style) {
		try {
			String commonGlossaryName;
			String selectedGlossaryName;
			JSONObject trackProps = new JSONObject();
			WebView webView = self.getWebView();
			trackProps.put("url", webView != null ? webView.getUrl() : null);
			trackProps.put("user_id", UserManager.getInstance().getUserId());
			trackProps.put("prompt", style);

			Glossary glossary = AppSession.getInstance().getWebCommonDict();
			if (glossary != null) {
				commonGlossaryName = glossary.getName1();
			} else {
				commonGlossaryName = null;
			}
			Glossary currentGlossary = AppSession.getInstance().getSelectedWebGlossary();
			if (currentGlossary != null) {
				selectedGlossaryName = currentGlossary.getName1();
			} else {
				selectedGlossaryName = null;
			}
			ArrayList dictNames = new ArrayList();
			if (selectedGlossaryName != null) {
				dictNames.add(selectedGlossaryName);
			}
			if (commonGlossaryName != null) {
				dictNames.add(commonGlossaryName);
			}
			trackProps.put("dict_name", dictNames);
			DataTrackingUtil.trackEventObject("web_page_translate_with_prompt", trackProps);
			return Unit.INSTANCE;
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	private static final void finishActivity(Activity activity) {
		activity.finish();
	}

	private static final Unit invokeTranslateFinish(TranslateJsBridge self) {
		self.translateFinishCallback.invoke();
		return Unit.INSTANCE;
	}

	private static final Unit runLoadingGone(TranslateJsBridge self) {
		self.loadingGoneCallback.invoke();
		return Unit.INSTANCE;
	}

	/**
	 * Uses the application context, so copying does not depend on the Activity.
	 */
	private static final Unit copyToClipboard(TranslateJsBridge self, String text) {
		KeyboardUtils2.copyToClipboard(self.appContext, text);
		return Unit.INSTANCE;
	}

	private static final Unit showPremiumDialog(TranslateJsBridge self) {
		self.premiumDialogCallback.invoke();
		return Unit.INSTANCE;
	}

	private static final Unit showVipDialog(TranslateJsBridge self, String text) {
		self.vipDialogCallback.invoke(text);
		return Unit.INSTANCE;
	}

	/**
	 * Also uses the application context rather than the Activity.
	 */
	private static final Unit showToastMessage(TranslateJsBridge self, String text) {
		ToastUtils.showToast(self.appContext, text);
		return Unit.INSTANCE;
	}

	/**
	 * Has no members; it only backs the static Companion field.
	 */
	public static final class Companion {
		private Companion() {
		}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}
	}

	/**
	 * Each set bit in mask is 1 shifted by a parameter's position and swaps that argument for its
	 * default. Style, zhTrans and the first three arguments have no default. For example, mask 40
	 * (8|32) swaps pageUrlSupplier for NullInvoker, which makes trackPageAuth fall back to the
	 * WebView URL, and sets readVehicleType to webview. Callbacks with a default become no-ops.
	 */
	public TranslateJsBridge(Context context, WebView webView, Function0 algorithmModeSupplier, Function0 pageUrlSupplier, Function0 themeIdSupplier, String readVehicleType, Function0 styleSupplier, Function0 transTypeSupplier, Function0 zhTransSupplier, Function1 onProgressChanged, Function0 onTranslateFinish, Function0 onLoadingGone, Function1 onOpeningVIPDialogRequested, Function0 onOpeningPremiumDialogRequested, int mask, DefaultConstructorMarker marker) {
		this(context, webView, algorithmModeSupplier,
				(mask & 8) != 0 ? NullInvoker.INSTANCE : pageUrlSupplier,
				(mask & 16) != 0 ? new Function0() {
					@Override
					public final Object invoke() {
						return "none";
					}
				} : themeIdSupplier,
				(mask & 32) != 0 ? "webview" : readVehicleType,
				styleSupplier, (mask & 128) != 0 ? new Function0() {
					@Override
					public final Object invoke() {
						return LanguageManager.Companion.getInstance().getWebLanguagePair();
					}
				} : transTypeSupplier,
				zhTransSupplier, (mask & 512) != 0 ?
				new Function1() {
					@Override
					public final Object invoke(Object progress) {
						return Unit.INSTANCE;
					}
				} : onProgressChanged,
				(mask & 1024) != 0 ?
						new Function0() {
							@Override
							public final Object invoke() {
								return Unit.INSTANCE;
							}
						} : onTranslateFinish,
				(mask & 2048) != 0 ?
						new Function0() {
							@Override
							public final Object invoke() {
								return Unit.INSTANCE;
							}
						} : onLoadingGone,
				(mask & 4096) != 0 ?
						new Function1() {
							@Override
							public final Object invoke(Object text) {
								return Unit.INSTANCE;
							}
						} : onOpeningVIPDialogRequested,
				(mask & 8192) != 0 ?
						new Function0() {
							@Override
							public final Object invoke() {
								return Unit.INSTANCE;
							}
						} : onOpeningPremiumDialogRequested);
	}
}
