/*
 * Holds one field name with its error text and parcels them as two strings, field first, then
 * error. Error writes these records inline, so this order fixes the parcel layout that Error reads
 * back.
 */
package com.fenretia.common

import android.os.Parcel
import android.os.Parcelable

data class FieldError(
    val field: String = "",
    val error: String = ""
) : Parcelable {

    override fun describeContents() = 0
    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.writeString(field)
        parcel.writeString(error)
    }

    class Creator : Parcelable.Creator<FieldError> {
        /**
         * A null string read here makes !! throw rather than using the empty default.
         */
        override fun createFromParcel(source: Parcel): FieldError = FieldError(
            field = source.readString()!!,
            error = source.readString()!!
        )

        override fun newArray(size: Int): Array<FieldError?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FieldError> = Creator()
    }
}
