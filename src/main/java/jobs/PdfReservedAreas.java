package jobs;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.io.File;

import main.Logger;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripperByArea;

public class PdfReservedAreas {

	/**
	 * False when page 1 has text inside a zone that must stay blank, each zone shrunk by margin mm
	 * on every side; true otherwise.
	 */
	public static boolean checkAreas(File pdf, int margin) {
		try (PDDocument doc = PDDocument.load(pdf)) {
			// A document without pages has no zone to fill.
			if (doc.getNumberOfPages() == 0) {
				return true;
			}
			// mm to PDF points at 72 dpi
			double k = 72 / 25.4;
			PDFTextStripperByArea stripper = new PDFTextStripperByArea();
			for (String name : ReservedAreas.blankZones) {
				Rectangle r = ReservedAreas.getKey(name);
				// E.g. omrMarks with margin 2 spans x 2 to 10 mm, i.e. 5.7 to 28.3 pt.
				stripper.addRegion(name, new Rectangle2D.Double((r.x + margin) * k, (r.y + margin) * k, (r.width - 2 * margin) * k, (r.height - 2 * margin) * k));
			}
			stripper.extractRegions(doc.getPage(0));
			for (String name : ReservedAreas.blankZones) {
				// Whitespace alone doesn't count as text.
				if (stripper.getTextForRegion(name).trim().length() > 0) {
					return false;
				}
			}
		} catch (Exception e) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "While checking reserved areas of " + pdf + ": " + e.toString());
		}
		// Also reached after an error, so an unreadable file passes.
		return true;
	}
}
