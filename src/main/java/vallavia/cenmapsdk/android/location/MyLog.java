/*
 * Static logging helper that sends each message to Android logcat and, when file logging is on,
 * appends it to a per-day text file under logDir. The public d, e, i, v and w methods all funnel
 * into printLog with a one-letter level. delFile removes the file for the day dayOffset days back.
 */
package vallavia.cenmapsdk.android.location;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MyLog {
	private static Boolean enabled = true;// 是否打开LOG日志输出
	private static Boolean fileLogEnabled = true;// 是否打开LOG写入文件日志
	
	private static char logLevel = 'v'; //VERBOSE：输出程序所有信息，INFO：输出关键信息，DEBUG：输出细粒度信息 
	private static String logDir = "/sdcard/";
	
	private static int dayOffset = 0;//用于取得前几天的日期s
	private static String logFileName = "SDK.txt";
	
	private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Returns now minus dayOffset days; Calendar rolls the day across month boundaries, so an
	 * offset of 3 on the first of a month lands in the previous month.
	 */
	private static Date getShiftedDate()
	{
		Date currentTime = new Date();
		Calendar cal = Calendar.getInstance();    
		cal.setTime(currentTime);  
		
		cal.set(Calendar.DATE, cal.get(Calendar.DATE) -dayOffset);
		return cal.getTime();
	}
	private static void printLog(String tag, String msg, char level) {
		if (enabled) {
			// 输出LOG日志
			if ('e' == level&&('e' == logLevel || 'v' == logLevel)) {//错误日志
				Log.e(tag, msg);
			}else if ('w' == level&&('w' == logLevel || 'v' == logLevel)) {//警告日志
				Log.w(tag, msg);
			}else if ('d' == level&&('d' == logLevel || 'v' == logLevel)) {//调试日志
				Log.d(tag, msg);
			}else if ('i' == level&&('d' == logLevel || 'v' == logLevel)) {//关键信息日志
				Log.i(tag, msg);
			}else{
				Log.v(tag, msg);
			}
			
			// File output ignores the level filter: every message is written while both switches
			// are on.
			if (fileLogEnabled) {
				appendToFile(String.valueOf(level), tag, msg);
			}
		}
	}
	private static void appendToFile(String level, String tag, String msg){
    	Date currentTime = new Date();
		String datestr = dateFormat.format(currentTime);
		String timeDatestr = dateTimeFormat.format(currentTime);
		
		// One line per message: timestamp, level letter, tag and text, separated by four spaces.
		String logMessage = timeDatestr+"    "+level+"    "+tag+"    "+msg;
		
		// The file name is the current date formatted as yyyy-MM-dd followed by SDK.txt, so each
		// day gets its own file.
		File file = new File(logDir, datestr + logFileName);
	    
	    try {
	    	// Opened in append mode, so earlier lines of the day are kept; an IOException is
	    	// printed and that message is lost.
	    	FileWriter fileWriter = new FileWriter(file,true);
	    	BufferedWriter bufferWriter = new BufferedWriter(fileWriter);
			bufferWriter.write(logMessage);
			bufferWriter.newLine();
			bufferWriter.close();
			fileWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
    

	/**
	 * The Object overloads call toString, so a null message throws NullPointerException.
	 */
	public static void d(String tag, Object msg) { // 调试信息
		printLog(tag, msg.toString(), 'd');
	}

	public static void d(String tag, String s) {
		printLog(tag, s, 'd');
	}
	
	public static void delFile() {
		Date shiftedTime = getShiftedDate();
		String datestr = dateFormat.format(shiftedTime);
		File file = new File(logDir, datestr + logFileName);
		// Deleting is skipped when no file exists for that day.
		if(file.exists()){
			file.delete();
		}
	}

	public static void e(String tag, Object msg) { // 错误信息
		printLog(tag, msg.toString(), 'e');
	}

	public static void e(String tag, String s) {
		printLog(tag, s, 'e');
	}
	
	public static void i(String tag, Object msg) { // 关键信息
		printLog(tag, msg.toString(), 'i');
	}
	
	public static void i(String tag, String s) {
		printLog(tag, s, 'i');
	}

	public static void v(String tag, Object msg) {
		printLog(tag, msg.toString(), 'v');
	}

	public static void v(String tag, String s) {
		printLog(tag, s, 'v');
	}

	public static void w(String tag, Object msg) { // 警告信息
		printLog(tag, msg.toString(), 'w');
	}

	public static void w(String tag, String s) {
		printLog(tag, s, 'w');
	}
}
