/*
 * Static helpers that read and write user rows in the umgm_user table and the user-to-group link
 * tables, all through the shared connection REDCarrier.db.con. Each method opens its own statement
 * and closes it before returning, and none of them throws a checked exception: failures are logged
 * through Logger and turned into a fallback value (an empty string, a User with unset fields, a
 * partial or empty list, or false). Removal is soft: delete sets the deleted flag and renames the
 * row, after which getUser, getList, change and setPassword skip it because they filter on deleted
 * = 0.
 */
package database;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import main.Db;
import main.Logger;
import main.REDCarrier;

import userManagement.Group;
import userManagement.User;

public class UserDB {
	
	/**
	 * Returns the stored hash for a name, or an empty string when no row matches or the query
	 * fails, so a caller cannot tell a missing user from an error. If several rows share the name,
	 * the loop keeps the last one read. The query does not look at deleted, but delete renames the
	 * row, so a deleted user's old name no longer matches here.
	 */
	public static String getUserPassword(String username) {
		String hashedPwd = "";
		try (PreparedStatement state = REDCarrier.db.con.prepareStatement("SELECT hashedPwd FROM umgm_user WHERE `name` = ?")) {
			state.setString(1, username);
	        ResultSet res = state.executeQuery();
	        while (res.next()) {
	        	hashedPwd = res.getString("hashedPwd");
	        }
			
		} catch (SQLException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "While loading hashedPwd from database (SQL): "+e.toString());
			
		} catch (Exception e) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "While loading hashedPwd from database: "+e.toString());
		}
		return hashedPwd;
	}
	
	
	/**
	 * Same lookup pattern as getUserPassword: an empty string on no match or on error, and the
	 * last row read wins when a name occurs more than once.
	 */
	public static String getUserId(String username) {
		String userId = "";
		try (PreparedStatement state = REDCarrier.db.con.prepareStatement("SELECT `id` FROM umgm_user WHERE `name` = ?")) {
			state.setString(1, username);
	        ResultSet res = state.executeQuery();
	        while (res.next()) {
	        	userId = res.getString("id");
	        }
			
		} catch (SQLException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "While loading userId from database (SQL): "+e.toString());
			
		} catch (Exception e) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "While loading userId from database: "+e.toString());
		}
		return userId;
	}
	
	
	/**
	 * Fields are assigned only inside the loop, so an unknown or deleted id returns a new User
	 * with none of them set, not null; callers must test a field such as name. The id is copied
	 * from the argument rather than read from the row.
	 */
	public static User getUser(String id) {
		User user = new User();
		try (PreparedStatement state = REDCarrier.db.con.prepareStatement("SELECT `name`, hashedPwd, `su` FROM umgm_user WHERE `id` = ? AND deleted = 0")) {
			state.setString(1, id);
	        ResultSet res = state.executeQuery();
	        while (res.next()) {
	        	user.id = id;
	        	user.name = res.getString("name");
	        	user.password = res.getString("hashedPwd");
	        	user.su = res.getInt("su");
	        }
			
		} catch (SQLException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "While loading user from database (SQL): "+e.toString());
			
		} catch (Exception e) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "While loading user from database: "+e.toString());
		}
		return user;
	}
	
	
	/**
	 * The insert uses a positional VALUES list without column names, so the bindings must follow
	 * the table's column order: id, name, hashed password, su, then 0 for deleted. Only
	 * SQLException is caught here; any other exception reaches the caller.
	 */
	public static boolean addUser(User user) {
		boolean success = true;
		try (PreparedStatement prepInsert = REDCarrier.db.con.prepareStatement("INSERT INTO umgm_user values(?,?,?,?,?)")) {
			prepInsert.setString(1, user.id);
			prepInsert.setString(2, user.name);
			prepInsert.setString(3, user.password);
			prepInsert.setInt(4, user.su);
			prepInsert.setInt(5, 0);
			prepInsert.execute();
			
		} catch (SQLException e) {
			success = false;
			Logger.write(Logger.LOG_LEVEL_ERROR, "While adding user to database: "+user.name+": "+e.toString());
		}
		return success;
	}
	
	
	/**
	 * Lists every row not flagged as deleted. hashedPwd is not selected, so password is left unset
	 * on each returned User. If reading fails partway, the users gathered so far are returned.
	 */
	public static ArrayList<User> getList() {
		ArrayList<User> users = new ArrayList<User>();
		try (Statement state = REDCarrier.db.con.createStatement()) {
	        ResultSet res = state.executeQuery("SELECT id, name, su FROM umgm_user WHERE deleted = 0");
	        while (res.next()) {
	        	User user = new User();
	        	user.id = res.getString("id");
	        	user.name = res.getString("name");
	        	user.su = res.getInt("su");
	        	users.add(user);
	        	
	        }
			
		} catch (SQLException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "While loading user list from database (SQL): "+e.toString());
			
		} catch (Exception e) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "While loading user list from database: "+e.toString());
		}
		return users;
	}


	/**
	 * success only means that no SQLException occurred. An update that matches no row, such as one
	 * for a deleted or unknown id, still returns true. The password is not touched here;
	 * setPassword writes it.
	 */
	public static boolean change(User user) {
		boolean success = true;
		try (PreparedStatement prep = REDCarrier.db.con.prepareStatement("UPDATE umgm_user SET name = ?, su = ? WHERE id = ? AND deleted = 0")) {
			prep.setString(1, user.name);
			prep.setInt(2, user.su);
			prep.setString(3, user.id);
			prep.execute();
			
		} catch (SQLException e) {
			success = false;
			Logger.write(Logger.LOG_LEVEL_ERROR, "While changing user in database: "+user.name+": "+e.toString());
		}
		return success;
	}
	
	
	/**
	 * Soft delete: deleted becomes 1 and the name becomes a timestamp in yyyyMMdd-HHmmss-SSS form,
	 * then _deleted_, then the old name, which takes the row out of lookups by its old name.
	 * Unlike the other updates there is no deleted = 0 filter, so calling it again on the same
	 * user adds another prefix.
	 */
	public static boolean delete(User user) {
		boolean success = true;
		PreparedStatement prepDeletedDelivery = null;
		try {
			// A new SimpleDateFormat is built on each call because that class is not thread-safe
			// and cannot be shared between concurrent calls.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS");
			Date currentTime = new Date();
			prepDeletedDelivery = REDCarrier.db.con.prepareStatement("UPDATE umgm_user SET deleted = 1, `name` = ? WHERE id = ?");
			prepDeletedDelivery.setString(1, formatter.format(currentTime)+"_deleted_"+user.name);
			prepDeletedDelivery.setString(2, user.id);
			prepDeletedDelivery.execute();
			prepDeletedDelivery.close();
			
		} catch (SQLException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "While deleting user from database: "+user.id+": "+e.toString());
			success = false;
		} finally {
			Db.close(prepDeletedDelivery);
		}
		return success;
	}


	/**
	 * user.password is written to hashedPwd exactly as given, so it must already be in stored
	 * form. The result is a boxed Boolean but is always true or false, never null, and as with
	 * change it stays true when no row matches.
	 */
	public static Boolean setPassword(User user) {
		boolean success = true;
		try (PreparedStatement prep = REDCarrier.db.con.prepareStatement("UPDATE umgm_user SET hashedPwd = ? WHERE id = ? AND deleted = 0")) {
			prep.setString(1, user.password);
			prep.setString(2, user.id);
			prep.execute();
			
		} catch (SQLException e) {
			success = false;
			Logger.write(Logger.LOG_LEVEL_ERROR, "While changing user password in database: "+user.name+": "+e.toString());
		}
		return success;
	}


	/**
	 * Reads group ids from the mm_user_group link table and loads each one through GroupDB.get,
	 * one extra query per link. A Group whose name is null is left out. An error midway returns
	 * the groups collected up to that point.
	 */
	public static ArrayList<Group> getGroups(String userId) {
		ArrayList<Group> groups = new ArrayList<Group>();
		try (PreparedStatement state = REDCarrier.db.con.prepareStatement("SELECT groupId FROM mm_user_group WHERE userId = ?")) {
			state.setString(1, userId);
	        ResultSet res = state.executeQuery();
	        while (res.next()) {
	        	Group group = GroupDB.get(res.getString("groupId"));
	        	if (group.name != null) groups.add(group);
	        }
			
		} catch (SQLException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "While loading groups from database (SQL): "+e.toString());
			
		} catch (Exception e) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "While loading groups from database: "+e.toString());
		}
		return groups;
	}


	/**
	 * Same steps as getGroups, but the ids come from the mm_user_group_admin link table.
	 */
	public static ArrayList<Group> getAdminGroups(String userId) {
		ArrayList<Group> groups = new ArrayList<Group>();
		try (PreparedStatement state = REDCarrier.db.con.prepareStatement("SELECT groupId FROM mm_user_group_admin WHERE userId = ?")) {
			state.setString(1, userId);
	        ResultSet res = state.executeQuery();
	        while (res.next()) {
	        	Group group = GroupDB.get(res.getString("groupId"));
	        	if (group.name != null) groups.add(group);
	        }
			
		} catch (SQLException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "While loading admin-groups from database (SQL): "+e.toString());
			
		} catch (Exception e) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "While loading admin-groups from database: "+e.toString());
		}
		return groups;
	}

}
