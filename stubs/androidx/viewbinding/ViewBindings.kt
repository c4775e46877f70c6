// Stand-in for androidx.viewbinding.ViewBindings, which no registry here serves.
package androidx.viewbinding

import android.view.View
import android.view.ViewGroup

object ViewBindings {
    /** Finds the view with the id among the descendants of rootView, or null. */
    @JvmStatic
    fun <T : View> findChildViewById(rootView: View, id: Int): T? {
        if (rootView !is ViewGroup) return null
        for (i in 0 until rootView.childCount) {
            rootView.getChildAt(i).findViewById<T>(id)?.let { return it }
        }
        return null
    }
}
