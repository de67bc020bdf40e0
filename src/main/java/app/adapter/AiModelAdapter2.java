/*
 * Shows a list of AI models in a RecyclerView, one row per AiModel, and sets each row's icon,
 * colours, VIP label, remaining-quota text and selection mark from VIP status and quota counters
 * read at bind time. The adapter inflates rows, passes its vipLimit and showStyle flags into each
 * AiModelViewHolder, and lets bind() decide the row's look. Taps go to the registered
 * OnModelClickListener along with the bound position. Because bind() reads UserManager and EvvaBex
 * on each call, rows change only when they are bound again, for example after setModels() calls
 * notifyDataSetChanged().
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
import com.evvabex.activity.interpreter.interpreter.EvvaBex;
import com.evvabex.activity.model.AiModel;
import com.evvabex.activity.utils.KeyboardUtils2;
import com.evvabex.activity.utils.UserManager;
import com.evvabex.activity.view.DrawableTextView;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class AiModelAdapter2 extends RecyclerView.Adapter<AiModelAdapter2.AiModelViewHolder> {
   /**
    * Holds the constructor's list reference as given; setModels() swaps in a mutable copy of the
    * new list instead.
    */
   private List<AiModel> models;
   private final Context context;
   private OnModelClickListener listener;
   /**
    * When true, a row is locked only by the model's own strict-VIP scene; when false, it is locked
    * by running out of free and point quota.
    */
   private final boolean vipLimit;
   /**
    * When true, the description line is replaced with a style-enabled or style-disabled string
    * after the localised text is set.
    */
   private final boolean showStyle;

   public final void setModels(List aiModelList) {
      Intrinsics.checkNotNullParameter(aiModelList, "aiModelList");
      // Copies the incoming list, so later changes to the caller's list do not reach the adapter
      // until setModels() is called again.
      this.models = CollectionsKt.toMutableList((Collection)aiModelList);
      this.notifyDataSetChanged();
   }

   public final void setOnItemClickListener(OnModelClickListener onItemClickListener) {
      Intrinsics.checkNotNullParameter(onItemClickListener, "onItemClickListener");
      this.listener = onItemClickListener;
   }

   public int getItemCount() {
      return this.models.size();
   }

   public AiModelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      Intrinsics.checkNotNullParameter(parent, "parent");
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ai_model, parent, false);
      Intrinsics.checkNotNull(view);
      // Each holder gets its own copy of the adapter's context and flags, so the flags cannot
      // change for rows that already exist.
      return new AiModelViewHolder(view, this.context, this.vipLimit, this.showStyle);
   }

   public void onBindViewHolder(AiModelViewHolder holder, int position) {
      Intrinsics.checkNotNullParameter(holder, "holder");
      holder.bind((AiModel)this.models.get(position));
      // A fresh click handler is set on every bind and reports the position given to this bind;
      // nothing happens if no listener was registered.
      holder.itemView.setOnClickListener(v -> {
          Tracker.onClick(v);
          if (listener != null) {
              listener.onItemClick(position);
          }
      });
   }

   public AiModelAdapter2(List aiModelList, Context context, boolean vipLimit, boolean showStyle) {
      super();
      Intrinsics.checkNotNullParameter(aiModelList, "aiModelList");
      Intrinsics.checkNotNullParameter(context, "context");
      this.models = aiModelList;
      this.context = context;
      this.vipLimit = vipLimit;
      this.showStyle = showStyle;
   }

   // 默认参数构造：未传 showStyle 时取 false
   public AiModelAdapter2(List aiModelList, Context context, boolean vipLimit, boolean showStyle, int defaultMask, DefaultConstructorMarker marker) {
      // In the Kotlin default-argument convention, bit i of the mask marks argument i as omitted,
      // so showStyle at index 3 gives 1 << 3 = 8.
      this(aiModelList, context, vipLimit, (defaultMask & 8) != 0 ? false : showStyle);
   }

   public static final class AiModelViewHolder extends RecyclerView.ViewHolder {
      private final SimpleDraweeView modelIcon;
      private final TextView nameView;
      private final TextView descriptionView;
      private final SimpleDraweeView tagIcon;
      private final TextView tagName;
      private final ImageView selectIcon;
      private final ConstraintLayout itemBackground;
      private final DrawableTextView vipLabel;
      private final TextView remainView;
      private final Context context;
      private final boolean vipLimit;
      private final boolean showStyle;

      /**
       * Chooses one of three looks: a strict-VIP lock when vipLimit is set, a quota lock when a
       * non-VIP user has no free or point uses left, or the normal look with an optional
       * remaining-count line. Text, tag and style description are set afterwards in every case.
       * Most branches set every colour and visibility they touch, because holders are reused
       * across rows.
       */
      public final void bind(AiModel aiModel) {
         Intrinsics.checkNotNullParameter(aiModel, "aiModel");
         // In this mode the remaining-count line is never shown, and a VIP user always sees the
         // normal icon and colours.
         if (this.vipLimit) {
            // A model is locked here only when the user is not VIP and the model's strict VIP
            // scene list contains "text".
            if (!UserManager.getInstance().isVip() && aiModel.getStrictVipScene().contains("text")) {
               this.nameView.setTextColor(this.context.getResources().getColor(R.color.limit_select_text));
               this.descriptionView.setTextColor(this.context.getResources().getColor(R.color.limit_select_text));
               this.modelIcon.setImageURI(aiModel.getLockIcon());
               this.vipLabel.setVisibility(View.VISIBLE);
            } else {
               this.modelIcon.setImageURI(aiModel.getModelIcon());
               this.vipLabel.setVisibility(View.GONE);
               this.nameView.setTextColor(this.context.getResources().getColor(R.color.web_popwindow_title));
               this.descriptionView.setTextColor(this.context.getResources().getColor(R.color.web_ai_model_description));
            }

            this.remainView.setVisibility(View.GONE);
            // When selected, only the check icon is shown; the background resource is set to
            // transparent only in the unselected case.
            if (aiModel.isSelected()) {
               this.selectIcon.setVisibility(View.VISIBLE);
            } else {
               this.selectIcon.setVisibility(View.GONE);
               this.itemBackground.setBackgroundResource(R.color.transparant);
            }
         } else if (!UserManager.getInstance().isVip() && EvvaBex.getInstance().getFreeTranslateRemain() + EvvaBex.getInstance().getPointWebRemain() == 0) {
            this.nameView.setTextColor(this.context.getResources().getColor(R.color.limit_select_text));
            this.descriptionView.setTextColor(this.context.getResources().getColor(R.color.limit_select_text));
            this.modelIcon.setImageURI(aiModel.getLockIcon());
            this.vipLabel.setVisibility(View.VISIBLE);
            this.remainView.setVisibility(View.GONE);
            this.selectIcon.setVisibility(View.GONE);
            this.itemBackground.setBackgroundResource(R.color.transparant);
         } else {
            this.modelIcon.setImageURI(aiModel.getModelIcon());
            this.vipLabel.setVisibility(View.GONE);
            this.nameView.setTextColor(this.context.getResources().getColor(R.color.web_popwindow_title));
            this.descriptionView.setTextColor(this.context.getResources().getColor(R.color.web_ai_model_description));
            if (aiModel.isSelected()) {
               this.selectIcon.setVisibility(View.VISIBLE);
            } else {
               this.selectIcon.setVisibility(View.GONE);
               this.itemBackground.setBackgroundResource(R.color.transparant);
            }

            // The remaining-count line appears only for models with quotaLimitEnable equal to 1,
            // and only when the premium counter is not -999.
            if (aiModel.getQuotaLimitEnable() == 1) {
               if (EvvaBex.getInstance().getPremiumModelTranslateRemain() != -999) {
                  this.remainView.setVisibility(View.VISIBLE);
                  TextView remainText = this.remainView;
                  String remainFormat = this.context.getString(R.string.remain_time);
                  Intrinsics.checkNotNullExpressionValue(remainFormat, "getString(...)");
                  // The count is turned into a string before formatting, so the remain_time
                  // resource fills its placeholder with, for example, "3" when three premium uses
                  // are left.
                  String remainLabel = String.format(remainFormat, Arrays.copyOf(new Object[]{EvvaBex.getInstance().getPremiumModelTranslateRemain() + ""}, 1));
                  Intrinsics.checkNotNullExpressionValue(remainLabel, "format(...)");
                  remainText.setText((CharSequence)remainLabel);
                  // With uses left the count uses the normal colour; at zero the row is greyed out
                  // and given the lock icon, even though it is drawn in the normal branch.
                  if (EvvaBex.getInstance().getPremiumModelTranslateRemain() != 0) {
                     this.remainView.setTextColor(this.context.getResources().getColor(R.color.web_offline_describes));
                  } else {
                     // The two isVip() checks are mutually exclusive, so the label text is
                     // only_vip for non-VIP users and only_svip_infinite for VIP users.
                     if (!UserManager.getInstance().isVip()) {
                        this.vipLabel.setVisibility(View.VISIBLE);
                        this.vipLabel.setText((CharSequence)this.context.getString(R.string.only_vip));
                     }

                     if (UserManager.getInstance().isVip()) {
                        this.vipLabel.setVisibility(View.VISIBLE);
                        this.vipLabel.setText((CharSequence)this.context.getString(R.string.only_svip_infinite));
                     }

                     this.remainView.setTextColor(this.context.getResources().getColor(R.color.limit_select_text));
                     this.descriptionView.setTextColor(this.context.getResources().getColor(R.color.limit_select_text));
                     this.nameView.setTextColor(this.context.getResources().getColor(R.color.limit_select_text));
                     this.modelIcon.setImageURI(aiModel.getLockIcon());
                  }
               } else {
                  this.remainView.setVisibility(View.GONE);
               }
            } else {
               this.remainView.setVisibility(View.GONE);
            }
         }

         // The app language setting picks the English, Japanese or default name and description;
         // any value other than LANG_EN or LANG_JP falls back to the default fields.
         if (Intrinsics.areEqual(KeyboardUtils2.getLanguageConstant(this.context), AppConstant.LANG_EN)) {
            this.nameView.setText(aiModel.getNameEn());
            this.descriptionView.setText(aiModel.getDescriptionEn());
         } else if (Intrinsics.areEqual(KeyboardUtils2.getLanguageConstant(this.context), AppConstant.LANG_JP)) {
            this.nameView.setText(aiModel.getNameJa());
            this.descriptionView.setText(aiModel.getDescriptionJa());
         } else {
            this.nameView.setText(aiModel.getName());
            this.descriptionView.setText(aiModel.getDescription());
         }

         // The tag image is loaded only when user info exists; otherwise the view keeps whatever
         // image it had from an earlier bind.
         if (UserManager.getInstance().getUserInfo() != null) {
            this.tagIcon.setImageURI(aiModel.getTagImage());
         }

         // This runs after the localised description is set, so in style mode the style string
         // always replaces the model's description.
         if (this.showStyle) {
            if (aiModel.getStyleEnable() == 1) {
               this.descriptionView.setText(this.context.getString(R.string.style_model_enable));
            } else {
               this.descriptionView.setText(this.context.getString(R.string.style_model_unable));
            }
         }

         this.tagName.setText(aiModel.getTagText());
      }

      /**
       * Every view lookup is checked non-null, so a layout without one of these ids fails here
       * with an exception rather than later in bind().
       */
      public AiModelViewHolder(View itemView, Context context, boolean vipLimit, boolean showStyle) {
         super(itemView);
         Intrinsics.checkNotNullParameter(itemView, "itemView");
         Intrinsics.checkNotNullParameter(context, "context");
         View view = itemView.findViewById(R.id.ai_model_name);
         Intrinsics.checkNotNullExpressionValue(view, "findViewById(...)");
         this.nameView = (TextView)view;
         view = itemView.findViewById(R.id.ai_model_select);
         Intrinsics.checkNotNullExpressionValue(view, "findViewById(...)");
         this.selectIcon = (ImageView)view;
         view = itemView.findViewById(R.id.ai_model_icon);
         Intrinsics.checkNotNullExpressionValue(view, "findViewById(...)");
         this.modelIcon = (SimpleDraweeView)view;
         view = itemView.findViewById(R.id.ai_model_description);
         Intrinsics.checkNotNullExpressionValue(view, "findViewById(...)");
         this.descriptionView = (TextView)view;
         view = itemView.findViewById(R.id.ai_model_item_bg);
         Intrinsics.checkNotNullExpressionValue(view, "findViewById(...)");
         this.itemBackground = (ConstraintLayout)view;
         view = itemView.findViewById(R.id.ai_model_tag_icon);
         Intrinsics.checkNotNullExpressionValue(view, "findViewById(...)");
         this.tagIcon = (SimpleDraweeView)view;
         view = itemView.findViewById(R.id.ai_model_tag_name);
         Intrinsics.checkNotNullExpressionValue(view, "findViewById(...)");
         this.tagName = (TextView)view;
         view = itemView.findViewById(R.id.ai_model_vip);
         Intrinsics.checkNotNullExpressionValue(view, "findViewById(...)");
         this.vipLabel = (DrawableTextView)view;
         view = itemView.findViewById(R.id.ai_model_remain);
         Intrinsics.checkNotNullExpressionValue(view, "findViewById(...)");
         this.remainView = (TextView)view;
         this.context = context;
         this.vipLimit = vipLimit;
         this.showStyle = showStyle;
      }
   }

   /**
    * Receives the adapter position of the tapped row; the adapter itself does not change selection
    * state on a tap.
    */
   public interface OnModelClickListener {
      void onItemClick(int position);
   }
}
