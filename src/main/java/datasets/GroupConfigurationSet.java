/*
 * XML root holder for a group's configuration; it extends User and gives itself a random UUID id.
 */
package datasets;

import java.util.ArrayList;
import java.util.UUID;

import javax.xml.bind.annotation.XmlRootElement;

import userManagement.User;

@XmlRootElement
public class GroupConfigurationSet extends User {
	/**
	 * This declares a new field that hides any id inherited from User, so code holding the object
	 * as a User reads the inherited field, not this one.
	 */
	public String id = null;
	public String parentId = null;
	public String groupName = "";
	public ArrayList<User> users = new ArrayList<User>();
	/**
	 * Unlike users, these four start as null rather than empty, so readers must check for null.
	 */
	public ArrayList<TemplateSet> templates = null;
	public ArrayList<String> envelopes = null;
	public ArrayList<String> mailClasss = null;
	public PermissionSet permissions = null;
	
	public GroupConfigurationSet() {
		id = UUID.randomUUID().toString();
	}

}
