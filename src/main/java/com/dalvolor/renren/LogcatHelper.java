/*
 * Writes this process's log output to a timestamped file in the background. init stores the
 * activity and calls start, which makes a LogDumper thread for the current process ID and starts
 * it. That thread runs logcat, keeps lines that contain the process ID, and adds the time each
 * line is written before saving it. stop sets the thread's stop flag and drops it, so a later
 * start builds a new dumper and a new log file.
 */
package com.dalvolor.renren;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogcatHelper {
	/**
	 * Built once when the class loads, from the external storage directory.
	 */
	private static String savePath = Environment.getExternalStorageDirectory() + "/wxgame/log";
	private static Activity activity;
	private static LogcatHelper instance;
	private Context context;
	private LogDumper mLogDumper = null;

	private LogcatHelper(){}


	public static LogcatHelper getInstance() {
		if (instance == null) {
			instance = new LogcatHelper();
		}
		return instance;
	}

	public void init(Activity act) {
		activity = act;
		context = activity.getApplicationContext();
		start();
	}

	public void start() {
		int mPID = android.os.Process.myPid();
		if (mLogDumper == null) {
			// A dumper is made only when none exists; stop clears it.
			mLogDumper = new LogDumper(String.valueOf(mPID), savePath);
		}
		mLogDumper.start();
	}

	public void stop() {
		if (mLogDumper != null) {
			// stopLogs only sets a flag, and run checks it after readLine returns, so the thread
			// can stay blocked until logcat prints another line.
			mLogDumper.stopLogs();
			mLogDumper = null;
		}
	}

	private class LogDumper extends Thread {
		private Process logcatProc;
		private BufferedReader mReader = null;
		/**
		 * Volatile so that a stopLogs call from another thread is seen by run.
		 */
		private volatile boolean mRunning = true;
		String cmds = null;
		private String mPID;
		private FileOutputStream out = null;
		public LogDumper(String pid, String dir) {
			mPID = pid;
			File dirFile = new File(dir);
			if(!dirFile.exists()){
				dirFile.mkdirs();
			}
			long timeMillis = System.currentTimeMillis();
			// No colons: FAT-style external storage does not allow them in file names.
			SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH-mm-ss");
			// This gives a file name of the form log_yyyy-MM-dd HH-mm-ss.log, so each dumper
			// writes a new file.
			String dateString = formatter.format(new Date(timeMillis));
			String filename = "log_"+dateString+".log";
			File file = new File(dir+"/"+filename);
			try {
				// If this fails, out stays null; run still reads logcat but writes nothing.
				out = new FileOutputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

				/**
				 * 日志等级：*:v , *:d , *:w , *:e , *:f , *:s
				 * 显示当前mPID程序的 D 及以上等级的日志.
				 **/
				cmds = "logcat *:d | grep \"(" + mPID + ")\"";
		}

		public void stopLogs() {
			mRunning = false;
		}

		@Override
		public void run() {
			try {
				logcatProc = Runtime.getRuntime().exec(cmds);
				mReader = new BufferedReader(new InputStreamReader(logcatProc.getInputStream()), 1024);
				String line = null;
				// readLine returns null once the logcat process output ends, and that also ends
				// the loop.
				while (mRunning && (line = mReader.readLine()) != null) {
					if (!mRunning) {
						break;
					}
					if (line.length() == 0) {
						continue;
					}
					// This is a substring check, so PID 123 also matches a line containing 51234.
					if (out != null && line.contains(mPID)) {
						long timeMillis = System.currentTimeMillis();
						// Colons are fine here because they go into the file's text, and the time
						// is when the line is written, not logcat's own time.
						SimpleDateFormat formatter = new SimpleDateFormat (
								"yyyy-MM-dd HH:mm:ss");
						String dateString = formatter.format(new Date(timeMillis));
						String logString = dateString + "  " + line+"\n";
						out.write(logString.getBytes());
					}
				}

			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Runs however the loop ends, releasing the process, then the reader, then the
				// file.
				if (logcatProc != null) {
					logcatProc.destroy();
					logcatProc = null;
				}
				if (mReader != null) {
					try {
						mReader.close();
						mReader = null;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					out = null;
				}

			}

		}

	}


}
