/*
 * A full-screen dialog where the user toggles categories of stored data, then confirms to erase
 * them in the background. The constructor inflates the layout, wires the listeners and shows the
 * popup at once over the given parent. Each category row flips one boolean field and recolors
 * itself, and every toggle also restyles the confirm button from the combined flags. The confirm
 * handler reads those flags on a worker thread to delete LitePal tables, web cookies and storage,
 * and, if the extra checkbox is ticked, folders on external storage. It then returns to the UI
 * thread to close the popup, show a toast and send a broadcast.
 */
package popup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.interpreter.util.SdkUtil;
import com.evvabex.activity.model.DictionaryData;
import com.evvabex.activity.model.FileData;
import com.evvabex.activity.model.ImageTextData;
import com.evvabex.activity.model.ImageTranslateData;
import com.evvabex.activity.model.Information;
import com.evvabex.activity.model.OCRTransResultData;
import com.evvabex.activity.model.TranslateData;
import com.evvabex.activity.model.WebModeData;
import com.evvabex.activity.model.WebNoTrans;
import com.evvabex.activity.utils.PreferenceHelper;
import com.evvabex.activity.utils.ResourceUtils;
import com.evvabex.activity.utils.ToastUtils;

import java.io.File;

import org.litepal.crud.DataSupport;

public class DeleteDataPopup {
    private Activity activity;
    private PopupWindow popupWindow;
    private View rootView;
    private TextView translationOption, browseOption, filesOption, webSettingsOption, imageOption, cookiesOption, confirmButton;
    private View  localFilesLayout;
    private CheckBox localFilesCheck;
    /**
     * One flag per category, all off in each new popup. The toggles write them on the UI thread
     * and the confirm worker thread reads them.
     */
    private boolean deleteTranslation = false, deleteBrowse = false, deleteFiles = false, deleteImage = false, deleteWebSettings = false, deleteCookies = false;
    /**
     * These are resolved at the end of the constructor, after showing, but the toggle listeners
     * read them only when clicked, so both are set by then.
     */
    private int selectedColor, normalColor;

    public boolean isShowing() {
        // This is true after construction unless the activity was finishing, in which case the
        // window is never shown.
        return popupWindow.isShowing();
    }

    public DeleteDataPopup(Activity activity, View parent) {
        this.activity = activity;

        rootView = LayoutInflater.from(activity).inflate(R.layout.delete_data_window, null);
        // MATCH_PARENT in both directions lets the bg_layout backdrop fill the screen and catch
        // taps around the content.
        popupWindow = new PopupWindow(rootView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, true);
        popupWindow.setContentView(rootView);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(R.style.popup_anim_long);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        translationOption = (TextView) rootView.findViewById(R.id.delete_translation);
        browseOption = (TextView) rootView.findViewById(R.id.delete_browse);
        filesOption = (TextView) rootView.findViewById(R.id.delete_files);
        webSettingsOption = (TextView) rootView.findViewById(R.id.delete_web_set);
        imageOption = (TextView) rootView.findViewById(R.id.delete_image);
        localFilesLayout = rootView.findViewById(R.id.delete_local_files_layout);
        localFilesCheck = rootView.findViewById(R.id.delete_local_files_check);
        cookiesOption = (TextView) rootView.findViewById(R.id.delete_web_cookies_set);
        confirmButton = (TextView) rootView.findViewById(R.id.delete_confirm);

        bindListeners();

        // For a finishing activity the window is built but never displayed.
        if (this.activity != null && !activity.isFinishing()) {
            popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
        }

        selectedColor = ResourceUtils.resolveColor(activity, R.color.web_window_positive_background);
        normalColor = ResourceUtils.resolveColor(activity, R.color.association_tv);
    }

    private void bindListeners() {
        // Tapping the backdrop closes the popup without erasing anything.
        rootView.findViewById(R.id.bg_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.onClick(view);
                popupWindow.dismiss();
            }
        });

        translationOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.onClick(view);
                // Toggles flip their state, so a second tap on the same row deselects it.
                deleteTranslation = !deleteTranslation;
                if(deleteTranslation){
                    translationOption.setTextColor(selectedColor);
                }
                else{
                    translationOption.setTextColor(normalColor);
                }
                // The confirm style is green when at least one of the six flags is on and gray
                // when none is. The confirm listener does not look at this style and reads the
                // flags itself.
                if(deleteTranslation||deleteBrowse||deleteFiles||deleteImage||deleteWebSettings||deleteCookies){
                    confirmButton.setBackground(activity.getDrawable(R.drawable.green_ellipse_button));
                    confirmButton.setTextColor(activity.getResources().getColor(R.color.white));
                }
                else{
                    confirmButton.setBackground(activity.getDrawable(R.drawable.gray_ellipse_button));
                    confirmButton.setTextColor(activity.getResources().getColor(R.color.login_bt_unable));
                }

            }
        });

        browseOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.onClick(view);
                deleteBrowse = !deleteBrowse;
                if(deleteBrowse){
                    browseOption.setTextColor(selectedColor);
                }
                else{
                    browseOption.setTextColor(normalColor);
                }
                if(deleteTranslation||deleteBrowse||deleteFiles||deleteImage||deleteWebSettings||deleteCookies){
                    confirmButton.setBackground(activity.getDrawable(R.drawable.green_ellipse_button));
                    confirmButton.setTextColor(activity.getResources().getColor(R.color.white));
                }
                else{
                    confirmButton.setBackground(activity.getDrawable(R.drawable.gray_ellipse_button));
                    confirmButton.setTextColor(activity.getResources().getColor(R.color.login_bt_unable));
                }


            }
        });

        filesOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.onClick(view);
                deleteFiles = !deleteFiles;
                if(deleteFiles){
                    // Either the files option or the image option reveals the local-files checkbox
                    // row.
                    localFilesLayout.setVisibility(View.VISIBLE);
                    filesOption.setTextColor(selectedColor);
                }
                else{
                    // The row is hidden and unticked only when the image option is also off. For
                    // example, with both on, turning files off keeps the row visible and its tick
                    // intact.
                    if(!deleteImage) {
                        localFilesCheck.setChecked(false);
                        localFilesLayout.setVisibility(View.GONE);
                    }
                    filesOption.setTextColor(normalColor);
                }
                if(deleteTranslation||deleteBrowse||deleteFiles||deleteImage||deleteWebSettings||deleteCookies){
                    confirmButton.setBackground(activity.getDrawable(R.drawable.green_ellipse_button));
                    confirmButton.setTextColor(activity.getResources().getColor(R.color.white));
                }
                else{
                    confirmButton.setBackground(activity.getDrawable(R.drawable.gray_ellipse_button));
                    confirmButton.setTextColor(activity.getResources().getColor(R.color.login_bt_unable));
                }

            }
        });

        imageOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.onClick(view);
                deleteImage = !deleteImage;
                if(deleteImage){
                    localFilesLayout.setVisibility(View.VISIBLE);
                    imageOption.setTextColor(selectedColor);
                }
                else{
                    // This mirrors the files toggle: the row is hidden only once files is off too.
                    if(!deleteFiles) {
                        localFilesCheck.setChecked(false);
                        localFilesLayout.setVisibility(View.GONE);
                    }
                    imageOption.setTextColor(normalColor);
                }
                if(deleteTranslation||deleteBrowse||deleteFiles||deleteImage||deleteWebSettings||deleteCookies){
                    confirmButton.setBackground(activity.getDrawable(R.drawable.green_ellipse_button));
                    confirmButton.setTextColor(activity.getResources().getColor(R.color.white));
                }
                else{
                    confirmButton.setBackground(activity.getDrawable(R.drawable.gray_ellipse_button));
                    confirmButton.setTextColor(activity.getResources().getColor(R.color.login_bt_unable));
                }

            }
        });

        webSettingsOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.onClick(view);
                deleteWebSettings = !deleteWebSettings;
                if(deleteWebSettings){
                    webSettingsOption.setTextColor(selectedColor);
                }
                else{
                    webSettingsOption.setTextColor(normalColor);
                }
                if(deleteTranslation||deleteBrowse||deleteFiles||deleteImage||deleteWebSettings||deleteCookies){
                    confirmButton.setBackground(activity.getDrawable(R.drawable.green_ellipse_button));
                    confirmButton.setTextColor(activity.getResources().getColor(R.color.white));
                }
                else{
                    confirmButton.setBackground(activity.getDrawable(R.drawable.gray_ellipse_button));
                    confirmButton.setTextColor(activity.getResources().getColor(R.color.login_bt_unable));
                }

            }
        });

        cookiesOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.onClick(view);
                deleteCookies = !deleteCookies;
                if(deleteCookies){
                    cookiesOption.setTextColor(selectedColor);
                }
                else{
                    cookiesOption.setTextColor(normalColor);
                }
                if(deleteTranslation||deleteBrowse||deleteFiles||deleteImage||deleteWebSettings||deleteCookies){
                    confirmButton.setBackground(activity.getDrawable(R.drawable.green_ellipse_button));
                    confirmButton.setTextColor(activity.getResources().getColor(R.color.white));
                }
                else{
                    confirmButton.setBackground(activity.getDrawable(R.drawable.gray_ellipse_button));
                    confirmButton.setTextColor(activity.getResources().getColor(R.color.login_bt_unable));
                }

            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.onClick(view);
                // The toast appears at once, and the deletions run on a separate thread so
                // database and file I/O stay off the UI thread.
                ToastUtils.showLongToast(activity, "数据清理中，请稍后……");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // If any step throws, the catch below ends the run with no message. The
                        // later steps, the dismissal and the success toast are then skipped, and
                        // the popup stays open.
                        try {
                            // Only when all four history options are chosen are whole tables wiped
                            // with no type filter. This covers Information rows of every type,
                            // including types that no single option targets. OCRTransResultData is
                            // deleted on this path as well, as the image option alone deletes it.
                            if(deleteTranslation&&deleteBrowse&&deleteFiles&&deleteImage){
                                DataSupport.deleteAll(Information.class);
                                DataSupport.deleteAll(TranslateData.class);
                                DataSupport.deleteAll(DictionaryData.class);
                                DataSupport.deleteAll(ImageTextData.class);
                                DataSupport.deleteAll(FileData.class);
                                DataSupport.deleteAll(OCRTransResultData.class);
                                DataSupport.deleteAll(ImageTranslateData.class);
                            }
                            else{
                                // In each array the first element is the LitePal where clause and
                                // the rest are its arguments. Only Information rows with the
                                // listed type values go, while the option's own tables are emptied
                                // whole.
                                if(deleteTranslation){
                                    String[] sql = {"type=? or type=? or type=? or type=?", "1", "2", "7", "8"};
                                    DataSupport.deleteAll(Information.class,sql);
                                    DataSupport.deleteAll(TranslateData.class);
                                    DataSupport.deleteAll(DictionaryData.class);
                                }
                                if(deleteBrowse){
                                    // Both the translation filter and the browse filter list type
                                    // 8, so those rows go when either option is picked.
                                    String[] sql = {"type=? or type=? or type=? or type=?", "4", "5", "6", "8"};
                                    DataSupport.deleteAll(Information.class,sql);
                                    DataSupport.deleteAll(ImageTextData.class);
                                }
                                if(deleteFiles){
                                    String[] sql = {"type=? or type=? ", "11"};
                                    DataSupport.deleteAll(Information.class,sql);
                                    DataSupport.deleteAll(FileData.class);
                                }
                                // The image option also empties both image-result tables.
                                if(deleteImage){
                                    String[] sql = {"type=? or type=? ", "12"};
                                    DataSupport.deleteAll(Information.class,sql);
                                    DataSupport.deleteAll(OCRTransResultData.class);
                                    DataSupport.deleteAll(ImageTranslateData.class);
                                }
                            }


                            // This runs whichever history branch was taken above. The preference
                            // is reset to an empty string rather than removed.
                            if(deleteWebSettings){
                                DataSupport.deleteAll(WebNoTrans.class);
                                DataSupport.deleteAll(WebModeData.class);
                                PreferenceHelper.putString(activity ,"web_trans_zh", "");
                            }

                            if(deleteCookies){
                                CookieManager cookieManager = CookieManager.getInstance();
                                // Passing null skips the completion callback, and flush then
                                // writes the emptied cookie store to persistent storage.
                                // WebStorage.deleteAllData clears the JavaScript storage APIs'
                                // data for all origins.
                                cookieManager.removeAllCookies(null);
                                cookieManager.flush();
                                WebStorage.getInstance().deleteAllData();
                            }

                            // Turning both files and image off unticks this box, so a ticked box
                            // means at least one of them was on when it was last changed.
                            if(localFilesCheck.isChecked()){
                                // SdkUtil.deleteDirectory removes four fixed folders under the
                                // external storage root.
                                SdkUtil.deleteDirectory(new File(Environment.getExternalStorageDirectory() + "/evvabex/file"));
                                SdkUtil.deleteDirectory(new File(Environment.getExternalStorageDirectory() + "/evvabex/word2html/"));
                                SdkUtil.deleteDirectory(new File(Environment.getExternalStorageDirectory() + "/evvabex/PictureTranslation/"));
                                SdkUtil.deleteDirectory(new File(Environment.getExternalStorageDirectory() + "/evvabex/image/"));
                            }
                            if (activity != null) {
                                // The view and toast work must run on the main thread. The
                                // broadcast action "com.evvabex.cleardata" lets any registered
                                // receiver react to the wipe.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        popupWindow.dismiss();
                                        ToastUtils.showLongToast(activity, "清除数据成功");
                                        Intent intent = new Intent();
                                        intent.setAction("com.evvabex.cleardata");
                                        activity.sendBroadcast(intent);
                                    }
                                });
                            }
                        } catch (Exception ec) {

                        }
                    }
                }).start();
            }
        });

    }
}
