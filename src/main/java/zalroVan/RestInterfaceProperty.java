/*
 * Serves textmark and hotfolder settings over HTTP with JSON bodies, each at three scopes: one
 * user, one group, or global. Every handler checks the session key and the caller's address with
 * SecurityLayer.access and answers 403 when refused. Posts take a list, skip items whose
 * alreadyExists() is true, add the rest, and fold every add result into one flag. Deletes pass the
 * path id to a static method for the chosen scope. Both report through a thrown
 * WebApplicationException, 202 for success and 204 for failure, and reads return the scope's list
 * as JSON.
 */
package zalroVan;

import java.util.ArrayList;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.Status;

import main.Hotfolder;
import main.License;
import main.SecurityLayer;
import main.Textmark;

@Path("/{sessionKey}/v1/property")
public class RestInterfaceProperty {

	/**
	 * Static, so it is created once when the class is initialized and shared by every instance of
	 * this resource.
	 */
	static License lic = new License();

	/**
	 * Resolved through the Provider on each call, so the address checked is that of the request
	 * being served.
	 */
	@Inject
	private Provider<org.glassfish.grizzly.http.server.Request> request;

	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	@Path("{userId}/postTextmarkToUser")
	public void postTextmarkToUser( ArrayList<Textmark> textmarks , @PathParam("userId") String userId, @PathParam("sessionKey") String sessionKey) {
		// With no braces, only the throw is conditional; when access is granted, execution falls
		// through to the loop.
		if (!SecurityLayer.access(sessionKey, request.get().getRemoteAddr()))
			throw new WebApplicationException(Status.FORBIDDEN);

		// Any item that fails to be added gives 204, even when later items succeed. Items that
		// already exist are skipped and do not change the flag. An empty list therefore gives 202.
		boolean success = true;
		// success &= x evaluates addToUser every time before combining. An item that fails does
		// not stop the remaining items from being added.
		for (Textmark textmark : textmarks) {
			// alreadyExists() is asked of the item alone, without the user id, and the same test
			// guards the group and global variants.
			if (!textmark.alreadyExists()) {
				success &= textmark.addToUser(userId);
			}
		}

		if (success) {
			throw new WebApplicationException(Status.ACCEPTED);
		}
		else {
			throw new WebApplicationException(Status.NO_CONTENT);
		}
	}

	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	@Path("{groupId}/postTextmarkToGroup")
	public void postTextmarkToGroup( ArrayList<Textmark> textmarks , @PathParam("groupId") String groupId, @PathParam("sessionKey") String sessionKey) {
		if (!SecurityLayer.access(sessionKey, request.get().getRemoteAddr()))
			throw new WebApplicationException(Status.FORBIDDEN);

		// Same rule as for users: any failed insert gives 204, and an empty list or a list of
		// existing items gives 202.
		boolean success = true;
		for (Textmark textmark : textmarks) {
			// As with users, items that come after a failed add are still sent to addToGroup,
			// because &= does not short-circuit.
			if (!textmark.alreadyExists()) {
				success &= textmark.addToGroup(groupId);
			}
		}

		if (success) {
			throw new WebApplicationException(Status.ACCEPTED);
		}
		else {
			throw new WebApplicationException(Status.NO_CONTENT);
		}
	}

	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	@Path("postTextmarkToGlobal")
	public void postTextmarkToGlobal( ArrayList<Textmark> textmarks, @PathParam("sessionKey") String sessionKey) {
		if (!SecurityLayer.access(sessionKey, request.get().getRemoteAddr()))
			throw new WebApplicationException(Status.FORBIDDEN);

		// Global variant; a partial failure gives 204.
		boolean success = true;
		for (Textmark textmark : textmarks) {
			// Example: three new items whose adds give true, false and true leave success false,
			// so the response is 204 although two were stored.
			if (!textmark.alreadyExists()) {
				success &= textmark.addGlobal();
			}
		}

		if (success) {
			throw new WebApplicationException(Status.ACCEPTED);
		}
		else {
			throw new WebApplicationException(Status.NO_CONTENT);
		}
	}

	@DELETE
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Path("{textmarkId}/deleteTextmarkFromUser")
	public boolean deleteTextmarkFromUser( @PathParam("textmarkId") String textmarkId, @PathParam("sessionKey") String sessionKey) {
		if (!SecurityLayer.access(sessionKey, request.get().getRemoteAddr())) {
			throw new WebApplicationException(Status.FORBIDDEN);
		}

		// The path carries only the textmark id, so no user id reaches deleteFromUser.
		boolean success = Textmark.deleteFromUser(textmarkId);

		if (success) {
			throw new WebApplicationException(Status.ACCEPTED);
		}
		else {
			throw new WebApplicationException(Status.NO_CONTENT);
		}
	}

	@DELETE
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Path("{textmarkId}/deleteTextmarkFromGroup")
	public boolean deleteTextmarkFromGroup( @PathParam("textmarkId") String textmarkId, @PathParam("sessionKey") String sessionKey) {
		if (!SecurityLayer.access(sessionKey, request.get().getRemoteAddr())) {
			throw new WebApplicationException(Status.FORBIDDEN);
		}

		// As with the user variant, only the textmark id is passed; the group is not named in this
		// path.
		boolean success = Textmark.deleteFromGroup(textmarkId);

		if (success) {
			throw new WebApplicationException(Status.ACCEPTED);
		}
		else {
			throw new WebApplicationException(Status.NO_CONTENT);
		}
	}

	@DELETE
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Path("{textmarkId}/deleteTextmarkFromGlobal")
	public boolean deleteTextmarkFromGlobal( @PathParam("textmarkId") String textmarkId, @PathParam("sessionKey") String sessionKey) {
		if (!SecurityLayer.access(sessionKey, request.get().getRemoteAddr())) {
			throw new WebApplicationException(Status.FORBIDDEN);
		}

		// True from deleteGlobal gives 202 and false gives 204; the boolean return type is never
		// used as a body.
		boolean success = Textmark.deleteGlobal(textmarkId);

		if (success) {
			throw new WebApplicationException(Status.ACCEPTED);
		}
		else {
			throw new WebApplicationException(Status.NO_CONTENT);
		}
	}

	@GET
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Path("{userId}/getTextmarkFromUser")
	public ArrayList<Textmark> getTextmarkFromUser( @PathParam("userId") String userId, @PathParam("sessionKey") String sessionKey) {
		if (!SecurityLayer.access(sessionKey, request.get().getRemoteAddr()))
			throw new WebApplicationException(Status.FORBIDDEN);

		// The list from getFromUser is returned as it is and serialized as JSON.
		return Textmark.getFromUser(userId);
	}

	@GET
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Path("{groupId}/getTextmarkFromGroup")
	public ArrayList<Textmark> getTextmarkFromGroup( @PathParam("groupId") String groupId, @PathParam("sessionKey") String sessionKey) {
		if (!SecurityLayer.access(sessionKey, request.get().getRemoteAddr()))
			throw new WebApplicationException(Status.FORBIDDEN);

		// Same shape as the user read, keyed by the group id from the path.
		return Textmark.getFromGroup(groupId);
	}

	@GET
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Path("getTextmarkFromGlobal")
	public ArrayList<Textmark> getTextmarkFromGlobal( @PathParam("sessionKey") String sessionKey) {
		if (!SecurityLayer.access(sessionKey, request.get().getRemoteAddr()))
			throw new WebApplicationException(Status.FORBIDDEN);

		// Needs no id, so its path is a single literal segment under the property root.
		return Textmark.getFromGlobal();
	}



	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	@Path("{userId}/postHotfolderToUser")
	public void postHotfolderToUser( ArrayList<Hotfolder> hotfolders , @PathParam("userId") String userId, @PathParam("sessionKey") String sessionKey) {
		if (!SecurityLayer.access(sessionKey, request.get().getRemoteAddr()))
			throw new WebApplicationException(Status.FORBIDDEN);

		// Same pattern as the textmarks: existing hotfolders are skipped, and any failed insert
		// gives 204.
		boolean success = true;
		// Hotfolders follow the textmark rules, and &= still calls addToUser for every new item
		// after a failure.
		for (Hotfolder hotfolder : hotfolders) {
			if (!hotfolder.alreadyExists()) {
				success &= hotfolder.addToUser(userId);
			}
		}

		if (success) {
			throw new WebApplicationException(Status.ACCEPTED);
		}
		else {
			throw new WebApplicationException(Status.NO_CONTENT);
		}
	}

	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	@Path("{groupId}/postHotfolderToGroup")
	public void postHotfolderToGroup( ArrayList<Hotfolder> hotfolders , @PathParam("groupId") String groupId, @PathParam("sessionKey") String sessionKey) {
		if (!SecurityLayer.access(sessionKey, request.get().getRemoteAddr()))
			throw new WebApplicationException(Status.FORBIDDEN);

		// Group variant; any failed insert gives 204, and an empty list gives 202.
		boolean success = true;
		for (Hotfolder hotfolder : hotfolders) {
			if (!hotfolder.alreadyExists()) {
				// Example: an empty list runs no adds, so success stays true and the response is
				// 202.
				success &= hotfolder.addToGroup(groupId);
			}
		}

		if (success) {
			throw new WebApplicationException(Status.ACCEPTED);
		}
		else {
			throw new WebApplicationException(Status.NO_CONTENT);
		}
	}

	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	@Path("postHotfolderToGlobal")
	public void postHotfolderToGlobal( ArrayList<Hotfolder> hotfolders, @PathParam("sessionKey") String sessionKey) {
		if (!SecurityLayer.access(sessionKey, request.get().getRemoteAddr()))
			throw new WebApplicationException(Status.FORBIDDEN);

		boolean success = true;
		// Global variant with the same status rule.
		for (Hotfolder hotfolder : hotfolders) {
			if (!hotfolder.alreadyExists()) {
				// Each hotfolder not yet present goes to addGlobal, and any false result gives 204
				// for the whole request.
				success &= hotfolder.addGlobal();
			}
		}

		if (success) {
			throw new WebApplicationException(Status.ACCEPTED);
		}
		else {
			throw new WebApplicationException(Status.NO_CONTENT);
		}
	}

	@DELETE
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Path("{hotfolderId}/deleteHotfolderFromUser")
	public boolean deleteHotfolderFromUser( @PathParam("hotfolderId") String hotfolderId, @PathParam("sessionKey") String sessionKey) {
		if (!SecurityLayer.access(sessionKey, request.get().getRemoteAddr())) {
			throw new WebApplicationException(Status.FORBIDDEN);
		}

		// Only the hotfolder id from the path is passed, so no user id reaches deleteFromUser.
		boolean success = Hotfolder.deleteFromUser(hotfolderId);

		if (success) {
			throw new WebApplicationException(Status.ACCEPTED);
		}
		else {
			throw new WebApplicationException(Status.NO_CONTENT);
		}
	}

	@DELETE
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Path("{hotfolderId}/deleteHotfolderFromGroup")
	public boolean deleteHotfolderFromGroup( @PathParam("hotfolderId") String hotfolderId, @PathParam("sessionKey") String sessionKey) {
		if (!SecurityLayer.access(sessionKey, request.get().getRemoteAddr())) {
			throw new WebApplicationException(Status.FORBIDDEN);
		}

		// The outcome maps to 202 or 204 in the same way as the other deletes.
		boolean success = Hotfolder.deleteFromGroup(hotfolderId);

		if (success) {
			throw new WebApplicationException(Status.ACCEPTED);
		}
		else {
			throw new WebApplicationException(Status.NO_CONTENT);
		}
	}

	@DELETE
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Path("{hotfolderId}/deleteHotfolderFromGlobal")
	public boolean deleteHotfolderFromGlobal( @PathParam("hotfolderId") String hotfolderId, @PathParam("sessionKey") String sessionKey) {
		if (!SecurityLayer.access(sessionKey, request.get().getRemoteAddr())) {
			throw new WebApplicationException(Status.FORBIDDEN);
		}

		// Removes the global entry for the id; no scope owner is passed.
		boolean success = Hotfolder.deleteGlobal(hotfolderId);

		if (success) {
			throw new WebApplicationException(Status.ACCEPTED);
		}
		else {
			throw new WebApplicationException(Status.NO_CONTENT);
		}
	}

	@GET
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Path("{userId}/getHotfolderFromUser")
	public ArrayList<Hotfolder> getHotfolderFromUser( @PathParam("userId") String userId, @PathParam("sessionKey") String sessionKey) {
		if (!SecurityLayer.access(sessionKey, request.get().getRemoteAddr()))
			throw new WebApplicationException(Status.FORBIDDEN);

		// The list from getFromUser is returned as it is and serialized as JSON.
		return Hotfolder.getFromUser(userId);
	}

	@GET
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Path("{groupId}/getHotfolderFromGroup")
	public ArrayList<Hotfolder> getHotfolderFromGroup( @PathParam("groupId") String groupId, @PathParam("sessionKey") String sessionKey) {
		if (!SecurityLayer.access(sessionKey, request.get().getRemoteAddr()))
			throw new WebApplicationException(Status.FORBIDDEN);

		// Keyed by the group id from the path.
		return Hotfolder.getFromGroup(groupId);
	}

	@GET
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Path("getHotfolderFromGlobal")
	public ArrayList<Hotfolder> getHotfolderFromGlobal( @PathParam("sessionKey") String sessionKey) {
		if (!SecurityLayer.access(sessionKey, request.get().getRemoteAddr()))
			throw new WebApplicationException(Status.FORBIDDEN);

		// Needs no path parameter apart from the session key.
		return Hotfolder.getFromGlobal();
	}

}
