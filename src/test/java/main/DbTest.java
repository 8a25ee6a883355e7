/*
 * Opens a fresh database in a temporary folder and checks that the schema creates every expected
 * table, that the update steps can run twice, and that nothing new reaches the error log.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import database.DocumentDB;
import database.PermissionDB;
import database.TextmarkDB;

import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class DbTest {

	/**
	 * Returns the error log's text, or "" when the log doesn't exist yet; comparing it before and
	 * after shows whether the test logged errors.
	 */
	static String errors() throws Exception {
		java.io.File f = new java.io.File("org/main_error.log");
		return f.exists() ? Files.readString(f.toPath()) : "";
	}

	@Test
	void newDatabaseGetsEveryTableAndUpdatesRunTwice() throws Exception {
		// Db and flatDBPath are static globals, so they are saved here and restored in finally for
		// the other tests.
		Db service = REDCarrier.db;
		String flat = REDCarrier.flatDBPath;
		try {
			REDCarrier.flatDBPath = Files.createTempDirectory("db").toString();
			String errorsBefore = errors();
			REDCarrier.db = new Db();
			assertTrue(REDCarrier.db.start());
			// Each update runs twice to show that repeating it on an up-to-date database succeeds
			// without logging errors.
			for (int i = 0; i < 2; i++) {
				PermissionDB.update_1_3_7_beta();
				TextmarkDB.update_1_3_7_beta();
				DocumentDB.update_1_3_15();
			}
			for (String table : List.of("delivery", "document", "mm_document_delivery", "mm_document_group", "mm_department_delivery", "department",
					"mm_user_department", "umgm_user", "umgm_group", "mm_user_group", "mm_user_group_admin", "umgm_permission", "umgm_permission_set",
					"textmark", "mm_user_textmark", "mm_group_textmark", "mm_global_textmark", "hotfolder", "mm_user_hotfolder", "mm_group_hotfolder",
					"mm_global_hotfolder", "suggestion")) {
				// sqlite_master holds one row per table, so a count of 1 means the table exists.
				PreparedStatement state = REDCarrier.db.con.prepareStatement("SELECT count(*) FROM sqlite_master WHERE name = ?");
				state.setString(1, table);
				assertEquals(1, state.executeQuery().getInt(1), table);
			}
			ResultSet res = REDCarrier.db.con.createStatement().executeQuery("SELECT count(*) FROM umgm_permission_set WHERE name = 'deliverySendReleased'");
			assertEquals(1, res.getInt(1));
			assertEquals(24, REDCarrier.db.con.createStatement().executeQuery("SELECT * FROM document").getMetaData().getColumnCount());
			assertEquals(errorsBefore, errors());
			REDCarrier.db.stop();
		} finally {
			REDCarrier.db = service;
			REDCarrier.flatDBPath = flat;
		}
	}
}
