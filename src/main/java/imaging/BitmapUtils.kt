/*
 * Turns a decoded bitmap upright from the orientation in its file's EXIF data. Any value other
 * than the three plain rotations, mirrored ones included, returns the input bitmap as it is.
 */
package imaging

import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.File

object BitmapUtils {
    /** Turns the bitmap decoded from file upright, following the file's EXIF orientation. */
    fun processBitmap(file: File, bitmap: Bitmap): Bitmap {
        val orientation = file.inputStream().use { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0) }
        val degrees = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> return bitmap
        }
        val matrix = Matrix()
        matrix.postRotate(degrees)
        // A 90 or 270 degree turn swaps the sides, so a 60 by 40 bitmap comes back 40 by 60.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
