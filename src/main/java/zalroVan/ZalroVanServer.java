/*
 * Runs a Grizzly HTTP server on its own thread, serving every resource class in the zalroVan
 * package at REDCarrier's service IP and port. start launches that thread once per instance. run
 * builds and starts the server, then blocks reading from standard input.
 */
package zalroVan;

import java.net.URI;

import main.Logger;
import main.REDCarrier;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.message.DeflateEncoder;
import org.glassfish.jersey.message.GZipEncoder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.filter.EncodingFilter;

public class ZalroVanServer implements Runnable {
	private Thread t;

	@Override
	public void run() {
		try {
			final ResourceConfig rc = new ResourceConfig().packages("zalroVan");

			final HttpServer server = GrizzlyHttpServerFactory.createHttpServer(URI.create("http://" + REDCarrier.serviceIp + ":" + REDCarrier.servicePort), rc);

			server.start();
			Logger.write(Logger.LOG_LEVEL_DEBUG, "REST server started: " + REDCarrier.serviceIp + ":" + REDCarrier.servicePort);

			// Keeps this thread waiting until standard input yields a byte or ends; the server is
			// not stopped here.
			System.in.read();
		} catch (Exception e) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "zalroVan Exception while creating: " + e);

			// Only an error whose message mentions the address already in use ends the process
			// with status 1; other errors are just logged.
			if(e.getMessage() != null && e.getMessage().toLowerCase().contains("address already in use"))
			{
				System.exit(1);
			}
		}
	}

	@SuppressWarnings("unused")
	private void enableCompression(ResourceConfig rc)
	{
		rc.registerClasses(EncodingFilter.class, GZipEncoder.class, DeflateEncoder.class);
	}


	public void start() {
		if (t == null) {
			t = new Thread(this);
			t.setName("ZalroVanServer THREAD");
			t.start();
		}
	}
}
