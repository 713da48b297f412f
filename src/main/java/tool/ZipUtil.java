/*
 * Unpacks zip archives, given as a byte array or a file, into temporary files, and packs a map of
 * entry names to files into a new temporary zip. It can also extract the single entry whose file
 * name matches a given name. Each method reads or writes through java.util.zip and creates every
 * output as a TempFile built from the static key's full path key. Any Throwable is logged through
 * Logger and turned into a null result, and the streams are closed in finally. The constructor
 * assigns that static key, so every new ZipUtil replaces the key that all instances use.
 */
package tool;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import logger.Logger;

public class ZipUtil {

	/**
	 * Static but reassigned by every constructor call, so the most recently constructed instance
	 * decides the key used by all instances.
	 */
	private static FileKey _fileKey = null;
	private static final int c_BUFFER_SIZE = 4096;

	public ZipUtil() {
		_fileKey = FileKeyFactory.getFileKey(this);
	}

	/**
	 * Build a Vector of File's from Array of bytes presenting the Zip index resource
	 * @param i_zipIndex
	 * @return the extracted entries as temporary files, or null on error
	 */
	public Vector getUnzippedEntries(byte[] i_zipIndex) {
		Vector messagesVector = null;
		ByteArrayInputStream bis = null;
		FileOutputStream fos = null;
		ZipInputStream zip = null;
		byte[] buffer = null;
		File fileSource = null;

		if (i_zipIndex == null)
			return null;
		try {
			messagesVector = new Vector();
			bis = new ByteArrayInputStream(i_zipIndex);
			zip = new ZipInputStream(bis);
			buffer = new byte[c_BUFFER_SIZE];
			// Entries are visited in archive order, and each one, directory entries included,
			// becomes one file appended to the Vector in that order.
			while (zip.getNextEntry() != null) {
				fileSource = new TempFile(_fileKey.getFullPathKey());
				fos = new FileOutputStream(fileSource);
				int read = zip.read(buffer);
				// The first read happens before the loop, and the loop ends when read returns -1
				// at the end of the entry. An empty entry therefore writes nothing but still adds
				// an empty file.
				do {
					// A full 4096-byte read writes the whole buffer, while a shorter positive read
					// writes only its bytes: a 5000-byte entry is written as 4096 and then 904.
					if (read < c_BUFFER_SIZE) {
						if (read > 0) {
							fos.write(buffer, 0, read);
						}
					}
					else {
						fos.write(buffer);
					}
				} while (( read = zip.read(buffer)) >= 0);

				zip.closeEntry();
				messagesVector.addElement(fileSource);
				fos.close();
				// Cleared after closing so that finally only closes a stream left open by an
				// exception.
				fos = null;
			}
		}
		catch (Throwable e) {
			Logger.ERROR("Error parsing Zip index", e);
			// Any failure discards the whole result rather than returning the files written so
			// far.
			messagesVector = null;
		}
		finally {
			if (fos != null) {
				try {
					fos.close();
				}
				catch (IOException e) {
				}
			}
			if (zip != null) {
				try {
					zip.close();
				}
				catch (IOException e) {
				}
			}
			if (bis != null) {
				try {
					bis.close();
				}
				catch (IOException e) {
				}
			}
		}
		return messagesVector;
	}

	/**
	 * Build a Vector of File's from a zip file presenting the Zip index resource
	 * @param i_zipIndex
	 * @return the extracted entries as temporary files, or null on error
	 */
	public Vector getUnzippedEntries(TempFile i_zipIndex) {
		Vector messagesVector = null;
		FileInputStream fis = null;
		FileOutputStream fos = null;
		ZipInputStream zip = null;
		BufferedInputStream bis = null;
		byte[] buffer = null;
		File fileSource = null;

		if (i_zipIndex == null)
			return null;
		try {
			messagesVector = new Vector();
			fis = new FileInputStream(i_zipIndex);
			zip = new ZipInputStream(fis);
			// Reads go through the buffered wrapper of the current entry.
			bis = new BufferedInputStream(zip);

			while (zip.getNextEntry() != null) {
				fileSource = new TempFile(_fileKey.getFullPathKey());
				fos = new FileOutputStream(fileSource);
				// The buffer is sized to what available() reports, and the loop repeats until it
				// reports zero. Because that count includes bytes still held in the wrapper, the
				// wrapper is drained before closeEntry and no bytes carry over into the next
				// entry.
				int bytesRemained = bis.available();
				do {
					buffer = new byte[bytesRemained];
					int bytesRead = bis.read(buffer);
					if (bytesRead > 0)
						fos.write(buffer, 0, bytesRead);

				} while (( bytesRemained = bis.available()) > 0);

				zip.closeEntry();
				messagesVector.addElement(fileSource);
				fos.close();
				fos = null;
			}
		}
		catch (Throwable e) {
			Logger.ERROR("Error parsing Zip index", e);
			messagesVector = null;
		}
		finally {
			if (fos != null) {
				try {
					fos.close();
				}
				catch (IOException e) {
				}

			}

			if (zip != null) {
				try {
					zip.close();
				}
				catch (IOException e) {
				}

			}
			if (bis != null) {
				try {
					bis.close();
				}
				catch (IOException e) {
				}
			}
		}
		return messagesVector;
	}

	/**
	 * Build the zip file presenting the Zip index resource from the Map of <String name, File srcfile> objects
	 * @param i_list
	 * @return the zip file, or null on error
	 */
	public TempFile getIndexZip(Map i_list) {
		ZipOutputStream zop = null;
		FileOutputStream fos = null;

		ZipEntry currentEntry = null;
		String currentKey = null;
		File currentValue = null;
		byte[] buffer = null;
		boolean moreData;
		TempFile fileSource = null;
		int bytesRead;
		int MAX_BUFFER_SIZE = 1024;
		int bufferSize;
		FileInputStream fis = null;

		try {
			fileSource = new TempFile(_fileKey.getFullPathKey());
			fos = new FileOutputStream(fileSource);
			zop = new ZipOutputStream(fos);

			if (i_list != null) {
				// Entries are written in the map's key iteration order, each under its key as the
				// entry name.
				for (Iterator listEnum = i_list.keySet().iterator(); listEnum.hasNext();) {
					currentKey = (String) listEnum.next();
					currentValue = (File) i_list.get(currentKey);

					currentEntry = new ZipEntry(currentKey);
					zop.putNextEntry(currentEntry);
					moreData = true;
					fis = new FileInputStream(currentValue);

					// The buffer starts at the smaller of the file's available bytes and 1024.
					bufferSize = fis.available() > MAX_BUFFER_SIZE ? MAX_BUFFER_SIZE : fis.available();
					buffer = new byte[bufferSize];

					while (moreData) {
						bytesRead = fis.read(buffer);
						// Example for a 3000-byte file: the first 1024-byte read leaves 1976
						// available, so the else branch writes it. The next read leaves 952, so
						// that buffer is written and a 952-byte buffer is allocated. Reading it
						// leaves 0, so it is written and a zero-length buffer follows. Reading
						// that returns 0, and the last branch ends the loop.
						if (bytesRead > 0 && fis.available() < MAX_BUFFER_SIZE) {
							zop.write(buffer);
							buffer = new byte[fis.available()];
							continue;
						}
						if (bytesRead <= 0) {
							moreData = false;
							zop.write(buffer);
						}
						else
							zop.write(buffer);
					}
					fis.close();
					fis = null;
					zop.closeEntry();
				}
				// Returning here still runs finally, whose close of the ZipOutputStream finishes
				// the archive.
				return fileSource;
			}
		}
		catch (Throwable e) {
			// currentKey names the entry that was being written when the failure occurred.
			Logger.ERROR("Error building the index file. Current zip entry name = " + currentKey, e);
			return null;
		}
		finally {
			if (zop != null) {
				try {
					zop.close();
				}
				catch (IOException e) {
				}
			}
			if (fos != null) {
				try {
					fos.close();
				}
				catch (IOException e) {
				}
			}

			if (fis != null) {
				try {
					fis.close();
				}
				catch (IOException e) {
				}
			}
		}
		return fileSource;
	}

	/**
	 * Extract the first entry whose file name matches i_name (ignoring case) into a temporary file.
	 * The directory part of the entry is written to path when path is given.
	 * @param sourceFile
	 * @param i_name
	 * @param path
	 * @return the extracted file, or null if not found or on error
	 */
	public TempFile getUnzippedEntryByName(TempFile sourceFile, String i_name, StringBuffer path) {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		ZipInputStream zip = null;
		ZipEntry currentEntry;
		byte[] buffer = null;
		TempFile fileTarget = null;
		if (sourceFile == null)
			return null;

		try {
			fis = new FileInputStream(sourceFile);
			zip = new ZipInputStream(fis);
			buffer = new byte[c_BUFFER_SIZE];

			while ((currentEntry = zip.getNextEntry()) != null) {
				// Reset for each entry, so path ends up holding the directory of the matching
				// entry, or of the last entry examined when none matches.
				if (path != null)
					path.setLength(0);
				String name = "";
				String fullPath = currentEntry.getName();
				// Example: "docs/a/Readme.TXT" gives path "docs/a/" and name "Readme.TXT", which
				// matches "readme.txt". A directory entry "docs/" leaves name empty.
				int index = fullPath.lastIndexOf("/");
				if (index < 0)
					name = fullPath;
				else {
					if (path != null)
						path.append(fullPath.substring(0, index + 1));
					if (fullPath.length() > index + 1)
						name = fullPath.substring(index + 1);
				}

				if (name.equalsIgnoreCase(i_name)) {
					fileTarget = new TempFile(_fileKey.getFullPathKey());
					fos = new FileOutputStream(fileTarget);
					int read = zip.read(buffer);
					do {
						if (read < c_BUFFER_SIZE) {
							if (read > 0) {
								fos.write(buffer, 0, read);
							}
						}
						else {
							fos.write(buffer);
						}
					} while (( read = zip.read(buffer)) >= 0);

					zip.closeEntry();
					fos.close();
					fos = null;
					// Only the first match is extracted; finally still closes the zip and file
					// streams.
					return fileTarget;
				}
				zip.closeEntry();
			}
		}
		catch (Throwable e) {
			// Errors and a missing match both end at the null return below.
			Logger.ERROR("Error parsing Zip index", e);
		}
		finally {
			if (fos != null) {
				try {
					fos.close();
				}
				catch (IOException e) {
				}
			}
			if (zip != null) {
				try {
					zip.close();
				}
				catch (IOException e) {
				}
			}
			if (fis != null) {
				try {
					fis.close();
				}
				catch (IOException e) {
				}
			}
		}
		return null;
	}

	/**
	 * Build a Hashtable of entry path to extracted File from a zip file, skipping directory entries
	 * @param i_zipIndex
	 * @return the extracted entries, or null on error
	 */
	public Hashtable getUnzippedEntriesForImport(TempFile i_zipIndex) {
		Hashtable messagesTable = null;
		FileInputStream fis = null;
		FileOutputStream fos = null;
		ZipInputStream zip = null;
		BufferedInputStream bis = null;
		ZipEntry currentEntry;
		byte[] buffer = null;
		File fileSource = null;

		if (i_zipIndex == null)
			return null;
		try {
			messagesTable = new Hashtable();
			fis = new FileInputStream(i_zipIndex);
			zip = new ZipInputStream(fis);
			bis = new BufferedInputStream(zip);
			String fullPath;
			int index;

			while ((currentEntry = zip.getNextEntry()) != null) {
				fullPath = currentEntry.getName();

				index = fullPath.lastIndexOf("/");
				// Skips names ending in "/", that is, directory entries: for "img/" the index is 3
				// and the length is 4.
				if (fullPath.length() <= index + 1)
					continue;
				fileSource = new TempFile(_fileKey.getFullPathKey());
				fos = new FileOutputStream(fileSource);
				int bytesRemained = bis.available();
				// A read failure inside one entry is only logged, so the partly written file is
				// still stored under its path.
				try{
				do {
					buffer = new byte[bytesRemained];
					int bytesRead = bis.read(buffer);
					if (bytesRead > 0)
						fos.write(buffer, 0, bytesRead);

				} while (( bytesRemained = bis.available()) > 0);
				}catch (Throwable e) {
					Logger.ERROR("Fail read zip entry maybe the file is empty ", e);
				}
				
				zip.closeEntry();
				// Keys are full entry paths, so a repeated path replaces the earlier file.
				messagesTable.put(fullPath, fileSource);
				fos.close();
				fos = null;
			}
		}
		catch (Throwable e) {
			Logger.ERROR("Error parsing Zip index", e);
			messagesTable = null;
		}
		finally {
			if (fos != null) {
				try {
					fos.close();
				}
				catch (IOException e) {
				}
			}

			if (zip != null) {
				try {
					zip.close();
				}
				catch (IOException e) {
				}
			}

			if (bis != null) {
				try {
					bis.close();
				}
				catch (IOException e) {
				}
			}
		}
		return messagesTable;
	}

}
