package main;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import jobs.Document;

import org.junit.jupiter.api.Test;

class ManagementTest extends ServiceTest {

	static double price(String address, int pages, boolean color, boolean duplex, int mailtype) {
		Document doc = new Document();
		doc.address = address;
		doc.pages = pages;
		doc.color = color;
		doc.duplex = duplex;
		doc.mailtype = mailtype;
		doc.updatePrice();
		return doc.price;
	}

	@Test
	void letterPriceFollowsTheTariff() {
		String domestic = "Muster AG\nHauptstr. 1\n10115 Berlin";
		String foreign = "Jean Dupont\n1 Rue de Rivoli\nParis\nFrankreich";
		// letter 0.55 domestic, 1.10 foreign; page 0.05, colour 0.15; sheet 0.02; first class 0.40
		assertEquals(0.76, price(domestic, 3, false, false, 10001), 0.001);
		assertEquals(1.31, price(foreign, 3, false, false, 10001), 0.001);
		assertEquals(1.04, price(domestic, 3, true, true, 10001), 0.001);
		assertEquals(1.69, price(foreign, 3, false, true, 10002), 0.001);
	}

	static byte[] clientUpdate(String version) throws Exception {
		return TestService.http.send(HttpRequest.newBuilder(URI.create(TestService.base() + "/v1/session/getUpdate/" + version)).build(),
				HttpResponse.BodyHandlers.ofByteArray()).body();
	}

	@Test
	void clientOfOlderVersionGetsTheNewestPackage() throws Exception {
		File kept = new File(REDCarrier.orgPath, "updates/1.4.4.zip");
		for (int i = 0; i < 50 && !kept.isFile(); i++) {
			Thread.sleep(100);
		}
		assertArrayEquals(Files.readAllBytes(new File("stubs/updates/1.4.4.zip").toPath()), clientUpdate("1.4.3"));
		assertEquals(0, clientUpdate("1.4.4").length);

		Files.writeString(new File(TestService.dir, "updates/1.10.0.zip").toPath(), "package 1.10.0");
		new Updater().checkForUpdates();
		assertEquals("package 1.10.0", new String(clientUpdate("1.9.2")));
		assertEquals(0, clientUpdate("1.10.0").length);
		assertEquals(0, clientUpdate("2.0").length);
	}
}
