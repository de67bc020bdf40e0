/*
 * Shows a full-screen popup that lists the user's glossaries held by the GlossaryManager singleton
 * and reports the one tapped. The constructor inflates the layout, configures the window and
 * attaches an adapter whose click callback turns the tapped row into an index into that singleton
 * list, tells the listener, and closes the popup. showGlossaries refills the adapter from the same
 * list each time it is shown, or switches to an empty-state view when the list is empty. The add
 * button starts AddGlossaryActivity for a result, so the new glossary comes back through the host
 * activity's onActivityResult, not through this class.
 */
package popup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.activity.AddGlossaryActivity;
import com.evvabex.activity.model.Glossary;
import com.evvabex.activity.utils.GlossaryManager;
import com.evvabex.activity.view.DrawableTextView;

import app.adapter.GlossaryAdapter4;

public final class GlossaryPopup {

   private final Activity activity;
   private final GlossarySelectListener listener;

   private View contentView;
   private GlossaryAdapter4 adapter;

   private PopupWindow popupWindow;

   /**
    * Set when a row is tapped and cleared by the adapter's deselect callback; it is the value
    * handed to the listener.
    */
   private Glossary selectedGlossary;

   public GlossaryPopup(final Activity activity, final GlossarySelectListener listener) {
      this.activity = activity;
      this.listener = listener;

      View view = LayoutInflater.from(activity).inflate(R.layout.private_glossary_select_popwindow, null);
      this.contentView = view;

      // The popup covers the whole window.
      this.popupWindow = new PopupWindow(this.contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      this.popupWindow.setOutsideTouchable(true);
      this.popupWindow.setAnimationStyle(R.style.popup_anim);
      // A non-null background lets touches outside the popup and the back key dismiss it on older
      // platform versions.
      this.popupWindow.setBackgroundDrawable(new BitmapDrawable());
      // Focusable so the back key and touches go to the popup rather than the activity underneath.
      this.popupWindow.setFocusable(true);

      ((RecyclerView)this.contentView.findViewById(R.id.glossary_recycler)).setLayoutManager(new LinearLayoutManager(activity));
      this.adapter = new GlossaryAdapter4(activity, new GlossaryAdapter4.OnGlossaryClickListener() {
         @Override
         public void onGlossaryDeselected(View childView) {
            GlossaryPopup.this.selectedGlossary = null;
         }

         @Override
         public void onGlossaryClick(View childView) {
            // Any failure in the lookup is swallowed, leaving the popup open and selectedGlossary
            // unchanged.
            try {
               // The adapter position doubles as the index into the manager's list; that holds
               // because showGlossaries gives the adapter the same list. A view no longer bound
               // yields -1, which makes get() throw and is caught below.
               int position = ((RecyclerView)GlossaryPopup.this.contentView.findViewById(R.id.glossary_recycler)).getChildAdapterPosition(childView);
               GlossaryPopup.this.selectedGlossary = GlossaryManager.Companion.getInstance().getUserGlossaries().get(position);
               GlossaryPopup.this.getListener().onGlossarySelected(GlossaryPopup.this.selectedGlossary);
               // Dismissed only after the listener has run, so the listener sees the selection
               // before the popup closes.
               GlossaryPopup.this.popupWindow.dismiss();
            } catch (Exception ignored) {
            }
         }
      });
      ((RecyclerView)this.contentView.findViewById(R.id.glossary_recycler)).setAdapter(this.adapter);

      ((ImageView)this.contentView.findViewById(R.id.close)).setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
                    Tracker.onClick(view);
            onCloseClick();
         }

         private void onCloseClick() {
            GlossaryPopup.this.popupWindow.dismiss();
         }
      });

      ((DrawableTextView)this.contentView.findViewById(R.id.add_bt)).setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
                    Tracker.onClick(view);
            onAddClick();
         }

         private void onAddClick() {
            Intent intent = new Intent(GlossaryPopup.this.activity, AddGlossaryActivity.class);
            // Request code 200 identifies this launch when the result reaches the host activity.
            GlossaryPopup.this.activity.startActivityForResult(intent, 200);
         }
      });
   }

   public final void dismiss() {
      this.popupWindow.dismiss();
   }
   

   public interface GlossarySelectListener {
      void onGlossarySelected(Glossary selectGlossary);
   }

   public final GlossarySelectListener getListener() {
      return this.listener;
   }

   /**
    * Must be called for every display, since it is the only place the adapter receives the current
    * list; usedGlossaryName is passed along with the list to the adapter.
    */
   public final void showGlossaries(String usedGlossaryName) {
      GlossaryManager.Companion companion = GlossaryManager.Companion;
      // With zero glossaries the list is hidden and the no-data view shown instead, and the
      // adapter keeps whatever items it had before.
      if (companion.getInstance().getUserGlossaries().size() > 0) {
         GlossaryAdapter4 currentAdapter = this.adapter;
         if (currentAdapter != null) {
            currentAdapter.setItems(companion.getInstance().getUserGlossaries(), usedGlossaryName);
         }

         ((DrawableTextView)this.contentView.findViewById(R.id.no_data)).setVisibility(View.GONE);
         ((RecyclerView)this.contentView.findViewById(R.id.glossary_recycler)).setVisibility(View.VISIBLE);
      } else {
         ((DrawableTextView)this.contentView.findViewById(R.id.no_data)).setVisibility(View.VISIBLE);
         ((RecyclerView)this.contentView.findViewById(R.id.glossary_recycler)).setVisibility(View.GONE);
      }

      // With a full-screen popup the offsets of zero have no effect.
      this.popupWindow.showAtLocation(this.activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
   }
}
