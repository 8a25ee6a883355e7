package main;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtils {

	/**
	 * Deletes everything below the folder, deepest first; the folder itself stays. A plain file is
	 * left alone.
	 */
	public static void deleteFiles(File folder) {
		File[] files = folder.listFiles();
		// Null for a plain file or an unreadable folder.
		if (files == null) {
			return;
		}
		for (File f : files) {
			// Empties a subfolder before deleting it; failed deletes are ignored.
			deleteFiles(f);
			f.delete();
		}
	}

	/**
	 * The caller opens and closes zos.
	 */
	public static void addToZipFile(String filename, String entryName, ZipOutputStream zos) throws IOException {
		zos.putNextEntry(new ZipEntry(entryName));
		// Reads the whole file into memory.
		zos.write(Files.readAllBytes(Paths.get(filename)));
		zos.closeEntry();
	}

	/**
	 * The MD5 of the file in lower-case hex, "" when it can't be read.
	 */
	public static String getMd5Hash(String filename) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// The whole file is read into memory.
			return HexFormat.of().formatHex(md.digest(Files.readAllBytes(Paths.get(filename))));
		} catch (IOException | NoSuchAlgorithmException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "While hashing " + filename + ": " + e.toString());
		}
		return "";
	}
}
