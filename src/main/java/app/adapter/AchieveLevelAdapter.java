/*
 * Renders achievement levels from a JSONArray in one of two layouts, chosen by mode.
 * onCreateViewHolder inflates achieve_share_item when mode is 1 and achieve_item otherwise, and
 * bindLevel reads the level object at each position. In mode 0 a row compares the adapter-wide
 * currentValue with the level's threshold to choose the achieved or unachieved badge and the
 * progress text. Any other mode shows the level's own badge, type name and value. The class offers
 * no setter for the array, type name, current value or mode.
 */
package app.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvabex.activity.R;
import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AchieveLevelAdapter extends RecyclerView.Adapter<AchieveLevelAdapter.LevelViewHolder> {
    private Activity activity;
    private final String typeName;
    /**
     * Progress shared by every row in mode 0 and compared against each level's "value".
     */
    private final int currentValue;
    /**
     * 1 picks the share layout in onCreateViewHolder and 0 picks the progress binding in
     * bindLevel; any other value uses the default layout with the non-progress binding.
     */
    private final int mode;
    private JSONArray levels;

    public static final class LevelViewHolder extends RecyclerView.ViewHolder {
        private final SimpleDraweeView icon;
        private final TextView name;
        private final TextView valueType;
        private final TextView reach;
        private final TextView count;

        public LevelViewHolder(View view) {
            super(view);
            this.icon = (SimpleDraweeView) view.findViewById(R.id.level_icon);
            this.name = (TextView) view.findViewById(R.id.level_name);
            this.valueType = (TextView) view.findViewById(R.id.level_value_type);
            this.reach = (TextView) view.findViewById(R.id.level_value_reach);
            this.count = (TextView) view.findViewById(R.id.level_value_count);
        }

        public final SimpleDraweeView getIcon() {
            return this.icon;
        }

        public final TextView getName() {
            return this.name;
        }

        public final TextView getCount() {
            return this.count;
        }

        public final TextView getReach() {
            return this.reach;
        }

        public final TextView getValueType() {
            return this.valueType;
        }
    }

    public AchieveLevelAdapter(Activity activity, JSONArray datas, String type_name, int current_value, int mode) {
        this.typeName = type_name;
        this.currentValue = current_value;
        this.mode = mode;
        this.activity = activity;
        this.levels = datas;
    }

    @Override
    public LevelViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        int currentMode = this.mode;
        return new LevelViewHolder(LayoutInflater.from(this.activity).inflate(currentMode == 1 ? R.layout.achieve_share_item : R.layout.achieve_item, viewGroup, false));
    }

    @Override
    public int getItemCount() {
        return this.levels.length();
    }

    public void bindLevel(LevelViewHolder levelViewHolder, int position) {
        try {
            // Each element needs "level". Mode 0 also needs an int "value" plus "badge" and
            // "badge_unachieved"; other modes need "badge", "type_name" and "value". A missing key
            // throws JSONException, which is caught below, so the row's later fields keep what the
            // recycled view last showed.
            JSONObject level = this.levels.getJSONObject(position);
            levelViewHolder.getName().setText(level.getString("level"));
            if (this.mode == 0) {
                levelViewHolder.getValueType().setText(this.typeName);
                int value = level.getInt("value");
                levelViewHolder.getCount().setText("/" + value);
                // Reach is capped at the threshold. With currentValue 12 and value 10, the row
                // shows "/10", reach "10" and the achieved badge. With value 20 it shows "/20",
                // reach "12" and the unachieved badge.
                if (this.currentValue >= value) {
                    levelViewHolder.getReach().setText(String.valueOf(value));
                    levelViewHolder.getIcon().setImageURI(level.getString("badge"));
                    return;
                }
                int current = this.currentValue;
                // Zero progress and partial progress get different reach colors.
                if (current == 0) {
                    levelViewHolder.getReach().setTextColor(Color.parseColor("#6F808F"));
                } else {
                    levelViewHolder.getReach().setTextColor(Color.parseColor("#FFDB9E"));
                }
                levelViewHolder.getReach().setText(String.valueOf(current));
                levelViewHolder.getIcon().setImageURI(level.getString("badge_unachieved"));
                return;
            }
            levelViewHolder.getIcon().setImageURI(level.getString("badge"));
            levelViewHolder.getValueType().setText(level.getString("type_name"));
            // The leading space separates the value from the type name shown beside it.
            levelViewHolder.getReach().setText(" " + level.getString("value"));
        } catch (Exception unused) {
        }
    }

    @Override
    public void onBindViewHolder(LevelViewHolder holder, int position) {
        bindLevel(holder, position);
    }
}
