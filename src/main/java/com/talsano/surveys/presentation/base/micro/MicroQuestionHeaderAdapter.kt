/*
 * Shows one question header as a RecyclerView item. Each created holder inflates the header layout
 * and gets the view dependencies and color scheme, and every bind passes the same binding data
 * whatever the position.
 */
package com.talsano.surveys.presentation.base.micro

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.talsano.surveys.R
import com.talsano.surveys.entities.survey.theme.MicroColorScheme
import com.talsano.surveys.helpers.ViewDependencies
import com.talsano.surveys.presentation.widget.MicroQuestionHeader
import com.talsano.surveys.presentation.widget.QuestionHeaderBindingData

class MicroQuestionHeaderAdapter(
    private val bindingData: QuestionHeaderBindingData,
    private val viewDependencies: ViewDependencies,
    private val colorScheme: MicroColorScheme
) : RecyclerView.Adapter<MicroQuestionHeaderViewHolder>() {

    companion object {
        /**
         * The adapter reports exactly one item, the header.
         */
        const val ITEM_COUNT = 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MicroQuestionHeaderViewHolder {
        // The layout's root must be a MicroQuestionHeader or the cast throws ClassCastException;
        // attachToRoot is false because RecyclerView attaches item views itself.
        val headerView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_micro_question_header, parent, false) as MicroQuestionHeader
        return MicroQuestionHeaderViewHolder(headerView, viewDependencies, colorScheme)
    }

    override fun onBindViewHolder(holder: MicroQuestionHeaderViewHolder, position: Int) {
        holder.bind(bindingData)
    }

    override fun getItemCount() = ITEM_COUNT
}
