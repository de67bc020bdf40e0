/*
 * Renders one card per AI model showing its translation of the current text, and routes taps back
 * to a TranslationCardListener by position. onBindViewHolder derives each card from a
 * ModelTranslationResult: a localised model name, a selection mark, and a VIP lock for models
 * restricted in the "text" scene when the user is not VIP. It also shows one of four content
 * states: hidden, loading, error or result. The adapter only reads item state; the listener reacts
 * to clicks, and the owner pushes new results back through updateItem or replaceData, which rebind
 * the affected rows.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.common.AppConstant;
import com.evvabex.activity.model.AiModel;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.UserManager;
import com.facebook.drawee.view.SimpleDraweeView;

import app.translate.ModelTranslationResult;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.List;

public final class TranslationCardAdapter extends RecyclerView.Adapter<TranslationCardAdapter.TranslationCardViewHolder> {
    
    /**
     * Every callback receives the position captured at bind time. onCopyClick also gets the full,
     * untruncated translation text.
     */
    public interface TranslationCardListener {
        void onModelClick(int position);
        void onVipRequired(int position);
        void onCopyClick(int position, String text);
        void onExpandClick(int position);
        void onRetryClick(int position);
    }
    
    /**
     * Looks up the card's child views once when the holder is created. The getters let
     * onBindViewHolder reach them on every bind without searching again.
     */
    public static final class TranslationCardViewHolder extends RecyclerView.ViewHolder {
        private final ConstraintLayout cardContainer;
        private final SimpleDraweeView modelIcon;
        private final TextView modelName; 
        private final ImageView selectIcon;
        private final ImageView expandButton;
        private final ImageView copyButton;
        private final TextView translationText;
        private final TextView loadingText;
        private final TextView errorText;
        private final TextView onlyVipText;

        public TranslationCardViewHolder(View itemView) {
            super(itemView);
            cardContainer = itemView.findViewById(R.id.card_container);
            modelIcon = itemView.findViewById(R.id.model_icon);
            modelName = itemView.findViewById(R.id.model_name);
            selectIcon = itemView.findViewById(R.id.model_select_icon);
            expandButton = itemView.findViewById(R.id.btn_expand);
            copyButton = itemView.findViewById(R.id.btn_copy);
            translationText = itemView.findViewById(R.id.translation_text);
            loadingText = itemView.findViewById(R.id.loading_text);
            errorText = itemView.findViewById(R.id.error_text);
            onlyVipText = itemView.findViewById(R.id.only_vip);
        }

       

        public ImageView getCopyButton() {
            return copyButton;
        }

        public ImageView getExpandButton() {
            return expandButton;
        }

        public ConstraintLayout getCardContainer() {
            return cardContainer;
        }

        public TextView getErrorText() {
            return errorText;
        }

        public TextView getLoadingText() {
            return loadingText;
        }

        public SimpleDraweeView getModelIcon() {
            return modelIcon;
        }

        public TextView getModelName() {
            return modelName;
        }

        public ImageView getSelectIcon() {
            return selectIcon;
        }

        public TextView getOnlyVipText() {
            return onlyVipText;
        }

        public TextView getTranslationText() {
            return translationText;
        }
    }

    /**
     * Shared with the caller: replaceData clears and refills this same list rather than swapping
     * it, so the list passed to the constructor is modified in place.
     */
    private List<ModelTranslationResult> data;
    private final Context context;
    private TranslationCardListener listener;
    public static final Companion Companion = new Companion(null);

    public static final int SPAN_COUNT = 8;

    /**
     * Bit 2 of mask marks an omitted list argument. Mask 2 builds the adapter over a new empty
     * ArrayList, while mask 0 uses list as given.
     */
    public TranslationCardAdapter(Context context, List<ModelTranslationResult> list, int mask, DefaultConstructorMarker marker) {
        this(context, (mask & 2) != 0 ? new ArrayList() : list);
    }

    public TranslationCardAdapter(Context context, List<ModelTranslationResult> list) {
        super();
        Intrinsics.checkNotNullParameter(context, "context");
        // Both arguments are rejected when null, so the adapter always has a list to count and
        // bind.
        Intrinsics.checkNotNullParameter(list, "data");
        this.context = context;
        this.data = list;
    }

    

    public void onBindViewHolder(TranslationCardViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        ModelTranslationResult item = this.data.get(position);
        AiModel aiModel = item.getAiModel();

        holder.getModelIcon().setImageURI(aiModel.getModelIcon());

        TextView modelName = holder.getModelName();
        String language = KeyboardUtils2.getLanguage(this.context);
        // Picks the name by app language. LANG_EN gives getNameEn and LANG_JP gives getNameJa; any
        // other value, including null, falls back to getName.
        modelName.setText(Intrinsics.areEqual(language, AppConstant.LANG_EN) ? aiModel.getNameEn() : Intrinsics.areEqual(language, AppConstant.LANG_JP) ? aiModel.getNameJa() : aiModel.getName());

       
        // Both branches reset the card alpha to 1.0 because a recycled holder may still carry the
        // 0.5 of a locked card. The lock block below runs after this and overrides it where
        // needed.
        if (item.isSelected()) {
            holder.getSelectIcon().setImageResource(R.drawable.baseline_checked_circle);

            holder.getCardContainer().setAlpha(1.0f);
        } else {
            holder.getSelectIcon().setImageResource(R.drawable.circular_unchecked);
           
            holder.getCardContainer().setAlpha(1.0f);
        }
        // A model is locked when its strict VIP scenes contain "text" and the current user is not
        // VIP. The lock dims the name and card to half opacity, shows the VIP-only label and swaps
        // in the lock icon. It also forces the unchecked mark even when the item is selected.
        if (aiModel.getStrictVipScene().contains("text")){
            if (!UserManager.getInstance().isVip()) {
                holder.getOnlyVipText().setVisibility(View.VISIBLE);
                holder.getModelName().setAlpha(0.5f);
                holder.getModelIcon().setImageURI(aiModel.getLockIcon());
                holder.getSelectIcon().setImageResource(R.drawable.circular_unchecked);
               
                holder.getCardContainer().setAlpha(0.5f);
            } else {
                holder.getOnlyVipText().setVisibility(View.GONE);
                holder.getModelName().setAlpha(1.0f);
            }
        } else {
            holder.getOnlyVipText().setVisibility(View.GONE);
            holder.getModelName().setAlpha(1.0f);
        }
        
        // 设置图标点击事件
        holder.getSelectIcon().setOnClickListener(v -> {
            Tracker.onClick(v);
            // The VIP check runs again at click time, so a user who became VIP after this bind
            // gets onModelClick without a rebind. The same gate guards the name click below.
            if (aiModel.getStrictVipScene().contains("text") && !UserManager.getInstance().isVip()) {
                // 如果是VIP专属模型且用户不是VIP，回调onVipRequired
                if (listener != null) {
                    listener.onVipRequired(position);
                }
            } else {
                if (listener != null) {
                    listener.onModelClick(position);
                }
            }
        });
        
        // 设置模型名称点击事件
        holder.getModelName().setOnClickListener(v -> {
            Tracker.onClick(v);
            if (aiModel.getStrictVipScene().contains("text") && !UserManager.getInstance().isVip()) {
                // 如果是VIP专属模型且用户不是VIP，回调onVipRequired
                if (listener != null) {
                    listener.onVipRequired(position);
                }
            } else {
                if (listener != null) {
                    listener.onModelClick(position);
                }
            }
        });
        
        // The VIP-only label always asks for VIP, since it is visible only on locked cards.
        holder.getOnlyVipText().setOnClickListener(v -> {
            Tracker.onClick(v);
            if (listener != null) {
                listener.onVipRequired(position);
            }
        });

        // 根据状态显示不同的内容
        if (!item.isSelected()) {
            // 未选中：隐藏所有内容区域
            holder.getLoadingText().setVisibility(View.GONE);
            holder.getTranslationText().setVisibility(View.GONE);
            holder.getErrorText().setVisibility(View.GONE);
            holder.getExpandButton().setVisibility(View.GONE);
            holder.getCopyButton().setVisibility(View.GONE);
        } else if (item.isLoading()) {
            // 选中且加载中：显示loading
            holder.getLoadingText().setVisibility(View.VISIBLE);
            // Loading is tested before error, so an item flagged as both shows only the loading
            // text.
            holder.getTranslationText().setVisibility(View.GONE);
            holder.getErrorText().setVisibility(View.GONE);
            holder.getExpandButton().setVisibility(View.GONE);
            holder.getCopyButton().setVisibility(View.GONE);
        } else if (item.isError()) {
            // 选中且错误：显示错误信息
            holder.getLoadingText().setVisibility(View.GONE);
            holder.getTranslationText().setVisibility(View.GONE);
            holder.getErrorText().setVisibility(View.VISIBLE);
            holder.getExpandButton().setVisibility(View.GONE);
            holder.getCopyButton().setVisibility(View.GONE);
        } else {
            // 选中且成功：显示翻译结果
            holder.getLoadingText().setVisibility(View.GONE);
            holder.getErrorText().setVisibility(View.GONE);
            holder.getTranslationText().setVisibility(View.VISIBLE);
            holder.getCopyButton().setVisibility(View.VISIBLE);
            
            // 处理翻译文本
            String translationText = item.getTranslationText();
            // Long results are cut at 100 characters. A 150-character text shows its first 100
            // characters plus "..." and the expand icon while collapsed, and the full text with
            // the fold icon when expanded. A text of exactly 100 characters shows whole with no
            // button.
            if (translationText.length() > 100) {
                // 显示展开按钮
                holder.getExpandButton().setVisibility(View.VISIBLE);
                if (item.isExpanded()) {
                    holder.getTranslationText().setText(translationText);
                    holder.getExpandButton().setImageResource(R.drawable.translate_fold_gray);
                } else {
                    holder.getTranslationText().setText(StringsKt.take(translationText, 100) + "...");
                    holder.getExpandButton().setImageResource(R.drawable.translate_expand_gray);
                }
            } else {
                holder.getExpandButton().setVisibility(View.GONE);
                holder.getTranslationText().setText(translationText);
            }
        }

        // 设置按钮点击事件
        holder.getCopyButton().setOnClickListener(v -> {
            Tracker.onClick(v);
            // The state is checked again on click, against the item captured at bind time. Only a
            // finished, error-free result is handed to onCopyClick.
            if (item.isSelected() && !item.isLoading() && !item.isError()) {
                if (listener != null) {
                    listener.onCopyClick(position, item.getTranslationText());
                }
            }
        });

        holder.getExpandButton().setOnClickListener(v -> {
            Tracker.onClick(v);
            if (listener != null) {
                // The adapter does not flip isExpanded itself. The row changes only once the owner
                // updates the item and calls updateItem or replaceData.
                listener.onExpandClick(position);
            }
        });

        holder.getErrorText().setOnClickListener(v -> {
            Tracker.onClick(v);
            if (listener != null) {
                listener.onRetryClick(position);
            }
        });
    }

    public TranslationCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        // Inflated against parent without attaching it, so the layout params from the XML apply
        // and RecyclerView adds the view itself.
        View itemView = LayoutInflater.from(this.context).inflate(R.layout.item_model_translation_card, parent, false);
        Intrinsics.checkNotNull(itemView);
        return new TranslationCardViewHolder(itemView);
    }

    public int getItemCount() {
        return this.data.size();
    }

    public final void replaceData(List<ModelTranslationResult> newData) {
        Intrinsics.checkNotNullParameter(newData, "newData");
        // newData must be a different list from data. If the same list were passed, clear would
        // empty it before addAll, and the adapter would end up empty.
        this.data.clear();
        this.data.addAll(newData);
        notifyDataSetChanged();
    }

    public final void updateItem(int position, ModelTranslationResult result) {
        Intrinsics.checkNotNullParameter(result, "result");
        // Out-of-range positions are ignored silently. With three items, positions 0 to 2 replace
        // and rebind one row, while position 3 or -1 does nothing.
        if (position >= 0 && position < this.data.size()) {
            this.data.set(position, result);
            notifyItemChanged(position);
        }
    }

    public final void setListener(TranslationCardListener listener) {
        this.listener = listener;
    }

   
    /**
     * Holds no members; it only backs the static Companion instance.
     */
    public static final class Companion {
        private Companion() {
        }

        /**
         * Delegates to the private constructor without using the marker.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

    }
}
