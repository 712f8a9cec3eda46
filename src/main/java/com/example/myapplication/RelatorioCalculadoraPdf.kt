/*
 * Lays text out on A4 PdfDocument pages and writes them to the given stream. Each page starts with
 * a bold header from novaPagina and ends with a page-number footer from finalizarPagina. Both
 * nested functions share pdf and pageNumber, so the number must be increased after one page is
 * finished and before the next is started. Long lines wrap at the last space that fits within the
 * margins.
 */
package com.example.myapplication

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import java.io.IOException
import java.io.OutputStream

object RelatorioCalculadoraPdf {

    @Throws(IOException::class)
    fun escrever(texto: String, destino: OutputStream) {
        val pageWidth = 595
        val pageHeight = 842
        val marginX = 40f
        val marginTop = 70f
        // Once y exceeds 785, the next piece of text starts a new page.
        val marginBottom = 785f
        // This gives 515 points: the page width less a 40-point margin on each side.
        val maxLineWidth = pageWidth - 80f

        val pdf = PdfDocument()
        var pageNumber = 1

        val bodyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(33, 33, 33)
            textSize = 11f
        }
        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(141, 50, 29)
            textSize = 15f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val footerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.DKGRAY
            textSize = 9f
        }

        fun novaPagina(): PdfDocument.Page {
            val info = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create()
            val page = pdf.startPage(info)
            page.canvas.drawText("HORMET | Calculadoras em saúde", marginX, 40f, titlePaint)
            return page
        }

        var page = novaPagina()
        var y = marginTop

        fun finalizarPagina(p: PdfDocument.Page) {
            p.canvas.drawText("Hormet • Página $pageNumber", marginX, pageHeight - 25f, footerPaint)
            pdf.finishPage(p)
        }

        try {
            val linhas = texto.split('\n')
            for (linha in linhas) {
                val resto = linha.trim()
                // Blank lines only move y down by 10 and never start a page themselves.
                if (resto.isEmpty()) {
                    y += 10f
                    continue
                }
                var restante = resto
                while (restante.isNotEmpty()) {
                    if (y > marginBottom) {
                        finalizarPagina(page)
                        pageNumber++
                        page = novaPagina()
                        y = marginTop
                    }
                    var numChars = bodyPaint.breakText(restante, true, maxLineWidth, null)
                    // Forcing at least one character keeps the loop moving when nothing fits.
                    if (numChars <= 0) numChars = 1
                    var quebra = restante.substring(0, numChars)
                    if (numChars < restante.length) {
                        // Steps back to the last space unless it is at index 0: if "abc def" fits
                        // only as "abc d", the code draws "abc" and the rest becomes "def". A word
                        // wider than the line is cut at the width.
                        val ultimoEspaco = quebra.lastIndexOf(' ')
                        if (ultimoEspaco > 0) {
                            numChars = ultimoEspaco
                            quebra = restante.substring(0, numChars)
                        }
                    }
                    page.canvas.drawText(quebra, marginX, y, bodyPaint)
                    y += 16f
                    restante = restante.substring(quebra.length).trimStart()
                }
            }
            finalizarPagina(page)
            pdf.writeTo(destino)
        } finally {
            pdf.close()
        }
    }
}
