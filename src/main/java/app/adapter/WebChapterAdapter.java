/*
 * Lists the chapters of one WebWorkBean in a RecyclerView, showing each chapter's title and URL
 * and marking whether it was saved for offline use. Rows for failed chapters get the fail title
 * colour and, when showStatus is set, a fail icon. The adapter reads the chapter list from the
 * work object on each call, so the row count follows that list.
 */
package app.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvabex.activity.R;
import com.evvabex.activity.model.WebChapterBean;
import com.evvabex.activity.model.WebWorkBean;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class WebChapterAdapter extends RecyclerView.Adapter {
   /**
    * The adapter reads chapters through this object on every call and never copies them.
    */
   private WebWorkBean work;
   private Activity activity;
   /**
    * Controls only the status icon's visibility; the title colour still reflects offline success
    * when this is false.
    */
   private boolean showStatus;

   public void bindChapter(ChapterViewHolder holder, int itemPosition) {
      Intrinsics.checkNotNullParameter(holder, "holder");
      WebChapterBean current = (WebChapterBean) this.work.getChapters().get(itemPosition);
      TextView titleText = holder.getTitleView();
      String title = current.getTitle();
      // A null title or URL is shown as an empty string, so a reused row never keeps an earlier
      // chapter's text.
      if (title == null) {
         title = "";
      }

      titleText.setText(title);
      TextView urlText = holder.getUrlView();
      String url = current.getUrl();
      if (url == null) {
         url = "";
      }

      urlText.setText(url);
      // A chapter whose offline save failed gets the fail title colour; otherwise the normal
      // chapter title colour is used.
      if (!current.getSuccessOffline()) {
         holder.getTitleView().setTextColor(this.activity.getResources().getColor(R.color.web_cache_result_chapter_title_fail));
      } else {
         holder.getTitleView().setTextColor(this.activity.getResources().getColor(R.color.web_cache_result_chapter_title));
      }

      if (this.showStatus) {
         holder.getOfflineIcon().setVisibility(View.VISIBLE);
         // The icon is picked from the same successOffline flag as the title colour, so both
         // always agree.
         holder.getOfflineIcon().setImageResource(!current.getSuccessOffline() ? R.drawable.icon_web_offline_fail : R.drawable.icon_web_offline_success);
      } else {
         holder.getOfflineIcon().setVisibility(View.GONE);
      }

   }

   public int getItemCount() {
      // The count comes from the work's current chapter list, so changes to that list need a
      // notify call to show up.
      return this.work.getChapters().size();
   }

   public ChapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      Intrinsics.checkNotNullParameter(parent, "parent");
      View view = LayoutInflater.from(this.activity).inflate(R.layout.web_download_chapter_item, parent, false);
      Intrinsics.checkNotNullExpressionValue(view, "inflate(...)");
      return new ChapterViewHolder(view);
   }

   public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      // The cast relies on onCreateViewHolder always returning a ChapterViewHolder.
      this.bindChapter((ChapterViewHolder)holder, position);
   }

   public WebChapterAdapter(Activity context, WebWorkBean data, boolean showStatus) {
      super();
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(data, "data");
      this.showStatus = showStatus;
      this.activity = context;
      this.work = data;
   }

   // 默认参数构造：未传 showStatus 时取 true
   public WebChapterAdapter(Activity context, WebWorkBean data, boolean showStatus, int defaultMask, DefaultConstructorMarker marker) {
      // Bit i of the mask marks argument i as omitted, so showStatus at index 2 gives 1 << 2 = 4,
      // and the default applies only when that bit is set.
      this(context, data, (defaultMask & 4) != 0 ? true : showStatus);
   }

   public final class ChapterViewHolder extends RecyclerView.ViewHolder {
      private final TextView titleView;
      private final TextView urlView;
      private final ImageView offlineIcon;

      public final TextView getTitleView() {
         return this.titleView;
      }

      public final TextView getUrlView() {
         return this.urlView;
      }

      public final ImageView getOfflineIcon() {
         return this.offlineIcon;
      }

      /**
       * Each lookup is checked non-null, so a row layout without chapter_name, isOffline or
       * chapter_url throws here.
       */
      public ChapterViewHolder(View view) {
         super(view);
         Intrinsics.checkNotNullParameter(view, "view");
         View found = view.findViewById(R.id.chapter_name);
         Intrinsics.checkNotNullExpressionValue(found, "findViewById(...)");
         this.titleView = (TextView)found;
         found = view.findViewById(R.id.isOffline);
         Intrinsics.checkNotNullExpressionValue(found, "findViewById(...)");
         this.offlineIcon = (ImageView)found;
         found = view.findViewById(R.id.chapter_url);
         Intrinsics.checkNotNullExpressionValue(found, "findViewById(...)");
         this.urlView = (TextView)found;
      }
   }
}
