/*
 * Wraps a JAX-RS client bound to one base URI. postSession sends a Session as XML to
 * base/v1/session and returns the Session the server sends back.
 */
package main;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class Rest {
	
	public String serviceBaseUri;
	
	public String versionPath = "v1";
	public String credentials_user = "";
	public String credentials_password = "";
	public String credentials_secret = "";

	private Client client = null;



	/**
	 * One client is created per Rest instance and reused for every call.
	 */
	public Rest(String vServiceBaseUri) {
		this.serviceBaseUri = vServiceBaseUri;
		client = ClientBuilder.newClient();    
	}

	public Session postSession(Session session) 
	{
		WebTarget target = client.target(serviceBaseUri).path("v1").path("session");
		Invocation.Builder builder = target.request(MediaType.APPLICATION_XML);
		Response response = builder.post(Entity.entity(session, MediaType.APPLICATION_XML));
		System.out.println(response.toString());
		// The finally closes the response even if reading the entity throws.
		try {
			return response.readEntity(Session.class);
		} finally {
			response.close();
		}
	}
}
