/*
 * Binds matrix rows to a RecyclerView as an accordion, where tapping a row header expands or
 * collapses that row. Choosing a column stores the selection on the row item itself. The items are
 * mutable and shared with the caller, so isExpanded and selectedColumnId live in them, and each
 * change is followed by notifyItemChanged at the item's index. After a column is chosen on a row
 * without a comment field, that row collapses and the next unanswered row below it expands. The
 * callback properties let the owner react to selections, comment edits, comment focus and
 * expansion, and the attached RecyclerView is used to find holders and move focus.
 */
package com.talsano.surveys.presentation.matrix.micro

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.talsano.surveys.R
import com.talsano.surveys.entities.survey.theme.MicroColorScheme
import com.talsano.surveys.utils.AccessibilityUtils

internal class MicroSurveyPointMatrixAdapter(
    val items: List<MicroSurveyPointMatrixAnswerItem>,
    private val colorScheme: MicroColorScheme
) : RecyclerView.Adapter<MicroSurveyPointMatrixViewHolder>() {

    var onAnswerSelected: (() -> Unit)? = null
    var onCommentChanged: (() -> Unit)? = null
    var onCommentFieldFocus: ((MicroSurveyPointMatrixAnswerItem) -> Unit)? = null
    var onItemExpanded: ((position: Int) -> Unit)? = null

    /**
     * Set while attached and cleared on detach; while it is null, header focus moves and the
     * posted focus step are skipped.
     */
    private var recyclerView: RecyclerView? = null

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MicroSurveyPointMatrixViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_micro_matrix_answer, parent, false)
        return MicroSurveyPointMatrixViewHolder(view, colorScheme)
    }

    override fun onBindViewHolder(holder: MicroSurveyPointMatrixViewHolder, position: Int) {
        val answerItem = items[position]

        // Each lambda captures the answerItem of this bind, so clicks always apply to the row
        // currently shown in this holder.
        holder.bind(
            answerItem = answerItem,
            onHeaderClick = {
                onHeaderClick(answerItem)
            },
            onColumnClick = { columnItem ->
                onColumnClick(columnItem, answerItem)
            },
            onCommentChanged = {
                onCommentChanged?.invoke()
            },
            onCommentFieldFocus = {
                onCommentFieldFocus?.invoke(answerItem)
            }
        )
    }

    override fun getItemCount(): Int = items.size

    private fun onHeaderClick(answerItem: MicroSurveyPointMatrixAnswerItem) {
        // Focus is moved only when expanding; collapsing leaves focus where it is.
        if (answerItem.isExpanded) {
            collapseItem(answerItem)
        } else {
            expandItem(answerItem)
            focusHeaderOf(answerItem)
        }
    }

    private fun collapseItem(answerItem: MicroSurveyPointMatrixAnswerItem) {
        // indexOf relies on equals, which compares every field, so of two identical rows the first
        // is the one notified.
        val index = items.indexOf(answerItem)
        answerItem.isExpanded = false
        notifyItemChanged(index)
    }

    private fun expandItem(answerItem: MicroSurveyPointMatrixAnswerItem) {
        val index = items.indexOf(answerItem)
        answerItem.isExpanded = true
        notifyItemChanged(index)
        // The listener receives the position after the row is marked expanded and its rebind is
        // requested.
        onItemExpanded?.invoke(index)
    }

    private fun focusHeaderOf(answerItem: MicroSurveyPointMatrixAnswerItem) {
        val context = recyclerView?.context ?: return

        // With TalkBack enabled, focus is not moved by this code.
        if (AccessibilityUtils.isTalkbackEnabled(context)) {
            return
        }

        // The holder is looked up one position past the item's index; for example, an item at
        // index 2 looks up position 3. If no holder is laid out there, or it is of another type,
        // nothing is focused.
        val answerViewHolder = recyclerView?.findViewHolderForAdapterPosition(items.indexOf(answerItem) + 1)
            ?.let { viewHolder ->
                viewHolder as? MicroSurveyPointMatrixViewHolder
            } ?: return

        answerViewHolder.itemView.findViewById<View>(R.id.item_micro_matrix_answer_header).requestFocus()
    }

    private fun onColumnClick(
        columnItem: MicroSurveyPointMatrixColumnItem,
        answerItem: MicroSurveyPointMatrixAnswerItem
    ) {
        answerItem.selectedColumnId = columnItem.id
        onAnswerSelected?.invoke()

        // Rows with a comment field stay expanded and are only rebound, leaving the user on the
        // same row after choosing.
        if (answerItem.isCommentAvailable) {
            notifyItemChanged(items.indexOf(answerItem))
        } else {
            val nextItem = findNextUnansweredItem(answerItem)
            if (nextItem != null) {
                collapseItem(answerItem)
                expandItem(nextItem)

                // The focus step is deferred with post until the queued work on the RecyclerView
                // has run.
                recyclerView?.post {
                    focusHeaderOf(nextItem)
                }
            } else {
                // When no unanswered row follows, the current row collapses and its header gets
                // focus.
                collapseItem(answerItem)
                focusHeaderOf(answerItem)
            }
        }
    }

    private fun findNextUnansweredItem(
        currentItem: MicroSurveyPointMatrixAnswerItem
    ): MicroSurveyPointMatrixAnswerItem? {
        val currentIndex = items.indexOf(currentItem)
        // Only rows after the current one are searched, and the last row yields an empty sublist
        // and null. For example, with rows 0 to 3 where rows 1 and 2 are answered, choosing in row
        // 0 expands row 3.
        return items.subList(currentIndex + 1, items.size)
            .find { it.selectedColumn == null }
    }
}
