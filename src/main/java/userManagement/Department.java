/*
 * Static wrappers that pass department add, user assignment, listing, change and delete calls
 * straight to DepartmentDB and return its results unchanged, adding no state beyond DepartmentSet.
 */
package userManagement;

import database.DepartmentDB;

import datasets.DepartmentSet;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Department extends DepartmentSet {
	
	public static boolean add(Department department) {
		boolean success = true;
		success = DepartmentDB.add(department);
		return success;			
	}
	
	public static boolean setUsers(String departmentId, ArrayList<User> users) {
		boolean success = true;
		success = DepartmentDB.setUsers(departmentId, users);
		return success;			
	}
	
	public static ArrayList<Department> getList() {
		return DepartmentDB.getList();
	}
	
	public static boolean change(Department department) {
		boolean success = true;
		success = DepartmentDB.change(department);
		return success;			
	}
	
	/**
	 * The flag list is returned exactly as DepartmentDB builds it; what each entry reports is
	 * decided there.
	 */
	public static ArrayList<Boolean> delete(String departmentId){
		ArrayList<Boolean> returnList = DepartmentDB.delete(departmentId);	
		return returnList;
	}
}
