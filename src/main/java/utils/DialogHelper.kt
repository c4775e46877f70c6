/*
 * Builds and shows an AlertDialog that back or outside taps cannot dismiss. The positive button
 * runs the callback, and the negative button only closes the dialog. A null label leaves that
 * button hidden.
 */
package utils

import android.content.Context
import androidx.appcompat.app.AlertDialog

object DialogHelper {
    fun showAlert(
        context: Context,
        title: String?,
        message: String?,
        positive: String?,
        negative: String?,
        onPositiveClick: () -> Unit = {}
    ) {
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(positive) { _, _ -> onPositiveClick() }
            .setNegativeButton(negative, null)
            .show()
    }
}
