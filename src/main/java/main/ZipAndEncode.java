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
	/**
	 * The only algorithm; any other value yields null or writes nothing.
	 */
	public static final int COMPRESS_LZ7 = 1001;

	public static void zipAndEncode_7zip(File originalFile, File outFileArchive) throws IOException {
		PdfOcr_Compress.zipAndEncode_7zip(originalFile, outFileArchive);
	}

	/**
	 * Turns a file in the encoded form into the plain file.
	 */
	public static void decodeAndUnzip_lz7(File inEncodedFile, File outPlainFile) throws Exception {
		// The whole encoded file is read into memory.
		writeStreamToFile(Files.readAllBytes(inEncodedFile.toPath()), outPlainFile.getAbsolutePath(), COMPRESS_LZ7);
	}

	/**
	 * Returns the encoded bytes of a plain file, null when it can't be read.
	 */
	public static byte[] getStreamFromFile(String filename, int algo) {
		// Null as well for another algorithm or a missing file.
		if (algo != COMPRESS_LZ7 || !new File(filename).isFile()) {
			return null;
		}
		byte[] stream = PdfOcr_Compress.getStreamFromFile(filename, PdfOcr_Compress.COMPRESS_7ZIP);
		// The standard encoder writes no line breaks; the MIME decoder used for reading accepts
		// both forms.
		return (stream != null) ? Base64.getEncoder().encode(stream) : null;
	}

	/**
	 * Writes the plain file from encoded bytes.
	 */
	public static void writeStreamToFile(byte[] stream, String outputFilename, int algo) {
		// Writes nothing for another algorithm or no bytes.
		if (algo != COMPRESS_LZ7 || stream == null) {
			return;
		}
		try {
			PdfOcr_Compress.writeStreamToFile(Base64.getMimeDecoder().decode(stream), outputFilename, PdfOcr_Compress.COMPRESS_7ZIP);
		} catch (IllegalArgumentException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "While decoding to " + outputFilename + ": " + e.toString());
		}
	}
}
