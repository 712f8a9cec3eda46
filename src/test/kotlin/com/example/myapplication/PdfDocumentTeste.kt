package com.example.myapplication

import android.graphics.pdf.PdfDocument
import androidx.core.content.FileProvider
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Test support: Robolectric has no native PdfDocument, so a document is never opened. This shadow stands in for
 * the native part and writes a minimal PDF with one marker line per finished page.
 */
@Implements(PdfDocument::class)
class PdfDocumentTeste {
    private var paginas = 0

    @Implementation fun nativeCreateDocument(): Long = 1
    @Implementation fun nativeFinishPage(documento: Long) { paginas++ }
    @Implementation fun nativeClose(documento: Long) = Unit
    @Implementation fun nativeWriteTo(documento: Long, saida: OutputStream, bloco: ByteArray) =
        saida.write("%PDF-1.4\n${"% pagina\n".repeat(paginas)}%%EOF\n".toByteArray())

    companion object {
        @JvmStatic @Implementation
        fun nativeStartPage(documento: Long, largura: Int, altura: Int, esquerda: Int, topo: Int, direita: Int, base: Int): Long = 1
    }
}

/**
 * FileProvider keeps its roots in a static cache, while Robolectric gives each test a new external files folder:
 * emptied before a test that shares a file, so the roots are read for that test's folder.
 */
fun limparCacheFileProvider() {
    FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
}
