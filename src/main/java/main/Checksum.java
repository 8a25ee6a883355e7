/*
 * Gives a file's lower-case hex MD5 by way of FileUtils.getMd5Hash.
 */
package main;

public class Checksum {

	public static String file(String filename) {
		return FileUtils.getMd5Hash(filename);
	}
}
