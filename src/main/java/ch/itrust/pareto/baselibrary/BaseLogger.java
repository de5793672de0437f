/*
 * Appends timestamped lines to one log file, placed on external storage when it is mounted and
 * under the data directory otherwise. It also writes the stack trace of any uncaught exception on
 * the thread that created it. One shared instance holds the open writer. writeToLog empties the
 * file once it grows past 100000 bytes.
 */
package ch.itrust.pareto.baselibrary;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;

public class BaseLogger {
	protected static BaseLogger instance = null;
	
	private Context myContext = null;
	/**
	 * Appending writer; it stays null if the file could not be opened.
	 */
	private PrintWriter logFile = null; 
	private String logFilepath = null; 
	private boolean doLogging = true;
	
	private BaseLogger(Context context) {
		if ( doLogging) {
			myContext = context;
			
			String state = Environment.getExternalStorageState();
			
			// Path to the external storage
			if ( Environment.MEDIA_MOUNTED.equals(state) ) {
				logFilepath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ClientA.log";
			}
			else {
				logFilepath = Environment.getDataDirectory().getAbsolutePath() + "/ClientA.log";
			}
			
			try {
				logFile = new PrintWriter(new FileWriter(logFilepath, true));
			} catch (IOException e) {
				e.printStackTrace();
			}
	 
	
			// Write uncaught exceptions of this thread to the log file, then hand them on to the
			// handler that was there before, which ends the process
			final Thread.UncaughtExceptionHandler previousHandler = Thread.currentThread().getUncaughtExceptionHandler();
		    Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
		        @Override
		        public void uncaughtException(Thread thread, Throwable ex) {
			         try {
			        	 PrintWriter pw = new PrintWriter(new FileWriter(logFilepath, true));
			        	 ex.printStackTrace(pw);
						 pw.flush();
						 pw.close();
			         } catch (IOException e) {
						e.printStackTrace();
			         }
			         previousHandler.uncaughtException(thread, ex);
		        }
		    });
		}
	}
	
	/**
	 * The first call creates the logger and installs the crash handler on the calling thread;
	 * later calls return it unchanged, whatever context they pass.
	 */
	public static BaseLogger getInstance(Context context) {
		if ( instance == null ) {
			instance = new BaseLogger(context);
		}
		
		return instance;
	}
	
	public void writeToLog(String text) {
		if (doLogging) {
			File tmpFile = new File(logFilepath);
			// Example: with the file at 100001 bytes, it is emptied before the new line is
			// written, so the log restarts small instead of growing without bound.
			if ( tmpFile.length() > 100000 ) { 
				deleteLogFile();
			}
			
			Calendar calendar = Calendar.getInstance();
			// Month 1-12 (Calendar.MONTH is zero-based) and hour of the day 0-23.
			String timestamp = (calendar.get(Calendar.MONTH) + 1) + " "
					 + calendar.get(Calendar.DAY_OF_MONTH) + " "
					 + calendar.get(Calendar.YEAR) + " "
					 + calendar.get(Calendar.HOUR_OF_DAY) + ":"
					 + calendar.get(Calendar.MINUTE) + ":"
					 + calendar.get(Calendar.SECOND);
			// Each entry is the timestamp, a tab, the text and a newline. Fields are not
			// zero-padded, so five past nine reads 9:5:0. Flushing at once puts each entry on disk
			// right away.
			logFile.format("%s\t%s\n", timestamp, text);
			logFile.flush();
		}
	}
	
	public String getLogFilePath() {
		if (doLogging)
			return logFilepath;
		return "";
	}
	
	/**
	 * Returns false only when reopening the file fails; when logging is off it returns true
	 * without touching the file.
	 */
	public boolean deleteLogFile() {
		if (doLogging) {
			try {
				// Closes the previous writer and reopens the file without append, which empties it.
				if (logFile != null) logFile.close();
				logFile = new PrintWriter(new FileWriter(logFilepath, false));
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		
		return true;
	}
	
	public boolean isLogging() {
		return doLogging;
	}
	
	
}
