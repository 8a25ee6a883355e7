/*
 * Loads, lists, changes and deletes groups through GroupDB and PermissionDB. get fills a group
 * from GroupDB, then attaches its member users via User.read and its permission record; getList
 * rebuilds each listed group through get. change and delete run their database steps in a fixed
 * order and stop at the first step that reports false, returning that false.
 */
package userManagement;

import database.GroupDB;
import database.PermissionDB;

import datasets.GroupSet;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Group extends GroupSet {
	
	public Group() {}
	
	/**
	 * Copies only id, parentId and name from the stored group; users and permission stay unloaded.
	 */
	public Group(String groupId){
		Group group = GroupDB.get(groupId);
		this.id = group.id;
		this.parentId = group.parentId;
		this.name = group.name;
	}
	
	/**
	 * Appends to the existing users list rather than replacing it, and always returns true.
	 */
	public boolean getUsers() {
		boolean success = true;
		ArrayList<String> userIds = GroupDB.getUserIds(id);	
		for (String userId : userIds) {
			users.add(User.read(userId));
		}
		return success;
	}
	
	public static boolean add(Group group) {
		boolean success = true;
		success = GroupDB.add(group);
		return success;			
	}
	
	public static ArrayList<Group> getList() {
		ArrayList<Group> groups = new ArrayList<Group>();
		for (Group group :GroupDB.getList()) {
			groups.add(Group.get(group.id));
		}
		return groups;	
	}
		
	private boolean getPermissions(){
		boolean success = true;	
		Permission permission = PermissionDB.getPermission(id);
		this.permission = permission;	
		return success;		
	}
		
	public static Boolean change(Group group) {
		boolean success = GroupDB.change(group);
		if (success) {
			success = GroupDB.setUsers(group);	
		}
		if (success) {
			success = GroupDB.setUserAdmins(group);
		}
		if (success) {
			success = PermissionDB.add(group);  
		}
		return success;
	}
	
	public boolean delete(){
		boolean success = GroupDB.delete(this);	
		if (success) {
			success = PermissionDB.delete(this);
		}
		return success;
	}
	
	public static Group get(String groupId){
		Group group = GroupDB.get(groupId);
		group.getUsers();
		group.getPermissions();
		return group;
	}	
}
