/*
 * Keeps two in-memory logs, plain and extended, each switched by its own flag and appended to its
 * own text file. A full buffer is written out from the add call, and each save rotates its file
 * once it passes a size limit.
 */
package misc;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
* Simple Logger
*/
public class Logger {

	private static ArrayList<String> LOGList = new ArrayList<String>();
	private static ArrayList<String> ExtLOGList = new ArrayList<String>();
	private static DateFormat dfm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static boolean LogEn = false;
	private static boolean ExtLogEn = false;
	
	public static void addLOG(String msg) {
		if (isLogEnabled()) {
			// Each entry reads as the local time, " # ", then the message.
			LOGList.add(dfm.format(new Date().getTime()) + " # " + msg);
			// The check follows the add, so the 1001st entry triggers a write of all 1001 lines.
			if (LOGList.size() > 1000) {
				saveLOG();
				LOGList.clear();
			}
		}
	}

	public static void addExtLOG(String msg) {
		if (isExtLogEnabled()) {
			ExtLOGList.add(dfm.format(new Date().getTime()) + " # " + msg);
			// Same rule at ten times the count: the 10001st entry triggers the write.
			if (ExtLOGList.size() > 10000) {
				saveExtLOG();
				ExtLOGList.clear();
			}
		}
	}

	public static void saveLOG() {

		try {
			File file =new File("log0.txt");

			// A missing file has length 0, so the first save just creates log0.txt; past one
			// million bytes the old file becomes log1.txt.
			if (file.length() > 1000000) {
				file.renameTo(new File("log1.txt"));
				file = new File("log0.txt");
			}
			
			// Append mode keeps earlier lines; an empty buffer writes nothing.
			BufferedWriter out = new BufferedWriter(new FileWriter(file, true));
			Iterator<String> itr = LOGList.iterator();
			
			while (itr.hasNext()) {
				out.write(itr.next() + "\n");
			}
			out.close();
			// Saved lines leave the buffer, so a later save does not write them again.
			LOGList.clear();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void saveExtLOG() {

		try {
			File file =new File("extlog0.txt");

			// Same rotation, at ten million bytes.
			if (file.length() > 10000000) {
				file.renameTo(new File("extlog1.txt"));
				file = new File("extlog0.txt");
			}
			
			BufferedWriter out = new BufferedWriter(new FileWriter(file, true));
			Iterator<String> itr = ExtLOGList.iterator();
			
			while (itr.hasNext()) {
				out.write(itr.next() + "\n");
			}
			out.close();
			ExtLOGList.clear();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void setLogEnabled(boolean enable)
	{
		LogEn = enable;
	}

	public static void setExtLogEnabled(boolean enable)
	{
		ExtLogEn = enable;
	}
	
	public static boolean isLogEnabled()
	{
		return LogEn;
	}

	public static boolean isExtLogEnabled()
	{
		return ExtLogEn;
	}

}
