package userManagement;

import database.PermissionDB;

import datasets.PermissionSet;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Permission extends PermissionSet {
	
	public Permission() {
		id = UUID.randomUUID().toString();
		access = PermissionDB.getPermissionSet();
	}	
	
	/**
	 * Picks whichever value appears earlier in the comma-separated priority list for name. If either
	 * is missing, value1 wins. Whole entries are compared, so 1 does not match inside 12.
	 */
	public static Integer morePriority(String name, Integer value1, Integer value2) {
		List<String> priorityList = Arrays.asList(PermissionDB.getPriorityList(name).split(","));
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
