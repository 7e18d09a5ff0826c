/*
 * Marks a document as open by placing a hidden sidecar file named "." plus the file name plus
 * ".lock" in the same directory. openFile checks for that file and either asks the user whether to
 * proceed or creates it with the content "{\n}"; closeFile rebuilds the same path from the scene's
 * directory and name and deletes it. computeSHA256 hashes a file's bytes into lowercase hex.
 * writeLockFile and getFileHash have empty bodies.
 */
package brinetro;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

import javax.swing.JOptionPane;

public class FileLockManager
{
    /**
     * Returns false only when a lock already exists and the user picks No; every other path,
     * including exceptions, returns true.
     */
    public static boolean openFile(File f)
    {
        boolean result = true;
        try
        {
            // A .lock file is created in the same directory as the file.

            String separator = System.getProperty("file.separator");
            String lockFileName = f.getPath();

            // Strips the name to get the directory. A bare name with no separator uses the current
            // directory, so "a.ads" gives "./.a.ads.lock".
            int lastIndex = lockFileName.lastIndexOf(separator);
            // The directory is everything before the last separator; for example "dir/car.ads"
            // with "/" as separator gives "dir" and then the lock "dir/.car.ads.lock".
            if(lastIndex != -1)
            {
                lockFileName = lockFileName.substring(0, lastIndex);
            }
            else
            {
                lockFileName = ".";
            }

            lockFileName = lockFileName + System.getProperty("file.separator") + "." + f.getName() + ".lock";

            System.out.println(" ->  " + lockFileName);

            File file = new File(lockFileName);

            if (file.exists())
            {
                System.out.println("File is allready locked. ");

                Object[] options = {"Yes", "No"};
                // The No button is preselected as the initial value.
                int r = JOptionPane.showOptionDialog(
                        null,
                        "This file is allready open by another program. Do you want to proceed?",
                        "Warning",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.PLAIN_MESSAGE,
                        null,
                        options,
                        "No"
                );

                // Closing the dialog without choosing returns CLOSED_OPTION, which matches neither
                // branch, so result stays true; an existing lock is left as it is.
                if (r == JOptionPane.YES_OPTION)
                {
                    System.out.println("User clicked Yes");
                    result = true;
                }
                else if (r == JOptionPane.NO_OPTION)
                {
                    System.out.println("User clicked No");
                    result = false;
                }


            }
            else
            {
                System.out.println("File is not locked. ");

                String lockFileContent = "{\n";

                lockFileContent += "}";


                // A failed write is only printed, and the open still proceeds with result true.
                try (FileWriter writer = new FileWriter(lockFileName))
                {
                    writer.write(lockFileContent);
                    System.out.println("File written successfully.");
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("Error");
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The lock path must match the one openFile built, so it depends on scene.getDirectory() and
     * scene.getName() naming the same directory and file that were opened.
     */
    public static void closeFile(ADSWindow window)
    {
        try {
            Scene scene = window.getScene();
            // An unnamed scene has no lock to remove.
            if(scene.getName() == null)
            {
                return;
            }


            String separator = System.getProperty("file.separator");
            String lockFileName = scene.getDirectory() + separator + "." + scene.getName() + ".lock";

            File file = new File(lockFileName);

            if(file.exists())
            {
                System.out.println("Deleting Lock File: " + lockFileName);
                // The boolean returned by delete is not checked.
                file.delete();
            }



        } catch (Exception e) {
            System.out.println("Error");
            e.printStackTrace();
        }
    }

    /**
     * Empty body: calling it does nothing.
     */
    public static void writeLockFile(ADSWindow window)
    {

    }

    /**
     * Empty body: it computes and returns nothing.
     */
    public static void getFileHash(ADSWindow window)
    {

    }


    /**
     * Reads the file in 8192-byte chunks, so memory use stays fixed whatever the file size; read
     * errors propagate to the caller.
     */
    public static String computeSHA256(File file) throws Exception
    {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream fis = new FileInputStream(file))
        {
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) != -1)
            {
                digest.update(buffer, 0, bytesRead);
            }
        }
        byte[] hashBytes = digest.digest();
        StringBuilder sb = new StringBuilder();
        // Each byte becomes two lowercase hex digits, so the SHA-256 result is always 64
        // characters.
        for (byte b : hashBytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

}
