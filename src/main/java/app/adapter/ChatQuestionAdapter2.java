/*
 * Binds a list of ChatQuestion items into tab rows. Each row shows a title, a type icon and a
 * background, which switch between a plain and a selected look based on the item's isSelect flag.
 * onCreateViewHolder inflates chat_question_tab_item and wraps it in a QuestionViewHolder, which
 * looks up the icon, title and container views once per row. The raw onBindViewHolder casts the
 * holder and forwards to the typed overload, which reads the item at that position and fills the
 * views. A tap on a row's container is reported to Tracker, and the ChatQuestion at the bound
 * position is handed to the listener given in the constructor.
 */
package app.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.model.ChatQuestion;

import java.util.List;

public final class ChatQuestionAdapter2 extends RecyclerView.Adapter {
    private final ChatQuestionAdapter2.OnQuestionClickListener listener;
    private Context context;
    /**
     * Holds the caller's list itself, not a copy, and is read on every bind and click. Every
     * element must be a ChatQuestion, because each read casts to it.
     */
    private List questions;

    /**
     * Keeps the three child views found at construction, so binding a recycled row does not search
     * the view tree again.
     */
    public final class QuestionViewHolder extends RecyclerView.ViewHolder {
        private final ImageView icon;
        private final LinearLayout container;
        private final TextView titleText;

        public QuestionViewHolder(View view) {
            super(view);
            this.titleText = (TextView) view.findViewById(R.id.question);
            // The icon is looked up by the icon id from R. The layout's view must
            // resolve to that same id value.
            this.icon = (ImageView) view.findViewById(R.id.icon);
            this.container = (LinearLayout) view.findViewById(R.id.linearLayout);
        }

        public final ImageView getIcon() {
            return this.icon;
        }

        public final LinearLayout getContainer() {
            return this.container;
        }

        public final TextView getTitleText() {
            return this.titleText;
        }
    }

    public interface OnQuestionClickListener {
        void onQuestionClick(ChatQuestion question);
    }

    public ChatQuestionAdapter2(Context context, List datas, ChatQuestionAdapter2.OnQuestionClickListener onQuestionClickListener) {
        super();
        this.listener = onQuestionClickListener;
        this.context = context;
        this.questions = datas;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        this.onBindViewHolder((ChatQuestionAdapter2.QuestionViewHolder) viewHolder, i);
    }

    @Override
    public ChatQuestionAdapter2.QuestionViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new ChatQuestionAdapter2.QuestionViewHolder(LayoutInflater.from(this.context).inflate(R.layout.chat_question_tab_item, viewGroup, false));
    }


    @Override
    public int getItemCount() {
        return this.questions.size();
    }

    /**
     * Both branches set the icon, the title colour and the container background, so a recycled row
     * takes on the new item's look. A type that is null or not one of the four known strings
     * leaves the icon as the layout or a previous bind left it.
     */
    public void onBindViewHolder(QuestionViewHolder viewHolder, int i) {
        viewHolder.getTitleText().setText(((ChatQuestion) this.questions.get(i)).getTitle());
        if (!((ChatQuestion) this.questions.get(i)).isSelect) {
            String type = ((ChatQuestion) this.questions.get(i)).getType();
            if (type != null) {
                switch (type) {
                    case "Novels":
                        viewHolder.getIcon().setImageResource(R.drawable.icon_novels);
                        break;
                    case "Papers":
                        viewHolder.getIcon().setImageResource(R.drawable.icon_papers);
                        break;
                    case "AIGeneration":
                        viewHolder.getIcon().setImageResource(R.drawable.icon_ai);
                        break;
                    case "News":
                        viewHolder.getIcon().setImageResource(R.drawable.icon_news);
                        break;
                }
            }

            // With a null context the title colour is not touched; the icon and background are
            // still set.
            Resources resources = (this.context != null ?
                    this.context.getResources() : null);
            if (resources != null) {
                viewHolder.getTitleText().setTextColor(resources.getColor(R.color.medium_night_grey_background));
            }

            viewHolder.getContainer().setBackgroundResource(R.drawable.chat_question_tab_item);
        } else {
            String type = ((ChatQuestion) this.questions.get(i)).getType();
            if (type != null) {
                switch (type) {
                    case "Novels":
                        viewHolder.getIcon().setImageResource(R.drawable.icon_novels_select);
                        break;
                    case "Papers":
                        viewHolder.getIcon().setImageResource(R.drawable.icon_papers_select);
                        break;
                    case "AIGeneration":
                        viewHolder.getIcon().setImageResource(R.drawable.icon_ai_select);
                        break;
                    case "News":
                        viewHolder.getIcon().setImageResource(R.drawable.icon_news_select);
                        break;
                }
            }

            Resources resources = (this.context != null ? this.context.getResources() : null);
            if (resources != null) {
                viewHolder.getTitleText().setTextColor(resources.getColor(R.color.white));
            }

            viewHolder.getContainer().setBackgroundResource(R.drawable.chat_question_select_item);
        }

        // The lambda captures position i as it was at bind time. The item is looked up only when
        // the tap happens, so the list must be rebound after it changes.
        viewHolder.getContainer().setOnClickListener(view -> onQuestionClicked(this, i, view));

    }

    /**
     * Static helper behind the click lambda. It reads the list at click time rather than keeping
     * the item from bind time.
     */
    private static final void onQuestionClicked(ChatQuestionAdapter2 adapter, int position, View it) {
        Tracker.onClick(it);
        adapter.listener.onQuestionClick((ChatQuestion) adapter.questions.get(position));
    }
}
