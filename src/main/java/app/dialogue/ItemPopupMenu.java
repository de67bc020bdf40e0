/*
 * Builds a per-item action popup for a list of Information records. It picks the layout from the
 * item's type and routes each button to copying, sharing, word-book changes, analytics or an
 * ItemMenuListener. show() stores the item, inflates a fresh content view, wires its buttons to
 * onClick and then positions the window through showAtAnchor, which measures that new view.
 * onClick reads the item stored by the last show() call and ends by dismissing the window. The
 * menu listener must be set before a click reaches any branch that calls it.
 */
package app.dialogue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.VIPCenterActivity;
import com.evvabex.activity.model.DictionaryData;
import com.evvabex.activity.model.FileData;
import com.evvabex.activity.model.ImageTextData;
import com.evvabex.activity.model.Information;
import com.evvabex.activity.model.NewWord;
import com.evvabex.activity.utils.DataTrackingUtil;
import com.evvabex.activity.utils.DensityUtils;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.ShareUtils;
import com.evvabex.activity.utils.ToastUtils;
import com.evvabex.activity.utils.UrlManager;
import com.evvabex.activity.utils.UserManager;
import com.evvabex.activity.view.DrawableTextView;
import com.umeng.analytics.MobclickAgent;

import app.dictionary.WordbookManager;

public class ItemPopupMenu implements View.OnClickListener {

    private Activity activity;
    private PopupWindow popupWindow;
    private ItemMenuListener menuListener = null;
    /**
     * Holds the item from the most recent show(). onClick reads it, so clicks act on whichever
     * item was shown last.
     */
    private Information information;
    private View contentView;
    /**
     * Recomputed on every showAtAnchor call, because show() replaces the content view each time.
     */
    private int popupWidth, popupHeight;
    private WordbookManager wordBookHelper;
    /**
     * Id from the word-book existence check. A non-empty value makes the word-book button remove
     * the word instead of adding it. Only onChecked writes it, so a value from an earlier item
     * remains until the next check reports.
     */
    private String newWordId;

    public ItemPopupMenu(Activity activity) {
        this.activity = activity;
        // No content view is given here; show() supplies a new one for each item.
        popupWindow = new PopupWindow(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setAnimationStyle(R.style.popup_anim);
        popupWindow.setOutsideTouchable(true);
        // Needed together with outside-touchable so that taps outside the window close the popup.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
    }

    /**
     * Puts the text on the clipboard, then shows the given string resource as a long toast.
     */
    private void showCopyToast(String content, int id) {
        KeyboardUtils2.copyToClipboard(activity, content);
        ToastUtils.showLongToastRes(activity, id);
    }

    /**
     * Relies on contentView having been set by show() just before.
     */
    private void showAtAnchor(View parent, View anchor) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        popupWidth = contentView.getMeasuredWidth();
        popupHeight = contentView.getMeasuredHeight();

        int y = location[1];
        // The popup moves above the anchor only when the anchor's top is at least twice the popup
        // height from the top of the screen. With a height of 150, y 400 becomes 250. With y 250
        // it stays at 250, so the popup overlays the anchor's top.
        if (y - popupHeight >= popupHeight) {
            y -= popupHeight;
        }

        // With a 600 px anchor, a 400 px popup and 6 dp = 18 px, x is left + 218. A popup as wide
        // as the anchor or wider starts 18 px left of the anchor.
        if (popupWidth < anchor.getWidth()) {
            // right-align the popup with the anchor
            popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, location[0] + anchor.getWidth() - popupWidth + DensityUtils.dp2px(activity, 6.0F), y);
        } else {
            popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, location[0] - DensityUtils.dp2px(activity, 6.0F), y);
        }
    }

    public void hide() {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    public void setMenuListener(ItemMenuListener menuListener) {
        this.menuListener = menuListener;
    }

    /**
     * Does nothing for a null item. isSplashModeHide chooses between two translation layouts, and
     * only for type 1. Any exception while inflating, wiring or showing is caught here and not
     * reported.
     */
    public void show(View parent, View anchor, Information information, boolean isSplashModeHide) {
        if (information == null) {
            return;
        }
        try {
            this.information = information;
            if (this.information.getType() == 1) {
                contentView = LayoutInflater.from(activity).inflate(!isSplashModeHide ? R.layout.item_splash_translate_pop_window : R.layout.item_translate_pop_window, null);
                popupWindow.setContentView(contentView);
                contentView.findViewById(R.id.item_pop_copy_src).setOnClickListener(this);
                contentView.findViewById(R.id.item_pop_copy_trans).setOnClickListener(this);
                contentView.findViewById(R.id.item_pop_copy_src).setOnClickListener(this);
                contentView.findViewById(R.id.item_pop_share).setOnClickListener(this);
                contentView.findViewById(R.id.item_pop_delete).setOnClickListener(this);
                contentView.findViewById(R.id.item_pop_splash_mode).setOnClickListener(this);
                contentView.findViewById(R.id.item_pop_edit_style).setOnClickListener(this);
                contentView.findViewById(R.id.item_pop_replay_trans).setOnClickListener(this);
                contentView.findViewById(R.id.item_pop_replay_src).setOnClickListener(this);

                // For non-VIP users the AI-comparison button is dimmed but stays clickable;
                // onClick sends them to the VIP centre instead.
                DrawableTextView aiModeView = (DrawableTextView)contentView.findViewById(R.id.item_pop_ai_mode);
                if(UserManager.getInstance().isVip()){
                    aiModeView.setTopDrawable(R.drawable.ai_comparison);
                } else{
                    aiModeView.setTopDrawable(R.drawable.ai_comparison_no_vip);
                    aiModeView.setTextColor(Color.parseColor("#BEC2C0"));
                }

                aiModeView.setOnClickListener(this);

                //生词本添加功能
                wordBookHelper = new WordbookManager(activity, new WordbookManager.WordbookListener() {
                    @Override
                    public void onAdded(NewWord word) {

                    }

                    @Override
                    public void onRemoved() {

                    }

                    @Override
                    public void onChecked(boolean existed, String id) {
                        // Written on every check result, replacing the previous item's id. onClick
                        // removes the word when this id is non-empty and adds it otherwise.
                        newWordId = id;
                        // Only the existing case changes the button's text, icon and colour.
                        if (existed) {
                            DrawableTextView wordBookView = (DrawableTextView)contentView.findViewById(R.id.item_pop_wordbook);
                            wordBookView.setText("已添加");
                            wordBookView.setTopDrawable(R.drawable.item_work_book_added);
                            wordBookView.setTextColor(Color.parseColor("#BEC2C0"));
                        }
                    }
                });

                // Checks this translation's source text with its translation type. The word-book
                // button reflects the result only once onChecked is called.
                String originalText = information.getTranslateData().getInputText();
                wordBookHelper.checkWordExists(originalText, information.getTranslateData().getTransType());
                contentView.findViewById(R.id.item_pop_wordbook).setOnClickListener(this);
                contentView.findViewById(R.id.item_pop_edit_original).setOnClickListener(this);
            } else if (this.information.getType() == 12
                    || information.getType() == 14) {
                // these item types only offer deletion
                contentView = LayoutInflater.from(activity).inflate(R.layout.item_delete_pop_window, null);
                popupWindow.setContentView(contentView);
                contentView.findViewById(R.id.item_pop_delete).setOnClickListener(this);
            } else {
                // Every other type uses the web layout with copy, share and delete; their onClick
                // branches choose the text by type.
                contentView = LayoutInflater.from(activity).inflate(R.layout.item_web_pop_window, null);
                popupWindow.setContentView(contentView);
                contentView.findViewById(R.id.item_pop_copy).setOnClickListener(this);
                contentView.findViewById(R.id.item_pop_share).setOnClickListener(this);
                contentView.findViewById(R.id.item_pop_delete).setOnClickListener(this);
            }
            showAtAnchor(parent, anchor);
        } catch (Exception e) {
        }
    }

    @Override
    public void onClick(final View v) {
        Tracker.onClick(v);
        switch (v.getId()) {
            case R.id.item_pop_replay_src:
                // Records 1 for the source side before the listener call; the translation branch
                // records 2.
                this.information.getTranslateData().setRead(1);
                menuListener.onRead(this.information.getTranslateData().getInputText(), this.information.getTranslateData().getInputLanguage(), this.information.getTranslateData().getInputSpeech());
                DataTrackingUtil.trackEvent("click_pop_menu_item", "item", "read_source");
                break;

            case R.id.item_pop_replay_trans:
                this.information.getTranslateData().setRead(2);
                menuListener.onRead(this.information.getTranslateData().getTranslateText(), this.information.getTranslateData().getTranslateLanguage(), this.information.getTranslateData().getTranslateSpeech());
                DataTrackingUtil.trackEvent("click_pop_menu_item", "item", "read_translation");
                break;

            case R.id.item_pop_replay:
                menuListener.onReplay();
                break;

            case R.id.item_pop_edit_original:
                DataTrackingUtil.trackSimpleEvent("click_edit_source_text");
                menuListener.onEditOriginal();
                break;

            case R.id.item_pop_edit_style:
                menuListener.onEditStyle();
                break;

            case R.id.item_pop_splash_mode:
                menuListener.onSplashMode();
                break;

            case R.id.item_pop_ai_mode:
                // For VIP users the popup is closed before onAiMode runs with the item; other
                // users are sent to the VIP centre. The click event is tracked in both cases.
                if (UserManager.getInstance().isVip()) {
                    popupWindow.dismiss();
                    menuListener.onAiMode(information);
                } else {
                    DataTrackingUtil.trackSimpleEvent("compare_model_to_vip_center");
                    activity.startActivity(new Intent(activity, VIPCenterActivity.class));
                }
                DataTrackingUtil.trackSimpleEvent("click_model_compare_from_menu");
                break;

            case R.id.item_pop_share:
                // Each type shares different data. A type not listed here, or type 1 without
                // translation data, shares nothing, but the share event is still tracked.
                if (this.information.getType() == 4) {
                    ShareUtils.shareText(activity, this.information.getImageTextData().getUrl(), "", UserManager.getInstance().resolveUserId(activity));
                } else if (this.information.getType() == 6) {
                    ShareUtils.shareLink(activity, this.information.getImageTextData().getUrl(),
                            this.information.getImageTextData().getDataId());
                    MobclickAgent.onEvent(activity, "share_browse");
                } else if (this.information.getType() == 7) {
                    DictionaryData data = this.information.getDictionaryData();
                    ShareUtils.shareUrlMessage(activity, data.getItem(), data.getTransType());
                    MobclickAgent.onEvent(activity, "share_dictionary");
                } else if (this.information.getType() == 8) {
                    ImageTextData data = this.information.getImageTextData();
                    // Joined with newlines in this order: target title, source title, target
                    // summary, source summary, then the URL.
                    String s = data.getTitleTarget() + "\n" + data.getTitleSource()
                            + "\n" + data.getSummaryTarget() + "\n"
                            + data.getSummarySource() + "\n"
                            + data.getUrl();
                    ShareUtils.shareText(activity, s, "", UserManager.getInstance().resolveUserId(activity));
                } else if (this.information.getType() == 11) {// 分享链接
                    if (this.information.getFileData() != null) {
                        // Only file states 1 and 6 produce a share card with the file's share URL.
                        // Any other state shows a toast instead, and a null file shares nothing.
                        if (information.getFileData().getState() == 1 || information.getFileData().getState() == 6) {
                            FileData dt = this.information.getFileData();
                            ShareUtils.shareCard(activity, dt.getName(), activity.getString(R.string.file_share_content), UrlManager.Companion.getInstance().getFileShareUrl(dt.getFileId(), dt.getFileType()), "");
                            MobclickAgent.onEvent(activity, "file_share_link");
                        } else {
                            ToastUtils.showLongToast(activity, activity.getString(R.string.generating_sharing_links));
                        }
                    }
                } else if (this.information.getType() == 13) {
                    ShareUtils.shareText(activity, this.information.getImageTextData().getUrl(), "", UserManager.getInstance().resolveUserId(activity));
                } else if (this.information.getType() == 1 && this.information.getTranslateData() != null) {
                    String s = this.information.getTranslateData().getInputText() + '\n'
                            + this.information.getTranslateData().getTranslateText();
                    ShareUtils.shareText(activity, s, "", UserManager.getInstance().resolveUserId(activity));
                }
                DataTrackingUtil.trackEvent("click_pop_menu_item", "item", "share");
                break;

            case R.id.item_pop_delete:
                // hide() closes the window before tracking, so the dismiss at the end of onClick
                // has nothing left to close.
                menuListener.onDelete();
                hide();
                DataTrackingUtil.trackEvent("click_pop_menu_item", "item", "delete");
                break;

            case R.id.item_pop_copy:    // web/link正文内容
                // Starts empty, so a type with no branch below copies an empty string but still
                // shows the completion toast.
                String copyText = "";
                if (this.information.getType() == 6
                        || this.information.getType() == 4) {
                    copyText = this.information.getImageTextData().getUrl();
                    MobclickAgent.onEvent(activity, "copy_url");
                } else if (this.information.getType() == 7) {
                    DictionaryData data = this.information.getDictionaryData();
                    // The pronunciation line is included only when it is non-empty. That gives
                    // item, pronunciation and explanations on three lines, or two lines without
                    // the pronunciation.
                    if (TextUtils.isEmpty(data.getPron())) {
                        copyText = data.getItem() + '\n' + data.getExplainations();
                    } else {
                        copyText = data.getItem() + '\n' + data.getPron() + '\n' + data.getExplainations();
                    }
                    MobclickAgent.onEvent(activity, "copy_dictionary");
                } else if (this.information.getType() == 8) {
                    ImageTextData data = this.information.getImageTextData();
                    copyText = data.getTitleTarget() + '\n'
                            + data.getTitleSource() + '\n'
                            + data.getSummaryTarget() + '\n'
                            + data.getSummarySource();
                } else if (this.information.getType() == 13) {
                    copyText = this.information.getImageTextData().getUrl();
                }
                showCopyToast(copyText, R.string.copy_complete);
                break;


            case R.id.item_pop_copy_src:

                // The whole branch, toast and tracking included, is skipped when the item has no
                // translation data.
                if (this.information.getTranslateData() != null) {
                    showCopyToast(this.information.getTranslateData().getInputText(), R.string.copied_original);
                    DataTrackingUtil.trackEvent("click_pop_menu_item", "item", "copy_source");
                }
                break;

            case R.id.item_pop_copy_trans:
                showCopyToast(this.information.getTranslateData().getTranslateText(), R.string.copied_translated);
                DataTrackingUtil.trackEvent("click_pop_menu_item", "item", "copy_translation");
                break;

            case R.id.item_pop_wordbook:

                String originalText = information.getTranslateData().getInputText();
                // Toggles based on the id from the last existence check; only adding is tracked.
                if (!TextUtils.isEmpty(newWordId)) {
                    wordBookHelper.removeWord(newWordId);
                } else {
                    wordBookHelper.addWordFromTextVoice(originalText, information.getTranslateData().getTransType());
                    DataTrackingUtil.trackEvent("click_pop_menu_item", "item", "new_word_book");
                }

                break;
            case R.id.item_sharefile:
                menuListener.onShareFile();
                break;
            case R.id.item_openbyother:
                menuListener.onOpenByOther();
                break;
            case R.id.item_download:
                menuListener.onDownload();
                break;
        }
        // Runs after every branch, including the VIP-centre redirect, so no action leaves the menu
        // open.
        this.popupWindow.dismiss();
    }

    /**
     * Callers must implement reading, editing the original, splash mode, AI mode and deletion. The
     * other callbacks have empty defaults to override as needed.
     */
    public static abstract class ItemMenuListener {
        public abstract void onRead(String content, String lang, String speechMode);

        public void onReplay() {

        }

        public void onDownload() {

        }

        public void onShareFile() {

        }

        public abstract void onEditOriginal();

        public void onEditStyle() {

        }

        public void onOpenByOther() {

        }

        public abstract void onSplashMode();

        public abstract void onAiMode(Information information);

        public abstract void onDelete();
    }
}
