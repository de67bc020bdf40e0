/*
 * Shows a list of credit-point records, one row each, with a label for the action, the signed
 * point change and the creation time. The caller owns the records list, which the adapter holds by
 * reference; getItemCount and bindDetails read it on every call, so a change to it shows only
 * after the caller notifies the adapter. Each element must be a CMoneyRecord, because bindDetails
 * casts it.
 */
package app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvabex.activity.R;
import com.evvabex.activity.model.CMoneyRecord;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * CMoney 明细 Item Adapter
 */
public class CMoneyDetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Used to inflate rows and to look up localized label strings.
     */
    private Context context;
    /**
     * Shared with the caller and never copied, so it must stay non-null for getItemCount.
     */
    public List records;

    public CMoneyDetailsAdapter(Context context, List records) {
        this.context = context;
        this.records = records;
    }

    /**
     * Caches the three text views of a row once, so binding does not search the layout again.
     */
    class DetailsViewHolder extends RecyclerView.ViewHolder {
        private TextView actionView,
                timeView,
                numberView;

        public DetailsViewHolder(View itemView) {
            super(itemView);
            actionView = (TextView) itemView.findViewById(R.id.cmoney_record_action);
            timeView = (TextView) itemView.findViewById(R.id.cmoney_record_time);
            numberView = (TextView) itemView.findViewById(R.id.cmoney_record_number);
        }
    }

    /**
     * Maps an action code to display text: most codes use string resources, a few use hard-coded
     * Chinese text, and any unknown code falls back to the generic "other" resource. A switch on a
     * String calls hashCode on it, so action must not be null.
     */
    private String getActionLabel(String action) {
        switch (action) {
            case "POINT_OPEN_APP_7":
                return context.getString(R.string.weekly_usage);
            case "POINT_OPEN_APP":
                return context.getString(R.string.daily_usage);
            case "POINT_SHARE_PAGE":
                return context.getString(R.string.one_share);
            case "POINT_LIKE_SENTENCE":
                return context.getString(R.string.like);
            case "POINT_UNLIKE_SENTENCE":
                return context.getString(R.string.unlike);
            case "POINT_BEST_SENTENCE":
                return context.getString(R.string.best_translation);
            case "POINT_HAVE_LIKED_SENTENCE":
                return context.getString(R.string.likes_received);
            case "POINT_HAVE_MVP_SENTENCE":
                return context.getString(R.string.best_translation_award_received);
            case "POINT_HAVE_PAGE_MVP":
                return context.getString(R.string.received_mvp);
            case "POINT_ADD_SENTENCE":
                return context.getString(R.string.submit_a_ranslation);
            case "POINT_REGISTRATION":
                return context.getString(R.string.registration_bonus);
            case "POINT_READ_PAGE":
                return context.getString(R.string.browse_a_ebsite);
            case "POINT_READ_20_MIN":
                return context.getString(R.string.keep_reading_20_minutes);
            case "POINT_EXCHANGE":
                return context.getString(R.string.cmoney_exchange);
            case "POINT_OPEN_APP_2":
                return "连续2天打开APP";
            case "POINT_OPEN_APP_3":
                return "连续3天打开APP";
            case "POINT_READ_5000_WORDS":
                return "每阅读5000个单词（换算为15000字符）";
            case "POINT_OPEN_APP_EVENT_20240618_2":
                return "活动打开APP彩云朵翻2倍";
            case "POINT_OPEN_APP_EVENT_20240618_3":
                return "活动打开APP彩云朵翻3倍";
            case "POINT_OPEN_APP_EVENT_20240618_4":
                return "活动打开APP彩云朵翻4倍";
            case "POINT_OPEN_APP_EVENT_20240618_5":
                return "活动打开APP彩云朵翻5倍";
            case "POINT_OPEN_APP_EVENT_20240618_6":
                return "活动打开APP彩云朵翻6倍";
            case "POINT_OPEN_APP_EVENT_20240618_7":
                return "活动打开APP彩云朵翻7倍";
            case "POINT_HAVE_LIKED_SENTENCE_CANCEL":
                return "取消译文被赞一次";
            case "POINT_CANCEL_LIKE_SENTENCE":
                return " 取消赞/踩一次";
            default:
                return context.getString(R.string.other);
        }
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DetailsViewHolder viewHolder = (DetailsViewHolder) holder;
        bindDetails(viewHolder, position);
    }

    /**
     * Formats one record into the row. No empty check is done, so a row bound while the list is
     * shorter than position throws from records.get.
     */
    public void bindDetails(DetailsViewHolder holder, int position) {

        CMoneyRecord record = (CMoneyRecord) records.get(position);
        holder.actionView.setText(getActionLabel(record.getAction()));
        // A "+" is added only to a non-empty value with no minus sign, so "5" becomes "+5" while
        // "-3" and "" stay as they are.
        String number = record.getPoint_effect();
        if(!TextUtils.isEmpty(number) && !number.contains("-")){
            number = "+" + number;
        }
        holder.numberView.setText(number);
        String time = "";
        try {
            // created_at holds epoch seconds as a string: "1700000000" becomes 1700000000000 ms.
            // If it is null or not numeric, parsing throws and the time shows as empty.
            long millis = Long.parseLong(record.getCreated_at()) * 1000;
            // A new formatter is built on each bind, using the default locale and time zone.
            SimpleDateFormat dateFormat =
                    new SimpleDateFormat("yyyy-MM-dd HH:mm");
            time = dateFormat.format(new Date(millis));
        } catch (Exception e) {
        }
        holder.timeView.setText(time);
    }

    @Override
    public DetailsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(
                R.layout.cmoney_details_item, parent, false);
        return new DetailsViewHolder(view);
    }
}
