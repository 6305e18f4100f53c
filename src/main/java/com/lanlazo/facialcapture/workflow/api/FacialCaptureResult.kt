/*
 * Carries a captured face image, its result code and its warning strings through a Parcel.
 * writeToParcel writes the three fields and Creator reads them back in the same order to rebuild
 * the object.
 */
package com.lanlazo.facialcapture.workflow.api

import android.os.Parcel
import android.os.Parcelable

data class FacialCaptureResult(val image: ByteArray, val resultCode: String, val warnings: List<String>) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order here (bytes, string, string list) must match the read order in
     * createFromParcel, or the fields are read back wrong.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByteArray(image)
        parcel.writeString(resultCode)
        parcel.writeStringList(warnings)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FacialCaptureResult> = FacialCaptureResult.Creator()
    }

    class Creator : Parcelable.Creator<FacialCaptureResult> {
        override fun createFromParcel(source: Parcel): FacialCaptureResult {
            // Each !! throws NullPointerException if the parcel held null at that slot.
            return FacialCaptureResult(
                    image = source.createByteArray()!!,
                    resultCode = source.readString()!!,
                    warnings = source.createStringArrayList()!!)
        }

        override fun newArray(size: Int): Array<FacialCaptureResult?> {
            return arrayOfNulls(size)
        }
    }
}
