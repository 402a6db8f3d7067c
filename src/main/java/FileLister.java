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
				Vector<TypedValue> x = new Vector<TypedValue>(0);
				// The current path always comes first, typed as a directory.
				x.addElement(new TypedValue(currentPath, (byte) 1));

				Enumeration en;
				if (connection == null) {
					// no directory open, list the roots
					en = FileSystemRegistry.listRoots();
				} else {
					// Lists every entry, hidden ones included.
					en = connection.list("*", true);
				}

				// files are collected apart and appended after the directories
				Vector<TypedValue> y = new Vector<TypedValue>();

				for (; en.hasMoreElements();) {
					String fel = (String) en.nextElement();
					String path = fel;
					// A trailing '/' marks a directory. An empty name throws here, and the whole
					// call then returns null.
					if (fel.charAt(fel.length() - 1) == '/') {
						x.addElement(new TypedValue(path, (byte) 1));
					} else {
						y.addElement(new TypedValue(path, (byte) 2));
					}
				}
				for (Enumeration e = y.elements(); e
						.hasMoreElements();) {
					x.addElement((TypedValue) e.nextElement());
				}
				TypedValue[] rar = new TypedValue[x.size()];
				x.copyInto(rar);
				return rar;
			}
		} catch (Throwable e) {
			// Catching Throwable turns errors from the registry or the file API into null, never a
			// partial list.
			return null;
		}
	}
}
