package AlriVik;

import SevenZip.Compression.LZMA.Decoder;
import SevenZip.Compression.LZMA.Encoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 *	Compress and encode functions
 */
public class PdfOcr_Compress
{
    public static final int COMPRESS_7ZIP = 1002;
    
    /**
     * Returns the compressed binary output stream from the given file of the given compression algorithm
     * @param filename
     * @param algo
     * @return
     */
    static public byte [] getStreamFromFile(String filename, int algo ) {
    	byte [] stream = null;
    	File outFile;
    	File originalFile = new File(filename);
    	try {
    		// A random temp name keeps concurrent calls from sharing one scratch file.
    		outFile = File.createTempFile(UUID.randomUUID().toString(), ".tmp");
    		outFile.deleteOnExit();
			
			if (algo == COMPRESS_7ZIP) zipAndEncode_7zip( originalFile, outFile);
	    	
	    	// Read outFile to byte[]
			FileInputStream fis = null;
			try {
				long len = outFile.length();
				// Assumes the compressed file fits in an int-sized array, which is read whole.
				stream = new byte[(int) len];
				fis = new FileInputStream(outFile);
				new DataInputStream(fis).readFully(stream);
			} catch (IOException e) {
				// No partial bytes: a failed read gives null like a failed compression.
				stream = null;
			} finally {
				try {
					if (fis != null) {
						fis.close();
						fis = null;
						System.gc();
					}
				} catch (Exception e) {}
			}
			outFile.delete();
		} catch (IOException e1) {}
		// Returns null if the temp file could not be created, compressed or read, and an empty array
		// if the algorithm is not COMPRESS_7ZIP.
		return stream;
    }
    
    /**
     * Restore a file from a compressed stream to a plain file
     * @param stream
     * @param outputFilename
     * @param algo
     */
    static public void writeStreamToFile(byte[] stream, String outputFilename, int algo) {
    	File outputFile = new File(outputFilename);
    	// An existing target is removed first, so on decode failure no stale output remains.
    	if (outputFile.exists()) outputFile.delete();
		try {
			File tmpFile = File.createTempFile(UUID.randomUUID().toString(), ".tmp");
			tmpFile.deleteOnExit();
			FileOutputStream fos = new FileOutputStream(tmpFile);
			// A null stream throws NullPointerException here, outside the IOException handler.
			fos.write(stream, 0, stream.length);
			fos.close();
			
			try {
				if (algo == COMPRESS_7ZIP) decodeAndUnzip_7zip( tmpFile, outputFile );
			} catch (Exception e) {
				// A failed decode leaves no output file, so callers find none rather than a corrupt one.
				outputFile.delete();
			}
			
		} catch (IOException e) {}
    }

    /**
     * Decompress 7zip file into restored file
     * @param inZippedFile
     * @param outUnzippedFile
     * @throws Exception
     */
    static public void decodeAndUnzip_7zip(File inZippedFile, File outUnzippedFile) throws Exception 
    {
        BufferedInputStream inStream = new BufferedInputStream(new FileInputStream(inZippedFile));
        BufferedOutputStream outStream = new BufferedOutputStream(new FileOutputStream(outUnzippedFile));
     
        // The LZMA header is 5 property bytes followed by an 8-byte little-endian uncompressed
        // size.
        int propertiesSize = 5;
        byte[] properties = new byte[propertiesSize];
        try {
	        if (inStream.read(properties, 0, propertiesSize) != propertiesSize)
	                throw new IndividualException("input .lzma file is too short");
	        Decoder decoder = new Decoder();
	        if (!decoder.SetDecoderProperties(properties))
	                throw new IndividualException("Incorrect stream properties");
	        long outSize = 0;
	        for (int i = 0; i < 8; i++)
	        {
	                int v = inStream.read();
	                if (v < 0)
	                        throw new IndividualException("Can't read stream size");
	                // Little-endian: byte i fills bits 8*i to 8*i+7, so bytes 00 10 00 00 00 00 00
	                // 00 give 4096.
	                outSize |= ((long)v) << (8 * i);
	        }
	        if (!decoder.Code(inStream, outStream, outSize))
	                throw new IndividualException("Error in data stream");

        } catch (IndividualException e) {
        	// Passed on to the caller once the streams are closed below.
        	throw e;
        } finally {
            outStream.flush();
            outStream.close();
            inStream.close();
        }
    }
    
    /**
     * Compress file into a 7zip archive file
     * @param originalFile
     * @param outFileArchive
     * @throws IOException
     */
    static public void zipAndEncode_7zip(File originalFile, File outFileArchive) throws IOException
    {
            BufferedInputStream inStream = new BufferedInputStream(new FileInputStream(originalFile));
            BufferedOutputStream outStream = new BufferedOutputStream(new FileOutputStream(outFileArchive));

            Encoder encoder = new Encoder();
            encoder.SetAlgorithm(0);
            // 8 << 20 = 8 MiB dictionary; the decoder must allocate a window this large.
            int dictionary = 8 << 20;
            encoder.SetDictionarySize(dictionary);
            encoder.SetNumFastBytes(128);
            encoder.SetMatchFinder(0);
            encoder.SetLcLpPb(3, 0, 2);
            // End marker lets the decoder stop even though a size is also written.
            encoder.SetEndMarkerMode(true);
            encoder.WriteCoderProperties(outStream);
            boolean eos = false;
            long fileSize;
            if (eos)
                    fileSize = -1;
            else
                    fileSize = originalFile.length();
            for (int i = 0; i < 8; i++)
                    outStream.write((int)(fileSize >>> (8 * i)) & 0xFF);
            // Sizes of -1 let the encoder read until end of stream.
            encoder.Code(inStream, outStream, -1, -1, null);

            outStream.flush();
            outStream.close();
            inStream.close();
    }
}
