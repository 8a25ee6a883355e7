/*
 * Exposes department management over REST under a session-key prefix. Each method first passes the
 * key and the caller's remote address to SecurityLayer.access and answers 403 when it is refused.
 * The work is handed to static Department methods. The write methods report their result by
 * throwing WebApplicationException, 202 on success and 204 on failure, and delete also uses 406.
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

import userManagement.Department;
import userManagement.User;

@Path("/{sessionKey}/v1/department")
public class RestInterfaceDepartment
{
	/**
	 * A Provider so each get() yields the current request, whose remote address the access checks
	 * use.
	 */
	@Inject
	private Provider<Request> request;

	@POST
	@Produces(MediaType.APPLICATION_XML)
	@Consumes(MediaType.APPLICATION_XML)
	public boolean add(Department department, @PathParam("sessionKey") String sessionKey )
	{
		if (!SecurityLayer.access(sessionKey, request.get().getRemoteAddr()))
			throw new WebApplicationException(Response.Status.FORBIDDEN);

		if (Department.add(department))
			throw new WebApplicationException(Response.Status.ACCEPTED);
		else
			throw new WebApplicationException(Response.Status.NO_CONTENT);
	}


	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Path("{departmentId}/setUsers")
	public boolean setUsers(ArrayList<User> users, @PathParam("departmentId") String departmentId, @PathParam("sessionKey") String sessionKey )
	{
		if (!SecurityLayer.access(sessionKey, request.get().getRemoteAddr()))
			throw new WebApplicationException(Response.Status.FORBIDDEN);

		// The department is named by the path id, while the users come from the JSON body.
		boolean success = Department.setUsers(departmentId, users);
		if (success)
			throw new WebApplicationException(Response.Status.ACCEPTED);
		else
			throw new WebApplicationException(Response.Status.NO_CONTENT);
	}


	@PUT
	@Consumes(MediaType.APPLICATION_XML)
	@Produces(MediaType.APPLICATION_XML)
	public boolean set(Department department, @PathParam("sessionKey") String sessionKey )
	{
		if (!SecurityLayer.access(sessionKey, request.get().getRemoteAddr()))
			throw new WebApplicationException(Response.Status.FORBIDDEN);

		boolean success = Department.change(department);
		if (success)
			throw new WebApplicationException(Response.Status.ACCEPTED);
		else
			throw new WebApplicationException(Response.Status.NO_CONTENT);
	}




	@GET
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Path("list")
	public ArrayList<Department> getList(@PathParam("sessionKey") String sessionKey )
	{
		if (!SecurityLayer.access(sessionKey, request.get().getRemoteAddr()))
			throw new WebApplicationException(Response.Status.FORBIDDEN);

		// Here the result is returned as the response body instead of being signalled through a
		// status.
		ArrayList<Department> departments = Department.getList();
		return departments;
	}


	@DELETE
	@Consumes(MediaType.APPLICATION_XML)
	@Produces(MediaType.APPLICATION_XML)
	@Path("{departmentId}")
	public boolean deleteDepartment(@PathParam("departmentId") String departmentId, @PathParam("sessionKey") String sessionKey)
	{
		if (!SecurityLayer.access(sessionKey, request.get().getRemoteAddr()))
			throw new WebApplicationException(Response.Status.FORBIDDEN);

		// delete answers with two flags: index 0 is success and index 1 is mmExists. Success wins,
		// so [true, true] gives 202, [false, true] gives 406 and [false, false] gives 204. A list
		// with fewer than two entries makes get throw IndexOutOfBoundsException.
		ArrayList<Boolean> returnList = Department.delete(departmentId);
		boolean success = returnList.get(0);
		boolean mmExists = returnList.get(1);
		if (success)
			throw new WebApplicationException(Response.Status.ACCEPTED);
		else if(mmExists) {
			throw new WebApplicationException(Response.Status.NOT_ACCEPTABLE);
		}
		else
			throw new WebApplicationException(Response.Status.NO_CONTENT);
	}
}
