/*
 * Shows a fixed list of answer items in a RecyclerView, using one item layout and a shared color
 * scheme. Each bind sends the holder's click, comment-change and comment-focus events to callbacks
 * that the owner may set.
 */
package com.talsano.surveys.presentation.multiple.micro

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.talsano.surveys.R
import com.talsano.surveys.entities.survey.theme.MicroColorScheme

class MicroSurveyPointMultipleAdapter(
    private val items: List<MicroSurveyPointMultipleAnswerItem>,
    private val colorScheme: MicroColorScheme
) :
    RecyclerView.Adapter<MicroSurveyPointMultipleViewHolder>() {

    /**
     * Each lambda in onBindViewHolder reads its callback when the event fires, so a callback
     * assigned or replaced after binding still takes effect, and a null callback makes the event a
     * no-op.
     */
    var onAnswerItemClick: ((item: MicroSurveyPointMultipleAnswerItem) -> Unit)? = null
    var onCommentChanged: (() -> Unit)? = null
    var onCommentFieldFocus: ((MicroSurveyPointMultipleAnswerItem) -> Unit)? = null

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): MicroSurveyPointMultipleViewHolder {
        // attachToRoot is false because RecyclerView adds the view to the parent itself.
        val layout = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_micro_multiple, parent, false)
        return MicroSurveyPointMultipleViewHolder(layout, colorScheme)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: MicroSurveyPointMultipleViewHolder, position: Int) {
        // The item is captured per bind, so the callbacks report the item last bound to this
        // holder.
        val item = items[position]
        holder.bind(
            item,
            { onAnswerItemClick?.invoke(item) },
            { onCommentChanged?.invoke() },
            { onCommentFieldFocus?.invoke(item) }
        )
    }
}
