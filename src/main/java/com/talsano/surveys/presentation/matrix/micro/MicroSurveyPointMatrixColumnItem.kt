/*
 * Describes one selectable column of a matrix row, with a mutable comment that defaults to an
 * empty string. Equality and hashing use id, name and comment. Parceling writes these three in
 * that order, and Creator reads them back in the same order.
 */
package com.talsano.surveys.presentation.matrix.micro

import android.os.Parcel
import android.os.Parcelable

internal class MicroSurveyPointMatrixColumnItem(
    val id: Long,
    val name: String,
    var comment: String = ""
) : Parcelable {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MicroSurveyPointMatrixColumnItem

        if (id != other.id) return false
        if (name != other.name) return false
        if (comment != other.comment) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + comment.hashCode()
        return result
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(name)
        parcel.writeString(comment)
    }

    class Creator : Parcelable.Creator<MicroSurveyPointMatrixColumnItem> {
        override fun createFromParcel(parcel: Parcel): MicroSurveyPointMatrixColumnItem {
            // Kotlin evaluates arguments left to right, so the reads follow the write order id,
            // name, comment; the !! relies on both strings having been written non-null.
            return MicroSurveyPointMatrixColumnItem(parcel.readLong(), parcel.readString()!!, parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<MicroSurveyPointMatrixColumnItem?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MicroSurveyPointMatrixColumnItem> = Creator()
    }
}
