/*
 * Spaces RecyclerView items horizontally by giving each item half the spacing on each inner side,
 * so two neighbours together are separated by the full amount while the first item's start and the
 * last item's end get none.
 */
package com.talsano.surveys.presentation.base.micro

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.talsano.surveys.utils.setEnd
import com.talsano.surveys.utils.setStart

class HorizontalSpaceItemDecoration(private val itemSpacingPx: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(rect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val isFirstItem = position == 0
        val isLastItem = position == state.itemCount - 1

        // Integer division: an odd spacing such as 9 gives 4 per side, so neighbours end up 8 px
        // apart.
        val halfSpacingPx = itemSpacingPx / 2
        val start = if (isFirstItem) 0 else halfSpacingPx
        val end = if (isLastItem) 0 else halfSpacingPx

        val isRtl = parent.layoutDirection == View.LAYOUT_DIRECTION_RTL
        rect.setStart(start, isRtl)
        rect.setEnd(end, isRtl)

        rect.top = 0
        rect.bottom = 0
    }
}
