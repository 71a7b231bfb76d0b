/*
 * Holds a rel and href pair and parcels it as two consecutive strings, rel before href, the same
 * order in which createFromParcel reads them.
 */
package com.fenretia.common

import android.os.Parcel
import android.os.Parcelable

data class Link(
    val rel: String = "",
    val href: String = ""
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.writeString(rel)
        parcel.writeString(href)
    }

    class Creator : Parcelable.Creator<Link> {
        /**
         * Error reads each Link inline after its count, so reading these out of order would swap
         * the two values.
         */
        override fun createFromParcel(source: Parcel): Link = Link(
            rel = source.readString()!!,
            href = source.readString()!!
        )

        override fun newArray(size: Int): Array<Link?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Link> = Creator()
    }
}
