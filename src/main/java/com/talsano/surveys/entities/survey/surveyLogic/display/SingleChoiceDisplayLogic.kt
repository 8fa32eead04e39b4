/*
 * Holds the display logic for a single-choice point: its point id, its answer type, the operator
 * that joins its groups, and its single-choice condition groups. Moshi decodes these from JSON
 * keys, and the class is also passed through an Android Parcel. Enums are stored by constant name
 * and restored with valueOf, so an unknown name throws on read. The Parcel constructor must read
 * in the order writeToParcel writes: id, answer type, operator, group count, then each group.
 */
package com.talsano.surveys.entities.survey.surveyLogic.display

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json
import com.talsano.surveys.entities.survey.SurveyAnswerType
import com.talsano.surveys.entities.survey.surveyLogic.SurveyLogicOperator

data class SingleChoiceDisplayLogic(
    @Json(name = "point_id") override val pointId: Long,
    @Json(name = "answer_type") override val answerType: SurveyAnswerType,
    @Json(name = "group_operator") override val groupOperator: SurveyLogicOperator,
    @Json(name = "groups") val groups: List<SingleChoiceDisplayLogicGroup>
) : DisplayLogic() {

    constructor(parcel: Parcel) : this(
        pointId = parcel.readLong(),
        answerType = SurveyAnswerType.valueOf(parcel.readString()!!),
        groupOperator = SurveyLogicOperator.valueOf(parcel.readString()!!),
        groups = mutableListOf<SingleChoiceDisplayLogicGroup>().apply {
            val groupSize = parcel.readInt()
            repeat(groupSize) {
                add(SingleChoiceDisplayLogicGroup.createFromParcel(parcel))
            }
        }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(pointId)
        parcel.writeString(answerType.name)
        parcel.writeString(groupOperator.name)
        // The size prefix tells the reader how many nested groups to rebuild; an empty list writes
        // only 0.
        parcel.writeInt(groups.size)
        groups.forEach { it.writeToParcel(parcel, flags) }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SingleChoiceDisplayLogic> {
        override fun createFromParcel(parcel: Parcel): SingleChoiceDisplayLogic {
            return SingleChoiceDisplayLogic(parcel)
        }

        override fun newArray(size: Int): Array<SingleChoiceDisplayLogic?> {
            return arrayOfNulls(size)
        }
    }
}
