// Stand-in for the host's PDF renderer: Robolectric, the app's host here, has no native PdfDocument, so every
// document would stay closed. This shadow (registered in src/test/resources/robolectric.properties) stands in
// for the native part and writes a minimal PDF with one marker line per finished page.
package com.example.standin

import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfDocument::class)
class PdfDocumentStandIn {
    private var paginas = 0

    @Implementation fun nativeCreateDocument(): Long = 1
    @Implementation fun nativeFinishPage(documento: Long) { paginas++ }
    @Implementation fun nativeClose(documento: Long) = Unit
    @Implementation fun nativeWriteTo(documento: Long, saida: OutputStream, bloco: ByteArray) =
        saida.write("%PDF-1.4\n${"% pagina\n".repeat(paginas)}%%EOF\n".toByteArray())

    companion object {
        // Each page gets its own canvas handle from the host's canvas registry, which the page's finish
        // releases again, so a document can have more than one page.
        @JvmStatic @Implementation
        fun nativeStartPage(documento: Long, largura: Int, altura: Int, esquerda: Int, topo: Int, direita: Int, base: Int): Long =
            ReflectionHelpers.callStaticMethod(Canvas::class.java, "nInitRaster", ClassParameter.from(Long::class.javaPrimitiveType, 0L))
    }
}
