/*
 * Describes a downloadable file and its button label so it can be written to and rebuilt from a
 * Parcel.
 */
package com.zalrevio.mobileplatform.file.entity

import android.os.Parcel
import android.os.Parcelable

class FileInfo(var fileUrl: String,
               var fileName: String,
               var fileExtension: String,
               var fileSize: Long,
               var downloadBtnName: String): Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order here must match the read order in createFromParcel, since Parcel fields
     * carry no names; any mismatch shifts every value.
     */
    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.writeString(fileUrl)
        parcel.writeString(fileName)
        parcel.writeString(fileExtension)
        parcel.writeLong(fileSize)
        parcel.writeString(downloadBtnName)
    }

    companion object CREATOR : Parcelable.Creator<FileInfo> {
        override fun createFromParcel(parcel: Parcel): FileInfo {
            // Each readString is asserted non-null, so a parcel holding a null string throws here.
            return FileInfo(parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readLong(),
                    parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<FileInfo?> {
            return arrayOfNulls(size)
        }
    }

}
