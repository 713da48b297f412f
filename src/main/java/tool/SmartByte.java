package tool;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import logger.Logger;

/**
 * Buffer that keeps appended bytes in two arrays and moves them all to a temp file once the total
 * reaches c_LENTH. Indexes are byte offsets from the first byte ever appended.
 */
public class SmartByte {

	/**
	 * A private constant value represents the total data size from which the
	 * data is kept in a temp file instead of in memory.
	 */
	private static final int c_LENTH = 100*1024;
	/**
	 * Size cap for _tempArray, in both modes. In file mode it is also the chunk size that get()
	 * reads.
	 */
	private static final int c_TEMP_LENTH = 10*1024;

	/**
	 * Private fields holding the data in memory
	 */
	private byte[] _bigArray;
	private byte[] _tempArray;
	/**
	 * Once true it never returns to false. After that, _bigArray is null and all data lives in the
	 * file plus _tempArray.
	 */
	private boolean _isFileMode;
	private TempFile _tempFile = null;
	private FileKey _fileKey;

	/**
	 * public constructor
	 */
	public SmartByte() {
		this._tempArray = new byte[0];
		this._bigArray = new byte[0];
	}



	
	public static void main(String args[]) {
		f(new String());
	}



	
	public static void f(Object obj) {
		if (obj.getClass() == byte[].class) {
			System.out.print("0000");
		}
		else {
			System.out.print("1111");
		}
	}

	/**
	 * append byte array data
	 * @param i_byteArray - byte array to append
	 */
	public void append(byte[] i_byteArray) {
		try {
			// b holds the pending tail plus the new bytes. Up to 10K it stays in memory, and
			// beyond that it is written to the file in one go, so bytes stay in append order.
			if (this._isFileMode) { //append it to the temp_array, if the temparray is bigger then 10K update the file and delete it
				byte[] b = new byte[this._tempArray.length + i_byteArray.length];
				System.arraycopy(this._tempArray,0,b,0,this._tempArray.length);
				System.arraycopy(i_byteArray,0,b,this._tempArray.length,i_byteArray.length);
				if (this._tempArray.length + i_byteArray.length <= c_TEMP_LENTH) {
					this._tempArray = b;
					b = null;
				}
				else { //update the file
					this._tempArray = new byte[0];
					updateFile(b);
				}
			}
			else {
				// Exceptions are logged and swallowed, so a failed append leaves the caller
				// unaware and the data may be incomplete.
				updateArray(i_byteArray);
			}
		}
		catch (Throwable e) {
			Logger.ERROR("Exception : ",e);
		}

	}

	/**
	 * append byte array data
	 * @param i_byteArray - byte array to append
	 * @param start - start index to append
	 * @param length - length to append
	 */
	public void append(byte[] i_byteArray, int start, int length) {
		// Throws for a bad start or length, before the catch in append(byte[]) is reached.
		byte[] b = new byte[length];
		System.arraycopy(i_byteArray, start, b, 0, length);
		this.append(b);
	}
	/**
	 * appends the data in memory, switching to file mode when it grows too large
	 * @param i_byteArray - byte array to append
	 */
	private void updateArray(byte[] i_byteArray) {
		try {
			// Small appends only grow _tempArray. This keeps copying of the large _bigArray down
			// to once per roughly 10K appended.
			if (this._tempArray.length + i_byteArray.length <= c_TEMP_LENTH) { //the data still fits in the temp array
				byte[] b = new byte[this._tempArray.length + i_byteArray.length];
				System.arraycopy(this._tempArray,0,b,0,this._tempArray.length);
				System.arraycopy(i_byteArray,0,b,this._tempArray.length,i_byteArray.length);
				this._tempArray = b;
				b = null;
			}
			else { 
				// Merges all three parts in order. For example, 95000 + 9000 + 2000 bytes gives
				// 106000, which is at least 102400 and so goes to the file.
				byte[] b = new byte[this._bigArray.length + this._tempArray.length + i_byteArray.length];//large than the big array copy all
				System.arraycopy(this._bigArray,0,b,0,this._bigArray.length);
				System.arraycopy(this._tempArray,0,b,this._bigArray.length,this._tempArray.length);
				System.arraycopy(i_byteArray,0,b, this._bigArray.length + this._tempArray.length,i_byteArray.length);
				if (this._bigArray.length + this._tempArray.length + i_byteArray.length >= c_LENTH) {
					// Must run before updateFile, which needs _tempFile. It does nothing if the
					// file already exists.
					setFilePath(); //update the file with bigArray + tempArray + i_byteArray
					// After this, get() must take the file path. Array mode would fail on the null
					// _bigArray.
					this._bigArray = null;
					this._tempArray = new byte[0];
					updateFile(b);
				}
				else {
					this._bigArray = b;
					b = null;
					this._tempArray = new byte[0]; //reset temp_array
				}
			}
		}
		catch (Throwable e) {
			Logger.ERROR("Error while update the free memory/file ", e);
		}
	}

	/**
	 * creates the temp file and switches to file mode
	 */
	private void setFilePath() {
		try {
			if (this._tempFile == null) {
				// If this fails, _isFileMode stays false and _tempFile may be null. The next
				// updateFile then fails on the null file.
				this._fileKey = FileKeyFactory.getFileKey(this);
				this._tempFile = new TempFile(this._fileKey.getFullPathKey());
				this._isFileMode = true;
				this._tempFile.createNewFile();
			}
		}
		catch (Throwable e) {
			Logger.ERROR("Fail: open RandomAccessFile for: " + this._tempFile.getAbsolutePath(), e);
		}
	}

	
	/**
	 * appends the given bytes to the temp file
	 * @param i_byteArray - byte array to write
	 */
	private void updateFile(byte[] i_byteArray) {
		FileOutputStream fos = null;
		try {
			// Opens in append mode, so each call adds to the end. Opening and closing on every
			// write costs one open per flush.
			fos = new FileOutputStream(this._tempFile.getAbsolutePath(),true);
			fos.write(i_byteArray);
			fos.flush();
		}
		catch (Throwable e) {
			// Write failures are only logged, so the bytes in i_byteArray are lost while
			// _tempArray has already been cleared by the caller.
			Logger.ERROR("Fatal Error !! Fail update file " + this._tempFile.getAbsolutePath() + ". maybe the file is missing/readOnly or socket problem. " , e);
		}
		finally {
			try {
				if (fos != null) fos.close();

			} catch (Throwable e) {
			}
		}
	}

	/**
	 * @param i_startIndex - start index
	 * @param i_endIndex - end index
	 * @return the subarray as temp file
	 * @throws IndexOutOfBoundsException
	 * @throws IOException
	 */
	public TempFile getSubArrayAsFile(int i_startIndex, int i_endIndex) throws IndexOutOfBoundsException , IOException {
		// Each call creates a new file. The caller owns it and must dispose of it.
		FileKey key = FileKeyFactory.getFileKey(this);
		TempFile tf = new TempFile(key.getFullPathKey());
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(tf);
		}
		catch (FileNotFoundException e) {
			Logger.ERROR("File not found ",e);
			// Returns null instead of throwing when the output file cannot be opened.
			return null;
		}
		// If get throws, fos is not closed.
		this.get(i_startIndex, i_endIndex, fos);
		fos.close();
		fos = null;
		return tf;
	}
	
	/**
	 * @param i_startIndex - start index
	 * @param i_endIndex - end index
	 * @return the subArray
	 * @throws IndexOutOfBoundsException
	 * @throws IOException
	 */
	public byte[] getSubArray(int i_startIndex, int i_endIndex) throws IndexOutOfBoundsException , IOException {
		// Negative when end < start, which throws NegativeArraySizeException before get() checks
		// its arguments.
		byte[] result = new byte[i_endIndex - i_startIndex];
		this.get(i_startIndex, i_endIndex, result);
		return result;
	}
	
	/**
	 * @param i_startIndex - start index
	 * @param i_endIndex - end index
	 * @param o_result - could be byte[] or FileOutputStream
	 * @throws IndexOutOfBoundsException
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private void get(int i_startIndex, int i_endIndex, Object o_result) throws IndexOutOfBoundsException , FileNotFoundException , IOException {

		// The message reads _tempFile, so in array mode, where _tempFile is null, this line throws
		// NullPointerException instead.
		if (i_startIndex > i_endIndex || i_startIndex < 0) {
			throw new IndexOutOfBoundsException("Can't find required substring in file " + this._tempFile.getAbsolutePath() + " wrong parameters : startIndex=" + i_startIndex + " endIndex=" + i_endIndex);
		}
		// Pending tail bytes are written first so the file holds everything up to the current
		// length.
		if (this._isFileMode) { 
			//flush 
			byte[] temp = this._tempArray;
			this._tempArray = new byte[0];
			RandomAccessFile raf = null;
			this.updateFile(temp); //flush
			try {

				raf = new RandomAccessFile(this._tempFile ,"r");
				raf.seek(i_startIndex);
				// Reads in chunks of at most 10K. Only the last, shorter chunk gets a fresh array
				// of the exact size.
				int bytesToRead = c_TEMP_LENTH;
				byte[] b = new byte[bytesToRead];
				int len;
				int counter = 0;
				while (true) {
					if ( i_startIndex+c_TEMP_LENTH <= i_endIndex ) {
						bytesToRead=c_TEMP_LENTH;
					}
					else {
						bytesToRead = i_endIndex - i_startIndex;
						b = new byte[ bytesToRead ];
					}
					if (bytesToRead == 0) break;
					len = raf.read(b, 0, bytesToRead);
					i_startIndex+=bytesToRead;
					// A short read means the range goes past the file end. Note that i_startIndex
					// has already been advanced.
					if (len < bytesToRead) {
						throw new IndexOutOfBoundsException("Can't find required subArray in file " + this._tempFile.getAbsolutePath());
					}
					else if (len != -1) {
						if (o_result.getClass() == byte[].class) {//we are writing to requestor b[]
							System.arraycopy(b,0,(byte[])o_result,counter,bytesToRead);
						}
						else {
							( (FileOutputStream)o_result ).write(b, 0, bytesToRead);
						}
						counter += bytesToRead;
					}
				}
			}
			catch (IOException ioe){
				// IO errors while reading are logged and swallowed, so o_result may be partly
				// filled.
				Logger.ERROR("When trying get subArray from " + this._tempFile.getAbsolutePath(),ioe);
			}
			finally {
				try {
					if (raf != null) raf.close();
				} catch (IOException ioe) {
					Logger.ERROR("When trying get subArray from " + this._tempFile.getAbsolutePath(),ioe);
				}
			}
		}
		else { //in array mode
			// In array mode, offsets below _bigArray.length are in _bigArray and the rest are in
			// _tempArray, at offset minus _bigArray.length.
			if (i_startIndex < this._bigArray.length) { //start index was in big array
				// Strict < means a range ending exactly at _bigArray.length goes to the split
				// branch, which copies 0 bytes from _tempArray.
				if (i_endIndex < _bigArray.length) {
					if (o_result.getClass() == byte[].class) {
						System.arraycopy(this._bigArray,i_startIndex,(byte[])o_result,0,i_endIndex - i_startIndex);
					}
					else {
						( (FileOutputStream)o_result ).write(this._bigArray,i_startIndex, i_endIndex - i_startIndex);
					}
				}
				else { //end index was in _tempArray
					// For example, with big length 100, start 90 and end 130, this copies 10 bytes
					// from big, then 30 from temp at index 0.
					int len = this._bigArray.length - i_startIndex;//from start to end of big Array
					if (o_result.getClass() == byte[].class) {
						System.arraycopy(this._bigArray,i_startIndex,(byte[])o_result,0,len);
						System.arraycopy(this._tempArray,0,(byte[])o_result,len, i_endIndex - this._bigArray.length); //copy from _bigArray, and from _tempArray
					}
					else {
						((FileOutputStream)o_result).write(this._bigArray,i_startIndex,len);
						((FileOutputStream)o_result).write(this._tempArray,0,i_endIndex - this._bigArray.length);
					}
				}
			}
			else {
				if (o_result.getClass() == byte[].class) {
					// For example, with big length 100, start 110 and end 120, this copies
					// temp[10..20).
					System.arraycopy(this._tempArray,i_startIndex - this._bigArray.length,(byte[])o_result,0,i_endIndex - i_startIndex);
				}
				else {
					( (FileOutputStream)o_result ).write(this._tempArray, i_startIndex - this._bigArray.length, i_endIndex - i_startIndex);
				}
			}
		}
	}
}
