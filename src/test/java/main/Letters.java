package main;

import static main.TestService.request;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import javax.xml.bind.JAXBContext;

import jobs.Delivery;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * PDFs made for the tests, and the client's side of sending them.
 */
public class Letters {

	/**
	 * An A4 PDF with one page per entry: the address (lines split by \n) in the address field of
	 * DIN 5008 form B, then the body text lower down.
	 */
	public static File pdf(String... addressAndBody) throws Exception {
		PDDocument doc = new PDDocument();
		for (int i = 0; i < addressAndBody.length; i += 2) {
			PDPage page = new PDPage(PDRectangle.A4);
			doc.addPage(page);
			try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
				write(cs, addressAndBody[i], 25, 62);
				write(cs, addressAndBody[i + 1], 25, 120);
			}
		}
		File f = File.createTempFile("letter", ".pdf");
		doc.save(f);
		doc.close();
		return f;
	}

	/** A one-page PDF of the given size with text at x, y mm. */
	public static File pdfWithTextAt(PDRectangle size, String text, float xMm, float yMm) throws Exception {
		PDDocument doc = new PDDocument();
		PDPage page = new PDPage(size);
		doc.addPage(page);
		try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
			write(cs, text, xMm, yMm);
		}
		File f = File.createTempFile("page", ".pdf");
		doc.save(f);
		doc.close();
		return f;
	}

	/** Writes lines of text from x, y mm of the page's top left corner. */
	static void write(PDPageContentStream cs, String text, float xMm, float yMm) throws Exception {
		if (text == null || text.isEmpty()) {
			return;
		}
		float k = 72 / 25.4f;
		cs.beginText();
		cs.setFont(PDType1Font.HELVETICA, 11);
		cs.setLeading(13);
		cs.newLineAtOffset(xMm * k, PDRectangle.A4.getHeight() - yMm * k);
		for (String line : text.split("\n")) {
			cs.showText(line);
			cs.newLine();
		}
		cs.endText();
	}

	/** A document for a pool (104 attachments, 105 backpages) as the client posts it; returns its id. */
	public static String addPoolDocument(String key, File pdf, int type) throws Exception {
		String id = UUID.randomUUID().toString();
		assertEquals(202, request("POST", "/" + key + "/v1/document", "application/xml", "<document><uniqid>" + id + "</uniqid><type>" + type + "</type><name>"
				+ pdf.getName() + "</name><binary>" + Base64.getEncoder().encodeToString(encoded(pdf).getBytes(StandardCharsets.US_ASCII)) + "</binary></document>")
				.statusCode());
		return id;
	}

	public static Delivery getDelivery(String key, String id) throws Exception {
		String xml = request("GET", "/" + key + "/v1/delivery/" + id, "application/xml", null).body();
		return (Delivery) JAXBContext.newInstance(Delivery.class).createUnmarshaller().unmarshal(new StringReader(xml));
	}

	/** PUT of a changed delivery as the client sends it; returns the status. */
	public static int putDelivery(String key, Delivery delivery, String... headers) throws Exception {
		StringWriter xml = new StringWriter();
		JAXBContext.newInstance(Delivery.class).createMarshaller().marshal(delivery, xml);
		return request("PUT", "/" + key + "/v1/delivery", "application/xml", xml.toString(), headers).statusCode();
	}

	public static String encoded(File f) {
		return new String(ZipAndEncode.getStreamFromFile(f.getAbsolutePath(), 1001), StandardCharsets.US_ASCII);
	}

	/** Uploads the PDF and creates a delivery from it as the client does; returns its id. */
	public static String createDelivery(String key, File pdf, String departmentXml) throws Exception {
		String id = UUID.randomUUID().toString();
		assertEquals(200, post(key, pdf, departmentXml, id));
		return id;
	}

	public static void createDelivery(String key, File pdf, String departmentXml, String id) throws Exception {
		assertEquals(200, post(key, pdf, departmentXml, id));
	}

	/** Uploads the PDF (prepost), then posts the delivery; returns the status of the post. */
	public static int post(String key, File pdf, String departmentXml, String id) throws Exception {
		String path = request("POST", "/" + key + "/v1/delivery/prepost/" + id, "text/plain", encoded(pdf)).body();
		return request("POST", "/" + key + "/v1/delivery", "application/xml", "<delivery><uniqid>" + id + "</uniqid>" + departmentXml
				+ "<originalDocument><uniqid>" + UUID.randomUUID() + "</uniqid><name>" + pdf.getName() + "</name><uniqidDelivery>" + path
				+ "</uniqidDelivery></originalDocument></delivery>").statusCode();
	}
}
