/*
 * Shows the portrait screen: a side drawer menu, a list of translation entries laid out in
 * reverse, a language switch, an interpreter-mode button, and an input bar that swaps between a
 * text field and a speech-recognition animation. User actions all go through the single onClick
 * switch and a few inner listeners, and are passed out through the InterpreterEventListener the
 * host sets. The host pushes data, volume levels and mode or language state back in through the
 * public methods. Keyboard visibility is worked out in onLayoutChange and then read by back
 * handling, scrolling and the buttons. pendingScrollToLatest ties requestScrollToLatest to the
 * scroll listener, so smooth scrolls repeat until position 0 is visible.
 */
package com.evvabex.activity.view;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.CommonWebActivity;
import com.evvabex.activity.main.MainActivity;
import com.evvabex.activity.activity.SettingsActivity;
import com.evvabex.activity.adapter.TranslateAdapter;
import com.evvabex.activity.utils.ScreenUtils;
import com.evvabex.activity.utils.ScreenSwitchHelper;
import com.evvabex.activity.model.TranslateData;
import com.evvabex.activity.view.speechrecognitionview.RecognitionProgressView;
import com.evvabex.activity.common.AppConstant;

import java.util.HashMap;
import java.util.List;

/**
 * The view listens to its own clicks and layout changes; both are registered in initListeners, so
 * they only take effect after the constructor has finished.
 */
public class MainPortraitView extends FrameLayout implements View.OnClickListener, View.OnLayoutChangeListener {

    /** Views **/
    private View rootView;
    /**
     * Holds the side menu; the menu button opens it, and back and every menu item close it.
     */
    private DrawerLayout drawerLayout;
    /**
     * Built with reverse layout, so adapter position 0 sits at the bottom edge; every "latest"
     * scroll in this class targets position 0 for that reason.
     */
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * Created with null data; items arrive later through replaceData, insertData or
     * setRecyclerViewData.
     */
    private TranslateAdapter adapter;
    /**
     * Its click is only forwarded to the listener; its icon and label change only through
     * setInterpreterModeButton.
     */
    private LinearLayout interpreterModeButton;
    private ImageView interpreterModeImage;
    private TextView interpreterModeText;
    /**
     * Each click moves the language state one step in the cycle auto, zh, en, auto, as handled in
     * onClick.
     */
    private LinearLayout languageSwitchButton;
    private ImageView languageSwitchImage;
    private TextView languageSwitchText;
    /**
     * Holds the text field and the speech/send button; its visibility is what isSpeechInputVisible
     * reports, and it is shown or hidden opposite to recognitionProgressView.
     */
    private LinearLayout textInputLayout;
    /**
     * Shows either the speech or the send icon, depending on inputMode as set by the TextWatcher.
     */
    private ImageButton speechButton;
    private EditText editText;
    /**
     * Tapping this animation switches back to the text input bar.
     */
    private RecognitionProgressView recognitionProgressView;
    /**
     * Taken from the constructor context by a cast, so that context must be a MainActivity.
     */
    private MainActivity mainActivity;
    /**
     * Stays null until setTrackHelper is called; it is passed to every tracking event in onClick.
     */
    private org.piwik.sdk.Tracker trackHelper;

    /** mode **/
    private int inputMode = 0; // 0: speech  1: text

    /** keyboard **/
    private int screenHeight = 0;
    /**
     * One third of the screen height, set in the constructor. Example: on a 1920 px screen the
     * threshold is 640, so the keyboard counts as open once the list is shorter than 1280 px.
     */
    private int keyboardHeightThreshold = 0;
    /**
     * Set only in onLayoutChange; read by handleBackPress, the menu button, the speech button and
     * the drag handler.
     */
    private boolean keyboardVisible;

    /** recyclerview **/
    private int lastVisiblePosition;
    /**
     * Both positions are refreshed in onScrolled and read when scrolling goes idle; they stay 0
     * until the first scroll event.
     */
    private int firstVisiblePosition;

    /** if show new data, then scroll to the bottom **/
    private boolean pendingScrollToLatest;

    /** event listener **/
    private InterpreterEventListener eventListener = null;

    /** ScreenSwitchHelper **/
    private ScreenSwitchHelper screenSwitchHelper;


    /**
     * The order matters: the layout is inflated and added before initViews, because findViewById
     * only searches child views, and initViews runs before initListeners because the listeners
     * attach to the fields it fills.
     */
    public MainPortraitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mainActivity = (MainActivity) context;
        // Inflated with no parent, then added with addView and no params, so FrameLayout gives it
        // its default match-parent layout params.
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.portrait_view, null);
        addView(rootView);
        screenHeight = ScreenUtils.getScreenHeight(context);
        // Integer division; for example a screen height of 1000 gives a threshold of 333.
        keyboardHeightThreshold = screenHeight / 3;
        initViews();
        initListeners();
    }

    private void initViews() {
        drawerLayout = (DrawerLayout) findViewById(R.id.portrait_drawerlayout);

        recyclerView = (RecyclerView) findViewById(R.id.main_recyclerview);
        // Reverse layout is requested both in the constructor and by setReverseLayout; either way,
        // item 0 is drawn at the bottom.
        layoutManager = new CLinearLayoutManager(mainActivity, LinearLayoutManager.VERTICAL, true);
        layoutManager.setReverseLayout(true);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new TranslateAdapter(mainActivity, null);
        recyclerView.setAdapter(adapter);

        interpreterModeButton = (LinearLayout) findViewById(R.id.portrait_interpretermode_button);
        interpreterModeImage = (ImageView) findViewById(R.id.portrait_interpretermode_image);
        interpreterModeText = (TextView) findViewById(R.id.portrait_interpretermode_text);

        languageSwitchButton = (LinearLayout) findViewById(R.id.portrait_languageswitch_button);
        languageSwitchImage = (ImageView) findViewById(R.id.portrait_languageswitch_image);
        languageSwitchText = (TextView) findViewById(R.id.portrait_languageswitch_text);

        textInputLayout = (LinearLayout) findViewById(R.id.portrait_text_input);
        speechButton = (ImageButton) findViewById(R.id.portrait_edittext_botton);
        editText = (EditText) findViewById(R.id.portrait_edittext);

        // Four resolved colour values are handed to the recognition animation before it starts.
        int[] colors = {androidx.core.content.ContextCompat.getColor(mainActivity, R.color.color1),
                androidx.core.content.ContextCompat.getColor(mainActivity, R.color.color2),
                androidx.core.content.ContextCompat.getColor(mainActivity, R.color.color3),
                androidx.core.content.ContextCompat.getColor(mainActivity, R.color.color4)};
        recognitionProgressView = (RecognitionProgressView) findViewById(R.id.portrait_recognitionprogress);
        recognitionProgressView.setColors(colors);
        // The animation starts playing at construction; restartRecognition later stops it and
        // plays it again.
        recognitionProgressView.play();
    }

    private void initListeners() {
        findViewById(R.id.menu_button).setOnClickListener(this);
        languageSwitchButton.setOnClickListener(this);
        speechButton.setOnClickListener(this);
        recognitionProgressView.setOnClickListener(this);
        interpreterModeButton.setOnClickListener(this);

        // Every relayout of this view runs onLayoutChange, which is where keyboard detection
        // happens.
        addOnLayoutChangeListener(this);
        findViewById(R.id.menu_praise).setOnClickListener(this);
        findViewById(R.id.menu_about).setOnClickListener(this);
        findViewById(R.id.menu_feedback).setOnClickListener(this);
        findViewById(R.id.menu_help).setOnClickListener(this);
        findViewById(R.id.menu_settings).setOnClickListener(this);

        // voice or text
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field sets speech mode and any text sets send mode. For example, typing
                // "a" sets inputMode 1, and deleting it returns to 0, so the same button either
                // starts speech or submits text.
                if (TextUtils.isEmpty(s)) {
                    inputMode = 0;
                    speechButton.setImageDrawable(getResources().getDrawable(R.drawable.speech));
                } else {
                    inputMode = 1;
                    speechButton.setImageDrawable(getResources().getDrawable(R.drawable.send));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // submit text from the keyboard
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME actions may arrive with a null event, so the event is null-checked before
                // its key code is read. If Enter arrives twice, the second sendText finds the
                // field already cleared and does nothing.
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    sendText();
                    handled = true;
                }
                return handled;
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // when dragging starts, hide the keyboard
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING && keyboardVisible) {
                    hideKeyboard();
                }

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // With reverse layout, high positions sit at the top. Example: with 20 items,
                    // a last visible position of 18 gives 18 + 2 >= 20, so onLoadMore fires. While
                    // a scroll to the latest item is pending, loading more is held back.
                    if ((lastVisiblePosition + 2) >= layoutManager.getItemCount() && !pendingScrollToLatest) {
                        eventListener.onLoadMore();
                        // keep scrolling until the latest item is reached
                    } else if (pendingScrollToLatest) {
                        // One smooth scroll may stop short of position 0, so each idle state
                        // issues another until position 0 is first visible, and then the flag is
                        // cleared.
                        if (firstVisiblePosition > 0) {
                            recyclerView.smoothScrollToPosition(0);
                        } else {
                            pendingScrollToLatest = false;
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // These values are cached here because the idle handler needs them and receives no
                // positions itself.
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
            }
        });
    }

    /**
     * Text is only handed off when it is non-empty and a listener is set. Clearing the field
     * afterwards fires the TextWatcher, which puts inputMode back to 0 and the button back to the
     * speech icon.
     */
    private void sendText() {
        String text = editText.getText().toString();
        if (!TextUtils.isEmpty(text) && eventListener != null) {
            eventListener.onTextSubmit(text);
            editText.setText("");
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the text field's window token, which is valid whenever this view is attached.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Swaps the input bar for the recognition animation; showSpeechRecognition does the reverse
     * swap.
     */
    private void showRecognitionView() {
        textInputLayout.setVisibility(GONE);
        recognitionProgressView.setVisibility(VISIBLE);
    }

    private boolean isEnglishLocale() {
        // Checks the language code of the current configuration locale; the help and about actions
        // use it to choose a page variant.
        return getResources().getConfiguration().locale.getLanguage().endsWith("en");
    }

    /**
     * Sets the flag before scrolling, so the scroll listener keeps issuing scrolls until position
     * 0 is reached.
     */
    public void requestScrollToLatest() {
        pendingScrollToLatest = true;
        scrollToLatest();
    }

    public void refreshItem(int index) {
        // Passes the adapter's own current list back to it, together with the index to refresh.
        adapter.refreshItem(adapter.getData(), index);
    }

    public void replaceData(List<TranslateData> data) {
        adapter.setData(data);
    }

    /**
     * Restarts the animation when forced; otherwise it restarts only if the animation is not
     * already playing.
     */
    public void restartRecognition(boolean force) {
        if (force || !recognitionProgressView.isPlaying()) {
            recognitionProgressView.stop();
            recognitionProgressView.play();
        }
    }

    public void scrollToLatest() {
        // Posted so the scroll runs after any layout pass queued by a data change, such as setData
        // in setRecyclerViewData.
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    recyclerView.smoothScrollToPosition(0);
                } catch (Exception e) {
                }
            }
        });
    }

    public void insertData(List<TranslateData> items) {
        try {
            // The scroll to position 0 is delayed by 100 ms, giving the added items time to be
            // laid out. new Handler() binds to the calling thread's looper, so this must be called
            // on a thread that has one.
            adapter.addData(items);
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    recyclerView.smoothScrollToPosition(0);
                }
            }, 100);
        } catch (Exception e) {
        }
    }

    public void stopRecognition() {
        // Ends the animation with finish, unlike restartRecognition, which uses stop and play.
        recognitionProgressView.finish();
    }

    /**
     * Brings back the text input bar and hides the recognition view. On API 21 and later it also
     * runs a circular reveal from the centre, with the radius growing from 0 to the bar's width.
     */
    public void showSpeechRecognition() {
        recognitionProgressView.setVisibility(View.GONE);
        textInputLayout.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= 21) { // LOLLIPOP
            // The reveal waits for a pre-draw callback because the bar's width and height are only
            // known after it has been laid out as visible. The listener removes itself so it runs
            // once, and returning true lets the frame draw.
            textInputLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                @TargetApi(21)
                public boolean onPreDraw() {
                    textInputLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                    Animator animator = ViewAnimationUtils.createCircularReveal(textInputLayout,
                            textInputLayout.getWidth() / 2, textInputLayout.getHeight() / 2, 0, textInputLayout.getWidth());
                    animator.setInterpolator(new AccelerateInterpolator());
                    animator.setDuration(250);
                    animator.start();
                    return true;
                }
            });
        }
    }

    public boolean isSpeechInputVisible() {
        // True while the text input bar is showing. onLayoutChange and the language switch both
        // depend on this.
        return textInputLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Closes the drawer first, then the keyboard, using up one back press for each. Returning
     * false tells the caller to handle back in the usual way.
     */
    public boolean handleBackPress() {
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
            return true;
        }
        if (keyboardVisible) {
            hideKeyboard();
            return true;
        }
        return false;
    }


    //******************OnClickListener************************//
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.menu_button: {
                // Hides the keyboard before the drawer opens, so the keyboard does not stay over
                // the menu.
                if (keyboardVisible) {
                    hideKeyboard();
                }
                drawerLayout.openDrawer(Gravity.LEFT);
                // Each click logs the same action to two analytics trackers: one by event name,
                // and one by category, action and name with a value of 0.
                MobclickAgent.onEvent(mainActivity, "OpenMenu");
                org.piwik.sdk.TrackHelper.track().event("Button-Android", "OpenMenu")
                        .name("OpenMenu")
                        .value(0f).with(trackHelper);
                break;
            }
            case R.id.portrait_interpretermode_button : {
                if (eventListener != null) {
                    eventListener.onInterpreterModeClick();
                }
                break;
            }
            // switch language
            case R.id.portrait_languageswitch_button: {
                String lang = "";
                // Moves the language state to the next one and inserts a matching tip entry into
                // the list. Example: state zh becomes en. If the current state matches none of the
                // three, lang stays empty, no tip is inserted and the switch icon is left
                // unchanged.
                if (TextUtils.equals(mainActivity.getLanguageState(), AppConstant.LANG_AUTO)) {
                    lang = AppConstant.LANG_ZH;
                    insertData(mainActivity.buildTipData("change_to_zh_mode", "接下来小译会认为您说的是中文哦", "Please speak Chinese"));
                } else if (TextUtils.equals(mainActivity.getLanguageState(), AppConstant.LANG_ZH)) {
                    lang = AppConstant.LANG_EN;
                    insertData(mainActivity.buildTipData("change_to_en_mode", "接下来小译会认为您说的是英文哦", "Please speak English"));
                } else if (TextUtils.equals(mainActivity.getLanguageState(), AppConstant.LANG_EN)) {
                    lang = AppConstant.LANG_AUTO;
                    insertData(mainActivity.buildTipData("change_to_auto_language_mode", "小译将会智能识别您说的语种", "Listen to both languages now"));
                }
                setLanguageStateView(lang);
                // The second argument is true while the recognition animation is showing rather
                // than the text bar.
                mainActivity.setLanguageState(lang, !isSpeechInputVisible());
                HashMap<String, String> map = new HashMap<>();
                map.put("languageState", lang);
                // The event map records the new language state and a fixed type value for this
                // orientation.
                map.put("type", "竖屏");
                MobclickAgent.onEvent(mainActivity, "ChangeLanguageState", map);
                org.piwik.sdk.TrackHelper.track().event("Button-Android", "ChangeLanguageState")
                        .name("" + lang)
                        .value(0f).with(trackHelper);
                break;
            }
            case R.id.portrait_edittext_botton: {
                // In speech mode the button switches to recognition; in send mode it submits the
                // typed text.
                if (inputMode == 0) {
                    if (keyboardVisible) {
                        hideKeyboard();
                    }
                    if (Build.VERSION.SDK_INT >= 21) {
                        // A reverse circular reveal shrinks the bar from its width down to 0. The
                        // views are swapped and the listener is told only when the animation ends
                        // or is cancelled, so the swap happens either way.
                        Animator animator = ViewAnimationUtils.createCircularReveal(textInputLayout,
                                textInputLayout.getWidth() / 2, textInputLayout.getHeight() / 2, textInputLayout.getWidth(), 0);
                        animator.setDuration(250);
                        animator.start();
                        animator.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                showRecognitionView();
                                if (eventListener != null) {
                                    eventListener.onSpeechToggle(true);
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                showRecognitionView();
                                if (eventListener != null) {
                                    eventListener.onSpeechToggle(true);
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });
                    } else {
                        // Before API 21 there is no animation, so the swap and the callback happen
                        // at once.
                        showRecognitionView();
                        if (eventListener != null) {
                            eventListener.onSpeechToggle(true);
                        }
                    }
                    // Runs straight away, while the shrink animation may still be playing.
                    restartRecognition(true);
                    MobclickAgent.onEvent(mainActivity, "SpeechRecognition");
                    org.piwik.sdk.TrackHelper.track().event("Button-Android", "EnableSpeechRecognition")
                            .name("SpeechRecognition")
                            .value(0f).with(trackHelper);
                } else {
                    sendText();
                }
                break;
            }
            case R.id.portrait_recognitionprogress: {
                // Tapping the animation returns to text input and tells the listener speech is now
                // off.
                showSpeechRecognition();
                if (eventListener != null) {
                    eventListener.onSpeechToggle(false);
                }
                MobclickAgent.onEvent(mainActivity, "EditText");
                org.piwik.sdk.TrackHelper.track().event("Button-Android", "EnableEditText")
                        .name("EditText")
                        .value(0f).with(trackHelper);
                break;
            }
            case R.id.menu_praise: {
                // Each menu item closes the drawer first and runs its action on a handler 200 ms
                // later.
                drawerLayout.closeDrawer(Gravity.LEFT);
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW);
                        goToMarket.setData(Uri.parse("market://details?id=" + mainActivity.getPackageName()));
                        // Tries an app-store view intent first and falls back to a web page. If no
                        // app resolves either intent, nothing is started.
                        if (goToMarket.resolveActivity(mainActivity.getPackageManager()) != null) {
                            mainActivity.startActivity(goToMarket);
                        } else {
                            // goto other market
                            goToMarket.setData(Uri.parse("http://www.wandoujia.com/apps/" + mainActivity.getPackageName()));
                            if (goToMarket.resolveActivity(mainActivity.getPackageManager()) != null) {
                                mainActivity.startActivity(goToMarket);
                            }
                        }
                    }
                }, 200);
                MobclickAgent.onEvent(mainActivity, "praise");
                org.piwik.sdk.TrackHelper.track().event("Button-Android", "Praise")
                        .name("praise")
                        .value(0f).with(trackHelper);
                break;
            }
            case R.id.menu_feedback: {
                drawerLayout.closeDrawer(Gravity.LEFT);
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Builds an email with a fixed recipient, a fixed subject and an empty
                        // body, and shows it through a chooser.
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        String[] emailReciver = new String[]{"feedback@mail.example"};
                        String emailTitle = "[Android反馈]";
                        String emailContent = "";
                        emailIntent.setType("message/rfc822");
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, emailReciver);
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailTitle);
                        emailIntent.putExtra(Intent.EXTRA_TEXT, emailContent);
                        mainActivity.startActivity(Intent.createChooser(emailIntent, "Select email application."));
                    }
                }, 200);
                MobclickAgent.onEvent(mainActivity, "feedback");
                org.piwik.sdk.TrackHelper.track().event("Button-Android", "Feedback")
                        .name("feedback")
                        .value(0f).with(trackHelper);
                break;
            }
            case R.id.menu_help: {
                drawerLayout.closeDrawer(Gravity.LEFT);
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(mainActivity, CommonWebActivity.class);
                        intent.putExtra("webview_title", getResources().getString(R.string.help));
                        // The page URL is chosen by the device language, and the title comes from
                        // string resources.
                        if (isEnglishLocale()) {
                            intent.putExtra("webview_url", "http://www.app.example/help.html?lang=en");
                        } else {
                            intent.putExtra("webview_url", "http://www.app.example/help.html");
                        }
                        mainActivity.startActivity(intent);
                    }
                }, 200);
                MobclickAgent.onEvent(mainActivity, "help");
                org.piwik.sdk.TrackHelper.track().event("Button-Android", "Help")
                        .name("help")
                        .value(0f).with(trackHelper);
                break;
            }
            case R.id.menu_about: {
                drawerLayout.closeDrawer(Gravity.LEFT);
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(mainActivity, CommonWebActivity.class);
                        intent.putExtra("webview_title", getResources().getString(R.string.about));
                        // Chooses between two page variants in the same way as the help item.
                        if (isEnglishLocale()) {
                            intent.putExtra("webview_url", "http://www.app.example/aboutus.html?lang=en");
                        } else {
                            intent.putExtra("webview_url", "http://www.app.example/aboutus.html");
                        }
                        mainActivity.startActivity(intent);
                    }
                }, 200);
                MobclickAgent.onEvent(mainActivity, "about");
                org.piwik.sdk.TrackHelper.track().event("Button-Android", "About")
                        .name("about")
                        .value(0f).with(trackHelper);
                break;
            }
            case R.id.menu_settings: {
                drawerLayout.closeDrawer(Gravity.LEFT);
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Opens settings with no extras.
                        Intent intent = new Intent(mainActivity, SettingsActivity.class);
                        mainActivity.startActivity(intent);
                    }
                }, 200);
                MobclickAgent.onEvent(mainActivity, "settings");
                org.piwik.sdk.TrackHelper.track().event("Button-Android", "Settings")
                        .name("settings")
                        .value(0f).with(trackHelper);
                break;
            }
        }
    }
    //******************OnClickListener************************//


    //******************OnLayoutChangeListener************************//
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // The keyboard counts as open only while the text bar is showing and the list is shorter
        // than screen height minus the threshold. Example: on a 1920 px screen, a list height of
        // 1100 is under 1280, so the keyboard counts as open. The list then scrolls to position 0
        // so the latest item stays visible above the keyboard.
        if (isSpeechInputVisible() && recyclerView.getHeight() < screenHeight - keyboardHeightThreshold) {
            keyboardVisible = true;
            if (screenSwitchHelper != null) {  // no rotated
                // The orientation is locked while the keyboard is open, and only when a helper has
                // been set.
                screenSwitchHelper.lockOrientation();
            }
            recyclerView.smoothScrollToPosition(0);
        } else {
            // Any other layout clears the flag and unlocks the orientation again, so the state
            // follows each relayout.
            keyboardVisible = false;
            if (screenSwitchHelper != null) {
                screenSwitchHelper.unlockOrientation(mainActivity);  //can rotated
            }
        }
    }
    //******************OnLayoutChangeListener************************//


    public interface InterpreterEventListener {
        /**
         * Callbacks the host implements. onTextSubmit only ever receives non-empty text.
         * onSpeechToggle gets true when the view switches to recognition and false when it returns
         * to text. onLoadMore fires when scrolling stops near the far end of the list.
         */
        void onTextSubmit(String text);
        void onSpeechToggle(boolean isSpeech);
        void onInterpreterModeClick();
        void onLoadMore();
    }

    public void setEventListener(InterpreterEventListener eventListener) {
        // Holds a single listener; a later call replaces the earlier one.
        this.eventListener = eventListener;
    }

    public void setInterpreterModeButton(int mode) {
        // Mode 0 shows the simultaneous icon and label; any other value shows the alternate ones.
        if (mode == 0) {
            interpreterModeText.setText(R.string.simultaneous);
            interpreterModeImage.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(mainActivity, R.drawable.simultaneous_portrait));
        } else {
            interpreterModeText.setText(R.string.alternate);
            interpreterModeImage.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(mainActivity, R.drawable.alternate));
        }
    }

    public void setLanguageStateView(String language) {
        // Accepts the three language constants; any other value leaves the icon and label
        // unchanged.
        if (TextUtils.equals(language, AppConstant.LANG_AUTO)) {
            languageSwitchImage.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(mainActivity, R.drawable.langue_auto));
            languageSwitchText.setText(R.string.language_auto);
        } else if (TextUtils.equals(language, AppConstant.LANG_ZH)) {
            languageSwitchImage.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(mainActivity, R.drawable.putonghua));
            languageSwitchText.setText(R.string.language_zh);
        } else if (TextUtils.equals(language, AppConstant.LANG_EN)) {
            languageSwitchImage.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(mainActivity, R.drawable.english));
            languageSwitchText.setText(R.string.language_en);
        }
    }

    public void setRecyclerViewData(List<TranslateData> data) {
        // Replaces the whole list, then posts a scroll to position 0 so the scroll happens after
        // the new data has been laid out.
        replaceData(data);
        scrollToLatest();
    }

    public void setRmsChanged(int rmsdB) {
        // Passes each recognition volume reading straight to the animation.
        recognitionProgressView.onRmsChanged(rmsdB);
    }

    public void setScreenSwitchUtils(ScreenSwitchHelper screenSwitchHelper) {
        // Optional; when it is null, onLayoutChange neither locks nor unlocks the orientation.
        this.screenSwitchHelper = screenSwitchHelper;
    }

    public void setTrackHelper(org.piwik.sdk.Tracker trackHelper) {
        // Used by every tracking call in onClick.
        this.trackHelper = trackHelper;
    }

}
