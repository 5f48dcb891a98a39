/*
 * Shows a PDF stored at a file path passed in the fragment's arguments. newInstance puts the path
 * in the arguments bundle, onCreateView inflates the topic_briefing layout, and onViewCreated
 * loads the file into that view. It shows a toast when the file is absent or cannot be opened.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.github.barteksc.pdfviewer.PDFView
import com.galnotro.maa.R
import com.galnotro.maa.common.Utils
import java.io.File

class DocumentDetailFragment : Fragment() {

    companion object {
        private val CLASS: String = TopicBriefingFragment::class.java.name
        private val ARG_FILE_PATH: String = "$CLASS.filePath"

        fun newInstance(filePath: String?): DocumentDetailFragment {
            val args = Bundle().apply {
                putString(ARG_FILE_PATH, filePath)
            }
            val fragment = DocumentDetailFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.topic_briefing, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The layout's root view must itself be a PDFView, because this cast is done outside the
        // try block.
        val pdfView: PDFView = view as PDFView
        var path = arguments?.getString(ARG_FILE_PATH)
        try {
            // A missing path argument makes the !! throw, and the catch turns that into the
            // "Cannot open file!" toast rather than "Cannot find file!".
            val pdfInSDCard = File(path!!)
            if (pdfInSDCard.exists()) pdfView.fromFile(pdfInSDCard)
                ?.enableAntialiasing(true)
                ?.load()
            else Toast.makeText(context, "Cannot find file!", Toast.LENGTH_LONG)
                .show()
        } catch (e: Exception) {
            Utils.printStackTrace(e)
            Toast.makeText(context, "Cannot open file!", Toast.LENGTH_LONG).show()
        }
    }
}
