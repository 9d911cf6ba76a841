package dev.ellenor.app

import android.view.View
import android.widget.LinearLayout
import dev.ellenor.app.ui.Page

// Limite à [maxW] la largeur des pages qui ne sont pas en plein écran.
class PageColumnLayout(activity: MainActivity, private val page: Page, private val maxW: Int) :
    LinearLayout(activity) {
    override fun onMeasure(w: Int, h: Int) {
        // Only narrows when the offered width exceeds maxW. EXACTLY then forces the width to maxW
        // even if the parent offered AT_MOST.
        val capped = if (!page.fullScreen && View.MeasureSpec.getSize(w) > maxW)
            View.MeasureSpec.makeMeasureSpec(maxW, View.MeasureSpec.EXACTLY) else w
        super.onMeasure(capped, h)
    }
}
