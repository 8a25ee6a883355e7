/*
 * Accepts a login as a posted User under /{sessionKey}/v1/userauthorization. It hands the User,
 * the session key from the path and the caller's remote address to User.authorization, and returns
 * whatever User that produces.
 */
package zalroVan;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.glassfish.grizzly.http.server.Request;

import userManagement.User;

@Path(RestInterfaceUserAuthorization.webContextPath)
public class RestInterfaceUserAuthorization {
	final static String webContextPath = "/{sessionKey}/v1/userauthorization";
	@Inject
	private Provider<Request> request;

	@POST
	@Produces(MediaType.APPLICATION_XML)
	@Consumes(MediaType.APPLICATION_XML)
	public User interfaceLogin(User user, @PathParam("sessionKey") String sessionKey) {
		return User.authorization(user, sessionKey, request.get().getRemoteAddr());
	}
}
