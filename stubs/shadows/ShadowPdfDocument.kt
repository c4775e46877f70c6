// Stand-in for the host's PDF writer, which Robolectric lacks: a shadow of PdfDocument's native
// methods that writes a small valid PDF with one empty page per finished page, at its size.
package shadows

import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicLong

/**
 * Records each started page's size, moves it to this shadow's list on finish, and writes a PDF of
 * blank pages at those sizes; the real PdfDocument writes what was drawn on each page.
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val pages = ArrayList<IntArray>()

    @Implementation
    protected fun nativeCreateDocument(): Long = nextDocument.incrementAndGet()

    @Implementation
    protected fun nativeFinishPage(document: Long) {
        pages.add(synchronized(startedPages) { startedPages.remove(document)!! })
    }

    @Implementation
    protected fun nativeWriteTo(document: Long, out: OutputStream, chunk: ByteArray) {
        val pdf = StringBuilder("%PDF-1.4\n")
        val kids = pages.indices.joinToString(" ") { "${it + 3} 0 R" }
        val objects = listOf("<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[$kids]/Count ${pages.size}>>") +
            pages.map { "<</Type/Page/Parent 2 0 R/MediaBox[0 0 ${it[0]} ${it[1]}]>>" }
        val offsets = objects.mapIndexed { i, body ->
            pdf.length.also { pdf.append("${i + 1} 0 obj\n$body\nendobj\n") }
        }
        val xref = pdf.length
        pdf.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { pdf.append(String.format("%010d 00000 n \n", it)) }
        pdf.append("trailer\n<</Size ${objects.size + 1}/Root 1 0 R>>\nstartxref\n$xref\n%%EOF\n")
        out.write(pdf.toString().toByteArray(Charsets.US_ASCII))
    }

    companion object {
        private val nextDocument = AtomicLong()
        private val startedPages = HashMap<Long, IntArray>()

        @JvmStatic
        @Implementation
        protected fun nativeStartPage(document: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int): Long {
            synchronized(startedPages) { startedPages[document] = intArrayOf(width, height) }
            return Canvas().nativeCanvasWrapper
        }
    }
}
