package brinetro;

import java.io.File;

import javax.swing.filechooser.FileSystemView;

/**
 *	Settings maintains various global settings for Brinetro; where it looks for files.
 */
public class Settings 
{
	/**
	 * Method to return path to settings directory.
	 * Will check Documents dir first, then portable dir, then the user's home directory.
	 * 
	 * @return String path to settings directory. Returns null if can't find one.
	 */
	public static String getSettingsPath()
	{
	
		// Falls back from the Documents folder, to a settings folder beside the code location, to
		// ~/.brinetro. The first writable candidate wins.
		String temp;
		// For settings in 'Documents' directory.
		temp = getDefaultDocumentsPath();
		File tdir = new File( temp );
		// An empty path from getDefaultDocumentsPath names no existing directory, so the fallbacks
		// are tried.
		if (tdir.exists() && tdir.canWrite() )
		{
			return temp;
		}
		else
		{
			// For settings in portable directory.
			try 
			{
				// Get path to this class location.
				temp = new File( Settings.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();	
				temp += System.getProperty("file.separator") + "settings";
				tdir = new File( temp );
				if (!tdir.exists()) tdir.mkdirs();
				if (tdir.canWrite()) return temp;
			} 
			catch (Exception e) 
			{
				// Any failure here, such as a missing code source, falls through to the home
				// directory.
				e.printStackTrace();
			}
		}
		
		// Here, then revert to using path ~/.brinetro
		temp = System.getProperty("user.home") + File.separator + ".brinetro";
		tdir = new File( temp );
		if (!tdir.exists()) tdir.mkdirs();
		if (tdir.canWrite()) 
			{
				System.out.println( " path: " + temp );
				return temp;
			}
		
		System.err.println("Unable to find a Settings directory.");
		return null;

	}
	
	/**
	 * Method gets path to default documents folder, and returns a path to the 'BrineTro' folder.
	 * This is the users default settings directory (Documents).
	 * If it doesn't exist, this method creates it.
	 * 
	 * Root folder of path is often like:-
	 * 
	 * C:\Users\[user]\Documents\ArmaDesignStudio (Windows)
	 * /home/[user]/Documents/BrineTro (Linux)
	 * 
	 * @return String path to '$[user]/Documents/BrineTro'. Returned String zero length if an error.
	 */
	public static String getDefaultDocumentsPath() 
	{
		String path = "";
		
		try 
		{
			 String default_path = FileSystemView.getFileSystemView().getDefaultDirectory().getPath();
			 String doc_path = default_path + System.getProperty("file.separator") + "BrineTro";
			 File directory = new File( doc_path );
			
				// If directory doesn't exists, create it.
				if( !directory.exists() )
					directory.mkdir();
			
				path = doc_path;
			}
		catch (Exception e) 
		{
			System.out.println("FileSystem: Error: " + e );
		}
		
		return path;
	}

	
}
