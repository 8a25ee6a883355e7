package main;

import org.junit.jupiter.api.BeforeAll;

/**
 * Test classes that speak to the started service, with one session key.
 */
abstract class ServiceTest {
	static String key;

	/**
	 * Runs once per test class; each class gets its own session key, but the service starts only
	 * once.
	 */
	@BeforeAll
	static void startService() throws Exception {
		TestService.start();
		key = TestService.session();
	}
}
