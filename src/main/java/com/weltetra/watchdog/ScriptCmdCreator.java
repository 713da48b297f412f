package com.weltetra.watchdog;

/**
 * Builds the command line used to run a script or executable file
 */
public class ScriptCmdCreator {

	private String fileToExecute;

	private String fileLocation;

	private String[] params;

	/**
	 * Initiate the creator
	 * 
	 * @param fileLocation
	 *            the location of the file that needs to be executed
	 * @param fileToExecute
	 *            the name of the file that needs to be executed
	 * @param params
	 *            additional parameters (user might send or null)
	 */
	ScriptCmdCreator(String fileLocation, String fileToExecute, String[] params) {
		this.fileLocation = fileLocation;
		this.fileToExecute = fileToExecute;
		// A null array becomes empty so the length arithmetic in determine works without null
		// checks.
		this.params = (params == null ? new String[0] : params);
	}

	/**
	 * Determine the path to the script and its execution type (perl, sh,
	 * exe,...)
	 * 
	 * @return the command to be run
	 * @throws Exception
	 */
	String[] determine() throws Exception {
		String[] p = null;
		int len = params.length;
		if (fileToExecute == null) {
			throw new Exception();
		}
		// in case the destributed file is an execuatbe file
		if (fileToExecute.endsWith(".exe") || fileToExecute.endsWith(".bat")) {
			p = new String[1 + len];
			p[0] = fileLocation + fileToExecute;
		} else if (fileToExecute.endsWith(".pl")) {
			// Perl scripts need two leading slots: the interpreter from perlPath, then the script
			// path.
			p = new String[2 + len];
			p[0] = System.getProperty(IConstant.PROPERTY_PERL_PATH);
			p[1] = fileLocation + fileToExecute;
		} else {
			int idx = fileToExecute.lastIndexOf(".");
			// if the file has no extention
			if (idx == -1) {
				// in case os is Unix
				if (WatchDog.isUnix) {
					p = new String[2 + len];
					p[0] = "sh";
					p[1] = fileLocation + fileToExecute;
				} else {
					p = new String[1 + len];
					p[0] = fileLocation + fileToExecute;
				}
			} else {
				// Any other extension is used as the interpreter name, e.g. "run.py" gives {"py",
				// "<dir>run.py"}.
				p = new String[2 + len];
				p[0] = fileToExecute.substring(idx + 1);
				p[1] = fileLocation + fileToExecute;
			}
		}
		return createParams(p);
	}

	private String[] createParams(String[] p) {
		if (params != null) {
			// Parameters fill the tail slots reserved in determine, e.g. length 3 with one
			// parameter starts at index 2.
			int startIdx = p.length - params.length;
			for (int i = 0; i < params.length; i++) {
				p[startIdx + i] = params[i];
			}
		} else {
			return p;
		}
		return p;
	}
}
