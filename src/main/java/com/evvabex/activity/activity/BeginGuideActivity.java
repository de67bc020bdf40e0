/*
 * Runs the first-launch guide as an outer ViewPager of pages: an intro page that holds a nested
 * four-item pager of muted looping videos, a scene-choice page, and a subscription page that is
 * added only when the A/B group is set and is not "reserve". Each intro video is driven by an
 * IntroVideoHolder kept in introVideos, and the inner page listener, the outer page listener and
 * the pause, resume and destroy callbacks decide which single video plays. The chosen scene is
 * written to AppInitializer.homePosition and to preferences when the user presses continue or
 * swipes onto the subscription page. The subscription page fetches an offer, shows it, and drives
 * login, an agreement popup and payment. A successful payment, the close button, or having no
 * offer all end in goToMainActivity, which finishes this activity.
 */
package com.evvabex.activity.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Shader;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.widget.Group;
import androidx.viewpager.widget.ViewPager;

import com.bytedance.applog.AppLog;
import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.interpreter.util.SdkUtil;
import com.evvabex.activity.main.MainActivity;
import com.evvabex.activity.model.VIPProduct;
import com.evvabex.activity.utils.AgentLogger;
import com.evvabex.activity.utils.Logger;
import com.evvabex.activity.utils.UrlManager;
import com.evvabex.activity.utils.PreferenceHelper;
import com.evvabex.activity.utils.StatusBarUtil;
import com.evvabex.activity.utils.DataTrackingUtil;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.ToastUtils;
import com.evvabex.activity.utils.DensityUtils;
import com.evvabex.activity.utils.UserManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.adapter.ViewPagerAdapter;
import app.core.AppInitializer;
import app.network.ApiClient3;
import app.network.ApiUrls;
import app.network.UserLoader;
import payment.PayCallback;
import payment.PaymentManager;
import popup.PayPopup;
import popup.VipRenewalPopup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Outer page order is fixed when the views are built: intro at 0, scene at scenePageIndex and, if
 * added, subscription at vipPageIndex. Both index fields stay -1 until the matching page is
 * appended, and the navigation helpers check them against pageViews before they jump.
 */
public class BeginGuideActivity extends BaseActivity {
    /**
     * The two gradient ends are used by applyGradientText to shade titles from left to right.
     * accentColor strokes the selected scene card, and borderColor strokes the unselected one.
     */
    private static final int gradientStartColor = Color.parseColor("#0F1A14");
    private static final int gradientEndColor = Color.parseColor("#14663A");
    private static final int accentColor = Color.parseColor("#00BD58");
    private static final int textDarkColor = Color.parseColor("#0F1A14");
    private static final int textGrayColor = Color.parseColor("#767A78");
    private static final int textLightGrayColor = Color.parseColor("#9B9E9C");
    private static final int borderColor = Color.parseColor("#EBEBEB");

    /**
     * guidePager is the outer pager, and pageViews holds its pages in index order; the indices
     * stored in scenePageIndex and vipPageIndex point into this list.
     */
    private ViewPager guidePager;
    private ViewPagerAdapter pagerAdapter;
    private ArrayList pageViews;
    /**
     * Created on the first pay click and set back to null once a payment sheet has been shown. If
     * it is still non-null when an offer arrives, showVipProduct starts payment at once, which is
     * how payment resumes after a login round trip.
     */
    private PayPopup payHelper;
    private Group autoRenewalGroup;


    /**
     * Holds one holder per intro item whose video resource is non-zero, in item order, so list
     * index i matches inner page i in setActiveIntroVideo.
     */
    private final ArrayList introVideos = new ArrayList();
    private VIPProduct vipProduct;
    /**
     * Set only when the pay button sends a user without an id to the login screen. onResume reads
     * it once and then clears it.
     */
    private boolean returnFromLogin;
    private View vipPage;
    /**
     * Guards onPaySuccess, because both the PayCallback and the result popup can report success
     * for the same purchase.
     */
    private boolean paySuccessHandled;
    private String abGroup;
    private View scenePage;
    private View webSceneCard;
    private View dailySceneCard;
    private ImageView webBadge;
    private ImageView dailyBadge;
    private TextView webTitle;
    private TextView webDesc;
    private TextView dailyTitle;
    private TextView dailyDesc;
    private TextView continueButton;
    private ViewPager introPager;
    private LinearLayout indicatorLayout;
    /**
     * The last selected inner intro page, so returning to outer page 0 or resuming the activity
     * restarts the right video.
     */
    private int currentIntroPage = 0;
    /**
     * 0 means the web card is selected and 1 the daily card; the web card is the default.
     */
    private int selectedScene = 0;
    private int scenePageIndex = -1;
    private int vipPageIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set on the delegate before super.onCreate so the layout is inflated in light mode from
        // the start.
        getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_begin_guide);
        StatusBarUtil.setDefaultStatusBar(this);
        getWindow().setBackgroundDrawableResource(R.color.page_bg);
        // Any exception while building the pages is logged, and the activity keeps whatever views
        // were built before the failure.
        try {
            AgentLogger.logApp("guide.create", "ab=" + AppInitializer.abGroup);
            // Stores the literal "4" under "firstLaunch" before any views are built.
            PreferenceHelper.put(this, "firstLaunch", "4");
            initView();
            AgentLogger.logAppEvent("guide.init_done");
        } catch (Exception e) {
            AgentLogger.logApp("guide.create_err", e.getMessage());
            return;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseIntroVideos();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseIntroVideos();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Videos only show on outer page 0, so playback resumes only there; on other pages the
            // videos stay paused from onPause.
            if (guidePager != null && guidePager.getCurrentItem() == 0) {
                setActiveIntroVideo(currentIntroPage);
            }
        } catch (Exception e) {
        }
        try {
            // Runs after the login screen started by the pay button returns. A user who is already
            // VIP goes straight to main. Otherwise the offer is fetched again with the new user
            // id, and because payHelper was created before login, showVipProduct will launch
            // payment as soon as that offer arrives.
            if (returnFromLogin && UserManager.getInstance().getUserInfo() != null) {
                if (UserManager.getInstance().isVip()) {
                    ToastUtils.showLongToast(AppInitializer.getContext(), getString(R.string.you_are_already_vip));
                    goToMainActivity();
                } else {
                    fetchVipProducts(UserManager.getInstance().getUserId());
                }
            }
        } catch (Exception e) {
        }
        // Cleared on every resume, including failed ones, so a later resume with no login in
        // between does not fetch again.
        returnFromLogin = false;

    }

    /**
     * The card index and the stored home position are reversed: selecting 0 (web) stores 1, and
     * selecting 1 (daily) stores 0. The value goes both into AppInitializer for the running
     * process and into preferences for later launches. The tracked scenario name follows the
     * selected card, not the stored number.
     */
    private void applySelectedScene() {
        try {
            int sceneId = selectedScene == 0 ? 1 : 0;
            AppInitializer.homePosition = sceneId;
            PreferenceHelper.put(BeginGuideActivity.this, "homePosition", sceneId);
            DataTrackingUtil.trackSetDefaultScenario(selectedScene == 0 ? "web_translation" : "general_translation");
        } catch (Exception e) {
            Logger.d("BeginGuideActivity", "applySelectedScene error: " + e.getMessage());
        }
    }

    /**
     * Builds a horizontal shader across the text's measured width, clamped at both ends. A width
     * of zero or less means the view is not laid out yet, so it returns without touching the
     * paint.
     */
    private void applyGradientText(TextView textView) {
        try {
            int textWidth = textView.getWidth();
            if (textWidth <= 0) {
                return;
            }
            LinearGradient linearGradient = new LinearGradient(0, 0, textWidth, 0, gradientStartColor, gradientEndColor, Shader.TileMode.CLAMP);
            textView.getPaint().setShader(linearGradient);
            textView.invalidate();
        } catch (Exception e) {
            Logger.d("BeginGuideActivity", "applyGradientText error: " + e.getMessage());
        }
    }

    /**
     * The width is zero until layout, so the gradient is tried twice: on the first layout change,
     * after which the listener removes itself, and in a posted runnable. Whichever runs once the
     * view has a real width applies the shader; an earlier try returns early, and a repeat only
     * reapplies the same shader.
     */
    private void applyGradientToTextView(TextView textView) {
        if (textView == null) {
            return;
        }
        textView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                textView.removeOnLayoutChangeListener(this);
                applyGradientText(textView);
            }
        });
        textView.post(new Runnable() {
            @Override
            public void run() {
                applyGradientText(textView);
            }
        });
    }

    /**
     * Clips the view and its drawing to a rounded rectangle. The outline reads the view's current
     * size each time it is requested, so it follows later size changes.
     */
    private void clipViewToRoundRect(View targetView, float radiusDp) {
        if (targetView == null) {
            return;
        }
        // The radius is converted to pixels once, when the provider is created.
        final float radiusPx = DensityUtils.dpToPx(this, radiusDp);
        targetView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radiusPx);
            }
        });
        targetView.setClipToOutline(true);
        targetView.invalidateOutline();
    }

    /**
     * Posts the user id, platform, app version and device id to the product endpoint. A
     * JSONException while filling the body is ignored, so the request goes out with the fields
     * that were added before it. Errors and failed requests are dropped, which leaves vipProduct
     * and the page as they were.
     */
    private void fetchVipProducts(String userId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", userId);
            jsonObject.put("os_type", "android");
            jsonObject.put("version", KeyboardUtils2.getCurrentVersionName());
            jsonObject.put("device_id", SdkUtil.getDeviceId(this));
        } catch (JSONException e) {
        }
        ApiClient3.postDefault(UrlManager.Companion.getInstance().getProductUrl(), jsonObject, new ApiClient3.ResultCallback() {
            @Override
            public void onError(String error) {
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // With no subscription page there is nothing to fill in, so the response is
                    // ignored.
                    if (vipPage == null) {
                        return;
                    }
                    // "svip" holds a JSON array encoded as a string. getString throws when the key
                    // is missing, and the catch below drops that response.
                    String svipJson = response.getString("svip");
                    if (!TextUtils.isEmpty(svipJson)) {
                        List<VIPProduct> productList = new Gson().fromJson(svipJson, new TypeToken<List<VIPProduct>>() {
                        }.getType());
                        VIPProduct selectedProduct = null;
                        // Picks the first product that has a special price and a first price of
                        // exactly "1". For example, [regular, special with first_price "1"]
                        // selects the second product. If none matches, null is passed on, and
                        // showVipProduct clears vipProduct and shows the default texts. An empty
                        // "svip" string skips showVipProduct entirely.
                        for (VIPProduct product : productList) {
                            if (product.isIs_special_price() && TextUtils.equals(product.getFirst_price(), "1")) {
                                selectedProduct = product;
                                break;
                            }
                        }
                        showVipProduct(selectedProduct, (TextView) vipPage.findViewById(R.id.pay_vip_bt), (TextView) vipPage.findViewById(R.id.tv_product_desc));
                        return;
                    }
                } catch (Exception e) {
                    return;
                }
                return;
            }

            @Override
            public void onRequestFailed() {
            }
        });
    }

    /**
     * Stores the offer, which may be null, and updates the scene page's continue text to match.
     * The auto-renewal group and the description are shown in both cases. Without an offer, the
     * texts are formatted from the fixed "1", "12" and "12" arguments.
     */
    private void showVipProduct(VIPProduct product, TextView confirmButton, TextView productDesc) {
        this.vipProduct = product;
        updateContinueButton();
        this.autoRenewalGroup.setVisibility(View.VISIBLE);
        confirmButton.setText(R.string.experience_subscriptions);
        if (this.vipProduct != null) {
            productDesc.setText(this.vipProduct.getFirstDiscountDesc());
            ((TextView) this.vipPage.findViewById(R.id.tv_auto_tips)).setText(String.format(AppInitializer.getContext().getResources().getString(R.string.vip_auto_tips), this.vipProduct.getPrice()));
            // A non-null payHelper means the user has already pressed pay. After login, the fresh
            // offer starts payment directly instead of waiting for a second click.
            if (this.payHelper != null) {
                startPayment();
            }
        } else {
            productDesc.setText(String.format(AppInitializer.getContext().getResources().getString(R.string.first_month_discount), "1", "12"));
            ((TextView) this.vipPage.findViewById(R.id.tv_auto_tips)).setText(String.format(AppInitializer.getContext().getResources().getString(R.string.vip_auto_tips), "12"));
        }
        productDesc.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a rounded rectangle with sizes given in dp. A stroke is added only for a positive
     * width, so createRoundedDrawable(color, 0, 0, 0) gives a plain square fill, and (WHITE,
     * accentColor, 2, 14) gives a white card with a 2dp accent border and 14dp corners.
     */
    private GradientDrawable createRoundedDrawable(int fillColor, int strokeColor, float strokeWidthDp, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(fillColor);
        drawable.setCornerRadius(DensityUtils.dpToPx(this, radiusDp));
        if (strokeWidthDp > 0) {
            drawable.setStroke(DensityUtils.dpToPx(this, strokeWidthDp), strokeColor);
        }
        return drawable;
    }

    /**
     * Jumps back to the intro page without animation, as long as pages exist.
     */
    private void goToIntroPage() {
        if (guidePager != null && pageViews != null && !pageViews.isEmpty()) {
            guidePager.setCurrentItem(0, false);
        }
    }

    /**
     * Opens the main screen with no transition animation and finishes this activity, so the guide
     * is not left on the back stack.
     */
    private void goToMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * Jumps without animation, and only when the scene page index is within the current page list.
     */
    private void goToScenePage() {
        if (scenePageIndex >= 0 && scenePageIndex < pageViews.size()) {
            guidePager.setCurrentItem(scenePageIndex, false);
        }
    }

    /**
     * The subscription page is shown only when an offer has loaded and the page exists at a valid
     * index. Otherwise the guide ends and opens the main screen.
     */
    private void goToVipPage() {
        if (vipProduct == null || vipPage == null || vipPageIndex < 0 || vipPageIndex >= pageViews.size()) {
            Logger.d("BeginGuideActivity", "goSkuPage without valid sku, fallback main");
            goToMainActivity();
            return;
        }
        // This is a jump, not a drag, so GuidePageChangeListener only records the payment-page
        // event and does not apply the scene again.
        guidePager.setCurrentItem(vipPageIndex, false);
    }

    /**
     * The first success marks the payment as completed in AppInitializer, tracks it and leaves for
     * main. Any later success report for the same purchase is logged and ignored.
     */
    private void onPaySuccess() {
        if (paySuccessHandled) {
            Logger.d("guide pay success already handled, skip");
            return;
        }
        paySuccessHandled = true;
        Logger.d("guide pay success, order_id:" + AppInitializer.orderId);
        AppInitializer.payCompleted = true;
        DataTrackingUtil.trackTrialVipAtLaunch();
        goToMainActivity();
    }

    /**
     * Each page's index is read from pageViews.size() before that page is appended, which gives
     * the scene page 1 and the optional subscription page 2. setupVipView appends its own page.
     */
    private void initView() {
        pageViews = new ArrayList();
        guidePager = (ViewPager) findViewById(R.id.beginGuidePager);
        LayoutInflater inflater = getLayoutInflater();
        View introView = inflater.inflate(R.layout.begin_guide_intro, null);
        setupIntroView(introView, inflater);
        pageViews.add(introView);
        scenePage = inflater.inflate(R.layout.begin_guide_scene, null);
        scenePageIndex = pageViews.size();
        setupSceneView(scenePage);
        pageViews.add(scenePage);
        // The subscription page is built only for a non-empty A/B group other than "reserve". The
        // group is also copied into abGroup, which is used as the "group" value in tracking
        // events.
        if (!TextUtils.isEmpty(AppInitializer.abGroup) && !TextUtils.equals(AppInitializer.abGroup, "reserve")) {
            abGroup = AppInitializer.abGroup;
            setupVipView(inflater);
        }
        // The adapter receives the list only after every page has been added, so the outer pager's
        // page count includes the optional subscription page.
        pagerAdapter = new ViewPagerAdapter();
        pagerAdapter.setViews(pageViews);
        GuidePageChangeListener changeListener = new GuidePageChangeListener();
        guidePager.setOnPageChangeListener(changeListener);
        guidePager.setAdapter(pagerAdapter);
    }

    /**
     * Pauses every holder. This also clears each holder's active flag, so a player that finishes
     * preparing later stays paused.
     */
    private void pauseIntroVideos() {
        Iterator it = introVideos.iterator();
        while (it.hasNext()) {
            IntroVideoHolder holder = (IntroVideoHolder) it.next();
            if (holder == null) {
                continue;
            }
            holder.pauseVideo();
        }
    }

    /**
     * The page is recorded before the empty check, so a later resume can apply it. With page 2,
     * holder 2 restarts from the start and the others pause, which keeps at most one video
     * playing.
     */
    private void setActiveIntroVideo(int page) {
        currentIntroPage = page;
        if (introVideos.isEmpty()) {
            return;
        }
        for (int i = 0; i < introVideos.size(); i++) {
            IntroVideoHolder holder = (IntroVideoHolder) introVideos.get(i);
            if (holder != null) {
                holder.setActive(i == page);
            }
        }
    }

    /**
     * Releases every player and empties the list, so no holder outlives the activity.
     */
    private void releaseIntroVideos() {
        Iterator it = introVideos.iterator();
        while (it.hasNext()) {
            IntroVideoHolder holder = (IntroVideoHolder) it.next();
            if (holder == null) {
                continue;
            }
            holder.releaseVideo();
        }
        introVideos.clear();
    }

    /**
     * Fills one intro item: a flat coloured placeholder, a gradient title, a description, and a
     * video holder when the item has a texture view and a non-zero resource. Each missing view is
     * skipped on its own.
     */
    private void setupIntroItem(View itemView, int titleRes, int descRes, int placeholderColor, int videoRes) {
        View placeholder = itemView.findViewById(R.id.guide_image);
        TextureView videoView = (TextureView) itemView.findViewById(R.id.guide_video);
        TextView titleView = (TextView) itemView.findViewById(R.id.guide_title);
        TextView descView = (TextView) itemView.findViewById(R.id.guide_desc);
        if (placeholder != null) {
            placeholder.setBackground(createRoundedDrawable(placeholderColor, 0, 0, 0));
        }
        if (videoView != null && videoRes != 0) {
            introVideos.add(new IntroVideoHolder(videoView, videoRes));
        }
        if (titleView != null) {
            titleView.setText(titleRes);
            applyGradientToTextView(titleView);
        }
        if (descView != null) {
            descView.setText(descRes);
        }
    }

    /**
     * Builds the four intro items into the nested pager and wires the skip button, the dot
     * indicator and the swipe past the last item. Any exception is logged, which leaves the intro
     * page only partly set up.
     */
    private void setupIntroView(View introView, LayoutInflater inflater) {
        try {
            TextView skipButton = (TextView) introView.findViewById(R.id.skip_bt);
            introPager = (ViewPager) introView.findViewById(R.id.begin_guide_intro_pager);
            indicatorLayout = (LinearLayout) introView.findViewById(R.id.guide_indicator);
            if (skipButton != null) {
                skipButton.setBackground(null);
                skipButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Tracker.onClick(view);
                        goToScenePage();
                    }
                });
            }
            // These four parallel arrays are indexed by item. Their length must match the loop
            // bound of 4, the four dots drawn by updateIndicator, and the last-page check on item
            // 3 in the touch listener.
            int[] titles = new int[]{R.string.begin_guide_web_title, R.string.begin_guide_web_image_title, R.string.begin_guide_reader_title, R.string.begin_guide_models_title};
            int[] descriptions = new int[]{R.string.begin_guide_web_desc, R.string.begin_guide_web_image_desc, R.string.begin_guide_reader_desc, R.string.begin_guide_models_desc};
            int[] placeholderColors = new int[]{Color.parseColor("#E8F4EF"), Color.parseColor("#EEF0F7"), Color.parseColor("#F7DFDF"), Color.parseColor("#F7F1DF")};
            int[] videoRes = new int[]{R.raw.begin_guide_web, R.raw.begin_guide_web_image, R.raw.begin_guide_reader, R.raw.begin_guide_models};
            // Cleared first so rebuilding the intro does not keep holders from an earlier build.
            introVideos.clear();
            ArrayList introViews = new ArrayList();
            for (int i = 0; i < 4; i++) {
                View itemView = inflater.inflate(R.layout.begin_guide_intro_item, null);
                setupIntroItem(itemView, titles[i], descriptions[i], placeholderColors[i], videoRes[i]);
                introViews.add(itemView);
            }
            if (introPager != null) {
                ViewPagerAdapter introAdapter = new ViewPagerAdapter();
                introAdapter.setViews(introViews);
                // With four items, a limit of 4 keeps every item attached, so the texture views
                // and their players are not torn down when the user swipes away.
                introPager.setOffscreenPageLimit(4);
                introPager.setAdapter(introAdapter);
                introPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        updateIndicator(indicatorLayout, position);
                        setActiveIntroVideo(position);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });
                // Catches a left swipe on the last intro item, which the inner pager cannot scroll
                // any further, and turns it into a move to the scene page.
                introPager.setOnTouchListener(new View.OnTouchListener() {
                    private final int touchSlop = DensityUtils.dpToPx(BeginGuideActivity.this, 40);
                    private float downX;

                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        if (guidePager != null) {
                            // Asked on every event, so the outer pager never takes swipes that
                            // start on the intro videos. The outer pager moves from here only
                            // through explicit page changes.
                            guidePager.requestDisallowInterceptTouchEvent(true);
                        }
                        int action = event.getActionMasked();
                        if (action == MotionEvent.ACTION_DOWN) {
                            downX = event.getX();
                        } else if (action == MotionEvent.ACTION_UP) {
                            // 在最后一页继续左滑时进入场景选择页
                            float deltaX = event.getX() - downX;
                            // The threshold is 40dp. At a density of 2 that is 80px, so going down
                            // at x=500 and up at x=400 (delta -100) moves on, while a delta of -60
                            // does not.
                            if (introPager.getCurrentItem() == 3 && deltaX < -touchSlop) {
                                goToScenePage();
                                // Every path returns false, so the inner pager still gets each
                                // event and handles its own scrolling.
                                return false;
                            }
                            return false;
                        } else {
                            return false;
                        }
                        return false;
                    }
                });
            }
            // Marks the first dot and makes the first video the active one, even before its player
            // has prepared.
            updateIndicator(indicatorLayout, 0);
            setActiveIntroVideo(0);
        } catch (Exception e) {
            Logger.d("BeginGuideActivity", "setGuideIntroView error: " + e.getMessage());
        }
    }

    /**
     * Finds the two scene cards and their parts, wires the back, card and continue buttons, and
     * draws the initial selection. Any exception is logged, which leaves later parts of the page
     * unwired.
     */
    private void setupSceneView(View sceneView) {
        try {
            TextView titleView = (TextView) sceneView.findViewById(R.id.scene_title);
            webSceneCard = sceneView.findViewById(R.id.scene_card_web);
            dailySceneCard = sceneView.findViewById(R.id.scene_card_daily);
            webBadge = (ImageView) sceneView.findViewById(R.id.scene_web_badge);
            dailyBadge = (ImageView) sceneView.findViewById(R.id.scene_daily_badge);
            webTitle = (TextView) sceneView.findViewById(R.id.scene_web_title);
            webDesc = (TextView) sceneView.findViewById(R.id.scene_web_desc);
            dailyTitle = (TextView) sceneView.findViewById(R.id.scene_daily_title);
            dailyDesc = (TextView) sceneView.findViewById(R.id.scene_daily_desc);
            View backButton = sceneView.findViewById(R.id.back_bt);
            if (titleView != null) {
                applyGradientToTextView(titleView);
            }
            if (backButton != null) {
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Tracker.onClick(view);
                        goToIntroPage();
                    }
                });
            }
            if (webSceneCard != null) {
                webSceneCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Tracker.onClick(view);
                        // A card click only changes the selection and redraws both cards. Nothing
                        // is stored until continue is pressed or the user swipes onto the
                        // subscription page.
                        selectedScene = 0;
                        updateSceneCards();
                    }
                });
            }
            if (dailySceneCard != null) {
                dailySceneCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Tracker.onClick(view);
                        selectedScene = 1;
                        updateSceneCards();
                    }
                });
            }
            // Continue stores the scene first and then either shows the subscription page or,
            // without an offer, leaves for main.
            continueButton = (TextView) sceneView.findViewById(R.id.continue_bt);
            if (continueButton != null) {
                continueButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Tracker.onClick(view);
                        applySelectedScene();
                        goToVipPage();
                    }
                });
            }
            // Draws the default web selection and sets the continue text for the state with no
            // offer yet.
            updateSceneCards();
            updateContinueButton();
        } catch (Exception e) {
            Logger.d("BeginGuideActivity", "setSceneView error: " + e.getMessage());
        }
    }

    /**
     * Builds and appends the subscription page, wires its buttons and starts the offer fetch. If
     * any step throws, the rest is skipped without logging. The page may then already be in
     * pageViews while its later buttons stay unwired.
     */
    private void setupVipView(LayoutInflater inflater) {
        try {
            // Copies the session id from AppLog into AppInitializer, resolves the user id, and
            // starts loading user info on a background thread before the page is built.
            AppInitializer.ssid = AppLog.getSsid();
            String userId = UserManager.getInstance().resolveUserId(this);
            reportUserInfo(userId);
            vipPage = inflater.inflate(R.layout.begin_guide_vip, null);
            // The page index is taken before the page is appended, so it equals the page's
            // position in the outer pager.
            vipPageIndex = pageViews.size();
            pageViews.add(vipPage);
            TextView confirmButton = (TextView) vipPage.findViewById(R.id.pay_vip_bt);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Tracker.onClick(view);
                    try {
                        DataTrackingUtil.trackSimpleEvent("click_subscription_at_launch");
                        // The checks run in order: an existing VIP and a missing offer both show a
                        // toast and leave for main. Only a non-VIP user with an offer goes on to
                        // login or payment.
                        if (UserManager.getInstance().isVip()) {
                            ToastUtils.showLongToastRes(AppInitializer.getContext(), R.string.you_are_already_vip);
                            goToMainActivity();
                        } else if (vipProduct == null) {
                            ToastUtils.showLongToast(AppInitializer.getContext(), getString(R.string.already_purchased_this));
                            goToMainActivity();
                        } else {
                            // The payment helper is created on the first click and only while it
                            // is null. PaymentManager is pointed at this activity before the popup
                            // is built.
                            if (payHelper == null) {
                                PaymentManager.getInstance().setActivity(BeginGuideActivity.this);
                                payHelper = new PayPopup(BeginGuideActivity.this);
                            }
                            // With no resolvable user id, payment is deferred to onResume after
                            // login. The flag and the non-null payHelper together make the offer
                            // fetched on return start payment.
                            if (TextUtils.isEmpty(UserManager.getInstance().resolveUserId(BeginGuideActivity.this))) {
                                returnFromLogin = true;
                                startActivity(new Intent(BeginGuideActivity.this, LoginWindowActivity.class));
                            } else {
                                startPayment();
                            }
                        }
                    } catch (Exception e) {
                        // Any failure in this flow leaves the guide for the main screen instead of
                        // keeping the user on the page.
                        goToMainActivity();
                    }
                    return;
                }
            });
            View closeButton = vipPage.findViewById(R.id.close_bt);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Tracker.onClick(view);
                    // The close event is tracked after the main screen has been started.
                    goToMainActivity();
                    DataTrackingUtil.trackSimpleEvent("click_close_trail_at_launch");
                }
            });
            // Fetched with the id resolved above; the result fills this page and the continue text
            // on the scene page.
            fetchVipProducts(userId);
            View vipAgreementView = vipPage.findViewById(R.id.tv_vip_protocol);
            vipAgreementView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Tracker.onClick(view);
                    Intent intent = new Intent(BeginGuideActivity.this, CommonWebActivity.class);
                    // The agreement page is opened with "?lang=en" appended unless the device
                    // locale is Chinese.
                    if (KeyboardUtils2.isChineseLocale(BeginGuideActivity.this)) {
                        intent.putExtra("webview_url", ApiUrls.vipProtocolUrl);
                    } else {
                        intent.putExtra("webview_url", ApiUrls.vipProtocolUrl+"?lang=en");
                    }
                    intent.putExtra("webview_title", getString(R.string.vip_agreement));
                    startActivity(intent);
                    return;
                }
            });
            vipPage.findViewById(R.id.tv_auto_renewal_protocol).setOnClickListener(v -> {
                Tracker.onClick(v);
                startActivity(new Intent(this, CommonWebActivity.class)
                        .putExtra("webview_url", "https://www.vendor.example/app/auto_renewal_protocal.html")
                        .putExtra("webview_title", getString(R.string.auto_renewal_protocol)));
            });
            // Shown by showVipProduct once an offer response has been handled.
            autoRenewalGroup = vipPage.findViewById(R.id.group_auto_renewal_protocol);
            return;
        } catch (Exception e2) {
            return;
        }
    }

    /**
     * Loads user info on a new thread so the network call does not block the UI. All exceptions
     * are swallowed, so a failure has no visible effect here.
     */
    private void reportUserInfo(String userId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    UserLoader.loadUserInfo(BeginGuideActivity.this, userId, "", false);
                } catch (Exception e) {
                }
            }
        }).start();
    }

    /**
     * The label tells whether continue will open the subscription page or fall back to main. The
     * checks match goToVipPage's, so the text and the action agree. It is called at setup and
     * whenever an offer result is shown.
     */
    private void updateContinueButton() {
        if (continueButton == null) {
            return;
        }
        if (vipProduct != null && vipPage != null && vipPageIndex >= 0 && pageViews != null && vipPageIndex < pageViews.size()) {
            continueButton.setText(R.string.begin_guide_continue);
        } else {
            continueButton.setText(R.string.begin_xiaoyi);
        }
    }

    /**
     * Rebuilds all four dots on every call instead of updating them. Each dot is 8dp with a 4dp
     * corner radius, which makes a circle, and 4dp margins on each side. The selected dot uses the
     * text_normally colour and the others a light grey.
     */
    private void updateIndicator(LinearLayout indicator, int page) {
        if (indicator == null) {
            return;
        }
        indicator.removeAllViews();
        for (int i = 0; i < 4; i++) {
            View dot = new View(this);
            boolean selected = i == page;
            int indicatorSize = DensityUtils.dpToPx(this, 8);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(indicatorSize, indicatorSize);
            params.leftMargin = DensityUtils.dpToPx(this, 4);
            params.rightMargin = DensityUtils.dpToPx(this, 4);
            dot.setLayoutParams(params);
            dot.setBackground(createRoundedDrawable(selected ? getResources().getColor(R.color.text_normally) : Color.parseColor("#DADADA"), 0, 0, 4));
            indicator.addView(dot);
        }
    }

    /**
     * Draws one card as selected or not: a 2dp accent or grey border with 14dp corners, raised
     * elevation and translation for the selected card, and a badge and text colours that follow
     * the state. Each null view is skipped.
     */
    private void updateSceneCard(View card, ImageView badge, TextView titleView, TextView descView, boolean selected) {
        if (card != null) {
            card.setBackground(createRoundedDrawable(Color.WHITE, selected ? accentColor : borderColor, 2, 14));
            if (card instanceof ViewGroup) {
                // The card's first child is clipped to 13dp, one dp less than the card's 14dp
                // corner, so its content follows the card's rounded border.
                clipViewToRoundRect(((ViewGroup) card).getChildAt(0), 13);
            }
            int sdkInt = Build.VERSION.SDK_INT;
            card.setElevation(selected ? DensityUtils.dpToPx(this, 12) : 0);
            card.setTranslationZ(selected ? DensityUtils.dpToPx(this, 4) : 0);
            // Coloured shadows are only set on API 28 and above; older versions keep the default
            // shadow colour with the same elevation.
            if (sdkInt >= 28) {
                card.setOutlineSpotShadowColor(selected ? Color.parseColor("#6600BD58") : Color.TRANSPARENT);
                card.setOutlineAmbientShadowColor(selected ? Color.parseColor("#6600BD58") : Color.TRANSPARENT);
            }
        }
        if (badge != null) {
            badge.setVisibility(selected ? View.VISIBLE : View.GONE);
        }
        if (titleView != null) {
            titleView.setTextColor(selected ? textDarkColor : textGrayColor);
        }
        if (descView != null) {
            descView.setTextColor(selected ? textGrayColor : textLightGrayColor);
        }
    }

    /**
     * Exactly one of the two cards is drawn as selected, based on selectedScene.
     */
    private void updateSceneCards() {
        updateSceneCard(webSceneCard, webBadge, webTitle, webDesc, selectedScene == 0);
        updateSceneCard(dailySceneCard, dailyBadge, dailyTitle, dailyDesc, selectedScene == 1);
    }

    /**
     * Listens to the outer pager: it pauses or resumes intro videos, applies the scene when the
     * user swipes onto the subscription page, and tracks each arrival on that page.
     */
    class GuidePageChangeListener implements ViewPager.OnPageChangeListener {
        private int selectedPage;
        /**
         * True from the start of a user drag until the pager is idle again. Because it lasts
         * through settling, onPageSelected, which fires while the pager settles, can still tell a
         * swipe from a jump.
         */
        private boolean dragged;

        GuidePageChangeListener() {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int i) {
            selectedPage = i;
            try {
                // Returning to the intro page resumes the last intro video; any other page pauses
                // all of them.
                if (selectedPage == 0) {
                    setActiveIntroVideo(currentIntroPage);
                } else {
                    pauseIntroVideos();
                }
            } catch (Exception e) {
            }
            // A swipe onto the VIP page follows the same rules as the continue button.
            if (dragged && selectedPage == vipPageIndex && vipPageIndex >= 0) {
                applySelectedScene();
                if (vipProduct == null) {
                    goToMainActivity();
                    return;
                }
            }
            try {
                // Tracked on every arrival at the subscription page, whether by swipe or by jump,
                // along with the A/B group.
                if (selectedPage == vipPageIndex && vipPageIndex >= 0) {
                    DataTrackingUtil.trackEvent("enter_payment_at_launch", "group", abGroup);
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Only dragging and idle change the flag, so settling after a drag keeps it true until
            // the pager stops.
            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                dragged = true;
            } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                dragged = false;
            }
        }
    }

    /**
     * Ties one TextureView to a muted, looping MediaPlayer. The player is opened when the surface
     * becomes available and released when it is destroyed. The active flag remembers whether the
     * video should play, so a player that finishes preparing later can follow the last setActive
     * or pauseVideo call. The frame is scaled to cover the view.
     */
    private static class IntroVideoHolder implements TextureView.SurfaceTextureListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener {
        private final Context context;

        private final TextureView textureView;

        private final int rawResId;

        private MediaPlayer mediaPlayer;

        private Surface surface;

        private boolean prepared;

        private boolean active;

        private int videoWidth;

        private int videoHeight;

        IntroVideoHolder(TextureView textureView, int rawResId) {
            this.textureView = textureView;
            this.rawResId = rawResId;
            // The application context is used for the resource URI and the player's data source.
            this.context = textureView.getContext().getApplicationContext();
            textureView.setSurfaceTextureListener(this);
            // If the surface already exists, the listener will not report it, so the available
            // callback is invoked directly to open the video now.
            if (textureView.isAvailable()) {
                onSurfaceTextureAvailable(textureView.getSurfaceTexture(), textureView.getWidth(), textureView.getHeight());
            }
        }

        // 以中心为基准缩放视频，填满视图
        private void applyVideoTransform(int viewWidth, int viewHeight) {
            // The larger scale wins, so the video covers the view and the overflow is cropped,
            // scaled around the centre. For example, a 1280x720 video in a 1080x1080 view gives
            // scaleX 0.84375 and scaleY 1.5, so the matrix scales x by about 1.78 and y by 1,
            // undoing the view's own stretch and cropping the sides.
            if (viewWidth <= 0 || viewHeight <= 0 || videoWidth <= 0 || videoHeight <= 0) {
                return;
            }
            float scaleX = viewWidth / (float) videoWidth;
            float scaleY = viewHeight / (float) videoHeight;
            float scale = Math.max(scaleX, scaleY);
            Matrix matrix = new Matrix();
            matrix.setScale(scale / scaleX, scale / scaleY, viewWidth / 2f, viewHeight / 2f);
            textureView.setTransform(matrix);
        }

        private void openVideo() {
            try {
                // Any previous player is released first, so each surface has at most one player.
                releaseVideo();
                mediaPlayer = new MediaPlayer();
                // The raw resource is addressed by its numeric id through an android.resource URI
                // in the app's own package.
                String uriString = "android.resource://" + context.getPackageName() + "/" + rawResId;
                Uri videoUri = Uri.parse(uriString);
                mediaPlayer.setDataSource(context, videoUri);
                mediaPlayer.setSurface(surface);
                mediaPlayer.setLooping(true);
                mediaPlayer.setVolume(0, 0);
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnVideoSizeChangedListener(this);
                // Prepared asynchronously; onPrepared then starts or holds playback according to
                // the active flag.
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                Logger.d("BeginGuideActivity", "IntroVideo open error: " + e.getMessage());
            }
        }

        void pauseVideo() {
            // Clearing the active flag first also covers a player that is still preparing, which
            // will then stay at the start in onPrepared.
            active = false;
            try {
                if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
            } catch (Exception e) {
                Logger.d("BeginGuideActivity", "IntroVideo pause error: " + e.getMessage());
            }
        }

        void releaseVideo() {
            // Cleared before release so that no later call uses a player that is no longer
            // prepared.
            prepared = false;
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.release();
                } catch (Exception e) {
                    Logger.d("BeginGuideActivity", "IntroVideo release error: " + e.getMessage());
                }
                mediaPlayer = null;
            }
        }

        void setActive(boolean isActive) {
            active = isActive;
            // Before preparation only the flag is recorded, and onPrepared applies it when the
            // player is ready.
            if (mediaPlayer == null || !prepared) {
                return;
            }
            try {
                if (isActive) {
                    // Activation always restarts the video from the beginning, not from where it
                    // was paused.
                    mediaPlayer.seekTo(0);
                    mediaPlayer.start();
                } else if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
            } catch (Exception e) {
                Logger.d("BeginGuideActivity", "IntroVideo setActive error: " + e.getMessage());
            }
        }

        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            prepared = true;
            try {
                // Starts at once if the item became active while preparing; otherwise it stays at
                // the beginning.
                if (active) {
                    mediaPlayer.start();
                } else {
                    mediaPlayer.seekTo(0);
                }
            } catch (Exception e) {
                Logger.d("BeginGuideActivity", "IntroVideo prepared error: " + e.getMessage());
            }
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            // A new Surface is wrapped around each texture, and openVideo replaces any existing
            // player with one that draws to it.
            surface = new Surface(surfaceTexture);
            openVideo();
            // This does nothing until the video size has been reported, and onVideoSizeChanged
            // then applies it.
            applyVideoTransform(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            releaseVideo();
            // Returning true lets the TextureView release its SurfaceTexture once the player is
            // gone.
            return true;
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            applyVideoTransform(width, height);
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
            // The size is stored so later view size changes can recompute the transform, and it is
            // applied now against the view's current size.
            videoWidth = width;
            videoHeight = height;
            applyVideoTransform(textureView.getWidth(), textureView.getHeight());
        }
    }

    /**
     * Shows the auto-renewal agreement popup first; only agreeing opens the payment sheet for the
     * current offer. A result popup then asks whether the user paid. Paid goes through the guarded
     * onPaySuccess. Not paid fetches the offer again, and because payHelper is then null, the
     * refreshed offer is only displayed and does not start another payment.
     */
    private void startPayment() {
        new VipRenewalPopup(this, false, new VipRenewalPopup.AgreeListener() {
            @Override
            public void onAgree() {
                super.onAgree();
                try {
                    // The payment sheet is anchored on the pay button and uses the offer's
                    // auto-renew setting. Its callbacks may arrive off the UI thread, so both
                    // switch to it before touching the UI.
                    payHelper.showDefault(findViewById(R.id.pay_vip_bt), UserManager.getInstance().getUserId(), vipProduct, vipProduct.isAuto(), new PayCallback() {
                        @Override
                        public void onSuccess() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onPaySuccess();
                                }
                            });
                        }

                        @Override
                        public void onFailure() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtils.showLongToast(AppInitializer.getContext(), getString(R.string.recharge_failure));
                                }
                            });
                        }
                    });
                    // Cleared right after the sheet is shown, so a later pay click builds a new
                    // helper and a refetched offer is not paid for automatically.
                    payHelper = null;
                    new com.evvabex.activity.popupwindow.AutoRenewalResultPopupWindow(BeginGuideActivity.this, vipPage, new com.evvabex.activity.popupwindow.AutoRenewalResultPopupWindow.OnResultListener() {
                        @Override
                        public void onResult(boolean paid) {
                            if (paid) {
                                onPaySuccess();
                            } else {
                                // 重新拉取最新的商品信息
                                fetchVipProducts(UserManager.getInstance().getUserId());
                            }
                        }
                    });
                    // Any exception in this flow is swallowed, which leaves the user on the
                    // subscription page.
                    DataTrackingUtil.trackEvent("recharge_trail_vip_pay_start_at_launch", "group", abGroup);
                } catch (Exception e) {
                }
            }
        });
    }
}
