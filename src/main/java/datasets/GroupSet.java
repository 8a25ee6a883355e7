/*
 * Mutable holder for a group with its members, admins, templates, envelopes, mail classes and a
 * Permission; each list starts empty and the id is a random UUID.
 */
package datasets;

import java.util.ArrayList;
import java.util.UUID;

import userManagement.Permission;
import userManagement.User;

public class GroupSet {
	public String id;
	/**
	 * Another group's id; null unless it is set.
	 */
	public String parentId;
	public String name;
	public ArrayList<User> users = new ArrayList<User>();
	public ArrayList<User> useradmins = new ArrayList<User>();
	public ArrayList<TemplateSet> templates = new ArrayList<TemplateSet>();
	public ArrayList<String> envelopes = new ArrayList<String>();
	public ArrayList<String> mailClasses = new ArrayList<String>();
	public Permission permission = new Permission();
	
	public GroupSet() {
		id = UUID.randomUUID().toString();
	}

}
