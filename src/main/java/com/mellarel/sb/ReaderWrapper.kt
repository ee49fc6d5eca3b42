/*
 * Implements Reader as a plain id and name pair that can travel through Android Parcels.
 * writeToParcel writes id then name, and the Parcel constructor reads them back in that same
 * order, raising FatalError if either is missing.
 */
package com.mellarel.sb

import android.os.Parcel
import android.os.Parcelable
import com.mellarel.security.mobileaccess.Reader

class ReaderWrapper(override val id: String, override val name: String) : Reader {
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: throw FatalError("ReaderWrapper parcel missing id"),
        parcel.readString() ?: throw FatalError("ReaderWrapper parcel missing name")
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so that Android's Parcelable mechanism can find it.
     */
    companion object CREATOR : Parcelable.Creator<ReaderWrapper> {
        override fun createFromParcel(parcel: Parcel): ReaderWrapper {
            return ReaderWrapper(parcel)
        }

        override fun newArray(size: Int): Array<ReaderWrapper?> {
            return arrayOfNulls(size)
        }
    }
}
