/*
 * Offers user read, list, add, change, password and delete operations under /{sessionKey}/v1/user.
 * Each method first asks SecurityLayer whether the session key is valid for the caller's remote
 * address, and answers 403 if not. The write operations never return their boolean. Instead they
 * throw 202 Accepted on success or 204 No Content on failure.
 */
package zalroVan;

import java.util.ArrayList;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import main.SecurityLayer;

import org.glassfish.grizzly.http.server.Request;

import userManagement.User;

@Path("/{sessionKey}/v1/user")
public class RestInterfaceUser {
	@Inject
	private Provider<Request> request;

	@GET
	@Consumes(MediaType.APPLICATION_XML)
	@Produces(MediaType.APPLICATION_XML)
	@Path("{userId}")
	public User get(@PathParam("userId") String userId, @PathParam("sessionKey") String sessionKey) {
		if (!SecurityLayer.access(sessionKey, request.get().getRemoteAddr())) {throw new WebApplicationException(Response.Status.FORBIDDEN);}

		// For example, GET /abc/v1/user/42 checks key "abc" and reads user "42".
		User user = User.read(userId);

		return user;
	}

	/**
	 * JAX-RS prefers the literal "list" segment over the {userId} template, so GET .../user/list
	 * always lands here.
	 */
	@GET
	@Consumes(MediaType.APPLICATION_XML)
	@Produces(MediaType.APPLICATION_XML)
	@Path("list")
	public ArrayList<User> getList(@PathParam("sessionKey") String sessionKey) {
		if (!SecurityLayer.access(sessionKey, request.get().getRemoteAddr())) {throw new WebApplicationException(Response.Status.FORBIDDEN);}

		ArrayList<User> users = User.getList();

		return users;
	}

	@PUT
	@Consumes(MediaType.APPLICATION_XML)
	@Produces(MediaType.APPLICATION_XML)
	@Path("setpassword")
	public boolean setPassword(User user,
			@PathParam("sessionKey") String sessionKey) {
		if (!SecurityLayer.access(sessionKey, request.get().getRemoteAddr())) {throw new WebApplicationException(Response.Status.FORBIDDEN);}

		boolean success = User.setPassword(user);
		// Throwing with a success status makes Jersey answer 202 with no body; the declared
		// boolean is never returned.
		if (success) {	throw new WebApplicationException(Response.Status.ACCEPTED);} 
		else {	throw new WebApplicationException(Response.Status.NO_CONTENT);}
	}

	/**
	 * A PUT on the base path changes a user; passwords go through the separate setpassword path.
	 */
	@PUT
	@Consumes(MediaType.APPLICATION_XML)
	@Produces(MediaType.APPLICATION_XML)
	public boolean set(User user,
			@PathParam("sessionKey") String sessionKey) {
		if (!SecurityLayer.access(sessionKey, request.get().getRemoteAddr())) {throw new WebApplicationException(Response.Status.FORBIDDEN);}

		Boolean written = User.change(user);
		if (written) {	throw new WebApplicationException(Response.Status.ACCEPTED);} 
		else {	throw new WebApplicationException(Response.Status.NO_CONTENT);}
	}

	@POST
	@Produces(MediaType.APPLICATION_XML)
	@Consumes(MediaType.APPLICATION_XML)
	public boolean add(User user,
			@PathParam("sessionKey") String sessionKey) {
		if (!SecurityLayer.access(sessionKey, request.get().getRemoteAddr())) {throw new WebApplicationException(Response.Status.FORBIDDEN);}

		boolean success = User.add(user);
		if (success) {	throw new WebApplicationException(Response.Status.ACCEPTED);} 
		else {	throw new WebApplicationException(Response.Status.NO_CONTENT);}
	}

	@DELETE
	@Consumes(MediaType.APPLICATION_XML)
	@Produces(MediaType.APPLICATION_XML)
	@Path("{userId}")
	public boolean delete(@PathParam("userId") String userId, @PathParam("sessionKey") String sessionKey) {
		if (!SecurityLayer.access(sessionKey, request.get().getRemoteAddr())) {throw new WebApplicationException(Response.Status.FORBIDDEN);}

		User user = User.read(userId);
		// The user is loaded first and then deleted through its own delete method, whose result
		// selects 202 or 204.
		if (user.delete()) {
			throw new WebApplicationException(Response.Status.ACCEPTED);
		} else {
			throw new WebApplicationException(Response.Status.NO_CONTENT);
		}
	}
}
