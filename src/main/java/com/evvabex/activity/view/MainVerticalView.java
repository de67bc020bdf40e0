/*
 * Builds the portrait screen of a translation conversation: a reversed message list, a drawer
 * menu, a language switch, an interpreter-mode button and an input bar that toggles between a text
 * field and a speech recognition animation. The constructor inflates the layout, looks up the
 * views and wires every click, text, scroll and layout callback to this view. User actions go out
 * through ViewEventListener or straight to MainActivity, while the hosting code pushes data,
 * language state and recognition levels back in through the public setters. Keyboard visibility is
 * inferred from the list height in onLayoutChange and is read by the scroll, click and back
 * handling.
 */
package com.evvabex.activity.view;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import androidx.core.content.ContextCompat;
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
import com.evvabex.activity.adapter.MessageAdapter;
import com.evvabex.activity.util.ScreenSwitchUtils;
import com.evvabex.activity.utils.ScreenUtils;
import com.evvabex.activity.model.TranslateData;
import com.evvabex.activity.view.speechrecognitionview.RecognitionProgressView;
import com.evvabex.activity.common.AppConstant;

import java.util.HashMap;
import java.util.List;

import org.piwik.sdk.TrackHelper;
import org.piwik.sdk.Tracker;

/**
 * Custom FrameLayout that must be created with a MainActivity context, because the constructor
 * casts the context to that type.
 */
public class MainVerticalView extends FrameLayout implements View.OnClickListener,
        View.OnLayoutChangeListener {


    private View contentView;
    private MainActivity activity;
    private DrawerLayout drawerLayout;
    private RecyclerView recyclerView;
    private MessageAdapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * Holds findLastVisibleItemPosition, the highest visible adapter position;
     * onScrollStateChanged compares it with the item count to decide when to load more.
     */
    private int firstVisiblePosition;
    /**
     * Holds findFirstVisibleItemPosition, the lowest visible adapter position; it reaching 0 ends
     * a forced scroll.
     */
    private int lastVisiblePosition;
    private LinearLayout interpreterModeButton;
    private ImageView interpreterModeImage;
    private TextView interpreterModeText;
    private LinearLayout languageSwitchButton;
    private ImageView languageSwitchImage;
    private TextView languageSwitchText;
    /**
     * Set by forceScrollToFirst and cleared by the scroll listener once position 0 is visible;
     * while true, load-more requests are suppressed.
     */
    private boolean pendingScrollToTop;
    private LinearLayout textInputLayout;
    private RecognitionProgressView recognitionProgress;
    private ImageButton speechButton;
    private EditText editText;
    /**
     * 0 means the input button starts speech recognition, 1 means it sends the typed text; the
     * text watcher keeps it in step with whether the field is empty.
     */
    private int inputMode = 0;
    private ScreenSwitchUtils screenSwitchUtils;
    /**
     * Set only by onLayoutChange from the list height, then read by the drag, menu, speech-button
     * and back handling.
     */
    private boolean keyboardVisible;
    private int screenHeight = 0;
    /**
     * One third of the screen height; the list must shrink by more than this before the keyboard
     * counts as shown.
     */
    private int keyboardHeightThreshold = 0;
    private Tracker trackHelper;

    /**
     * Callbacks to the host; most calls are guarded by a null check, so nothing is sent before
     * setEventListener is called.
     */
    private ViewEventListener eventListener = null;

    /**
     * Contract through which the view reports user intent instead of acting on it: mode toggle,
     * text to send, speech start or stop, item taps and requests for older items.
     */
    public interface ViewEventListener {
        void onInterpreterModeClick();

        void onSendText(String text);

        void onSpeechInput(boolean start);

        void onItemClick(int position, View view, RecyclerView.ViewHolder holder);

        void onLoadMore();
    }


    /**
     * Inflates vertical_view without a parent and adds it as the only child, so findViewById on
     * this view reaches the inflated children. The keyboard threshold is derived from the screen
     * height, for example 1920 px gives 640 px. initViews must run before bindListeners, which
     * uses the fields it fills.
     */
    public MainVerticalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (MainActivity) context;
        contentView = LayoutInflater.from(getContext()).inflate(R.layout.vertical_view, null);
        addView(contentView);

        screenHeight = ScreenUtils.getScreenHeight(context);
        keyboardHeightThreshold = screenHeight / 3;

        initViews();
        bindListeners();
    }


    /**
     * Gives the list a reversed vertical layout, so adapter position 0 sits at the bottom and
     * higher positions stack upward. The adapter starts with null data until setData or
     * setRecyclerViewData supplies a list.
     */
    private void initViews() {
        drawerLayout = (DrawerLayout) findViewById(R.id.portrait_drawerlayout);
        recyclerView = (RecyclerView) findViewById(R.id.main_recyclerview);
        layoutManager = new CLinearLayoutManager(activity, LinearLayoutManager.VERTICAL, true);
        layoutManager.setReverseLayout(true);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MessageAdapter(activity, null);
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
        // Four palette colors for the recognition animation, set before play so the first frames
        // already use them.
        int[] colors = {
                ContextCompat.getColor(activity, R.color.color1),
                ContextCompat.getColor(activity, R.color.color2),
                ContextCompat.getColor(activity, R.color.color3),
                ContextCompat.getColor(activity, R.color.color4)
        };
        recognitionProgress = (RecognitionProgressView) findViewById(R.id.portrait_recognitionprogress);
        recognitionProgress.setColors(colors);
        recognitionProgress.play();
    }

    /**
     * Routes every button and menu entry to onClick, listens for its own layout changes to track
     * the keyboard, and installs the text, editor, scroll and item-click callbacks.
     */
    private void bindListeners() {
        findViewById(R.id.menu_button).setOnClickListener(this);
        languageSwitchButton.setOnClickListener(this);
        speechButton.setOnClickListener(this);
        recognitionProgress.setOnClickListener(this);
        interpreterModeButton.setOnClickListener(this);
        addOnLayoutChangeListener(this);

        findViewById(R.id.menu_praise).setOnClickListener(this);
        findViewById(R.id.menu_about).setOnClickListener(this);
        findViewById(R.id.menu_feedback).setOnClickListener(this);
        findViewById(R.id.menu_help).setOnClickListener(this);
        findViewById(R.id.menu_settings).setOnClickListener(this);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Swaps the button icon on each edit, so clearing the field after a send returns the
            // button to speech mode.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The button records speech while the field is empty and sends text otherwise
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

        // Sends on the keyboard's send action or on any Enter key event; returning true consumes
        // the event, returning false lets the default handling run.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId != EditorInfo.IME_ACTION_SEND
                        && (keyEvent == null || keyEvent.getKeyCode() != KeyEvent.KEYCODE_ENTER)) {
                    return false;
                }
                sendInputText();
                return true;
            }
        });


        // Tracks visible positions during scrolls and uses idle states to request older items or
        // to continue a forced scroll to position 0.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Starting a finger drag while the keyboard is up hides the keyboard.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING && keyboardVisible) {
                    hideKeyboard();
                }

                // Because the layout is reversed, the highest positions are at the top. With 20
                // items and position 18 as the highest visible one, 18 + 2 >= 20, so reaching the
                // top while idle requests more items, unless a forced scroll is still running.
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && firstVisiblePosition + 2 >= layoutManager.getItemCount() && !pendingScrollToTop) {
                    eventListener.onLoadMore();
                } else if (pendingScrollToTop && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Keep scrolling until position 0 has been reached
                    if (lastVisiblePosition > 0) {
                        recyclerView.smoothScrollToPosition(0);
                    } else {
                        pendingScrollToTop = false;
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The two fields are filled crosswise: the first from the last visible position
                // and the second from the first visible position.
                firstVisiblePosition = layoutManager.findLastVisibleItemPosition();
                lastVisiblePosition = layoutManager.findFirstVisibleItemPosition();
            }
        });

        // Converts the tapped holder to its adapter position before passing it on, so the host
        // receives a position together with the view and holder.
        adapter.setOnItemClickListener(new MessageAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder viewHolder) {
                if (eventListener != null) {
                    int position = recyclerView.getChildAdapterPosition(viewHolder.itemView);
                    eventListener.onItemClick(position, view, viewHolder);
                }
            }
        });

    }

    /**
     * Shared by the editor action and the send button. Empty text or a missing listener leaves the
     * field untouched; otherwise the text is handed to the listener and the field is cleared,
     * which switches the button back to speech mode.
     */
    private void sendInputText() {
        String text = editText.getText().toString();
        if (!TextUtils.isEmpty(text) && eventListener != null) {
            eventListener.onSendText(text);
            editText.setText("");
        }
    }

    /**
     * Unlike scrollToFirst, this keeps re-issuing the scroll from the scroll listener until
     * position 0 is actually visible, and it blocks load-more requests meanwhile.
     */
    public void forceScrollToFirst() {
        pendingScrollToTop = true;
        scrollToFirst();
    }

    /**
     * Passes the adapter's current item count along with the given position to the adapter's
     * refreshItems.
     */
    public void refreshItems(int position) {
        adapter.refreshItems(adapter.getItemCount(), position);
    }


    /**
     * Replaces the adapter data, then scrolls to position 0 at the bottom of the reversed list.
     */
    public void setRecyclerViewData(List<TranslateData> modelList) {
        setData(modelList);
        scrollToFirst();
    }


    public void setData(List<TranslateData> modelList) {
        adapter.setData(modelList);
    }

    /**
     * Posting defers the scroll until after the pending layout pass, so items just given to the
     * adapter are laid out first; any exception from the scroll is ignored.
     */
    public void scrollToFirst() {
        this.post(new Runnable() {
            @Override
            public void run() {
                try {
                    recyclerView.smoothScrollToPosition(0);
                } catch (Exception e) {
                }
            }
        });
    }

    public void insertItem(int position) {
        adapter.insertItem(position);
    }

    /**
     * Appends through the adapter and scrolls to position 0 after a 100 ms delay; an exception
     * from addData skips the scroll and is ignored.
     */
    public void addData(List<TranslateData> messageList) {
        try {
            adapter.addData(messageList);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    recyclerView.smoothScrollToPosition(0);
                }
            }, 100);
        } catch (Exception e) {
        }
    }


    public void finishRecognition() {
        recognitionProgress.finish();
    }

    public void refreshItem(int position) {
        adapter.refreshItem(position);
    }


    /**
     * Single dispatcher for every clickable view registered in bindListeners; most branches also
     * send an analytics event to both trackers.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Hides the keyboard before opening the left drawer, so the keyboard does not stay
            // over the menu.
            case R.id.menu_button:
                if (keyboardVisible) {
                    hideKeyboard();
                }
                drawerLayout.openDrawer(Gravity.LEFT);

                MobclickAgent.onEvent(activity, "OpenMenu");
                TrackHelper.track().event("Button-Android", "OpenMenu").name("OpenMenu").value(0f)
                        .with(trackHelper);

                break;
            case R.id.portrait_interpretermode_button:
                if (eventListener != null) {
                    eventListener.onInterpreterModeClick();
                }
                break;
            // Cycles the spoken language auto, then Chinese, then English, then back to auto. Each
            // step inserts a localized notice item into the list, updates the switch icon and
            // tells the activity; the second argument to setLanguageMode is true only while the
            // speech view is showing.
            case R.id.portrait_languageswitch_button:
                String languageState = "";
                if (TextUtils.equals(activity.getLanguageMode(), AppConstant.LANG_AUTO)) {
                    languageState = AppConstant.LANG_ZH;
                    insertItem(activity.addLocalizedTranslation("change_to_zh_mode",
                            "接下来小译会认为您说的是中文哦", "Please speak Chinese"));
                } else if (TextUtils.equals(activity.getLanguageMode(), AppConstant.LANG_ZH)) {
                    languageState = AppConstant.LANG_EN;
                    insertItem(activity.addLocalizedTranslation("change_to_en_mode",
                            "接下来小译会认为您说的是英文哦", "Please speak English"));
                } else if (TextUtils.equals(activity.getLanguageMode(), AppConstant.LANG_EN)) {
                    languageState = AppConstant.LANG_AUTO;
                    insertItem(activity.addLocalizedTranslation("change_to_auto_language_mode",
                            "小译将会智能识别您说的语种", "Listen to both languages now"));
                }
                setLanguageStateView(languageState);
                activity.setLanguageMode(languageState, isTextInputVisible() ? false : true);

                HashMap<String, String> eventMap = new HashMap<>();
                eventMap.put("languageState", languageState);
                eventMap.put("type", "竖屏");
                MobclickAgent.onEvent(activity, "ChangeLanguageState", eventMap);
                TrackHelper.track().event("Button-Android","ChangeLanguageState")
                        .name(languageState + "").value(0f)
                        .with(trackHelper);

                break;

            // In speech mode the text bar collapses with a circular reveal that shrinks from its
            // full width to 0; the swap to the speech view and the start callback run when the
            // animation ends or is cancelled. Before Lollipop the swap happens at once. In send
            // mode the button just sends the text.
            case R.id.portrait_edittext_botton:
                if (inputMode == 0) {
                    if (keyboardVisible) {
                        hideKeyboard();
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Animator animator = ViewAnimationUtils.createCircularReveal(textInputLayout,
                                textInputLayout.getWidth() / 2, textInputLayout.getHeight() / 2,
                                textInputLayout.getWidth(), 0);
                        animator.setDuration(250);
                        animator.start();
                        animator.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                showSpeechView();
                                if (eventListener != null) {
                                    eventListener.onSpeechInput(true);
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {
                                showSpeechView();
                                if (eventListener != null) {
                                    eventListener.onSpeechInput(true);
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {

                            }
                        });
                    } else {
                        showSpeechView();
                        if (eventListener != null) {
                            eventListener.onSpeechInput(true);
                        }
                    }

                    // Runs right away, not after the collapse animation, so the recognition
                    // animation is already restarted when the speech view appears.
                    playRecognition(true);

                    MobclickAgent.onEvent(activity, "SpeechRecognition");
                    TrackHelper.track().event("Button-Android", "EnableSpeechRecognition").name("SpeechRecognition").value(0f)
                            .with(trackHelper);
                } else {
                    sendInputText();
                }
                break;
            // Tapping the recognition animation returns to text input and tells the listener to
            // stop speech input.
            case R.id.portrait_recognitionprogress:
                showTextInput();
                if (eventListener != null) {
                    eventListener.onSpeechInput(false);
                }

                MobclickAgent.onEvent(activity, "EditText");
                TrackHelper.track().event("Button-Android", "EnableEditText").name("EditText").value(0f)
                        .with(trackHelper);

                break;
            // Each menu entry closes the drawer first and opens its target after 200 ms, so the
            // drawer has started closing before the next screen appears.
            case R.id.menu_praise:
                drawerLayout.closeDrawer(Gravity.LEFT);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Tries the app store page for this package first and falls back to a web
                        // page; if neither intent resolves, nothing opens.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=" + activity.getPackageName()));
                        if (intent.resolveActivity(activity.getPackageManager()) != null) {
                            activity.startActivity(intent);
                        } else {
                            intent.setData(Uri.parse("http://www.wandoujia.com/apps/" + activity.getPackageName()));
                            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                                activity.startActivity(intent);
                            }
                        }

                    }
                }, 200);


                MobclickAgent.onEvent(activity, "praise");
                TrackHelper.track().event("Button-Android", "Praise").name("praise").value(0f)
                        .with(trackHelper);

                break;
            case R.id.menu_feedback:
                drawerLayout.closeDrawer(Gravity.LEFT);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Opens a chooser of email apps with the recipient and subject already
                        // filled in.
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("message/rfc822");
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                        intent.putExtra(Intent.EXTRA_SUBJECT, "[Android反馈]");
                        intent.putExtra(Intent.EXTRA_TEXT, "");
                        activity.startActivity(intent.createChooser(intent, "Select email application."));
                    }
                }, 200);


                MobclickAgent.onEvent(activity, "feedback");
                TrackHelper.track().event("Button-Android", "Feedback").name("feedback").value(0f)
                        .with(trackHelper);

                break;
            case R.id.menu_help:
                drawerLayout.closeDrawer(Gravity.LEFT);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The help page URL takes an English variant when isEnglishLocale is true.
                        Intent intent = new Intent(activity, CommonWebActivity.class);
                        intent.putExtra("webview_title", getResources().getString(R.string.help));
                        if (isEnglishLocale()) {
                            intent.putExtra("webview_url", "http://app.example/help.html?lang=en");
                        } else {
                            intent.putExtra("webview_url", "http://app.example/help.html");
                        }
                        activity.startActivity(intent);
                    }
                }, 200);


                MobclickAgent.onEvent(activity, "help");
                TrackHelper.track().event("Button-Android", "Help").name("help").value(0f)
                        .with(trackHelper);

                break;
            case R.id.menu_about:
                drawerLayout.closeDrawer(Gravity.LEFT);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The about page URL is chosen by locale the same way as the help page.
                        Intent intent = new Intent(activity, CommonWebActivity.class);
                        intent.putExtra("webview_title", getResources().getString(R.string.about));
                        if (isEnglishLocale()) {
                            intent.putExtra("webview_url", "http://app.example/aboutus.html?lang=en");
                        } else {
                            intent.putExtra("webview_url", "http://app.example/aboutus.html");
                        }
                        activity.startActivity(intent);
                    }
                }, 200);

                MobclickAgent.onEvent(activity, "about");
                TrackHelper.track().event("Button-Android", "About").name("about").value(0f)
                        .with(trackHelper);

                break;
            case R.id.menu_settings:
                drawerLayout.closeDrawer(Gravity.LEFT);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Started for a result with request code 100, so the activity receives the
                        // settings result in onActivityResult.
                        Intent intent = new Intent(activity, SettingsActivity.class);
                        activity.startActivityForResult(intent, 100);
                    }
                }, 200);


                MobclickAgent.onEvent(activity, "settings");
                TrackHelper.track().event("Button-Android", "Settings").name("settings").value(0f)
                        .with(trackHelper);

                break;
        }

    }

    /**
     * Hides the soft keyboard using the edit field's window token.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }


    /**
     * Runs on every layout of this view. While the text bar is visible, a list shorter than screen
     * height minus the threshold counts as keyboard open: with a 1920 px screen, a list below 1280
     * px sets keyboardVisible, stops the screen switch helper and scrolls to position 0. Any other
     * layout clears the flag and restarts the helper.
     */
    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // A list noticeably shorter than the screen means the soft keyboard is showing
        if (isTextInputVisible() && recyclerView.getHeight() < screenHeight - keyboardHeightThreshold) {
            keyboardVisible = true;
            if (screenSwitchUtils != null) {
                screenSwitchUtils.stop();
            }
            recyclerView.smoothScrollToPosition(0);
        } else {
            keyboardVisible = false;
            if (screenSwitchUtils != null) {
                screenSwitchUtils.start(activity);
            }
        }
    }

    /**
     * Swaps the text bar out for the recognition animation without animating.
     */
    private void showSpeechView() {
        textInputLayout.setVisibility(View.GONE);
        recognitionProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the text bar and, on Lollipop and above, expands it with a circular reveal from radius
     * 0 to its width. The pre-draw listener waits until the bar has a measured size and removes
     * itself so the reveal runs only once.
     */
    public void showTextInput() {
        recognitionProgress.setVisibility(View.GONE);
        textInputLayout.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            textInputLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public boolean onPreDraw() {
                    textInputLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                    Animator animator = ViewAnimationUtils.createCircularReveal(textInputLayout,
                            textInputLayout.getWidth() / 2,
                            textInputLayout.getHeight() / 2, 0,
                            textInputLayout.getWidth());
                    animator.setInterpolator(new AccelerateInterpolator());
                    animator.setDuration(250);
                    animator.start();
                    return true;
                }
            });
        }
    }

    /**
     * Forwards the recognizer's volume level to the animation.
     */
    public void setRmsChanged(int rmsdB) {
        recognitionProgress.onRmsChanged(rmsdB);
    }

    public boolean isTextInputVisible() {
        return textInputLayout.getVisibility() == View.VISIBLE;
    }

    public int getSpeakingItem() {
        return adapter.getSpeakingItem();
    }

    public void setSpeakingItem(int position) {
        adapter.setSpeakingItem(position);
    }


    /**
     * Restarts the animation only when start is true and it is not already playing; start false
     * does nothing.
     */
    public void playRecognition(boolean start) {
        if (start && !recognitionProgress.isPlaying()) {
            recognitionProgress.stop();
            recognitionProgress.play();
        }
    }

    public void setEventListener(ViewEventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Updates the switch icon and label for auto, Chinese or English; any other value leaves them
     * unchanged.
     */
    public void setLanguageStateView(String languageState) {
        if (TextUtils.equals(languageState, AppConstant.LANG_AUTO)) {
            languageSwitchImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.langue_auto));
            languageSwitchText.setText(R.string.language_auto);
        } else if (TextUtils.equals(languageState, AppConstant.LANG_ZH)) {
            languageSwitchImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.putonghua));
            languageSwitchText.setText(R.string.language_zh);
        } else if (TextUtils.equals(languageState, AppConstant.LANG_EN)) {
            languageSwitchImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.english));
            languageSwitchText.setText(R.string.language_en);
        }
    }

    /**
     * 0 selects the simultaneous icon and label; every other value selects the alternate ones.
     */
    public void setInterpreterModeButton(int interpretMode) {
        if (interpretMode == 0) {
            interpreterModeText.setText(R.string.simultaneous);
            interpreterModeImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.simultaneous_portrait));
        } else {
            interpreterModeText.setText(R.string.alternate);
            interpreterModeImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.alternate));
        }
    }

    /**
     * Back handling in priority order: close an open drawer, else hide the keyboard, else return
     * false so the caller handles back itself.
     */
    public boolean handleBack() {
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
            return true;
        } else if (keyboardVisible) {
            hideKeyboard();
            return true;
        } else {
            return false;
        }
    }

    /**
     * True when the language code of the configured locale ends in "en".
     */
    private boolean isEnglishLocale() {
        return getResources().getConfiguration().locale.getLanguage().endsWith("en");
    }

    /**
     * Optional; onLayoutChange skips the helper while it is null.
     */
    public void setScreenSwitchUtils(ScreenSwitchUtils screenSwitchUtils) {
        this.screenSwitchUtils = screenSwitchUtils;
    }

    /**
     * Tracker used by every TrackHelper event call in onClick.
     */
    public void setTrackHelper(Tracker trackHelper) {
        this.trackHelper = trackHelper;
    }


}
