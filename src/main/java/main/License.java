/*
 * Loads an XML license file, or writes a fresh one with a fixed structure. The file's path comes
 * from the "licenseFilename" attribute of the "global" config section. main must run first: it
 * fills the static workingLicense path that both loadLicense and createLicenseStructure read. The
 * parsed tree is kept in doc, which createLicenseStructure replaces with its new document before
 * saving.
 */
package main;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class License {
	static String workingLicense = null;

	Conf cfg = new Conf();
	DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
	Document doc = null;

	/**
	 * Returns the result of loadLicense, so false means the file existed but could not be parsed.
	 */
	public boolean main() {
		cfg.loadConfig();
		workingLicense = cfg.getAttribute("global", "licenseFilename");
		return this.loadLicense();
	}

	public boolean loadLicense() {
		File f;

		try {
			f = new File(workingLicense);
			// A missing file ends the whole process with exit status 0 rather than returning
			// false.
			if (!f.exists()) {
				Logger.write(Logger.LOG_LEVEL_ERROR, "While loading license file: file not exists");
				System.exit(0);
			}

			// keep the parser from resolving external entities
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// The three features must be set before newDocumentBuilder, because a builder takes
			// the factory's settings when it is created.
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			doc = docBuilder.parse(workingLicense);
			// normalize merges adjacent text nodes, so later reads see each text value as a single
			// node.
			doc.getDocumentElement().normalize();
			Logger.write(Logger.LOG_LEVEL_DEBUG, "License file loaded");
			return true;
		} catch (ParserConfigurationException pce) {
			pce.printStackTrace();
			Logger.write(Logger.LOG_LEVEL_ERROR, "While loading license file: ParserConfigurationException");
		} catch (Exception e) {
		}
		// Any exception other than ParserConfigurationException is swallowed silently and also
		// ends here with false.
		return false;
	}

	public void createLicenseStructure() {
		// ParserConfig
		try {
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			doc = docBuilder.newDocument();
		} catch (ParserConfigurationException pce) {
			pce.printStackTrace();
			Logger.write(Logger.LOG_LEVEL_ERROR, "While creating license file: ParserConfigurationException");
		} catch (Exception e) {
		}

		// license elements
		Element rootElement = doc.createElement("license");
		doc.appendChild(rootElement);

		// global elements
		Element el = doc.createElement("global");
		rootElement.appendChild(el);
		el.setAttribute("addressCheckDE", "2114766463");
		el.setAttribute("addressCheckUK", "1451992063");
		el.setAttribute("onlineUpdates", "2114766463");

		// Save the document to the disk file
		TransformerFactory tranFactory;
		Transformer aTransformer;
		try {
			tranFactory = TransformerFactory.newInstance();
			aTransformer = tranFactory.newTransformer();
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(new File(workingLicense));
			// Uses the default identity transform, so the saved XML gets no indentation.
			aTransformer.transform(source, result);
			Logger.write(Logger.LOG_LEVEL_DEBUG, "License file (" + workingLicense + ") created");
		} catch (TransformerException tfe) {
			tfe.printStackTrace();
			Logger.write(Logger.LOG_LEVEL_ERROR, "While creating license file: TransformerException");
		}
	}

}
