/*
 * Carries an optional SurveyPointImage through a Parcel. writeToParcel writes a presence flag and
 * then the image's own data, and Creator reads them back in the same order.
 */
package com.talsano.surveys.presentation.widget

import android.os.Parcel
import android.os.Parcelable
import com.talsano.surveys.entities.survey.questions.SurveyPointImage

internal data class SurveyPointImageBindingData(val surveyPointImage: SurveyPointImage?) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.let { dest ->
            // A leading 0/1 flag marks whether an image follows
            val image = surveyPointImage
            if (image == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                image.writeToParcel(dest, flags)
            }
        }
    }

    class Creator : Parcelable.Creator<SurveyPointImageBindingData> {
        override fun createFromParcel(parcel: Parcel): SurveyPointImageBindingData {
            // The flag must be read before the image creator runs, because the flag comes first in
            // the stream. Any nonzero value counts as present, which matches the 1 written above.
            val image = if (parcel.readInt() == 0) null else SurveyPointImage.CREATOR.createFromParcel(parcel)
            return SurveyPointImageBindingData(image)
        }

        override fun newArray(size: Int): Array<SurveyPointImageBindingData?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SurveyPointImageBindingData> = Creator()
    }
}
