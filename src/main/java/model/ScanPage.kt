package model

import android.os.Parcel
import android.os.Parcelable

/** One scanned page: the captured image file and, once modified, the edited one. */
class ScanPage(val path: String, val editedPath: String?) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(path)
        dest.writeString(editedPath)
    }

    companion object CREATOR : Parcelable.Creator<ScanPage> {
        override fun createFromParcel(source: Parcel) = ScanPage(source.readString()!!, source.readString())

        override fun newArray(size: Int) = arrayOfNulls<ScanPage>(size)
    }
}
