package userManagement;

import database.PermissionDB;

import datasets.PermissionSet;

import java.util.UUID;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Permission extends PermissionSet {
	
	public Permission() {
		id = UUID.randomUUID().toString();
		access = PermissionDB.getPermissionSet();
	}	
	
	/**
	 * Picks whichever value appears earlier in the priority string for name. If either is missing,
	 * value1 wins. Lookup is by substring, so 1 also matches inside 12.
	 */
	public static Integer morePriority(String name, Integer value1, Integer value2) {
		String priorityList = PermissionDB.getPriorityList(name);	
		Integer pos1 = priorityList.indexOf(value1.toString());
		Integer pos2 = priorityList.indexOf(value2.toString());
		if ((pos1 == -1 ) || (pos2 == -1)) {
			return value1;
		} else {
			if (pos1 < pos2) {
				return value1;
			} else {
				return value2;
			}
		}		
	}
}
