/*
 * Installs an update, or switches back to a kept version, of a desktop program that lives in the
 * current working directory. main reads the mode (update, or the name of a kept version) and an
 * optional restart flag, then asks for confirmation. For an update it unpacks the update zip into
 * an update folder and rotates the version folders: previous becomes older, and the update folder
 * becomes last. moveContent then walks the chosen version folder recursively and copies its files
 * into the main folder; when updating, it first moves each replaced file into the previous folder.
 * All paths are static fields that main fills in, so main must run before moveContent.
 */
package org.melvarex;

import java.awt.Desktop;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JOptionPane;

public class Updater {
	/**
	 * Lowercased once so the OS checks below can match plain lowercase substrings.
	 */
	static final String OS = System.getProperty("os.name").toLowerCase();
	static final String FILE_SEPARATOR = System.getProperty("file.separator");
	/**
	 * Working directory; every version folder, the jar and the update zip are resolved against it.
	 */
	static final String DEFAULT_PATH = System.getProperty("user.dir");

	/**
	 * Software name, set by main; every path derived below depends on it.
	 */
	static String soft = "";

	static String previous = "";
	static String older="";
	static String last ="";

	static File updateZip;
	static File updateFolder = new File(DEFAULT_PATH+FILE_SEPARATOR+"update");

	static String currentVersion; //contains jar to be renamed as _previouversion
	static File currentVersionFile;
	static File olderFolder;
	static File previousFolder;
	static File lastFolder;
	/**
	 * Count returned by moveContent; the finally blocks in main pick the closing message from it.
	 */
	static int nbfilesCopied=0;
	static String mode="update";
	static String compl="";

	/**
	 * True for mode "update" or an empty mode; moveContent reads it to decide whether replaced
	 * files are kept in previous and which my_ folders are skipped.
	 */
	static boolean updating=false;
	public static void main(String[] args)
	{
		// For example, the arguments "previous restart" switch to the previous version and
		// relaunch afterwards.
		if(args.length>0){
			mode=args[0];
		}
		if(args.length>1){
			compl=args[1];
			System.out.println("arg1="+args[0]+", arg2="+args[1]+"\n");
		}
		updating = mode.equalsIgnoreCase("update")|(mode.equalsIgnoreCase(""));
		System.out.println("mode="+mode+", complement="+compl+"\n");
		// The software name, and so every file and folder name built below, depends on whether the
		// working directory path contains the text Monitor.
		if(DEFAULT_PATH.contains("Monitor"))
			soft="OxyMonitor";
		else
			soft="PeltaNex";

		currentVersion=DEFAULT_PATH+FILE_SEPARATOR+soft+".jar";
		currentVersionFile=new File(currentVersion);
		last=DEFAULT_PATH+FILE_SEPARATOR+soft+"_last_version";
		lastFolder = new File(last);
		previous=DEFAULT_PATH+FILE_SEPARATOR+soft+"_previous_version";
		previousFolder= new File(previous);
		older=DEFAULT_PATH+FILE_SEPARATOR+soft+"_older_version";
		olderFolder= new File(older);
		updateZip = new File(DEFAULT_PATH+FILE_SEPARATOR+soft+"_Update.zip");

		String message="Version switching";
		if(updating) message="Updating";

		int reply = JOptionPane.showConfirmDialog(null, message+" of "+soft+" is going "
				+ "to start, be sure that all instances of this software are exited"
				+ " if you continue.",
				message,JOptionPane.OK_CANCEL_OPTION);

		if(reply==JOptionPane.OK_OPTION){

			if(updating)


				try{

					// The zip is unpacked only when no update folder exists yet, so an update
					// folder that is already present is used as it is.
					if(updateZip.exists() && !updateFolder.exists()){
						unzip(updateZip,updateFolder);
					}
					previous = DEFAULT_PATH+FILE_SEPARATOR+soft+"_previous_version";
					previousFolder= new File(previous);
					older=DEFAULT_PATH+FILE_SEPARATOR+soft+"_older_version";
					olderFolder= new File(older);

					if(currentVersionFile.exists())										// current jar exists: can update
					{
						if(updateFolder.exists()){
							// older is cleared first so previous can take its name; if either
							// rename fails, the IOException aborts the update through the catch
							// below.
							if(previousFolder.exists()){								// previous_version folder exists
								deleteFolder(olderFolder);								// remove older_version folder
								olderFolder.delete();
								if(!previousFolder.renameTo(olderFolder))				// previous_version becomes older_version
									throw new IOException("previous_version folder not renamed to older_version folder");
								System.out.println("older_version folder replaced by the content of previous_version folder");
							}
							if(lastFolder.exists()){									// last_version folder
								deleteFolder(lastFolder);
								lastFolder.delete();
								System.out.println("last_version folder deleted to be replaced by the Update folder");
							}
							if(!updateFolder.renameTo(lastFolder))
								throw new IOException("Update folder not renamed to last_version folder");
							System.out.println("Update folder renamed to last_version folder");
							System.out.println("Updating by moving the content of the last_version folder in main folder and by moving the current content in the previous_version folder ");
							// moveContent maps "update" to the last_version folder that was just
							// filled from the update folder.
							nbfilesCopied=moveContent("update","");
						}else{
							System.out.println("No Update folder !");
						}
					}else{
						System.out.println("No PeltaNex.jar in the folder containing Updater.jar !");
					}
				}catch(Exception e){
					System.out.println(e.getMessage());
					JOptionPane.showMessageDialog(null, "Error occurs when updating "+soft+". Sorry.");
				}finally{

					// Also reached after an exception, and nbfilesCopied is still 0 then unless
					// moveContent had already returned, so the no-update message follows the error
					// message.
					if(nbfilesCopied>0){
						System.out.println("Success");
						JOptionPane.showMessageDialog(null, "Updating of "+soft+" was successful."
								+ " `\nEnjoy the new version.");
					}else if (nbfilesCopied==0){
						System.out.println("Nothing to update");
						JOptionPane.showMessageDialog(null, "No update performed.");
					}
				}
			else{
				try{
					System.out.println("Moving the content of the "+mode+"_version folder in the main folder");
					// Any mode other than last, previous or older is used by moveContent as a
					// folder path as it stands.
					nbfilesCopied=moveContent(mode,"");
				}catch(Exception e){
					System.out.println(e.getMessage());
					JOptionPane.showMessageDialog(null,"Error occurs when switching "+soft+" versions. Sorry.");
				}finally{
					if(nbfilesCopied>0){
						System.out.println("Success");
						JOptionPane.showMessageDialog(null, "Switching of "+soft+" versions was successful."
								+ " `\nIf PeltaNex doesn't start launch it manually.");
					}else if (nbfilesCopied==0){
						System.out.println("Nothing to replace");
						JOptionPane.showMessageDialog(null, "No replacement performed.");
					}
				}
			}
			// The restart runs after either branch, even when nothing was copied.
			if(compl.equalsIgnoreCase("restart")){
				launchPeltaNex();
			}
		}
	}
	/*
	 * Moves the contents of a version folder (recursively) into the main folder
	 * and, when updating, keeps the replaced files in the previous_version folder
	 */
	public static int moveContent(String from, String path) throws IOException{
		int filesCopied=0;

		// Both "update" and "last" read from the last_version folder, because main has already
		// renamed the update there.
		if(from.equalsIgnoreCase("update")){
			from=last;
		}else if(from.equalsIgnoreCase("last")){
			from=last;
		}else if(from.equalsIgnoreCase("previous")){
			from=previous;
		}else if(from.equalsIgnoreCase("older")){
			from=older;
		}

		// path is relative to the version folder and starts with the separator. When updating, any
		// subtree whose path contains my_ is skipped, so user folders stay untouched. When
		// switching, only paths containing my_data are skipped; for example, "/my_config" is
		// restored from the chosen version.
		if(!path.contains("my_")|(!updating&!path.contains("my_data"))){

			File fromSubFolder = new File(from+path);
			File toSubFolder = new File(DEFAULT_PATH + path);

			// Only at the root of an update: previous is recreated (main renamed it to older), and
			// Config.txt and Version.txt are copied into previous/my_config, because the my_ rule
			// above keeps my_config out of the recursive walk.
			if(path.equals("")&updating)							//copy the existing config
			{
				File previousSubFolder = new File(previous+path);
				if(toSubFolder.exists()&!previousSubFolder.exists()){
					previousSubFolder.mkdir();
				}

				if(path.isEmpty()){
					// copy the exsting files in my_config folder
					// Config and Version file
					String configPath = DEFAULT_PATH+FILE_SEPARATOR+"my_config";
					File configFile = new File(configPath+FILE_SEPARATOR+"Config.txt");
					if(configFile.exists()){
						String configCopyPath=previous+FILE_SEPARATOR+"my_config";
						File configCopyFolder = new File(configCopyPath);
						File configCopyFile = new File(configCopyPath+FILE_SEPARATOR+"Config.txt");

						if(!configCopyFolder.exists()){
							configCopyFolder.mkdir();
						}
						Files.copy(configFile.toPath(), configCopyFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
					File versionFile = new File(configPath+FILE_SEPARATOR+"Version.txt");
					if(versionFile.exists()){
						String configCopyPath=previous+FILE_SEPARATOR+"my_config";
						File configCopyFolder = new File(configCopyPath);
						File versionCopyFile = new File(configCopyPath+FILE_SEPARATOR+"Version.txt");

						if(!configCopyFolder.exists()){
							configCopyFolder.mkdir();
						}
						Files.copy(versionFile.toPath(), versionCopyFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
			if (fromSubFolder.isDirectory()) { 										//check if folder is directory
				if(path.isEmpty()){
					System.out.println("__________________________\nmain folder: ");
				}

				if (!toSubFolder.exists()) {
					toSubFolder.mkdir();
				}

				File[] content = fromSubFolder.listFiles();

				// content is null when listing fails, and the loop then does nothing.
				for(int i=0; content!=null&&i<content.length;i++)								//one by one, copy content
					if(content[i].isDirectory()) {
						
						// Directories whose names start with a dot are neither copied nor recursed
						// into.
						if(content[i].getName().startsWith(".") )
						{
							// hidden folders are skipped
						}
						else
						{
							System.out.println("__________________________\nsubfolder: "+content[i].getName()+":");
							// The matching previous subfolder must exist before the recursion
							// renames files into it; a plain file with that name is deleted first.
							if(updating){
								File previousSubFolder = new File(previous+path+FILE_SEPARATOR+content[i].getName());
								if(previousSubFolder.isFile()){
									previousSubFolder.delete();		// a file stands where the folder is expected
								}
								if(!previousSubFolder.exists()){
									previousSubFolder.mkdir();
								}
							}
							int n=moveContent(from,path+FILE_SEPARATOR+content[i].getName());
							// A -1 from a subfolder is passed straight up and stops the walk.
							if(n==-1) return -1;
							filesCopied+=n;
						}
					}else if(content[i].isFile()){
						boolean adding = true;
						String fileName=content[i].getName();
						// A name starting with "--" marks a removal: for example, "--old.dll"
						// makes old.dll in the main folder be moved to previous without any copy.
						// When switching versions, such an entry does nothing.
						if(content[i].getName().startsWith("--")){
							adding=false;
							fileName=content[i].getName().substring(2);
						}

						File fromFile = new File(from+path+FILE_SEPARATOR+ fileName);
						File toFile = new File(DEFAULT_PATH + path +FILE_SEPARATOR+ fileName);
						if(updating){
							// A stale copy in previous is removed first, so renameTo has a free
							// target.
							File previousFile = new File(previous+path+FILE_SEPARATOR+ fileName);
							if(previousFile.exists()){
								previousFile.delete();
							}
							// The main folder's file is moved aside if it is marked for removal,
							// or otherwise only if it is neither an Updater file nor an _Info.txt
							// file.
							if(toFile.exists()&(!adding|(!fileName.startsWith("Updater")&!fileName.endsWith("_Info.txt")))){
								toFile.renameTo(previousFile);
								if(!adding)
									System.out.println("   - "+DEFAULT_PATH + path +FILE_SEPARATOR+ fileName+" has been moved to previous_folder without being replaced");
							}
						}
						if(adding){
							// Updater jars and "_Info.txt" files are never copied (nor moved away above),
							// so the running updater is not overwritten; they are also left out of the count.
							if(!fileName.startsWith("Updater")&!fileName.endsWith("_Info.txt")){
								Files.copy(fromFile.toPath(), toFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
								filesCopied++;
							}
							if(updating)
								System.out.println("   - "+DEFAULT_PATH + path +FILE_SEPARATOR+ fileName+" has been moved to previous_folder and replaced");
							else
								System.out.println("   - "+DEFAULT_PATH + path +FILE_SEPARATOR+ fileName+" has been replaced");
						}
					}
			}
		}
		// Runs at the root call in every mode, so the update zip is deleted after version switches
		// as well as updates.
		if(path.equals("")){
			File updateZip = new File(DEFAULT_PATH+FILE_SEPARATOR+soft+"_Update.zip");
			if(updateZip.exists()){
				updateZip.delete();
			}
		}
		return filesCopied;
	}
	private static void unzip(File zipfile, File folder)
			throws FileNotFoundException, IOException
	{
		// Only the target folder itself is created here; the parent folders of entries are made
		// per entry below.
		if (!folder.exists()){
			folder.mkdir();
		}
		ZipInputStream zis =
				new ZipInputStream(new BufferedInputStream(new FileInputStream(zipfile.getCanonicalFile())));
		ZipEntry ze = null;
		try {
			while ((ze = zis.getNextEntry()) != null) {
				// On OSes other than windows, skip *.bat files
				if (!isWindows() && ze.getName().endsWith(".bat")) {
					continue;
				}
				File f = new File(folder.getCanonicalPath(), ze.getName());
				// skip entries that would land outside the target folder
				if (!f.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
					continue;
				}
				// Directory entries only create folders; file entries create their missing parents
				// because an archive may list files without their directory entries.
				if (ze.isDirectory()) {
					f.mkdirs();
					continue;
				}
				f.getParentFile().mkdirs();
				OutputStream fos = new BufferedOutputStream(new FileOutputStream(f));
				try {
					try {
						final byte[] buf = new byte[8192];
						int bytesRead;
						// Copies the current entry in 8192-byte chunks until the stream returns -1
						// at the end of that entry.
						while (-1 != (bytesRead = zis.read(buf)))
							fos.write(buf, 0, bytesRead);
					}
					finally {
						fos.close();
					}
				}
				catch (final IOException ioe) {
					// A partly written file is removed before the error is passed on, and the
					// outer finally still closes the zip stream.
					f.delete();
					throw ioe;
				}
			}
		}
		finally {
			zis.close();
		}
	}
	/**
	 * Resolves the path and deletes that folder only if it exists.
	 */
	public static void deleteFolder(String f){
		File dir=new File(f);
		if(dir.exists()){
			deleteFolder(dir);
		}
	}
	/**
	 * Deletes depth first: files are removed, each subdirectory is emptied by recursion and then
	 * removed, and finally dir itself is removed; no deletion result is checked.
	 */
	public static void deleteFolder(File dir){

		if(dir.exists()){
			String filePath=dir.getPath();
			String files[];
			files = dir.list();
			int NbFiles=files.length;

			for (int i=0; i<NbFiles; i++){

				File f = new File(filePath, files[i]);

				if(f.isFile()){
					f.delete();
				}
				else if(f.isDirectory()){
					deleteFolder(f);
					f.delete();
				}
			}
			dir.delete();
		}
	}
	/**
	 * Opens the batch file on Windows when it is present, and the jar otherwise, through the
	 * handler the desktop has registered for that file type.
	 */
	public static void launchPeltaNex(){
		File mrq = new File(DEFAULT_PATH+FILE_SEPARATOR+"PeltaNex.bat");
		if(!isWindows()|!mrq.exists()){
			mrq = new File(DEFAULT_PATH+FILE_SEPARATOR+"PeltaNex.jar");
		}
		if(Desktop.isDesktopSupported()){
			System.out.println("\n.....................................\nTrying to launch "+mrq.getName()+"\n");
			Desktop d=Desktop.getDesktop();
			try {
				d.open(mrq);										// Launch PeltaNex
			} catch (IOException e) {
				// A failed launch is only printed, and the updater still ends normally.
				e.printStackTrace();
			}
		}  else{
			System.out.println("Desktop not supported. Launch manually PeltaNex.");
		}
	}
	/**
	 * Each OS test is a substring match on the lowercased os.name; for example, "windows 10"
	 * contains "win".
	 */
	public static boolean isWindows() {

		if (OS.indexOf("win") >= 0) {
			return true; // Windows
		} else
			return false; // not windows
	}

	public static boolean isMac() {

		if (OS.indexOf("mac") >= 0) {
			return true; // Mac OS
		} else
			return false; // not Mac OS
	}

	/**
	 * Matches names containing nix or nux anywhere, for example "linux", or containing aix at any
	 * position after the first character.
	 */
	public static boolean isUnix() {

		if ((OS.indexOf("nix") >= 0) || (OS.indexOf("nux") >= 0)
				|| (OS.indexOf("aix") > 0)) {
			return true; // unix or linux
		} else
			return false;

	}

	public static boolean isSolaris() {

		if (OS.indexOf("sunos") >= 0) {
			return true; // Solaris
		} else
			return false;

	}

}
