// Stand-in for the ad network's banner, which no registry here serves: a plain placeholder.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView

class AdView(context: Context) : TextView(context) {
    init {
        text = "Ad"
        gravity = Gravity.CENTER
        setTextColor(Color.BLACK)
        setBackgroundColor(Color.LTGRAY)
        minHeight = (50 * resources.displayMetrics.density).toInt()
    }
}
