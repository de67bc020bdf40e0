/*
 * Binds uploaded-file records (MyFile) into list rows showing an icon, a title with search words
 * highlighted, the creation time, a status, glossary names, the model mode and the language pair.
 * Status text, colors and the progress bar are chosen from translate_status first, then from
 * whether the file has an id, then from preview_status; showProgress decides where percentages and
 * the bar appear. Tapping a row opens FileReadActivity for previewable files and otherwise shows a
 * popup or a toast, while a long press goes to the FileClickListener. Because the reader is
 * started with startActivityForResult, the context passed in must be an Activity.
 */
package app.adapter2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.AppInitializer;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.FileReadActivity;
import com.evvabex.activity.model.MyFile;
import com.evvabex.activity.model.SupportingLanguage;
import com.evvabex.activity.popupwindow.TipPopup;
import com.evvabex.activity.utils.AppUtils;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.LanguageManager;
import com.evvabex.activity.utils.ResourceUtils;
import com.evvabex.activity.utils.ToastUtils;
import com.evvabex.activity.view.DrawableTextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class FileListAdapter extends RecyclerView.Adapter {

    public interface FileClickListener{
        void onItemLongClick(View itemView);
    }

    private FileClickListener listener = null;
    /**
     * This list is public and read directly by getItemCount and binding, so whoever changes it
     * must also issue a notify call.
     */
    public List items;
    private Context context;

    // 用于标题中的关键字高亮
    private String keyword;

    // 用于显示文件的创建时间
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm");

    // 判断是否为中文语言
    private boolean isChinese;
    /**
     * Fixed at construction. When it is false the bar is never made visible here, and the preview
     * and in-translation texts omit the percentage.
     */
    private boolean showProgress;



    public FileListAdapter(Context context, List items, boolean showProgress, FileClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        this.showProgress = showProgress;

        // 判断语言
        this.isChinese = KeyboardUtils2.isChineseLocale(context);
    }

    /**
     * created_at is in seconds and is scaled to milliseconds; anything outside the relative-time
     * window is formatted as yyyy.MM.dd HH:mm.
     */
    public String formatTime(MyFile myFile) {

        long timeStamp =(long)( myFile.getCreated_at() * 1000.0);

        Date date = new Date(timeStamp);
        long timeDiff =System.currentTimeMillis() - timeStamp;
        Date now = new Date();
        // Relative text applies only within 24 hours and on the same day of the month as now. Up
        // to 60 s gives one minute ago; under an hour counts minutes (125 s gives 2); otherwise
        // hours are counted, where 90 min gives h = 1 and the one-hour text, and 150 min gives 2.
        // A future timestamp on that day has a negative difference and reads as one minute ago.
        if(timeDiff < 24* 60 * 60 * 1000 && date.getDate() == now.getDate()){
            if(timeDiff <= 60*1000){
                // 一分钟以内
                return context.getString(R.string.one_minute_ago);
            }
            else if(timeDiff < 60 * 60 * 1000){
                int m = (int)(timeDiff / (60 * 1000));
                return m+context.getString(R.string.minutes_ago);
            }
            else if(timeDiff < 24 * 60 * 60 * 1000){
                int h = (int)(timeDiff / (60 * 60 * 1000));
                if(h <= 1){
                    return context.getString(R.string.one_hour_ago);
                }
                return h+context.getString(R.string.hours_ago);
            }
            return "";
        }
        else{
            return dateFormat.format(date);
        }
    }

    /**
     * A null keyword is stored as empty, so binding treats it as no highlight.
     */
    public void setKeyword(String keyword0) {
        if (keyword0 != null) {
            keyword = keyword0;
        } else {
            keyword = "";
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MyFile myFile=(MyFile)items.get(position);

        // Every row is a FileViewHolder, since getItemViewType is not overridden.
        FileViewHolder fileViewHolder=(FileViewHolder) holder;

        fileViewHolder.imageView.setImageResource(AppUtils.getFileIconRes(myFile.getFile_type()));

        String title = myFile.getFilename();
        // Each space-separated word found in the title has all its occurrences wrapped in a font
        // color tag, and the result is parsed as HTML. For example, the keyword "final report" on
        // "final report.pdf" wraps both words.
        if (!TextUtils.isEmpty(keyword)) {
            // 对 keyword 进行空格拆分
            // title 对每一个 keyword 进行内容替换
            String[] strs = keyword.split(" ");
            for (String s : strs) {
                if (title.contains(s)) {
                    // 如果找到 keyword 就执行替换功能
                    String replaceContent = "<font color='#00BD58'>" + s + "</font>";
                    title = title.replace(s, replaceContent);
                }
            }

            fileViewHolder.titleView.setText(Html.fromHtml(title));
        }
        else {
            fileViewHolder.titleView.setText(title);
        }


        fileViewHolder.timeView.setText(formatTime((MyFile) items.get(position)));

        // 如果翻译状态为2或3，已完成
        if(TextUtils.equals(myFile.getTranslate_status(),"2")||TextUtils.equals(myFile.getTranslate_status(),"3")){
            // Completed rows clear the error drawable and hide the bar, because a recycled holder
            // may still carry both from a failed file.
            fileViewHolder.statusView.setText(context.getString(R.string.completed));
            fileViewHolder.statusView.setRightDrawable(null);
            fileViewHolder.statusView.setTextColor(ResourceUtils.resolveColor(context,R.color.ai_model_name));
            fileViewHolder.titleView.setTextColor(context.getColor(R.color.main_set_jp_title));
            fileViewHolder.progressBar.setVisibility(View.GONE);

        }
        // 如果翻译状态为-1或4，失败或已过期
        else if(TextUtils.equals(myFile.getTranslate_status(),"-1")||TextUtils.equals(myFile.getTranslate_status(),"4")){
            // 如果是已过期，不允许点击弹框
            if(TextUtils.equals(myFile.getTranslate_status(),"4")){
                fileViewHolder.statusView.setText("已过期");
            }else{
                fileViewHolder.statusView.setText(context.getString(R.string.translate_failure));
            }
            // Both failure and expiry get the error drawable, which only this branch sets.
            fileViewHolder.statusView.setRightDrawable(R.drawable.error_prompt);
            fileViewHolder.statusView.setTextColor(Color.parseColor("#FF4754"));
            fileViewHolder.titleView.setTextColor(ResourceUtils.resolveColor(context,R.color.my_text));
            fileViewHolder.progressBar.setVisibility(View.GONE);

        }else {
            // 清除右上方图标
            fileViewHolder.statusView.setRightDrawable(null);

            // 如果没有ID，上传中或上传失败
            if (TextUtils.isEmpty(myFile.getId())){
                // Status "108" marks a failed upload. Anything else shows the upload percentage,
                // which this text includes even when showProgress is false.
                if(TextUtils.equals(myFile.getTranslate_status(),"108")){
                    fileViewHolder.statusView.setText(R.string.upload_failure);
                    fileViewHolder.statusView.setTextColor(Color.parseColor("#FF4754"));
                    fileViewHolder.progressBar.setVisibility(View.GONE);
                    fileViewHolder.titleView.setTextColor(ResourceUtils.resolveColor(context,R.color.my_text));
                }else {
                    fileViewHolder.statusView.setTextColor(ResourceUtils.resolveColor(context,R.color.web_style_title_green));
                    fileViewHolder.statusView.setText(context.getString(R.string.uploading) +" "+myFile.getProgress() + "%");
                    fileViewHolder.titleView.setTextColor(ResourceUtils.resolveColor(context,R.color.my_text));
                    if(showProgress) {
                        fileViewHolder.progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }else {
                // Status 设为绿色
                fileViewHolder.statusView.setTextColor(ResourceUtils.resolveColor(context,R.color.web_style_title_green));
                // With an id the file exists on the server and is still being processed, so the
                // bar is shown when showProgress is set.
                if(showProgress) {
                    fileViewHolder.progressBar.setVisibility(View.VISIBLE);
                }

                // 可以预览时展示“可预览”
                if ((TextUtils.equals("2", myFile.getPreview_status()) || TextUtils.equals("4", myFile.getPreview_status())) && myFile.isIs_preview_docx_ready()) {
                    // Previewable here means preview_status 2 or 4 with the docx preview ready;
                    // only then does the title get the same color as completed files.
                    if(showProgress) {
                        fileViewHolder.statusView.setText(context.getString(R.string.can_preview) +" "+myFile.getProgress() + "%");
                    }else {
                        fileViewHolder.statusView.setText(context.getString(R.string.can_preview));
                    }
                    fileViewHolder.titleView.setTextColor(ResourceUtils.resolveColor(context,R.color.main_set_jp_title));

                } else {
                    fileViewHolder.titleView.setTextColor(ResourceUtils.resolveColor(context, R.color.my_text));
                    if (showProgress) {
                        fileViewHolder.statusView.setText(context.getString(R.string.in_translation) + " " + myFile.getProgress() + "%");
                    } else {
                        fileViewHolder.statusView.setText(context.getString(R.string.in_translation));
                    }

                }
            }
        }

        // The progress is set in every branch, so a recycled bar never keeps an older file's
        // value.
        fileViewHolder.progressBar.setProgress(myFile.getProgress());

        String commonDict="";
        // Takes the first common glossary, using name_zh under a Chinese locale. A missing dict
        // object or an empty list throws, which leaves the name empty.
        try {
            if(isChinese) {
                commonDict=((MyFile.Dict)myFile.getDict_name().getCommon_dict().get(0)).name_zh;

            } else{
                commonDict=((MyFile.Dict)myFile.getDict_name().getCommon_dict().get(0)).name;
            }
        }catch (Exception ignore){

        }

        String customDict="";
        try {
            // Only the first custom glossary is shown, and a failure likewise leaves it empty.
            customDict=((MyFile.Dict)myFile.getDict_name().getCustom_dict().get(0)).name;
            // The name default_all2all is shown as the localized default glossary label.
            if (TextUtils.equals(customDict,"default_all2all")){
                customDict=AppInitializer.getContext().getString(R.string.default_glossary);
            }
        }catch (Exception ignore){

        }
        // The view is hidden when both names are empty, shows one name alone, or joins both as
        // common/custom.
        if (TextUtils.isEmpty(commonDict)&&TextUtils.isEmpty(customDict)){
            fileViewHolder.dictView.setVisibility(View.GONE);
        }else{
            fileViewHolder.dictView.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(commonDict)){
                fileViewHolder.dictView.setText(customDict);
            }else if (TextUtils.isEmpty(customDict)){
                fileViewHolder.dictView.setText(commonDict);
            }else{
                fileViewHolder.dictView.setText(commonDict+"/"+customDict);
            }
        }

        if (myFile.isAcademic_mode()) {
            fileViewHolder.aiModeView.setText(R.string.academic_model);
            fileViewHolder.aiModeView.setLeftDrawable(R.drawable.file_ai_mode_academic);
        }else{
            fileViewHolder.aiModeView.setText(R.string.general_model);
            fileViewHolder.aiModeView.setLeftDrawable(R.drawable.file_ai_mode);
        }

        // A new listener is attached on each bind, so it captures this position's MyFile.
        fileViewHolder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Tracker.onClick(view);
                // Any exception inside the handler is caught and dropped, so a failed launch does
                // nothing.
                try {

                    // 文档过期
                    if (TextUtils.equals("4",myFile.getTranslate_status())){
                        ToastUtils.showLongToast(context,"文档已过期，请重新上传");
                        return;
                    }

                    // 可以预览时打开阅读页面
                    if ((TextUtils.equals("2", myFile.getPreview_status()) || TextUtils.equals("4", myFile.getPreview_status())) || (myFile.isPdf_is_unsearchable() && TextUtils.equals("3", myFile.getPreview_status()))) {
                        // Opens the reader when preview_status is 2 or 4, or when the PDF is
                        // unsearchable and preview_status is 3; the result comes back under
                        // request code 7113.
                        Intent intent = new Intent(context, FileReadActivity.class);
                        intent.putExtra("fileID", myFile.getId());
                        String fileName = myFile.getFilename();
                        // Keeps the text before the first dot, so "a.b.docx" passes "a"; a name
                        // without a dot passes unchanged.
                        String [] strArr = fileName.split("\\.");
                        intent.putExtra("fileName", strArr.length>1?strArr[0]:fileName);
                        intent.putExtra("fileType", myFile.getFile_type());
                        intent.putExtra("fileStatus", myFile.getTranslate_status());
                        intent.putExtra("fileSize", myFile.getDoc_size());
                        intent.putExtra("is_preview_docx_ready", myFile.isIs_preview_docx_ready());
                        intent.putExtra("is_preview_pdf_ready", myFile.isIs_preview_pdf_ready());
                        ((Activity)context).startActivityForResult(intent, 7113);
                    } else {
                        // Failed translations open a TipPopup for the file id, with the
                        // conversion-failure text when status is 3, 5 or 11 and the
                        // translation-failure text otherwise. Other files that cannot be previewed
                        // only get a toast.
                        if(TextUtils.equals(myFile.getTranslate_status(),"-1")) {
                            if (TextUtils.equals(myFile.getStatus(), "3")||TextUtils.equals(myFile.getStatus(), "5")||TextUtils.equals(myFile.getStatus(), "11")) {
                                new TipPopup(context, Html.fromHtml(context.getString(R.string.file_turn_docx_failure_tips)), myFile.getId());
                            } else {
                                new TipPopup(context,Html.fromHtml(context.getString(R.string.file_translation_failure_tips)),myFile.getId());
                            }
                        } else{
                            // 尚未完成翻译，等待
                            ToastUtils.showLongToast(context, "翻译还没完成...请稍后刷新页面重试");
                        }
                    }
                }catch (Exception e){

                }
            }
        });

        try {

            // trans_type is split on the character 2 into source and target codes, so "en2zh"
            // gives en and zh. Each code becomes its abbreviation from the supported-language
            // list, joined by a space under a Chinese locale and by a hyphen otherwise. An unknown
            // code leaves its part empty; fewer than two parts throws, and the view keeps its
            // previous text.
            String[] typeArr = myFile.getTrans_type().split("2");
            String transType="";
            for (SupportingLanguage s :  LanguageManager.COMPANION.getInstance().getSupportingLanguages()) {
                if (TextUtils.equals(typeArr[0],s.getLanguage_code())){
                    transType=s.getAbbreviation();
                    break;
                }
            }
            if (KeyboardUtils2.isChineseLocale(context)){
                transType=transType+" ";
            }else{
                transType=transType+"-";
            }
            for (SupportingLanguage s :  LanguageManager.COMPANION.getInstance().getSupportingLanguages()) {
                if (TextUtils.equals(typeArr[1],s.getLanguage_code())){
                    transType=transType+s.getAbbreviation();
                    break;
                }
            }
            fileViewHolder.tranTypeView.setText(transType);
        }catch (Exception ignored){

        }
    }



    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated without attaching it, since RecyclerView adds it itself.
        View view = LayoutInflater.from(context).inflate(R.layout.main_file_list_item, parent, false);
        FileViewHolder holder = new FileViewHolder(view);

        // Attached once per holder. Returning false leaves the long press unconsumed, so the row's
        // click listener can also fire when the finger lifts.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onItemLongClick(holder.itemView);
                return false;
            }
        });

        return holder;
    }


    /**
     * Caches the row's child views, which are looked up once when the row is inflated.
     */
    class FileViewHolder extends RecyclerView.ViewHolder{

        private ImageView imageView;
        private TextView titleView;
        private TextView timeView;
        private DrawableTextView statusView;
        private TextView dictView;
        private DrawableTextView aiModeView;
        private TextView tranTypeView;
        private ProgressBar progressBar;

        public FileViewHolder(View view){
            super(view);

            titleView=view.findViewById(R.id.my_list_file_title);
            timeView=view.findViewById(R.id.my_list_file_time);
            statusView=view.findViewById(R.id.my_list_file_status);
            dictView=view.findViewById(R.id.my_list_file_dict);
            aiModeView=view.findViewById(R.id.my_list_file_ai_mode);
            progressBar=view.findViewById(R.id.file_progressbar);
            tranTypeView=view.findViewById(R.id.my_list_file_tran_type);
            imageView=view.findViewById(R.id.my_list_file_im);
        }

    }


}
