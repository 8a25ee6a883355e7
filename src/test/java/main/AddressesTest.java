/*
 * Tests address validation end to end through created deliveries, and directly through Addresses
 * and AddressesUk, in the trustinred and webpost scopes; the expected rows come from the bundled
 * reference data.
 */
package main;

import static main.TestService.request;
import static main.TestService.tag;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import datasets.PdfPageSet;
import datasets.SuggestionSet;

import java.util.ArrayList;
import java.util.List;

import jobs.Addresses;
import jobs.AddressesUk;
import jobs.Delivery;

import org.junit.jupiter.api.Test;

class AddressesTest extends ServiceTest {

	/**
	 * Runs the scoped list check on a one-element list and returns its only result.
	 */
	static PdfPageSet check(String address, String scope) {
		PdfPageSet set = new PdfPageSet();
		set.address = address;
		return Addresses.checkAddresses(new ArrayList<PdfPageSet>(List.of(set)), scope).get(0);
	}

	@Test
	void deliveryInScopeTrustinredChecksGermanAndForeignAddresses() throws Exception {
		String id = Letters.createDelivery(key, Letters.pdf("Jean Dupont\n1 Rue de Rivoli\nF-75001 Paris\nFrankreich", "Bonjour"), "");
		Delivery d = Letters.getDelivery(key, id);
		// A French address in trustinred scope is expected to give status 11 and tariff region
		// "we".
		assertEquals(11, d.status);
		assertEquals("we", d.documents.get(0).addressTarifregion);
		assertTrue(d.documents.get(0).isAddressValid);

		Delivery austria = Letters.getDelivery(key, Letters.createDelivery(key, Letters.pdf("Max Jäger\nRingstraße 1\n1010 Wien\nÖsterreich", "Servus"), ""));
		assertEquals(11, austria.status);
		assertEquals("we", austria.documents.get(0).addressTarifregion);
		assertTrue(austria.documents.get(0).isAddressValid);
		// Umlauts must survive the round trip through the PDF and the stored address.
		assertTrue(austria.documents.get(0).address.contains("Jäger") && austria.documents.get(0).address.contains("Österreich"), austria.documents.get(0).address);
	}

	@Test
	void deliveryInScopeWebpostChecksUkAddressesAndStoresSuggestions() throws Exception {
		String scope = REDCarrier.scopeName;
		// The scope is a static global, so this test switches it and restores it in finally so
		// that other tests are unaffected.
		REDCarrier.scopeName = "webpost";
		try {
			Delivery valid = Letters.getDelivery(key, Letters.createDelivery(key, Letters.pdf("Mr J Smith\n10 Downing Street\nLondon\nSW1A 2AA", "Dear Sir"), ""));
			assertEquals(11, valid.status);
			assertEquals("dm", valid.documents.get(0).addressTarifregion);

			Delivery invalid = Letters.getDelivery(key, Letters.createDelivery(key, Letters.pdf("Mr J Smith\n13 Downing Street\nLondon\nSW1A 2AA", "Dear Sir"), ""));
			// 13 Downing Street matches no row, so the delivery is expected to get status 20,
			// message 102 and three stored suggestions.
			assertEquals(20, invalid.status);
			String meta = request("GET", "/" + key + "/v1/document/" + invalid.documents.get(0).uniqid + "/meta", "application/xml", null).body();
			assertTrue(invalid.documents.get(0).messages.contains(102));
			assertEquals(3, TestService.count(meta, "<suggestions>"), meta);
			// The cbc is the unspaced postcode followed by the row's dps.
			assertTrue(meta.contains("<cbc>SW1A2AA1A</cbc>"), meta);
		} finally {
			REDCarrier.scopeName = scope;
		}
	}

	@Test
	void trustinredRules() {
		PdfPageSet german = check("Muster AG\nHauptstr. 1\n80331 München", "trustinred");
		assertTrue(german.addressValid);
		assertEquals("de", german.addressTarifregion);
		assertEquals("80331", german.addressPlz);
		assertEquals("DEU", german.addressLand);

		PdfPageSet byGermanName = check("Anna Berg\nBahnhofstrasse 3\n8001 Zürich\nSchweiz", "trustinred");
		assertTrue(byGermanName.addressValid);
		assertEquals("we", byGermanName.addressTarifregion);
		assertEquals("CHE", byGermanName.addressLand);

		// Country names in English and bracketed two-letter codes are mapped to ISO3 codes.
		assertEquals("AUT", check("Hans Maier\nRing 1\n1010 Wien\nAustria", "trustinred").addressLand);
		assertEquals("ITA", check("Luigi Rossi\nVia Roma 1\n00100 Roma (IT)", "trustinred").addressLand);
		// Recognising the country doesn't make the address valid.
		assertFalse(check("Luigi Rossi\nVia Roma 1\n00100 Roma (IT)", "trustinred").addressValid);
		assertEquals("NLD", check("Jan de Vries\nDam 1\nAmsterdam (NL)", "trustinred").addressLand);

		assertFalse(check("Irgendwer\nIrgendwo", "trustinred").addressValid);
		// Text with no usable line is treated as invalid rather than as an error.
		assertFalse(check("   ", "trustinred").addressValid);
	}

	@Test
	void ukRules() {
		AddressesUk valid = new AddressesUk("Mrs A Brown\n3 Church Lane\nOxford\nOX1 1AA");
		assertTrue(valid.valid);
		assertTrue(valid.suggestions.isEmpty());
		// Commas, and a postcode without its space on the town line, still match.
		assertTrue(new AddressesUk("Mrs A Brown\n3, Church Lane\nOxford OX11AA").valid);

		AddressesUk wrongNumber = new AddressesUk("Mrs A Brown\n5 Church Lane\nOxford\nOX1 1AA");
		assertFalse(wrongNumber.valid);
		assertEquals(2, wrongNumber.suggestions.size());
		SuggestionSet first = wrongNumber.suggestions.get(0);
		// Of the row's two lines only OXFORD is found, so the first suggestion scores 0.5.
		assertEquals(0.5, first.probability, 0.001);
		assertEquals("OX11AA1A", first.cbc);
		assertEquals("1A", first.dps);
		assertEquals("OX1 1AA", first.postcode);
		assertEquals("dm", first.tarifregion);
		assertEquals("1 CHURCH LANE\nOXFORD\nOX1 1AA", first.address);

		// A postcode with no reference rows is invalid and yields no suggestions.
		AddressesUk unknownPostcode = new AddressesUk("Mrs A Brown\n3 Church Lane\nOxford\nOX9 9ZZ");
		assertFalse(unknownPostcode.valid);
		assertTrue(unknownPostcode.suggestions.isEmpty());

		// The scoped webpost check rejects "OX11AA" on its own line but accepts "OX1 1AA".
		assertFalse(check("Mrs A Brown\n3 Church Lane\nOxford\nOX11AA", "webpost").addressValid);
		assertTrue(check("Mrs A Brown\n3 Church Lane\nOxford\nOX1 1AA", "webpost").addressValid);
	}

	@Test
	void wholeListsAreCheckedInBothScopes() {
		ArrayList<PdfPageSet> list = new ArrayList<PdfPageSet>();
		for (String address : List.of("Muster AG\n10115 Berlin", "Irgendwer")) {
			PdfPageSet set = new PdfPageSet();
			set.address = address;
			list.add(set);
		}
		// checkAddressesNew checks a whole list, and its results are read back by position.
		list = Addresses.checkAddressesNew(list, "trustinred");
		assertTrue(list.get(0).addressValid);
		assertEquals("de", list.get(0).addressTarifregion);
		assertFalse(list.get(1).addressValid);

		PdfPageSet uk = new PdfPageSet();
		uk.address = "J Smith\n12 Downing Street\nLondon SW1A 2AA";
		PdfPageSet wrong = new PdfPageSet();
		wrong.address = "J Smith\n14 Downing Street\nLondon SW1A 2AA";
		list = Addresses.checkAddressesNew(new ArrayList<PdfPageSet>(List.of(uk, wrong)), "webpost");
		assertTrue(list.get(0).addressValid);
		assertEquals("dm", list.get(0).addressTarifregion);
		assertFalse(list.get(1).addressValid);
		// The wrong house number in webpost scope leaves three suggestions on the page set.
		assertEquals(3, list.get(1).addressSuggestions.size());
	}
}
