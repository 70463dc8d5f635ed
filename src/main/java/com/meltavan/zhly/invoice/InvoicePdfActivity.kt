/*
 * Downloads a PDF from the URL extra and shows it as swipeable pages. RemotePDFViewPager starts
 * the download and reports to the listener. Progress updates show "progress/total" text. Success
 * hides that text, attaches a PDFPagerAdapter for the downloaded file and adds the pager to the
 * layout. Failure only shows a toast. onDestroy closes the adapter if one was attached.
 */
package com.meltavan.zhly.invoice

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.meltavan.tool.toast
import com.meltavan.zhly.R

import es.voghdev.pdfviewpager.library.RemotePDFViewPager
import es.voghdev.pdfviewpager.library.adapter.PDFPagerAdapter
import es.voghdev.pdfviewpager.library.remote.DownloadFile
import es.voghdev.pdfviewpager.library.util.FileUtil

class InvoicePdfActivity : AppCompatActivity() {

    /**
     * Created in onCreate, but only added to the layout after a successful download.
     */
    lateinit var remotePDFViewPager: RemotePDFViewPager

    companion object {
        val URL = "URL"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invoice_pdf)
        remotePDFViewPager = RemotePDFViewPager(this, intent.getStringExtra(URL), object : DownloadFile.Listener {
            override fun onSuccess(url: String?, destinationPath: String?) {
                // The callback can arrive when the container is no longer found; the view work is
                // skipped then.
                if (findViewById<LinearLayout>(R.id.pdf_ll) != null) {
                    findViewById<TextView>(R.id.pdf_load_pro).visibility = View.GONE
                    // The adapter opens the file by the name taken from the url, not by
                    // destinationPath.
                    remotePDFViewPager.adapter = PDFPagerAdapter(this@InvoicePdfActivity, FileUtil.extractFileNameFromURL(url))
                    findViewById<LinearLayout>(R.id.pdf_ll).addView(remotePDFViewPager)
                }
            }

            override fun onFailure(e: java.lang.Exception?) {
                toast("文件不存在", this@InvoicePdfActivity)
            }

            override fun onProgressUpdate(progress: Int, total: Int) {
                if (findViewById<TextView>(R.id.pdf_load_pro) != null) {
                    findViewById<TextView>(R.id.pdf_load_pro).setText("$progress/$total")
                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // adapter stays null unless a download succeeded, so close runs only after a successful
        // load.
        remotePDFViewPager.adapter?.apply {
            (this as PDFPagerAdapter).close()
        }
    }
}
