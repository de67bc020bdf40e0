/*
 * Lists wordbook entries of three kinds in one RecyclerView: saved words with pronunciations and
 * explanation, saved sentences with their translation, and date headers. getItemViewType picks the
 * kind from each WordbookItem and the current filterType, onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder fills it. Word and sentence rows open a detail screen on tap and
 * can be deleted through WordbookManager. After the removal callback the adapter drops the row,
 * along with an orphaned date header, then asks WordBookActivity to recount. resetItems swaps the
 * filter and contents together, while addItems appends more items.
 */
package app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.WordBookActivity;
import com.evvabex.activity.activity.WordBookDetailActivity;
import com.evvabex.activity.interpreter.Listener.SynthesizerListener;
import com.evvabex.activity.interpreter.speaker.MicrosoftTtsSpeaker;
import com.evvabex.activity.model.NewWord;
import com.evvabex.activity.model.WordbookItem;
import com.evvabex.activity.utils.AppUtils;
import com.umeng.analytics.MobclickAgent;
import app.dictionary.WordbookManager;

import java.util.List;

public class WordbookAdapter extends RecyclerView.Adapter {

    private Activity activity;
    /**
     * Elements are WordbookItem. A null id marks a date header in the removal logic, and empty
     * content marks one in getItemViewType.
     */
    private List items;
    /**
     * Decides the row layout of every non-header item, so it changes only through resetItems,
     * together with the list.
     */
    private String filterType="word";
    private WordbookManager.WordQueryCallback listener;
    /**
     * Position of the entry being deleted. The delete click sets it before removeWord, and
     * onRemoved reads it later.
     */
    private int selectedPosition=0;


    /**
     * The three holders keep only the inflated root view; child views are looked up again on each
     * bind.
     */
    private class WordViewHolder extends RecyclerView.ViewHolder{
        private View view;
        public WordViewHolder(View itemView) {
            super(itemView);
            view=itemView;
        }

        public View getView(){
            return view;
        }

    }

    private class SentenceViewHolder extends RecyclerView.ViewHolder{
        private View view;
        public SentenceViewHolder(View itemView) {
            super(itemView);
            view=itemView;
        }

        public View getView(){
            return view;
        }

    }

    private class DateViewHolder extends RecyclerView.ViewHolder{
        private View view;
        public DateViewHolder(View itemView) {
            super(itemView);
            view=itemView;
        }

        public View getView(){
            return view;
        }

    }

    public WordbookAdapter(Activity activity, List items){
        this.activity=activity;
        this.items=items;
    }

    /**
     * Uses the Activity to post icon changes to the UI thread: the reading icon on start and the
     * idle icon on completion.
     */
    private SynthesizerListener createSpeakingListener(final ImageView imageView){
        return new SynthesizerListener() {
            @Override
            public void onSpeakBegin() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageResource(R.drawable.icon_word_reading);
                    }
                });
            }

            @Override
            public void onCompleted() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageResource(R.drawable.icon_word_read);
                    }
                });
            }
        };
    }

    public List getItems(){
        return items;
    }

    /**
     * The field list is appended in place, so the inserted range starts at the old size. With 10
     * existing and 5 new items, positions 10 to 14 are announced.
     */
    public void addItems(List items){
        this.items.addAll(items);
        notifyItemRangeInserted(this.items.size()-items.size(),items.size());
    }

    /**
     * A full refresh is needed because a new filterType can change the view type of rows already
     * shown. As in addItems, the adapter's list is cleared and refilled in place, so items must
     * not be that same list.
     */
    public void resetItems(String filterType,List items){
        this.filterType=filterType;
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void setListener(WordbookManager.WordQueryCallback listener){
        this.listener=listener;
    }

    @Override
    public int getItemCount() {
        if(items==null){
            return 0;
        }
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        WordbookItem item=(WordbookItem)items.get(position);
        // Empty content means a date header whatever the filter. Otherwise "word" gives 0,
        // "sentence" gives 1 and any other filter gives 2, all compared case-insensitively.
        if(TextUtils.isEmpty(item.getContent())){
            return 2;
        }

        if(filterType.equalsIgnoreCase("word")){
            return 0;
        }else if(filterType.equalsIgnoreCase("sentence")){
            return 1;
        }else{
            return 2;
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final WordbookItem item=(WordbookItem)items.get(position);
        View view;
        if(holder instanceof WordViewHolder) {
            view=((WordViewHolder) holder).getView();
            TextView word=(TextView)view.findViewById(R.id.word);
            word.setTypeface(AppUtils.getAppTypeface(activity));
            word.setText(item.getContent());
            // Each pronunciation row shows only when its phonetic text is non-empty. Otherwise it
            // is hidden, because the holder may be recycled from a row that showed it.
            if(!TextUtils.isEmpty(item.getEnus())){
                view.findViewById(R.id.enus_proun).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.enus_proun_text)).setText(item.getEnus());
                view.findViewById(R.id.enus_proun_voice).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Tracker.onClick(v);
                        MicrosoftTtsSpeaker microsoftTtsSpeaker=new MicrosoftTtsSpeaker(activity);
                        // Speaks the word itself, not the phonetic text, through
                        // requestEnUSSynthesize. The tapped icon is passed so only it switches
                        // between the reading and idle icons; the en row below does the same with
                        // requestEnGbSynthesize.
                        microsoftTtsSpeaker.requestEnUSSynthesize(item.getContent(),createSpeakingListener((ImageView)v.findViewById(R.id.enus_proun_voice)));
                    }
                });
            }else{
                view.findViewById(R.id.enus_proun).setVisibility(View.GONE);
            }
            if(!TextUtils.isEmpty(item.getEn())) {
                view.findViewById(R.id.en_proun).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.en_proun_text)).setText(item.getEn());
                view.findViewById(R.id.en_proun_voice).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Tracker.onClick(v);
                        MicrosoftTtsSpeaker microsoftTtsSpeaker=new MicrosoftTtsSpeaker(activity);
                        microsoftTtsSpeaker.requestEnGbSynthesize(item.getContent(),createSpeakingListener((ImageView)v.findViewById(R.id.en_proun_voice)));
                    }
                });
            }else{
                view.findViewById(R.id.en_proun).setVisibility(View.GONE);
            }
            ((TextView)view.findViewById(R.id.ordnary_explain)).setText(Html.fromHtml(item.getExplainHTMLString()));
        }else  if(holder instanceof SentenceViewHolder) {
            view=((SentenceViewHolder) holder).getView();
            ((TextView)view.findViewById(R.id.source_sentence)).setText(item.getContent());
            ((TextView)view.findViewById(R.id.target_sentence)).setText(item.getTarget());
        }else{
            ((TextView)((DateViewHolder) holder).getView().findViewById(R.id.word_date)).setText(item.getCreateDate());
            // Date headers return before the listeners below are attached, so they are neither
            // clickable nor deletable.
            return;
        }
        view.findViewById(R.id.item_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.onClick(view);
                try {
                    Intent intent = new Intent(activity, WordBookDetailActivity.class);
                    // The detail screen receives the id and content type as extras. Any exception
                    // from starting it is printed, and the tap does nothing else.
                    intent.putExtra("wordId", item.getId());
                    intent.putExtra("contentType", item.getContentType());
                    activity.startActivity(intent);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
        view.findViewById(R.id.delete_word).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.onClick(view);
                WordbookManager wordbookManager=new WordbookManager(activity);
                wordbookManager.setListener(new WordbookManager.WordbookListener() {
                    @Override
                    public void onChecked(boolean isExist, String word) {

                    }

                    @Override
                    public void onRemoved() {
                        // The header directly before the deleted row is removed with it when that
                        // row was last in the list or the next row is also a header (null id). For
                        // [date, A, date, B], deleting A at position 1 finds null ids at 0 and 2,
                        // so rows 1 then 0 are removed and [date, B] remains. Removing the higher
                        // index first keeps the lower index valid.
                        if(((selectedPosition==items.size()-1&&((WordbookItem)items.get(selectedPosition-1)).getId()==null)||
                                (((WordbookItem)items.get(selectedPosition-1)).getId()==null&&((WordbookItem)items.get(selectedPosition+1)).getId()==null))){
                            items.remove(selectedPosition);
                            items.remove(selectedPosition-1);
                        }else{
                            items.remove(selectedPosition);
                        }
                        notifyDataSetChanged();

                        // The count is refreshed only for the "word" and "sentence" filters. The
                        // cast requires the adapter's Activity to be a WordBookActivity.
                        if(filterType.equalsIgnoreCase("word")){
                            ((WordBookActivity)activity).queryWordbookCount("word");
                        }else if(filterType.equalsIgnoreCase("sentence")){
                            ((WordBookActivity)activity).queryWordbookCount("sentence");
                        }
                    }

                    @Override
                    public void onAdded(NewWord newWord) {

                    }
                });

                // The position is searched by id at click time because earlier deletions shift
                // rows after they were bound. If the entry is no longer in the list, nothing is
                // removed.
                selectedPosition=-1;
                for(int i=0;i<items.size();i++){
                    if(TextUtils.equals(((WordbookItem)items.get(i)).getId(),item.getId())){
                        selectedPosition=i;
                        break;
                    }
                }

                if(selectedPosition==-1){
                    return;
                }

                // The listener is set before this call so that the removal callback can update the
                // list and the count.
                wordbookManager.removeWord(item.getId());
                MobclickAgent.onEvent(activity, "rm_workbook_from_wordbook");
            }
        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // View types map to layouts: 0 is a word, 1 is a sentence, and any other value gets the
        // date header layout.
        if(viewType==0) {
            View view = LayoutInflater.from(activity).inflate(R.layout.wordbook_list_word_item, parent, false);
            return new WordViewHolder(view);
        }else if(viewType==1){
            View view = LayoutInflater.from(activity).inflate(R.layout.wordbook_list_sentence_item, parent, false);
            return new SentenceViewHolder(view);
        }else{
            View view = LayoutInflater.from(activity).inflate(R.layout.wordbook_list_date_item, parent, false);
            return new DateViewHolder(view);
        }
    }
}
