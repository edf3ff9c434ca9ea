package org.valnerex.hybrid;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class QCConsole {

	private static File logFile=null;
	private static ConcurrentLinkedQueue<HashMap<String,String>> logQueue=new ConcurrentLinkedQueue<HashMap<String,String>>();
	private static Boolean logWritePending=false;
	private static Handler logThreadHandler;
	
	/**
	 * This thread owns the Looper that runs the write tasks. logThreadHandler stays null until
	 * run() reaches it, so messages logged before that wait in the queue.
	 */
	private static Thread logThread=new Thread(){
		public void run(){
			Log.d("LogThread", "Starting...");
			Looper.prepare();
			logThreadHandler=new Handler();
			Looper.loop();
		}
	};
	
	static{
		// Start the thread as a daemon thread so that it wont prevent the jvm from ending when main is finished executing.
		logThread.setDaemon(true);
		logThread.start();
	}
	
	public static void log(String msg){
		if(QCAndroid.debugMode()){
			logInBackground("QC Console",msg);
		}
	}
	
	public static void log(String tag, String msg){
		if(QCAndroid.debugMode()){
			logInBackground("QC Console : "+tag,msg);
		}
	}
	
	/**
	 * At most one write task is scheduled at a time. The 250 ms delay lets a burst of calls be
	 * written by a single task.
	 */
	private static void logInBackground(String tag, String msg){

		// Add to queue for background processing
		HashMap<String,String> logMsg=new HashMap<String,String>();		
		logMsg.put("tag", tag);
		logMsg.put("msg", msg);
		logQueue.add(logMsg);
		
		// The handler stays null until the background thread has started; queued messages are written by the next scheduled task.
		if(logThreadHandler!=null && logWritePending==false){  
		
			
			// Build a runnable that will write this message to the log and schedule it to run.			
			Runnable logWriteTask=new Runnable(){
				public void run(){
					HashMap<String,String> logMsg;
					// Drains every queued message, including ones added after the task was posted.
					// Clearing logWritePending first lets a call during or after the drain schedule a
					// new task, so no message is left in the queue.
					logWritePending=false;
					while((logMsg=logQueue.poll())!=null){
					
						String tag=logMsg.get("tag");
						String msg=logMsg.get("msg");

						
						Log.d(tag,msg);
						String state = Environment.getExternalStorageState();
						// If external storage is not mounted, the message goes only to logcat.
						if (Environment.MEDIA_MOUNTED.equals(state)) {		
							// The file path is resolved once per process. A file left from an
							// earlier run is deleted, so each run starts a fresh log.
							if(logFile==null){
								String baseDir=Environment.getExternalStorageDirectory().toString();						
								String packageName=QCAndroid.getInstance().getPackageName();
								File debugDir=new File(baseDir,"/Android/data/" + packageName + "/files/debug");
								debugDir.mkdirs();
								QCConsole.logFile=new File(debugDir,packageName+".log");
								if(logFile.exists()){
									QCConsole.logFile.delete();
								}
							}
							if(!logFile.exists()){
								try {
									QCConsole.logFile.createNewFile();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							try{
								// The file is opened in append mode and closed after every
								// message, so each line is on disk before the next one is written.
								BufferedWriter buf=new BufferedWriter(new FileWriter(QCConsole.logFile, true), 8192);
								buf.write("[ "+tag+" ]   "+msg+"\n");
								buf.flush();
								buf.close();
							}catch(IOException e){
								Log.d("QuickConnect Hybrid","Error trying write to log file.");
								e.printStackTrace();
							}
						}
						
					}
				}
			};
			
			// Schedule the task
			logThreadHandler.postDelayed(logWriteTask, 250);
			logWritePending=true;
		}
	}

}
