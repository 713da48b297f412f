package tool;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import logger.Logger;

/**
 * This class performs basic file operation - create file, delete file, reading from file, writting to file and so on.
 * 
 */
@SuppressWarnings("unchecked")
public class HandleFiles 
{
//=======================
//   Public Methods
//=======================
	private HandleFiles() {
		//this class contains only static method and can't be instantiated;
	}
	/**
	 * Get the size of a file.
	 * @param i_fileName File name.
	 * @return The file length in bytes, -1 on failure.
	 */
	public static long getFileSize(String i_fileName){
		try{
			File f=new File(i_fileName);
			long len=f.length();
			f=null;
			return len;
		}catch(Throwable ex){
			Logger.ERROR("Failure in reading the file size: " + i_fileName, ex);
			return -1;
		}
	}
	
	/**
	 * Returns the file, creating it and any missing parent directories when it does not exist yet.
	 * Returns null on any failure.
	 */
	public static File getFile(String fullPath){
		try{
			File file=new File(fullPath);
			if (!file.exists()){
				// getParent() is null for a bare file name, which has no folders to make.
				String fileDir=file.getParent();
				if (fileDir != null)
					new File(fileDir).mkdirs();
				file.createNewFile();
			}
			return file;
		}catch(Throwable ex){
			Logger.ERROR("Failed to read the file: " + fullPath + '.', ex);
			return null;
		}
	}
	
	
	/**
	 * Copy the source file to the destination file
	 * @param srcPath
	 * @param dstPath
	 * @param bOverwrite
	 * @return true - succeed, false - failed.
	 */
	public static boolean copy(String srcPath, String dstPath, boolean bOverwrite){
		final int MAX_BUFFER_SIZE = 8192;
		FileInputStream fis=null;
		FileOutputStream fos=null;
		try {
			File srcFile=new File(srcPath);
			File dstFile=new File(dstPath);
			if (!srcFile.exists() || !srcFile.isFile() || !srcFile.canRead()){
				Logger.ERROR("Error with source file: " + srcPath + '.');
				return false;
			}
			// An existing destination that must not be overwritten still counts as success.
			if (dstFile.exists()){
				if (!bOverwrite){
					Logger.WARNING("destination file: " + dstPath + " exists, was not overwriten.");
					return true;
				}
			}else{
				dstFile=getFile(dstPath);
			}
			fis=new FileInputStream(srcFile);
			fos=new FileOutputStream(dstFile);			
			byte[] bBuf=new byte[MAX_BUFFER_SIZE];

			int bytesCount=0;
			// available() decides when to stop. The loop assumes each read returns at least one
			// byte while available() is positive.
			while (fis.available()>0){
				bytesCount=fis.read(bBuf);
				fos.write(bBuf,0,bytesCount);
			}
			return true;			
		}catch(Throwable ex){
			try{
				fis.close();
				fos.close();
			}catch (Throwable x){
				Logger.ERROR(x.getMessage(),x);
			}
			Logger.ERROR("Failed to copy files: " + ex.getMessage(), ex);
			return false;
		}finally{
			try{
				if (fos!=null){
					fos.flush();
					fos.close();
				}
				if (fis!=null){
					fis.close();
				}
			}catch (Throwable ex){
				Logger.ERROR(ex.getMessage(),ex);
			}
		}		
	}
	
	
	/**
	 * This function return true if file exist and return false if not,
	 * @param i_fileFullPath The full path of file as one complete string.
	 * @return true/false[boolean]
	 */
	public static boolean isExists(String i_fileFullPath){
		boolean fileExists = false;
		try{
			File fileName = new File(i_fileFullPath);
			fileExists = fileName.exists();
			fileName = null;
			return fileExists;
		}catch(Throwable se){
			Logger.ERROR("Error - " + se.getMessage(), se);
			return false;
		}
	}

	/**
	 * gets a file and return the content of it as byte array. 
	 * @param i_fileName the full path of the file.
	 * @param relativePath the relative path to check (if it leads above its root - i.e.: '..' will return null)
	 * @return byte array of the file content, if error occur - null.
	 */
	public static byte[] getHTTPLocalByteFile(String i_fileName,String relativePath){
		FileInputStream fis=null;
		try{
			// Only relativePath is checked for climbing above its root. i_fileName is opened as
			// given.
			boolean isTryingToGetSuperDirectory=checkRelativePath(relativePath);
			if (isTryingToGetSuperDirectory) {
				return null;
			}
			fis = new FileInputStream(i_fileName);
			// The buffer is sized from the length on disk. A file over Integer.MAX_VALUE bytes
			// wraps to a wrong int, and a failed size (-1) makes a negative size, so the array
			// allocation throws and this method returns null.
			int len=(int)getFileSize(i_fileName);
			byte[] buffer=new byte[len];
			// A single read call fills the buffer; the returned count is not checked.
			fis.read(buffer);
			fis.close();
			return buffer;
		}catch(Throwable ex){
			try{
				fis.close();
			}catch (Throwable x){
				Logger.ERROR(x.getMessage(), x);
			}
			Logger.ERROR("Failed to read the file: " + i_fileName + '.', ex);
			return null;
		}
	}
	
	
	public static String getHTTPLocalStringFile(String i_fileName,String relativePath) {
		byte[] res = getHTTPLocalByteFile(i_fileName,relativePath);
		if (res==null){
			// Any failure, including a rejected relative path, comes back as an empty string
			// rather than null.
			return "";
		}else{
			// Decoded with the platform default charset.
			return new String(res);
		}
	}
	
	/**
	 * Returns true if the path climbs above its starting directory through '..' segments.
	 */
	private static boolean checkRelativePath(String filePath) {
		// Counts path depth: a named segment adds one, ".." subtracts one, and empty or "."
		// segments are ignored. Example: "a/../../b" goes 1, 0, -1 and returns true at the second
		// "..".
		int rootPathIndex=0;
		char pathChar = File.separatorChar;
		int segmentStart=0;
		int len=filePath.length();
		
		// The loop runs to i==len so that the last segment, which has no trailing separator, is
		// also checked.
		for (int i=0; i<=len; i++){
			// Both the platform separator and '/' end a segment, so a path mixing them is split
			// the same way on any platform.
			if (i==len || filePath.charAt(i)==pathChar || filePath.charAt(i)=='/'){
				String segment=filePath.substring(segmentStart,i);
				if (segment.equals("..")){
					rootPathIndex--;
					// Only a dip below zero counts. "a/b/../c" stays at depth one or more and
					// passes.
					if (rootPathIndex<0){
						return true;
					}
				}else if (segment.length()>0 && !segment.equals(".")){
					rootPathIndex++;
				}
				segmentStart=i+1;
			}
		}
		return false;
	}

	/**
	 * Write data to file. If multy lines are require, this option can be allowed by passing true to the parameter bNewLine
	 * @param path
	 * @param data
	 * @param bNewLine Insert new line to the file
	 * @param bAppend - true - append data to exist file, false - create file from the beginning.
	 * @return True on success, else false.
	 */
	public static boolean writeToFile(String path,String data,boolean bNewLine,boolean bAppend){
		BufferedWriter bw=null;
		try{
			// bAppend false truncates an existing file. A missing file is created, but its parent
			// directories are not.
			bw=new BufferedWriter(new FileWriter(path,bAppend));
			bw.write(data);
			if (bNewLine){
				bw.newLine();
			}
			bw.flush();
			bw.close();
			return true;
		}catch(Throwable ex){
			try{
				bw.close();
			}catch (Throwable x){
				Logger.ERROR(x.getMessage(),x);
			}
			Logger.ERROR("Error - " + ex.getMessage(), ex);
			return false;
		}
	}

	/**
	 * Delete all content of the directory and all files below it, i.e: empty the directory.
	 * @param dir The dircetory to delete, the directory itself will be also deleted.
	 */
	public static boolean deleteDir(File dir) {
		// Children are deleted first, depth first. The result reflects only the final delete of
		// dir, not of any child.
		boolean result=false;
		try{
			if (dir==null){
				return false;
			}
			if (dir.isDirectory()) {
				// listFiles can return null, for example on a permission error. The
				// NullPointerException goes to the catch below and the method returns false.
				File[] fileList = getFileList(dir);
				int len = fileList.length;
				for (int i = 0; i < len; i++) {
					if (fileList[i].isDirectory()) {
						deleteDir(fileList[i]);
					}else{
						fileList[i].delete();
					}
				}
				fileList=null;
			}	
			// The directory is empty now and can be deleted
			result=dir.delete();
			dir=null;			
		}catch(Throwable ex){
			Logger.ERROR("Failed to delete the directory: " + dir.getAbsolutePath(), ex);
		}
		return result;
		
	}

	/**
	 * Delete the given directory together with its content.
	 * @param fullPath full directory name including the path
	 */
	public static boolean deleteDir(String fullPath) {
		boolean result=false;
		try{
			File dir=new File(fullPath);
			result = deleteDir(dir);	
			dir=null;			
		}catch(Throwable ex){
			Logger.ERROR("Failed to delete the directory: " + fullPath, ex);
		}
		return result;
		
	}
	
	
	/**
	 * Write data to file, replacing its previous content. If multy lines are require, this option can be allowed by passing true to the parameter bNewLine
	 * @param file
	 *            The file to write to
	 * @param data
	 *            The data as string
	 * @param bNewLine
	 *            Insert new line to the file
	 * @return True on success, else false.
	 */
	public static boolean writeToFile(File file, String data,boolean bNewLine) {
		BufferedWriter bw = null;
		try {
			// Always truncates; there is no append variant for this overload.
			bw = new BufferedWriter(new FileWriter(file));
			bw.write(data);
			if (bNewLine) {
				bw.newLine();
			}
			bw.flush();
			bw.close();
			return true;
		} catch (Throwable ex) {
			try
			{
				bw.close();
			} catch (Throwable x)
			{
				Logger.ERROR(x.getMessage(), x);
			}
			Logger.ERROR("Error - " + ex.getMessage(), ex);
			return false;
		}	
	}
	
	
	/**
	 * Write data[] to file.
	 * @param file Destination file.
	 * @param b data[]
	 * @param append true - append data to exist file , false - create new file and overwrite previous file.
	 */
	public static void writeToFile(File file, byte[] b,boolean append){
		// Only an IOException is caught. If file is null, the NullPointerException reaches the
		// caller.
		try (FileOutputStream fos=new FileOutputStream(file.getAbsolutePath(),append)){
			fos.write(b);	
		} catch (IOException ioe){
			Logger.ERROR("fail to save data to file: " + file.getAbsolutePath(),ioe);
		}		
		
	}

	
	/**
	 * Close file input stream handler.
	 * @param handleToClose
	 */
	public static void close(InputStream handleToClose){
		try{
			handleToClose.close();
		}catch (Exception e){}
	}

	
	/**
	 * Close file output stream handler.
	 * @param handleToClose
	 */
	public static void close(OutputStream handleToClose){
		try{
			handleToClose.close();
		}catch (Throwable e){}
	}
	
	/**
	 * Close file reader handler.
	 * @param handleToClose
	 * @return true - file closed successfully, false - error
	 */
	public static boolean close(Reader handleToClose){
		try{
			handleToClose.close();
			return true;
		}catch (Throwable ex){return false;}
	}
	
	/**
	 * Close file writer handler.
	 * @param handleToClose
	 * @return true - file closed successfully, false - error
	 */
	public static boolean close(Writer handleToClose){
		try{
			handleToClose.close();
			return true;
		}catch (Throwable ex){return false;}
	}

	
	
	/**
	 * Copy binary file.
	 * @param srcFileName
	 * @param dstFileName
	 * @return true if copy succeeded, false otherwise 
	 */
	public static boolean copyBinaryFile(String srcFileName, String dstFileName) {
		final int MAX_BUFFER_SIZE = 8192;
		FileInputStream fis=null;
		FileOutputStream fos=null;
		try {
			fis=new FileInputStream(srcFileName);
			fos=new FileOutputStream(dstFileName);
			int bytesRead=0;
			byte[] buffer = new byte[MAX_BUFFER_SIZE];
			
			// Each chunk is flushed straight away, so the destination grows while the copy runs.
			while (fis.available()>0) {
				bytesRead=fis.read(buffer);
				fos.write(buffer,0,bytesRead);
				fos.flush();
			}
			fis.close();
			fos.close();
			return true;
		} catch (java.io.IOException ex) {
			try
			{
				if (fis!=null){
					fis.close();
				}
				if (fos!=null){
					fos.close();
				}
			} catch (Throwable x)
			{
				Logger.ERROR(x.getMessage(), x);
			}
			Logger.ERROR("Error - " + ex.getMessage(), ex);
			return false;
		}
	}
	
	/**
	 * Create new file and override the old one.
	 * @param i_filePath
	 * @param i_fileContent
	 * @param bOverwrite
	 * @return the created file, null if an error occured.
	 */
	public static File createFile(String i_filePath, String i_fileContent,boolean bOverwrite) {		
		// When bOverwrite is true, an existing file is truncated and rewritten with i_fileContent.
		if (!bOverwrite){
			boolean isExists=HandleFiles.isExists(i_filePath);
			if (isExists){
				Logger.ERROR("File exists: " + i_filePath);
				return null;
			}
		}
		File newFile = getFile(i_filePath);
		if (newFile == null){
			Logger.ERROR("Failed to create new file. path:" + i_filePath, new Exception());
			return null;
		}
		BufferedWriter bw = null;
		try {
			bw = new BufferedWriter(new FileWriter(newFile));
			bw.write(i_fileContent);			
			bw.flush();
			bw.close();
			return newFile;
		} catch (Throwable ex) {
			try
			{
				bw.close();
			} catch (Throwable x)
			{
				Logger.ERROR(x.getMessage(), x);
			}
			Logger.ERROR("Error - " + ex.getMessage(), ex);
			return null;
		}
	}

	
	/**
	 * Delete file.
	 * @param i_fileName The full path of file.
	 * @return boolean - true - delete process succeed, else - false.
	 */
	public static boolean deleteFile(String i_fileName){
		boolean bRez=false;
		try{
			File FileToDelete=new File(i_fileName);
			bRez = FileToDelete.delete();
			FileToDelete = null;
			return bRez;
		}catch(Throwable se){
			Logger.ERROR("Failed to delete file:" + i_fileName, se);
			return bRez;
		}
	}
	

	
	public static File[] getFileList(File dir){
		try{
			return dir.listFiles();
		}catch(Throwable se){
		Logger.ERROR("Error - " + se.getMessage(), se);
			return null;
		}
	}
	
	
	public static File[] getFileList( String path){
		try{
			File dir=new File(path);
			File[] list=dir.listFiles();
			dir=null;
			return list;
		}catch(Throwable se){
		Logger.ERROR("Error - " + se.getMessage(), se);
			return null;
		}
	}
	

	
	/**
	 * Rename file.
	 * @param i_currName The full path of file.
	 * @param i_newName The full path of file.
	 * @return boolean - true - rename process succeed, else - false.
	 */
	public static boolean renameFile(String i_currName,String i_newName){
		try{
			File srcFile=new File(i_currName);
			if (!srcFile.exists()){
				Logger.ERROR("Cannot rename: " + i_currName + ", file does not exist.",new Exception());
				return false;
			}			
			File dstFile=new File(i_newName);
			if (dstFile.exists()){
				Logger.ERROR("Cannot rename: " + i_currName + ", destination exists.",new Exception());
				return false;
			}

			boolean bRez = srcFile.renameTo(dstFile);
			srcFile=null;
			dstFile=null;
			return bRez;
		}catch(Throwable se){
			Logger.ERROR("Cannot rename: " + i_currName + '.', se);
			return false;
		}
	}
	
	
	/**
	 * Create Dir.
	 * @param i_fullDirName The full dir name & path.
	 * @return boolean - true on success, else - false.
	 */
	public static boolean createDir(String i_fullDirName){
		boolean bRez=false;
		try{
			File fileName=new File(i_fullDirName);
			// An existing directory gives false, the same value as a failed mkdirs.
			if (!fileName.isDirectory()){				
				bRez=fileName.mkdirs();	
			}
			return bRez;
				
		}catch(Throwable ex){
			Logger.ERROR("Error - " + ex.getMessage(), ex);
			return bRez;
		}
	}
	
	
	/**
	 * Check if the file or dir is writable.
	 * @param filePath The full path and name of file or directory.
	 * @return true - file or direcory is writable or does not exist yet, false - not writable.
	 */
	public static boolean isWritable(String filePath){
		boolean bWritable = false;
		try{
			File fileName=new File(filePath);
			// A path that does not exist counts as writable. Whether its parent directory can be
			// written to is not checked.
			if (fileName.exists()){		//file alredy exist
				bWritable = fileName.canWrite();
			}else{
				bWritable = true;
			}
			fileName = null;
		}catch(SecurityException se){
		Logger.ERROR("Error - " + se.getMessage(), se);
		}
		return bWritable;
	}
	
	/**
	 * Read file to smart string and return it - very fast function.
	 * @param i_file File name.
	 * @return SmartString.
	 */
	public static SmartString readToSmartString(String i_file){		
		File file=new File(i_file);
		return readToSmartString(file);
	}
	
	/**
	 * Read file to smart string and return it - very fast function.
	 * @param i_file File.
	 * @return SmartString.
	 */
	public static SmartString readToSmartString(File i_file){
		final int MAX_BUFFER_SIZE=65536;
		SmartString fileContent=null;
		FileInputStream fis=null;
		try{
			boolean moreData=true;
			fis=new FileInputStream(i_file);
			// The first buffer is at most 64 KiB. When the file is smaller, the buffer matches its
			// length as reported by available().
			int bufferSize= fis.available()>MAX_BUFFER_SIZE?MAX_BUFFER_SIZE:fis.available();
			byte[] buffer=new byte[bufferSize];
			fileContent=new SmartString();
			while (moreData){
				int bytesRead=fis.read(buffer);
				if(bytesRead<=0){
					// The final read returned nothing, yet the whole buffer is appended again.
					// Each chunk is decoded with the platform default charset, so a multi-byte
					// character split across two chunks is broken.
					fileContent.append(new String(buffer));
					moreData=false;
				}else{
					// When less than one full buffer is left, the next buffer is sized to exactly
					// the remaining bytes, so the last read fills it completely.
					if (fis.available()<MAX_BUFFER_SIZE){
						fileContent.append(new String(buffer));
						buffer=new byte[fis.available()];
					}else{
						fileContent.append(new String(buffer));
					}
				}				
			}
			fis.close();
			return fileContent;
		}catch (Throwable ex){
			try{
				if (fis!=null){
					fis.close();
				}
			}catch (Throwable x){
				Logger.ERROR(x.getMessage(), x);
			}
	    	Logger.ERROR("can't read the file: "+i_file.toString()+" ",ex);
			return null;
		}
		
	}
	
	
	/**
	 * Read file to string and return it - very fast function.
	 * @param i_fileName File name.
	 * @return String.
	 */
	public static String readToString(String i_fileName){
		File f = new File(i_fileName);
		StringBuffer sb = readToStringBuffer(f);
		if (sb != null){
			return sb.toString();
		}
		return null;
	}

	/**
	 * Read file to string and return it - very fast function.
	 * @param i_file File.
	 * @return String.
	 */
	public static String readToString(File i_file){
		StringBuffer sb = readToStringBuffer(i_file);
		if (sb != null){
			return sb.toString();
		}else{
			return null;
		}
	}
	
	
	/**
	 * Read file to string buffer and return it - very fast function.
	 * @param i_fileName File name.
	 * @return StringBuffer.
	 */
	public static StringBuffer readToStringBuffer(String i_fileName){
		File f = new File(i_fileName);
		return readToStringBuffer(f);
	}
	
	/**
	 * Read the given file into a byte array
	 * @param fileName the name of the file
	 * @return a byte array, which is empty in case of an error, or in case of an empty file
	 */
	public static byte[] readToByteArray(String fileName){
	    FileInputStream fin =null;
	    FileChannel fcin =null;
	    ByteBuffer byteBuffer=null;
		try {
			fin = new FileInputStream(fileName);
			fcin = fin.getChannel();
		    // Two spare bytes are allocated so that the buffer still has room when end of file is
		    // reached; only the bytes read are returned.
		    long fileLength = new File(fileName).length() + 2;
		    // Files too large for one array give an empty array, not an error.
		    if (fileLength>Integer.MAX_VALUE)
		    {
		    	return new byte[0];
		    }
		    byteBuffer = ByteBuffer.allocate( (int) fileLength);
		    int amount;
		    // Reads until the channel reports end of stream (-1). A read that returns 0 just loops
		    // again.
		    do {
		        amount = fcin.read(byteBuffer);
		    } while (amount != -1);
		    byteBuffer.flip();

		} catch (Exception e) {
			Logger.ERROR("failed to read file " + fileName + e.getMessage(),e);
			// On error, whatever was read so far is returned, along with the unused buffer space.
			return byteBuffer == null ? new byte[0] : byteBuffer.array();
		}
		finally{
	    	try
			{
	    		if (fcin!=null)
	    		{
	    			fcin.close();
	    		}
			}
			catch (IOException e)
			{
				Logger.WARNING("failed to close input channel");
			}
			try
			{
				if (fin!=null)
				{
					fin.close();
				}
			}
			catch (IOException e)
			{
				Logger.WARNING("failed to close input stream");
			}
		}
	    return Arrays.copyOf(byteBuffer.array(), byteBuffer.limit());
	}
	
	/**
	 * Read file to string buffer and return it - very fast function.
	 * @param i_file File.
	 * @return StringBuffer.
	 */
	public static StringBuffer readToStringBuffer(File i_file){
		final int MAX_BUFFER_SIZE=8192;
		BufferedReader br=null;
		try{
			br = new BufferedReader(new FileReader(i_file));
			// The +1 keeps the capacity above zero for an empty file. The cast to int wraps for
			// files over 2 GiB.
			int len=(int)i_file.length()+1;
			int bufSize=len>MAX_BUFFER_SIZE?MAX_BUFFER_SIZE:len;
			char[] buffer=new char[bufSize];
			StringBuffer fileContent=new StringBuffer(len);
			int bytesRead=0;
			// ready() ends the loop. With a FileReader it is false once no more characters are
			// buffered or available.
			while (br.ready()){
				bytesRead=br.read(buffer);
				fileContent.append(buffer,0,bytesRead);
			}
			br.close();
			return fileContent;
		}catch (Throwable ex){
			try{
				if (br!=null){
					br.close();
				}
			}catch (Throwable x){
				Logger.ERROR(x.getMessage(),x);
			}
			Logger.ERROR("can't read the file: " +i_file.getAbsolutePath()+'.', ex);
			return null;
		}
		
	}	
	
	/**
	 * This function return true if file exist and is a Dir.
	 * @param i_fileFullPath The full path of file as one complete string.
	 * @return true/false[boolean]
	 */
	public static boolean isDirectory(String i_fileFullPath){
		boolean isDirectory = false;
		try{
			File fileName = new File(i_fileFullPath);
			isDirectory = fileName.isDirectory();
			fileName = null;
			return isDirectory;
		}catch(Throwable se){
			Logger.ERROR("Error - " + se.getMessage(), se);
			return false;
		}
	}
	
	/**
	 * Zips a folder.
	 * 
	 * @param dirToZip directory/folder to be compressed
	 * @param zipFile the path to the zipped file
	 * @param isRecursive whether sub directories are zipped too
	 * @param ignoredDirs names of sub directories to skip
	 * @return true if the operation has succeeded
	 * @throws IOException if an IO error occurred
	 */
	public static boolean zipDirRecursive(File dirToZip,File zipFile,boolean isRecursive,Vector ignoredDirs) throws IOException
	{
		ZipOutputStream zos=null;
		try		
		{									
			// Checked before the zip file is opened, so a bad source directory never creates or
			// truncates zipFile.
			if (!dirToZip.isDirectory())
			{
				throw new IOException(dirToZip + " is not a directory or it is not exists");
			}						
			zos = new ZipOutputStream(new FileOutputStream(zipFile.getAbsolutePath()));
			return zip(dirToZip,zos,isRecursive,ignoredDirs);
		}
		finally
		{
			try
			{
				if (zos != null)
				{
					zos.close();
				}
			}
			catch (Throwable e)
			{
			}
		}
	}

	
	private static boolean zip(File dirToZip, ZipOutputStream zos, boolean isRecursive, Vector ignoredDirs) throws IOException
	{
		final int MAX_BUFFER_SIZE=1024;
		FileInputStream fis=null;
        // list() returns null for an unreadable directory. The NullPointerException from
        // list.length is caught below, and the method returns false.
        String[] list = dirToZip.list();
        try
		 {
			for (int i=0; i<list.length; i++){ //for each file in directory, create entry in zipFile
				String fn=dirToZip.getAbsolutePath() + File.separatorChar + list[i];
				File f=new File(fn);
				if (!f.isDirectory()){
					// The entry name is the file's full absolute path, not a path relative to
					// dirToZip.
					ZipEntry entry=new ZipEntry(fn);
					zos.putNextEntry(entry);
					boolean moreData=true;
					fis=new FileInputStream(f);					
					// Same buffer sizing as readToSmartString: at most 1 KiB, shrunk to the bytes
					// that remain. A full buffer is written each time on the assumption that every
					// read filled it.
					int bufferSize=fis.available()>MAX_BUFFER_SIZE?MAX_BUFFER_SIZE:fis.available();
					byte[] buffer=new byte[bufferSize];
					while (moreData){
						int bytesRead=fis.read(buffer);
						if (bytesRead<=0){
							moreData=false;
						}else{
							
							if (fis.available()<MAX_BUFFER_SIZE){
								zos.write(buffer);
								buffer=new byte[fis.available()];
							}else{
								zos.write(buffer);
							}
						}
					}
					
					zos.closeEntry();
					zos.flush();
					fis.close();				
					fis=null;
				}else if (isRecursive && !ignoredDirs.contains(f.getName())){
					// One failed subdirectory stops the whole zip. Entries already written stay in
					// the stream.
					if (!zip(f, zos, isRecursive, ignoredDirs)){
						return false;
					}
				}
			}
		 } catch (Exception e) {			 
			 Logger.ERROR("Error while adding ftp file to index zip file",e);		
			 return false;
		 } catch( Throwable te){
			Logger.ERROR("Opsss: ",te);
			return false;
		 } finally{
			try
			{
				if (fis!=null){
					fis.close();
				}
			}
			catch (Throwable e)
			{
			}
		 }
		 return true;
	}
	
	/**
	 * A missing path counts as empty. An existing file that is not a directory counts as not
	 * empty.
	 */
	public static boolean isDirEmpty(String dirFullPath){
		boolean isEmpty = true;
		boolean isExist=HandleFiles.isExists(dirFullPath);
		if (isExist) {
			boolean isDirectory=HandleFiles.isDirectory(dirFullPath);
			if (isDirectory) {
				File[] files = HandleFiles.getFileList(dirFullPath);
				isEmpty = (files.length == 0);
			} else {
				isEmpty=false;
			}
		}
		return isEmpty;
	}

	public static File[] getFileListSortedByLastModified(String dirPath) {
		try{
			File dir=new File(dirPath);
			// A missing directory gives null. Arrays.sort then throws, and an empty array is
			// returned.
			File[] files = dir.listFiles();
			
			// newest first
			Arrays.sort(files,new Comparator(){
				public int compare(Object o1, Object o2){				
					if (((File) o1).lastModified() 
							> ((File) o2).lastModified()){				
						return -1;
					}else if (((File) o1).lastModified() 
							< ((File) o2).lastModified()){				
						return 1;			
					}else{					
						return 0;					
					}
				} 
			});		
			return files;
		}catch(Exception e){
			Logger.ERROR(e.getMessage(), e);
			return new File[0];
		}
	}
	
	/**
	 * Returns -1 when the path is not a directory. Only the top-level call can return that,
	 * because the recursion visits only subdirectories.
	 */
	public static long getDirectorySizeInBytes(String directoryPath){
		long currentSize = 0;
		File dbFolder = new File(directoryPath);
		if (dbFolder.isDirectory())
		{
			// listFiles can return null for an unreadable directory. The NullPointerException is
			// not caught here.
			File[] dbFiles = dbFolder.listFiles();
			for (int i=0; i< dbFiles.length;i++)
			{
				if (dbFiles[i].isDirectory()){
					currentSize = currentSize + HandleFiles.getDirectorySizeInBytes(dbFiles[i].getAbsolutePath());
				}else{
					currentSize = currentSize + dbFiles[i].length(); 
				}
			}
		}
		else
		{
			currentSize=-1;
		}
		return currentSize; 		
	}
	
	
	public static boolean moveFile(String source, String target){
		File sourceFile = new File(source);
		File targetFile = new File(target);
		// A rename is tried first. A copy followed by a delete is the fallback, for example when
		// source and target are on different file systems.
		boolean isMoveSucceeded = sourceFile.renameTo(targetFile);
		if (!isMoveSucceeded){
			Logger.ERROR("Failed to rename file, we'll try to copy it. Source: " + source + ", target: " + target);
			// The copy overwrites any existing target.
			isMoveSucceeded = HandleFiles.copy(source, target, true);
			if (isMoveSucceeded){ 
				// If the delete fails, the target copy remains and false is returned.
				isMoveSucceeded = HandleFiles.deleteFile(source);
				if (!isMoveSucceeded){
					Logger.ERROR("Failed to copy file. Source: " + source + ", target: " + target);
				}
			}else{
				Logger.ERROR("Failed to copy file, Source: " + source + ", target: " + target);
			}
		}
		return isMoveSucceeded;
	}	
	
	
	/**
	 * Only the content is removed; the folder itself stays. Stops at the first file or directory
	 * that cannot be deleted, so some content may already be gone.
	 */
	public static boolean deleteDirContent(String path) {
		File folder = new File(path);
		if (!folder.isDirectory()) {
			return false;
		}
		boolean isDeleteSuccessful = true;
		File[] files = folder.listFiles();
		for (File file : files) {
			if (file.isDirectory()) {
				isDeleteSuccessful = deleteDirContent(file.getAbsolutePath());
				if (!isDeleteSuccessful) {
					return isDeleteSuccessful;
				}
				// A subdirectory is removed only after its own content has been emptied.
				isDeleteSuccessful = file.delete();
				if (!isDeleteSuccessful) {
					return isDeleteSuccessful;
				}
			} else {
				isDeleteSuccessful = file.delete();
				if (!isDeleteSuccessful) {
					return isDeleteSuccessful;
				}
			}
		}
		return isDeleteSuccessful;
	}	
}
