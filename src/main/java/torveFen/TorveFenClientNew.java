/*
 * Runs the same start, part and end XML POST sequence as TorveFenClient, but against the
 * dataTransferNew paths of one fixed host, with no storage-point choice and no TLS setup. Each
 * call builds a fresh client with a 5-second connect timeout and a 30-minute read timeout. A call
 * returns true only for HTTP 200 plus a set success flag in the reply. Progress is printed to
 * standard output.
 */
package torveFen;

import datasets.TransferPartSet;
import datasets.TransferSetNew;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import main.Logger;
import main.REDCarrier;

import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;

public class TorveFenClientNew {

	/**
	 * Taken from REDCarrier when set, otherwise the fixed default; read once when the instance is
	 * created.
	 */
	String host = (REDCarrier.transferHostNew != null) ? REDCarrier.transferHostNew : "http://203.0.113.10:443";

	private Client getConnection() {
		
		Integer timeoutMinutes = 30;
		// 60000 ms per minute times 30 gives 1,800,000 ms, well inside int range.
		Integer timeoutMillis = 60000 * timeoutMinutes;
		//timeout in Milliseconds
		
		ClientConfig configuration = new ClientConfig();
		
		// Connection setup gives up after 5000 ms, while waiting for a slow reply can last up to
		// the read timeout.
		configuration.property(ClientProperties.CONNECT_TIMEOUT,5000);
		configuration.property(ClientProperties.READ_TIMEOUT,timeoutMillis);

		Client client = ClientBuilder.newClient(configuration);
		
		return client;
	}

	/**
	 * Only open catches exceptions: it prints them and returns false. The client is closed either
	 * way.
	 */
	public boolean open(TransferSetNew transfer) {

		boolean success = false;
		
		Client client = getConnection();
		
		System.out.println(client.target(this.host));
		
		WebTarget target = client.target(this.host).path("v1").path("dataTransferNew").path("startTransfer");

		Invocation.Builder builder = target.request(MediaType.APPLICATION_XML);

		try {

			System.out.println("OPEN TRANSFER CONNECTION");

			Response response = builder.post(Entity.entity(transfer, MediaType.APPLICATION_XML));

			System.out.println("OPEN TRANSFER CONNECTION - " + response.getStatusInfo().getReasonPhrase());
			
			System.out.println("OPEN TRANSFER CONNECTION - " + response.getStatusInfo().getStatusCode());

			if (response.getStatus() == 200) {

				transfer = response.readEntity(TransferSetNew.class);

				if (transfer.success) {
					success = true;
				}
			}
			response.close();

		} catch (Exception e) {

			System.out.println(e.toString());

		}
		client.close();

		return success;
	}

	/**
	 * Exceptions from the post are not caught and reach the caller. A failed reply is logged
	 * through Logger as well as printed.
	 */
	public boolean send(TransferPartSet transferPart) {

		Client client = getConnection();

		WebTarget target = client.target(this.host).path("v1").path("dataTransferNew").path("sendTransferPart");
		Invocation.Builder builder = target.request(MediaType.APPLICATION_XML);

		System.out.println("SEND TRANSFER");

		Response response = builder.post(Entity.entity(transferPart, MediaType.APPLICATION_XML));
		
		System.out.println("SEND TRANSFER - " + response.getStatusInfo().getReasonPhrase());
		
		System.out.println("SEND TRANSFER - " + response.getStatusInfo().getStatusCode());

		boolean success = false;

		if (response.getStatus() == 200) {

			transferPart = response.readEntity(TransferPartSet.class);

			if (transferPart.success) {
				success = true;
			}
		}

		if (!success) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "Delivery part sent failed : " + response.getStatusInfo().getReasonPhrase());
			Logger.write(Logger.LOG_LEVEL_ERROR, "Delivery part sent failed : " + response.getStatusInfo().getStatusCode());
			Logger.write(Logger.LOG_LEVEL_ERROR, "Delivery part sent failed : " + response.toString());
		}

		response.close();
		client.close();

		return success;
	}


	/**
	 * Returns false without any error log when the status is not 200 or the reply's success flag
	 * is false.
	 */
	public boolean end(TransferSetNew transfer) {

		Client client = getConnection();

		WebTarget target = client.target(this.host).path("v1").path("dataTransferNew").path("endTransfer");
		Invocation.Builder builder = target.request(MediaType.APPLICATION_XML);

		System.out.println("END TRANSFER CONNECTION");

		Response response = builder.post(Entity.entity(transfer, MediaType.APPLICATION_XML));

		System.out.println("END TRANSFER CONNECTION - " + response.getStatusInfo().getReasonPhrase());
		
		System.out.println("END TRANSFER CONNECTION - " + response.getStatusInfo().getStatusCode());

		boolean success = false;

		if (response.getStatus() == 200) {

			transfer = response.readEntity(TransferSetNew.class);

			if (transfer.success) {
				success = true;
			}
		}

		response.close();
		client.close();

		return success;
	}
}
