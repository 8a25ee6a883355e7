/*
 * Manages user accounts on top of UserDB. Passwords arrive encrypted, are decrypted with CryptoTxt
 * and stored as BCrypt hashes. Login checks bind the user id to a session. read builds a full
 * record with groups, admin groups and merged permissions; authorization and getList both rely on
 * it. Conflicting permission values are resolved through Permission.morePriority.
 */
package userManagement;

import constants.BCrypt;

import database.PermissionDB;
import database.UserDB;

import datasets.UserSet;

import java.util.ArrayList;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

import main.CryptoTxt;
import main.Logger;
import main.Session;

@XmlRootElement
public class User extends UserSet {
	
	public boolean isSU() {
		if (su == 1) {
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean add(User user) {
		boolean success = true;
		try {
			// Hashing with a fresh salt gives a different stored hash for the same password each
			// time; a decrypt or hash failure returns false before anything is written.
			user.password = BCrypt.hashpw(CryptoTxt.decrypt(user.password), BCrypt.gensalt());
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		success = UserDB.addUser(user);
		// The result of change is not used; only the addUser result is returned.
		change(user);
		return success;			
	}
	
	public static User authorization(User user, String sessionKey, String ip_address) {	
		String decryptedPassword = "";
		try {
			decryptedPassword = CryptoTxt.decrypt(user.password);
		} catch (Exception e) {
			Logger.write(Logger.LOG_LEVEL_ERROR, e.toString());
		}
		String hashedPwd = UserDB.getUserPassword(user.name);	
		// An empty stored hash is treated as an unknown user name.
		if (hashedPwd.length() > 0) {
			if (BCrypt.checkpw(decryptedPassword, hashedPwd)){   
				// On a match the passed object is replaced by a freshly read record carrying the
				// merged permissions.
				user = User.read(UserDB.getUserId(user.name));
				user.validReason = SUCCESS;
				user.valid = true;
				Session.setUser(sessionKey, user.id);
				if (user.isSU()) {
					user.su = 1;
				} else {
					user.su = 0;
				}			
			} else {
				user.validReason = WRONG_PASSWORD;
				user.valid = false;
			}
		} else {
			user.validReason = USER_UNKNOWN;
			user.valid = false;
		}
		Logger.write(Logger.LOG_LEVEL_DEBUG, "InterfaceLogin: "+user.validReason+", " +user.valid);
		return user;	
	}
	
	public static boolean change(User user) {
		boolean success = true;
		success = UserDB.change(user);
		return success;			
	}
		
	public static User read(String userId){	
		User user = UserDB.getUser(userId);
		user.id = userId;
		user.groups = UserDB.getGroups(userId);
		user.groupadmins = UserDB.getAdminGroups(userId);
		
        ArrayList<Group> toDelete = new ArrayList<Group>();
		
		// admin groups the user is not a member of are dropped
		for (Group admingroup : user.groupadmins) {  
			boolean member = false;
			for (Group group : user.groups) { 	 
				if (admingroup.id.equals(group.id)) {   
					member = true;
					break;
				}  
			}		
			if (!member) {
				toDelete.add(admingroup);     
			}
		}		
		user.groupadmins.removeAll(toDelete);
		// Access is rebuilt from every group's permissions. The first value for a name is kept
		// until another group supplies one, then morePriority picks between them. For example,
		// with priority list "3,1", held 1 and new 3 give 3.
		user.permission.access.clear();
		
		// Re-queries UserDB, so the admin-group filtering above does not affect this loop.
		ArrayList<Group> groups = user.getGroups();			
		for (Group group : groups) {	
			Permission groupPermission = PermissionDB.getPermission(group.id);
		
			for (Map.Entry<String, Integer> entry : groupPermission.access.entrySet()) {
				String name = entry.getKey();
				Integer value = entry.getValue();				
				if (user.permission.access.get(name) == null) {
					user.permission.access.put(name, value);
				} else {		
					user.permission.access.put(name, Permission.morePriority(name, user.permission.access.get(name), value));
				}
			}	
		}
		return user;
	}
	
	private ArrayList<Group> getGroups(){
		ArrayList<Group> groups = UserDB.getGroups(this.id);	
		return groups;
	}
	
	public static ArrayList<User> getList() {
		ArrayList<User> users = new ArrayList<User>();
		for (User user : UserDB.getList()) {
			users.add(User.read(user.id));
		}
		return users;
	}
	
	public boolean delete(){
		boolean success = UserDB.delete(this);
		return success;
	}
	
	public static Boolean setPassword(User user) {
		try {
			user.password = BCrypt.hashpw(CryptoTxt.decrypt(user.password), BCrypt.gensalt());
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return UserDB.setPassword(user);		
	}
}
