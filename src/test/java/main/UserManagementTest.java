/*
 * Exercises user, session, group and department handling over the REST interface of the one
 * service all test classes share, authorized by the session key from ServiceTest. Because data
 * stays between tests, each test creates its own users and groups under distinct names or fresh
 * UUIDs. addUser and login send passwords encrypted as a client does, userIdByName finds ids
 * through the user list, and some tests read or change Session.sessions directly to check what the
 * server recorded.
 */
package main;

import static main.TestService.request;
import static main.TestService.tag;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import constants.Constants;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class UserManagementTest extends ServiceTest {

	/**
	 * Expects 202 for the add, then returns the new id found by name, or null if the list does not
	 * show it.
	 */
	static String addUser(String name, String password) throws Exception {
		assertEquals(202, request("POST", "/" + key + "/v1/user", "application/xml",
				"<user><name>" + name + "</name><password>" + TestService.encrypt(password) + "</password></user>").statusCode());
		return userIdByName(name);
	}

	static String userIdByName(String name) throws Exception {
		// Splitting on the closing tag leaves one user per piece, so tag reads the name of that
		// user only.
		for (String user : request("GET", "/" + key + "/v1/user/list", "application/xml", null).body().split("</user>")) {
			if (name.equals(tag(user, "name"))) {
				// The nested permission, groups and groupadmins blocks are removed first so that
				// tag finds the user's own id and not one inside them.
				return tag(user.replaceAll("(?s)<permission>.*?</permission>|<groups>.*?</groups>|<groupadmins>.*?</groupadmins>", ""), "id");
			}
		}
		return null;
	}

	/**
	 * Returns the raw reply; the login is sent under the given session key, so a success binds the
	 * user to that session.
	 */
	static String login(String sessionKey, String name, String password) throws Exception {
		return request("POST", "/" + sessionKey + "/v1/userauthorization", "application/xml",
				"<user><name>" + name + "</name><password>" + TestService.encrypt(password) + "</password></user>").body();
	}

	@Test
	void sessionIsRegisteredCheckedAndPostedThroughRest() throws Exception {
		// The key goes in the query string here, not in the path as on the other routes.
		String body = request("GET", "/v1/session?sessionKey=" + key, "application/xml", null).body();
		assertEquals("true", tag(body, "successful"));
		Session session = new Rest(TestService.base()).postSession(new Session());
		assertTrue(session.successful);
		// 36 characters, the length of UUID.randomUUID().toString().
		assertEquals(36, session.sessionKey.length());
		assertEquals("false", tag(request("GET", "/v1/session?sessionKey=unknown", "application/xml", null).body(), "successful"));
	}

	@Test
	void wrongExpiredOrForeignKeyIsForbidden() throws Exception {
		assertEquals(403, request("GET", "/unknown/v1/user/list", "application/xml", null).statusCode());
		String foreign = TestService.session();
		// A fresh key from this client is accepted, so the 403 below comes only from the other
		// source address.
		assertEquals(200, request("GET", "/" + foreign + "/v1/group/list", "application/xml", null).statusCode());
		try (Socket s = new Socket(InetAddress.getByName("127.0.0.1"), TestService.servicePort, InetAddress.getByName("127.0.0.2"), 0)) {
			OutputStream out = s.getOutputStream();
			out.write(("GET /" + foreign + "/v1/group/list HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			InputStream in = s.getInputStream();
			assertTrue(new String(in.readAllBytes(), StandardCharsets.US_ASCII).startsWith("HTTP/1.1 403"));
		}
		String expired = TestService.session();
		// Moves lastUsed back by sessionValidity plus one, so the session counts as expired
		// without waiting.
		Session.sessions.get(expired).lastUsed -= Constants.sessionValidity + 1;
		assertEquals(403, request("GET", "/" + expired + "/v1/department/list", "application/json", null).statusCode());
	}

	@Test
	void logInWithEncryptedPassword() throws Exception {
		String id = addUser("anna", "geheim");
		String own = TestService.session();
		// A wrong password gives validReason 50, and the failed attempt must leave the session
		// without a user.
		assertEquals("50", tag(login(own, "anna", "falsch"), "validReason"));
		assertNull(Session.sessions.get(own).userId);
		// An unknown name gives 51, success gives 0 with valid true, and the session then holds
		// that user's name and id.
		assertEquals("51", tag(login(own, "nobody", "geheim"), "validReason"));
		String ok = login(own, "anna", "geheim");
		assertEquals("0", tag(ok, "validReason"));
		assertEquals("true", tag(ok, "valid"));
		assertEquals("anna", Session.getUser(own).name);
		assertEquals(id, Session.getUser(own).id);
	}

	@Test
	void usersAreAddedReadChangedGivenPasswordsAndDeleted() throws Exception {
		String id = addUser("bert", "eins");
		String user = request("GET", "/" + key + "/v1/user/" + id, "application/xml", null).body();
		assertEquals("bert", tag(user, "name"));
		// One PUT both renames the user to bernd and sets su to 1.
		assertEquals(202, request("PUT", "/" + key + "/v1/user", "application/xml", "<user><id>" + id + "</id><name>bernd</name><su>1</su></user>").statusCode());
		assertEquals("1", tag(request("GET", "/" + key + "/v1/user/" + id, "application/xml", null).body(), "su"));
		assertEquals(202, request("PUT", "/" + key + "/v1/user/setpassword", "application/xml",
				"<user><id>" + id + "</id><password>" + TestService.encrypt("zwei") + "</password></user>").statusCode());
		// After setpassword the old password fails with 50 and the new one logs in.
		assertEquals("50", tag(login(key, "bernd", "eins"), "validReason"));
		assertEquals("0", tag(login(key, "bernd", "zwei"), "validReason"));
		assertEquals(202, request("DELETE", "/" + key + "/v1/user/" + id, "application/xml", null).statusCode());
		assertNull(userIdByName("bernd"));
		// Once the user is deleted, the name is unknown again, so the login gives 51.
		assertEquals("51", tag(login(key, "bernd", "zwei"), "validReason"));
	}

	@Test
	void groupsKeepMembersAdminsAndPermissionsAndUsersMergeThem() throws Exception {
		String carla = addUser("carla", "pw");
		String dora = addUser("dora", "pw");
		String g1 = UUID.randomUUID().toString();
		String g2 = UUID.randomUUID().toString();
		assertEquals(202, request("POST", "/" + key + "/v1/group", "application/xml", "<group><id>" + g1 + "</id><name>Versand</name></group>").statusCode());
		assertEquals(202, request("POST", "/" + key + "/v1/group", "application/xml", "<group><id>" + g2 + "</id><name>Buchhaltung</name></group>").statusCode());
		// Access entry deliverySendReleased; %d takes the value each group grants.
		String permission = "<permission><access><entry><key>deliverySendReleased</key><value>%d</value></entry></access></permission>";
		// Group g1 gets carla and dora as members, carla as admin and value 1002; g2 below gets
		// only carla and value 1003.
		assertEquals(202, request("PUT", "/" + key + "/v1/group", "application/xml", "<group><id>" + g1 + "</id><name>Versand Nord</name><users><id>" + carla
				+ "</id></users><users><id>" + dora + "</id></users><useradmins><id>" + carla + "</id></useradmins>" + String.format(permission, 1002) + "</group>").statusCode());
		assertEquals(202, request("PUT", "/" + key + "/v1/group", "application/xml",
				"<group><id>" + g2 + "</id><name>Buchhaltung</name><users><id>" + carla + "</id></users>" + String.format(permission, 1003) + "</group>").statusCode());

		String group = request("GET", "/" + key + "/v1/group/" + g1, "application/xml", null).body();
		assertEquals("Versand Nord", tag(group, "name"));
		assertEquals(2, TestService.count(group, "<users>"));
		assertTrue(group.contains("<key>deliverySendReleased</key><value>1002</value>"));
		assertTrue(request("GET", "/" + key + "/v1/group/list", "application/xml", null).body().contains("Buchhaltung"));

		// 1003 comes before 1002 in the priority list "1001,1003,1002"
		String user = request("GET", "/" + key + "/v1/user/" + carla, "application/xml", null).body();
		assertTrue(user.contains("<key>deliverySendReleased</key><value>1003</value>"), user);
		// The groupadmins block is removed so that only carla's two group memberships are counted.
		assertEquals(2, TestService.count(user.replaceAll("(?s)<groupadmins>.*?</groupadmins>", ""), "<groups>"));
		// carla's admin rights come from g1 only, so its id opens her groupadmins block.
		assertTrue(user.matches("(?s).*<groupadmins><id>" + g1 + "</id>.*"), user);

		assertEquals(202, request("DELETE", "/" + key + "/v1/group/" + g2, "application/xml", null).statusCode());
		// Compares the full name element, since the text alone could also appear elsewhere in the
		// list.
		assertFalse(request("GET", "/" + key + "/v1/group/list", "application/xml", null).body().contains("<name>Buchhaltung</name>"));
	}

	@Test
	void departmentsWithUsersAndCostUnit() throws Exception {
		String emil = addUser("emil", "pw");
		String dep = UUID.randomUUID().toString();
		assertEquals(202, request("POST", "/" + key + "/v1/department", "application/xml",
				"<department><id>" + dep + "</id><name>Vertrieb</name><costunit>4100</costunit></department>").statusCode());
		assertEquals(202, request("PUT", "/" + key + "/v1/department", "application/xml",
				"<department><id>" + dep + "</id><name>Vertrieb Süd</name><costunit>4200</costunit></department>").statusCode());
		// Sets the members from a JSON list of objects that carry only an id.
		assertEquals(202, request("PUT", "/" + key + "/v1/department/" + dep + "/setUsers", "application/json", "[{\"id\":\"" + emil + "\"}]").statusCode());
		// Sent with a JSON content type, the list is read as JSON text.
		String list = request("GET", "/" + key + "/v1/department/list", "application/json", null).body();
		assertTrue(list.contains("\"name\":\"Vertrieb Süd\""), list);
		assertTrue(list.contains("\"costunit\":\"4200\""), list);
		assertTrue(list.contains("\"name\":\"emil\""), list);
		// a user list that fails on the way keeps the old members, so the delete is still refused
		assertEquals(204, request("PUT", "/" + key + "/v1/department/" + dep + "/setUsers", "application/json", "[{\"id\":\"x\"},null]").statusCode());
		// 406: a department that still has members cannot be deleted.
		assertEquals(406, request("DELETE", "/" + key + "/v1/department/" + dep, "application/xml", null).statusCode());
		// An empty list removes every member, after which the delete succeeds with 202.
		assertEquals(202, request("PUT", "/" + key + "/v1/department/" + dep + "/setUsers", "application/json", "[]").statusCode());
		assertEquals(202, request("DELETE", "/" + key + "/v1/department/" + dep, "application/xml", null).statusCode());
		assertFalse(request("GET", "/" + key + "/v1/department/list", "application/json", null).body().contains("Vertrieb Süd"));
	}
}
