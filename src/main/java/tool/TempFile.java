package tool;

import java.io.File;

import logger.Logger;

/**
 *
 * This class is the same as File except that at destroy time it tries to delete it self.
 *
 */
public class TempFile extends File
{
	/**
	 * Deletes the file on finalize unless the TempFile.debug property is "true" or deletion was
	 * turned off.
	 */
	private static final long serialVersionUID = -2319562120685425459L;
	private static boolean _debug = new Boolean(  System.getProperty("TempFile.debug", "false")  ).booleanValue();
	private boolean _deleteOnFinalyze = true;

	public TempFile(String pathname)
	{
		super(pathname);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	protected void finalize() throws Throwable
	{
		if (exists() && !_debug)
		{
			if (_deleteOnFinalyze && !delete())
				Logger.ERROR("error while  deleteing file " + getAbsolutePath());
		}
		super.finalize();
	}

	/* (non-Javadoc)
	 * @see java.io.File#renameTo(java.io.File)
	 */
	public boolean renameTo(File dest)
	{
		// After a rename this path no longer names the moved file, so deletion is turned off to
		// keep the destination.
		_deleteOnFinalyze = false;
		return super.renameTo(dest);
	}

	/**
	 * Set to true to delete file when instance is disposed, to false to leave it alone...
	 *
	 * @param d
	 */
	public void deleteOnExit(boolean d)
	{
		// Only sets the finalize flag; unlike File.deleteOnExit(), nothing is registered for JVM
		// exit.
		_deleteOnFinalyze = d;
	}
}
