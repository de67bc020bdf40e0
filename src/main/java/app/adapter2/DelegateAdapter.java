/*
 * Renders mixed chat items by routing each one to a ChatItemDelegate. getItemViewType returns the
 * index of the first registered delegate that matches, and onCreateViewHolder and onBindViewHolder
 * use that index to reach the same delegate. Every delegate gets the same widths, colors and
 * listener when it is added. A selected position is kept and shifted by the list-changing methods,
 * each of which swaps in the caller's list and issues the matching notify call.
 */
package app.adapter2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.adapter.ChatItemDelegate;
import app.chat.adapter.NounDelegate;
import app.chat.adapter.OneTextDelegate;
import app.chat.adapter.SummaryDelegate;
import app.chat.adapter.TagDelegate;
import app.chat.adapter.TextDelegate;
import app.chat.adapter.TitleDelegate;
import app.chat.adapter.TranslateDelegate;

import com.evvabex.activity.R;
import com.evvabex.activity.model.Information;
import com.evvabex.activity.utils.ScreenUtils;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

// 通过 delegate 为不同的 Information 创建和绑定 ViewHolder
public class DelegateAdapter extends RecyclerView.Adapter {

    /**
     * Only onItemClick must be implemented. The two-argument long click defaults to
     * onItemContentClick, and onItemSelected defaults to the four-argument long click, which does
     * nothing.
     */
    public interface DelegateListener {
        void onItemClick(View v, RecyclerView.ViewHolder holder);
        default void onItemLongClick(View v, RecyclerView.ViewHolder holder) { onItemContentClick(v, holder); }
        default void onItemSelected(View v, RecyclerView.ViewHolder holder, Information information, int position) { onItemLongClick(v, holder, information, position); }
        default void onItemLongClick(View v, RecyclerView.ViewHolder holder, Information information, int position) {}
        default void onItemContentClick(View v, RecyclerView.ViewHolder holder) {}
        default void onReadAloudClick(View v, RecyclerView.ViewHolder holder) {}
    }

    private List items;
    private Context context;

    private int wideWidth = 0;
    private int narrowWidth = 0;
    /**
     * An item's index in this list is its view type, so registration order decides which delegate
     * wins when several match.
     */
    private ArrayList delegates = new ArrayList<>();
    private int[] colors;
    private int selectedPosition = -1;
    private DelegateListener listener = null;


    public DelegateAdapter(Context context, List items, DelegateListener listener) {
        super();
        this.context = context;

        this.items = items;


        // 准备四个颜色
        colors = new int[] { ContextCompat.getColor(context, R.color.color1), ContextCompat.getColor(context, R.color.color2), ContextCompat.getColor(context, R.color.color3),ContextCompat.getColor(context, R.color.color4)};

        // These are 70% and 60% of the screen width; a 1080 px screen gives 756 and 648.
        wideWidth = (int) (ScreenUtils.getScreenWidth(context) * 0.70);
        narrowWidth = (int) (ScreenUtils.getScreenWidth(context) * 0.60);

        // The listener is stored before the delegates are added, because addDelegate copies it
        // into each delegate's config.
        this.listener = listener;

        // 添加 delegate
        this.addDelegate(new TitleDelegate(context));
        this.addDelegate(new TranslateDelegate(context));
        this.addDelegate(new OneTextDelegate(context));

        this.addDelegate(new SummaryDelegate(context));
        this.addDelegate(new TextDelegate(context));
        this.addDelegate(new NounDelegate(context));
        this.addDelegate(new TagDelegate(context));
    }

    // 添加 delegate, 并且对 delegate 进行配置
    public void addDelegate(ChatItemDelegate d) {
        if (delegates == null) {
            delegates = new ArrayList();
        }

        // Configuration is pushed once, at registration; a delegate added later gets whatever
        // widths, colors and listener the adapter holds at that time.
        d.setConfig(wideWidth, narrowWidth, colors, listener);
        delegates.add(d);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setItems(List items0) {
        items = items0;
        selectedPosition = -1;
        // 刷新
        this.notifyDataSetChanged();
    }

    /**
     * Assumes exactly one item was added at the head, so a selection moves down by one, e.g. 3
     * becomes 4.
     */
    public void prependItems(List items0) {
        items = items0;

        if (selectedPosition > -1) {
            selectedPosition++;
        }

        // 头部增长一个 item
        this.notifyItemInserted(0);
    }

    /**
     * The cnt new items are taken to be at the head; a selection at 2 with cnt 5 becomes 7.
     */
    public void insertItems(List items0, int cnt) {
        items = items0;

        if (selectedPosition > -1) {
            selectedPosition = selectedPosition + cnt;
        }

        this.notifyItemRangeInserted(0, cnt);
    }

    /**
     * Removing the selected item clears the selection, and removing one above it shifts it up,
     * e.g. selection 5 with a removal at 2 gives 4.
     */
    public void removeItem(int position) {
        items.remove(position);

        if (position == selectedPosition) {
            selectedPosition = -1;
        } else if (position < selectedPosition) {
            selectedPosition--;
        }

        // 删除指定的 item
        this.notifyItemRemoved(position);

        // 删除第一个 item 后更新新的第一个 item
        if (position == 0 && items.size() > 0) {
            // When the head is removed, the new head gets setEvaluated(10) and is rebound.
            Information first = (Information) items.get(0);
            ((Information) first).setEvaluated(10);
            this.notifyItemChanged(0);
        }
    }

    /**
     * Leaves selectedPosition unchanged, unlike the other insert methods.
     */
    public void updateRange(List items0, int pos0, int count0) {
        items = items0;
        this.notifyItemRangeInserted(pos0, count0);
    }

    /**
     * No notify call is made, so the caller must refresh the affected rows.
     */
    public void setSelectedPosition(int pos) {
        selectedPosition = pos;
    }


    @Override
    public int getItemCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    // 根据 delegates 中配置的参数进行匹配
    @Override
    public int getItemViewType(int position) {

        for (int i = 0; i < delegates.size(); i++) {
            if (((ChatItemDelegate)delegates.get(i)).matches(items.get(position))) {
                return i;
            }
        }

        // When nothing matches, type 0 is used, which is the TitleDelegate registered first in the
        // constructor.
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Information info = (Information) items.get(position);
        if (info == null) {
            return;
        }

        holder.itemView.setTag(R.id.tag_adapter_position, position);

        int type = info.getType();
        // The delegate comes from the holder's view type, the same index that created the holder.
        type = holder.getItemViewType();

        ((ChatItemDelegate)delegates.get(type)).bindViewHolder(holder, position, info, selectedPosition);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return (RecyclerView.ViewHolder) ((ChatItemDelegate)delegates.get(viewType)).createViewHolder(parent, viewType);
    }


}
