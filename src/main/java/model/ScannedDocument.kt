/*
 * A named list of scanned pages that travels in an Intent as a Parcelable. The name and pages are
 * read back in the order they were written. A null name or page list on reading throws.
 */
package model

import android.os.Parcel
import android.os.Parcelable

class ScannedDocument(val name: String, val pages: List<ScanPage>) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeTypedList(pages)
    }

    companion object CREATOR : Parcelable.Creator<ScannedDocument> {
        override fun createFromParcel(source: Parcel) =
            ScannedDocument(source.readString()!!, source.createTypedArrayList(ScanPage)!!)

        override fun newArray(size: Int) = arrayOfNulls<ScannedDocument>(size)
    }
}
