package restManagementWebservice;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import main.Logger;
import main.REDCarrier;

/**
 * Client of the provider's management service: the customer of REDCarrier.serial, prices and
 * interface updates. Its base address is the setting managementServiceUri.
 */
public class RestManagementWebservice {

	/**
	 * Created once at class load and shared by every call.
	 */
	private static final Client client = ClientBuilder.newClient();

	private static WebTarget getTarget() {
		// The setting is read at each call, so a change takes effect at the next request.
		return client.target(REDCarrier.managementServiceUri).path("v1");
	}

	/**
	 * Answers the text of a GET, null when the service can't be reached or answers no 200.
	 */
	private static String getText(WebTarget target) {
		try {
			Response response = target.request(MediaType.TEXT_PLAIN).get();
			String text = null;
			if (response.getStatus() == 200) {
				// Trimmed so that a trailing line break doesn't end up in ids or versions.
				text = response.readEntity(String.class).trim();
			}
			// Closed whether or not the status is 200.
			response.close();
			return text;
		} catch (Exception e) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "Management service: " + e.toString());
		}
		return null;
	}

	private static String getCustomerField(String field) {
		// E.g. customer/<serial>/id below v1.
		String text = getText(getTarget().path("customer").path(REDCarrier.serial).path(field));
		// "" stands for both no value and no answer.
		return (text != null) ? text : "";
	}

	public static boolean checkConnection() {
		// Reachable only when ping answers 200.
		return getText(getTarget().path("ping")) != null;
	}

	/**
	 * The customer id of REDCarrier.serial, "" when there is none.
	 */
	public static String getWebUserIdBySerial() {
		return getCustomerField("id");
	}

	public static String getCompanyName() {
		return getCustomerField("companyName");
	}

	public static String getReseller() {
		return getCustomerField("reseller");
	}

	public static String getCurrency() {
		return getCustomerField("currency");
	}

	public static String getBudget() {
		return getCustomerField("budget");
	}

	/**
	 * The price of a letter as a number in text; simplexFlag is "1" for one-sided, colorFlag "1"
	 * for colour, country the ISO3 code of the address; null when the service can't be reached.
	 */
	public static String getPrice(String simplexFlag, String colorFlag, String pages, String country, Integer mailtype) {
		// A null country is sent as an empty parameter, not left out.
		return getText(getTarget().path("price").queryParam("serial", REDCarrier.serial).queryParam("simplex", simplexFlag)
				.queryParam("color", colorFlag).queryParam("pages", pages).queryParam("country", (country != null) ? country : "")
				.queryParam("mailtype", mailtype));
	}

	/**
	 * The version of the newest interface update package, "" when there is none.
	 */
	public static String getInterfaceUpdateVersion() {
		String version = getText(getTarget().path("update").path("interface"));
		return (version != null) ? version : "";
	}

	public static byte[] getInterfaceUpdate(String version) {
		try {
			// The version is one path segment, e.g. update/interface/1.3.15.
			Response response = getTarget().path("update").path("interface").path(version).request(MediaType.APPLICATION_OCTET_STREAM).get();
			byte[] bytes = null;
			if (response.getStatus() == 200) {
				// Null when the status isn't 200.
				bytes = response.readEntity(byte[].class);
			}
			response.close();
			return bytes;
		} catch (Exception e) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "Management service: " + e.toString());
		}
		return null;
	}
}
