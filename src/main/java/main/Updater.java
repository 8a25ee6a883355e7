package main;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import restManagementWebservice.RestManagementWebservice;

/**
 * Keeps the newest interface update package of the management service under orgPath/updates, one
 * file <version>.zip each, and hands it to clients of an older version.
 */
public class Updater {

	static File getUpdatesDir() {
		return new File(REDCarrier.orgPath + File.separator + "updates");
	}

	public void checkForUpdates() {
		String version = RestManagementWebservice.getInterfaceUpdateVersion();
		// "" means no package or no answer. Fetches only a version newer than the newest kept one.
		if (version.length() == 0 || compareVersions(version, getNewestKeptVersion()) <= 0) {
			return;
		}
		byte[] bytes = RestManagementWebservice.getInterfaceUpdate(version);
		// Null when the service answered no 200 or couldn't be reached.
		if (bytes == null) {
			return;
		}
		try {
			// Created on the first fetch; older packages stay.
			getUpdatesDir().mkdirs();
			Files.write(new File(getUpdatesDir(), version + ".zip").toPath(), bytes);
			Logger.write(Logger.LOG_LEVEL_DEBUG, "Interface update " + version + " fetched");
		} catch (IOException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "While keeping interface update " + version + ": " + e.toString());
		}
	}

	/**
	 * The bytes of the newest kept package newer than version, an empty array when there is none.
	 */
	public static byte[] getInterfaceUpdate(String version) {
		String newest = getNewestKeptVersion();
		// "" means no package is kept.
		if (newest.length() == 0 || compareVersions(newest, version) <= 0) {
			return new byte[0];
		}
		try {
			return Files.readAllBytes(new File(getUpdatesDir(), newest + ".zip").toPath());
		} catch (IOException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "While reading interface update " + newest + ": " + e.toString());
		}
		return new byte[0];
	}

	static String getNewestKeptVersion() {
		String newest = "";
		String[] names = getUpdatesDir().list();
		if (names != null) {
			for (String name : names) {
				// Only .zip files count; the name without ".zip" is the version.
				if (name.endsWith(".zip") && compareVersions(name.substring(0, name.length() - 4), newest) > 0) {
					newest = name.substring(0, name.length() - 4);
				}
			}
		}
		return newest;
	}

	/**
	 * Compares dotted versions part by part by their leading numbers; "" is older than any version.
	 */
	static int compareVersions(String a, String b) {
		// "" splits to no parts, which makes it older than any version.
		String[] pa = a.length() > 0 ? a.split("\\.") : new String[0];
		String[] pb = b.length() > 0 ? b.split("\\.") : new String[0];
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			// "\D.*" drops everything from the first non-digit: "15-beta" gives 15, "beta" gives
			// "" and "0" makes it 0. More than nine digits can overflow parseInt and throw.
			int va = i < pa.length ? Integer.parseInt("0" + pa[i].replaceAll("\\D.*", "")) : 0;
			int vb = i < pb.length ? Integer.parseInt("0" + pb[i].replaceAll("\\D.*", "")) : 0;
			if (va != vb) {
				return Integer.compare(va, vb);
			}
		}
		// Equal leading parts: the longer one is newer, so "1.3.0" is newer than "1.3".
		return Integer.compare(pa.length, pb.length);
	}
}
