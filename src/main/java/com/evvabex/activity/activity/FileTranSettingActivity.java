/*
 * Lets the user set up a document translation before it starts: it shows the chosen file's icon,
 * name and size, a language direction, a translation mode and optional public and personal
 * glossaries, then hands everything to MainActivity. onCreate reads the file details from the
 * launching intent, builds the glossary picker and calls initView, which wires the buttons. The
 * click handlers, the popup listeners and updateLanguageViews write languagePair, transMode,
 * glossaryView and the two Glossary slots, and the confirm button reads them. When a non-VIP user
 * follows a VIP path, needsRefresh is set, and onResume uses it to reload the account.
 */
package com.evvabex.activity.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvabex.activity.R;
import com.evvabex.activity.common.BaseActivity;
import com.evvabex.activity.interpreter.interpreter.EvvaBex;
import com.evvabex.activity.main.MainActivity;
import com.evvabex.activity.model.Glossary;
import com.evvabex.activity.utils.AppUtils;
import com.evvabex.activity.utils.DataTrackingUtil;
import com.evvabex.activity.utils.GlossaryManager;
import com.evvabex.activity.utils.StatusBarUtil;
import com.evvabex.activity.utils.KeyboardUtils2;
import app.network.UserLoader;
import com.evvabex.activity.utils.UserManager;
import com.evvabex.activity.view.DrawableTextView;

import app.core.AppInitializer;

import java.util.Objects;

import kotlin.Lazy;
import kotlin.LazyKt;

import org.json.JSONObject;

import popup.GlossaryPicker;
import popup.TransModePopup;
import popup.LanguagePopup;

import com.bytedance.applog.tracker.Tracker;

public final class FileTranSettingActivity extends BaseActivity {
    /**
     * Holds the intent's path extra unchanged. When isUrl is false it is parsed with Uri.parse for
     * transDocument; otherwise it is only forwarded to MainActivity.
     */
    private String fileUri;
    /**
     * Display text, not a byte count: local files get it formatted from the third array entry, and
     * URL files take the size extra as given.
     */
    private String fileSize;
    private String fileName;
    private String fileType;
    private boolean isUrl;
    /**
     * Direction code written as source2target. The switch statements name en2zh, ja2zh, ko2zh,
     * zh2en, zh2ja and zh2ko, and their default branches treat every other value as zh2ko. It is
     * package-private so the popup listener classes can write it.
     */
    String languagePair;
    /**
     * Null until onCreate builds it, which is why every handler null-checks it.
     */
    private GlossaryPicker glossaryPicker;
    /**
     * Remembers which glossary row last opened the picker. onGlossarySelected compares it with the
     * public row to decide which slot receives the result, so it must be set before the picker is
     * shown.
     */
    private TextView glossaryView;
    private Glossary privateGlossary;
    private Glossary publicGlossary;
    /**
     * Set when a non-VIP user may be upgrading; onResume reads it and clears it.
     */
    private boolean needsRefresh;
    private final Lazy languagePicker;
    /**
     * Empty means general mode, and any non-empty value from the mode popup counts as academic.
     * Every branch of updateLanguageViews resets it to empty.
     */
    String transMode;
    private final Lazy modePicker;

    public FileTranSettingActivity() {
        super();
        fileUri = "";
        fileSize = "";
        fileName = "";
        fileType = "";
        languagePair = "en2zh";
        transMode = "";
        // The lambdas capture this, so each popup is built only on its first getValue, long after
        // construction.
        languagePicker = LazyKt.lazy(() -> new LanguagePopup(this, new FileTranSettingActivity$c$a(this)));
        modePicker = LazyKt.lazy(() -> new TransModePopup(this, 0, new FileTranSettingActivity$a$a(this)));
    }


    private final TransModePopup getModePicker() {
        return (TransModePopup) modePicker.getValue();
    }

    private final LanguagePopup getLanguagePicker() {
        return (LanguagePopup) languagePicker.getValue();
    }

    /**
     * Undoes initView's translucent status bar and tinted background before finishing. The exit is
     * replaced with a slide-down and no enter animation.
     */
    private final void closeWindow() {
        StatusBarUtil.setDefaultStatusBar(this);
        this.getWindow().setBackgroundDrawableResource(android.R.color.white);
        this.finish();
        this.overridePendingTransition(0, R.anim.slide_out_to_bottom);
    }

    private final void initView() {
        StatusBarUtil.setTranslucentStatusBar(this);
        this.setContentView(R.layout.doc_translation_popwindow);
        // The window starts transparent; the delayed task below switches both the status bar and
        // the background to the header colour about 320 ms later, on the thread that created the
        // Handler.
        this.getWindow().setBackgroundDrawableResource(R.color.transparant);
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            StatusBarUtil.setStatusBarColorRes(this, R.color.file_translate_window_head);
            this.getWindow().setBackgroundDrawableResource(R.color.file_translate_window_head);
        }, 320L);
        ((ImageView) findViewById(R.id.file_im)).setImageResource(AppUtils.getBigFileIconRes(fileType));
        ((TextView) findViewById(R.id.file_title)).setText(fileName + "." + fileType);
        ((TextView) findViewById(R.id.file_size)).setText(fileSize);
        // Only non-VIP users see the two upgrade prompts here; onResume hides them again once a
        // reload reports VIP status.
        if (!UserManager.getInstance().isVip()) {
            ((DrawableTextView) findViewById(R.id.go_vip1)).setVisibility(View.VISIBLE);
            ((DrawableTextView) findViewById(R.id.go_vip2)).setVisibility(View.VISIBLE);
        }

        ((DrawableTextView) findViewById(R.id.public_glossary)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Tracker.onClick(view);
                // Marks the public row as the target before the picker opens, so
                // onGlossarySelected stores the result in publicGlossary.
                FileTranSettingActivity.this.glossaryView = (DrawableTextView) FileTranSettingActivity.this.findViewById(R.id.public_glossary);
                GlossaryPicker picker = FileTranSettingActivity.this.glossaryPicker;
                if (picker != null) {
                    picker.selectPublicGlossary(FileTranSettingActivity.this.publicGlossary);
                }

                // Non-VIP users get needsRefresh here, so the next onResume reloads their account
                // and, if they are now VIP, reselects the public glossary.
                if (!UserManager.getInstance().isVip()) {
                    FileTranSettingActivity.this.needsRefresh = true;
                }

            }
        });
        ((DrawableTextView) findViewById(R.id.private_glossary)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Tracker.onClick(view);
                // Personal glossaries are VIP-only. Other users are sent to the VIP page instead
                // of the picker.
                if (UserManager.getInstance().isVip()) {
                    glossaryView = (DrawableTextView) findViewById(R.id.private_glossary);
                    GlossaryPicker picker = glossaryPicker;
                    if (picker != null) {
                        picker.selectPrivateGlossary(privateGlossary);
                    }
                } else {
                    // The flag is set before the VIP page starts, so returning to this screen
                    // triggers the account reload in onResume.
                    needsRefresh = true;
                    startActivity(new Intent(FileTranSettingActivity.this, VIPCenterActivity.class));
                    DataTrackingUtil.trackSimpleEvent("from_doc_trans_glossary_to_vippage");
                }

            }
        });
        ((ImageView) findViewById(R.id.close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Tracker.onClick(view);
                FileTranSettingActivity.this.closeWindow();
            }
        });
        ((ImageView) findViewById(R.id.direction_change)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Tracker.onClick(view);
                // Swap source and target language
                switch (languagePair) {
                    case "en2zh":
                        languagePair = "zh2en";
                        break;
                    case "ja2zh":
                        languagePair = "zh2ja";
                        break;
                    case "ko2zh":
                        languagePair = "zh2ko";
                        break;
                    case "zh2en":
                        languagePair = "en2zh";
                        break;
                    case "zh2ja":
                        languagePair = "ja2zh";
                        break;
                    case "zh2ko":
                        languagePair = "ko2zh";
                        break;
                    default:
                        languagePair = "zh2ko";
                        break;
                }
                // Redrawing also clears transMode, so swapping direction always drops academic
                // mode.
                updateLanguageViews();
            }
        });
        ((TextView) findViewById(R.id.language_original)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                Tracker.onClick(view);
                // Both language labels open the same popup, seeded with the current pair. The
                // choice comes back through FileTranSettingActivity$c$a.
                FileTranSettingActivity.this.getLanguagePicker().show(FileTranSettingActivity.this.languagePair);
            }
        });
        ((TextView) findViewById(R.id.language_target)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                Tracker.onClick(view);
                FileTranSettingActivity.this.getLanguagePicker().show(FileTranSettingActivity.this.languagePair);
            }
        });
        ((DrawableTextView) findViewById(R.id.trans_mode)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Tracker.onClick(view);
                // Only English to Chinese offers a choice of translation mode
                if (TextUtils.equals(languagePair, "en2zh")) {
                    TransModePopup modePopup = getModePicker();
                    // Passes the current mode to the popup. The selection returns through
                    // FileTranSettingActivity$a$a.
                    modePopup.show(transMode);
                }

            }
        });
        ((TextView) findViewById(R.id.look_selected_private_glossary)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Tracker.onClick(view);
                // Does nothing until a personal glossary is selected. The glossary's name, id and
                // trans_type go to GlossaryActivity as extras.
                Glossary glossary = privateGlossary;
                if (glossary != null) {
                    Intent intent = new Intent(FileTranSettingActivity.this, GlossaryActivity.class);
                    intent.putExtra("dict_name", glossary.getName());
                    intent.putExtra("dict_id", glossary.getId());
                    intent.putExtra("trans_type", glossary.getTrans_type());
                    startActivity(intent);
                }

            }
        });
        ((TextView) findViewById(R.id.to_translate)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Any Throwable, including the checked JSONException that glossaryInfo.put can
                // throw, is rethrown unchecked through sneakyThrow.
                try {
                    Tracker.onClick(view);
                    StatusBarUtil.setDefaultStatusBar(FileTranSettingActivity.this);
                    FileTranSettingActivity.this.getWindow().setBackgroundDrawableResource(R.color.white);
                    String commonDict;
                    // The public glossary is sent by getName_request, while the personal one below
                    // uses getName. A missing glossary becomes an empty string in both cases.
                    if (publicGlossary == null) {
                        commonDict = "";
                    } else {
                        commonDict = publicGlossary.getName_request();
                    }

                    String customDict;
                    if (privateGlossary == null) {
                        customDict = "";
                    } else {
                        customDict = privateGlossary.getName();
                    }

                    Intent intent = new Intent(FileTranSettingActivity.this, MainActivity.class);
                    intent.putExtra("from", "FileTranSettingActivity");
                    intent.putExtra("file_uri", fileUri);
                    intent.putExtra("file_size", fileSize);
                    intent.putExtra("isFileUrl", isUrl);
                    intent.putExtra("file_direction", languagePair);
                    intent.putExtra("file_name", fileName);
                    intent.putExtra("file_type", fileType);
                    intent.putExtra("common_dict", commonDict);
                    intent.putExtra("custom_dict", customDict);
                    intent.putExtra("trans_mode", transMode);

                    // This inner try swallows every tracking failure, so a JSON error here cannot
                    // stop the translation from starting.
                    try {
                        JSONObject object = new JSONObject();
                        // Only en2zh reports the mode. For example, en2zh with an empty transMode
                        // gives general_model, en, zh, and zh2ja gives general_model, zh, ja. An
                        // unknown pair gets only the name.
                        if (TextUtils.equals(languagePair, "en2zh")) {
                            if (TextUtils.isEmpty(transMode)) {
                                object.put("name", "general_model");
                            } else {
                                object.put("name", "academic_model");
                            }
                            object.put("source", "en");
                            object.put("target", "zh");
                        } else {
                            object.put("name", "general_model");
                            if (TextUtils.equals(languagePair, "zh2en")) {
                                object.put("source", "zh");
                                object.put("target", "en");
                            } else if (TextUtils.equals(languagePair, "zh2ja")) {
                                object.put("source", "zh");
                                object.put("target", "ja");
                            } else if (TextUtils.equals(languagePair, "zh2ko")) {
                                object.put("source", "zh");
                                object.put("target", "ko");
                            } else if (TextUtils.equals(languagePair, "ko2zh")) {
                                object.put("source", "ko");
                                object.put("target", "zh");
                            } else if (TextUtils.equals(languagePair, "ja2zh")) {
                                object.put("source", "ja");
                                object.put("target", "zh");
                            }
                        }
                        DataTrackingUtil.trackEventObject("doc_trans_model", object);
                    } catch (Exception e) {
                    }

                    JSONObject glossaryInfo = new JSONObject();
                    // A null or empty name is recorded as an empty string, so both keys are always
                    // present in the event.
                    if (!TextUtils.isEmpty(commonDict)) {
                        glossaryInfo.put("selected_pub_glossary", commonDict);
                    } else {
                        glossaryInfo.put("selected_pub_glossary", "");
                    }

                    if (!TextUtils.isEmpty(customDict)) {
                        glossaryInfo.put("selected_person_glossary", customDict);
                    } else {
                        glossaryInfo.put("selected_person_glossary", "");
                    }

                    DataTrackingUtil.trackEventObject("click_glossary_doc_trans_confrim", glossaryInfo);
                    // Only local files are submitted here, synchronously on the UI thread. The id
                    // returned by transDocument reaches MainActivity as file_id; URL files are
                    // sent without one.
                    if (!isUrl) {
                        intent.putExtra("file_id", EvvaBex.getInstance().transDocument(AppInitializer.getContext(), Uri.parse(fileUri), fileName, fileType, languagePair, customDict, commonDict, transMode));
                    }
                    // MainActivity starts first, then this screen slides down and finishes.
                    startActivity(intent);
                    FileTranSettingActivity.this.overridePendingTransition(0, R.anim.slide_out_to_bottom);
                    FileTranSettingActivity.this.finish();
                } catch (Throwable e) {
                    throw sneakyThrow(e);
                }
            }
        });
    }

    /**
     * Syncs the two language labels and the mode row with languagePair. Every branch shows the
     * general label and resets transMode to empty. Only en2zh keeps the more_black right drawable,
     * matching the mode click handler, which opens the popup only for en2zh.
     */
    final void updateLanguageViews() {
        switch (languagePair) {
            case "en2zh":
                ((TextView) findViewById(R.id.language_original)).setText(R.string.language_en);
                ((TextView) findViewById(R.id.language_target)).setText(R.string.language_zh);
                transMode = "";
                ((DrawableTextView) findViewById(R.id.trans_mode)).setRightDrawable(R.drawable.more_black);
                ((DrawableTextView) findViewById(R.id.trans_mode)).setText(R.string.file_trans_mode_general);
                break;
            case "ja2zh":
                ((TextView) findViewById(R.id.language_original)).setText(R.string.language_jp);
                ((TextView) findViewById(R.id.language_target)).setText(R.string.language_zh);
                ((DrawableTextView) findViewById(R.id.trans_mode)).setRightDrawable(null);
                ((DrawableTextView) findViewById(R.id.trans_mode)).setText(R.string.file_trans_mode_general);
                transMode = "";
                break;
            case "ko2zh":
                ((TextView) findViewById(R.id.language_original)).setText(R.string.language_ko);
                ((TextView) findViewById(R.id.language_target)).setText(R.string.language_zh);
                ((DrawableTextView) findViewById(R.id.trans_mode)).setRightDrawable(null);
                ((DrawableTextView) findViewById(R.id.trans_mode)).setText(R.string.file_trans_mode_general);
                transMode = "";
                break;
            case "zh2en":
                ((TextView) findViewById(R.id.language_original)).setText(R.string.language_zh);
                ((TextView) findViewById(R.id.language_target)).setText(R.string.language_en);
                transMode = "";
                ((DrawableTextView) findViewById(R.id.trans_mode)).setRightDrawable(null);
                ((DrawableTextView) findViewById(R.id.trans_mode)).setText(R.string.file_trans_mode_general);
                break;
            case "zh2ja":
                ((TextView) findViewById(R.id.language_original)).setText(R.string.language_zh);
                ((TextView) findViewById(R.id.language_target)).setText(R.string.language_jp);
                ((DrawableTextView) findViewById(R.id.trans_mode)).setRightDrawable(null);
                ((DrawableTextView) findViewById(R.id.trans_mode)).setText(R.string.file_trans_mode_general);
                transMode = "";
                break;
            // Covers zh2ko and every unrecognised code, matching the swap handler's default.
            default:
                ((TextView) findViewById(R.id.language_original)).setText(R.string.language_zh);
                ((TextView) findViewById(R.id.language_target)).setText(R.string.language_ko);
                ((DrawableTextView) findViewById(R.id.trans_mode)).setRightDrawable(null);
                ((DrawableTextView) findViewById(R.id.trans_mode)).setText(R.string.file_trans_mode_general);
                transMode = "";
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the result matches, the picker reloads its data while it stays bound to this screen.
        super.onActivityResult(requestCode, resultCode, data);
        // 3002 is the request code checked for the private glossary result.
        if (requestCode == 3002 && resultCode == RESULT_OK) {
            GlossaryPicker picker = glossaryPicker;
            if (picker != null) {
                picker.reload();
            }
        }

    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes the activity. closeWindow then restores the status
        // bar and background and swaps in the slide-down exit.
        super.onBackPressed();
        this.closeWindow();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // isUrl decides how the file details are read: parsed from the path for URLs, or taken
            // from a string array for local files.
            isUrl = this.getIntent().getBooleanExtra("isUrl", false);
            String path = this.getIntent().getStringExtra("path");
            fileUri = path;
            if (isUrl) {
                // Example: for the path docs/report.PDF, the name is report.PDF and dotIndex is 6,
                // giving fileName report and fileType pdf. A name with no dot makes substring(0,
                // -1) throw, and the catch below finishes the activity.
                String name = path.substring(path.lastIndexOf('/') + 1);
                int dotIndex = name.lastIndexOf(".");
                fileName = name.substring(0, dotIndex);
                String extension = name.substring(dotIndex + 1, name.length());
                fileType = extension.toLowerCase();
                fileSize = this.getIntent().getStringExtra("size");
            } else {
                // Expects the array name, type, byte count. A missing array or a non-numeric third
                // entry throws, and the catch finishes the activity.
                String[] fileNameTypeSize = this.getIntent().getStringArrayExtra("fileNameTypeSize");
                fileName = fileNameTypeSize[0];
                fileType = fileNameTypeSize[1];
                fileSize = KeyboardUtils2.formatFileSize(Long.parseLong(fileNameTypeSize[2]));
            }
            glossaryPicker = new GlossaryPicker(this, 1, new GlossaryPicker.Listener() {

                @Override
                public void onDismissed(boolean changed) {
                    // Clear the selected personal glossary when it no longer exists
                    if (privateGlossary != null) {
                        // The personal selection is matched against the current user glossaries by
                        // name only. If no name matches, the slot is cleared and its row falls
                        // back to the grey placeholder.
                        boolean found = false;
                        for (Glossary glossary : GlossaryManager.Companion.getInstance().getUserGlossaries()) {
                            if (TextUtils.equals(glossary.getName(), privateGlossary != null ? privateGlossary.getName() : null)) {
                                found = true;
                                break;
                            }
                        }

                        if (!found) {
                            privateGlossary = null;
                            ((DrawableTextView) findViewById(R.id.private_glossary)).setTextColor(Color.parseColor("#999999"));
                            ((DrawableTextView) findViewById(R.id.private_glossary)).setText(R.string.select_personal_glossary);
                        }

                    }
                }

                @Override
                public void onGlossarySelected(Glossary glossary) {
                    // Anything other than the public row, including a null glossaryView, routes
                    // the result to the personal slot.
                    if (Objects.equals(glossaryView, (DrawableTextView) findViewById(R.id.public_glossary))) {
                        publicGlossary = glossary;
                    } else {
                        privateGlossary = glossary;
                    }

                    // A selection turns the row dark and shows getName1. The view-glossary link
                    // appears only for the personal row.
                    if (glossary != null) {
                        if (glossaryView != null) {
                            glossaryView.setTextColor(Color.parseColor("#333333"));
                        }

                        if (glossaryView != null) {
                            glossaryView.setText(glossary.getName1());
                        }

                        if (Objects.equals(glossaryView, (DrawableTextView) findViewById(R.id.private_glossary))) {
                            ((TextView) findViewById(R.id.look_selected_private_glossary)).setVisibility(View.VISIBLE);
                        }
                    } else {
                        // A null result clears the row back to the grey placeholder. For the
                        // personal row it also hides the view-glossary link.
                        if (glossaryView != null) {
                            glossaryView.setTextColor(Color.parseColor("#999999"));
                        }

                        if (Objects.equals(glossaryView, (DrawableTextView) findViewById(R.id.public_glossary))) {
                            if (glossaryView != null) {
                                glossaryView.setText(R.string.select_public_glossary);
                            }
                        } else {
                            if (glossaryView != null) {
                                glossaryView.setText(R.string.select_personal_glossary);
                            }

                            ((TextView) findViewById(R.id.look_selected_private_glossary)).setVisibility(View.GONE);
                        }
                    }
                }
            });
            glossaryPicker.bind();
            initView();
            GlossaryManager.Companion.getInstance();
        } catch (Exception e) {
            // Any setup failure, such as missing or malformed intent extras, closes the screen
            // instead of showing partial data.
            this.finish();
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reload the user state after a possible visit to the VIP page
        if (needsRefresh) {
            // Clearing the flag first limits it to one reload per trigger.
            needsRefresh = false;
            (new Thread(() -> {
                UserLoader.loadUserInfo(this, UserManager.getInstance().getUserId(), "", false);
                if (UserManager.getInstance().isVip()) {
                    this.runOnUiThread(() -> {
                        GlossaryPicker picker = glossaryPicker;
                        if (picker != null) {
                            picker.refresh();
                        }

                        ((DrawableTextView) findViewById(R.id.go_vip1)).setVisibility(View.GONE);
                        ((DrawableTextView) findViewById(R.id.go_vip2)).setVisibility(View.GONE);
                        // Reopens the public selection only if the public row was the last one
                        // used, so a user who became VIP picks up where they left off.
                        if (Objects.equals(glossaryView, (DrawableTextView) findViewById(R.id.public_glossary)) && glossaryPicker != null) {
                            glossaryPicker.selectPublicGlossary(publicGlossary);
                        }

                    });
                }

            })).start();
        }

    }

    // Rethrows checked exceptions (such as JSONException) without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates unwrapped.
        // The RuntimeException return type is never produced; it only lets callers write throw
        // sneakyThrow(e).
        throw (T) thrown;
    }
}
