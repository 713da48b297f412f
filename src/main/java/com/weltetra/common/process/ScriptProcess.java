/*
 * Starts the command and its arguments from params with Runtime.exec, and leaves scriptProc unset
 * when params is null.
 */
package com.weltetra.common.process;

import java.io.IOException;

class ScriptProcess extends ProcessRunner {

public ScriptProcess(String[] params) {
	super(params);
}
	protected void createProcess() throws IOException {
		Runtime r = Runtime.getRuntime();	
		if (params != null) {
			scriptProc = r.exec(params);
		}	
	}
	
}
