/*
 * Serves group create, list, fetch, change and delete over HTTP. Each handler applies the same
 * SecurityLayer.access check on the session key and the client address, and refuses with 403.
 * Reads return Group objects serialized as XML. Writes report their result only through a thrown
 * WebApplicationException, 202 for true and 204 for false.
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
import javax.ws.rs.core.Response.Status;

import main.SecurityLayer;

import userManagement.Group;

@Path("/{sessionKey}/v1/group")
public class RestInterfaceGroup {

	/**
	 * Read through the Provider on each call to get the current client's remote address.
	 */
	@Inject
	private Provider<org.glassfish.grizzly.http.server.Request> request;

	@POST
	@Produces(MediaType.APPLICATION_XML)
	@Consumes(MediaType.APPLICATION_XML)
	public boolean add(Group group, @PathParam("sessionKey") String sessionKey) {
		// With no braces, only the throw depends on the check; when access is granted, execution
		// goes on to Group.add.
		if (!SecurityLayer.access(sessionKey, request.get().getRemoteAddr()))
			throw new WebApplicationException(Status.FORBIDDEN);
		if (Group.add(group)) {
			throw new WebApplicationException(Status.ACCEPTED);
		}
		else {
			throw new WebApplicationException(Status.NO_CONTENT);
		}
	}
	
	@GET
	@Consumes(MediaType.APPLICATION_XML)
	@Produces(MediaType.APPLICATION_XML)
	@Path("list")
	public ArrayList<Group> getList(@PathParam("sessionKey") String sessionKey) {
		if (!SecurityLayer.access(sessionKey, request.get().getRemoteAddr()))
			throw new WebApplicationException(Status.FORBIDDEN);
		ArrayList<Group> groups = Group.getList();
		return groups;
	}
	
	@GET
	@Consumes(MediaType.APPLICATION_XML)
	@Produces(MediaType.APPLICATION_XML)
	@Path("{groupId}")
	public Group get(@PathParam("sessionKey") String sessionKey, @PathParam("groupId") String groupId) {
		if (!SecurityLayer.access(sessionKey, request.get().getRemoteAddr()))
			throw new WebApplicationException(Status.FORBIDDEN);
		// The result of Group.get for the path id is returned as it is and serialized as XML.
		Group group = Group.get(groupId);
		return group;
	}
	
	@PUT
	@Consumes(MediaType.APPLICATION_XML)
	@Produces(MediaType.APPLICATION_XML)
	public boolean set(Group group, @PathParam("sessionKey") String sessionKey) {
		if (!SecurityLayer.access(sessionKey, request.get().getRemoteAddr()))
			throw new WebApplicationException(Status.FORBIDDEN);
		
		// The boxed Boolean is unboxed by the if, so a null from change ends in a
		// NullPointerException rather than 204.
		Boolean success = Group.change(group);
		if (success) {
			throw new WebApplicationException(Status.ACCEPTED);
		}
		else {
			throw new WebApplicationException(Status.NO_CONTENT);
		}
	}
	
	@DELETE
	@Consumes(MediaType.APPLICATION_XML)
	@Produces(MediaType.APPLICATION_XML)
	@Path("{groupId}")
	public boolean delete(@PathParam("groupId") String groupId, @PathParam("sessionKey") String sessionKey) {
		if (!SecurityLayer.access(sessionKey, request.get().getRemoteAddr())) {
			throw new WebApplicationException(Status.FORBIDDEN);
		}

		// Works on a Group built from the path id alone, while add and change take the posted
		// object.
		Group group = new Group(groupId);
		if (group.delete()) {
			throw new WebApplicationException(Status.ACCEPTED);
		}
		else {
			throw new WebApplicationException(Status.NO_CONTENT);
		}
	}
}
