package main;

import static main.TestService.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.bind.JAXBContext;

import jobs.Delivery;
import jobs.Document;
import jobs.Pdf;

import org.junit.jupiter.api.Test;

class DeliveryTest extends ServiceTest {

	static final String BERLIN = "Muster AG\nHerrn Max Muster\nHauptstr. 1\n10115 Berlin";
	static final String HAMBURG = "Hafen GmbH\nKaiweg 5\n20095 Hamburg";
	static final String KOELN = "Dom KG\nRing 9\n50667 Köln";


	static List<Integer> letterPages(Delivery d) {
		List<Integer> pages = new ArrayList<Integer>();
		for (Document doc : d.documents) {
			pages.add(doc.pages);
		}
		return pages;
	}

	@Test
	void createStoresOriginalAnalysesItAndMakesFirstLetterAndPreview() throws Exception {
		File pdf = Letters.pdf(BERLIN, "Sehr geehrte Damen und Herren,", "", "Seite zwei");
		String id = UUID.randomUUID().toString();
		Letters.createDelivery(key, pdf, "", id);
		Delivery d = Letters.getDelivery(key, id);
		assertEquals(11, d.status);
		assertEquals(2, d.originalDocument.pages);
		assertEquals(103, d.originalDocument.type);
		assertEquals(BERLIN, d.originalDocument.address);
		assertEquals("de", d.originalDocument.addressTarifregion);
		assertEquals(0.69, d.originalDocument.price, 0.001);
		assertTrue(new File(REDCarrier.flatDBPath, d.originalDocument.nameFull).isFile());
		assertTrue(new File(REDCarrier.flatDBPath, "documents/previewreservedareas/" + d.originalDocument.uniqid + ".png").length() > 0);
		assertEquals(1, d.documents.size());
		assertEquals(100, d.documents.get(0).type);
		assertTrue(new File(REDCarrier.flatDBPath, d.documents.get(0).nameFull).isFile());

		assertEquals(409, Letters.post(key, pdf, "", id));

		// an upload that can't be read is refused before anything is stored
		String missing = UUID.randomUUID().toString();
		assertEquals(400, request("POST", "/" + key + "/v1/delivery", "application/xml", "<delivery><uniqid>" + missing + "</uniqid><originalDocument><uniqid>"
				+ missing + "</uniqid><name>letter.pdf</name><uniqidDelivery>" + new File(System.getProperty("java.io.tmpdir"), missing + "-deliverypost")
				+ "</uniqidDelivery></originalDocument></delivery>").statusCode());
		assertFalse(new File(REDCarrier.flatDBPath, "deliveries/" + missing).exists());
	}

	@Test
	void listsByDepartmentAndNone() throws Exception {
		String dep = UUID.randomUUID().toString();
		request("POST", "/" + key + "/v1/department", "application/xml", "<department><id>" + dep + "</id><name>Post</name><costunit>1</costunit></department>");
		String inDep = Letters.createDelivery(key, Letters.pdf(BERLIN, ""), "<departmentId>" + dep + "</departmentId>");
		String none = Letters.createDelivery(key, Letters.pdf(BERLIN, ""), "");
		String depList = request("GET", "/" + key + "/v1/delivery/list/" + dep, "application/xml", null).body();
		String noneList = request("GET", "/" + key + "/v1/delivery/list/0", "application/xml", null).body();
		assertTrue(depList.contains(inDep));
		assertFalse(depList.contains(none));
		assertTrue(noneList.contains(none));
		assertFalse(noneList.contains(inDep));
		assertEquals(dep, Letters.getDelivery(key, inDep).departmentId);
	}

	@Test
	void updateTakesPoolDocumentsAndSplitsWithBackpageAndPaddedAttachments() throws Exception {
		String attachment = Letters.addPoolDocument(key, Letters.pdf("", "Anlage"), 104);
		String backpage = Letters.addPoolDocument(key, Letters.pdf("", "AGB"), 105);
		String id = Letters.createDelivery(key, Letters.pdf(BERLIN, "eins", HAMBURG, "zwei", KOELN, "drei"), "");
		Delivery d = Letters.getDelivery(key, id);
		Document att = new Document();
		att.uniqid = attachment;
		d.originalDocument.attachments.add(att);
		d.originalDocument.backpage = new Document();
		d.originalDocument.backpage.uniqid = backpage;
		d.setDuplex(true);
		d.setColor(true);
		d.splitted = 9993;
		assertEquals(202, Letters.putDelivery(key, d, "following_action", "split"));

		d = Letters.getDelivery(key, id);
		assertEquals(1, d.originalDocument.attachments.size());
		assertEquals(101, d.originalDocument.attachments.get(0).type);
		assertNotEquals(attachment, d.originalDocument.attachments.get(0).uniqid);
		assertEquals(102, d.originalDocument.backpage.type);
		assertNotEquals(backpage, d.originalDocument.backpage.uniqid);
		// each letter: its page, the backpage, the attachment and a blank page to make it even
		assertEquals(List.of(4, 4, 4), letterPages(d));
		assertEquals(HAMBURG, d.documents.get(1).address);
		assertTrue(d.documents.get(0).color && d.documents.get(0).duplex);
		// colour, two-sided: 0.55 + 4 * 0.15 + 2 * 0.02
		assertEquals(1.19, d.documents.get(0).price, 0.001);

		// an update without an attachment list removes the stored attachments
		d.originalDocument.attachments = null;
		d.update();
		assertEquals(0, Letters.getDelivery(key, id).originalDocument.attachments.size());
	}

	@Test
	void unreadableBackpageOrAttachmentIsReportedAsFailure() throws Exception {
		File damaged = File.createTempFile("damaged", ".pdf");
		Files.writeString(damaged.toPath(), "%PDF-1.4 damaged");
		assertFalse(new Pdf(Letters.pdf(BERLIN, "eins").getPath()).appendBackpage(damaged.getPath()));
		Pdf letter = new Pdf(Letters.pdf(BERLIN, "eins").getPath());
		assertFalse(letter.appendAttachments(new ArrayList<String>(List.of(Letters.pdf("", "Anlage").getPath(), damaged.getPath())), false));
		letter.closeDoc();
	}

	@Test
	void splitModesGiveTheirLetters() throws Exception {
		String id = Letters.createDelivery(key, Letters.pdf(BERLIN, "eins TRENNER", "", "weiter", HAMBURG, "zwei TRENNER", "", "a", "", "b", KOELN,
				"drei TRENNER"), "");
		Object[][] modes = { { 9993, null, false, List.of(2, 3, 1) }, { 9991, "trenner", false, List.of(2, 3, 1) }, { 9991, "TRENNER", true, List.of(1, 2, 3) },
				{ 9992, "2", false, List.of(2, 2, 2) }, { 9990, null, false, List.of(6) } };
		for (Object[] mode : modes) {
			Delivery d = Letters.getDelivery(key, id);
			d.splitted = (Integer) mode[0];
			d.splittedValue = (String) mode[1];
			d.splittedValueAfter = (Boolean) mode[2];
			if ((Boolean) mode[2]) {
				assertEquals(202, Letters.putDelivery(key, d, "following_action", "split"));
			} else {
				assertEquals(202, Letters.putDelivery(key, d));
				assertEquals(202, request("PUT", "/" + key + "/v1/delivery/" + id + "/split", "application/xml", "").statusCode());
			}
			Delivery split = Letters.getDelivery(key, id);
			assertEquals(mode[3], letterPages(split), "mode " + mode[0] + " " + mode[1]);
			assertTrue(Math.abs(split.documents.get(0).created - System.currentTimeMillis()) < 600000);
		}
		// a page count that is no number or below 1 fails the split, and both routes say so
		for (String count : new String[] { "zwei", "0" }) {
			Delivery d = Letters.getDelivery(key, id);
			d.splitted = 9992;
			d.splittedValue = count;
			assertEquals(204, Letters.putDelivery(key, d, "following_action", "split"));
			assertEquals(204, request("PUT", "/" + key + "/v1/delivery/" + id + "/split", "application/xml", "").statusCode());
		}
	}

	@Test
	void splitKeepsAddressChangedByHandOnLetterStartingAtSamePage() throws Exception {
		String id = Letters.createDelivery(key, Letters.pdf(BERLIN, "eins", HAMBURG, "zwei"), "");
		String letter = Letters.getDelivery(key, id).documents.get(0).uniqid;
		String meta = request("GET", "/" + key + "/v1/document/" + letter + "/meta", "application/xml", null).body();
		Document doc = (Document) JAXBContext.newInstance(Document.class).createUnmarshaller().unmarshal(new StringReader(meta));
		doc.address = "Neue Firma\nWeg 2\n80331 München";
		doc.isAddressChanged = true;
		StringWriter xml = new StringWriter();
		JAXBContext.newInstance(Document.class).createMarshaller().marshal(doc, xml);
		assertEquals(202, request("PUT", "/" + key + "/v1/document/update", "application/xml", xml.toString()).statusCode());

		Delivery d = Letters.getDelivery(key, id);
		d.splitted = 9992;
		d.splittedValue = "1";
		assertEquals(202, Letters.putDelivery(key, d, "following_action", "split"));
		d = Letters.getDelivery(key, id);
		assertEquals(2, d.documents.size());
		assertEquals(doc.address, d.documents.get(0).address);
		assertEquals(HAMBURG, d.documents.get(1).address);
	}

	@Test
	void letterWithoutAddressMakesStatus20() throws Exception {
		Delivery d = Letters.getDelivery(key, Letters.createDelivery(key, Letters.pdf("", "kein Empfänger"), ""));
		assertEquals(20, d.status);
		assertTrue(d.documents.get(0).messages.contains(102));
	}

	@Test
	void deliveryInWorkGets406AndDeleteRemovesFilesAndRows() throws Exception {
		String id = Letters.createDelivery(key, Letters.pdf(BERLIN, ""), "");
		Delivery d = Letters.getDelivery(key, id);
		Delivery.setInWork(id, true);
		assertEquals(406, request("DELETE", "/" + key + "/v1/delivery/" + id, "application/xml", null).statusCode());
		assertEquals(406, request("PUT", "/" + key + "/v1/delivery/" + id + "/split", "application/xml", "").statusCode());
		assertEquals(406, Letters.putDelivery(key, d));
		Delivery.setInWork(id, false);
		assertEquals(202, request("DELETE", "/" + key + "/v1/delivery/" + id, "application/xml", null).statusCode());
		assertNull(database.DeliveryDB.getDelivery(id).uniqid);
		assertFalse(new File(REDCarrier.flatDBPath, "deliveries/" + id).exists());
		assertFalse(new File(REDCarrier.flatDBPath, d.documents.get(0).nameFull).exists());
	}
}
