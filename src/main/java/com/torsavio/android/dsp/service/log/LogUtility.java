/*
 * Writes log records to a file under a per-day folder and purges old log files, using settings
 * read from the app asset system.properties. getProperties fills static fields that
 * AndroidLogHandler reads to choose the log level. addLogs then opens a fresh FileHandler for each
 * record, writes through the shared "MyLog" logger and closes the handler again. delDirectory
 * removes files older than the configured day count on a background thread, and it relies on the
 * static Context and day count set earlier.
 */
package com.torsavio.android.dsp.service.log;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class LogUtility {

	public static final String SYSTEM_INFO_FILE_NAME = "system.properties";
	public static final String MAX_DAYS_OF_PERGING = "max_days_for_purging";
	public static final String LOG_PAGE_SIZE = "logpage_size";
	public static final String LOG_LEVEL = "log_level";
	public static Properties fSystemInfoProperties;
	public FileHandler fFileHandler;
	public Bundle fBundle;
	/**
	 * Static, so each new instance replaces it and the static delDirectory uses whichever Context
	 * was given last.
	 */
	private static Context fContext;
	public File deldir;
	private static int fdaysBack;
	/**
	 * Per-file size limit in megabytes; it stays 0 if loading fails before this key is parsed.
	 */
	private int flogpageSize;
	public static String fMessageLevel;

	public LogUtility(Context pContext) {
		fContext = pContext;
	}

	public void getProperties() {
		
		try{
		InputStream istr = fContext.getResources().getAssets().open(SYSTEM_INFO_FILE_NAME);
		try{
		
		fSystemInfoProperties = new Properties();
		fSystemInfoProperties.load(istr);
		// A missing or non-numeric key throws here, which leaves fSystemInfoProperties set but the
		// fields below unchanged; the catch below only prints the exception.
		fdaysBack = Integer.parseInt(fSystemInfoProperties.getProperty(MAX_DAYS_OF_PERGING));
		flogpageSize = Integer.parseInt(fSystemInfoProperties.getProperty(LOG_PAGE_SIZE));
		fMessageLevel = fSystemInfoProperties.getProperty(LOG_LEVEL);
		}finally{
			if(istr != null){
			istr.close();
			}
			}
		}
		catch(Exception ex){
			System.out.println("LogUtility Exception:" + ex);
			
		}
	}

	public void createLogFile() {
		String lFileName;
		if (Environment.getExternalStorageState().compareTo(Environment.MEDIA_MOUNTED) == 0) {

			lFileName = Environment.getExternalStorageDirectory().getAbsolutePath();

		} else {
			lFileName = fContext.getFilesDir().toString();

		}
		// The result is the storage root followed by /BALogFiles/ and the date in MM_dd_yyyy form,
		// so each day gets its own folder.
		lFileName += getFileName(System.currentTimeMillis());
		fFileHandler = null;
		
		try {
			
			File newFile = new File(lFileName);
			if (!newFile.exists()) {
				newFile.mkdirs();
			}
			lFileName += "/" + "BALog.log";
			// The limit converts megabytes to bytes, e.g. 5 gives 5,242,880; with a count of 100
			// FileHandler adds a generation suffix to the name, and a limit of 0 means no size
			// limit.
			fFileHandler = new FileHandler(lFileName, (flogpageSize * 1024 * 1024), 100, true);
			SimpleFormatter formatter = new SimpleFormatter();
			fFileHandler.setFormatter(formatter);

		} catch (SecurityException e) {
			System.out.println("exception in CreateLogFile:" + e);
		} catch (IOException e) {
			System.out.println("IOException exception in CreateLogFile:" + e);
		}

	}

	/**
	 * fFileHandler comes from createLogFile. It is attached for this one record, then removed
	 * so the shared "MyLog" logger never collects duplicate handlers, and then closed.
	 */
	public void addLogs(Level pLevel, String pTag, String pMessage, Throwable pException) {
		// Rebuilt for each record, which also moves writing into the new day's folder once the
		// date changes.
		createLogFile();
		if (fFileHandler == null) {
			return;
		}
		Logger logger = Logger.getLogger("MyLog");
		logger.addHandler(fFileHandler);
		// The logger lets everything through, because the level is already chosen by the caller.
		logger.setLevel(Level.ALL);
		if (pException == null) {
			logger.log(pLevel, pTag + " - " + pMessage);
		} else {
			logger.log(pLevel, pTag + " - " + pMessage, pException);
		}
		logger.removeHandler(fFileHandler);
		fFileHandler.close();
	}

	private static String getFileName(long pCurrentTimeMillis) {
		String lDate;
		SimpleDateFormat lDateFormat = new SimpleDateFormat("MM_dd_yyyy");
		lDate = "/BALogFiles/" + lDateFormat.format(pCurrentTimeMillis);
		return lDate;
	}

	/**
	 * Uses the static fContext and fdaysBack, so a LogUtility must have been constructed and
	 * loaded first; a day count still at 0 purges every file older than the current moment.
	 */
	public static void delDirectory() {

		String deldirPath;
		if (Environment.getExternalStorageState().compareTo(Environment.MEDIA_MOUNTED) == 0) {

			deldirPath = Environment.getExternalStorageDirectory().getAbsolutePath();

		} else {
			deldirPath = fContext.getFilesDir().toString();

		}
		
		final File deldir = new File(deldirPath + "/" + "BALogFiles");
		
		// The purge runs on its own thread, so this method returns before any file is deleted.
		Thread t = new Thread() {
			 public void run() {
				deleteNon_EmptyDir(fdaysBack, deldir);
			 }
		 };
		 t.start(); 

		
	}

	public static boolean deleteNon_EmptyDir(int daysBack, File dir) {
		// Example: 7 days gives 7 * 86,400,000 = 604,800,000 ms before now, and only files last
		// modified before that point are removed.
		long purgeTime = System.currentTimeMillis() - daysBack * 24 * 60 * 60 * 1000L;
		if (dir.exists()) {
			File[] files = dir.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteNon_EmptyDir(daysBack, files[i]);
				} else {
					if ((files[i].lastModified() < purgeTime)) {
						files[i].delete();

					}
				}
			}
		}
		// the root log directory itself is kept
		if (dir.getName().equals("BALogFiles")) {
			return true;
		}
		// File.delete on a directory succeeds only when it is empty, so a day folder that still
		// holds recent files survives and false is returned.
		return dir.delete();
	}

}
