package main;

import static main.TestService.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.zip.ZipFile;

import jobs.Delivery;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SendToPrintTest extends ServiceTest {
	static File inbox;

	@BeforeAll
	static void findInbox() {
		inbox = new File(TestService.dir, "inbox");
	}

	static String deliveryInDepartment(String costunit, File pdf) throws Exception {
		String dep = UUID.randomUUID().toString();
		request("POST", "/" + key + "/v1/department", "application/xml",
				"<department><id>" + dep + "</id><name>Kst " + costunit + "</name><costunit>" + costunit + "</costunit></department>");
		return Letters.createDelivery(key, pdf, "<departmentId>" + dep + "</departmentId>");
	}

	/** The entries of the zips that arrived in the inbox since before, each as name to text. */
	static List<Map<String, String>> newPackages(List<String> before) throws Exception {
		List<Map<String, String>> packages = new ArrayList<Map<String, String>>();
		for (File f : inbox.listFiles()) {
			if (!before.contains(f.getName())) {
				Map<String, String> entries = new HashMap<String, String>();
				try (ZipFile zip = new ZipFile(f)) {
					zip.stream().forEach(e -> {
						try {
							entries.put(e.getName(), new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
						} catch (Exception ex) {
							throw new RuntimeException(ex);
						}
					});
				}
				packages.add(entries);
			}
		}
		return packages;
	}

	static String entry(Map<String, String> zip, String ending) {
		return zip.entrySet().stream().filter(e -> e.getKey().endsWith(ending)).findFirst().get().getValue();
	}

	@Test
	void sendToPrintBuildsOneZipPerCostUnitAndRefusesASecondSend() throws Exception {
		String d1 = deliveryInDepartment("4100", Letters.pdf(DeliveryTest.BERLIN, "eins"));
		String d2 = deliveryInDepartment("4200", Letters.pdf("Hafen GmbH\nz. Hd. Frau Kai\nKaiweg 5\nHaus 2\n20095 Hamburg", "zwei"));
		inbox.mkdirs();
		List<String> before = Arrays.asList(inbox.list());
		String ids = "[\"" + d1 + "\",\"" + d2 + "\"]";
		assertEquals(202, request("PUT", "/" + key + "/v1/delivery/sendToPrint", "application/json", ids).statusCode());

		List<Map<String, String>> packages = newPackages(before);
		assertEquals(2, packages.size());
		Map<String, String> first = entry(packages.get(0), ".inuse").contains("additional_costUnit=4100") ? packages.get(0) : packages.get(1);
		Map<String, String> second = first == packages.get(0) ? packages.get(1) : packages.get(0);
		assertEquals(3, first.size());
		String pdfName = first.keySet().stream().filter(n -> n.endsWith("_00001.pdf")).findFirst().get();
		assertTrue(first.get(pdfName).startsWith("%PDF"));
		String ident = pdfName.substring(0, pdfName.length() - "_00001.pdf".length());
		assertEquals("filename;plz;tarifregion;iscolordoc;isduplex;frank;classfirst;addr1;addr2;addr3;addr4\n" + pdfName
				+ ";10115;de;0;0;0;0;\"Muster AG\";\"Herrn Max Muster\";\"Hauptstr. 1\";\"10115 Berlin\"\n", first.get(ident + ".csv"));
		assertEquals("serial=RC-1000-0001\nfileident=" + ident + "\nskipFallback=0\nskipredoc=1\ncsvfile=" + ident
				+ ".csv\nadditional_costUnit=4100\nadditional_carrierServiceVersion=1.4.3\n", first.get(ident + ".inuse"));
		assertTrue(entry(second, ".csv").startsWith("filename;plz;tarifregion;iscolordoc;isduplex;frank;classfirst;addr1;addr2;addr3;addr4;addr5\n"));
		assertTrue(entry(second, ".csv").endsWith(";20095;de;0;0;0;0;\"Hafen GmbH\";\"z. Hd. Frau Kai\";\"Kaiweg 5\";\"Haus 2\";\"20095 Hamburg\"\n"));

		assertEquals(50, Letters.getDelivery(key, d1).status);
		assertEquals(50, Letters.getDelivery(key, d2).status);
		assertEquals(409, request("PUT", "/" + key + "/v1/delivery/sendToPrint", "application/json", "[\"" + d1 + "\"]").statusCode());

		String inWork = Letters.createDelivery(key, Letters.pdf(DeliveryTest.BERLIN, "drei"), "");
		Delivery.setInWork(inWork, true);
		assertEquals(406, request("PUT", "/" + key + "/v1/delivery/sendToPrint", "application/json", "[\"" + inWork + "\"]").statusCode());
		Delivery.setInWork(inWork, false);
	}

	/** A letter with a page of noise that does not compress, over 1 MiB. */
	static File bigLetter() throws Exception {
		File pdf = Letters.pdf(DeliveryTest.BERLIN, "mit Bild");
		try (PDDocument doc = PDDocument.load(pdf)) {
			BufferedImage image = new BufferedImage(700, 700, BufferedImage.TYPE_INT_RGB);
			Random random = new Random(1);
			for (int x = 0; x < 700; x++) {
				for (int y = 0; y < 700; y++) {
					image.setRGB(x, y, random.nextInt());
				}
			}
			PDPage page = doc.getPage(0);
			try (PDPageContentStream cs = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, true)) {
				cs.drawImage(LosslessFactory.createFromImage(doc, image), 50, 50, 200, 200);
			}
			doc.save(pdf);
		}
		return pdf;
	}

	@Test
	void sendToPrintNewTransfersAPackageOverOneMiBInParts() throws Exception {
		String id = Letters.createDelivery(key, bigLetter(), "");
		inbox.mkdirs();
		List<String> before = Arrays.asList(inbox.list());
		assertTrue(Delivery.sendToPrintNew(id));
		File zip = Arrays.stream(inbox.listFiles()).filter(f -> !before.contains(f.getName())).findFirst().get();
		assertTrue(zip.length() > 1024 * 1024);
		assertEquals(3, newPackages(before).get(0).size());
		assertEquals(50, Letters.getDelivery(key, id).status);
		assertFalse(Delivery.sendToPrintNew(id));
	}

	/** A print centre on a free port that answers each call with the success given for its path. */
	static HttpServer printCentre(Predicate<String> success) throws Exception {
		HttpServer centre = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		centre.createContext("/v1/", ex -> {
			String path = ex.getRequestURI().getPath();
			String root = path.endsWith("sendTransferPart") ? "transferPartSet" : path.contains("dataTransferNew") ? "transferSetNew" : "transferSet";
			String answer = "<" + root + "><success>" + success.test(path) + "</success></" + root + ">";
			ex.getRequestBody().readAllBytes();
			ex.getResponseHeaders().set("Content-Type", "application/xml");
			ex.sendResponseHeaders(200, answer.length());
			ex.getResponseBody().write(answer.getBytes(StandardCharsets.US_ASCII));
			ex.close();
		});
		centre.start();
		return centre;
	}

	@Test
	void aFailedPackageDoesNotKeepTheOtherPackageFromBeingMarkedSent() throws Exception {
		// a print centre that refuses the end of every other transfer, beginning with the first
		AtomicInteger ends = new AtomicInteger();
		HttpServer centre = printCentre(path -> !path.endsWith("endTransfer") || ends.getAndIncrement() % 2 == 1);
		String host = REDCarrier.transferHostTrustinred;
		String hostNew = REDCarrier.transferHostNew;
		REDCarrier.transferHostTrustinred = REDCarrier.transferHostNew = "http://127.0.0.1:" + centre.getAddress().getPort();
		try {
			for (boolean single : new boolean[] { true, false }) {
				String d1 = deliveryInDepartment("5100", Letters.pdf(DeliveryTest.BERLIN, "eins"));
				String d2 = deliveryInDepartment("5200", Letters.pdf(DeliveryTest.BERLIN, "zwei"));
				if (single) {
					assertEquals(409, request("PUT", "/" + key + "/v1/delivery/sendToPrint", "application/json", "[\"" + d1 + "\",\"" + d2 + "\"]").statusCode());
				} else {
					assertFalse(Delivery.sendToPrintNew(new ArrayList<String>(List.of(d1, d2))));
				}
				// one package failed (11), the other is sent (50)
				assertEquals(61, Letters.getDelivery(key, d1).status + Letters.getDelivery(key, d2).status, "single part: " + single);
			}
		} finally {
			REDCarrier.transferHostTrustinred = host;
			REDCarrier.transferHostNew = hostNew;
			centre.stop(0);
		}
	}

	@Test
	void transferWhoseHashDoesNotMatchIsNotMarkedSent() throws Exception {
		// a print centre that takes the parts but reports the hash of the joined file as wrong
		HttpServer centre = printCentre(path -> !path.endsWith("endTransfer"));
		String host = REDCarrier.transferHostNew;
		REDCarrier.transferHostNew = "http://127.0.0.1:" + centre.getAddress().getPort();
		try {
			String id = Letters.createDelivery(key, Letters.pdf(DeliveryTest.BERLIN, "eins"), "");
			assertFalse(Delivery.sendToPrintNew(id));
			assertEquals(11, Letters.getDelivery(key, id).status);
		} finally {
			REDCarrier.transferHostNew = host;
			centre.stop(0);
		}
	}
}
