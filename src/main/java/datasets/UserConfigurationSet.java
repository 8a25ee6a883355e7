/*
 * XML root holder for one user's settings: login data, text marks, hot folders, attachments and
 * back pages.
 */
package datasets;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlRootElement;

import jobs.Document;

@XmlRootElement
public class UserConfigurationSet {
	/**
	 * An Integer here, whereas UserSet.id is a UUID string. This field and all the lists start as
	 * null.
	 */
	public Integer id = null;
	public String username = null;
	public String passwordHash = null;
	public ArrayList<TextmarkSet> textmarks = null;
	public ArrayList<HotfolderSet> hotfolders = null;
	public ArrayList<Document> attachments = null;
	public ArrayList<Document> backpages = null;

}
