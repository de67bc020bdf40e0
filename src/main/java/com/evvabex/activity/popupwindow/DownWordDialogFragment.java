/*
 * Shows a full-screen dialog with one of two panels, and passes the user's choice of output format
 * and content back through DownloadCallback.startDownload. The factory methods put their settings
 * into the arguments Bundle. onCreateView reads that Bundle into fields, and onViewCreated binds
 * the views and uses canDown to choose the panel. With canDown false, a quota panel offers a free
 * download, a discounted VIP purchase or the VIP center. A successful free-download request
 * switches the dialog to the export panel through showExportOptions. In the export panel the user
 * picks PDF or Word and bilingual or translation-only content, and optional SolmeTiaStatus
 * readiness flags can block the confirm step.
 */
package com.evvabex.activity.popupwindow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.CommonWebActivity;
import com.evvabex.activity.activity.VIPCenterActivity;
import com.evvabex.activity.interpreter.session.SolmeTiaStatus;
import com.evvabex.activity.utils.DataTrackingUtil;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.ToastUtils;
import com.evvabex.activity.utils.UrlManager;
import com.evvabex.activity.utils.UserManager;
import com.evvabex.activity.view.DrawableTextView;

import org.json.JSONException;
import org.json.JSONObject;

import app.network.ApiClient3;
import app.network.UserLoader;
import app.network.ApiUrls;

import payment.PaymentManager;

import popup.PayPopup;

/**
 * The dialog has no listener of its own for the download: DownloadCallback does the work.
 * setCallback has to be called before the user can reach confirm or download type 4, because both
 * call callback without a null check.
 */
public class DownWordDialogFragment extends DialogFragment {
    /**
     * Set in onAttach. It is used for strings and toasts, so refreshDownloadQuota and the confirm
     * toasts work only while the fragment is attached.
     */
    public Activity activity;
    private View rootView;
    private DrawableTextView onlyTranslationText, bilingualFormText, exportType2Text, exportType1Text;
    private TextView freeTimesText, specialVipText, openVipText, hintText;
    private LinearLayout onlyTranslationLayout, bilingualFormLayout, exportType2Layout, exportType1Layout;
    /**
     * Created again on each special-VIP click. It is kept only as the most recent popup.
     */
    private PayPopup paymentDialog;
    private View downContainer;
    private View exportContainer;
    private String userId;
    /**
     * Remaining free downloads, read from the arguments. It is not decremented here after a free
     * download succeeds.
     */
    private int freeTimes;
    private boolean isVipQuotaNotEnough;
    /**
     * fileType starts as the source document's type from the arguments. The export-row clicks
     * overwrite it with "pdf" or "docx", and confirm sends its current value.
     */
    private String fileType, docId;
    /**
     * isDocxReady and isPdfReady are stored only by newInstance. onlyTranslation holds the current
     * content choice in the export panel.
     */
    private boolean isDocxReady, isPdfReady, onlyTranslation;
    private int fileDownloadType;
    /**
     * Read from the arguments. true opens the export panel straight away, false opens the quota
     * panel first.
     */
    private boolean canDown;

    public DownWordDialogFragment(){
        // Applies the full-screen dialog style in the constructor, so every factory-created
        // instance gets it. The no-argument constructor also lets the framework recreate the
        // fragment.
        this.setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog_FullScreen);
    }


    /**
     * Highlights one of the two content rows by swapping background, left icon and text colour.
     * For example, false gives the bilingual row the white background, the selected bilingual icon
     * and the title colour, and puts the translation-only row in the muted style.
     */
    private void setBilingualSelected(boolean onlyTranslation) {
        if (!onlyTranslation) {
            bilingualFormLayout.setBackgroundResource(R.drawable.down_word_white_bg_r8);
            onlyTranslationLayout.setBackground(null);
            bilingualFormText.setLeftDrawable(R.drawable.ic_bilingual_select);
            onlyTranslationText.setLeftDrawable(R.drawable.ic_translatetion_unselect);
            onlyTranslationText.setTextColor(getResources().getColor(R.color.ai_model_remain));
            bilingualFormText.setTextColor(getResources().getColor(R.color.web_popwindow_title));
        } else {
            onlyTranslationLayout.setBackgroundResource(R.drawable.down_word_white_bg_r8);
            bilingualFormLayout.setBackground(null);
            bilingualFormText.setLeftDrawable(R.drawable.ic_bilingual_unselect);
            onlyTranslationText.setLeftDrawable(R.drawable.ic_translatetion_select);
            bilingualFormText.setTextColor(getResources().getColor(R.color.ai_model_remain));
            onlyTranslationText.setTextColor(getResources().getColor(R.color.web_popwindow_title));
        }
    }

    /**
     * Needs the views bound in onViewCreated: rootView and the layouts are used without null
     * checks, and only downContainer is checked. It can also be called later, for example after a
     * free download succeeds, to switch from the quota panel to the export panel.
     */
    public void showExportOptions(int fileDownloadType) {
        this.fileDownloadType = fileDownloadType;
        if (downContainer != null) {
            downContainer.setVisibility(View.GONE);
            exportContainer.setVisibility(View.VISIBLE);
        }
        // download type 4 skips the export options and starts the download directly
        if (this.fileDownloadType == 4) {
            try {
                // A local copy, so the automatic choice below leaves the field unchanged. Types
                // other than PDF and Word go out unchanged.
                String fileType = this.fileType;
                if ("pdf".equalsIgnoreCase(this.fileType) || KeyboardUtils2.isWordFile(this.fileType)) {
                    // Chooses docx unless full PDF output is ready and full docx output is not.
                    // Example: status null gives "docx"; docx not ready and PDF ready gives "pdf";
                    // both ready gives "docx".
                    if (this.solmeTiaStatus == null || this.solmeTiaStatus.isFullDocxReady() || !this.solmeTiaStatus.isFullPdfReady()) {
                        fileType = "docx";
                    } else {
                        fileType = "pdf";
                    }
                }
                // Type 4 always asks for bilingual content, because onlyTranslation is passed as
                // false.
                callback.startDownload(fileType, this.fileDownloadType, false);
                getDialog().dismiss();
            } catch (Exception e) {
            }
        } else {
            // Each time the panel opens, the content choice resets to bilingual.
            // setOnClickListener replaces the previous listener, so calling this again does not
            // stack listeners.
            onlyTranslation = false;
            setBilingualSelected(onlyTranslation);
            rootView.findViewById(R.id.export_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.onClick(v);
                    try {
                        getDialog().dismiss();
                    } catch (Exception e) {

                    }
                }
            });

            exportType1Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.onClick(v);
                    exportType1Layout.setBackgroundResource(R.drawable.down_word_white_bg_r8);
                    exportType2Layout.setBackground(null);
                    exportType1Text.setLeftDrawable(R.drawable.export_pdf_checked);
                    exportType2Text.setLeftDrawable(R.drawable.export_doc_unchecked);
                    exportType1Text.setTextColor(getResources().getColor(R.color.web_popwindow_title));
                    exportType2Text.setTextColor(getResources().getColor(R.color.ai_model_remain));
                    // Overwrites the source type in the field, so confirm and its readiness checks
                    // now treat the request as a PDF export.
                    fileType = "pdf";
                }
            });


            exportType2Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.onClick(v);
                    exportType2Layout.setBackgroundResource(R.drawable.down_word_white_bg_r8);
                    exportType1Layout.setBackground(null);
                    exportType1Text.setLeftDrawable(R.drawable.export_pdf_unchecked);
                    exportType2Text.setLeftDrawable(R.drawable.export_doc_checked);
                    exportType2Text.setTextColor(getResources().getColor(R.color.web_popwindow_title));
                    exportType1Text.setTextColor(getResources().getColor(R.color.ai_model_remain));
                    fileType = "docx";
                }
            });

            // The first highlighted format follows the source type: a Word source preselects Word
            // and a PDF source preselects PDF. fileType keeps the source value until the user
            // clicks a row.
            if (KeyboardUtils2.isWordFile(fileType)) {
                exportType2Layout.setBackgroundResource(R.drawable.down_word_white_bg_r8);
                exportType1Layout.setBackground(null);
                exportType1Text.setLeftDrawable(R.drawable.export_pdf_unchecked);
                exportType2Text.setLeftDrawable(R.drawable.export_doc_checked);
                exportType2Text.setTextColor(getResources().getColor(R.color.web_popwindow_title));
                exportType1Text.setTextColor(getResources().getColor(R.color.ai_model_remain));
                exportType2Text.setText("Word");
                exportType1Text.setText("PDF");
                exportType2Text.setVisibility(View.VISIBLE);
                // setOnClickListener has already made the row clickable, so setClickable(false)
                // must come after it to stick. The dimmed row then ignores taps. If
                // newInstanceForVipQuota built this dialog, both readiness flags read false and
                // both rows are dimmed this way.
                if (!isDocxReady) {
                    exportType2Layout.setClickable(false);
                    exportType2Layout.setAlpha(0.5f);
                }

                if (!isPdfReady) {
                    exportType1Layout.setClickable(false);
                    exportType1Layout.setAlpha(0.5f);
                }

            } else if ("pdf".equalsIgnoreCase(fileType)) {
                exportType1Layout.setBackgroundResource(R.drawable.down_word_white_bg_r8);
                exportType2Layout.setBackground(null);
                exportType1Text.setLeftDrawable(R.drawable.export_pdf_checked);
                exportType2Text.setLeftDrawable(R.drawable.export_doc_unchecked);
                exportType1Text.setTextColor(getResources().getColor(R.color.web_popwindow_title));
                exportType2Text.setTextColor(getResources().getColor(R.color.ai_model_remain));
                exportType1Text.setText("PDF");
                exportType2Text.setText("Word");
                exportType2Text.setVisibility(View.VISIBLE);
                if (!isDocxReady) {
                    exportType2Layout.setClickable(false);
                    exportType2Layout.setAlpha(0.5f);
                }

                if (!isPdfReady) {
                    exportType1Layout.setClickable(false);
                    exportType1Layout.setAlpha(0.5f);
                }
            } else {
                exportType1Text.setOnClickListener(null);
                exportType1Layout.setBackground(null);
                exportType1Text.setTextColor(getResources().getColor(R.color.ai_model_remain));
                if (KeyboardUtils2.isPptFile(fileType)) {
                    exportType1Text.setText("PPTX");
                    exportType1Text.setLeftDrawable(R.drawable.export_pptx_checked);
                } else if (KeyboardUtils2.isExcelFile(fileType)) {
                    exportType1Text.setText("XLSX");
                    exportType1Text.setLeftDrawable(R.drawable.export_xlsx_checked);
                } else if ("txt".equalsIgnoreCase(fileType)) {
                    exportType1Text.setText("TXT");
                    exportType1Text.setLeftDrawable(R.drawable.export_txt_checked);
                } else if ("epub".equalsIgnoreCase(fileType)) {
                    exportType1Text.setText("EPUB");
                    exportType1Text.setLeftDrawable(R.drawable.export_epub_checked);
                }else if ("xml".equalsIgnoreCase(fileType)) {
                    exportType1Text.setText("XML");
                    exportType1Text.setLeftDrawable(R.drawable.export_xml_checked);
                }
                else if ("srt".equalsIgnoreCase(fileType)) {
                    exportType1Text.setText("SRT");
                    exportType1Text.setLeftDrawable(R.drawable.export_srt_checked);
                } else{
                    exportType1Text.setText("fileType");
                    exportType1Text.setLeftDrawable(R.drawable.export_doc_checked);
                }
                exportType2Layout.setVisibility(View.GONE);
            }
            // The two content rows only flip onlyTranslation and refresh the highlight. Nothing is
            // sent until confirm.
            bilingualFormLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.onClick(v);
                    onlyTranslation = false;
                    setBilingualSelected(onlyTranslation);
                }
            });
            onlyTranslationLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.onClick(v);
                    onlyTranslation = true;
                    setBilingualSelected(onlyTranslation);
                }
            });
            // Confirm logs the chosen format and content, then checks readiness, then starts the
            // download and dismisses the dialog. A failed check shows a toast and returns early,
            // so the dialog stays open and the user can choose again.
            rootView.findViewById(R.id.export_confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.onClick(v);
                    try {
                        JSONObject eventParams = new JSONObject();
                        eventParams.put("doc_format", fileType);
                        if (onlyTranslation)
                            eventParams.put("doc_content", "trans_only");
                        else
                            eventParams.put("doc_content", "bilingual");
                        DataTrackingUtil.trackEventObject("download_file_btn", eventParams);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The checks run only when a SolmeTiaStatus was set. PDF with translation-only
                    // needs isFullUncomparisonPdfReady, and PDF with bilingual needs
                    // isFullPdfReady. Word uses the matching docx checks. Other formats are not
                    // checked.
                    if (solmeTiaStatus != null) {
                        if ("pdf".equalsIgnoreCase(fileType)) {
                            if (onlyTranslation) {
                                if (!solmeTiaStatus.isFullUncomparisonPdfReady()) {
                                    ToastUtils.showLongToast(activity, getString(R.string.uncomparison_pdf_unready));
                                    return;
                                }
                            } else if (!solmeTiaStatus.isFullPdfReady()) {
                                ToastUtils.showLongToast(activity, getString(R.string.comparison_pdf_unready));
                                return;
                            }
                        } else if (KeyboardUtils2.isWordFile(fileType)) {
                            if (onlyTranslation) {
                                if (!solmeTiaStatus.isFullUncomparisonDocxReady()) {
                                    ToastUtils.showLongToast(activity, getString(R.string.uncomparison_word_unready));
                                    return;
                                }
                            } else if (!solmeTiaStatus.isFullDocxReady()) {
                                ToastUtils.showLongToast(activity, getString(R.string.comparison_word_unready));
                                return;
                            }
                        }
                    }
                    // Reads fileDownloadType from the field, so a later refreshDownloadQuota or
                    // showExportOptions call changes what is sent here.
                    callback.startDownload(fileType, DownWordDialogFragment.this.fileDownloadType, onlyTranslation);
                    try {
                        getDialog().dismiss();
                    } catch (Exception e) {

                    }
                }
            });
        }

    }


    private DownloadCallback callback = null;
    /**
     * Optional. When it stays null, confirm skips every readiness check and download type 4 picks
     * docx.
     */
    private SolmeTiaStatus solmeTiaStatus = null;

    public void setSolmeTiaStatus(SolmeTiaStatus solmeTiaStatus) {
        this.solmeTiaStatus = solmeTiaStatus;
    }

    /**
     * startDownload receives the final format, the download type and the content choice.
     * onPurchaseSuccess is a no-op by default and runs only after a special-VIP purchase result.
     */
    public static abstract class DownloadCallback {
        public abstract void startDownload(String fileType, int fileDownloadType, boolean onlyTranslation);

        public void onPurchaseSuccess(int fileDownloadType) {
        }
    }

    public void setCallback(DownloadCallback callback) {
        this.callback = callback;
    }

    /**
     * Builds the quota-panel variant (canDown false). No readiness flags are stored, so
     * onCreateView reads isDocxReady and isPdfReady as false.
     */
    public static DownWordDialogFragment newInstanceForVipQuota(String docId, String fileType, int fileDownloadType, int freeTimes, boolean isVipQuotaNotEnough) {
        DownWordDialogFragment fragment = new DownWordDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("doc_id", docId);
        bundle.putString("fileType", fileType);
        bundle.putInt("fileDownloadType", fileDownloadType);
        bundle.putInt("down_free_times", freeTimes);
        bundle.putBoolean("isVipQuotaNotEnough", isVipQuotaNotEnough);
        bundle.putBoolean("canDown", false);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Builds the export-panel variant (canDown true). Free times and the VIP flag are not stored,
     * so they read as 0 and false. The "isPDFReady" key must match the key read in onCreateView.
     */
    public static DownWordDialogFragment newInstance(String docId, String fileType, int fileDownloadType, boolean isDocxReady, boolean isPdfReady) {
        DownWordDialogFragment fragment = new DownWordDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("doc_id", docId);
        bundle.putString("fileType", fileType);
        bundle.putBoolean("isDocxReady", isDocxReady);
        bundle.putBoolean("isPDFReady", isPdfReady);
        bundle.putInt("fileDownloadType", fileDownloadType);
        bundle.putBoolean("canDown", true);
        fragment.setArguments(bundle);
        return fragment;
    }


    /**
     * Updates the quota panel in place. It needs activity and the quota views, which are bound
     * only in the canDown false branch of onViewCreated. Example: freeTimes 3 fills the
     * remaining-downloads string with "3". An exhausted VIP quota hides both VIP buttons and shows
     * the no-free text.
     */
    public void refreshDownloadQuota(int freeTimes, boolean isVipQuotaNotEnough, String docId, int fileDownloadType) {
        this.docId = docId;
        this.fileDownloadType = fileDownloadType;
        this.freeTimes = freeTimes;
        this.isVipQuotaNotEnough = isVipQuotaNotEnough;
        freeTimesText.setVisibility(View.VISIBLE);
        freeTimesText.setText(String.format(activity.getString(R.string.residual_to_download), freeTimes + ""));
        if (isVipQuotaNotEnough) {
            openVipText.setVisibility(View.GONE);
            hintText.setText(activity.getString(R.string.vip_free_no));
            specialVipText.setVisibility(View.GONE);
        } else {
            openVipText.setVisibility(View.VISIBLE);
            hintText.setText(activity.getString(R.string.three_ways_get_full));
            // The special-VIP button appears only when UserManager has a VIP product to offer.
            if (UserManager.getInstance().getVipProduct() != null)
                specialVipText.setVisibility(View.VISIBLE);
            else
                specialVipText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        // The window attributes are widened to match the parent in both directions before
        // super.onStart shows the dialog, so it fills the screen.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes(params);
        super.onStart();
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        try {
            this.rootView = rootView;
            downContainer = rootView.findViewById(R.id.ll_down);
            exportContainer = rootView.findViewById(R.id.ll_export);
            onlyTranslationLayout = (LinearLayout) rootView.findViewById(R.id.only_translation_layout);
            bilingualFormLayout = (LinearLayout) rootView.findViewById(R.id.bilingual_form_layout);
            exportType2Layout = (LinearLayout) rootView.findViewById(R.id.export_type2_layout);
            exportType1Layout = (LinearLayout) rootView.findViewById(R.id.export_type1_layout);
            exportType1Text = (DrawableTextView) rootView.findViewById(R.id.export_type1);
            exportType2Text = (DrawableTextView) rootView.findViewById(R.id.export_type2);
            bilingualFormText = (DrawableTextView) rootView.findViewById(R.id.bilingual_form);
            onlyTranslationText = (DrawableTextView) rootView.findViewById(R.id.only_translation);


            // canDown comes from the factory that built the dialog and was read in onCreateView,
            // which runs before this method.
            if (canDown) {
                showExportOptions(fileDownloadType);
            } else {
                downContainer.setVisibility(View.VISIBLE);
                exportContainer.setVisibility(View.GONE);
                rootView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Tracker.onClick(v);
                        getDialog().dismiss();
                    }
                });
                specialVipText = (TextView) rootView.findViewById(R.id.pay_special_vip);
                // The label shows the product's first-discount description, and hidden stays the
                // layout's default when there is no product.
                if (UserManager.getInstance().getVipProduct() != null) {
                    specialVipText.setVisibility(View.VISIBLE);
                    specialVipText.setText(UserManager.getInstance().getVipProduct().getFirstDiscountDesc());
                }
                hintText = (TextView) rootView.findViewById(R.id.hint);
                // The dialog closes before the payment popup opens. AutoRenewalResultPopupWindow
                // reports the outcome. When it reports show true and a callback exists,
                // onPurchaseSuccess fires and a background thread reloads user info. Purchase
                // events are logged only if the user is then a VIP.
                specialVipText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Tracker.onClick(v);
                        getDialog().dismiss();
                        paymentDialog = new PayPopup(getActivity());
                        PaymentManager.getInstance().setActivity(getActivity());
                        paymentDialog.showDefault(rootView, userId, UserManager.getInstance().getVipProduct(), true,null);

                        // The result listener reads fileDownloadType and callback when the result
                        // arrives, not when the button was clicked.
                        new AutoRenewalResultPopupWindow(activity, rootView, new AutoRenewalResultPopupWindow.OnResultListener() {
                            @Override
                            public void onResult(boolean show) {
                                if (show && callback != null) {
                                    callback.onPurchaseSuccess(fileDownloadType);
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                UserLoader.loadUserInfo(getContext(), UserManager.getInstance().getUserId(), "", true);
                                                if (UserManager.getInstance().isVip()) {
                                                    DataTrackingUtil.trackEvent("recharge_vip_success", "order_type", "1yuantrail_vip");
                                                    DataTrackingUtil.trackEvent("success_purchase_member", "amount", UserManager.getInstance().getVipProduct().getPrice());
                                                }
                                            } catch (Exception e) {

                                            }
                                        }
                                    }).start();
                                }
                            }
                        });
                        // Logged on every click of this button, whatever the purchase outcome.
                        DataTrackingUtil.trackSimpleEvent("click_trail_1yuan_vip_doc_trans");
                    }
                });
                openVipText = (TextView) rootView.findViewById(R.id.open_vip);
                openVipText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Tracker.onClick(v);
                        getDialog().dismiss();
                        JSONObject eventParams = new JSONObject();
                        try {
                            eventParams.put("path", "docpay");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        DataTrackingUtil.trackEventObject("visit_vippage", eventParams);
                        Intent intent = new Intent(getActivity(), VIPCenterActivity.class);
                        // The host activity starts the VIP center with request code 3888, so the
                        // result reaches that activity's onActivityResult, not this fragment.
                        getActivity().startActivityForResult(intent, 3888);
                    }
                });
                freeTimesText = (TextView) rootView.findViewById(R.id.free_times);
                freeTimesText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Tracker.onClick(v);
                        DataTrackingUtil.trackSimpleEvent("click_free_download");
                        // A free download first posts the user id to the document URL plus
                        // "/free". Only a successful response opens the export panel, using the
                        // current fileDownloadType. With no free times left, a toast is shown and
                        // nothing is sent.
                        if (freeTimes > 0) {
                            JSONObject obj = new JSONObject();
                            try {
                                obj.put("user_id", userId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            ApiClient3.postDefault(UrlManager.Companion.getInstance().getDocUrl(docId) + "/free", obj, new ApiClient3.ResultCallback() {
                                @Override
                                public void onSuccess(JSONObject o) {
                                    super.onSuccess(o);
                                    try {
                                        // Wrapped in try because the response may arrive after the
                                        // dialog's views are gone.
                                        showExportOptions(fileDownloadType);
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        } else {
                            ToastUtils.showLongToast(getActivity(), getActivity().getString(R.string.download_no_free_times));
                        }
                    }
                });
                rootView.findViewById(R.id.accounting_rules).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Tracker.onClick(v);
                        Intent intent = new Intent(getActivity(), CommonWebActivity.class);
                        // The rules page URL is the base URL with the current language code
                        // appended, and it opens in the generic web activity.
                        intent.putExtra("webview_url", ApiUrls.accountingRulesUrl + KeyboardUtils2.getLanguageCode(getActivity()));
                        intent.putExtra("webview_title", getActivity().getString(R.string.doc_accounting_rules));
                        getActivity().startActivity(intent);
                    }
                });
                // Fills the quota texts with the values read from the arguments. It must run after
                // freeTimesText, openVipText, hintText and specialVipText are bound above.
                refreshDownloadQuota(freeTimes, isVipQuotaNotEnough, docId, fileDownloadType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onViewCreated(rootView, savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host context to be an Activity, and any other context throws here.
        activity = (Activity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Missing keys fall back to null, false or 0, which is how each factory method's unset
        // values are read. userId is resolved only when arguments exist.
        Bundle bundle = getArguments();
        if (bundle != null) {
            docId = bundle.getString("doc_id");
            fileType = bundle.getString("fileType");
            isDocxReady = bundle.getBoolean("isDocxReady");
            isPdfReady = bundle.getBoolean("isPDFReady");
            fileDownloadType = bundle.getInt("fileDownloadType");
            freeTimes = bundle.getInt("down_free_times");
            isVipQuotaNotEnough = bundle.getBoolean("isVipQuotaNotEnough");
            canDown = bundle.getBoolean("canDown");
            userId = UserManager.getInstance().resolveUserId(getContext());
        }
        View view = inflater.inflate(R.layout.down_word_popwindow, container, false);
        return view;
    }

    /**
     * Returns the current value, which showExportOptions and refreshDownloadQuota may have
     * replaced since creation.
     */
    public int getFileDownloadType() {
        return fileDownloadType;
    }
}
