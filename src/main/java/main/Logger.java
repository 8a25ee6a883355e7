/*
 * Appends timestamped log lines to one file per level and rolls a file into a compressed archive
 * once it passes 5 MiB. The file names derive from a base path in the org folder under the working
 * directory. write is static and usable without an instance. Constructing a Logger only redirects
 * standard output and error into the base file, and only when the runInEclipse system property is
 * "true". getLastLines prints that base file, not the per-level files.
 */
package main;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger implements Runnable {
	private static Thread t;

	public static final Integer LOG_LEVEL_DEBUG = 0;
	public static final Integer LOG_LEVEL_WARNING = 1;
	public static final Integer LOG_LEVEL_ERROR = 2;
	/**
	 * Indexed by the level constant, so only levels 0 to 2 map to a label.
	 */
	static String loglevelArr[] = { "DEBUG", "WARNI", "ERROR" };

	// Paths
	static String workinglog = System.getProperty("user.dir") + File.separator + "org" + File.separator + "main.log";
	static String stdoutlog = System.getProperty("user.dir") + File.separator + "org" + File.separator + "stdout.log";

	public Logger() {
		String inEclipseStr = System.getProperty("runInEclipse");
		if ("true".equalsIgnoreCase(inEclipseStr)) {
			try {
				PrintStream psOut = new PrintStream(workinglog);
				System.setOut(psOut);
				System.setErr(psOut);
			} catch (FileNotFoundException e) {
				Logger.write(Logger.LOG_LEVEL_ERROR, e.toString());
			}
		}
	}

	@Override
	public void run() {
	}

	/**
	 * Starts at most one thread per JVM because t is static; run is empty, so the thread ends at
	 * once.
	 */
	public void start() {
		if (t == null) {
			t = new Thread(this);
			t.start();
		}
	}

	public static boolean write(Integer loglevel, String message) {
		Writer writer = null;
		try {
			// split the log file name at its extension
			Integer eoFilename = workinglog.lastIndexOf(".");
			String logtype = "";
			if (eoFilename == -1) {
				eoFilename = workinglog.length();
			}
			if (loglevel == LOG_LEVEL_DEBUG) {
				logtype = "debug";
			} else if (loglevel == LOG_LEVEL_WARNING) {
				logtype = "warning";
			} else {
				logtype = "error";
			}
			// make dirs
			File f = new File(workinglog);
			if (!f.getParentFile().exists()) {
				f.getParentFile().mkdirs();
			}
			// get datetime
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS z/Z");
			Date currentTime = new Date();

			Exception ex = new Exception();
			// Index 1 of a fresh stack trace is the method that called write, and it is appended
			// to each line.
			StackTraceElement caller = ex.getStackTrace()[1];

			String logFile = workinglog.substring(0, eoFilename) + "_" + logtype + workinglog.substring(eoFilename);
			File logF = new File(logFile);
			// 5 * 1024 * 1024 = 5242880 bytes; a missing file reports length 0 and is never
			// archived.
			if (logF.length() > (5 * 1024 * 1024)) { // 5mb
				SimpleDateFormat formatterArc = new SimpleDateFormat("yyyyMMddHHmmss");
				Date currentTimeArc = new Date();

				// Both names append the same yyyyMMddHHmmss timestamp to the log name; the
				// uncompressed copy is deleted after compression returns.
				File logFArchived = new File(logFile + "." + formatterArc.format(currentTimeArc));
				File logFArchivedZipped = new File(logFile + "." + formatterArc.format(currentTimeArc) + ".7z");
				logF.renameTo(logFArchived);
				ZipAndEncode.zipAndEncode_7zip(logFArchived, logFArchivedZipped);
				logFArchived.delete();
			}

			// write string
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logFile, true), "utf-8"));
			// Each line holds time, service version, level label, message and caller; debug lines
			// are also echoed to standard output.
			String line = formatter.format(currentTime) + " - " + REDCarrier.serviceVersion + " - " + loglevelArr[loglevel] + ": " + message + ";" + caller.toString();
			if (loglevel == LOG_LEVEL_DEBUG) {
				System.out.println(line);
			}
			writer.write(line + "\n");
			writer.flush();

		} catch (IOException ex) {
			System.out.println(ex.toString());
			return false;
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException ex) {
				}
			}
		}
		return true;
	}

	public void getLastLines() {
		String line = null;
		try {
			BufferedReader br = new BufferedReader(new FileReader(workinglog));
			while ((line = br.readLine()) != null) {
				System.out.println(line);
			}

			br.close();
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}
}
