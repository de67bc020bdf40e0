/*
 * Shows translation history rows, each with the input text on top and its translation below, and
 * forwards taps and long presses to a DelegateAdapter.DelegateListener. The caller owns the items
 * through setItems and getItems. removeItem deletes one row in place, keeps selectedPosition
 * pointing at the same entry and refreshes the new first row. Click wiring is redone on every
 * bind, and long presses use the holder's live adapter position.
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
import com.evvabex.activity.model.Information;
import com.evvabex.activity.model.TranslateData;

import java.util.ArrayList;
import java.util.List;

import app.adapter2.DelegateAdapter;

public final class HistoryAdapter2 extends RecyclerView.Adapter<HistoryAdapter2.HistoryViewHolder> {
    private final Context context;
    private DelegateAdapter.DelegateListener listener;
    /**
     * Starts empty rather than null, so getItemCount works before setItems. setItems stores the
     * caller's list itself, so removeItem changes that same list.
     */
    private List<Information> items = new ArrayList();
    /**
     * A value of -1 means no selection, and removeItem is the only method here that reads or
     * updates it.
     */
    private int selectedPosition = -1;

    public HistoryAdapter2(Context context) {
        this.context = context;
    }

    public final List<Information> getItems() {
        return this.items;
    }

    public final void setItems(List<Information> datas) {
        this.items = datas;
        notifyDataSetChanged();
    }

    public final void removeItem(int position) {
        this.items.remove(position);
        // Shifts the selection to follow its entry: with the selection at 5, removing 2 gives 4,
        // removing 5 clears it to -1, and removing 7 leaves it at 5.
        int selected = this.selectedPosition;
        if (position == selected) {
            this.selectedPosition = -1;
        } else if (position < selected) {
            this.selectedPosition = selected - 1;
        }
        notifyItemRemoved(position);
        // When the first row is removed and rows remain, the new first Information gets
        // setEvaluated(10) and is rebound so its view reflects that value.
        if (position == 0 && this.items.size() > 0) {
            this.items.get(0).setEvaluated(10);
            notifyItemChanged(0);
        }
    }

    public static final class HistoryViewHolder extends RecyclerView.ViewHolder {
        private final TextView bottomText;
        private final ConstraintLayout layout;
        private final TextView topText;

        public HistoryViewHolder(View view) {
            super(view);
            this.topText = (TextView) view.findViewById(R.id.top_text);
            this.bottomText = (TextView) view.findViewById(R.id.bottom_text);
            this.layout = (ConstraintLayout) view.findViewById(R.id.history_item_layout);
        }

        public final TextView getTopText() {
            return this.topText;
        }

        public final TextView getBottomText() {
            return this.bottomText;
        }

        public final ConstraintLayout getLayout() {
            return this.layout;
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder holder, int position) {
        bindView(holder, position);
    }

    public void bindView(HistoryViewHolder viewholder, final int position) {
        final HistoryViewHolder historyViewHolder = viewholder;
        // Read once at bind time, and both handlers below capture this value, so a later change to
        // the item's translate data is not seen until the row is rebound.
        final TranslateData translateData = this.items.get(position).getTranslateData();
        // A null translateData clears both lines instead of leaving text from the holder's
        // previous row.
        viewholder.getTopText().setText(translateData != null ? translateData.getInputText() : null);
        viewholder.getBottomText().setText(translateData != null ? translateData.getTranslateText() : null);
        viewholder.getLayout().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public final boolean onLongClick(View view) {
                // The listener receives a fresh Information that carries only this row's translate
                // data, plus the row's current adapter position.
                int currentPosition = historyViewHolder.getAdapterPosition();
                if (currentPosition == RecyclerView.NO_POSITION) {
                    return false;
                }
                return HistoryAdapter2.onLongClickItem(translateData, HistoryAdapter2.this, historyViewHolder, currentPosition, view);
            }
        });
        // A plain tap is forwarded to the listener's onItemLongClick with the view and holder, but
        // with no item or position.
        viewholder.getLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                HistoryAdapter2.onClickItem(HistoryAdapter2.this, historyViewHolder, view);
            }
        });
    }

    private static final boolean onLongClickItem(TranslateData translateData, HistoryAdapter2 adapter, HistoryViewHolder viewholder, int i, View view) {
        // A long press on a row without translate data notifies nobody and returns false, so the
        // press is not consumed; otherwise it is consumed, so the click does not also fire.
        if (translateData != null) {
            Information information = new Information();
            information.setTranslateData(translateData);
            // The listener field is read at press time, so setListener can be called after rows
            // are bound.
            DelegateAdapter.DelegateListener delegateListener = adapter.listener;
            if (delegateListener != null) {
                delegateListener.onItemSelected(view, viewholder, information, i);
            }
            return true;
        }
        return false;
    }

    /**
     * Logs the tap with the tracker before notifying, and with no listener set the tap is only
     * logged.
     */
    private static final void onClickItem(HistoryAdapter2 adapter, HistoryViewHolder viewholder, View view) {
        Tracker.onClick(view);
        DelegateAdapter.DelegateListener delegateListener = adapter.listener;
        if (delegateListener != null) {
            delegateListener.onItemLongClick(view, viewholder);
        }
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new HistoryViewHolder(LayoutInflater.from(this.context).inflate(R.layout.splash_mode_item, parent, false));
    }

    public final void setListener(DelegateAdapter.DelegateListener listener) {
        this.listener = listener;
    }
}
