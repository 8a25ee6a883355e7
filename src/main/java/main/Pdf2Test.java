/*
 * Times text extraction of every page of one local PDF via Pdf.extractAllTexts and prints the
 * elapsed whole seconds.
 */
package main;

import datasets.PdfPageSet;

import java.util.ArrayList;

import jobs.Pdf;

public class Pdf2Test {
	public static void main(String args[]) {
		String pdfname = "C:\\TEMP\\14th July 2017\\Focus_Main_pt3_SENT.pdf";

		Pdf pdf = new Pdf(pdfname);
		long start = System.currentTimeMillis();
		ArrayList<PdfPageSet> pages = pdf.extractAllTexts();
		for (PdfPageSet set : pages) {
		}
		long end = System.currentTimeMillis();
		// Integer division truncates, so a 1999 ms run prints 1 s.
		System.out.println((end - start)/1000 + " s");
	}
}
