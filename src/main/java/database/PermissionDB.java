/*
 * Reads and writes group access rights and the permission catalogue through the shared connection
 * REDCarrier.db.con. A group's rights are stored as one umgm_permission row per access name, and
 * every row carries the group's permission id. add rewrites that whole set, and getPermission
 * folds the rows back into a Permission's access map. getPermissionSet and getPriorityList read
 * the catalogue table umgm_permission_set, and update_1_3_7_beta seeds one catalogue entry. Errors
 * are logged and become false, an empty result or a partly filled one.
 */
package database;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import main.Logger;
import main.REDCarrier;

import userManagement.Group;
import userManagement.Permission;

public class PermissionDB
{
	/**
	 * Adds a permission to the database
	 * 
	 * @param group
	 * @return true on success, false on error
	 */
	public static boolean add(Group group)
	{
		// Starts true and only the catch blocks set it to false, so an exception anywhere in the
		// delete or insert sequence yields false.
		boolean success = true;
		PreparedStatement prep;

		try
		{
			// Delete all permissions for the group
			prep = REDCarrier.db.con.prepareStatement("DELETE FROM umgm_permission WHERE groupId = ? ");
			// Clearing the group's rows first makes add a full replace: access names missing from
			// the map disappear, and saving the same map twice leaves no duplicate rows.
			prep.setString(1, group.id);
			prep.execute();
			prep.close();

			// Iterate through HashMap and insert permission
			Iterator<Map.Entry<String, Integer>> it = group.permission.access.entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry<String, Integer> pairs = it.next();
				String name = pairs.getKey();
				Integer value = pairs.getValue();

				// The positional values are permission id, group id, name, value. Every row of the
				// group gets the same permission id, which lets getPermission take the id from
				// whichever row it reads last.
				prep = REDCarrier.db.con.prepareStatement("INSERT INTO umgm_permission values(?,?,?,?)");
				prep.setString(1, group.permission.id);
				prep.setString(2, group.id);
				prep.setString(3, name);
				// setInt unboxes value, so a null entry in the access map throws
				// NullPointerException, which ends up in the generic catch below.
				prep.setInt(4, value);
				prep.execute();
				prep.close();
			}
		}
		catch (SQLException s)
		{
			// An exception from any insert ends the loop there: rows already written stay in the
			// table and the remaining entries are not inserted.
			success = false;
			Logger.write(Logger.LOG_LEVEL_ERROR, "While adding permisson to database (1): " + group.permission.id + ": " + s.toString());
		}
		catch (Exception e)
		{
			success = false;
			Logger.write(Logger.LOG_LEVEL_ERROR, "While adding permisson to database (2): " + group.permission.id + ": " + e.toString());
		}

		return success;
	}

	/**
	 * Returns permission of group
	 * 
	 * @param groupId
	 */
	public static Permission getPermission(String groupId)
	{
		// Created before the query so a Permission is always returned. With no matching rows or on
		// error, id and groupId keep whatever the constructor set, and access holds only the rows
		// read before any failure.
		Permission permission = new Permission();

		try
		{
			PreparedStatement state = REDCarrier.db.con
					.prepareStatement("SELECT id, `name`, `value` FROM umgm_permission WHERE `groupId` = ?");
			state.setString(1, groupId);

			ResultSet res = state.executeQuery();

			while (res.next())
			{
				// Overwritten on every row. If one name appears twice, put keeps the value from
				// the last row read.
				permission.id = res.getString("id");
				permission.groupId = groupId;
				permission.access.put(res.getString("name"), res.getInt("value"));
			}

			state.close();
			return permission;
		}
		catch (SQLException s)
		{
			Logger.write(Logger.LOG_LEVEL_ERROR, "While loading group from database (SQL): " + s.toString());
		}
		catch (Exception e)
		{
			Logger.write(Logger.LOG_LEVEL_ERROR, "While loading group from database: " + e.toString());
		}

		return permission;
	}

	/**
	 * Returns permission set as HashMap
	 */
	public static HashMap<String, Integer> getPermissionSet()
	{
		HashMap<String, Integer> permissionSet = new HashMap<String, Integer>();

		try
		{
			// WHERE 1 is true for every row, so the whole catalogue is read. Only name and default
			// end up in the map.
			PreparedStatement state = REDCarrier.db.con
					.prepareStatement("SELECT id, `name`, `default` FROM umgm_permission_set WHERE 1");

			ResultSet res = state.executeQuery();

			while (res.next())
			{
				// The map goes from access name to default value; a name that appears twice keeps
				// the default of the last row read.
				permissionSet.put(res.getString("name"), res.getInt("default"));
			}

			state.close();
			return permissionSet;
		}
		catch (SQLException s)
		{
			Logger.write(Logger.LOG_LEVEL_ERROR, "While loading permission set from database (SQL): " + s.toString());
		}
		catch (Exception e)
		{
			Logger.write(Logger.LOG_LEVEL_ERROR, "While loading permission set from database: " + e.toString());
		}

		return permissionSet;
	}

	/**
	 * Deletes permission from server
	 * 
	 * @param group
	 * @return true on success, false on error
	 */
	public static boolean delete(Group group)
	{
		// Only SQLException is caught here, so a null group makes group.id throw a
		// NullPointerException out to the caller.
		boolean success = true;
		PreparedStatement prep;

		try
		{
			prep = REDCarrier.db.con.prepareStatement("DELETE FROM umgm_permission WHERE groupId = ? ");
			prep.setString(1, group.id);
			prep.execute();
			prep.close();
		}
		catch (SQLException s)
		{
			Logger.write(Logger.LOG_LEVEL_ERROR, "While deleting permission from database: " + group.id + ": " + s.toString());
			success = false;
		}

		return success;
	}

	/**
	 * Returns priority list as String
	 * 
	 * @param name
	 */
	public static String getPriorityList(String name)
	{
		// Returned unchanged both when no catalogue row has this name and when the query fails.
		String priorityList = "";

		try
		{
			PreparedStatement state = REDCarrier.db.con.prepareStatement("SELECT priority FROM umgm_permission_set WHERE `name` = ?");
			state.setString(1, name);

			ResultSet res = state.executeQuery();

			while (res.next())
			{
				// If several rows share the name, the last one read wins.
				priorityList = res.getString("priority");
			}

			state.close();
			return priorityList;
		}
		catch (SQLException s)
		{
			Logger.write(Logger.LOG_LEVEL_ERROR, "While loading permission priority list from database (SQL): " + s.toString());
		}
		catch (Exception e)
		{
			Logger.write(Logger.LOG_LEVEL_ERROR, "While loading permission priority list from database: " + e.toString());
		}

		return priorityList;
	}

	/**
	 * Adds 'deliverySendReleased' permission set entry if not existing
	 */
	public static void update_1_3_7_beta()
	{
		try
		{
			// Looking the name up first means repeated runs still leave a single
			// deliverySendReleased entry.
			PreparedStatement state = REDCarrier.db.con.prepareStatement("SELECT id FROM umgm_permission_set WHERE `name` = ?");
			state.setString(1, "deliverySendReleased");

			ResultSet res = state.executeQuery();
			if(!res.next())
			{
				// The positional values are id, name, default, priority, which are the columns
				// getPermissionSet and getPriorityList read. The new entry's default is
				// ACCESS_DENIED and its id is a fresh random UUID.
				PreparedStatement prep = REDCarrier.db.con.prepareStatement("INSERT INTO umgm_permission_set values(?,?,?,?)");
				prep.setString(1, UUID.randomUUID().toString());
				prep.setString(2, "deliverySendReleased");
				prep.setInt(3, Permission.ACCESS_DENIED);
				prep.setString(4, "1001,1003,1002");
				prep.execute();
				prep.close();
			}
			state.close();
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
