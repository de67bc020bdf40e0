/*
 * Shows recent translations in a RecyclerView with two row kinds in one list: translation entries
 * and date headers. getItemViewType picks the kind from each item's updated_at value,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it based on the
 * holder's class. The adapter is itself the click and long-click listener for translation rows and
 * forwards the tapped view, not a position, to OnTranslateClickListener.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.model.MyTranslate;

import java.util.List;

public class TranslateHistoryAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {
    private Context context;
    /**
     * Public and not copied, so outside code can change it directly; the adapter notices only when
     * the owner calls a notify method.
     */
    public List translations; // 近期翻译数据
    private OnTranslateClickListener listener = null; // 监听器

    /**
     * 构造函数
     * @param context 上下文
     * @param translations 近期翻译
     */
    public TranslateHistoryAdapter(Context context, List translations) {
        this.context = context;
        this.translations = translations;
    }

    /**
     * 设置监听器
     * @param listener 监听器
     */
    public void setOnItemClickListener(OnTranslateClickListener listener)
    {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return translations.size(); // 返回近期翻译数据的大小
    }

    @Override
    public int getItemViewType(int position) {
        // Items with updated_at greater than 0 become translation rows (type 0), and all others,
        // including 0 or negative values, become date headers (type 1).
        return (((MyTranslate) translations.get(position)).getUpdated_at() > 0L) ? 0 : 1;
    }

    /**
     * 当点击 item 时执行回调方法
     */
    @Override
    public void onClick(View v) {
        Tracker.onClick(v);
        // The listener gets only the view, so it has to work out the item itself, for example
        // through the RecyclerView.
        if (listener != null)
        {
            listener.onItemClick(v);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (listener != null)
        {
            listener.onItemLongClick(v);
        }
        // Returning true consumes the long press.
        return true;
    }



    /**
     * 绑定视图持有者
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
    {
        // 翻译记录绑定
        if (holder instanceof TranslateHistoryAdapter.TranslateViewHolder)
        {
            MyTranslate translate = (MyTranslate) translations.get(position);
            TranslateViewHolder translateHolder = (TranslateViewHolder) holder;
            // The badge is set both ways on every bind, because a reused holder may still show it
            // from an earlier item.
            if (translate.isIs_best())
            {
                translateHolder.bestBadge.setVisibility(View.VISIBLE);
            }
            else
            {
                translateHolder.bestBadge.setVisibility(View.GONE);
            }

            translateHolder.sourceView.setText(translate.getSource());
            translateHolder.contentView.setText(translate.getContent());
            // The like count is joined directly to the praise string, so 12 likes gives "12"
            // followed by that string with no separator added.
            translateHolder.praiseView.setText(translate.getRate().getLIKE()
                    + context.getString(R.string.praise));
            // The time is joined with a space to the from string, formatted with the item's title.
            translateHolder.timeView.setText(translate.getTime() + " "
                    + String.format(context.getString(R.string.from), translate.getTitle()));
        }

        // 时间描述绑定
        else
        {
            ((TimeViewHolder)holder).dateView.setText(((MyTranslate) translations.get(position)).getDate());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 翻译记录
        if (viewType == 0) {
            View view = LayoutInflater.from(context).inflate(R.layout.user_center_translation_list_item, parent, false);
            TranslateViewHolder translateViewHolder = new TranslateViewHolder(view);
            // Click handlers are attached once at creation rather than on every bind, and only
            // translation rows get them.
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            return translateViewHolder;

        // 日期
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.time_list_item, parent, false);
            return new TimeViewHolder(view);
        }
    }

    public interface OnTranslateClickListener {
        void onItemClick(View view);
        void onItemLongClick(View view);
    }

    // 翻译
    class TranslateViewHolder extends RecyclerView.ViewHolder {
        private TextView sourceView; // 源文本
        private TextView contentView; // 翻译文本
        private TextView timeView; // 创建时间
        private TextView praiseView; // 点赞数
        private ImageView bestBadge; // 最佳翻译选择

        public TranslateViewHolder(View view) {
            super(view);
            sourceView = view.findViewById(R.id.translate_original);
            contentView = view.findViewById(R.id.translate_content);
            timeView = view.findViewById(R.id.translate_created_at);
            praiseView = view.findViewById(R.id.translate_praise);
            bestBadge = view.findViewById(R.id.translate_best);
        }
    }

    // 时间
    class TimeViewHolder extends RecyclerView.ViewHolder {
        private TextView dateView;

        public TimeViewHolder(View view) {
            super(view);
            dateView = view.findViewById(R.id.time);
        }
    }
}
