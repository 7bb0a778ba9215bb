package com.dralevo.aparte.app.desktop

import java.awt.print.PageFormat
import java.awt.print.Pageable
import java.awt.print.Printable
import java.awt.print.PrinterJob
import java.io.ByteArrayOutputStream
import javax.print.DocFlavor
import javax.print.StreamPrintServiceFactory

/**
 * A printer whose dialog is confirmed and whose paper is the PostScript that the JDK's own job
 * writes for a stream print service, where text set in a PostScript font stands in hex.
 */
internal class PaperJob : PrinterJob() {
    private val paper = ByteArrayOutputStream()
    private val job = getPrinterJob().apply {
        printService = StreamPrintServiceFactory
            .lookupStreamPrintServiceFactories(DocFlavor.SERVICE_FORMATTED.PRINTABLE, "application/postscript")
            .first().getPrintService(paper)
    }

    /** Whether the printed pages show [text]. */
    fun shows(text: String): Boolean = text.encodeToByteArray().joinToString("") { "%02x".format(it) } in paper.toString()

    override fun printDialog() = true
    override fun print() = job.print()
    override fun setPrintable(painter: Printable) = job.setPrintable(painter)
    override fun setPrintable(painter: Printable, format: PageFormat) = job.setPrintable(painter, format)
    override fun setPageable(document: Pageable) = job.setPageable(document)
    override fun pageDialog(page: PageFormat) = page
    override fun defaultPage(page: PageFormat): PageFormat = job.defaultPage(page)
    override fun validatePage(page: PageFormat): PageFormat = job.validatePage(page)
    override fun setCopies(copies: Int) = job.setCopies(copies)
    override fun getCopies() = job.copies
    override fun getUserName(): String = job.userName
    override fun setJobName(jobName: String) = job.setJobName(jobName)
    override fun getJobName(): String = job.jobName
    override fun cancel() = job.cancel()
    override fun isCancelled() = job.isCancelled
}
