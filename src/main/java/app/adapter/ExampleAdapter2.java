/*
 * Lists the example sentences for a word, grouped under part-of-speech headers, each with a button
 * that reads the sentence aloud. setExamples flattens a map of group name to example list into one
 * list with a header item before each group. bindExample then shows either a header or a sentence
 * with the keyword highlighted, depending on whether pos is set. A read tap picks a speaker by the
 * script found in the text, and a listener swaps the button icon when speech begins and completes.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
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
import com.evvabex.activity.interpreter.Listener.SynthesizerListener;
import com.evvabex.activity.interpreter.interpreter.EvvaBex;
import com.evvabex.activity.interpreter.speaker.MicrosoftTtsSpeaker;
import com.evvabex.activity.interpreter.speaker.XunfeiTtsSpeaker;
import com.evvabex.activity.interpreter.util.SdkUtil;
import com.evvabex.activity.model.NewWord;
import com.evvabex.activity.utils.HighlightSpanUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ExampleAdapter2 extends RecyclerView.Adapter {
    private Context context;
    public List examples = new ArrayList();
    public String keyword = "";

    public ExampleAdapter2(Context mContext) {
        this.context = mContext;
    }

    /**
     * Swaps the button to the reading icon when speech begins and back when it completes. Both
     * changes go through runOnUiThread, which needs the context to be an Activity.
     */
    private SynthesizerListener createSpeakListener(ImageView readBUtton) {
        SynthesizerListener speakListener = new SynthesizerListener() {
            @Override
            public void onSpeakBegin() {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        readBUtton.setImageResource(R.drawable.icon_word_reading);
                    }
                });

            }

            @Override
            public void onCompleted() {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        readBUtton.setImageResource(R.drawable.icon_word_read);
                    }
                });

            }
        };
        return speakListener;

    }

    private void speakText(String text, ImageView readButton) {

        // Japanese is checked first, so text containing both Japanese and Korean uses
        // requestJPSynthesize. Only text with neither goes to XunfeiTtsSpeaker, which reuses the
        // speaker held by EvvaBex when there is one.
        boolean isJP = SdkUtil.isHaveJapanese(text);
        if (isJP) {
            new MicrosoftTtsSpeaker(context)
                    .requestJPSynthesize(text, createSpeakListener(readButton));

            return;
        }
        boolean isKO = SdkUtil.isHaveKorean(text);
        if (isKO) {
            new MicrosoftTtsSpeaker(context)
                    .requestKRSynthesize(text, createSpeakListener(readButton));

            return;
        }
        // Empty text with neither script is never spoken.
        if (!TextUtils.isEmpty(text)) {
            (EvvaBex.getInstance().getSpeaker() == null ? new XunfeiTtsSpeaker(context)
                    : (XunfeiTtsSpeaker) EvvaBex.getInstance().getSpeaker())
                    .sayText(context, text, createSpeakListener(readButton));


        }
    }

    // Each part of speech becomes a header item followed by its examples.
    private List flattenExamples(LinkedHashMap getExamples) {
        // For example, {"n": [a, b], "v": [c]} becomes [header n, a, b, header v, c].
        // LinkedHashMap keeps insertion order, so the groups appear in the order they were added.
        List flattenList = new ArrayList();
        for (Object key : getExamples.keySet()) {
            NewWord.Example item = new NewWord.Example();
            item.setPos((String) key);
            flattenList.add(item);
            flattenList.addAll((List) getExamples.get(key));
        }
        return flattenList;
    }

    public void bindExample(ExampleViewHolder holder, int position) {
        NewWord.Example example = (NewWord.Example) examples.get(position);
        // An item with a non-empty pos is a header: the sentence texts and the read button are
        // hidden, only the pos text is shown, and the method returns early.
        if (example.getPos() != null && !example.getPos().equalsIgnoreCase("")) {
            holder.exampleEnText.setVisibility(View.GONE);
            holder.exampleZhText.setVisibility(View.GONE);
            holder.readButton.setVisibility(View.GONE);
            holder.posText.setVisibility(View.VISIBLE);
            holder.posText.setText(example.getPos());
            return;
        }
        holder.exampleEnText.setVisibility(View.VISIBLE);
        holder.exampleZhText.setVisibility(View.VISIBLE);
        holder.readButton.setVisibility(View.VISIBLE);
        holder.posText.setVisibility(View.GONE);
        // The source text is shown with matches of the current keyword highlighted through
        // HighlightSpanUtils.
        holder.exampleEnText.setText(HighlightSpanUtils.highlightMatches(-16728744, example.getSource(), keyword, true));
        // The second line shows the example's translation.
        holder.exampleZhText.setText(example.getTarget());
        // A tap logs dict_example_read to MobclickAgent, then speaks the source text and updates
        // this holder's button.
        holder.readButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                MobclickAgent.onEvent(context, "dict_example_read");
                speakText(example.getSource(), holder.readButton);
            }
        });
    }

    /**
     * The keyword is stored before the list is refilled, so the following binds highlight with the
     * new keyword. The list is cleared and notified, then refilled and notified again.
     */
    public void setExamples(LinkedHashMap getExamples, String Keyword) {
        this.keyword = Keyword;
        examples.clear();
        notifyDataSetChanged();
        examples.addAll(flattenExamples(getExamples));
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return examples.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindExample((ExampleViewHolder) holder, position);
    }

    @NonNull
    @Override
    public ExampleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.example_list_item, null, false);
        return new ExampleViewHolder(view);
    }

    /**
     * Static holder whose private fields are read directly by bindExample, which Java allows
     * inside the same outer class.
     */
    public static class ExampleViewHolder extends RecyclerView.ViewHolder {

        private TextView exampleEnText;
        private TextView exampleZhText;
        private TextView posText;
        private ImageView readButton;

        public ExampleViewHolder(View itemView) {
            super(itemView);
            exampleEnText = (TextView) itemView.findViewById(R.id.tv_en_example);
            posText = (TextView) itemView.findViewById(R.id.tv_por);
            exampleZhText = (TextView) itemView.findViewById(R.id.tv_zh_example);
            readButton = (ImageView) itemView.findViewById(R.id.iv_read);
        }
    }

}
