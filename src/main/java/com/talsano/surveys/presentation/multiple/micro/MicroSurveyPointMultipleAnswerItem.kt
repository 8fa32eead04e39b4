/*
 * Holds one answer choice with its comment settings, plus the user's comment and selection, which
 * can change. Equality and hashing use all seven fields, and the item can be written to and read
 * from a Parcel in a fixed field order.
 */
package com.talsano.surveys.presentation.multiple.micro

import android.os.Parcel
import android.os.Parcelable

class MicroSurveyPointMultipleAnswerItem(
    val id: Long,
    val title: String,
    val isCommentAvailable: Boolean,
    val commentLabel: String,
    val commentHint: String,
    var comment: String,
    var isSelected: Boolean
) : Parcelable {
    /**
     * Comment and isSelected are part of equality, so editing either one makes the item unequal to
     * an earlier copy and changes its hash code.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing the runtime classes means an instance of a subclass never equals a base
        // instance.
        if (javaClass != other?.javaClass) return false

        other as MicroSurveyPointMultipleAnswerItem

        if (id != other.id) return false
        if (title != other.title) return false
        if (isCommentAvailable != other.isCommentAvailable) return false
        if (commentLabel != other.commentLabel) return false
        if (commentHint != other.commentHint) return false
        if (comment != other.comment) return false
        if (isSelected != other.isSelected) return false

        return true
    }

    override fun hashCode(): Int {
        // Standard 31-multiplier fold over the same seven fields that equals compares, which keeps
        // equal items' hashes equal.
        var result = id.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + isCommentAvailable.hashCode()
        result = 31 * result + commentLabel.hashCode()
        result = 31 * result + commentHint.hashCode()
        result = 31 * result + comment.hashCode()
        result = 31 * result + isSelected.hashCode()
        return result
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The fields are written in declaration order, with booleans stored as 1 or 0.
     * createFromParcel must read them back in exactly this order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeLong(id)
            writeString(title)
            writeInt(if(isCommentAvailable) 1 else 0)
            writeString(commentLabel)
            writeString(commentHint)
            writeString(comment)
            writeInt(if(isSelected) 1 else 0)
        }
    }

    companion object {
        /**
         * Exposes CREATOR as a static Java field, which is where Android's Parcelable machinery
         * looks for it.
         */
        @JvmField
        val CREATOR = object: Parcelable.Creator<MicroSurveyPointMultipleAnswerItem> {
            override fun createFromParcel(parcel: Parcel): MicroSurveyPointMultipleAnswerItem {
                return with(parcel) {
                    MicroSurveyPointMultipleAnswerItem(
                        id = readLong(),
                        title = readString()!!,
                        isCommentAvailable = readInt() != 0,
                        commentLabel = readString()!!,
                        commentHint = readString()!!,
                        comment = readString()!!,
                        isSelected = readInt() != 0
                    )
                }
            }

            override fun newArray(size: Int): Array<MicroSurveyPointMultipleAnswerItem?> {
                // Returns an array of the requested size with every slot null.
                return arrayOfNulls(size)
            }

        }

    }
}
