/*
 * Shows a list of VIP benefits, each with a name, description and icon, and reports the benefit
 * type of a tapped row to OnRightClickListener. The list starts empty and is replaced only by
 * setVipRights() with a non-empty list. Names and descriptions come from VipRightBean using the
 * adapter's context.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.model.VipRightBean;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public class VipRightAdapter extends RecyclerView.Adapter {
    private List vipRights; // 权益列表
    private Context context; // 上下文对象
    /**
     * Set once in the constructor; there is no setter, and a null listener only turns taps into
     * no-ops.
     */
    private OnRightClickListener listener;

    public VipRightAdapter(Context context, OnRightClickListener listener) {
        this.context = context;
        vipRights = new ArrayList();
        this.listener = listener;
    }

    public void setVipRights(List vipRights) {
        // Null or empty input is ignored, so the rows from the last non-empty list stay on screen;
        // for example, passing an empty list after three benefits still shows three.
        if (vipRights != null && vipRights.size() > 0) {
            // Stores the caller's list reference without copying it.
            this.vipRights = vipRights; // 更新权益列表
            notifyDataSetChanged(); // 通知适配器数据集已更改
        }
    }

    @Override
    public int getItemCount() {
        return vipRights.size(); // 返回权益列表大小
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((VipRightViewHolder) holder, position); // 绑定视图持有者
    }

    /**
     * 绑定视图持有者
     */
    public void bindItem(VipRightViewHolder holder, final int position) {
        // Name and description take the context, so their text can depend on the app's resources.
        holder.nameView.setText(((VipRightBean) vipRights.get(position)).getName(context));
        holder.descView.setText(((VipRightBean) vipRights.get(position)).getDesc(context));
        holder.iconView.setImageURI(((VipRightBean) vipRights.get(position)).getIcon());

        // 设置点击监听器
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                if (listener != null) {
                    // Only the benefit's type string is passed on, not the position or the bean.
                    listener.onRightClick(((VipRightBean) vipRights.get(position)).getType());
                }
            }
        });
    }

    @Override
    public VipRightViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 创建视图持有者并设置视图内容
        View view = LayoutInflater.from(context).inflate(R.layout.vip_right_comarison_item, parent, false);

        return new VipRightViewHolder(view);
    }


    class VipRightViewHolder extends RecyclerView.ViewHolder
    {
        private TextView nameView; // 权益名称
        private TextView descView; // 权益描述
        private ConstraintLayout itemLayout; // item 布局
        private SimpleDraweeView iconView; // 权益图标

        public VipRightViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.right_name);
            descView = view.findViewById(R.id.vip_right_desc);
            itemLayout = view.findViewById(R.id.item_right);
            iconView = view.findViewById(androidx.core.R.id.right_icon);
        }
    }

    public interface OnRightClickListener {
        void onRightClick(String type);
    }
}
