/*
 * Lists the user's orders in a RecyclerView, one row per MyOrder showing name, value, date and
 * time. The adapter keeps the list object it was given and refreshes it in place through
 * replaceOrders(). Rows use a plain anonymous holder, so onBindViewHolder finds each TextView by
 * id on every bind.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvabex.activity.R;
import com.evvabex.activity.model.MyOrder;

import java.util.List;

public class MyOrderAdapter extends RecyclerView.Adapter {
    private Context context; // 上下文对象
    /**
     * Kept as the same object the caller passed in, so replaceOrders() changes that caller's list
     * too.
     */
    private List orders; // 订单列表

    /**
     * 构造函数
     *
     * @param context 上下文对象
     * @param orders  订单列表
     */
    public MyOrderAdapter(Context context, List orders) {
        this.context = context;
        this.orders = orders;
    }

    /**
     * 替换订单列表
     *
     * @param ordersL 新的订单列表
     */
    public void replaceOrders(List ordersL) {
        // Clearing and refilling in place keeps the same list reference instead of storing
        // ordersL, so ordersL itself is not kept.
        orders.clear();
        orders.addAll(ordersL);
        notifyDataSetChanged();
    }

    /**
     * 获取订单列表的大小
     *
     * @return 订单列表的大小
     */
    @Override
    public int getItemCount() {
        // A null list counts as zero rows instead of throwing.
        return orders == null ? 0 : orders.size();
    }

    /**
     * 绑定视图持有者
     *
     * @param holder   视图持有者
     * @param position 当前位置
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        View itemView = holder.itemView;
        // Each of the four TextViews is looked up by id on every bind, because the holder does not
        // cache them.
        MyOrder order = (MyOrder) orders.get(position);
        ((TextView)itemView.findViewById(R.id.order_name)).setText(order.getOrderName());
        ((TextView)itemView.findViewById(R.id.order_value)).setText(order.getOrderValue());
        ((TextView)itemView.findViewById(R.id.order_date)).setText(order.getOrderDate());
        ((TextView)itemView.findViewById(R.id.order_time)).setText(order.getOrderTime());


    }

    /**
     * 创建视图持有者并设置视图内容
     *
     * @param parent   父布局
     * @param viewType 视图类型
     * @return 视图持有者
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 创建视图持有者并设置视图内容
        View view = LayoutInflater.from(context).inflate(R.layout.order_list_item, parent, false);
        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is created just to
        // wrap the inflated row.
        return new RecyclerView.ViewHolder(view){};
    }
}
