/*
 * Boots the service by first starting the logger and delivery queue. It then copies settings from
 * the "global" config section into public static fields that the rest of the program reads. It
 * waits for the management web service, resolves the customer and prepares the flat-file
 * directories. Finally it starts the database, runs its schema updates, opens the REST server and
 * schedules periodic budget and update checks. running becomes true only after all of this
 * succeeds, and stop relies on main having assigned the timers and database.
 */
package main;

import constants.Constants;

import database.DocumentDB;
import database.PermissionDB;
import database.TextmarkDB;

import datasets.PdfPageSet;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import jobs.Delivery;

import zalroVan.ZalroVanServer;

import restManagementWebservice.RestManagementWebservice;

public class REDCarrier {

	static Conf cfg = new Conf();
	public static Db db;

	public static String orgPath;
	public static String flatDBPath;
	public static String assetsPath;
	public static String scopeName;

	public static String documentFormat;

	/**
	 * Read by Logger.write for every log line, so it is set at class initialisation rather than in
	 * main.
	 */
	public static String serviceVersion = Constants.carrierVersion;

	public static String sendToPrintType;
	public static String sendToPrintHost;
	public static String sendToPrintPath;
	public static String sendToPrintSecu;

	public static String serial;
	public static String serviceIp;
	public static String servicePort;
	public static String customerId;
	public static String customerPrivate;

	public static String reseller;
	public static String budget;
	public static String currency;

	public static String useSSL;

	public static String managementServiceUri;
	public static String cryptKey;
	public static String transferHostTrustinred;
	public static String transferHostWebpost;
	public static String transferHostNew;

	public static String useOCRFallback;
	public static String usePDFSortByPosition;

	public boolean running = false;
	Timer timer;
	Timer timerUpdate;

	public static ArrayList<String> inWorkDelivieries = new ArrayList<String>();
	/**
	 * A ConcurrentHashMap, so several threads can read and write the queue without extra locking.
	 */
	public static Map<String, Delivery> deliveryQueue = new ConcurrentHashMap<String, Delivery>();

	public void main(String[] args) throws IOException, InterruptedException {
		// start logger
		Logger logger = new Logger();
		logger.start();

		// start deliveryQueue
		DeliveryQueue deliveryQueue = new DeliveryQueue();
		deliveryQueue.start();

		// load config
		cfg.loadConfig();

		// global
		System.out.println("");
		System.out.println(cfg.getAttribute("global", "orgPath"));

		orgPath = cfg.getAttribute("global", "orgPath");
		// Both paths are built relative to orgPath, joined with the platform separator.
		flatDBPath = cfg.getAttribute("global", "orgPath") + File.separator + cfg.getAttribute("global", "flatDBPath");
		assetsPath = cfg.getAttribute("global", "orgPath") + File.separator + cfg.getAttribute("global", "assetsPath");
		scopeName = cfg.getAttribute("global", "scope");

		documentFormat = cfg.getAttribute("global", "documentFormat");

		// sendToPrint
		sendToPrintType = cfg.getAttribute("global", "sendToPrintType");
		sendToPrintHost = cfg.getAttribute("global", "sendToPrintHost");
		sendToPrintPath = cfg.getAttribute("global", "sendToPrintPath");
		sendToPrintSecu = cfg.getAttribute("global", "sendToPrintSecu");

		serial = cfg.getAttribute("global", "serial");
		serviceIp = cfg.getAttribute("global", "serviceIp");

		managementServiceUri = cfg.getAttribute("global", "managementServiceUri");
		cryptKey = cfg.getAttribute("global", "cryptKey");
		transferHostTrustinred = cfg.getAttribute("global", "transferHostTrustinred");
		transferHostWebpost = cfg.getAttribute("global", "transferHostWebpost");
		transferHostNew = cfg.getAttribute("global", "transferHostNew");

		// technical parameters
		useOCRFallback = (cfg.getAttribute("global", "useOCRFallback") != null) ? cfg.getAttribute("global", "useOCRFallback") : "0";
		usePDFSortByPosition = (cfg.getAttribute("global", "usePDFSortByPosition") != null) ? cfg.getAttribute("global", "usePDFSortByPosition") : "0";
		useSSL = (cfg.getAttribute("global", "useSSL") != null) ? cfg.getAttribute("global", "useSSL") : "0";

		// get ip automatically
		try {
			if (serviceIp == null || serviceIp.equals("")) {
				serviceIp = Inet4Address.getLocalHost().getHostAddress();
			}
		} catch (UnknownHostException e) {
			serviceIp = "127.0.0.1";
			Logger.write(Logger.LOG_LEVEL_ERROR, "UnknownHostException: " + e.toString());
		}
		servicePort = cfg.getAttribute("global", "servicePort");

		// check connection
		boolean connected = RestManagementWebservice.checkConnection();
		System.out.println("CONNECTED: " + connected);
		int tries = 0;
		int waitSeconds = 30;
		int waitSecondsMax = 1800;
		// Retries every 30 s while tries * 30 <= 1800. Tries 0 through 60 pass the check, so there
		// are at most 61 waits (1830 s) before the process exits with status 1.
		while (!connected && (tries * waitSeconds <= waitSecondsMax)) {
			// sleep for 30
			Thread.sleep(1000 * waitSeconds);
			tries++;
			Logger.write(Logger.LOG_LEVEL_ERROR, "Cannot connect to the Internet. Try no " + tries + ". Waiting " + waitSeconds + "s");
			connected = RestManagementWebservice.checkConnection();
		}
		if (!connected) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "Cannot connect to the Internet after " + (tries * waitSeconds) + " seconds <Termination>");
			System.exit(1);
		}

		// show current customerId
		customerId = this.getCustomerId(0);
		if (customerId.length() < 1) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "No customer found for serial '" + serial + "' <Termination>");
			System.exit(1);
		}
		Logger.write(Logger.LOG_LEVEL_DEBUG, "Customer found: " + customerId);

		customerPrivate = RestManagementWebservice.getCompanyName();

		reseller = RestManagementWebservice.getReseller();

		currency = RestManagementWebservice.getCurrency();

		// make sure directories are ready
		File flatDBPathFile = new File(cfg.getAttribute("global", "orgPath") + File.separator + cfg.getAttribute("global", "flatDBPath"));
		// The subfolders are created only when flatDBPath was missing and mkdirs succeeded; an
		// existing flatDBPath is left unchanged.
		if (!flatDBPathFile.exists()) {
			if (!flatDBPathFile.mkdirs()) {
				Logger.write(Logger.LOG_LEVEL_ERROR, "While creating document directory: " + flatDBPathFile.toString());
			} else {

				// create needed subdirs as well
				File docLettersDBPath = new File(flatDBPathFile.toString() + File.separator + "documents" + File.separator + "letters");
				if (!docLettersDBPath.exists()) {
					if (!docLettersDBPath.mkdirs()) {
						Logger.write(Logger.LOG_LEVEL_ERROR, "While creating documents/letters directory: " + docLettersDBPath.toString());
					}
				}

				File docAttachmentsDBPath = new File(flatDBPathFile.toString() + File.separator + "documents" + File.separator + "attachments");
				if (!docAttachmentsDBPath.exists()) {
					if (!docAttachmentsDBPath.mkdirs()) {
						Logger.write(Logger.LOG_LEVEL_ERROR, "While creating documents/attachments directory: " + docAttachmentsDBPath.toString());
					}
				}

				File docBackpagesDBPath = new File(flatDBPathFile.toString() + File.separator + "documents" + File.separator + "backpages");
				if (!docBackpagesDBPath.exists()) {
					if (!docBackpagesDBPath.mkdirs()) {
						Logger.write(Logger.LOG_LEVEL_ERROR, "While creating documents/backpages directory: " + docBackpagesDBPath.toString());
					}
				}

				File docPreviewreservedareasDBPath = new File(flatDBPathFile.toString() + File.separator + "documents" + File.separator + "previewreservedareas");
				if (!docPreviewreservedareasDBPath.exists()) {
					if (!docPreviewreservedareasDBPath.mkdirs()) {
						Logger.write(Logger.LOG_LEVEL_ERROR, "While creating documents/previewreservedareas directory: " + docPreviewreservedareasDBPath.toString());
					}
				}

			}
		}

		// start database access via flat files
		db = new Db();
		db.start();

		// trigger database updates
		PermissionDB.update_1_3_7_beta();
		TextmarkDB.update_1_3_7_beta();
		DocumentDB.update_1_3_15();

		// start rest interface
		ZalroVanServer restInterface = new ZalroVanServer();
		restInterface.start();

		// run async tasks
		// get budget async
		timer = new Timer();
		// First run after 1 ms, then every 60 s; budget is overwritten with each result.
		timer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				REDCarrier.budget = RestManagementWebservice.getBudget();
			}
		}, 1, 60 * 1000); // 1 min

		// update async
		Updater serviceUpdate = new Updater();
		timerUpdate = new Timer();
		// The update check runs after 1 ms and then every 24 hours (86,400,000 ms).
		timerUpdate.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				serviceUpdate.checkForUpdates();
			}
		}, 1, 24 * 3600 * 1000);

		// Set last, so isStopped stays true if main exits or throws earlier.
		running = true;
	}

	/**
	 * depth counts attempts. Called with 0, it looks up at depths 1 to 5 and pauses 5 s after each
	 * empty result. The sixth call returns "" without a lookup.
	 */
	private String getCustomerId(int depth) {
		if (++depth > 5) {
			return "";
		}

		String customerId = RestManagementWebservice.getWebUserIdBySerial();
		if (customerId.length() < 1) {
			// wait 5 seconds and try again
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				Logger.write(Logger.LOG_LEVEL_ERROR, "InterruptedException: " + e.toString());
			}
			customerId = this.getCustomerId(depth);
		}
		return customerId;
	}

	public boolean isStopped() {
		return !running;
	}

	/**
	 * Assumes main finished, since timer, timerUpdate and db are only assigned there.
	 */
	public void stop() {
		running = false;
		timer.cancel();
		timerUpdate.cancel();
		db.stop();
		Logger.write(Logger.LOG_LEVEL_DEBUG, "Database stopped, Service stopped...");
	}

	public static HashMap<String, PdfPageSet> pdfPageSetCache = new HashMap<String, PdfPageSet>();

	public static boolean maintenanceMode = false;

	public static boolean queueRunning = false;

}
