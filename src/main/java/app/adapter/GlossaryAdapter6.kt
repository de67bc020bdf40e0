/*
 * Binds Glossary records into a RecyclerView as rows showing name, word count, translation
 * direction, creation date and icon. Views are found through extension properties that call
 * findViewById on each access, while each GlossaryViewHolder sets its click handlers once when
 * created and passes the row view to the listener. The adapter keeps the caller's list as given
 * and never changes it; removeItem, refresh and updateItem only signal RecyclerView, so the caller
 * must change the list first.
 */
package app.adapter

import android.app.Activity
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bytedance.applog.tracker.Tracker
import com.evvabex.activity.R
import com.evvabex.activity.model.Glossary
import com.evvabex.activity.utils.ScreenUtils
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Each of these properties runs a fresh findViewById every time it is read; nothing is cached.
 */
private val View.delete get() = findViewById<View>(R.id.delete)
private val View.my_glossary_content get() = findViewById<View>(R.id.my_glossary_content)
private val View.my_glossary_direction get() = findViewById<android.widget.TextView>(R.id.my_glossary_direction)
private val View.my_glossary_iv get() = findViewById<com.facebook.drawee.view.SimpleDraweeView>(R.id.my_glossary_iv)
private val View.my_glossary_layout get() = findViewById<View>(R.id.my_glossary_layout)
private val View.my_glossary_number get() = findViewById<android.widget.TextView>(R.id.my_glossary_number)
private val View.my_glossary_time get() = findViewById<android.widget.TextView>(R.id.my_glossary_time)
private val View.my_glossary_title get() = findViewById<android.widget.TextView>(R.id.my_glossary_title)

class GlossaryAdapter6(
    context: Activity,
    datas: List<Glossary>,
    val onClickListener: OnGlossaryClickListener
) : RecyclerView.Adapter<GlossaryAdapter6.GlossaryViewHolder>() {

    private var activity: Activity = context
    private var glossaries: List<Glossary> = datas
    // Created once per adapter and reused for every row's date.
    private val dateFormat = SimpleDateFormat("yyyy/MM/dd")

    interface OnGlossaryClickListener {
        fun onClick(view: View)
        fun onDelete(view: View)
    }

    fun bindGlossary(holder: GlossaryViewHolder, position: Int) {
        // Any exception thrown while binding is caught and dropped, so the fields not yet set keep
        // what the row showed for its previous item.
        try {
            val itemView = holder.itemView
            // Resets any scroll offset a reused row kept from its previous item.
            itemView.my_glossary_layout.scrollTo(0, 0)
            val glossary = glossaries[position]
            itemView.my_glossary_title.text = glossary.name1
            // The count is followed directly by the string resource with no space added, so a
            // count of 12 becomes "12" joined to that text.
            itemView.my_glossary_number.text =
                glossary.word_count.toString() + activity.getString(R.string.glossary_count)

            // Each known pair sets VISIBLE again because a reused row may have been hidden by the
            // else branch; any other value, null included, hides the label.
            when (glossary.trans_type) {
                "en2zh" -> {
                    itemView.my_glossary_direction.visibility = View.VISIBLE
                    itemView.my_glossary_direction.text =
                        activity.getString(R.string.my_glossary_direction_en_zh)
                }
                "ja2zh" -> {
                    itemView.my_glossary_direction.visibility = View.VISIBLE
                    itemView.my_glossary_direction.text =
                        activity.getString(R.string.my_glossary_direction_jp_zh)
                }
                "ko2zh" -> {
                    itemView.my_glossary_direction.visibility = View.VISIBLE
                    itemView.my_glossary_direction.text =
                        activity.getString(R.string.my_glossary_direction_ko_zh)
                }
                "zh2en" -> {
                    itemView.my_glossary_direction.visibility = View.VISIBLE
                    itemView.my_glossary_direction.text =
                        activity.getString(R.string.my_glossary_direction_zh_en)
                }
                "zh2ja" -> {
                    itemView.my_glossary_direction.visibility = View.VISIBLE
                    itemView.my_glossary_direction.text =
                        activity.getString(R.string.my_glossary_direction_zh_jp)
                }
                "zh2ko" -> {
                    itemView.my_glossary_direction.visibility = View.VISIBLE
                    itemView.my_glossary_direction.text =
                        activity.getString(R.string.my_glossary_direction_zh_ko)
                }
                else -> {
                    itemView.my_glossary_direction.visibility = View.GONE
                }
            }
            // created_at holds seconds while Date expects milliseconds, so 86400 becomes 86400000.
            itemView.my_glossary_time.text = dateFormat.format(Date(glossary.created_at * 1000))
            // A null or empty icon shows the bundled default image and returns early; otherwise
            // the icon string is loaded as a URI.
            if (TextUtils.isEmpty(glossary.icon)) {
                itemView.my_glossary_iv.setImageResource(R.drawable.my_glossary_icon)
                return
            }
            itemView.my_glossary_iv.setImageURI(glossary.icon)
        } catch (ignored: Exception) {
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GlossaryViewHolder {
        val itemView = LayoutInflater.from(activity).inflate(R.layout.my_glossary_item, parent, false)
        return GlossaryViewHolder(itemView)
    }

    override fun getItemCount(): Int = glossaries.size

    // Only notifies RecyclerView; the item must already be gone from the list passed in, since
    // getItemCount reads that list.
    fun removeItem(position: Int) = notifyItemRemoved(position)

    fun refresh() = notifyDataSetChanged()

    fun updateItem(position: Int) = notifyItemChanged(position)

    override fun onBindViewHolder(holder: GlossaryViewHolder, position: Int) = bindGlossary(holder, position)

    // Inner so it can read activity and onClickListener; init runs once per created holder, not on
    // each bind.
    inner class GlossaryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            val layoutParams = itemView.delete.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.leftMargin = ScreenUtils.getLeftMargin(activity)
            itemView.delete.layoutParams = layoutParams

            itemView.my_glossary_content.setOnClickListener {
                Tracker.onClick(it)
                // Listeners receive the whole row view rather than a position, so the caller has
                // to map the view back to its item.
                onClickListener.onClick(itemView)
            }
            itemView.delete.setOnClickListener {
                Tracker.onClick(it)
                onClickListener.onDelete(itemView)
            }
        }
    }
}
