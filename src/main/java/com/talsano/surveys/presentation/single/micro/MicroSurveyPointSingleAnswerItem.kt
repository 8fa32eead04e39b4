/*
 * Holds the state of one answer option in a micro single-choice list: its fixed title and comment
 * settings, plus the mutable comment text and selection flag. Items compare by value across all
 * eight fields. They can be written to and rebuilt from a Parcel, so they can be saved and
 * restored through Android's Parcelable machinery.
 */
package com.talsano.surveys.presentation.single.micro

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.talsano.surveys.R

internal class MicroSurveyPointSingleAnswerItem(
    val id: Long,
    val title: String,
    val isCommentAvailable: Boolean,
    val isCommentMandatory: Boolean,
    val commentLabel: String,
    val commentHint: String,
    var comment: String,
    var isSelected: Boolean,
) : Parcelable {
    /**
     * Returns an accessibility hint only when the option is selected and its comment is available
     * and mandatory, but it has no visible label. For example, with all three flags true and a
     * blank label, this gives the required-comment string with the title filled in. Any false flag
     * or a non-blank label gives null.
     */
    fun getContentDescription(context: Context): String? {
        return if (isSelected && isCommentAvailable && isCommentMandatory && commentLabel.isBlank()) {
            context.getString(R.string.talsano_micro_comment_required_content_description, title)
        } else {
            null
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MicroSurveyPointSingleAnswerItem

        if (id != other.id) return false
        if (isCommentAvailable != other.isCommentAvailable) return false
        if (isCommentMandatory != other.isCommentMandatory) return false
        if (isSelected != other.isSelected) return false
        if (title != other.title) return false
        if (commentLabel != other.commentLabel) return false
        if (commentHint != other.commentHint) return false
        if (comment != other.comment) return false

        return true
    }

    /**
     * Uses the same fields as equals, so equal items hash alike. Because comment and isSelected
     * are mutable, changing them changes the hash.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + isCommentAvailable.hashCode()
        result = 31 * result + isCommentMandatory.hashCode()
        result = 31 * result + isSelected.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + commentLabel.hashCode()
        result = 31 * result + commentHint.hashCode()
        result = 31 * result + comment.hashCode()
        return result
    }

    override fun describeContents(): Int = 0

    /**
     * The write order must match createFromParcel's read order exactly. Booleans are stored as
     * ints, 1 or 0.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeLong(id)
            writeString(title)
            writeInt(if (isCommentAvailable) 1 else 0)
            writeInt(if (isCommentMandatory) 1 else 0)
            writeString(commentLabel)
            writeString(commentHint)
            writeString(comment)
            writeInt(if (isSelected) 1 else 0)
        }
    }

    companion object CREATOR : Parcelable.Creator<MicroSurveyPointSingleAnswerItem> {
        /**
         * Any non-zero int reads back as true. The !! relies on every string having been written
         * non-null, which writeToParcel's non-null fields provide.
         */
        override fun createFromParcel(parcel: Parcel): MicroSurveyPointSingleAnswerItem {
            return MicroSurveyPointSingleAnswerItem(
                id = parcel.readLong(),
                title = parcel.readString()!!,
                isCommentAvailable = parcel.readInt() != 0,
                isCommentMandatory = parcel.readInt() != 0,
                commentLabel = parcel.readString()!!,
                commentHint = parcel.readString()!!,
                comment = parcel.readString()!!,
                isSelected = parcel.readInt() != 0,
            )
        }

        override fun newArray(size: Int): Array<MicroSurveyPointSingleAnswerItem?> = arrayOfNulls(size)
    }
}
