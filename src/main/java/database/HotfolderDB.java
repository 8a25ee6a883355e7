package database;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import main.Db;
import main.Hotfolder;
import main.Logger;
import main.REDCarrier;

/**
 * Static helpers for hotfolder rows. Each hotfolder lives in the hotfolder table and is attached
 * to exactly one owner kind through a link table: mm_user_hotfolder, mm_group_hotfolder or
 * mm_global_hotfolder. Errors are logged and turned into false or an empty list.
 */
public class HotfolderDB {
	/**
	 * Adds a hotfolder to a user.
	 * 
	 * @param hotfolder 
	 * 			The hotfolder, that will be added.
	 * @param userId
	 * 			User, the hotfolder will be added to.
	 * @return Returns true on success and false on fail.
	 * 
	 */
	public static boolean addToUser(Hotfolder hotfolder, String userId){
		
		Boolean success = true;
		PreparedStatement prep = null;
		
		try {
			// The hotfolder row is inserted before the link row. The two inserts are not in one
			// transaction, so if the link insert fails, the hotfolder row stays in the table
			// without an owner and the method returns false. A duplicate id makes the first insert
			// fail, so callers can check alreadyExists beforehand.
			prep = REDCarrier.db.con.prepareStatement("INSERT INTO hotfolder (id,path,checkstate,checkstate_value,lastRun) VALUES (?,?,?,?,?)");
			
			prep.setString(1, hotfolder.id);
			prep.setString(2, hotfolder.path);
			prep.setInt(3, hotfolder.checkState);
			prep.setInt(4, hotfolder.checkStateValue);
			prep.setInt(5, hotfolder.lastRun);
			
			prep.execute();
			
			prep.close();
				
			
			// Links the new hotfolder to the user. getFromUser finds it only through this row.
			prep = REDCarrier.db.con.prepareStatement("INSERT INTO mm_user_hotfolder (hotfolderId,userId) VALUES (?,?)");
		
			prep.setString(1, hotfolder.id);
			prep.setString(2, userId);
		
			prep.execute();
			prep.close();
				
			
		} catch (SQLException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR,"While inserting hotfolder to user (SQL): "+e.toString());
			
			success = false;
		}catch (Exception e) {
			Logger.write(Logger.LOG_LEVEL_ERROR,"While inserting hotfolder to user: "+e.toString());
			
			success = false;
		} finally {
			Db.close(prep);
		}
		return success;
	}
	
	
	
	
	
	/**
	 * Adds a hotfolder to a group.
	 * 
	 * @param hotfolder 
	 * 			The hotfolder, that will be added.
	 * @param groupId
	 * 			Group, the hotfolder will be added to.
	 * @return Returns true on success and false on fail.
	 * 
	 */
	public static boolean addToGroup(Hotfolder hotfolder, String groupId){
		
		Boolean success = true;
		PreparedStatement prep = null;
		
		try {
			prep = REDCarrier.db.con.prepareStatement("INSERT INTO hotfolder (id,path,checkstate,checkstate_value,lastRun) VALUES (?,?,?,?,?)");
			
			prep.setString(1, hotfolder.id);
			prep.setString(2, hotfolder.path);
			prep.setInt(3, hotfolder.checkState);
			prep.setInt(4, hotfolder.checkStateValue);
			prep.setInt(5, hotfolder.lastRun);
			
			prep.execute();
			
			prep.close();
				
			
			// Links the new hotfolder to the group. getFromGroup finds it only through this row.
			prep = REDCarrier.db.con.prepareStatement("INSERT INTO mm_group_hotfolder (hotfolderId,groupId) VALUES (?,?)");
		
			prep.setString(1, hotfolder.id);
			prep.setString(2, groupId);
		
			prep.execute();
			prep.close();
				
			
		} catch (SQLException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR,"While inserting hotfolder to group (SQL): "+e.toString());
			
			success = false;
		}catch (Exception e) {
			Logger.write(Logger.LOG_LEVEL_ERROR,"While inserting hotfolder to group: "+e.toString());
			
			success = false;
		} finally {
			Db.close(prep);
		}
		return success;
	}
	
	
	
	
	
	

	/**
	 * Adds a global hotfolder to database.
	 * 
	 * @param hotfolder 
	 * 			The hotfolder, that will be added.
	 * 
	 * @return Returns true on success and false on fail.
	 * 
	 */
	public static boolean addGlobal(Hotfolder hotfolder){
		Boolean success = true;
		PreparedStatement prep = null;
		
		try {
			prep = REDCarrier.db.con.prepareStatement("INSERT INTO hotfolder (id,path,checkstate,checkstate_value,lastRun) VALUES (?,?,?,?,?)");
			
			prep.setString(1, hotfolder.id);
			prep.setString(2, hotfolder.path);
			prep.setInt(3, hotfolder.checkState);
			prep.setInt(4, hotfolder.checkStateValue);
			prep.setInt(5, hotfolder.lastRun);
			
			prep.execute();
			
			prep.close();
				
			
			// A global hotfolder has just its id in the link table, with no owner column.
			prep = REDCarrier.db.con.prepareStatement("INSERT INTO mm_global_hotfolder (hotfolderId) VALUES (?)");
		
			prep.setString(1, hotfolder.id);
		
			prep.execute();
			prep.close();
				
			
		} catch (SQLException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR,"While inserting hotfolder to global (SQL): "+e.toString());
			
			success = false;
		}catch (Exception e) {
			Logger.write(Logger.LOG_LEVEL_ERROR,"While inserting hotfolder to global: "+e.toString());
			
			success = false;
		} finally {
			Db.close(prep);
		}
		return success;
	}
	
	
	
	
	
	/**
	 * Deletes a global hotfolder from database.
	 * 
	 * @param hotfolderId
	 * 			ID of the hotfolder, that will be deleted.
	 * @return Returns true on success and false on fail.
	 * 
	 */
	public static boolean deleteGlobal(String hotfolderId){
		
		Boolean success = true;
		PreparedStatement prep = null;
		
		try {
			// The hotfolder row goes first, then the link row. If the second delete fails, a link
			// row pointing to a missing hotfolder remains. The joins in the getters drop such
			// rows, so they stay invisible.
			prep = REDCarrier.db.con.prepareStatement("DELETE FROM hotfolder WHERE id = ? ");
			
			prep.setString(1, hotfolderId);
				
			prep.execute();
				
			prep.close();
				
			
			prep = REDCarrier.db.con.prepareStatement("DELETE FROM mm_global_hotfolder WHERE hotfolderId = ? ");
		
			prep.setString(1, hotfolderId);
		
			prep.execute();
				
			prep.close();
				
			
		} catch (SQLException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR,"While deleting hotfolder from global (SQL): "+e.toString());
			
			success = false;
		}catch (Exception e) {
			Logger.write(Logger.LOG_LEVEL_ERROR,"While deleting hotfolder from global: "+e.toString());
			
			success = false;
		} finally {
			Db.close(prep);
		}
		return success;
	}
	
	
	
	
	/**
	 * Deletes a user hotfolder from database.
	 * 
	 * @param hotfolderId
	 * 			ID of the hotfolder, that will be deleted.
	 * @return Returns true on success and false on fail.
	 * 
	 */
	public static boolean deleteFromUser(String hotfolderId){
		
		Boolean success = true;
		PreparedStatement prep = null;
		
		try {
			// Only the id is used, not the user. Every user link to this hotfolder is removed, not
			// only one user's link.
			prep = REDCarrier.db.con.prepareStatement("DELETE FROM hotfolder WHERE id = ? ");
			
			prep.setString(1, hotfolderId);
				
			prep.execute();
				
			prep.close();
				
			
			prep = REDCarrier.db.con.prepareStatement("DELETE FROM mm_user_hotfolder WHERE hotfolderId = ? ");
		
			prep.setString(1, hotfolderId);
		
			prep.execute();
				
			prep.close();
				
			
		} catch (SQLException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR,"While deleting hotfolder from user (SQL): "+e.toString());
			
			success = false;
		}catch (Exception e) {
			Logger.write(Logger.LOG_LEVEL_ERROR,"While deleting hotfolder from user: "+e.toString());
			
			success = false;
		} finally {
			Db.close(prep);
		}
		return success;
	}
	
	
	
	
	/**
	 * Deletes a group hotfolder from database.
	 * 
	 * @param hotfolderId
	 * 			ID of the hotfolder, that will be deleted.
	 * @return Returns true on success and false on fail.
	 * 
	 */
	public static boolean deleteFromGroup(String hotfolderId){
		
		Boolean success = true;
		PreparedStatement prep = null;
		
		try {
			// Every group link to this hotfolder is removed along with the hotfolder row.
			prep = REDCarrier.db.con.prepareStatement("DELETE FROM hotfolder WHERE id = ? ");
			
			prep.setString(1, hotfolderId);
				
			prep.execute();
				
			prep.close();
				
			
			prep = REDCarrier.db.con.prepareStatement("DELETE FROM mm_group_hotfolder WHERE hotfolderId = ? ");
		
			prep.setString(1, hotfolderId);
		
			prep.execute();
				
			prep.close();
				
			
		} catch (SQLException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR,"While deleting hotfolder from group (SQL): "+e.toString());
			
			success = false;
		}catch (Exception e) {
			Logger.write(Logger.LOG_LEVEL_ERROR,"While deleting hotfolder from group: "+e.toString());
			
			success = false;
		} finally {
			Db.close(prep);
		}
		return success;
	}
	
	
	
	
	
	/**
	 * Gets all hotfolders from user.
	 * 
	 * @param userId
	 * 
	 * @return ArrayList containing all hotfolders from that user.
	 * 
	 */
	public static ArrayList<Hotfolder> getFromUser(String userId){
		ArrayList<Hotfolder> liste = new ArrayList<Hotfolder>();
		
		// The inner join returns only hotfolders that still have a hotfolder row. Columns are
		// read by name, so the link table's hotfolderId does not clash with id.
		try (PreparedStatement state = REDCarrier.db.con.prepareStatement("SELECT * FROM hotfolder JOIN mm_user_hotfolder ON hotfolder.id = mm_user_hotfolder.hotfolderId WHERE mm_user_hotfolder.userId = ?")) {
			
			state.setString(1, userId);
			
			ResultSet res = state.executeQuery();						
		
			while(res.next()){
				Hotfolder set = new Hotfolder();
				// "id" is the hotfolder's id; the link tables have no column of that name.
				set.id = res.getString("id");
				set.path = res.getString("path");
				set.checkState = res.getInt("checkstate");
				set.checkStateValue = res.getInt("checkstate_value");
				// lastRun is stored and read as an int, like checkState and checkStateValue.
				set.lastRun = res.getInt("lastRun");
				
				liste.add(set);			
			}
		
		}catch(SQLException e){
			Logger.write(Logger.LOG_LEVEL_ERROR,"While loading hotfolder from user (SQL): "+e.toString());			
		} 		
		catch(Exception e){
			Logger.write(Logger.LOG_LEVEL_ERROR,"While loading hotfolder from user: "+e.toString());			
		}							
			
		return liste;
	}
	
	
	
	
	
	/**
	 * Gets all hotfolders from group.
	 * 
	 * @param groupId
	 * 
	 * @return ArrayList containing all hotfolders from that group.
	 * 
	 */
	public static ArrayList<Hotfolder> getFromGroup(String groupId){
		ArrayList<Hotfolder> liste = new ArrayList<Hotfolder>();
		
		// Same mapping as getFromUser, but through the group link table.
		try (PreparedStatement state = REDCarrier.db.con.prepareStatement("SELECT * FROM hotfolder JOIN mm_group_hotfolder ON hotfolder.id = mm_group_hotfolder.hotfolderId WHERE mm_group_hotfolder.groupId = ?")) {
			
			state.setString(1, groupId);
			
			ResultSet res = state.executeQuery();						
		
			while(res.next()){
				Hotfolder set = new Hotfolder();
				set.id = res.getString("id");
				set.path = res.getString("path");
				set.checkState = res.getInt("checkstate");
				set.checkStateValue = res.getInt("checkstate_value");
				set.lastRun = res.getInt("lastRun");
				
				liste.add(set);			
			}
		
		}catch(SQLException e){
			Logger.write(Logger.LOG_LEVEL_ERROR,"While loading hotfolder from group (SQL): "+e.toString());			
		} 		
		catch(Exception e){
			Logger.write(Logger.LOG_LEVEL_ERROR,"While loading hotfolder from group: "+e.toString());			
		}							
			
		return liste;
	}
	
	
	

	/**
	 * Gets all global hotfolders.
	 * 
	 * @return ArrayList containing all global hotfolders.
	 * 
	 */
	public static ArrayList<Hotfolder> getFromGlobal(){
		ArrayList<Hotfolder> liste = new ArrayList<Hotfolder>();
		
		// "WHERE 1" places no filter. Every hotfolder that has a global link row is returned.
		try (PreparedStatement state = REDCarrier.db.con.prepareStatement("SELECT * FROM hotfolder JOIN mm_global_hotfolder ON hotfolder.id = mm_global_hotfolder.hotfolderId WHERE 1")) {
						
			ResultSet res = state.executeQuery();						
		
			while(res.next()){
				Hotfolder set = new Hotfolder();
				set.id = res.getString("id");
				set.path = res.getString("path");
				set.checkState = res.getInt("checkstate");
				set.checkStateValue = res.getInt("checkstate_value");
				set.lastRun = res.getInt("lastRun");
				
				liste.add(set);			
			}
		
		}catch(SQLException e){
			Logger.write(Logger.LOG_LEVEL_ERROR,"While loading hotfolder from global (SQL): "+e.toString());			
		} 		
		catch(Exception e){
			Logger.write(Logger.LOG_LEVEL_ERROR,"While loading hotfolder from global: "+e.toString());			
		}							
			
		return liste;
	}
	

	
	
	

	/**
	 * Searches the database for a given hotfolder to see, if it's already known to database.
	 * 
	 * @param hotfolder
	 * @return Returns true, if hotfolder entry was found in database and
	 * false if not.
	 */
	public static boolean alreadyExists(Hotfolder hotfolder){
		boolean exists = false;
				
		try (PreparedStatement prep = REDCarrier.db.con.prepareStatement("SELECT id FROM hotfolder WHERE id = ?")) {
			prep.setString(1, hotfolder.id);
			
			ResultSet res;
			res = prep.executeQuery();
	
			// One matching row is enough. An error also returns false, so false means "not found
			// or not checked".
			if (res.next()){
				exists = true;
			}
			
			
		}catch(SQLException e){
			Logger.write(Logger.LOG_LEVEL_ERROR,"While proof of existing entry (SQL): "+e.toString());
		}
		catch(Exception e){
			Logger.write(Logger.LOG_LEVEL_ERROR,"While proof of existing entry: "+e.toString());
		}
		
		
		
		return exists;
	}
}
