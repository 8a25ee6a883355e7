package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import AlriVik.Datasets.PdfPageArea;
import AlriVik.PdfOcr_PdfBox;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jobs.Delivery;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.junit.jupiter.api.Test;

class OcrTest extends ServiceTest {

	/** A scanned letter: the address only as a picture in the address field, 80 x 40 mm at 20, 48 mm. */
	static File scannedLetter(String address) throws Exception {
		BufferedImage image = new BufferedImage(945, 472, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 42));
		int y = 80;
		for (String line : address.split("\n")) {
			g.drawString(line, 40, y);
			y += 60;
		}
		g.dispose();
		File f = File.createTempFile("scan", ".pdf");
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage(PDRectangle.A4);
			doc.addPage(page);
			float k = 72 / 25.4f;
			try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
				cs.drawImage(LosslessFactory.createFromImage(doc, image), 20 * k, PDRectangle.A4.getHeight() - 88 * k, 80 * k, 40 * k);
			}
			doc.save(f);
		}
		return f;
	}

	@Test
	void scannedLetterIsReadByOcrAndChecked() throws Exception {
		String ocr = REDCarrier.useOCRFallback;
		REDCarrier.useOCRFallback = "1";
		try {
			String key = TestService.session();
			Delivery d = Letters.getDelivery(key, Letters.createDelivery(key, scannedLetter("Muster AG\nHauptstrasse 1\n10115 Berlin"), ""));
			assertTrue(d.originalDocument.address.contains("10115 Berlin"), d.originalDocument.address);
			assertTrue(d.originalDocument.isAddressValid);
			assertEquals("de", d.originalDocument.addressTarifregion);
		} finally {
			REDCarrier.useOCRFallback = ocr;
		}
	}

	@Test
	void areaIsReadWithItsPage() throws Exception {
		try (PDDocument doc = PDDocument.load(scannedLetter("Erika Mustermann\nLindenweg 7\n80331 München"))) {
			PdfPageArea area = new PdfPageArea();
			area.area = new Rectangle(20, 45, 85, 45);
			List<PdfPageArea> result = new PdfOcr_PdfBox().getAreasAsText(doc, new ArrayList<PdfPageArea>(List.of(area)));
			assertTrue(result.get(0).text.contains("Lindenweg 7"), result.get(0).text);
			assertTrue(result.get(0).textCompletePage.contains("Erika Mustermann"), result.get(0).textCompletePage);
		}
	}
}
