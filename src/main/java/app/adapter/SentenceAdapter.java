/*
 * Binds each sentence and its translation into a wordbook_list_sentence_item row, caching both
 * text views in the holder when it is created. setSentences swaps in a whole new list and redraws
 * every row, because no per-row change is known. A null list is allowed and shows no rows.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvabex.activity.R;
import com.evvabex.activity.model.NewWord;

import java.util.List;

/**
 * The sentences a wordbook word was saved from, each with its translation.
 */
public class SentenceAdapter extends RecyclerView.Adapter<SentenceAdapter.SentenceViewHolder> {
    private final Context context;
    private List<NewWord.SentenceInfo> sentences;

    public SentenceAdapter(Context context, List<NewWord.SentenceInfo> sentences) {
        this.context = context;
        this.sentences = sentences;
    }

    /**
     * The new list is stored by reference. notifyDataSetChanged is needed because both the size
     * and the contents may differ from the old list.
     */
    public void setSentences(List<NewWord.SentenceInfo> sentences) {
        this.sentences = sentences;
        notifyDataSetChanged();
    }

    @Override
    public SentenceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SentenceViewHolder(LayoutInflater.from(context).inflate(R.layout.wordbook_list_sentence_item, parent, false));
    }

    @Override
    public void onBindViewHolder(SentenceViewHolder holder, int position) {
        NewWord.SentenceInfo sentence = sentences.get(position);
        holder.source.setText(sentence.getSentence());
        holder.target.setText(sentence.getSentenceTarget());
    }

    @Override
    public int getItemCount() {
        // Null counts as empty so the adapter can be built before data arrives; onBindViewHolder
        // is then never called.
        return sentences == null ? 0 : sentences.size();
    }

    static class SentenceViewHolder extends RecyclerView.ViewHolder {
        final TextView source;
        final TextView target;

        SentenceViewHolder(View itemView) {
            super(itemView);
            source = itemView.findViewById(R.id.source_sentence);
            target = itemView.findViewById(R.id.target_sentence);
        }
    }
}
