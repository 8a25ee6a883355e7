package main;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The SQLite database in flatDBPath. start() opens it, creating the file and each missing table
 * from /resources/schema.sql.
 */
public class Db {
	public Connection con = null;

	public boolean start() {
		try {
			// SQLite creates the file if missing, but not its folder.
			con = DriverManager.getConnection("jdbc:sqlite:" + REDCarrier.flatDBPath + File.separator + "redcarrier.db");
			InputStream in = Db.class.getResourceAsStream("/resources/schema.sql");
			String schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			in.close();
			Statement state = con.createStatement();
			// Every statement runs at each start, so each must be harmless when its table exists.
			// Only whole-line "--" comments are removed, and a ";" inside a statement would split
			// it.
			for (String sql : schema.replaceAll("(?m)^--.*$", "").split(";")) {
				// Skips the blank piece after the last ";".
				if (sql.trim().length() > 0) {
					state.execute(sql);
				}
			}
			state.close();
			Logger.write(Logger.LOG_LEVEL_DEBUG, "Database opened: " + REDCarrier.flatDBPath);
			return true;
		} catch (Exception e) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "While opening database: " + e.toString());
		}
		return false;
	}

	/**
	 * Closes a statement that a failure may have left open; a null or closed one is passed over.
	 */
	public static void close(Statement statement) {
		try {
			if (statement != null) {
				statement.close();
			}
		} catch (SQLException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "While closing statement: " + e.toString());
		}
	}

	/**
	 * con keeps its reference after closing.
	 */
	public void stop() {
		try {
			if (con != null) {
				con.close();
			}
		} catch (SQLException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "While closing database: " + e.toString());
		}
	}
}
