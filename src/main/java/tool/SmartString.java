package tool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import logger.Logger;

/**
 * Class which responsibility is to enable handling large data size without risking crashes
 * The user uses the class as a regular string (append, substring, string, etc...)
 * The smart string keeps its data in memory as long as data size is small, then
 * as it grows past c_LENTH characters, the data is moved into a temporary file.
 * Recent appends are buffered in memory (variable tempStr) before being flushed into bigStr or the file.
 */
public class SmartString {
	
	/**
	 * Changed only by initialize(); existing instances then use the new thresholds for later
	 * operations.
	 */
	private static int c_LENTH = 10*1024; //Number of characters kept in memory before switching to a file.
	private static int c_TEMP_LENTH = c_LENTH/10;//Size of the small buffer of recent appends.
	private static int c_BIG_SIZE = 20*1024; //Total threshold in characters to determine whether the string is big or not
	private static final int c_NO_MORE_DATA = -1;
	private static final int c_START = 0;
	/**
	 * The key is static but is reassigned by every constructor, so the latest instance's key names
	 * all new backing files.
	 */
	private static FileKey _fileKey = null;

	private StringBuffer _bigStr; //Bytes which are cached in memory
	private StringBuffer _tempStr; //Recent appends, later flushed into _bigStr or the file
	private boolean _isFileMode; // True if the data has been saved into file
	private int _iBufferToRead;
	private RandomAccessFile _raf = null;
	byte[] _b;

	private TempFile _tempFile = null;
	private String _tempFilePath = null;

	//
	// Constructors
	//

	/** Default constructor */
	public SmartString() {
		_bigStr = new StringBuffer();
		_tempStr = new StringBuffer();
		_isFileMode = false;
		_fileKey = FileKeyFactory.getFileKey(this);
	}

	public SmartString(byte[] i_byteArray) {
		this();
		append(i_byteArray);
	}

	public SmartString(String i_str) {
		this();
		append(i_str);
	}

	public SmartString(SmartString i_sstr) {
		this();
		append(i_sstr);
	}

	public SmartString(TempFile i_file) {
		this();
		FileInputStream fis = null;
		try {
			// A file larger than the small buffer is adopted as the backing file instead of being
			// copied: this object then reads and appends to i_file directly.
			if (i_file.length()>c_TEMP_LENTH) {
				 _tempFilePath = i_file.getPath();
				 _tempFile = i_file;
				 _tempStr = new StringBuffer();
				 _bigStr = null;
				 _isFileMode = true;
			}
			else {
				final int c_BUFFER_SIZE = 1024;
				byte[] buffer = new byte[c_BUFFER_SIZE];
				fis = new FileInputStream(i_file);
				int read = fis.read(buffer);
				while (read>=0) {
					// A short read passes only the bytes it filled, so leftover bytes from an
					// earlier read are not appended.
					if (read < c_BUFFER_SIZE) {
						if (read>0) {
							append(buffer,c_START,read);
						}
					} else {
						append(buffer);
					}
					read = fis.read(buffer);
				}
			}
		}
		catch (Throwable e) {
			if (i_file!=null) {
				Logger.ERROR("Error when trying to build a smartString out of a file. File name = "+i_file.toString(),e);
			} else {
				Logger.ERROR("Error when trying to build a smartString out of a file.",e);
			}
		}
		finally {
			try {
				if (fis!= null) fis.close();
			}
			catch(Throwable e){
				Logger.ERROR("Error closing stream",e);
			}
		}
	}

	//
	// Other methods
	//

	/**
	 * Append another byte array onto the string. Interface implementation taken from Java String class.
	 */
	public void append(byte[] i_byteArray) {
		append(i_byteArray,0,i_byteArray.length);
	}

	/**
	 * Append another byte array onto the string. Interface implementation taken from Java String class.
	 */
	public synchronized void append(byte[] i_buffer, int offset, int index) {
		// The third parameter is an end position, not a count: size = index - offset, so
		// append(buf, 2, 10) takes 8 bytes.
		int size = index-offset;
		byte[] i_byteArray = new byte[size];
		try {
			System.arraycopy(i_buffer,offset,i_byteArray,0,size);
			if (_isFileMode) {
				// In file mode, small appends stay in _tempStr. Once the buffer would pass
				// c_TEMP_LENTH, it is written to the file together with the new data, so the file
				// always comes before the buffer in order.
				if (_tempStr.length() + i_byteArray.length <= c_TEMP_LENTH) {
					_tempStr.append(new String(i_byteArray));
				} else {
					String tempStr = _tempStr.toString();
					_tempStr = new StringBuffer();
					updateFile(tempStr+new String(i_byteArray));
				}
			}
			else {
				updateString(new String(i_byteArray));
			}
		}   catch (Throwable e) {
			Logger.ERROR("Exception : ", e);
		}
	}

	/**
	 * Append a character onto the string. Interface implementation taken from Java String class.
	 */
	public synchronized void append(char i_chr) {
		try {
			if (_isFileMode) {
				if (_tempStr.length() + 1  <= c_TEMP_LENTH) {
					_tempStr.append(i_chr);
				} else {
					String tempStr = _tempStr.toString();
					_tempStr = new StringBuffer();
					updateFile(tempStr+String.valueOf(i_chr));
				}
			}
			else {
				updateString(String.valueOf(i_chr));
			}
		}  catch (Throwable e) {
			Logger.ERROR("Exception : ", e);
		}
	}

	/**
	 * Append a standard Java String onto the string. Interface implementation taken from Java String class.
	 */
	public synchronized void append(String i_str) {
		try {
			if (_isFileMode) {
				if (_tempStr.length() + i_str.length() <= c_TEMP_LENTH) {
					_tempStr.append(i_str);
				} else {
					String tempStr = _tempStr.toString();
					_tempStr = new StringBuffer();
					updateFile(tempStr+i_str);
				}
			}
			else {
				updateString(i_str);
			}
		}  catch (Throwable e) {
			Logger.ERROR("Exception : ", e);
		}
	}

	/**
	 * Append a standard Java String buffer onto the string. Interface implementation taken from Java String class.
	 */
	public synchronized void append(StringBuffer i_str) {
		try {
			if (_isFileMode) {
				if (_tempStr.length() + i_str.length() <= c_TEMP_LENTH) {
					_tempStr.append(i_str);
				} else {
					String tempStr = _tempStr.toString();
					_tempStr = new StringBuffer();
					updateFile(tempStr+i_str.toString());
				}
			}
			else {
				updateString(i_str.toString());
			}
		}  catch (Throwable e) {
			Logger.ERROR("Exception : ", e);
		}
	}

	/**
	 * Append this SmartString to the existing one.
	 */
	public synchronized void append(SmartString i_sstr) {
		try {
			if (_isFileMode) {
				// The order matters: this string's buffer, then the other file, then the other
				// buffer, so the file keeps the logical character order.
				if (i_sstr._isFileMode) {
					/*
					 * Save the file memory first
					 */
					String tempStr = _tempStr.toString();
					_tempStr = new StringBuffer();
					updateFile(tempStr);
					updateFile(i_sstr);
					updateFile(i_sstr._tempStr.toString());
				}
				else {
					String tempStr = _tempStr.toString();
					_tempStr = new StringBuffer();
					updateFile(tempStr+i_sstr._bigStr.toString());
					updateFile(i_sstr._tempStr.toString());
				}
			}
			else {
				if (i_sstr._isFileMode) {
					// Appending a file-backed string moves this one into file mode; the memory
					// parts are written first so they stay ahead of the copied data.
					setFilePath();
					String bigStr = _bigStr.toString();
					String tempStr = _tempStr.toString();
					_bigStr = null;
					_tempStr = new StringBuffer();
					updateFile(bigStr+tempStr);
					updateFile(i_sstr);
					updateFile(i_sstr._tempStr.toString());
				}
				else {
					// Both in memory: updateString may still switch this string to file mode if
					// the total reaches c_LENTH.
					updateString(i_sstr._bigStr.toString());
					updateString(i_sstr._tempStr.toString());
				}
			}
		} catch (Throwable e) {
			Logger.ERROR("Exception : ", e);
		}
	}

	public boolean equals(String str) {
		return toString().equals(str);
	}

	public boolean equals(SmartString smart) {
		return toString().equals(smart.toString());
	}

	public boolean equalsIgnoreCase(String str) {
		return toString().equalsIgnoreCase(str);
	}

	public boolean equalsIgnoreCase(SmartString smart) {
		return toString().equalsIgnoreCase(smart.toString());
	}

	@Override
	public void finalize(){
		try {
			if (_raf != null){
				_raf.close();
				_raf = null;
			}
		}catch(Throwable e) {
			Logger.ERROR("Error in finalize file "+_tempFilePath,e);
		}
	}

	/**
	 * get byte array from the string with fixed byte array size.
	 */
	public synchronized byte[] getNextBuffer() throws Exception {
		byte[] b = null;

		try{
			if (_isFileMode){
				try{
					  if (_iBufferToRead != c_NO_MORE_DATA){
						  // Reads at most c_TEMP_LENTH bytes into _b, which start() sized to
						  // exactly c_TEMP_LENTH; a full read leaves b null so the finally block
						  // hands out _b itself.
						  int length = _raf.read(_b,0,c_TEMP_LENTH);
						  // At end of file, the in-memory tail (_tempStr) is returned as the last
						  // buffer and iteration is marked finished.
						  if (length == c_NO_MORE_DATA){
							  b = new byte[_tempStr.length()];
							  b = _tempStr.toString().getBytes();
							  _b = null;
							  _iBufferToRead = c_NO_MORE_DATA;
						  }
						  else{
							// A short read is copied into an exact-size array so the caller never
							// sees stale bytes from an earlier, longer read.
							if (length <c_TEMP_LENTH){
								 b = new byte[length];
							 	 System.arraycopy(_b,0,b,0,length);
							}
						  }
					  }
				}catch(Throwable e){

				}
			}else{
				try{
					// Memory mode: buffer n covers characters n*c_TEMP_LENTH up to
					// (n+1)*c_TEMP_LENTH. With c_TEMP_LENTH = 1024 and _bigStr at 2500 chars,
					// buffers 0 and 1 come from _bigStr alone and buffer 2 starts at 2048.
					if ((_iBufferToRead+1)*c_TEMP_LENTH < _bigStr.length()){
						_b = _bigStr.substring(_iBufferToRead*c_TEMP_LENTH,(_iBufferToRead+1)*c_TEMP_LENTH).getBytes();
					}
					else if (_iBufferToRead*c_TEMP_LENTH < _bigStr.length()){
						String answer = _bigStr.substring(_iBufferToRead*c_TEMP_LENTH);
						// The last partial slice of _bigStr is topped up from _tempStr to a full
						// buffer. If _tempStr has more left than that, _iBufferToRead stays live
						// so the next call can continue inside _tempStr.
						if (c_TEMP_LENTH-answer.length() < _tempStr.length()){
							answer = answer + _tempStr.substring(0,c_TEMP_LENTH-answer.length());
						    _b = answer.getBytes();
						    //Same number of buffer to read
						}
						else{
							answer = answer + _tempStr.toString();
							b = new byte[answer.length()];
							b = answer.getBytes();
							_b = null;
							_iBufferToRead = c_NO_MORE_DATA;
						}
					}
					else if (_tempStr!= null && _tempStr.length()>= 1 && _iBufferToRead*c_TEMP_LENTH <= _bigStr.length()+_tempStr.length()){
						// The offset into _tempStr is the chunk start minus the characters already
						// served from _bigStr.
						String answer = _tempStr.substring(_iBufferToRead*c_TEMP_LENTH-_bigStr.length());
						b = new byte[answer.length()];
						b = answer.getBytes();
						_b = null;
						_iBufferToRead = c_NO_MORE_DATA;
					}
					else{
						_b = null;
						_iBufferToRead = c_NO_MORE_DATA;
					}

				}catch(Throwable e){
					_b = null;
					String error = "Error while trying get buffer number "+_iBufferToRead+" from free memory. ";
					Logger.ERROR(error,e);
					throw new Exception(error);
				}
			}
		}finally{
			// Advancing the buffer counter here means every successful call, file or memory, moves
			// to the next chunk; when iteration has ended the reader file is closed instead.
			if (_iBufferToRead != c_NO_MORE_DATA){
				_iBufferToRead +=1;
				// Only branches that built a final buffer set b; otherwise the shared _b is
				// returned, so callers should not keep it across calls.
				if (b== null){
					b = _b;
				}
			}
			else{
				try{
					if (_raf != null){
						_raf.close();
					}
					_b = null;
				}catch(IOException ioe){
					Logger.ERROR("Fail close socket ",ioe);
				}
			}
		}
		return b;
	}

	/**
	 * This is a convenience method which helps parsing the web pages. It will get a smart string
	 * of the data following the starting node, up to and including the ending node.
	 * @param i_startingNode starting node
	 * @param i_endingNode ending node
	 * @return Smart string after the starting node up to the end of the ending node.
	 */
	public SmartString getSmartStringBlock(String i_startingNode,String i_endingNode)
	{
		int startingIndex = -1;
		int endingIndex = -1;

		try
		{
			startingIndex = indexOf(i_startingNode);
			if (startingIndex == -1) return null;

			endingIndex = indexOf(i_endingNode,startingIndex);
			if (endingIndex == -1) return null;

			return subSmartString(startingIndex+i_startingNode.length(),
								  endingIndex+i_endingNode.length());
		}
		catch (Throwable e)
		{
			Logger.ERROR("Error getting smart string block. Starting node = "+i_startingNode+
						  ", Ending node = "+i_endingNode,e);
			return null;
		}
	}

	public boolean hasNext(){
		if (_iBufferToRead == c_NO_MORE_DATA)
		{
			return false;
		}
		return true;
	}

	/**
	 * Returns the index within this string of the first occurrence of the specified substring.Interface implementation taken from Java String class.
	 */
	public int indexOf(String string){
		if (_isFileMode) {
			/*
			 * Save the file memory first
			 */
			String tempStr = _tempStr.toString();
			_tempStr = new StringBuffer();
			// The buffered tail is written to the file first, because the search reads only the
			// file.
			updateFile(tempStr);
			/*
			 * Do the indexOf method directly on the file
			 */
			RandomAccessFile raf = null;
			tempStr = new String();
			int counter = 0;
			try {
				// The first read takes c_TEMP_LENTH plus the pattern length, so its last
				// pattern-length bytes can be carried into the next round as an overlap.
				byte[] b = new byte[c_TEMP_LENTH+string.length()];
				raf = new RandomAccessFile(_tempFile,"r");
				int len = raf.read(b,c_START, c_TEMP_LENTH+string.length());
				if (len==c_NO_MORE_DATA) return -1;
				int indexOf = (new String(b,c_START,len)).indexOf(string);
				if (indexOf!=-1) {
					return indexOf;
				}
				// counter is the file offset of the start of tempStr for the next round: len minus
				// the overlap. With c_TEMP_LENTH = 1024 and a 5-char pattern, a 1029-byte first
				// read gives counter 1024.
				counter += len-string.length();
				// Keep the tail of the previous chunk so that a match spanning two chunks is found
				tempStr = new String(b,c_TEMP_LENTH,string.length());
				b = new byte[c_TEMP_LENTH];
				do {
					len = raf.read(b,c_START,c_TEMP_LENTH);
					if (len==c_NO_MORE_DATA) break;
					indexOf = (tempStr + new String(b,c_START,len)).indexOf(string);
					if (indexOf!=-1) {
						return counter+indexOf;
					}
					// counter is advanced by the whole chunk while the next tempStr is this
					// chunk's tail, so a later match index is measured from this chunk's start.
					counter += len;
					// Only a full chunk leaves a tail to carry; a short read means the end of the
					// file.
					if (len==c_TEMP_LENTH) {
						tempStr = new String(b,len-string.length(),string.length());
					}
					else {
						tempStr = new String();
					}
				} while (len!=c_NO_MORE_DATA);
			} catch (IOException ioe) {
				  Logger.ERROR("IOException : when trying findindex of "+string+" from "+_tempFile.getAbsolutePath(),ioe);
			} finally {
				try {
					if (raf!=null) raf.close();
				} catch (IOException ioe) {
					Logger.ERROR("IOException : when trying findindex of "+string+" from "+_tempFile.getAbsolutePath(),ioe);
					return -1;
				}
			}
			return -1;
		}
		else {
			return (_bigStr.toString() + _tempStr.toString()).indexOf(string);
		}
	}

	/**
	 * Returns the index within this string of the first occurrence of the specified substring.Interface implementation taken from Java String class.
	 */
	public int indexOf(String string, int fromIndex){
		if (_isFileMode) {
			/*
			 * Save the file memory first
			 */
			String tempStr = _tempStr.toString();
			_tempStr = new StringBuffer();
			// The buffered tail is written to the file first, because the search reads only the
			// file.
			updateFile(tempStr);
			/*
			 * Do the indexOf method directly on the file
			 */
			tempStr = new String();
			int counter = fromIndex;
			RandomAccessFile raf = null;
			try {
				byte[] b = new byte[c_TEMP_LENTH+string.length()];
				raf = new RandomAccessFile(_tempFile,"r");
				// The search begins at byte fromIndex; results are returned as absolute offsets by
				// starting counter at fromIndex.
				raf.seek(fromIndex);
				int len = raf.read(b, 0,c_TEMP_LENTH+string.length());
				if (len==c_NO_MORE_DATA) return -1;
				int indexOf = (new String(b, 0, len)).indexOf(string);
				if (indexOf!=-1) {
					return counter+indexOf;
				}
				counter += len-string.length();
				// Keep the tail of the previous chunk so that a match spanning two chunks is found
				tempStr = new String(b,c_TEMP_LENTH,string.length());
				b = new byte[c_TEMP_LENTH];
				do {
					len = raf.read(b, 0,c_TEMP_LENTH);
					if (len==c_NO_MORE_DATA) break;
					indexOf = (tempStr + new String(b, 0, len)).indexOf(string);
					if (indexOf!=-1) {
						return counter+indexOf;
					}
					counter += len;
					if (len==c_TEMP_LENTH) {
						tempStr = new String(b,len-string.length(),string.length());
					}
					else {
						tempStr = new String();
					}
				} while (len!=c_NO_MORE_DATA);
			} catch (IOException ioe) {
				  Logger.ERROR("IOException : when trying findindex of "+string+" from "+_tempFile.getAbsolutePath(),ioe);
			} finally {
				try {
					if (raf!=null) raf.close();
				} catch (IOException ioe) {
					Logger.ERROR("IOException : when trying findindex of "+string+" from "+_tempFile.getAbsolutePath(),ioe);
					return -1;
				}
			}
			return -1;
		}
		else {
			return (_bigStr.toString() + _tempStr.toString()).indexOf(string,fromIndex);
		}
	}

	/**
	 * Class initialization reads the parsing size and the maximum in-memory size of the string
	 * before being stored in a file from the system properties.
	 */
	public static void initialize(){
		String size = System.getProperty("siteParsingSize","20480");
		try{
			c_BIG_SIZE = Integer.parseInt(size);
			Logger.LOG("Set the value of the Parsing size to: "+c_BIG_SIZE);
		}catch (Throwable e) {
		    Logger.ERROR("Failed set the value of the Parsing size to: "+size);
		}
		size = System.getProperty("SmartStringSize","10240");
		try{
			c_LENTH = Integer.parseInt(size);
			// Values of 1024 or less are raised to 1024, so c_TEMP_LENTH is never below 102.
			if (c_LENTH <= 1024) c_LENTH = 1024;
		}catch (Throwable e){
			Logger.ERROR("Fail set the size of the SmartString to: "+size);
			c_LENTH = 10240;
		}
		// c_TEMP_LENTH is always derived as one tenth of c_LENTH, e.g. 10240 gives 1024.
		c_TEMP_LENTH = c_LENTH/10;
		Logger.LOG("Set the value of the SmartString to: "+c_LENTH);
	}

	public boolean isBig(){
		if (!_isFileMode){
			if (length()>c_BIG_SIZE){
				return true;
			}
			else{
				return false;
			}
		}
		else{
			if (length()>c_BIG_SIZE){
				return true;
			}
			else{
				return false;
			}
		}
	}

	/**
	 * Return the current length of this string both from the memory buffer and the file.
	 */
	public int length() {
		try {
			if (_isFileMode) {
				File file = _tempFile;
				// The file length is in bytes and the buffer length in characters; the two match
				// only for single-byte text.
				return (int)file.length() + _tempStr.length();
			}
			else {
				return _bigStr.length() + _tempStr.length();
			}
		}   catch (Throwable e) {
			Logger.ERROR("Exception : ",e);
		}
		return 0;
	}

	/**
	 * Sets the file name associated with the smart string and switches it to file mode.
	 */
	private void setFilePath(){
		// Only the first call creates the backing file, so later calls keep the same path and
		// mode.
		if (_tempFilePath==null) {
			_tempFilePath = _fileKey.getFullPathKey();
			_tempFile = new TempFile(_tempFilePath);
			_isFileMode = true;
		}
	}

	private void setString(String i_str){
		try{
			_isFileMode = false;
			if (_tempStr == null){
				_tempStr = new StringBuffer();
			}
			if (_bigStr == null){
				_bigStr = new StringBuffer();
			}
			// Refills memory; a chunk that would overflow _tempStr is moved into _bigStr together
			// with the buffer, keeping the order.
			if (_tempStr.length() + i_str.length()<= c_TEMP_LENTH) {
				_tempStr.append(i_str);
			} else{
				_bigStr.append(_tempStr+i_str);
				_tempStr = new StringBuffer();
			}
		}catch(Throwable e){
			Logger.ERROR("FATAL ERROR !!!! Error while update the free memory ",e);
		}
	}

	private void setString(SmartString i_sstr){
		FileInputStream fis = null;
		_isFileMode = false;

		/*
		 * Load the other string's file into memory
		 */
		final int MAX_BUFFER_SIZE = 16384;
		try {
			boolean moreData = true;
			fis = new FileInputStream(i_sstr._tempFile);
			int bufferSize = fis.available() > MAX_BUFFER_SIZE ? MAX_BUFFER_SIZE:fis.available();
			byte buffer[] = new byte[bufferSize];
			while (moreData) {
				int bytesRead = fis.read(buffer);
				if (bytesRead > 0) {
					if (fis.available()<MAX_BUFFER_SIZE) {
						setString(new String(buffer));
						buffer = new byte[fis.available()];
					}
					else {
						setString(new String(buffer));
					}
				}
				else {
					moreData = false;
				}
			}
		}
		catch(Throwable e){
			// If the file cannot be read, its data is lost.
			Logger.ERROR("Fatal Error!!! data didn't save because FileInputStream problems (file: "+_tempFilePath+" )",e);
		}
		finally {
			try {
				if (fis!= null) fis.close();
			}
			catch(Throwable e){
				Logger.ERROR("Error closing stream",e);
			}
		}
	}

	/**
	 * start() must be called before getNextBuffer(): in file mode it opens the reader and the read
	 * buffer; an empty memory string is marked finished at once.
	 */
	public void start() throws Exception {
		_iBufferToRead = c_START;
		if (_isFileMode){
			_raf = new RandomAccessFile(_tempFile,"r");
			_b = new byte[c_TEMP_LENTH];
		}
		else{
			if (_tempStr.length()==0 && _bigStr.length()==0)
			_iBufferToRead = c_NO_MORE_DATA;
		}
	}
	public boolean startsWith(String prefix) {
		RandomAccessFile raf = null;
		int length = prefix.length();
		try {
			if (_isFileMode) {
				byte[] b = new byte[length];
				raf = new RandomAccessFile(_tempFile,"r");
				raf.read(b);
				return prefix.equals(new String(b,c_START,length));
			}
			else {
				if (_bigStr.length() >= length) {
					String str = _bigStr.toString();
					return str.startsWith(prefix);
				}
				else if (_bigStr.length()+_tempStr.length() >= length) {
					return (_bigStr.toString() + _tempStr.toString()).startsWith(prefix);
				}
				else {
					return false;
				}
			}
		} catch (IOException ioe) {
			  Logger.ERROR("IOException : when trying compare SmartString with "+prefix,ioe);
		} finally {
			try {
				if (raf!=null) raf.close();
			} catch (IOException ioe) {
				Logger.ERROR("IOException : when trying compare SmartString with "+prefix,ioe);
				return false;
			}
		}
		return false;
	}

	/**
	 * A substring method similar to Java String class. Return always a smart string
	 */
	public SmartString subSmartString(int startIndex) throws IndexOutOfBoundsException{
		if(startIndex <0){
			throw new IndexOutOfBoundsException("Can't find required substring in file "+_tempFile.getAbsolutePath()+" wrong parameters : startIndex="+startIndex);
		}
		if (_isFileMode) {
			/*
			 * Save the file memory first
			 */
			String tempStr = _tempStr.toString();
			_tempStr = new StringBuffer();
			RandomAccessFile raf = null;
			updateFile(tempStr);

			try {
				raf = new RandomAccessFile(_tempFile,"r");
				int endIndex = (int)raf.length();
				raf.seek(startIndex);
				int numBytes = c_TEMP_LENTH;
				byte[] b = new byte[numBytes];
				SmartString ss = new SmartString();
				int len;
				do {
					// Copies the range in chunks of c_TEMP_LENTH; the last chunk is trimmed to the
					// bytes remaining before endIndex.
					if (startIndex+c_TEMP_LENTH <= endIndex) {
						numBytes = c_TEMP_LENTH;
					}
					else {
						numBytes=endIndex-startIndex;
						b = new byte[numBytes];
					}
					// Reaching endIndex exactly returns the copy; leaving the loop any other way
					// means the file ended too early.
					if (numBytes==0) return ss;
					len = raf.read(b,0, numBytes);
					startIndex += numBytes;
					if (len!=c_NO_MORE_DATA) ss.append(b);
				} while (len >= numBytes);
				throw new IndexOutOfBoundsException("Can't find required substring in file "+_tempFile.getAbsolutePath());
			} catch (IOException ioe) {
				  Logger.ERROR("IOException : when trying get subSmartString from "+_tempFile.getAbsolutePath(),ioe);
			} finally {
				try {
					if (raf!=null) raf.close();
				} catch (IOException ioe) {
					Logger.ERROR("IOException : when trying get subSmartString from "+_tempFile.getAbsolutePath(),ioe);
					return null;
				}
			}
			return null;
		}
		else {
			return new SmartString((_bigStr.toString() + _tempStr.toString()).substring(startIndex));
		}
	}

	/**
	 * A substring method similar to Java String class. Return always a smart string
	 */
	public SmartString subSmartString(int startIndex,int endIndex) throws IndexOutOfBoundsException {
		if ((startIndex > endIndex) || (startIndex<0)) {
			throw new IndexOutOfBoundsException("Can't find required substring in file "+_tempFile.getAbsolutePath()+" wrong parameters : startIndex="+startIndex+" endIndex="+endIndex);
		}
		if (_isFileMode) {
			/*
			 * Save the file memory first
			 */
			String tempStr = _tempStr.toString();
			_tempStr = new StringBuffer();
			RandomAccessFile raf = null;
			updateFile(tempStr);

			try {
				raf = new RandomAccessFile(_tempFile,"r");
				raf.seek(startIndex);
				int numBytes = c_TEMP_LENTH;
				byte[] b = new byte[numBytes];
				SmartString ss = new SmartString();
				int len;
				do {
					if (startIndex+c_TEMP_LENTH <= endIndex) {
						numBytes = c_TEMP_LENTH;
					}
					else {
						numBytes=endIndex-startIndex;
						b = new byte[numBytes];
					}
					if (numBytes==0) return ss;
					len = raf.read(b,0, numBytes);
					startIndex += numBytes;
					if (len!=c_NO_MORE_DATA) ss.append(b);
				} while (len >= numBytes);
				throw new IndexOutOfBoundsException("Can't find required substring in file "+_tempFile.getAbsolutePath());
			} catch (IOException ioe) {
				  Logger.ERROR("IOException : when trying get subSmartString from "+_tempFile.getAbsolutePath(),ioe);
			} finally {
				try {
					if (raf!=null) raf.close();
				} catch (IOException ioe) {
					Logger.ERROR("IOException : when trying get subSmartString from "+_tempFile.getAbsolutePath(),ioe);
					return null;
				}
			}
			return null;
		}
		else {
			return new SmartString((_bigStr.toString() + _tempStr.toString()).substring(startIndex,endIndex));
		}
	}

	/**
	 *  implementation of a substring function like inteface implementation taken from the Java String class. Returns a standard Java String
	*/
	public String substring(int startIndex) throws IndexOutOfBoundsException{
		if( startIndex <0){
			throw new IndexOutOfBoundsException("Can't find required substring in file "+_tempFile.getAbsolutePath()+" wrong parameters : startIndex="+startIndex+" is negative.");
		}
		if (_isFileMode) {
			/*
			 * Save the file memory first
			 */
			String tempStr = _tempStr.toString();
			_tempStr = new StringBuffer();
			updateFile(tempStr);
			RandomAccessFile raf = null;
			try {
				String answer = new String();
				byte[] b = new byte[c_TEMP_LENTH];
				raf = new RandomAccessFile(_tempFile,"r");
				raf.seek(startIndex);
			    int len;
				do {
					len = raf.read(b,0,c_TEMP_LENTH);
					if (len!=c_NO_MORE_DATA) answer += new String(b,0,len);
				} while (len != c_NO_MORE_DATA);
				// An empty result is treated as out of range, so asking for a start at the very
				// end of the file throws here, unlike String.substring.
				if (answer.length()>=1) return answer;
				throw new IndexOutOfBoundsException("Can't find required substring in file "+_tempFile.getAbsolutePath());
			} catch (IOException ioe) {
				  Logger.ERROR("IOException : when trying get substring from "+_tempFile.getAbsolutePath(),ioe);
			} finally {
				try {
					if (raf!=null) raf.close();
				} catch (IOException ioe) {
					Logger.ERROR("IOException : when trying get substring from "+_tempFile.getAbsolutePath(),ioe);
					return null;
				}
			}
			return null;
		}
		else {
			return (_bigStr.toString() + _tempStr.toString()).substring(startIndex);
		}
	}
	/**
	 *  implementation of a substring function like inteface implementation taken from the Java String class. Returns a standard Java String
	 */
	public String substring(int startIndex,int endIndex) throws IndexOutOfBoundsException {
		if ((startIndex > endIndex) || (startIndex<0)) {
			throw new IndexOutOfBoundsException("Can't find required substring in file "+_tempFile.getAbsolutePath()+" wrong parameters : startIndex="+startIndex+" endIndex="+endIndex);
		}
		if (_isFileMode) {
			/*
			 * Save the file memory first
			 */
			String tempStr = _tempStr.toString();
			_tempStr = new StringBuffer();
			updateFile(tempStr);
			RandomAccessFile raf = null;
			try {
				byte[] b = new byte[endIndex-startIndex];
				raf = new RandomAccessFile(_tempFile,"r");
				raf.seek(startIndex);
			    int len = raf.read(b,0,endIndex-startIndex);
				// A single read must supply the whole range; if it comes up short, an
				// out-of-bounds exception is thrown.
				if (startIndex+len >= endIndex) return new String(b,0,len);
				throw new IndexOutOfBoundsException("Can't find required substring in file "+_tempFile.getAbsolutePath());
			} catch (IOException ioe) {
				  Logger.ERROR("IOException : when trying get substring from "+_tempFile.getAbsolutePath(),ioe);
			} finally {
				try {
					if (raf!=null) raf.close();
				} catch (IOException ioe) {
					Logger.ERROR("IOException : when trying get substring from "+_tempFile.getAbsolutePath(),ioe);
					return null;
				}
			}
			return null;
		}
		else {
			return (_bigStr.toString() + _tempStr.toString()).substring(startIndex,endIndex);
		}
	}

	/**
	 * Converts to lower case.
	 */
	public String toLowerCase() {
		return toString().toLowerCase();
	}

	/**
	 * Convert data to string.
	 */
	@Override
	public synchronized String toString() {
		try {
			if (_isFileMode) {
				return HandleFiles.readToString(_tempFile) + _tempStr.toString();
			}
			return _bigStr.toString() + _tempStr.toString();
		}catch (Throwable e) {
			Logger.ERROR("Fail get file content of : "+_tempFile.getAbsolutePath(),e);
		}
		return null;
	}

	/**
	 * Convert data to string buffer.
	 */
	public synchronized StringBuffer toStringBuffer() {
		try {
			if (_isFileMode) {
				return new StringBuffer(HandleFiles.readToString(_tempFile)).append(_tempStr);
			}
		    return new StringBuffer(_bigStr.toString() + _tempStr.toString());
		}catch (Throwable e) {
			Logger.ERROR("Fail get file content of : "+_tempFile.getAbsolutePath(),e);
		}
		return null;
	}

	/**
	 * Trim the string - Not Implemented.
	 */
	public void trim() {
	}

	private void updateFile(String i_str){
		FileWriter fw = null;
		try{
			fw = new FileWriter(_tempFilePath,true);
			fw.write(i_str);

		}catch (Throwable e){
			Logger.ERROR("Fatal Error !! Fail update file "+_tempFilePath+". maybe the file is missing/readOnly or socket problem. ",e);
			// If the file write fails, the object leaves file mode: what the file already holds is
			// read back into memory once, and the text is kept after it.
			if (_isFileMode)
				setString(this);
			setString(i_str);
		}
		finally{
			try {
				if (fw!= null) fw.flush();
			}
			catch(IOException ioe){}
			try {
				if (fw!= null) fw.close();
			}
			catch(IOException ioe){}
		}
	}

	private void updateFile(SmartString i_sstr){
		FileWriter fw = null;
		FileInputStream fis = null;
		try{
			fw = new FileWriter(_tempFilePath,true);
		}
		catch(Throwable e){
			setString(i_sstr);
			Logger.ERROR("Exception while trying create FileWriter for file "+_tempFile.getAbsolutePath(),e);
			return;
		}
		/*
		 * Save the other smart string into the file
		 */
		final int MAX_BUFFER_SIZE = 16384;
		try {
			boolean moreData = true;
			fis = new FileInputStream(i_sstr._tempFile);
			int bufferSize = fis.available() > MAX_BUFFER_SIZE ? MAX_BUFFER_SIZE:fis.available();
			byte buffer[] = new byte[bufferSize];
			while (moreData) {
				int bytesRead = fis.read(buffer);
				if (bytesRead > 0) {
					// After a read, the buffer is resized to the bytes still available. The final
					// empty buffer makes read return 0, which ends the loop.
					if (fis.available()<MAX_BUFFER_SIZE) {
						fw.write(new String(buffer));
						buffer = new byte[fis.available()];
					}
					else {
						fw.write(new String(buffer));
					}
				}
				else {
					moreData = false;
					fw.flush();
				}
			}
		}

		catch(Throwable e){
			setString(i_sstr);
			Logger.ERROR("Error while copying data from file "+i_sstr._tempFilePath+" to file "+_tempFilePath,e);
		}
		finally {
			try {
				if (fw!= null)  fw.close();
				if (fis!=null)  fis.close();
			}
			catch(Throwable e){
				Logger.ERROR("Error closing stream",e);
			}
		}
	}

	private void updateString(String i_str){
		try{
			if (_tempStr.length() + i_str.length() <= c_TEMP_LENTH) {
				_tempStr.append(i_str);
			}
			else{
				// The switch to file mode happens once the total reaches c_LENTH. All in-memory
				// data goes into the file in one write, and _bigStr is set to null from then on.
				if (_bigStr.length()+_tempStr.length()+i_str.length() >= c_LENTH){
			 /*
			 * Dynamically change from memory to a file based string. We save one helpful information of the string for it - its file name.
			 */
					setFilePath();
					String bigStr =  _bigStr.toString();
					String tempStr = _tempStr.toString();
					_bigStr = null;
					_tempStr = new StringBuffer();
					updateFile(bigStr+tempStr+i_str);
				}else{
					_bigStr.append(_tempStr.toString()+i_str);
					_tempStr = new StringBuffer();
				}
			}
		}catch(Throwable e){
			Logger.ERROR("Error while update the free memory/file ",e);
		}
	}

	public synchronized void writeBytesToFile(File i_file) {
		FileOutputStream fw = null;
		FileInputStream fis = null;

		try {
			final int MAX_BUFFER_SIZE = 16384;

			if (!i_file.getParentFile().isDirectory()) i_file.getParentFile().mkdirs();
			fw = new FileOutputStream(i_file);

			if (_isFileMode) {
				/*
				 * Copy the file content first, then the in-memory tail
				 */
				try {
					boolean moreData = true;
					fis = new FileInputStream(_tempFile);
					int bufferSize = fis.available() > MAX_BUFFER_SIZE ? MAX_BUFFER_SIZE:fis.available();
					byte buffer[] = new byte[bufferSize];
					while (moreData) {
						int bytesRead = fis.read(buffer);
						if (bytesRead > 0) {
							if (fis.available()<MAX_BUFFER_SIZE) {
								// This copy writes only bytesRead bytes; the other copy loops
								// write the whole buffer.
								fw.write(buffer,0,bytesRead);
								buffer = new byte[fis.available()];
							}
							else {
								fw.write(buffer);
							}
						}
						else {
							moreData = false;
							fw.write(_tempStr.toString().getBytes());
							fw.flush();
						}
					}
				}
				catch(Throwable e){
					Logger.ERROR("Error while copying data from file "+_tempFilePath+" to file "+i_file.toString(),e);
				}
			}
			else {
				fw.write(_bigStr.toString().getBytes());
				fw.write(_tempStr.toString().getBytes());
			}
			fw.flush();
		}

		catch(Throwable e){
		}
		finally {
			try {
				if (fw!= null) fw.close();
				if (fis!=null) fis.close();
			}
			catch(Throwable e){
				Logger.ERROR("Error closing stream",e);
			}
		}
	}

	public synchronized void writeToFile(File i_file) {
		FileWriter fw = null;
		FileInputStream fis = null;

		try {
			final int MAX_BUFFER_SIZE = 16384;

			if (!i_file.getParentFile().isDirectory()) i_file.getParentFile().mkdirs();
			fw = new FileWriter(i_file);

			if (_isFileMode) {
				/*
				 * Copy the file content first, then the in-memory tail
				 */
				try {

					boolean moreData = true;
					fis = new FileInputStream(_tempFile);

					int bufferSize = fis.available() > MAX_BUFFER_SIZE ? MAX_BUFFER_SIZE:fis.available();

					byte buffer[] = new byte[bufferSize];
					while (moreData) {

						int bytesRead = fis.read(buffer);
						if (bytesRead > 0) {
							if (fis.available()<MAX_BUFFER_SIZE) {
								fw.write(new String(buffer));
								buffer = new byte[fis.available()];
							}
							else {
								fw.write(new String(buffer));
							}
						}
						else {
							moreData = false;
							fw.write(_tempStr.toString());
							fw.flush();
						}
					}
				}
				catch(Throwable e){
					Logger.ERROR("Error while copying data from file "+_tempFilePath+" to file "+i_file.toString(),e);
				}
			}
			else {
				fw.write(_bigStr.toString());
				fw.write(_tempStr.toString());
			}
			fw.flush();

		}

		catch(Throwable e){
			Logger.ERROR(e.getMessage(),e);
		}
		finally {
			try {
				if (fw!= null) fw.close();
				if (fis!=null) fis.close();
			}
			catch(Throwable e){
				Logger.ERROR("Error closing stream",e);
			}
		}
	}

	public synchronized void writeToFile(String i_filePath){
		File file = new File(i_filePath);
		writeToFile(file);
	}

	public synchronized void writeToIndexZipFile(File i_file) {
		FileInputStream fis = null;
		ZipOutputStream zos = null;
		try {
			final int MAX_BUFFER_SIZE = 16384;

			if (!i_file.getParentFile().isDirectory()) i_file.getParentFile().mkdirs();
			zos = new ZipOutputStream(new FileOutputStream(i_file));
			// The single zip entry is named after the target file itself.
			zos.putNextEntry(new ZipEntry(i_file.getName()));

			if (_isFileMode) {
				/*
				 * Copy the file content first, then the in-memory tail
				 */
				try {
					boolean moreData = true;
					fis = new FileInputStream(_tempFile);
					int bufferSize = fis.available() > MAX_BUFFER_SIZE ? MAX_BUFFER_SIZE:fis.available();
					byte buffer[] = new byte[bufferSize];
					while (moreData) {
						int bytesRead = fis.read(buffer);
						if (bytesRead > 0) {
							if (fis.available()<MAX_BUFFER_SIZE) {
								zos.write(buffer);
								buffer = new byte[fis.available()];
							}
							else {
								zos.write(buffer);
							}
						}
						else {
							moreData = false;
							zos.write(_tempStr.toString().getBytes());
							zos.closeEntry();
							zos.flush();
							// The zip stream and input file are closed here on the normal path;
							// the finally block closes them again.
							zos.close();
							fis.close();
						}
					}
				}
				catch(Throwable e){
					Logger.ERROR("Error while copying data from file "+_tempFilePath+" to file "+i_file.toString(),e);
				}
			}
			else {
				zos.write(_bigStr.toString().getBytes());
				zos.write(_tempStr.toString().getBytes());
			}
			zos.flush();
		}
		catch(Throwable e){
		}
		finally {
			try{
				if (zos!=null) zos.close();
				if (fis!=null) fis.close();
			}
			catch(Throwable e){
				Logger.ERROR("Error closing stream",e);
			}
		}
	}

	public synchronized void writeToIndexZipFile(String i_filePath){
		File file = new File(i_filePath);
		writeToIndexZipFile(file);
	}

	public synchronized void writeToZipFile(File i_file) {
		DeflaterOutputStream dos = null;
		FileInputStream fis = null;

		try {
			final int MAX_BUFFER_SIZE = 16384;

			if (!i_file.getParentFile().isDirectory()) i_file.getParentFile().mkdirs();
			dos = new DeflaterOutputStream(new FileOutputStream(i_file));

			if (_isFileMode) {
				/*
				 * Copy the file content first, then the in-memory tail
				 */
				try {
					boolean moreData = true;
					fis = new FileInputStream(_tempFile);

					int bufferSize = fis.available() > MAX_BUFFER_SIZE ? MAX_BUFFER_SIZE:fis.available();
					byte buffer[] = new byte[bufferSize];
					while (moreData) {
						int bytesRead = fis.read(buffer);

						if (bytesRead > 0) {
							if (fis.available()<MAX_BUFFER_SIZE) {
								dos.write(buffer);
								buffer = new byte[fis.available()];
							}
							else {
								dos.write(buffer);
							}
						}
						else {
							moreData = false;
							dos.write(_tempStr.toString().getBytes());
							dos.flush();
							dos.close();
							fis.close();
						}
					}
				}
				catch(Throwable e){
					Logger.ERROR("Error while copying data from file "+_tempFilePath+" to file "+i_file.toString(),e);
				}
			}
			else {
				dos.write(_bigStr.toString().getBytes());
				dos.write(_tempStr.toString().getBytes());
			}

			dos.flush();
		}
		catch(Throwable e){
		}
		finally {
			try{
				if (dos!=null) dos.close();
				if (fis!=null) fis.close();
			}
			catch(Throwable e){
				Logger.ERROR("Error closing stream",e);
			}
		}
	}

	public synchronized void writeToZipFile(String i_filePath){
		File file = new File(i_filePath);
		writeToZipFile(file);
	}
}
