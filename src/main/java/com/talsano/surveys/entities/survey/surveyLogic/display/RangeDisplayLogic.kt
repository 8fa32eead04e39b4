/*
 * Holds the display logic for a range-type point: its point id, its answer type, an operator that
 * joins its groups, and a list of range condition groups. Moshi reads these from snake_case JSON
 * keys, and the class also travels through an Android Parcel. writeToParcel and the Parcel
 * constructor must keep the same field order, because Parcel data has no field names. Each group
 * is written and read by RangeDisplayLogicGroup's own parcel code.
 */
package com.talsano.surveys.entities.survey.surveyLogic.display

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json
import com.talsano.surveys.entities.survey.SurveyAnswerType
import com.talsano.surveys.entities.survey.surveyLogic.SurveyLogicOperator

data class RangeDisplayLogic(
    @Json(name = "point_id") override val pointId: Long,
    @Json(name = "answer_type") override val answerType: SurveyAnswerType,
    @Json(name = "group_operator") override val groupOperator: SurveyLogicOperator,
    @Json(name = "groups") val groups: List<RangeDisplayLogicGroup>
) : DisplayLogic() {

    constructor(parcel: Parcel) : this(
        pointId = parcel.readLong(),
        answerType = SurveyAnswerType.valueOf(parcel.readString()!!),
        groupOperator = SurveyLogicOperator.valueOf(parcel.readString()!!),
        groups = mutableListOf<RangeDisplayLogicGroup>().apply {
            // Reads the group count that writeToParcel puts first, then rebuilds that many groups
            // in turn; a count of zero gives an empty list.
            val groupSize = parcel.readInt()
            repeat(groupSize) {
                add(RangeDisplayLogicGroup.createFromParcel(parcel))
            }
        },
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(pointId)
        parcel.writeString(answerType.name)
        parcel.writeString(groupOperator.name)
        parcel.writeInt(groups.size)
        groups.forEach { it.writeToParcel(parcel, flags) }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RangeDisplayLogic> {
        override fun createFromParcel(parcel: Parcel): RangeDisplayLogic {
            return RangeDisplayLogic(parcel)
        }

        override fun newArray(size: Int): Array<RangeDisplayLogic?> {
            return arrayOfNulls(size)
        }
    }
}
