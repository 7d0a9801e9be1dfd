// Stand-in for the PDF viewer library's PDFView (com.github.barteksc.pdfviewer), which no registry
// here serves. A renderer, so a plain stand-in: it keeps the document it is given and draws nothing.
package com.github.barteksc.pdfviewer

import android.content.Context
import android.util.AttributeSet
import android.view.View

class PDFView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    // The bytes of the document last loaded, or null before any load.
    var documentBytes: ByteArray? = null
        private set

    fun fromBytes(bytes: ByteArray): Configurator = Configurator(bytes)

    inner class Configurator(private val bytes: ByteArray) {
        fun load() {
            documentBytes = bytes
            invalidate()
        }
    }
}
