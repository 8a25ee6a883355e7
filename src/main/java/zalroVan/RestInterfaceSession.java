/*
 * Serves session registration, session checks and interface-update downloads under /v1/session.
 * The registration and check calls pass the caller's remote address to Session together with the
 * request data.
 */
package zalroVan;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import main.Logger;
import main.Session;
import main.Updater;

import org.glassfish.grizzly.http.server.Request;

@Path(RestInterfaceSession.webContextPath)
public class RestInterfaceSession {
	final static String webContextPath = "/v1/session";
	/**
	 * get() yields the request being served, whose remote address is passed on.
	 */
	@Inject
	private Provider<Request> request;

	@POST
	@Produces(MediaType.APPLICATION_XML)
	@Consumes(MediaType.APPLICATION_XML)
	public Session interfaceRegistration(Session session) {

		Session sess = null;

		try {

			sess = Session.registerSession(session, request.get().getRemoteAddr());

		} catch (Exception e) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "register Session failed: " + e.toString());

			System.out.println("session 2");
			sess = new Session();
		}

		return sess;

	}

	@GET
	@Produces(MediaType.APPLICATION_XML)
	@Consumes(MediaType.APPLICATION_XML)
	public Session checkSession(@QueryParam("sessionKey") String sessionKey) {
		return Session.checkSession(sessionKey, request.get().getRemoteAddr());
	}

	@GET
	@Produces(MediaType.TEXT_PLAIN)
	@Consumes(MediaType.APPLICATION_XML)
	@Path("getUpdate/{interfaceVersion}")
	public byte[] getUpdate(
			@PathParam("interfaceVersion") String interfaceVersion)
	{
		// interfaceVersion is the last path segment, e.g. /v1/session/getUpdate/3 passes "3", and
		// the returned bytes are sent as text/plain.
		return Updater.getInterfaceUpdate(interfaceVersion);
	}



}
