/*
 * Holds one matrix row for the micro survey UI: its columns, whether it offers a comment, the
 * chosen column id and whether it is expanded. The last two are mutable and are changed in place
 * by the adapter. Equality and hashing cover every field, including that mutable state, so equals
 * results and the hash change when a selection or expansion changes. Parceling writes the fields
 * in a fixed order, and Creator reads them back in the same order.
 */
package com.talsano.surveys.presentation.matrix.micro

import android.os.Parcel
import android.os.Parcelable

internal class MicroSurveyPointMatrixAnswerItem(
    val id: Long,
    val title: String,
    val columns: List<MicroSurveyPointMatrixColumnItem>,
    val isCommentAvailable: Boolean,
    val commentLabel: String,
    val commentHint: String,
    var selectedColumnId: Long? = null,
    var isExpanded: Boolean = false,
) : Parcelable {

    /**
     * Recomputed on every read from selectedColumnId; it is null when nothing is chosen or when
     * the id matches no column.
     */
    val selectedColumn: MicroSurveyPointMatrixColumnItem?
        get() = columns.firstOrNull {
            selectedColumnId != null && it.id == selectedColumnId
        }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MicroSurveyPointMatrixAnswerItem

        if (id != other.id) return false
        if (title != other.title) return false
        if (columns != other.columns) return false
        if (isCommentAvailable != other.isCommentAvailable) return false
        if (commentLabel != other.commentLabel) return false
        if (commentHint != other.commentHint) return false
        if (selectedColumnId != other.selectedColumnId) return false
        if (isExpanded != other.isExpanded) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + columns.hashCode()
        result = 31 * result + isCommentAvailable.hashCode()
        result = 31 * result + commentLabel.hashCode()
        result = 31 * result + commentHint.hashCode()
        result = 31 * result + (selectedColumnId?.hashCode() ?: 0)
        result = 31 * result + isExpanded.hashCode()
        return result
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(title)
        // The column count is written first so the reader knows how many column records follow.
        parcel.writeInt(columns.size)
        columns.forEach {
            it.writeToParcel(parcel, flags)
        }
        parcel.writeInt(if (isCommentAvailable) 1 else 0)
        parcel.writeString(commentLabel)
        parcel.writeString(commentHint)
        // A 0/1 flag is written before the value so null can be told apart from any long; null
        // writes only the flag.
        selectedColumnId.let {
            if (it == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeLong(it)
            }
        }
        parcel.writeInt(if (isExpanded) 1 else 0)
    }

    class Creator : Parcelable.Creator<MicroSurveyPointMatrixAnswerItem> {
        override fun createFromParcel(parcel: Parcel): MicroSurveyPointMatrixAnswerItem {
            val id = parcel.readLong()
            // The !! expects a non-null string here, which the writer provides because title,
            // commentLabel and commentHint are non-null.
            val title = parcel.readString()!!
            val columnsSize = parcel.readInt()
            val columns = mutableListOf<MicroSurveyPointMatrixColumnItem>()
            repeat(columnsSize) {
                // Each column is read with the column class's CREATOR, matching the per-column
                // writeToParcel calls in the writer.
                columns.add(MicroSurveyPointMatrixColumnItem.CREATOR.createFromParcel(parcel))
            }
            val isCommentAvailable = parcel.readInt() != 0
            val commentLabel = parcel.readString()!!
            val commentHint = parcel.readString()!!
            val hasSelectedColumnId = parcel.readInt() != 0
            // The long is read only when the flag is set, mirroring the writer.
            val selectedColumnId = if (hasSelectedColumnId) parcel.readLong() else null
            val isExpanded = parcel.readInt() != 0
            return MicroSurveyPointMatrixAnswerItem(
                id, title, columns, isCommentAvailable, commentLabel, commentHint, selectedColumnId, isExpanded
            )
        }

        override fun newArray(size: Int): Array<MicroSurveyPointMatrixAnswerItem?> =
            arrayOfNulls(size)
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which is where Android's Parcelable
         * mechanism looks it up.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<MicroSurveyPointMatrixAnswerItem> = Creator()
    }
}
