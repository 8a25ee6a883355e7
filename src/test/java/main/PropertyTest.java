package main;

import static main.TestService.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class PropertyTest extends ServiceTest {

	/**
	 * Posts the item twice to the owner, reads it back once, deletes it and reads nothing back.
	 */
	static void postGetDelete(String kind, String item, String id, String owner, String ownerName, String expected) throws Exception {
		String p = "/" + key + "/v1/property/" + owner;
		assertEquals(202, request("POST", p + "post" + kind + "To" + ownerName, "application/json", "[" + item + "]").statusCode());
		assertEquals(202, request("POST", p + "post" + kind + "To" + ownerName, "application/json", "[" + item + "]").statusCode());
		String list = request("GET", p + "get" + kind + "From" + ownerName, "application/json", null).body();
		assertEquals(1, TestService.count(list, id), list);
		assertTrue(list.contains(expected), list);
		assertEquals(202, request("DELETE", "/" + key + "/v1/property/" + id + "/delete" + kind + "From" + ownerName, "application/json", null).statusCode());
		assertFalse(request("GET", p + "get" + kind + "From" + ownerName, "application/json", null).body().contains(id));
	}

	@Test
	void textmarksForUserGroupAndGlobal() throws Exception {
		for (String[] owner : new String[][] { { UUID.randomUUID() + "/", "User" }, { UUID.randomUUID() + "/", "Group" }, { "", "Global" } }) {
			String id = UUID.randomUUID().toString();
			postGetDelete("Textmark", "{\"id\":\"" + id + "\",\"value\":\"Seite 1 von\",\"startSplitAfter\":true}", id, owner[0], owner[1],
					"\"value\":\"Seite 1 von\",\"startSplitAfter\":true");
		}
	}

	@Test
	void hotfoldersForUserGroupAndGlobal() throws Exception {
		for (String[] owner : new String[][] { { UUID.randomUUID() + "/", "User" }, { UUID.randomUUID() + "/", "Group" }, { "", "Global" } }) {
			String id = UUID.randomUUID().toString();
			postGetDelete("Hotfolder", "{\"id\":\"" + id + "\",\"path\":\"/srv/in\",\"checkState\":1002,\"checkStateValue\":600,\"lastRun\":7}", id, owner[0],
					owner[1], "\"checkState\":1002,\"checkStateValue\":600,\"lastRun\":7");
		}
	}

	@Test
	void anItemThatFailsBeforeOneThatIsStoredGives204() throws Exception {
		for (String[] owner : new String[][] { { UUID.randomUUID() + "/", "User" }, { UUID.randomUUID() + "/", "Group" }, { "", "Global" } }) {
			String p = "/" + key + "/v1/property/" + owner[0] + "post";
			// a null flag or state can't be stored; the item after it can
			assertEquals(204, request("POST", p + "TextmarkTo" + owner[1], "application/json",
					"[{\"id\":\"" + UUID.randomUUID() + "\",\"startSplitAfter\":null},{\"id\":\"" + UUID.randomUUID() + "\"}]").statusCode());
			assertEquals(204, request("POST", p + "HotfolderTo" + owner[1], "application/json",
					"[{\"id\":\"" + UUID.randomUUID() + "\",\"checkState\":null},{\"id\":\"" + UUID.randomUUID() + "\"}]").statusCode());
		}
	}
}
