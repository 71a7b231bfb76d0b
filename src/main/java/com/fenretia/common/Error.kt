/*
 * Carries an API error (code, message, details, per-field errors and links) and flattens it into
 * an Android Parcel and back. Nested FieldError and Link lists are written as a count followed by
 * each element's own fields, so createFromParcel must read values in exactly the order
 * writeToParcel wrote them.
 */
package com.fenretia.common

import android.os.Parcel
import android.os.Parcelable

data class Error(
    val code: String = "",
    val message: String = "",
    val details: List<String> = listOf(),
    val fieldErrors: List<FieldError> = listOf(),
    val links: List<Link> = listOf()
) : Parcelable {

    override fun describeContents() = 0
    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.writeString(code)
        parcel.writeString(message)
        parcel.writeStringList(details)
        // The size prefix tells the reader how many FieldError records follow; an empty list
        // writes 0 and reads back as an empty list.
        parcel.writeInt(fieldErrors.size)
        fieldErrors.forEach {
            it.writeToParcel(parcel, 0)
        }
        parcel.writeInt(links.size)
        links.forEach {
            it.writeToParcel(parcel, 0)
        }
    }

    class Creator : Parcelable.Creator<Error> {
        /**
         * A null string in the parcel makes !! throw instead of falling back to the empty-string
         * default.
         */
        override fun createFromParcel(source: Parcel): Error = Error(
            code = source.readString()!!,
            message = source.readString()!!,
            details = source.createStringArrayList()!!,
            fieldErrors = ArrayList<FieldError>().apply {
                val tmpField = FieldError.CREATOR
                repeat(source.readInt()) {
                    add(tmpField.createFromParcel(source))
                }
            },
            links = ArrayList<Link>().apply {
                val tmpLink = Link.CREATOR
                repeat(source.readInt()) {
                    add(tmpLink.createFromParcel(source))
                }
            }
        )

        override fun newArray(size: Int): Array<Error?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Error> = Creator()
    }
}
