package main;

import AlriVik.PdfOcr_Compress;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;

/**
 * The form document bytes take between client and service. Algorithm 1001 ("lz7") is the LZMA
 * stream of PdfOcr_Compress in its 7zip form, then Base64.
 */
public class ZipAndEncode {
	public static final int COMPRESS_LZ7 = 1001;

	public static void zipAndEncode_7zip(File originalFile, File outFileArchive) throws IOException {
		PdfOcr_Compress.zipAndEncode_7zip(originalFile, outFileArchive);
	}

	/**
	 * Turns a file in the encoded form into the plain file.
	 */
	public static void decodeAndUnzip_lz7(File inEncodedFile, File outPlainFile) throws Exception {
		File tmpFile = File.createTempFile("lz7", ".7z");
		try {
			Files.write(tmpFile.toPath(), Base64.getMimeDecoder().decode(Files.readAllBytes(inEncodedFile.toPath())));
			PdfOcr_Compress.decodeAndUnzip_7zip(tmpFile, outPlainFile);
		} finally {
			tmpFile.delete();
		}
	}

	/**
	 * Returns the encoded bytes of a plain file, null when it can't be read.
	 */
	public static byte[] getStreamFromFile(String filename, int algo) {
		File originalFile = new File(filename);
		if (algo != COMPRESS_LZ7 || !originalFile.isFile()) {
			return null;
		}
		try {
			File tmpFile = File.createTempFile("lz7", ".7z");
			try {
				PdfOcr_Compress.zipAndEncode_7zip(originalFile, tmpFile);
				return Base64.getEncoder().encode(Files.readAllBytes(tmpFile.toPath()));
			} finally {
				tmpFile.delete();
			}
		} catch (IOException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "While encoding " + filename + ": " + e.toString());
		}
		return null;
	}

	/**
	 * Writes the plain file from encoded bytes.
	 */
	public static void writeStreamToFile(byte[] stream, String outputFilename, int algo) {
		if (algo != COMPRESS_LZ7 || stream == null) {
			return;
		}
		try {
			File tmpFile = File.createTempFile("lz7", ".b64");
			try {
				Files.write(tmpFile.toPath(), stream);
				decodeAndUnzip_lz7(tmpFile, new File(outputFilename));
			} finally {
				tmpFile.delete();
			}
		} catch (Exception e) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "While decoding to " + outputFilename + ": " + e.toString());
		}
	}
}
