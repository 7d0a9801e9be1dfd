/*
 * Fetches a PDF from the "pdfUrl" argument and shows it in a PDFView, and adds a Share menu
 * action. The system calls the menu methods only because onCreate enables the options menu. The
 * Share item leads to share(), which builds a send intent with "pdfTitle" as subject and the URL
 * in the body. Both arguments are required; a missing one throws at the !! that reads it.
 */
package com.sydaria.android.cgsgomobile.tabs.home.dme

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.sydaria.android.cgsgomobile.R
import com.sydaria.android.cgsgomobile.api.FetchURLContentHelper
import com.sydaria.android.cgsgomobile.tabs.BaseFragment
import com.github.barteksc.pdfviewer.PDFView

class DMEPhysicianLetterViewerFragment : BaseFragment(){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This tells the system that the fragment wants to respond to menu events
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Inflate the menu in the menu layout
        inflater.inflate(R.menu.fragment_physician_letter_viewer, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_share -> {
                share()

                // Returning true marks the Share item as handled. Any other item is passed on to
                // the superclass.
                true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Inflate the layout file
        return inflater.inflate(R.layout.fragment_physician_letter_viewer, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val pdfUrl = arguments?.getString("pdfUrl")

        // Loads the PDF
        FetchURLContentHelper.fetch(requireActivity(), pdfUrl!!) { data: ByteArray ->
            // Load bytes array into PDFView
            view.findViewById<PDFView>(R.id.pdf_view).fromBytes(data).load()
        }

    }

    private fun share(){
        val pdfTitle = arguments?.getString("pdfTitle")!!
        val pdfUrl = arguments?.getString("pdfUrl")!!
        val message = String.format("Please see the following PDF, courtesy of CGS: %s", pdfUrl)

        // The mailto URI has an empty address, so no recipient is filled in.
        val intent = Intent(
                Intent.ACTION_SEND,
                Uri.fromParts(
                        "mailto",
                        "",
                        null
                )
        )
        intent.type = "text/rfc822"
        intent.putExtra(Intent.EXTRA_SUBJECT, pdfTitle)
        // EXTRA_TEXT gets the message converted from HTML to styled text, and EXTRA_HTML_TEXT gets
        // the raw string. The message has no markup, so both carry the same words.
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message))
        intent.putExtra(Intent.EXTRA_HTML_TEXT, message)

        try {
            // The chooser lets the user pick the app that sends. If starting it fails, the error
            // is only logged and the user sees nothing.
            startActivity(Intent.createChooser(intent, "Share..."))
        } catch (ex: Exception) {
            Log.e("CGS", "There are no email clients installed!", ex)
        }
    }

    override fun firebaseScreenName(): String {
        return "Physician Letter Viewer"
    }

}
