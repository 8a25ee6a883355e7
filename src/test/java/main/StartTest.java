/*
 * Checks what REDCarrier.main has done once TestService started it: customer fields from the
 * management server, the database file and preview folder under the temporary org directory, the
 * budget, the 1.4.4 update package, and a REST server that answers and has logged its port.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class StartTest extends ServiceTest {

	@Test
	void startFindsCustomerOpensDatabaseFetchesUpdateAndServes() throws Exception {
		assertEquals("4711", REDCarrier.customerId);
		assertEquals("Muster Versand GmbH", REDCarrier.customerPrivate);
		assertEquals("trustinred", REDCarrier.reseller);
		assertEquals("EUR", REDCarrier.currency);
		assertTrue(new File(TestService.dir, "org/flatdb/redcarrier.db").isFile());
		assertTrue(new File(TestService.dir, "org/flatdb/documents/previewreservedareas").isDirectory());
		// Polls up to 50 times 100 ms, about five seconds, until both the budget and the package
		// file exist, since they need not be there yet when start returns.
		for (int i = 0; i < 50 && (REDCarrier.budget == null || !new File(TestService.dir, "org/updates/1.4.4.zip").isFile()); i++) {
			Thread.sleep(100);
		}
		assertEquals("500.00", REDCarrier.budget);
		assertTrue(new File(TestService.dir, "org/updates/1.4.4.zip").isFile());
		assertEquals(200, TestService.request("POST", "/v1/session", "application/xml", "<session/>").statusCode());
		// The log is read from org/ in the working directory, not from the temporary directory.
		assertTrue(Files.readString(new File("org/main_debug.log").toPath()).contains("REST server started: 127.0.0.1:" + TestService.servicePort));
	}
}
