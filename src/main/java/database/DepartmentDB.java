/*
 * Stores departments and their user memberships over the shared connection REDCarrier.db.con.
 * Departments are soft-deleted with a deleted flag that getList and change respect, and delete
 * refuses while any user is still linked in mm_user_department. setUsers rewrites that membership
 * table inside a transaction, and getList reads it back, loading each member through User.read.
 */
package database;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import main.Db;
import main.Logger;
import main.REDCarrier;

import userManagement.Department;
import userManagement.User;

public class DepartmentDB {
	
	/**
	 * The fourth column is written as 0, the not-deleted value that getList and change filter on.
	 * Returns false and logs the error on SQLException.
	 */
	public static boolean add(Department department) {
		boolean success = true;
		try (PreparedStatement prepInsert = REDCarrier.db.con.prepareStatement("INSERT INTO department values(?,?,?,?)")) {
			prepInsert.setString(1, department.id);
			prepInsert.setString(2, department.name);		
			prepInsert.setString(3, department.costunit);
			prepInsert.setInt(4, 0);
			prepInsert.execute();
		} catch (SQLException e) {
			success = false;	
			Logger.write(Logger.LOG_LEVEL_ERROR,"While adding department to database: " + department.name + ": " + e.toString());
		}
		
		return success;
	}
	
	/**
	 * Replaces the whole membership set. Existing rows are deleted first, then one row is inserted
	 * per user. An empty list therefore removes all members. All of it runs in one transaction, so
	 * a failure keeps the old members.
	 */
	public static boolean setUsers(String departmentId, ArrayList<User> users) {
		boolean success = true;
		PreparedStatement prep = null;
		try {
			// Auto-commit stays off on the shared connection until the finally block restores it,
			// so the delete and the inserts commit together. Any other use of REDCarrier.db.con
			// during this call would join the same transaction.
			REDCarrier.db.con.setAutoCommit(false);
			prep = REDCarrier.db.con.prepareStatement("DELETE FROM mm_user_department WHERE departmentId = ? ");
			prep.setString(1, departmentId);
			prep.execute();
			prep.close();
			

			for (User user : users) {
				prep = REDCarrier.db.con.prepareStatement("INSERT INTO mm_user_department values(?,?)");
				prep.setString(1, user.id);			
				prep.setString(2, departmentId);
				prep.execute();
				prep.close();
			}
			REDCarrier.db.con.commit();
		} catch (SQLException e) {
			success = false;
			Logger.write(Logger.LOG_LEVEL_ERROR,"While adding mm_user_department to database (1): " + departmentId + ": " + e.toString());
		} catch (Exception e) {
			success = false;
			Logger.write(Logger.LOG_LEVEL_ERROR,"While adding mm_user_department to database (2): " + departmentId + ": " + e.toString());
		} finally {
			// Rollback runs only when a step failed, and auto-commit is switched back on in every
			// case, so later users of the shared connection are not left inside a transaction.
			Db.close(prep);
			try {
				if (!success) REDCarrier.db.con.rollback();
				REDCarrier.db.con.setAutoCommit(true);
			} catch (SQLException e) {
				Logger.write(Logger.LOG_LEVEL_ERROR,"While ending mm_user_department transaction: " + departmentId + ": " + e.toString());
			}
		}
		return success;
	}
	
	/**
	 * Works in two passes: all department rows are read and their statement closed before one
	 * member query is issued per department, so only one result set is open at a time. Each member
	 * is loaded with User.read, and its groups and groupadmins are set to null, so the returned
	 * users carry no group data. On an exception the list collected so far is returned.
	 */
	public static ArrayList<Department> getList() {
		ArrayList<Department> departments = new ArrayList<Department>();
		PreparedStatement stateUser = null;
		try (Statement state = REDCarrier.db.con.createStatement()) {
			ResultSet res = state.executeQuery("SELECT id, name, costunit FROM department WHERE deleted = 0");
			while (res.next()) {
				Department department = new Department();
				department.id = res.getString("id");
				department.name = res.getString("name");
				department.costunit = res.getString("costunit");
				departments.add(department);
			}
			state.close();

			
			for (Department department: departments) {
				stateUser = REDCarrier.db.con.prepareStatement("SELECT userId FROM mm_user_department WHERE departmentId = ?");
				stateUser.setString(1, department.id);
				ResultSet resUser = stateUser.executeQuery();
				while (resUser.next()) {
					User user = User.read(resUser.getString("userId"));
					user.groups = null;
					user.groupadmins = null;
					department.users.add(user);
				}	
				stateUser.close();
			}
			
		} catch (SQLException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR,"While loading department list from database (SQL): " + e.toString());
		} catch (Exception e) {
			Logger.write(Logger.LOG_LEVEL_ERROR,"While loading department list from database: " + e.toString());
		} finally {
			// Closes the last per-department statement if an exception left it open; the earlier
			// ones were closed inside the loop.
			Db.close(stateUser);
		}
		
		return departments;
	}
	
	/**
	 * Only a non-deleted department is changed. A missing or deleted id matches no row and still
	 * returns true.
	 */
	public static boolean change(Department department) {
		boolean success = true;
		try (PreparedStatement prep = REDCarrier.db.con.prepareStatement("UPDATE department SET name = ?, costunit = ? WHERE id = ? AND deleted = 0")) {
			prep.setString(1, department.name);		
			prep.setString(2, department.costunit);		
			prep.setString(3, department.id);		
			prep.execute();
		} catch (SQLException e) {
			success = false;
			Logger.write(Logger.LOG_LEVEL_ERROR,"While changing department in database: " + department.name + ": " + e.toString());
		}
		
		return success;
	}
	
	// Returns: Boolean Success; Boolean MMExists
	public static ArrayList<Boolean> delete(String departmentId) {
		boolean success = true;
		boolean mmExists = false;
		PreparedStatement prepDeletedDelivery = null;
		try (PreparedStatement statement = REDCarrier.db.con.prepareStatement("SELECT userId FROM mm_user_department WHERE departmentId = ?")) {
			statement.setString(1, departmentId);
			ResultSet resUser = statement.executeQuery();
			// Only whether one membership row exists matters, so a single next() is enough.
			if (resUser.next()) {mmExists = true;}
			statement.close();
			if (mmExists == false) {
				prepDeletedDelivery = REDCarrier.db.con.prepareStatement("UPDATE department SET deleted = 1 WHERE id = ?");
				prepDeletedDelivery.setString(1,departmentId);
				prepDeletedDelivery.execute();
				prepDeletedDelivery.close();
			} else {
				success = false;
			}
		} catch (SQLException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR,"While deleting department from database: " + departmentId + ": " + e.toString());
			success = false;
		} finally {
			Db.close(prepDeletedDelivery);
		}
		
		ArrayList<Boolean> returnList = new ArrayList<Boolean>();
		returnList.add(success);
		returnList.add(mmExists);
		
		return returnList;
	}
	
	
}
