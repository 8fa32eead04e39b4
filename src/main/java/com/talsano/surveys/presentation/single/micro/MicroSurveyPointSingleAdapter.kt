/*
 * Binds a fixed list of micro single-choice answer items to RecyclerView rows. Each row is
 * inflated from the micro single item layout and styled with one shared color scheme. Row clicks,
 * comment edits and comment focus go to three optional callbacks set by the owner. Any callback
 * left null makes its event do nothing.
 */
package com.talsano.surveys.presentation.single.micro

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.talsano.surveys.R
import com.talsano.surveys.entities.survey.theme.MicroColorScheme

internal class MicroSurveyPointSingleAdapter(
    private val items: List<MicroSurveyPointSingleAnswerItem>,
    private val colorScheme: MicroColorScheme
) : RecyclerView.Adapter<MicroSurveyPointSingleViewHolder>() {

    var onAnswerItemClick: ((item: MicroSurveyPointSingleAnswerItem) -> Unit)? = null
    var onCommentChanged: (() -> Unit)? = null
    var onCommentFieldFocus: ((item: MicroSurveyPointSingleAnswerItem) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MicroSurveyPointSingleViewHolder =
        MicroSurveyPointSingleViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_micro_single, parent, false),
            colorScheme
        )

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: MicroSurveyPointSingleViewHolder, position: Int) {
        val item = items[position]
        // These lambdas read the callback properties when the event fires, so callbacks assigned
        // after binding still take effect. Item callbacks receive the item at this position.
        holder.bind(
            item,
            onItemClick = { onAnswerItemClick?.invoke(item) },
            onCommentChanged = { onCommentChanged?.invoke() },
            onCommentFieldFocus = { onCommentFieldFocus?.invoke(item) },
        )
    }
}
