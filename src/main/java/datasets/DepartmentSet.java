/*
 * XML root holder for a department with its users; it gets a random UUID id when constructed.
 */
package datasets;

import java.util.ArrayList;
import java.util.UUID;

import javax.xml.bind.annotation.XmlRootElement;

import userManagement.User;

@XmlRootElement
public class DepartmentSet {
	public String id;
	public String name;
	public String costunit;
	public ArrayList<User> users = new ArrayList<User>();
	
	/**
	 * JAXB builds instances through this no-arg constructor, so an unmarshalled object first gets
	 * a random id, which is then replaced if the XML carries one.
	 */
	public DepartmentSet() {
		id = UUID.randomUUID().toString();
	}

}
