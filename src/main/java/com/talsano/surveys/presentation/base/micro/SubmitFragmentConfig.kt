/*
 * Bundles a survey point, its messages and navigation and layout flags into a Parcelable value
 * whose fields are written and read by hand, one by one.
 */
package com.talsano.surveys.presentation.base.micro

import android.os.Parcel
import android.os.Parcelable
import com.talsano.surveys.entities.survey.SurveyMessages
import com.talsano.surveys.entities.survey.questions.SurveyPoint

data class SubmitFragmentConfig(
    val surveyPoint: SurveyPoint,
    val hasNavigationButtons: Boolean,
    val surveyMessages: SurveyMessages,
    val forceCenterLayout: Boolean,
    val wasPointSeenBefore: Boolean,
    val isFirstSurveyPoint: Boolean
) : Parcelable {

    /**
     * True only on the first point when it has not been seen before, so going back to the first
     * point gives false.
     */
    val isFirstPointForFirstTime get() = isFirstSurveyPoint && !wasPointSeenBefore

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(surveyPoint, flags)
        // Booleans are stored as the ints 1 or 0; createFromParcel must read the fields in exactly
        // this order.
        dest.writeInt(if (hasNavigationButtons) 1 else 0)
        dest.writeParcelable(surveyMessages, flags)
        dest.writeInt(if (forceCenterLayout) 1 else 0)
        dest.writeInt(if (wasPointSeenBefore) 1 else 0)
        dest.writeInt(if (isFirstSurveyPoint) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<SubmitFragmentConfig> {
        override fun createFromParcel(parcel: Parcel): SubmitFragmentConfig {
            // The class's own loader is used to instantiate the nested Parcelable types when
            // reading.
            val classLoader: ClassLoader = SubmitFragmentConfig::class.java.classLoader
            // Reads in the same order as writeToParcel; readInt() != 0 turns each stored int back
            // into a Boolean, and the !! assertions throw if a parcelable field comes back null.
            return SubmitFragmentConfig(
                parcel.readParcelable(classLoader)!!,
                parcel.readInt() != 0,
                parcel.readParcelable(classLoader)!!,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<SubmitFragmentConfig?> {
            return arrayOfNulls(size)
        }
    }
}
