/*
 * Lists collection categories as single-choice chips and tracks the choice in two ways: by name in
 * selectedCategory, which survives scrolling and insertions, and by the TextView currently painted
 * green in selectedView. Taps repaint the chips directly, while binding repaints them from the
 * stored name. addCollection switches the choice to a newly inserted category.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.AppInitializer;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.model.MyCollection;

import java.util.List;

public class CollectionCategoryAdapter extends RecyclerView.Adapter {
  public List collections;
  private Context context;
  /**
   * The one view currently styled as selected. It is restyled as unselected when the choice moves
   * elsewhere.
   */
  private TextView selectedView;
  private String selectedCategory;

  public CollectionCategoryAdapter(Context context, String category, List collections) {
    AppInitializer.getContext().getString(R.string.default_favorites);
    this.context = context;
    this.collections = collections;
    this.selectedCategory = category;
  }

  /**
   * The old chip loses its style right away, while the new chip gets the selected style when its
   * inserted row binds and matches selectedCategory. The new collection goes to index 1, behind
   * the first entry, or to index 0 when the list is empty. Any exception is discarded.
   */
  public void addCollection(MyCollection collection) {
    try {
      if (selectedView != null) {
        selectedView.setTextColor(context.getColor(R.color.web_list_item_tv_unselect));
        selectedView.setBackgroundResource(R.drawable.glossary_select_item_unchecked_bg);
      }
      selectedCategory = collection.getCategory_name();
      if (collections.size() < 1) {
        collections.add(collection);
        notifyItemInserted(0);
      } else {
        collections.add(1, collection);
        notifyItemInserted(1);
      }
    } catch (Exception e) {
    }
  }

  /**
   * Linear scan that returns the first collection whose name equals selectedCategory, or null when
   * none matches. TextUtils.equals also treats two nulls as equal.
   */
  public MyCollection findSelectedCollection() {
    for (int i = 0; i < collections.size(); i++) {
      if (TextUtils.equals(
          ((MyCollection) collections.get(i)).getCategory_name(), selectedCategory)) {
        return ((MyCollection) collections.get(i));
      }
    }
    return null;
  }

  @Override
  public int getItemCount() {
    return collections.size();
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(
      ViewGroup viewGroup, int viewType) {
    View inflate =
        LayoutInflater.from(context).inflate(R.layout.web_favorites_item, viewGroup, false);
    CategoryViewHolder holder = new CategoryViewHolder(inflate);
    // One listener is set per created view. It casts the clicked root to TextView, so the layout's
    // root must be that TextView; otherwise the cast throws and the catch drops the tap.
    inflate.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            Tracker.onClick(view);
            // 当前已有一个 TextView 为选中状态，取消选中
            try {
              // Tapping the chip that is already selected does nothing, so a tap can move the
              // choice but never clear it.
              if (selectedView != view) {
                if (selectedView != null) {
                  selectedView.setTextColor(context.getColor(R.color.web_list_item_tv_unselect));
                  selectedView.setBackgroundResource(R.drawable.glossary_select_item_unchecked_bg);
                }
                ((TextView) view).setTextColor(Color.parseColor("#00BD58"));
                view.setBackgroundResource(R.drawable.green_outline_lightgreen_r4_bt);

                // 保存选中的状态
                selectedCategory = ((TextView) view).getText().toString();
                selectedView = (TextView) view;
              }
            } catch (Exception e) {
            }
          }
        });
    return holder;
  }

  @Override
  public void onBindViewHolder(
      RecyclerView.ViewHolder viewHolder, int position) {
    if (viewHolder instanceof CategoryViewHolder) {
      MyCollection collection = (MyCollection) collections.get(position);
      CategoryViewHolder holder = (CategoryViewHolder) viewHolder;
      // 选中的分类，绑定选中样式
      TextView cat = holder.categoryText;
      if (TextUtils.equals(selectedCategory, collection.getCategory_name())) {
        cat.setTextColor(Color.parseColor("#00BD58"));
        cat.setBackgroundResource(R.drawable.green_outline_lightgreen_r4_bt);
        // A recycled view stops being held as selectedView once it is rebound to an unselected
        // category.
        selectedView = cat;
      } else {
        if (selectedView == cat) {
          selectedView = null;
        }
        cat.setTextColor(context.getColor(R.color.web_list_item_tv_unselect));
        cat.setBackgroundResource(R.drawable.glossary_select_item_unchecked_bg);
      }
      cat.setText(collection.getCategory_name());
    }
  }

  class CategoryViewHolder extends RecyclerView.ViewHolder {
    private TextView categoryText;

    public CategoryViewHolder(View view) {
      super(view);
      this.categoryText = view.findViewById(R.id.glossary_select_tv);
    }
  }
}
