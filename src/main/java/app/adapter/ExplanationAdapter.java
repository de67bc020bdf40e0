/*
 * Lists dictionary explanations, each with an optional part-of-speech label, the explanation text
 * and a copy button. The button puts that explanation on the clipboard and shows a confirmation
 * toast. setItems replaces the list and rebinds every row.
 */
package app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.model.DictBean;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.ToastUtils;

import java.util.List;

public class ExplanationAdapter extends RecyclerView.Adapter<ExplanationAdapter.ExplanationViewHolder> {

    private Context context;
    /**
     * Entries may be null, and binding then shows an empty explanation and hides the label. The
     * list itself must be non-null, since getItemCount calls size() directly.
     */
    public List<DictBean.DictionaryBean.Explanations_ordinary> items;


    public ExplanationAdapter(Context context, List<DictBean.DictionaryBean.Explanations_ordinary> items) {
        this.context = context;
        this.items = items;
    }




    @Override
    public void onBindViewHolder(ExplanationViewHolder holder, final int position) {


        // The label is shown only for a non-null entry with a non-empty pos. Otherwise it is set
        // to GONE rather than INVISIBLE, so it takes up no space.
        if (items.get(position) != null && !TextUtils.isEmpty(items.get(position).getPos())) {
            holder.posView.setVisibility(View.VISIBLE);
            holder.posView.setText(items.get(position).getPos());
        } else {
            holder.posView.setVisibility(View.GONE);
        }
        holder.explanationView.setText(items.get(position) != null ? items.get(position).getExplanation() : "");
        // The listener is replaced on each bind and captures the bound position. The list is read
        // again at tap time, so the copied text is whatever explanation is stored at that index
        // when tapped.
        holder.copyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.onClick(view);
                String content = items.get(position).getExplanation();
                KeyboardUtils2.copyToClipboard(context,content);
                ToastUtils.showShortToastRes(context, R.string.copy_complete);
            }
        });
    }


    @Override
    public ExplanationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.explanations_list_item, null, false);
        return new ExplanationViewHolder(view);// 返回内层的viewHolder
    }



    public void setItems(List<DictBean.DictionaryBean.Explanations_ordinary> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    public static class ExplanationViewHolder extends RecyclerView.ViewHolder {

        private TextView posView;
        private TextView explanationView;
        private ImageView copyView;

        public ExplanationViewHolder(View itemView) {
            super(itemView);
            posView = itemView.findViewById(R.id.tv_pos);
            explanationView = itemView.findViewById(R.id.tv_explanation);
            copyView = itemView.findViewById(R.id.iv_word_copy);

        }
    }

}
