/*
 * XML root holder for a user, their permission and groups, and the result of validating them; the
 * id is a random UUID.
 */
package datasets;

import java.util.ArrayList;
import java.util.UUID;

import javax.xml.bind.annotation.XmlRootElement;

import userManagement.Group;
import userManagement.Permission;

@XmlRootElement
public class UserSet {
	/**
	 * Result codes for validReason; SUCCESS is 0 and the failure codes start at 50.
	 */
	public static final int SUCCESS = 0;
	public static final int WRONG_PASSWORD = 50;
	public static final int USER_UNKNOWN = 51;
	public static final int NOT_LICENSED = 52;
	public Permission permission = new Permission();
	public ArrayList<Group> groups = new ArrayList<Group>();
	public ArrayList<Group> groupadmins = new ArrayList<Group>();
	/**
	 * Starts as false with validReason SUCCESS, so check valid first before reading validReason.
	 */
	public boolean valid = false;
	public int validReason = SUCCESS;
	public String id;
	public String name;
	public String password = null;
	/**
	 * Defaults to 0; UserDB stores this value in the su column of umgm_user.
	 */
	public Integer su = 0;
	
	public UserSet() {
		id = UUID.randomUUID().toString();
	}

}
