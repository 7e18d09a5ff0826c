/*
 * Appends log text to ads.log in the settings directory and echoes it to standard output; it can
 * also truncate that file. A Throwable is logged as its message followed by one line per stack
 * frame.
 */
package brinetro;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class Logger {
	public static void log(Throwable t) {

		// A null message is concatenated as the text "null".
		String contents = t.getMessage() + "\n";
		StackTraceElement[] traces = t.getStackTrace();

		for (int i = 0; i < traces.length; i++) {
			StackTraceElement el = traces[i];
			contents += el.toString();
			contents += "\n";
			
		}
		log(contents);
	}
	
	public static void log(String text) {
		System.out.println("Log: " + text);

		try {
			text += "\n";
			
			String path = Settings.getSettingsPath();

			String propertyFileName = path + System.getProperty("file.separator") + "ads.log";

		    File yourFile = new File(propertyFileName);

		    // Creating the file first is needed because writing with only APPEND, without CREATE,
		    // fails on a missing file.
		    yourFile.createNewFile(); // if file already exists will do nothing 

		    Files.write(Paths.get(propertyFileName), text.getBytes(), StandardOpenOption.APPEND);

		} catch (IOException io) {
			io.printStackTrace();
		}
	}
	
	public void loadLog() {

	}
	
	public static void clearLog() {
		 try {
	        
	      String path = Settings.getSettingsPath();

		  String propertyFileName = path + System.getProperty("file.separator") + "ads.log";

		  // Opening with append off truncates the file to empty.
		  new FileWriter(propertyFileName, false).close();
		 } catch (IOException io) {
			io.printStackTrace();
		}
	}
	
}
