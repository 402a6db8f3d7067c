/*
 * Saves a file into the folder named by GameCanvas.filePrefix, either from bytes already in memory
 * or by downloading a URL on its own thread. run drives a CachingHttpLoader that is given this
 * object, follows redirects, and fails the transfer unless the last status is 200 or 206.
 * writeChunk creates the target file on first use and writes only while state is 3, which means
 * downloading; 2 means failed. setState asks the canvas to refresh, and fail and closeStreams
 * release the file. resume reopens a partly written file and continues from its size.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileTransfer implements Runnable{
	/**
	 * Set to -1 by startDownload and read as the divisor in getProgress.
	 */
	int totalSize;
	protected int transferred;
	protected int state;
	private String sourceUrl;
	protected String fileName;
	private String folderPath;
	protected String suggestedName;
	private OutputStream output;
	private FileConnection targetFile;
	protected boolean running;
	private boolean keepName;

	protected final String stateLabel(){
		// The label is the string whose id is 177 plus state.
		return GameCanvas.loadString(177 + state);
	}

	/**
	 * Reads a whole file into an array sized from fileSize. Returns null when the file is absent
	 * or any error occurs.
	 */
	public static byte[] readFile(String path){
		FileConnection fc = null;
		InputStream input = null;
		try{
			if((fc = (FileConnection)Connector.open(path)).exists()){
				input = fc.openInputStream();
				byte buffer[] = new byte[(int)fc.fileSize()];
				// A read may return fewer bytes than asked, so it is repeated until the buffer is full.
				for(int n = 0, r; n < buffer.length && (r = input.read(buffer, n, buffer.length - n)) != -1; n += r);
				return buffer;
			}
		}catch(Throwable e){
		}finally{
			try{
				if(input != null) input.close();
				if(fc != null) fc.close();
			}catch(Throwable e){}
		}
		return null;
	}

	protected FileTransfer(String url, byte[] data, boolean keepName){
		sourceUrl = url;
		folderPath = GameCanvas.filePrefix;
		// State 3 is set before the write because writeChunk only writes while downloading.
		// keepName is set before resolveFileName so the numbered-name search is skipped.
		state = 3;
		this.keepName = keepName;
		resolveFileName(url);
		writeChunk(data, data.length, false, 0);
		closeStreams();
	}

	protected FileTransfer(String url, String suggestedName){
		// Set before resolveFileName so it takes priority over the URL's name.
		this.suggestedName = suggestedName;
		sourceUrl = url;
		folderPath = GameCanvas.filePrefix;
		resolveFileName(url);
		startDownload();
	}

	public final boolean rename(String newName){
		boolean ok = true;
		FileConnection connection = null;
		try{
			// Only the last segment of newName is used. On IOException the names stay unchanged
			// and false is returned.
			String name = newName.substring(newName.lastIndexOf('/') + 1);
			(connection = (FileConnection)Connector.open(new StringBuffer(String.valueOf(folderPath)).append(fileName).toString(), Connector.READ_WRITE)).rename(name);
			connection.close();
			fileName = name;
			suggestedName = name;
		}catch(IOException e){
			ok = false;
			try{
				if(connection != null) connection.close();
			}catch(IOException ce){}
		}
		return ok;
	}

	protected static String fileNameFromUrl(String url){
		String name = null;
		int slashIndex;
		if((slashIndex = url.lastIndexOf('/')) != -1){
			name = url.substring(slashIndex + 1);
			int queryIndex;
			if((queryIndex = name.indexOf('?')) != -1) name = name.substring(0, queryIndex);
		}
		if(name == null || name.trim().length() == 0) name = "NewFile";
		return name;
	}

	private void resolveFileName(String url){
		if(suggestedName != null && suggestedName.trim().length() > 0) fileName = suggestedName;
		else fileName = fileNameFromUrl(url);
		fileName = makeUniqueName();
	}

	final void setState(int newState){
		state = newState;
		TSunami.gameCanvas.refreshView();
	}

	public final void startDownload(){
		// Starts over from zero: any file under the current name is deleted, so the new download
		// writes a fresh file.
		deleteExisting();
		totalSize = -1;
		transferred = 0;
		closeStreams();
		setState(3);
		new Thread(this).start();
	}

	public final void resume(){
		// Set first so a name re-resolved after a redirect is kept rather than renumbered. If
		// reopening fails, closeStreams clears it and the download restarts from byte 0.
		running = true;
		try{
			targetFile = (FileConnection)Connector.open(new StringBuffer(String.valueOf(folderPath)).append(fileName).toString());
			transferred = (int)targetFile.fileSize();
			output = targetFile.openOutputStream(transferred);
			suggestedName = fileName;
		}catch(Throwable e){
			closeStreams();
			totalSize = -1;
			transferred = 0;
		}
		setState(3);
		new Thread(this).start();
	}

	public final int getProgress(){
		// For example 512 of 2048 bytes gives 25. totalSize must be non-zero, and the unknown
		// value -1 gives zero or less.
		return (transferred * 100) / totalSize;
	}

	// appends "(n)" before the extension until no file with that name exists
	private String makeUniqueName(){
		// With a.txt and a(1).txt present the loop returns a(2).txt. A keepName or resumed
		// transfer keeps the name as is. An error ends the search at the last candidate.
		fileName = baseName(fileName);
		if(keepName || running) return fileName;
		int duplicateIndex = 1;
		String resolvedName = fileName;
		FileConnection fc = null;
		try{
			while((fc = (FileConnection)Connector.open(new StringBuffer(String.valueOf(folderPath)).append(resolvedName).toString(), Connector.READ)).exists()){
				fc.close();
				int dotIndex;
				if((dotIndex = fileName.lastIndexOf('.')) == -1) resolvedName = new StringBuffer(String.valueOf(fileName)).append("(").append(duplicateIndex).append(")").toString();
				else resolvedName = new StringBuffer(String.valueOf(fileName.substring(0, dotIndex))).append("(").append(duplicateIndex).append(")").append(fileName.substring(dotIndex)).toString();
				duplicateIndex++;
			}
		}catch(Throwable e){
		}finally{
			try{
				if(fc != null) fc.close();
			}catch(Throwable e){}
		}
		return resolvedName;
	}

	// keeps only the last path segment so the file stays inside folderPath
	private static String baseName(String name){
		if(name == null) return "NewFile";
		// Both '/' and '\' count as separators, so "dir\x.mp3" becomes "x.mp3". Empty, "." and
		// ".." fall back to "NewFile".
		int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		name = name.substring(sep + 1);
		if(name.trim().length() == 0 || name.equals(".") || name.equals("..")) name = "NewFile";
		return name;
	}

	protected final boolean writeChunk(byte data[], int len, boolean absolute, int offset){
		try{
			// After leaving state 3 nothing is written. The first call opens and, if needed,
			// creates the target. Absolute mode records offset as the byte count instead of adding
			// len. Any exception fails the whole transfer.
			if(!isDownloading()){
				return false;
			}else{
				if(targetFile == null){
					fileName = makeUniqueName();
					targetFile = (FileConnection)Connector.open(new StringBuffer(String.valueOf(folderPath)).append(fileName).toString(), Connector.READ_WRITE);
					if(!targetFile.exists()) targetFile.create();
					output = targetFile.openDataOutputStream();
				}
				output.write(data, 0, len);
				if(absolute) transferred = offset;
				else transferred += len;
				return true;
			}
		}catch(Throwable e){
			fail();
			return false;
		}
	}

	public final void fail(){
		setState(2);
		closeStreams();
	}

	public final boolean isDownloading(){
		if(state == 3) return true;
		else return false;
	}

	public final int getState(){
		return state;
	}

	final void deleteExisting(){
		FileConnection fc = null;
		try{
			if((fc = (FileConnection)Connector.open(new StringBuffer(String.valueOf(folderPath)).append(fileName).toString())).exists()){
				fc.delete();
				return;
			}
		}catch(Throwable e){
		}finally{
			try{
				if(fc != null) fc.close();
			}catch(Throwable e){}
		}
	}

	public final void run(){
		String request = sourceUrl;
		CachingHttpLoader loader;
		String status = (loader = new CachingHttpLoader(null, request, this)).getStatus();
		// follow up to 20 redirects
		for(int i = 0; status != null && (status.startsWith("301") || status.startsWith("302")) && i < 20; i++){
			String next = null;
			try{
				next = TextUtil.resolveUrl(request, loader.url);
			}catch(Throwable e){
				break;
			}
			// Each hop derives the file name again from the new URL. The previous URL goes to the
			// next loader along with the new one.
			resolveFileName(next);
			status = (loader = new CachingHttpLoader(request, next, this)).getStatus();
			request = next;
		}
		// Any other final status fails, including none, a redirect still pending after 20 hops
		// and one whose target cannot be resolved.
		if(!"200".equals(loader.getStatus()) && !"206".equals(loader.getStatus())) fail();
	}

	public final void closeStreams(){
		// Clears running and releases the connection and stream. Close errors are ignored.
		running = false;
		try{
			if(targetFile != null){
				targetFile.close();
				targetFile = null;
			}
			if(output != null){
				output.close();
				output = null;
			}
		}catch(Throwable e){}
	}
}
