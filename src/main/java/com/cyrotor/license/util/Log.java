/*
 * A single shared logger that writes "LEVEL: message" lines to an output stream. The first call to
 * any instance overload creates the instance. Later calls return that same instance and ignore
 * their arguments, so whichever overload runs first fixes the stream and the starting threshold.
 * Every helper method passes through log(String, int), which drops messages below the current
 * threshold. setLogLevel changes the threshold on the shared instance.
 */
package com.cyrotor.license.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public class Log {
	private int logLevel;
	private OutputStream logOut;
	public static final int LOG_LEVEL_DEBUG = 0;
	public static final int LOG_LEVEL_INFO = 1;
	public static final int LOG_LEVEL_WARNING = 2;
	public static final int LOG_LEVEL_ERROR = 3;
	/**
	 * Stays null until the first instance call.
	 */
	private static Log log = null;
	
	private Log(OutputStream logOut, int logLevel)  {
		this.logOut = logOut;
		this.logLevel = logLevel;
	}
	public static Log instance() {
		if(log == null) {
			 // Without arguments, output goes to stderr and only ERROR messages are written.
			 log = new Log(System.err, LOG_LEVEL_ERROR);
		}
		return log;
	}
	
	public static Log instance(OutputStream logOut, int logLevel) {
		if(log == null) {
			 log = new Log(logOut, logLevel);
		}
		return log;
	}
	
	public static Log instance(OutputStream logOut){
		if(log == null) {
			int level = Log.LOG_LEVEL_ERROR;
		    // The threshold comes from this system property. An unknown value such as "verbose"
		    // makes the parser throw; the catch swallows that, so the threshold stays at ERROR.
		    String logLevelString = System.getProperty("LM.LogLevel", "ERROR");
		    try{ if(logLevelString != null){
		           level = getLogLevelFromString(logLevelString);
		         }
		    }catch(Exception e){
		    	
		    }
		    log = new Log(logOut, level);
			// This message is logged at INFO, so it appears only if the resolved threshold is
			// DEBUG or INFO.
			log.logInfo("Setting log level to " + logLevelString);
		}
		return log;
		}

	public void setLogLevel(int logLevel) {
		this.logLevel = logLevel;
	}
	
	private String getLogInfo(int level) {
		return getLevelString(level) + ": ";
	}
	
	public void log(String msg, int level) {
		try {
			// Example: with a WARNING (2) threshold, WARNING and ERROR pass, while INFO (1) and
			// DEBUG (0) are dropped.
			if(level >= logLevel) {
				//only output msgs >= log level 
				byte [] data = getLogInfo(level).getBytes();
				logOut.write(data, 0, data.length);
				data = msg.getBytes();
			    logOut.write(data, 0, data.length);
				data = "\n".getBytes();
			    logOut.write(data, 0, data.length);
			    logOut.flush();
			}
		}catch(IOException e) {
			// Write failures are reported to stderr and are not rethrown to the caller.
			System.err.println("Unable to write msg ( " + msg + " ) to log " + e.getMessage());
			if(logLevel == LOG_LEVEL_INFO) {
				//only print stack trace for info levels
				e.printStackTrace();
			}
		}

	}
	
	public void log(Throwable e) {
		logException(e);
	}
	
	public void log(String msg) {
		logInfo(msg);
	}
	
	public void logException(Throwable e) {
		logException("License Manager Error", e);
	}
	
	public void logException(String msg, Throwable e) {
		logError(msg + ": " + e.getMessage());
		// This is an equality test, so a DEBUG threshold writes no trace.
		if(logLevel == LOG_LEVEL_INFO) {
			//only print stack trace for INFO levels
			e.printStackTrace(new PrintStream(logOut));
		}
	}
		
	public void logInfo(String msg) {
		log(msg, LOG_LEVEL_INFO);
	}
	
	public void logWarning(String msg) {
		log(msg, LOG_LEVEL_WARNING);
	}
	
	public void logDebug(String msg) {
		log(msg, LOG_LEVEL_DEBUG);
	}
	
	public void logError(String msg) {
		log(msg, LOG_LEVEL_ERROR);
	}
	
	private String getLevelString(int logLevel) {
		if(logLevel == LOG_LEVEL_DEBUG) {
			return "DEBUG";
		}else if(logLevel == LOG_LEVEL_INFO) {
			return "INFO";
		}else if(logLevel == LOG_LEVEL_WARNING) {
			return "WARNING";
		}else if(logLevel == LOG_LEVEL_ERROR) {
			return "ERROR";
		}else { 
			throw new IllegalArgumentException("Unknown log level " + logLevel);
		}
	}
	/**
	 * The match ignores case. A null argument throws NullPointerException.
	 */
	public static int getLogLevelFromString(String logLevel) {
		if(logLevel.equalsIgnoreCase("DEBUG") ) {
			return LOG_LEVEL_DEBUG;
		}else if(logLevel.equalsIgnoreCase("INFO")) {
			return LOG_LEVEL_INFO;
		}else if(logLevel.equalsIgnoreCase("WARNING")) {
			return LOG_LEVEL_WARNING;
		}else if(logLevel.equalsIgnoreCase("ERROR")) {
			return LOG_LEVEL_ERROR;
		}else {
			throw new IllegalArgumentException("Unknown logging level " + logLevel + 
					" correct options are DEBUG, INFO, WARNING, and ERROR");
		}
	}

	
}
