import java.util.Vector;

/**
 * Indexes are positions in one static Vector. Removing a window shifts every later index down by
 * one.
 */
public final class WindowManager {

    /** Vector of FileTransfer windows currently in use by the browser */
    protected static Vector windows = new Vector(10);

    protected static void addWindow(FileTransfer ft) {
        windows.addElement(ft);
    }
    
    protected static void pauseWindow(int index) {
        FileTransfer ft = getWindow(index);
        ft.setState(1);
        ft.closeStreams();
    }
    
    protected static void resumeWindow(int index) {
        FileTransfer ft = getWindow(index);
        ft.resume();
    }
    
    protected static void setTitle(int index, String title) {
        FileTransfer ft = getWindow(index);
        ft.rename(title);
    }
    
    protected static String getTitle(int index) {
        FileTransfer ft = getWindow(index);
        return ft.fileName;
    }
    
    protected static void restartWindow(int index) {
        FileTransfer ft = getWindow(index);
        ft.startDownload();
    }
    
    protected static void removeWindow(int index, boolean delete) {
        FileTransfer ft = getWindow(index);
        // The transfer is stopped as on pause, and its streams closed, before the optional delete
        // and before the entry leaves the Vector.
        ft.setState(1);
        ft.closeStreams();
        if (delete)
            ft.deleteExisting();
        windows.removeElementAt(index);
    }
    
    protected static void removeAllWindows(boolean delete) {
        int len = windows.size();
        // The size is read once and index 0 is removed each time, because each removal shifts the
        // rest down.
        for (int i = 0; i < len; i++) {
            removeWindow(0, delete);
        }
    }
    
    protected static FileTransfer getWindow(int index) {
        // An index outside 0..size-1 throws ArrayIndexOutOfBoundsException.
        return (FileTransfer) windows.elementAt(index);
    }
}
