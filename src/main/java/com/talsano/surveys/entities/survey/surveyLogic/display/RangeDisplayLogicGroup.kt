/*
 * Holds one range condition and its list of Long values, mapped from the JSON keys condition and
 * value. In a Parcel it is stored as the condition's enum name, then a count, then each value.
 */
package com.talsano.surveys.entities.survey.surveyLogic.display

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json
import com.talsano.surveys.entities.survey.surveyLogic.range.SurveyLogicRangeCondition

data class RangeDisplayLogicGroup(
    @Json(name = "condition") val condition: SurveyLogicRangeCondition,
    @Json(name = "value") val value: List<Long>
) : Parcelable {

    constructor(parcel: Parcel) : this(
        condition = SurveyLogicRangeCondition.valueOf(parcel.readString()!!),
        value = mutableListOf<Long>().apply {
            // For example, the values [3, 7] arrive as a count of 2 followed by 3 and 7; the count
            // must come before the values, or the reads would get out of line.
            val groupSize = parcel.readInt()
            repeat(groupSize) {
                add(parcel.readLong())
            }
        }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(condition.name)
        parcel.writeInt(value.size)
        value.forEach { parcel.writeLong(it) }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RangeDisplayLogicGroup> {
        override fun createFromParcel(parcel: Parcel): RangeDisplayLogicGroup {
            return RangeDisplayLogicGroup(parcel)
        }

        override fun newArray(size: Int): Array<RangeDisplayLogicGroup?> {
            return arrayOfNulls(size)
        }
    }
}
