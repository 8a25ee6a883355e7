package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jobs.Delivery;

import org.junit.jupiter.api.Test;

class DeliveryQueueTest {

	@Test
	void queueRunsTwoQueuedTasksOfOneKind() throws Exception {
		TestService.start();
		String key = TestService.session();
		Delivery first = Letters.getDelivery(key, Letters.createDelivery(key, Letters.pdf(DeliveryTest.BERLIN, "eins"), ""));
		Delivery second = Letters.getDelivery(key, Letters.createDelivery(key, Letters.pdf(DeliveryTest.BERLIN, "zwei"), ""));
		assertTrue(first.toQueue("sendToPrint"));
		assertTrue(second.toQueue("sendToPrint"));
		assertTrue(Delivery.inWork(first.uniqid));
		for (int i = 0; i < 150 && !REDCarrier.deliveryQueue.isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertTrue(REDCarrier.deliveryQueue.isEmpty());
		assertFalse(Delivery.inWork(first.uniqid));
		assertFalse(Delivery.inWork(second.uniqid));
		assertEquals(50, Letters.getDelivery(key, first.uniqid).status);
		assertEquals(50, Letters.getDelivery(key, second.uniqid).status);
	}
}
