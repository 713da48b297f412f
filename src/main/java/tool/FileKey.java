/*
 * Builds unique key strings from a prefix and a per-instance counter. Both getters are
 * synchronized and advance the same counter, e.g. prefix A gives A_0, then A_1.
 */
package tool;

import java.io.File;

public class FileKey {
	private int _randomNumber = 0;
	private String _prefix = null;
	private String _path = null;
	
	public FileKey() {
		super();
	}
	public FileKey(String i_class, String i_path) {
		_prefix = i_class;
		_path = i_path;
	}
	
	public synchronized String getFullPathKey() {
		return _path+File.separatorChar+_prefix+"_"+(_randomNumber++);
	}
	public synchronized String getKey() {
		return _prefix+"_"+(_randomNumber++);
	}
}
