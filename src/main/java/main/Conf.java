package main;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Settings of the service, read from org/config.xml below the working directory. Each section is
 * an element, each setting one of its attributes.
 */
public class Conf {
	/**
	 * Fixed at class load; a later change of user.dir has no effect.
	 */
	static String workingConfig = System.getProperty("user.dir") + File.separator + "org" + File.separator + "config.xml";

	Document doc = null;

	public boolean loadConfig() {
		try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			// doc is only replaced on success, so a failed reload keeps the previous settings.
			doc = docBuilder.parse(new File(workingConfig));
			doc.getDocumentElement().normalize();
			return true;
		} catch (Exception e) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "While loading config file " + workingConfig + ": " + e.toString());
		}
		return false;
	}

	/**
	 * Returns the attribute name of the first element section, null when either is absent.
	 */
	public String getAttribute(String section, String name) {
		if (doc == null) {
			return null;
		}
		// Searches the whole document in document order; the first element of that name wins.
		NodeList nList = doc.getElementsByTagName(section);
		if (nList.getLength() == 0) {
			return null;
		}
		Element el = (Element) nList.item(0);
		// getAttribute gives "" for an absent attribute, so this tells absent (null) from empty.
		if (!el.hasAttribute(name)) {
			return null;
		}
		return el.getAttribute(name);
	}
}
