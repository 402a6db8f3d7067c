import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/** Lists local file system entries. */
public final class FileLister {

	FileConnection connection;
	
	String currentPath;
	
	{
		// Only the first entry of a listing depends on this path.
		currentPath = "";
	}

	/**
	 * Lists the current directory, or the file system roots when no directory
	 * is open: the current path first, then directories, then files.
	 * Returns <code>null</code> on any error.
	 */
	public final TypedValue[] listEntries(boolean tree) {
		try {
			{
				Vector<TypedValue> entries = new Vector<TypedValue>(0);
				// The current path always comes first, typed as a directory.
				entries.addElement(new TypedValue(currentPath, (byte) 1));

				Enumeration en;
				if (connection == null) {
					// no directory open, list the roots
					en = FileSystemRegistry.listRoots();
				} else {
					// Lists every entry, hidden ones included.
					en = connection.list("*", true);
				}

				// files are collected apart and appended after the directories
				Vector<TypedValue> files = new Vector<TypedValue>();

				for (; en.hasMoreElements();) {
					String name = (String) en.nextElement();
					// A trailing '/' marks a directory. An empty name throws here, and the whole
					// call then returns null.
					if (name.charAt(name.length() - 1) == '/') {
						entries.addElement(new TypedValue(name, (byte) 1));
					} else {
						files.addElement(new TypedValue(name, (byte) 2));
					}
				}
				for (Enumeration e = files.elements(); e
						.hasMoreElements();) {
					entries.addElement((TypedValue) e.nextElement());
				}
				TypedValue[] result = new TypedValue[entries.size()];
				entries.copyInto(result);
				return result;
			}
		} catch (Throwable e) {
			// Catching Throwable turns errors from the registry or the file API into null, never a
			// partial list.
			return null;
		}
	}
}
