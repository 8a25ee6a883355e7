/*
 * Drives a transfer to a remote service through three XML POST calls: startTransfer with the
 * transfer, sendTransferPart with a part, and endTransfer with the transfer. Each call builds a
 * fresh client and closes it before returning. open stores the transfer's storage point in the
 * instance, and send and end reuse it to pick the host, so open must run first on the same
 * instance for the parts to reach the same host. A call returns true only when the reply is HTTP
 * 200 and the returned set's success flag is set.
 */
package torveFen;

import datasets.TransferPartSet;
import datasets.TransferSet;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import main.Logger;
import main.REDCarrier;

public class TorveFenClient {

	/**
	 * Read once per instance from REDCarrier; a null value falls back to the fixed default for
	 * that storage point.
	 */
	String hosts_STORAGEPOINT_TRUSTINRED = (REDCarrier.transferHostTrustinred != null) ? REDCarrier.transferHostTrustinred : "https://transfer-one.example";
	String hosts_STORAGEPOINT_WEBPOST = (REDCarrier.transferHostWebpost != null) ? REDCarrier.transferHostWebpost : "https://transfer-two.example";

	/**
	 * getConnection overwrites this on every call, so this initial value is only seen before the
	 * first call.
	 */
	String host = "https://transfer-one.example";
	/**
	 * Starts at TRUSTINRED; open replaces it with the transfer's own point, and send and end read
	 * whatever the last open left here.
	 */
	String storagePoint = TransferSet.STORAGEPOINT_TRUSTINRED;

	/**
	 * WEBPOST selects the webpost host and any other value selects the trustinred host. Because
	 * this writes this.host, callers must call it before building their target.
	 */
	private Client getConnection() {

		if (this.storagePoint.equals(TransferSet.STORAGEPOINT_WEBPOST)) {

			this.host = hosts_STORAGEPOINT_WEBPOST;

		} else {

			this.host = hosts_STORAGEPOINT_TRUSTINRED;

		}

		Logger.write(Logger.LOG_LEVEL_DEBUG, "CREATE CONNECTION:  " + this.host);

		// This is a substring check, so any host text containing "https" anywhere takes the TLS
		// branch.
		if (host.contains("https")) {

			SSLContext sslcontext = null;

			try {

				sslcontext = SSLContext.getInstance("TLS");
				// default trust managers: server certificates are verified
				sslcontext.init(null, null, new SecureRandom());
			} catch (KeyManagementException e) {
				Logger.write(Logger.LOG_LEVEL_ERROR, "while getConnection (KeyManagementException: " + e.toString());
			} catch (NoSuchAlgorithmException e) {
				Logger.write(Logger.LOG_LEVEL_ERROR, "while getConnection (NoSuchAlgorithmException: " + e.toString());
			}

			Logger.write(Logger.LOG_LEVEL_DEBUG, "CREATED CONNECTION HTTPS");

			Client client = ClientBuilder.newBuilder().sslContext(sslcontext).build();

			// Every request from this client passes through DebugLogging, so each call also writes
			// a request dump.
			client.register(new DebugLogging());

			return client;

		} else {

			Client client = ClientBuilder.newClient();

			client.register(new DebugLogging());

			Logger.write(Logger.LOG_LEVEL_DEBUG, "CREATED CONNECTION HTTP");

			return client;

		}
	}


	public boolean open(TransferSet transfer) {

		boolean success = false;

		// Must be set before getConnection so the host matches this transfer's storage point; it
		// stays set for later send and end calls.
		this.storagePoint = transfer.storagePoint;

		Client client = getConnection();
		WebTarget target = client.target(this.host).path("v1").path("dataTransfer").path("startTransfer");

		Logger.write(Logger.LOG_LEVEL_DEBUG, "CREATED TARGET");

		Invocation.Builder builder = target.request(MediaType.APPLICATION_XML);

		Logger.write(Logger.LOG_LEVEL_DEBUG, "CREATED BUILDER");

		try {

			Logger.write(Logger.LOG_LEVEL_DEBUG, "TRY POST startTransfer");

			// Any exception from here on, including connection failures, goes to the catch below
			// and leaves success false.
			Response response = builder.post(Entity.entity(transfer, MediaType.APPLICATION_XML));

			Logger.write(Logger.LOG_LEVEL_DEBUG, debugResponse(response));

			Logger.write(Logger.LOG_LEVEL_DEBUG, "TRY POST startTransfer - OKAY");

			if (response.getStatus() == 200) {

				// Only the reply's success flag decides the result; the caller's own object is not
				// updated.
				transfer = response.readEntity(TransferSet.class);

				if (transfer.success) {
					success = true;
				}
			}
			response.close();

		} catch (Exception e) {

			Logger.write(Logger.LOG_LEVEL_ERROR, e.toString());
			Logger.write(Logger.LOG_LEVEL_DEBUG, e.toString());

			Logger.write(Logger.LOG_LEVEL_DEBUG, "TRY POST startTransfer - NOT OKAY");
			
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			Logger.write(Logger.LOG_LEVEL_DEBUG, sw.toString());

		}
		// Sits after the try/catch, so the client is closed on both the normal and the exception
		// path.
		client.close();

		return success;
	}


	/**
	 * Creates a human-readable string representation of a Response.
	 * 
	 * @param response The JAX-RS Response object.
	 * @return A formatted string of the response's status, headers, and entity.
	 */
	public String debugResponse(Response response) {
		StringBuilder sb = new StringBuilder();

		// Status
		sb.append("Status: ").append(response.getStatus())
		.append(" (").append(response.getStatusInfo().getReasonPhrase()).append(")\n");

		// Headers
		sb.append("Headers: \n");
		MultivaluedMap<String, String> headers = response.getStringHeaders();
		// Each value list prints through its toString, e.g. Content-Type: [application/xml].
		for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
			sb.append("  ").append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
		}

		// Entity
		if (response.hasEntity()) {
			Object entity = response.getEntity();
			sb.append("Entity: ").append(entity != null ? entity.toString() : "null").append("\n");
		} else {
			sb.append("Entity: None\n");
		}

		return sb.toString();
	}


	/**
	 * Uses the host that getConnection derives from the storage point left by the last open.
	 * Exceptions from the post are not caught here and reach the caller.
	 */
	public boolean send(TransferPartSet transferPart) {

		Client client = getConnection();

		WebTarget target = client.target(this.host).path("v1").path("dataTransfer").path("sendTransferPart");
		Invocation.Builder builder = target.request(MediaType.APPLICATION_XML);

		Response response = builder.post(Entity.entity(transferPart, MediaType.APPLICATION_XML));

		boolean success = false;

		if (response.getStatus() == 200) {

			transferPart = response.readEntity(TransferPartSet.class);

			if (transferPart.success) {
				success = true;
			}
		}

		// A non-200 status or a false success flag logs the reason phrase, the status code and the
		// response text at error level.
		if (!success) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "Delivery part sent failed : " + response.getStatusInfo().getReasonPhrase());
			Logger.write(Logger.LOG_LEVEL_ERROR, "Delivery part sent failed : " + response.getStatusInfo().getStatusCode());
			Logger.write(Logger.LOG_LEVEL_ERROR, "Delivery part sent failed : " + response.toString());
		}

		// The response is closed before the client that produced it.
		response.close();
		client.close();

		return success;
	}


	/**
	 * Uses the same host choice and success rule as send. The server's success flag is also logged
	 * at debug level before it is checked.
	 */
	public boolean end(TransferSet transfer) {

		Client client = getConnection();

		WebTarget target = client.target(this.host).path("v1").path("dataTransfer").path("endTransfer");
		Invocation.Builder builder = target.request(MediaType.APPLICATION_XML);

		Response response = builder.post(Entity.entity(transfer, MediaType.APPLICATION_XML));

		boolean success = false;

		if (response.getStatus() == 200) {

			transfer = response.readEntity(TransferSet.class);

			Logger.write(Logger.LOG_LEVEL_DEBUG, "ENDE Delivery Status : " + transfer.success);

			if (transfer.success) {
				success = true;
			}
		}

		response.close();
		client.close();

		return success;
	}
}
