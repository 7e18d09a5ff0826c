/*
 * Keeps at most one dated copy per day of the scene's saved file and prunes older copies.
 * fileLoaded cuts the name at ".ads" to get a base name and creates <directory>/<base>/backups one
 * level at a time. It then copies the file to <base>_yyyy_MM_dd.ads if that name is absent. Last,
 * it deletes other files in that folder whose names end in a date older than thirty days.
 */
package brinetro;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

public class Backup {

	private ADSWindow window;
	
	public Backup(ADSWindow window) {
		
		this.window = window;
		
	}
	
	public void fileLoaded() {
		
		Scene scene = window.getScene();
		// With no scene name there is no source path to build, so nothing is done.
		if (scene.getName() == null)
			return;
		
		String fileName = scene.getName();
		// The first ".ads" is cut, so a name like plan.ads.bak becomes plan.
		int extensionPos = fileName.indexOf(".ads");
		
		if (extensionPos != -1)
			fileName = fileName.substring(0, extensionPos);
		
		String dir = scene.getDirectory() + System.getProperty("file.separator") + fileName;
		File d = new File(dir);
		// mkdir makes one level only, so the base folder must exist before backups is made inside
		// it.
		if (d.exists() == false)
			d.mkdir();

		dir = scene.getDirectory() + System.getProperty("file.separator") + fileName + System.getProperty("file.separator") + "backups";
		d = new File(dir);
		if (d.exists() == false)
			d.mkdir();

		String timeStamp = new SimpleDateFormat ("yyyy_MM_dd").format(new Date());
		
		String backupFileName = dir + System.getProperty("file.separator") + fileName + "_" + timeStamp + ".ads";
		File backupFile = new File(backupFileName);
		// If today's copy already exists, both copying and pruning are skipped.
		if (backupFile.exists() == false) {

			String sourceFile = scene.getDirectory() + System.getProperty("file.separator") + scene.getName();
			File source = new File(sourceFile);
					
			try {			
				FileUtils.copyFile(source, backupFile);
				System.out.println("Backing up file: " + scene.getName());
			} catch(IOException e) {				
				// A failed copy is only printed; pruning still runs.
				e.printStackTrace();
			}
			
			//delete backup files more than thirty days old
			LocalDate thirtyDaysAgo = LocalDate.now();
			thirtyDaysAgo = thirtyDaysAgo.minus(30L, ChronoUnit.DAYS);
			
			File[] files = d.listFiles();			
			
			for (int f = 0; files != null && f < files.length; f++) {
				
				File existingFile = files[f];
				if (existingFile.getName().equals(backupFile.getName()) == false) {
				
					String existingFileName = existingFile.getName();
					int endIndex = existingFileName.lastIndexOf(".");
					
					if (endIndex != -1) {
						
						existingFileName = existingFileName.substring(0, endIndex);
						// Needs more than the ten date characters; e.g. plan_yyyy_MM_dd keeps
						// yyyy_MM_dd, which becomes yyyy-MM-dd.
						if (existingFileName.length() > 10) {
						
							existingFileName = existingFileName.substring(existingFileName.length() - 10);
							
							try {
								
								existingFileName = existingFileName.replace('_', '-');

								DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.ENGLISH);
								
								// Names not ending in a date throw here and are kept.
								LocalDate existingFileDate = LocalDate.parse(existingFileName, formatter);
								
								// isBefore is strict, so a copy dated exactly thirty days ago
								// survives.
								if (existingFileDate.isBefore(thirtyDaysAgo)) {
									
									System.out.println("Deleting old backup file: " + existingFile.getName());
									existingFile.delete();
								}
								
							} catch (Exception e) {
								e.printStackTrace();
							}
							
						}
										
					}
				}	
										
			}
		}

		
	}
	
	
}
