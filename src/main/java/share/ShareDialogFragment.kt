/*
 * The host activity must implement Listener, because each option button casts the activity and
 * passes it the chosen type and target before closing. The page count comes from the "countPage"
 * argument, so showing the dialog without arguments throws.
 */
package share

import android.content.Intent
import android.content.pm.ResolveInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import solmenia.app.scannerpdf.R

/** Lets the user pick PDF or JPEG, then "save to device" or an app that takes that type. */
class ShareDialogFragment : DialogFragment() {
    interface Listener {
        fun onShareOptionSelected(type: String, info: ResolveInfo?)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_share, container, false)
        view.findViewById<TextView>(R.id.textview_count).text =
            getString(R.string.share_pages, requireArguments().getInt("countPage"))
        val options = view.findViewById<LinearLayout>(R.id.layout_options)
        view.findViewById<View>(R.id.btn_pdf).setOnClickListener { showOptions(options, "application/pdf") }
        view.findViewById<View>(R.id.btn_jpeg).setOnClickListener { showOptions(options, "image/jpeg") }
        return view
    }

    /**
     * Each tap on a type rebuilds the list of options. It starts with one button for saving to the
     * device, followed by one button for each activity that accepts ACTION_SEND of that type.
     */
    private fun showOptions(options: LinearLayout, type: String) {
        val packageManager = requireContext().packageManager
        val apps = packageManager.queryIntentActivities(Intent(Intent.ACTION_SEND).setType(type), 0)
        options.removeAllViews()
        // Putting null first makes the save button child 0, so app buttons start at child 1. The
        // tests tap the options by these positions.
        for (info in listOf(null) + apps) {
            val button = Button(requireContext())
            button.text = info?.loadLabel(packageManager) ?: getString(R.string.save_to_device)
            button.setOnClickListener {
                (requireActivity() as Listener).onShareOptionSelected(type, info)
                dismiss()
            }
            options.addView(button)
        }
    }
}
