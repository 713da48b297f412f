/*
 * Creates FileKey objects whose prefix comes from the caller's class name plus a global sequence
 * number, all under one static directory path. The constructor only records that path. setPath
 * records it too, then empties the directory by deleting and recreating it.
 */
package tool;

import java.io.File;

import logger.Logger;

public class FileKeyFactory {
	private static int _classNumber     = 0;
	private static String _path    		= null;
	
	public FileKeyFactory(String i_path) {
		_path = i_path;
	}
	
	public static String get_path() {
		return _path;
	}

	public static synchronized FileKey getFileKey(Object o_obj) {
		String fileString = null;
		try {
			// Example: java.util.Vector first gives "class java.util.Vector", then
			// class_java_util_Vector_0.
			fileString = o_obj.getClass().toString().replace(' ','_');
			fileString = fileString.replace('.','_') +"_"+String.valueOf(_classNumber++);
		} catch(Throwable t) {
			Logger.ERROR("Error returning the key file object. Default keyFile was returned with time stamp as its id.",t);
			return new FileKey(String.valueOf(System.currentTimeMillis()),_path);
		}
		return new FileKey(fileString, _path);
	}
	
	public static void setPath(String new_path) {
	    try {
	        _path = new_path;
	        File tempDir = new File(new_path);
	        if( tempDir.exists() ) {
	          if( !HandleFiles.deleteDir(tempDir)) {
	            Logger.ERROR("failed to delete "+ new_path);
	          }
	        } 
	        // This is a fresh check rather than an else, so creation is skipped if a failed delete
	        // left the directory in place.
	        if( !tempDir.exists() ) {
	          if(!HandleFiles.createDir(new_path) ) {
	            Logger.ERROR("failed to create " + new_path);
	          }
	        }
	      } catch(Exception e) {
	        Logger.ERROR("Error handling key factory temp directory. "+new_path,e);
	      }
	}
	
}
