/*
 * Persists textmarks, each an id, a text and a startSplitAfter flag, in the textmark table. They
 * are attached to a user, a group or the global list through the link tables mm_user_textmark,
 * mm_group_textmark and mm_global_textmark. Each add method writes the textmark row and then its
 * link row, each delete method removes both by textmark id, and each get method joins a link table
 * back to textmark. alreadyExists checks an id in textmark, and update_1_3_7_beta adds the
 * startSplitAfter column where it is missing. Caught errors are logged and show up as false or a
 * short list.
 */
package database;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import main.Db;
import main.Logger;
import main.REDCarrier;
import main.Textmark;

public class TextmarkDB
{
	/**
	 * Adds a textmark to a user in the database
	 * 
	 * @param textmark
	 * @param userId
	 */
	public static boolean addToUser(Textmark textmark, String userId)
	{
		// A boxed Boolean that is unboxed on return; only the catch blocks set it to false.
		Boolean success = true;
		PreparedStatement prep = null;

		try
		{
			// First insert the textmark...
			prep = REDCarrier.db.con.prepareStatement("INSERT INTO textmark (id,text,startSplitAfter) VALUES (?,?,?)");
			// If this insert throws, control jumps to a catch and the link row below is never
			// written.
			prep.setString(1, textmark.id);
			prep.setString(2, textmark.value);
			prep.setBoolean(3, textmark.startSplitAfter);
			prep.execute();
			prep.close();

			// Then insert link between textmark and user
			prep = REDCarrier.db.con.prepareStatement("INSERT INTO mm_user_textmark (textmarkId,userId) VALUES (?,?)");
			// The link carries the same textmark id, and getFromUser joins the two tables on it.
			prep.setString(1, textmark.id);
			prep.setString(2, userId);
			prep.execute();
			prep.close();
		}
		catch (SQLException s)
		{
			Logger.write(Logger.LOG_LEVEL_ERROR, "While inserting textmark to user (SQL): " + s.toString());
			success = false;
		}
		catch (Exception e)
		{
			Logger.write(Logger.LOG_LEVEL_ERROR, "While inserting textmark to user: " + e.toString());
			success = false;
		}
		finally
		{
			// Receives whichever statement was assigned last, including one left open when a step
			// threw between prepareStatement and close.
			Db.close(prep);
		}

		return success;
	}

	/**
	 * Adds a textmark to a group in the database
	 * 
	 * @param textmark
	 * @param groupId
	 */
	public static boolean addToGroup(Textmark textmark, String groupId)
	{
		Boolean success = true;
		PreparedStatement prep = null;

		try
		{
			// First insert the textmark...
			prep = REDCarrier.db.con.prepareStatement("INSERT INTO textmark (id,text,startSplitAfter) VALUES (?,?,?)");
			// Uses the same two-step order as addToUser, with mm_group_textmark as the link table.
			prep.setString(1, textmark.id);
			prep.setString(2, textmark.value);
			prep.setBoolean(3, textmark.startSplitAfter);
			prep.execute();
			prep.close();

			// Then insert link between textmark and group
			prep = REDCarrier.db.con.prepareStatement("INSERT INTO mm_group_textmark (textmarkId,groupId) VALUES (?,?)");
			prep.setString(1, textmark.id);
			prep.setString(2, groupId);
			prep.execute();
			prep.close();
		}
		catch (SQLException s)
		{
			Logger.write(Logger.LOG_LEVEL_ERROR, "While inserting textmark to group (SQL): " + s.toString());
			success = false;
		}
		catch (Exception e)
		{
			Logger.write(Logger.LOG_LEVEL_ERROR, "While inserting textmark to group: " + e.toString());
			success = false;
		}
		finally
		{
			Db.close(prep);
		}

		return success;
	}

	/**
	 * Adds a textmark to the global list in the database
	 * 
	 * @param textmark
	 */
	public static boolean addGlobal(Textmark textmark)
	{
		Boolean success = true;
		PreparedStatement prep = null;

		try
		{
			// First insert the textmark...
			prep = REDCarrier.db.con.prepareStatement("INSERT INTO textmark (id,text,startSplitAfter) VALUES (?,?,?)");
			prep.setString(1, textmark.id);
			prep.setString(2, textmark.value);
			prep.setBoolean(3, textmark.startSplitAfter);
			prep.execute();
			prep.close();

			// Then insert link between textmark and global
			prep = REDCarrier.db.con.prepareStatement("INSERT INTO mm_global_textmark (textmarkId) VALUES (?)");
			// The global link row holds only the textmark id; a textmark counts as global when it
			// has a row here, which getFromGlobal's join relies on.
			prep.setString(1, textmark.id);
			prep.execute();
			prep.close();
		}
		catch (SQLException s)
		{
			Logger.write(Logger.LOG_LEVEL_ERROR, "While inserting textmark to global (SQL): " + s.toString());
			success = false;
		}
		catch (Exception e)
		{
			Logger.write(Logger.LOG_LEVEL_ERROR, "While inserting textmark to global: " + e.toString());
			success = false;
		}
		finally
		{
			Db.close(prep);
		}

		return success;
	}

	/**
	 * Deletes a textmark from global
	 * 
	 * @param textmarkId
	 */
	public static boolean deleteGlobal(String textmarkId)
	{
		Boolean success = true;
		PreparedStatement prep = null;

		try
		{
			// First remove textmark from textmark table
			prep = REDCarrier.db.con.prepareStatement("DELETE FROM textmark WHERE id = ? ");
			// The textmark row is deleted first. If this delete throws, the link delete below does
			// not run and both rows stay.
			prep.setString(1, textmarkId);
			prep.execute();
			prep.close();

			// Then remove link between textmark and global
			prep = REDCarrier.db.con.prepareStatement("DELETE FROM mm_global_textmark WHERE textmarkId = ? ");
			// If only this step fails, the leftover link row has no textmark to join with, so the
			// get methods' inner join skips it.
			prep.setString(1, textmarkId);
			prep.execute();
			prep.close();
		}
		catch (SQLException s)
		{
			Logger.write(Logger.LOG_LEVEL_ERROR, "While deleting textmark from global (SQL): " + s.toString());
			success = false;
		}
		catch (Exception e)
		{
			Logger.write(Logger.LOG_LEVEL_ERROR, "While deleting textmark from global: " + e.toString());
			success = false;
		}
		finally
		{
			Db.close(prep);
		}

		return success;
	}

	/**
	 * Deletes a textmark from user
	 * 
	 * @param textmarkId
	 */
	public static boolean deleteFromUser(String textmarkId)
	{
		Boolean success = true;
		PreparedStatement prep = null;

		try
		{
			// First remove textmark from textmark table
			prep = REDCarrier.db.con.prepareStatement("DELETE FROM textmark WHERE id = ? ");
			// Matches on textmark id alone, so the later link delete removes the links of every
			// user to this textmark, not just one user's.
			prep.setString(1, textmarkId);
			prep.execute();
			prep.close();

			// Then remove link between textmark and user
			prep = REDCarrier.db.con.prepareStatement("DELETE FROM mm_user_textmark WHERE textmarkId = ? ");
			prep.setString(1, textmarkId);
			prep.execute();
			prep.close();
		}
		catch (SQLException s)
		{
			Logger.write(Logger.LOG_LEVEL_ERROR, "While deleting textmark from user (SQL): " + s.toString());
			success = false;
		}
		catch (Exception e)
		{
			Logger.write(Logger.LOG_LEVEL_ERROR, "While deleting textmark from user: " + e.toString());
			success = false;
		}
		finally
		{
			Db.close(prep);
		}

		return success;
	}

	/**
	 * Deletes a textmark from group
	 * 
	 * @param textmarkId
	 */
	public static boolean deleteFromGroup(String textmarkId)
	{
		Boolean success = true;
		PreparedStatement prep = null;

		try
		{
			// First remove textmark from textmark table
			prep = REDCarrier.db.con.prepareStatement("DELETE FROM textmark WHERE id = ? ");
			// As in deleteFromUser, the link delete below matches on textmark id only, so every
			// group loses its link to this textmark.
			prep.setString(1, textmarkId);
			prep.execute();
			prep.close();

			// Then remove link between textmark and group
			prep = REDCarrier.db.con.prepareStatement("DELETE FROM mm_group_textmark WHERE textmarkId = ? ");
			prep.setString(1, textmarkId);
			prep.execute();
			prep.close();
		}
		catch (SQLException s)
		{
			Logger.write(Logger.LOG_LEVEL_ERROR, "While deleting textmark from group (SQL): " + s.toString());
			success = false;
		}
		catch (Exception e)
		{
			Logger.write(Logger.LOG_LEVEL_ERROR, "While deleting textmark from group: " + e.toString());
			success = false;
		}
		finally
		{
			Db.close(prep);
		}

		return success;
	}

	/**
	 * Returns all textmarks for a user
	 * 
	 * @param userId
	 */
	public static ArrayList<Textmark> getFromUser(String userId)
	{
		// Also returned on error, so a failure shows up as the rows gathered so far.
		ArrayList<Textmark> liste = new ArrayList<Textmark>();

		try (PreparedStatement state = REDCarrier.db.con
					.prepareStatement("SELECT * FROM textmark JOIN mm_user_textmark ON textmark.id = mm_user_textmark.textmarkId WHERE mm_user_textmark.userId = ?"))
		{
			state.setString(1, userId);

			ResultSet res = state.executeQuery();

			while (res.next())
			{
				Textmark set = new Textmark();
				// Only the id, text and startSplitAfter columns are read from each joined row.
				set.id = res.getString("id");
				set.value = res.getString("text");
				// A stored 0 reads as false and 1 as true. Rows that got the column's default of 1
				// from update_1_3_7_beta therefore read as true.
				set.startSplitAfter = res.getBoolean("startSplitAfter");

				liste.add(set);
			}

			return liste;
		}
		catch (SQLException s)
		{
			Logger.write(Logger.LOG_LEVEL_ERROR, "While loading textmarks from user (SQL): " + s.toString());
		}
		catch (Exception e)
		{
			Logger.write(Logger.LOG_LEVEL_ERROR, "While loading textmarks from user: " + e.toString());
		}

		return liste;
	}

	/**
	 * Returns all textmarks for a group
	 * 
	 * @param groupId
	 */
	public static ArrayList<Textmark> getFromGroup(String groupId)
	{
		ArrayList<Textmark> liste = new ArrayList<Textmark>();

		try (PreparedStatement state = REDCarrier.db.con
					.prepareStatement("SELECT * FROM textmark JOIN mm_group_textmark ON textmark.id = mm_group_textmark.textmarkId WHERE mm_group_textmark.groupId = ?"))
		{
			state.setString(1, groupId);

			ResultSet res = state.executeQuery();

			while (res.next())
			{
				Textmark set = new Textmark();
				set.id = res.getString("id");
				set.value = res.getString("text");
				set.startSplitAfter = res.getBoolean("startSplitAfter");

				liste.add(set);
			}

			return liste;
		}
		catch (SQLException s)
		{
			Logger.write(Logger.LOG_LEVEL_ERROR, "While loading textmarks from group (SQL): " + s.toString());
		}
		catch (Exception e)
		{
			Logger.write(Logger.LOG_LEVEL_ERROR, "While loading textmarks from group: " + e.toString());
		}

		return liste;
	}

	/**
	 * Returns global textmarks
	 */
	public static ArrayList<Textmark> getFromGlobal()
	{
		ArrayList<Textmark> liste = new ArrayList<Textmark>();

		// WHERE 1 keeps every joined row, so the result is every textmark that has a global link
		// row.
		try (PreparedStatement state = REDCarrier.db.con
					.prepareStatement("SELECT * FROM textmark JOIN mm_global_textmark ON textmark.id = mm_global_textmark.textmarkId WHERE 1"))
		{
			ResultSet res = state.executeQuery();

			while (res.next())
			{
				Textmark set = new Textmark();
				set.id = res.getString("id");
				set.value = res.getString("text");
				set.startSplitAfter = res.getBoolean("startSplitAfter");

				liste.add(set);
			}

			return liste;
		}
		catch (SQLException s)
		{
			Logger.write(Logger.LOG_LEVEL_ERROR, "While loading textmarks from global (SQL): " + s.toString());
		}
		catch (Exception e)
		{
			Logger.write(Logger.LOG_LEVEL_ERROR, "While loading textmarks from global: " + e.toString());
		}

		return liste;
	}

	/**
	 * Returns true if entry already exists
	 * 
	 * @param textmark
	 */
	public static boolean alreadyExists(Textmark textmark)
	{
		// Looks only in textmark, not in any link table, so an id counts as existing whether it
		// belongs to a user, a group or the global list. A query error also leaves the result
		// false.
		boolean exists = false;
		try (PreparedStatement prep = REDCarrier.db.con.prepareStatement("SELECT id FROM textmark WHERE id = ?"))
		{
			prep.setString(1, textmark.id);
			ResultSet res = prep.executeQuery();

			if (res.next())
			{
				exists = true;
			}
		}
		catch (SQLException s)
		{
			Logger.write(Logger.LOG_LEVEL_ERROR, "While proof of existing entry (SQL): " + s.toString());
		}
		catch (Exception e)
		{
			Logger.write(Logger.LOG_LEVEL_ERROR, "While proof of existing entry: " + e.toString());
		}
		
		return exists;
	}
	
	/**
	 * Adds 'startSplitAfter' column if not existing
	 */
	public static void update_1_3_7_beta()
	{
		/*
		 * Check if column 'startSplitAfter' exists
		 */
		try (PreparedStatement state = REDCarrier.db.con.prepareStatement("PRAGMA table_info('textmark')"))
		{
			ResultSet res = state.executeQuery();
			
			boolean found = false;
			while (res.next())
			{
				// The comparison is exact and case-sensitive, and the loop stops at the first
				// match.
				if(res.getString(2).equals("startSplitAfter"))
				{
					found = true;
					break;
				}
			}
			
			if (!found)
			{
				// DEFAULT '1' fills the new column for every existing row, so older textmarks read
				// back with startSplitAfter true. A later run finds the column and skips this
				// step.
				try (PreparedStatement prep = REDCarrier.db.con.prepareStatement("ALTER TABLE textmark ADD COLUMN 'startSplitAfter' integer(1) DEFAULT '1'"))
				{
					prep.execute();
				}
			}
			
		}
		catch (SQLException s)
		{
			Logger.write(Logger.LOG_LEVEL_ERROR, "While updating 1_3_7_beta (SQL): " + s.toString());
		}
		catch (Exception e)
		{
			Logger.write(Logger.LOG_LEVEL_ERROR, "While updating 1_3_7_beta: " + e.toString());
		}
	}

}
