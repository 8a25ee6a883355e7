package main;

import static main.TestService.request;
import static main.TestService.tag;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;

import jobs.Delivery;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.Test;

class DocumentTest extends ServiceTest {

	/** Decodes bytes in the form of ZipAndEncode 1001 into a file. */
	static File decode(String encoded) throws Exception {
		File f = File.createTempFile("decoded", ".bin");
		ZipAndEncode.writeStreamToFile(encoded.getBytes(StandardCharsets.US_ASCII), f.getAbsolutePath(), 1001);
		return f;
	}

	@Test
	void zipAndEncodeTurnsAFileIntoItsEncodedFormAndBack() throws Exception {
		File plain = File.createTempFile("plain", ".bin");
		byte[] bytes = new byte[70000];
		new java.util.Random(7).nextBytes(bytes);
		Files.write(plain.toPath(), bytes);
		String encoded = new String(ZipAndEncode.getStreamFromFile(plain.getAbsolutePath(), 1001), StandardCharsets.US_ASCII);
		assertTrue(encoded.matches("[A-Za-z0-9+/=]+"));
		assertArrayEquals(bytes, Files.readAllBytes(decode(encoded).toPath()));
		assertEquals(null, ZipAndEncode.getStreamFromFile(plain.getAbsolutePath() + ".missing", 1001));
	}

	@Test
	void poolDocumentIsAddedListedLinkedReadAndDeleted() throws Exception {
		File pdf = Letters.pdf(DeliveryTest.BERLIN, "Anlage");
		String id = Letters.addPoolDocument(key, pdf, 104);
		assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(decode(request("GET", "/" + key + "/v1/document/" + id, null, null).body()).toPath()));
		String meta = request("GET", "/" + key + "/v1/document/" + id + "/meta", "application/xml", null).body();
		assertEquals("104", tag(meta, "type"));
		assertEquals("1", tag(meta, "pages"));
		assertTrue(request("GET", "/" + key + "/v1/document/list/104", "application/xml", null).body().contains(id));
		assertFalse(request("GET", "/" + key + "/v1/document/list/105", "application/xml", null).body().contains(id));

		String group = UUID.randomUUID().toString();
		assertEquals(202, request("PUT", "/" + key + "/v1/document/linkToGroup/" + group, "application/xml", "<document><uniqid>" + id + "</uniqid></document>")
				.statusCode());
		assertTrue(request("GET", "/" + key + "/v1/document/listFromGroup/104/" + group, "application/xml", null).body().contains(id));

		String file = tag(meta, "nameFull");
		assertEquals(202, request("DELETE", "/" + key + "/v1/document/" + id, "application/xml", null).statusCode());
		assertFalse(new File(REDCarrier.flatDBPath, file).exists());
		assertFalse(request("GET", "/" + key + "/v1/document/list/104", "application/xml", null).body().contains(id));
	}

	@Test
	void previewOfReservedAreasIsRenderedOnceThenCached() throws Exception {
		String id = Letters.addPoolDocument(key, Letters.pdf(DeliveryTest.BERLIN, "Brief"), 104);
		File cache = new File(REDCarrier.flatDBPath, "documents/previewreservedareas/" + id + ".png");
		assertFalse(cache.exists());
		String first = request("GET", "/" + key + "/v1/document/previewreservedareas/" + id, null, null).body();
		byte[] png = Files.readAllBytes(decode(first).toPath());
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(png, 4));
		assertTrue(cache.isFile());
		Files.write(cache.toPath(), "cached".getBytes(StandardCharsets.US_ASCII));
		assertEquals("cached", new String(Files.readAllBytes(decode(request("GET", "/" + key + "/v1/document/previewreservedareas/" + id, null, null).body())
				.toPath()), StandardCharsets.US_ASCII));

		assertEquals(404, request("GET", "/" + key + "/v1/document/previewreservedareas/..%2F..%2Fredcarrier", null, null).statusCode());
	}

	@Test
	void onlyA4PortraitAndBlankReservedZonesPass() throws Exception {
		String portrait = Letters.addPoolDocument(key, Letters.pdf(DeliveryTest.BERLIN, "Brief"), 104);
		String landscape = Letters.addPoolDocument(key, Letters.pdfWithTextAt(new PDRectangle(PDRectangle.A4.getHeight(), PDRectangle.A4.getWidth()), "quer", 30, 120), 104);
		String letterSize = Letters.addPoolDocument(key, Letters.pdfWithTextAt(PDRectangle.LETTER, "US Letter", 30, 120), 104);
		String omr = Letters.addPoolDocument(key, Letters.pdfWithTextAt(PDRectangle.A4, "X", 3, 150), 104);
		String franking = Letters.addPoolDocument(key, Letters.pdfWithTextAt(PDRectangle.A4, "Datum", 140, 38), 104);
		String besideZone = Letters.addPoolDocument(key, Letters.pdfWithTextAt(PDRectangle.A4, "Datum", 140, 60), 104);
		assertFalse(messages(portrait).contains("103"));
		assertFalse(messages(portrait).contains("104"));
		assertTrue(messages(landscape).contains("103"));
		assertTrue(messages(letterSize).contains("103"));
		assertTrue(messages(omr).contains("104"));
		assertTrue(messages(franking).contains("104"));
		assertFalse(messages(besideZone).contains("104"));
	}

	static String messages(String id) throws Exception {
		String meta = request("GET", "/" + key + "/v1/document/" + id + "/meta", "application/xml", null).body();
		return meta.replaceAll("(?s).*?<messages>(\\d+)</messages>|.+$", "$1,");
	}

	@Test
	void deletingALetterRecomputesItsDeliveryStatus() throws Exception {
		String id = Letters.createDelivery(key, Letters.pdf("", "ohne Anschrift"), "");
		Delivery d = Letters.getDelivery(key, id);
		assertEquals(20, d.status);
		assertEquals(202, request("DELETE", "/" + key + "/v1/document/" + d.documents.get(0).uniqid, "application/xml", null).statusCode());
		d = Letters.getDelivery(key, id);
		assertEquals(0, d.documents.size());
		assertEquals(11, d.status);
	}
}
