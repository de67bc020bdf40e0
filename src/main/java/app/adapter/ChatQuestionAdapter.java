/*
 * Lists suggested question strings as tappable rows and hands a tapped question's text to the
 * listener fixed at construction. setItems swaps the whole list and rebinds. Each holder wires its
 * click handler once when it is created, so binding only updates the text.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;

import java.util.List;

public final class ChatQuestionAdapter extends RecyclerView.Adapter<ChatQuestionAdapter.QuestionViewHolder> {
    private Context context;
    private final QuestionClickListener listener;
    /**
     * There is no null check here: getItemCount calls size() directly, so a list must be supplied
     * before the adapter is attached.
     */
    private List<String> items;

    public interface QuestionClickListener {
        void onQuestionClick(String text);
    }

    public void bindView(QuestionViewHolder questionViewHolder, int position) {
        questionViewHolder.getTextView().setText(this.items.get(position));
    }

    @Override
    public void onBindViewHolder(QuestionViewHolder holder, int position) {
        bindView(holder, position);
    }

    public final QuestionClickListener getListener() {
        return this.listener;
    }

    public ChatQuestionAdapter(Context context, List<String> datas, QuestionClickListener onClickListener) {
        this.listener = onClickListener;
        this.context = context;
        this.items = datas;
    }

    @Override
    public QuestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the adapter's context and passes the parent for layout params without
        // attaching to it, as RecyclerView requires.
        return new QuestionViewHolder(LayoutInflater.from(this.context).inflate(R.layout.chat_question_item, parent, false));
    }

    public final void setItems(List<String> list) {
        this.items = list;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public final class QuestionViewHolder extends RecyclerView.ViewHolder {
        private final TextView textView;

        public QuestionViewHolder(View view) {
            super(view);
            // The enclosing adapter is passed explicitly because onTextClick is static and has no
            // implicit outer reference.
            final ChatQuestionAdapter chatQuestionAdapter = ChatQuestionAdapter.this;
            TextView textView = (TextView) view.findViewById(R.id.question);
            this.textView = textView;
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View clickedView) {
                    QuestionViewHolder.onTextClick(chatQuestionAdapter, QuestionViewHolder.this, clickedView);
                }
            });
        }

        public final TextView getTextView() {
            return this.textView;
        }

        /**
         * Sends whatever the TextView currently shows, which is the text from the latest bind. A
         * null listener or any failure in the listener ends in the empty catch, so a tap never
         * lets an exception escape.
         */
        private static final void onTextClick(ChatQuestionAdapter adapter, QuestionViewHolder holder, View view) {
            Tracker.onClick(view);
            try {
                adapter.getListener().onQuestionClick(holder.textView.getText().toString());
            } catch (Exception e) {
            }
        }
    }
}
