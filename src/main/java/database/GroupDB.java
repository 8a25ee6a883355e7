package database;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import main.Db;
import main.Logger;
import main.REDCarrier;

import userManagement.Group;
import userManagement.User;

/**
 * Static helpers that read and write groups and their user and admin links through the shared
 * connection REDCarrier.db.con. Failures are logged and reported as false or an empty result; no
 * exception reaches the caller.
 */
public class GroupDB {
	
	
	/**
	 * 
	 * Adds a new group (and nothing else) to the database.
	 * 
	 * @param group Group to add.
	 * @return Returns true for success and false for fail.
	 */
	public static boolean add(Group group){
		boolean success = true;
		
		try (PreparedStatement prepInsert = REDCarrier.db.con.prepareStatement("INSERT INTO umgm_group values(?,?,?,?)")) {
			prepInsert.setString(1,group.id);
			prepInsert.setString(2,group.parentId);
			prepInsert.setString(3,group.name);
			// The fourth column is the deleted flag. 0 makes the group visible to getList, get and
			// change.
			prepInsert.setInt(4, 0);
		
			prepInsert.execute();
		}catch(SQLException e){
			success=false;
			Logger.write(Logger.LOG_LEVEL_ERROR,"While adding group to database: "+group.name+": " +e.toString());
		}
						
		return success;
	}
	
	
	/**
	 * Loads all groups that are not marked as deleted.
	 * Only the id of each group is filled.
	 * 
	 * @return Returns an ArrayList of groups.
	 */
	public static ArrayList<Group> getList(){
		ArrayList<Group> groups = new ArrayList<Group>();
		
		try (Statement state = REDCarrier.db.con.createStatement()) {
			// Rows with deleted = 1, which delete() sets, are left out of the list.
			ResultSet res = state.executeQuery("SELECT id, parentId, name FROM umgm_group WHERE deleted = 0");
			
			while(res.next()){				
				Group group = new Group();
				group.id = res.getString("id");
				groups.add(group);
			}			
			
		}catch(SQLException e){
			Logger.write(Logger.LOG_LEVEL_ERROR,"While loading group list from database (SQL): "+e.toString());
		}
		
		catch(Exception e){
			Logger.write(Logger.LOG_LEVEL_ERROR,"While loading group list from database: "+e.toString());
		}		
						
		return groups;
		
	}
	
	
	
	/**
	 * Changes a group in the database.
	 * 
	 * @param group new group to change 
	 * @return Returns true for success and false for fail.
	 */
	public static boolean change(Group group){
		boolean success = true;
		
		// The "deleted = 0" condition means changing a deleted group changes no row and still
		// returns true.
		try (PreparedStatement prep = REDCarrier.db.con.prepareStatement("UPDATE umgm_group SET parentId = ?, name = ? WHERE id = ? AND deleted = 0")) {
				prep.setString(1,group.parentId);
				prep.setString(2,group.name);
				prep.setString(3,group.id);
				prep.execute();

		}catch(SQLException e){
			success=false;
			Logger.write(Logger.LOG_LEVEL_ERROR,"While changing group in database: "+group.id+": " +e.toString());
		}		
				
		return success;
	}
	
	
	
	/**
	 * 
	 * Gets a group from the database, matching to the given id.
	 * 
	 * @param groupId
	 * @return Returns a group object from the database, filled with the given ID. 
	 * Please note that not all information is included in the group-object. There are
	 * lists for users and useradmins which are NOT loaded via this method.
	 * Only id, parentId and name are filled.
	 */
	public static Group get(String groupId){		
		Group group = new Group();
		
		try (PreparedStatement state = REDCarrier.db.con.prepareStatement("SELECT parentId, name FROM umgm_group WHERE `id` = ? AND deleted = 0")) {
			state.setString(1,groupId);
			ResultSet res = state.executeQuery();
			
			// If no live row matches, the loop body never runs. The caller then gets an empty
			// Group whose id is still unset, never null, so check the id to detect "not found".
			while(res.next()){
				group.id = groupId;
				group.parentId = res.getString("parentId");
				group.name = res.getString("name");
			}
			
		}catch(SQLException e){
			Logger.write(Logger.LOG_LEVEL_ERROR,"While loading group from database (SQL): "+e.toString());
		}
		catch(Exception e){
			Logger.write(Logger.LOG_LEVEL_ERROR,"While loading group from database: "+e.toString());
		}
		return group;
	}

	
	
	
	/**
	 * Marks a group as deleted in the database and prefixes its name
	 * with a timestamp and "_deleted_".
	 * 
	 * @param group to delete
	 * @return Returns true for success and false for fail.
	 */
	public static boolean delete(Group group){
			boolean success = true;
			PreparedStatement prepDeletedDelivery = null;
			
			try{
				SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS");
				Date currentTime = new Date();
				
				// This update has no "deleted = 0" condition, so deleting a group twice stacks a
				// second prefix onto the name.
				prepDeletedDelivery = REDCarrier.db.con.prepareStatement("UPDATE umgm_group SET deleted = 1, `name` = ? WHERE id = ?");
										
				// The name becomes "yyyyMMdd-HHmmss-SSS_deleted_<name>", for example
				// "20240101-093005-042_deleted_Sales". The millisecond stamp keeps two deletions
				// of groups with the same name apart.
				prepDeletedDelivery.setString(1,formatter.format(currentTime)+"_deleted_"+group.name);
				prepDeletedDelivery.setString(2,group.id);
				
				prepDeletedDelivery.execute();
			
			prepDeletedDelivery.close();
			
			}catch(SQLException e){
				Logger.write(Logger.LOG_LEVEL_ERROR,"While deleting user from database: "+group.id+": " +e.toString());
				
				success = false;
			} finally {
				Db.close(prepDeletedDelivery);
			}
			
			return success;
		}

	
		

	
	/**
	 * Takes the users from a group-object and adds them. Existing mm_user_group entries of the group will be deleted first.
	 * 
	 * @param group
	 * @return Returns true for success and false for fail.
	 */
	
	public static boolean setUsers(Group group){
		
		boolean success = true;
		
		
		
		// All existing links of the group are removed first, so group.users becomes the full
		// new membership. An empty list leaves the group with no users.
		try (PreparedStatement prep = REDCarrier.db.con.prepareStatement("DELETE FROM mm_user_group WHERE groupId = ? ")) {
			prep.setString(1,group.id);
			prep.execute();
					
		}catch(SQLException e){

			Logger.write(Logger.LOG_LEVEL_ERROR,"While deleting mm_user_group from database: "+group.id+": " +e.toString());
			
			success = false;
		}
		
		// The inserts run even if the delete above failed. Each user is tried on its own, so one
		// failed insert only sets success to false and the loop goes on.
		for(User user: group.users){		
		
			try (PreparedStatement prep = REDCarrier.db.con.prepareStatement("INSERT INTO mm_user_group (id,userId,groupId) VALUES (?,?,?)")) {
					prep.setNull(1,Types.INTEGER);
					prep.setString(2,user.id);
					prep.setString(3,group.id);				
					prep.execute();
				
						
			}catch(SQLException e){
				Logger.write(Logger.LOG_LEVEL_ERROR,"While adding mm_user_group to database: "+group.id+" / "+user.id+": " +e.toString());
			
				success = false;
			}
		}
		return success;
		
		
	}
	
	
	
	/**
	 * Gets all userIds of a group, matching to the given groupId.
	 * 
	 * @param groupId
	 * @return Returns an ArrayList of user-id's.
	 * 
	 */
	public static ArrayList<String> getUserIds(String groupId){		
		ArrayList<String> userIds = new ArrayList<String>();
		
		// This does not look at the group's deleted flag, so links of a deleted group are
		// still returned.
		try (PreparedStatement state = REDCarrier.db.con.prepareStatement("SELECT userId FROM mm_user_group WHERE `groupId` = ?")) {
			state.setString(1,groupId);
			ResultSet res = state.executeQuery();
			
			while(res.next()){
				userIds.add(res.getString("userId"));
			}
			
		}catch(SQLException e){
			Logger.write(Logger.LOG_LEVEL_ERROR,"While loading mm_user_group from database (SQL): "+e.toString());
		}
		
		catch(Exception e){
			Logger.write(Logger.LOG_LEVEL_ERROR,"While loading mm_user_group from database: "+e.toString());
		}
		return userIds;
	}
	
	
	
	
	
	/**
	 * Takes the users from the attribute useradmin-list of the given group and adds them. 
	 * Existing mm_user_group_admin entries of the group will be deleted first.
	 * 
	 * @param group
	 * @return Returns true for success and false for fail
	 */
	
	public static boolean setUserAdmins(Group group){
		
		boolean success = true;
		
		// Same replace pattern as setUsers: wipe every admin link of the group, then insert
		// one row per entry in group.useradmins.
		try (PreparedStatement prep = REDCarrier.db.con.prepareStatement("DELETE FROM mm_user_group_admin WHERE groupId = ? ")) {
			prep.setString(1,group.id);
			prep.execute();
					
		}catch(SQLException e){

			Logger.write(Logger.LOG_LEVEL_ERROR,"While deleting mm_user_group_admin from database: "+group.id+": " +e.toString());
			
			success = false;
		}
		
		// The inserts are not wrapped in a transaction. Failures leave a partial admin list, and
		// the method returns false.
		for(User useradmin: group.useradmins){		
		
			try (PreparedStatement prep = REDCarrier.db.con.prepareStatement("INSERT INTO mm_user_group_admin (userId,groupId) VALUES (?,?)")) {
					
					prep.setString(1,useradmin.id);
					prep.setString(2,group.id);				
					
					prep.execute();
						
			}catch(SQLException e){
				Logger.write(Logger.LOG_LEVEL_ERROR,"While adding mm_user_group_admin to database: "+group.id+" / "+useradmin.id+": " +e.toString());
							
				success = false;
			}
		}
		return success;
	}
	
	
	
}
