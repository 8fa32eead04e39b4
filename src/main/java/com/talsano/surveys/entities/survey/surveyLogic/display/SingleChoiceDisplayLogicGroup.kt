/*
 * Holds one single-choice condition and the Long values it applies to, mapped from the JSON keys
 * condition and value. In a Parcel it is written as the condition name, a value count, then each
 * Long. Its Parcel constructor reads them back in that same order, so both sides must change
 * together.
 */
package com.talsano.surveys.entities.survey.surveyLogic.display

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json
import com.talsano.surveys.entities.survey.surveyLogic.single.SurveyLogicSingleCondition

data class SingleChoiceDisplayLogicGroup(
    @Json(name = "condition") val condition: SurveyLogicSingleCondition,
    @Json(name = "value") val value: List<Long>
) : Parcelable {

    constructor(parcel: Parcel) : this(
        condition = SurveyLogicSingleCondition.valueOf(parcel.readString()!!),
        value = mutableListOf<Long>().apply {
            // A count of zero gives an empty value list.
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

    /**
     * Returns 0 because no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SingleChoiceDisplayLogicGroup> {
        override fun createFromParcel(parcel: Parcel): SingleChoiceDisplayLogicGroup {
            return SingleChoiceDisplayLogicGroup(parcel)
        }

        override fun newArray(size: Int): Array<SingleChoiceDisplayLogicGroup?> {
            return arrayOfNulls(size)
        }
    }
}
