/*
 * Builds the suggestion list shown under a translation input box and turns each entry into one of
 * three row kinds: an action (title) row, a dictionary row or a link row. updateAssociations
 * assembles the list from the input type and query, putting split-screen, web search and
 * copied-text entries before the server associations. It also records inputType, query and lang,
 * which the later calls rely on. getItemViewType maps each entry's icon string and the current
 * inputType to a row kind, onCreateViewHolder inflates the matching layout, and onBindViewHolder
 * highlights the query and wires taps to the listeners or to the web, dictionary and split-screen
 * screens, sending tracking events along the way.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.DictionaryActivity;
import com.evvabex.activity.activity.SplashModeActivity;
import com.evvabex.activity.activity.WebContainerActivity;
import com.evvabex.activity.interpreter.util.SdkUtil;
import com.evvabex.activity.model.InputAssociation;
import com.evvabex.activity.utils.DataTrackingUtil;
import com.facebook.drawee.view.SimpleDraweeView;

import app.core.AppInitializer;
import app.network.ApiUrls;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AssociationAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * Set by updateAssociations; the value "word" makes non-action entries dictionary rows in
     * getItemViewType, while any other value, null included, makes them link rows.
     */
    private String inputType;
    /**
     * Last query passed to updateAssociations; it is highlighted in rows and handed back to the
     * listener when a copied-text row is tapped or filled.
     */
    private String query;
    /**
     * Language passed to DictionaryActivity when a dictionary entry is opened.
     */
    private String lang;
    private List<InputAssociation> items;
    private InputAssociationListener inputListener;
    private LinkClickListener linkListener;
    /**
     * One builder shared by every bind; each bind appends into it and clears it again, including
     * on failure, so text from one row never carries into the next.
     */
    private SpannableStringBuilder builder;
    /**
     * Span instances created once in the constructor and reused for every row: keywordSpan colours
     * the matched query and detailSpan colours the translation after it.
     */
    private ForegroundColorSpan keywordSpan;
    private ForegroundColorSpan detailSpan;

    /**
     * Until updateAssociations runs, inputType and query are null, so getItemViewType treats every
     * entry as a link or title row.
     */
    public AssociationAdapter(Context context,List<InputAssociation> items){
        this.context = context;
        this.items = items;
        this.builder = new SpannableStringBuilder();
        keywordSpan = new ForegroundColorSpan(ContextCompat.getColor(this.context,R.color.color1));
        detailSpan = new ForegroundColorSpan(ContextCompat.getColor(this.context,R.color.dict_explain));
    }

    /**
     * 外链跳转
     */
    private void openWebUrl(String url) {
        // Opens the URL in the in-app web page with the auto-completion type, then records a web
        // translation event tagged for the web search entry.
        Intent intent = new Intent(context, WebContainerActivity.class);
        intent.putExtra("web_url", url);
        intent.putExtra("type", "auto_completion_click");
        context.startActivity(intent);

        // 必应搜索触发统计事件
        DataTrackingUtil.trackWebTranslation("biying", url);
    }

    /**
     * 打开词典
     *
     * @param word 查词内容
     */
    private void openDictionary(String word, String path) {
        // 【词典】=>【词典界面】
        DictionaryActivity.Companion.start(this.context, word, lang);
    }

    /**
     * 打开分屏翻译
     *
     * @param inputStr 分屏翻译的内容
     */
    private void openSplashMode(String inputStr) {
        // Starts split-screen translation with the given text, then sends an entry event whose
        // "enter" value marks the default input box as the source.
        Intent intent = new Intent(context, SplashModeActivity.class);
        intent.putExtra("input", inputStr);
        context.startActivity(intent);
        // 进入分屏统计，入口：默认输入框
        JSONObject ack = new JSONObject();
        // A failing put is only logged; the event is still sent with whatever the object holds.
        try {
            ack.put("enter", "index_input_enter");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        DataTrackingUtil.trackEventObject("enter_full_screen_translation", ack);
    }

    /**
     * 刷新联想词列表
     *
     * @param associations 联想词数据
     * @param type         数据类型
     * @param query        关键词
     * @param lang         语言
     */
    public void updateAssociations(List<InputAssociation> associations, String type, String query, String lang) {
        // A fresh list is built rather than editing items, so the adapter swaps to it in one step
        // at the end; the three branches below are keyed by type.
        List<InputAssociation> list = new ArrayList<>();
        // 处理复制的数据，复制后组装数据
        if (TextUtils.equals(type, "web_clip")) {
            if (SdkUtil.isURL(query)) {
                InputAssociation data = new InputAssociation();
                data.setUrl(query);
                data.setTitle(context.getString(R.string.recent_replication_url));
                data.setIcon("clip");
                list.add(data);
                inputType = "link";
            } else {
                InputAssociation westData = new InputAssociation();
                // The shown src is the label, two spaces and the query, so taps on this row use
                // query rather than src in onBindViewHolder.
                westData.setSrc(context.getString(R.string.recent_replication) + "  " + query);
                westData.setTgt("");
                westData.setIcon("clip");
                list.add(westData);
                inputType = "word";
            }
            if (associations != null){
                list.addAll(associations);
            }
        } else if (TextUtils.equals(type, "clip")) {
            // 添加分屏翻译item
            InputAssociation splashItem = new InputAssociation();
            // clip: split-screen entry, then the web search entry unless the channel is excluded,
            // then the copied-text entry, then the associations. Example for query "hello" on a
            // channel that isn't excluded: fullscreen, bing with url ApiUrls.bingSearchUrl +
            // "hello", then "label  hello", with inputType "word".
            splashItem.setSrc(context.getString(R.string.splash_mode));
            splashItem.setTgt("");
            splashItem.setIcon("fullscreen");
            list.add(splashItem);
            // huawei渠道不显示必应搜索
            if (!android.text.TextUtils.equals(AppInitializer.channel, "huawei")) {
                // 添加“必应搜索”
                InputAssociation bingData = new InputAssociation();
                bingData.setIcon("bing");
                bingData.setUrl(ApiUrls.bingSearchUrl + query);
                bingData.setSrc(context.getString(R.string.bing));
                list.add(bingData);
            }
            // 复制的数据
            if (SdkUtil.isURL(query)) {
                InputAssociation westData = new InputAssociation();
                westData.setUrl(query);
                westData.setTitle(context.getString(R.string.recent_replication_url));
                westData.setIcon("clip");
                list.add(westData);
                inputType = "link";
            } else {
                InputAssociation westData = new InputAssociation();
                westData.setSrc(context.getString(R.string.recent_replication) + "  " + query);
                westData.setTgt("");
                westData.setIcon("clip");
                list.add(westData);
                inputType = "word";
            }
            if (associations != null){
                list.addAll(associations);
            }
        } else {
            // Default branch: for any type except "link", a split-screen entry is ensured. With no
            // associations, one is built carrying the query as its target; otherwise the passed
            // items are changed in place, giving fullscreen entries the query and marking entries
            // with a translation as dictionary entries.
            if (!TextUtils.equals(type, "link")) {
                InputAssociation splashItem = null;
                if (associations == null || associations.isEmpty()) {
                    // 拼接数据进行显示
                    splashItem = new InputAssociation();
                    splashItem.setSrc(context.getString(R.string.splash_mode));
                    splashItem.setTgt(query);
                    splashItem.setIcon("fullscreen");
                    list.add(splashItem);
                } else {
                    for (InputAssociation item : associations) {
                        if ("fullscreen".equals(item.getIcon())) {
                            // 分屏翻译填入查询内容
                            item.setTgt(query);
                        } else {
                            // 有释义的词条显示为词典
                            if (!TextUtils.isEmpty(item.getTgt())) {
                                // Icon "dictionary" makes the item a title row in word mode and a
                                // link row in any other mode.
                                item.setIcon("dictionary");
                            }
                        }
                    }
                }
            }
            // 拼接服务器返回的数据列表
            if (associations != null){
                list.addAll(associations);
            }
            // Here inputType takes the type as given, so type "link" puts rows in link mode and
            // type "word" in word mode.
            inputType = type;
        }

        // The list is empty only in the default branch with type "link" and no associations; items
        // then becomes the passed value, possibly null, which getItemCount reports as zero rows.
        this.items = list.isEmpty() ? associations : list;
        this.query = query;
        this.lang = lang;
        // Full refresh, since the whole list is replaced.
        notifyDataSetChanged();
    }

    /**
     * Rows call this listener directly, and link rows do so without a null check, so it should be
     * set before the list is shown.
     */
    public void setInputListener(InputAssociationListener inputListener) {
        this.inputListener = inputListener;
    }

    /**
     * Optional; when it is null, link taps open WebContainerActivity directly.
     */
    public void setLinkListener(LinkClickListener linkListener) {
        this.linkListener = linkListener;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // 0标题，1词典，2链接
        if(TextUtils.equals(inputType,"word")){
            // In word mode, action icons (dictionary, bing, fullscreen) give title rows (0) and
            // everything else, such as copied text, gives dictionary rows (1).
            InputAssociation data = items.get(position);
            String icon = data.getIcon();
            if(TextUtils.equals(icon, "dictionary")|| TextUtils.equals(icon,"bing") || TextUtils.equals(icon, "fullscreen")){
                return 0;
            }else{
                return 1;
            }
        }else if(!TextUtils.equals(items.get(position).getIcon(), "bing") && !TextUtils.equals(items.get(position).getIcon(), "fullscreen")){
            // Outside word mode, any icon other than bing or fullscreen, dictionary and clip
            // included, gives a link row (2).
            return 2;
        }else{
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The row kind was chosen from this same item, so the holder class decides which branch
        // binds it.
        InputAssociation data = items.get(position);
        if(holder instanceof DictViewHolder){
            DictViewHolder viewHolder = (DictViewHolder)holder;
            viewHolder.dictText.setSingleLine(true);
            try{
                builder.append(data.getSrc());
                // Case-insensitive search for the query in src. Example: src "Apple", tgt "fruit",
                // query "app" gives index 0 and a keyword span 0 to 3; after appending " fruit"
                // the detail span runs from 5 to 11. If the query is absent, indexOf gives -1 and
                // setSpan throws, landing in the catch.
                int startindex = builder.toString().toLowerCase().indexOf(query.toLowerCase());
                builder.setSpan(keywordSpan,startindex,startindex + query.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                builder.append(" " + data.getTgt());
                builder.setSpan(detailSpan,data.getSrc().length(),builder.toString().length(),Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                viewHolder.dictText.setText(builder);
                // 清空builder内容
                builder.clear();
            }catch (Exception e){
                builder.clear();
                // Fallback: src followed by the target in grey through Html.fromHtml, so markup in
                // either string is interpreted.
                viewHolder.dictText.setText(Html.fromHtml(data.getSrc()+"<font color='#666666'> "+data.getTgt()+"</font>"));
            }
            // Copied-text entries get the copy icon; every other dictionary row gets the search
            // icon.
            if(TextUtils.equals(data.getIcon(),"clip")){
                viewHolder.dictIcon.setImageResource(R.drawable.item_selection_copy);
            }else {
                viewHolder.dictIcon.setImageResource(R.drawable.search);
            }

            // item点击事件
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Tracker.onClick(view);
                    try{
                        // Uses the position captured at bind time. Copied-text rows hand back the
                        // raw query, since src carries the label prefix; the other rows open the
                        // dictionary with src. Any exception, such as one from a null listener, is
                        // swallowed.
                        if(TextUtils.equals(items.get(position).getIcon(),"clip")){
                            // 复制
                            inputListener.onCopyText(query);
                        }else{
                            // 跳转词典
                            openDictionary(items.get(position).getSrc(),"dictionary");
                        }
                    }catch (Exception e){

                    }
                }
            });
            // 联想词条填充
            viewHolder.dictFill.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Tracker.onClick(view);
                    try{
                        if(TextUtils.equals(items.get(position).getIcon(),"clip")){
                            // Fills the input with the query for copied-text rows and with src for
                            // the others, for the same reason as the tap above.
                            inputListener.onFillInput(query);
                        }else{
                            inputListener.onFillInput(items.get(position).getSrc());
                        }
                    }catch (Exception e){

                    }
                }
            });
        }else if(holder instanceof TitleViewHolder){
            TitleViewHolder titleViewHolder = (TitleViewHolder)holder;
            // Each known icon picks its drawable and shows src; splash and fullscreen share the
            // split-screen drawable.
            if(TextUtils.equals(data.getIcon(),"bing")){
                titleViewHolder.titleIcon.setImageResource(R.drawable.bing);
                titleViewHolder.titleText.setText(data.getSrc());
            }else if(TextUtils.equals(data.getIcon(),"dictionary")){
                titleViewHolder.titleIcon.setImageResource(R.drawable.dictionary);
                titleViewHolder.titleText.setText(data.getSrc());
            }else if(TextUtils.equals(data.getIcon(),"splash")){
                titleViewHolder.titleIcon.setImageResource(R.drawable.association_splash_mode);
                titleViewHolder.titleText.setText(data.getSrc());
            }else if(TextUtils.equals(data.getIcon(),"fullscreen")){
                titleViewHolder.titleIcon.setImageResource(R.drawable.association_splash_mode);
                titleViewHolder.titleText.setText(data.getSrc());
            }

            titleViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Tracker.onClick(view);
                    if(TextUtils.equals(items.get(position).getIcon(),"dictionary")){
                        // 跳转词典
                        openDictionary(items.get(position).getSrc(),"dictionary_icon");
                    }else if(TextUtils.equals(items.get(position).getIcon(),"bing")){
                        // 必应搜索，外链跳转
                        openWebUrl(items.get(position).getUrl());
                    }else if(TextUtils.equals(items.get(position).getIcon(),"splash")){
                        // Split-screen entries pass their target, which holds the query when built
                        // in the default branch and is empty when built in the clip branch.
                        openSplashMode(items.get(position).getTgt());
                    }else if(TextUtils.equals(items.get(position).getIcon(),"fullscreen")){
                        openSplashMode(items.get(position).getTgt());
                    }
                }
            });
        }else{
            LinkViewHolder linkViewHolder = (LinkViewHolder)holder;
            try{
                // The title is set before the builder work, so it still shows if highlighting
                // throws.
                linkViewHolder.linkTitle.setText(data.getTitle());
                builder.append(data.getUrl());
                // Same case-insensitive highlight as dictionary rows, applied to the URL; when the
                // query is not found, the catch shows the plain URL instead.
                int linkStartIndex = builder.toString().toLowerCase().indexOf(query.toLowerCase());
                builder.setSpan(keywordSpan,linkStartIndex,linkStartIndex + query.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                linkViewHolder.linkUrl.setText(builder);
                // 使用完清空
                builder.clear();
            }catch (Exception e){
                builder.clear();
                linkViewHolder.linkUrl.setText(data.getUrl());
            }
            // An empty icon falls back to the generic web icon and "clip" to the copy icon; any
            // other value is loaded as an image URI by the drawee view.
            if(TextUtils.isEmpty(data.getIcon())){
                linkViewHolder.linkIcon.setImageResource(R.drawable.web_icon);
            }else if(TextUtils.equals(data.getIcon(),"clip")){
                linkViewHolder.linkIcon.setImageResource(R.drawable.item_selection_copy);
            }else {
                linkViewHolder.linkIcon.setImageURI(data.getIcon());
            }

            // item的点击事件
            linkViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Tracker.onClick(view);
                    // URLs ending in .pdf, .PDF, .txt or .epub are treated as documents and handed
                    // to the input listener; any other URL opens as a web page. Example: "x.pdf"
                    // goes to onOpenDocument and "x.html" to the link path.
                    if(items.get(position).getUrl().endsWith(".pdf") || items.get(position).getUrl().endsWith(".PDF") ||  items.get(position).getUrl().endsWith(".txt") || items.get(position).getUrl().endsWith(".epub")){
                        inputListener.onOpenDocument(items.get(position).getUrl());
                    }else {
                        String link = items.get(position).getUrl();
                        // A registered link listener takes over opening; without one, the in-app
                        // web page is started with target "web".
                        if (linkListener != null) {
                            linkListener.onOpenLink(link);
                        } else {
                            Intent intent = new Intent(context, WebContainerActivity.class);
                            intent.putExtra("web_url", link);
                            intent.putExtra("type", "auto_completion_click");
                            intent.putExtra("target", "web");
                            context.startActivity(intent);
                        }

                        // 网址翻译点击统计
                        JSONObject ack = new JSONObject();
                        // The tracking event is sent on both paths, with the input path and the
                        // URL.
                        try {
                            ack.put("path", "home_direct_input");
                            ack.put("url", link);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        DataTrackingUtil.trackEventObject("web_translation", ack);
                    }
                }
            });
            // 联想词条填充
            linkViewHolder.linkFill.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Tracker.onClick(view);
                    // Fills the input with the URL itself, including for copied-link rows, whose
                    // url is the query.
                    inputListener.onFillInput(items.get(position).getUrl());
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Row kinds come from getItemViewType: 1 is a dictionary row, 0 a title row, and any other
        // value a link row.
        if(viewType == 1){
            View view = LayoutInflater.from(this.context).inflate(R.layout.dialogue_input_association_dict_item,parent,false);
            return new AssociationAdapter.DictViewHolder(view);
        }else if(viewType == 0){
            View view = LayoutInflater.from(this.context).inflate(R.layout.dialogue_input_association_title_item,parent,false);
            return new AssociationAdapter.TitleViewHolder(view);
        }else{
            View view = LayoutInflater.from(this.context).inflate(R.layout.dialogue_input_association_link_item,parent,false);
            return new AssociationAdapter.LinkViewHolder(view);
        }
    }

    class DictViewHolder extends RecyclerView.ViewHolder{
        private ImageView dictIcon;
        private TextView dictText;
        private ImageView dictFill;

        public DictViewHolder (View itemView){
            super(itemView);
            dictText = (TextView)itemView.findViewById(R.id.association_tv);
            dictFill = (ImageView)itemView.findViewById(R.id.association_fill);
            dictIcon = (ImageView)itemView.findViewById(R.id.association_iv);
        }
    }

    class TitleViewHolder extends RecyclerView.ViewHolder{
        private ImageView titleIcon;
        private TextView titleText;

        public TitleViewHolder(View itemView){
            super(itemView);
            titleText = (TextView)itemView.findViewById(R.id.association_tv);
            // The typeface is loaded from assets each time a title holder is created.
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Alibaba-PuHuiTi-Medium.ttf");
            titleText.setTypeface(typeface);
            titleIcon = (ImageView)itemView.findViewById(R.id.association_icon);
        }
    }

    class LinkViewHolder extends RecyclerView.ViewHolder{
        private TextView linkTitle;
        private TextView linkUrl;
        private SimpleDraweeView linkIcon;
        private ImageView linkFill;

        public LinkViewHolder(View itemView){
            super(itemView);
            linkTitle = (TextView)itemView.findViewById(R.id.association_link_title);
            linkUrl = (TextView)itemView.findViewById(R.id.association_link_url);
            linkIcon = (SimpleDraweeView)itemView.findViewById(R.id.association_icon);
            linkFill = (ImageView)itemView.findViewById(R.id.association_fill);
        }
    }

    /**
     * Lets the host replace the default web-page launch for link rows.
     */
    public interface LinkClickListener{
        void onOpenLink(String url);
    }

    /**
     * Callbacks that rows send back to the host.
     */
    public interface InputAssociationListener{
        void onCopyText(String text); // 文本复制

        void onFillInput(String text); // 输入框词条填充

        void onOpenDocument(String url); // 翻译文档
    }
}
