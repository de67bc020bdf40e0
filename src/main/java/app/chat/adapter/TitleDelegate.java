/*
 * Shows a looping loading animation row while an answer is pending. It matches type 9 items and
 * also null entries. Binding only adds 18dp bottom padding when the row is first in the list. The
 * animation file, day or night, is chosen once when the view holder is created.
 */
package app.chat.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.evvabex.activity.R;
import com.evvabex.activity.model.Information;
import com.evvabex.activity.utils.DensityUtils;

import java.io.IOException;

/**
 * Description : 应答中的加载动画
 */
public class TitleDelegate extends ChatItemDelegate {
    public TitleDelegate(Context context) {
        super(context);
    }

    @Override
    public boolean matches(Object info) {
        return isLoadingInfo((Information) info);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, int position, Information info, int bk) {
        // The holder is cast without a type check, so it must come from this delegate's
        // createViewHolder.
        if (position == 0) {
            ((LoadingViewHolder) holder).layout.setPadding(0, 0, 0, DensityUtils.dpToPx(context, 18.0F));
        } else {
            ((LoadingViewHolder) holder).layout.setPadding(0, 0, 0, 0);
        }
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.main_recycler_left_loding, parent, false);
        return new LoadingViewHolder(itemView);
    }

    public boolean isLoadingInfo(Information information) {
        if (information == null) {
            // A null entry counts as a loading item, so this delegate claims list slots that have
            // no data yet.
            return true;
        }
        return information.getType() == 9;
    }

    public class LoadingViewHolder extends RecyclerView.ViewHolder {
        private LottieAnimationView animation;
        private LinearLayout layout;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            layout = (LinearLayout) itemView.findViewById(R.id.onetext_layout);
            animation = (LottieAnimationView) itemView.findViewById(R.id.loding_animation);
            try {
                // A string resource equal to "1" marks the night theme; any other value loads the
                // day animation. The second argument is the cache key for the loaded composition.
                String darkModeLabel = context.getString(R.string.dark_mode_judge);
                if (TextUtils.equals(darkModeLabel, "1")) { // 标识夜间模式
                    animation.setAnimation(context.getAssets().open("lottie/chat_bot_answering_night.json"), "chat_bot_answering_night.json"); // 夜间模式的资源
                    animation.playAnimation();
                } else {
                    animation.setAnimation(context.getAssets().open("lottie/chat_bot_answering.json"), "chat_bot_answering.json");
                    animation.playAnimation();
                }
            } catch (IOException e) {
                // When the asset can't be opened, the trace is printed and the row shows no
                // animation.
                e.printStackTrace();
            }
        }
    }
}
