/*
 * Shows AiModel entries as rows titled in the app language and styled by selection. getView reuses
 * rows through a ViewHolder stored in the view tag and sends each click to selectModel, which
 * moves the isSelected flag within the data list, redraws all rows and notifies the listener.
 */
package app.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import com.bytedance.applog.tracker.Tracker
import com.evvabex.activity.R
import com.evvabex.activity.common.AppConstant
import com.evvabex.activity.model.AiModel
import com.evvabex.activity.utils.KeyboardUtils2
import com.evvabex.activity.view.DrawableTextView
import com.facebook.drawee.view.SimpleDraweeView

class AiModelAdapter(
    private var context: Activity,
    private var data: List<AiModel>,
    private val onClickListener: OnModelClickListener
) : BaseAdapter() {

    interface OnModelClickListener {
        fun onModelSelected(model: AiModel)
    }

    override fun getCount(): Int = data.size

    override fun getItem(position: Int): Any = data[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: ViewHolder
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.translation_comparison_model_item, parent, false)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            // A recycled row carries the ViewHolder set on the inflate path, so the cast holds for
            // views this adapter created.
            holder = convertView.tag as ViewHolder
        }

        val model = data[position]
        // English uses nameEn, Japanese uses nameJa, and any other language falls back to name.
        if (KeyboardUtils2.getLanguage(context) == AppConstant.LANG_EN) {
            holder.titleView.text = model.nameEn
        } else if (KeyboardUtils2.getLanguage(context) == AppConstant.LANG_JP) {
            holder.titleView.text = model.nameJa
        } else {
            holder.titleView.text = model.name
        }
        holder.iconView.setImageURI(model.modelIcon)
        // Both branches set color and background because a recycled row still shows the style of
        // the item it held before.
        if (model.isSelected) {
            holder.titleView.setTextColor(context.getColor(R.color.main_set_text))
            holder.layoutView.setBackgroundResource(R.drawable.translation_comparison_model_select_bg)
        } else {
            holder.titleView.setTextColor(context.getColor(R.color.main_selected_text))
            holder.layoutView.setBackgroundResource(R.drawable.translation_comparison_model_unselect_bg)
        }

        // Rebound on every call since the same view may now stand for a different model.
        view.setOnClickListener {
            selectModel(model, this, it)
        }
        return view
    }

    private fun selectModel(
        model: AiModel,
        adapter: AiModelAdapter,
        view: View,
    ) {
        Tracker.onClick(view)
        // Clicking the already selected model only records the click; otherwise every flag is
        // cleared before this one is set, keeping at most one model selected, and the listener is
        // told after the redraw is requested.
        if (!model.isSelected) {
            for (item in adapter.data) {
                item.isSelected = false
            }
            model.isSelected = true
            adapter.notifyDataSetChanged()
            adapter.onClickListener.onModelSelected(model)
        }
    }

    class ViewHolder(itemView: View) {
        val titleView: DrawableTextView = itemView.findViewById(R.id.ai_mode_title)
        val iconView: SimpleDraweeView = itemView.findViewById(R.id.ai_model_icon)
        val layoutView: LinearLayout = itemView.findViewById(R.id.ai_model_layout)
    }
}
