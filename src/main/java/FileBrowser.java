/*
 * Shows a modal list of device folders and files, or of entries given through setEntries, with two
 * soft keys below it. For modes up to 10 a FileLister holds the open FileConnection and the
 * current path. changeDirectory swaps that connection and reloads the entries, and paintBody draws
 * the slice that starts at topIndex. Key presses and pointer taps all end in handleKey. It moves
 * the selection, enters folders, and on confirm writes a file URL into the current form item's
 * hidden field or opens it. Above mode 10 it hands the chosen entry's amount to the bookmark code.
 * visibleCount is set only by paintBody, so scrolling uses the count from the last paint.
 */
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class FileBrowser extends ListMenu{
	private int itemHeight;
	/**
	 * Set when entry 0's label is wider than the text column, so paintBody right-aligns it.
	 */
	private boolean labelTooWide;
	private TypedValue[] entries;
	private FileLister lister;
	private int selectedIndex;
	private int visibleCount;
	private int topIndex;
	private int rowHeight;
	/**
	 * True when FIRE acts on the list entry, false when it acts on the selected soft key.
	 */
	private boolean keyboardMode;
	boolean pickMode;
	/**
	 * Modes up to 10 browse the file system: mode 0 writes the chosen URL into a form field and
	 * other modes open it. Modes 11 and 12 work on preset entries and move a bookmark.
	 */
	protected int mode;
	/**
	 * Time of the last FIRE on a file, used for the 600 ms double press.
	 */
	private long lastClickTime;

	protected FileBrowser(String title, GameCanvas canvas, boolean pick, int mode){
		super(title, 0, 0);
		selectedIndex = 0;
		keyboardMode = true;
		pickMode = pick;
		display = canvas;
		this.mode = mode;
		computeBounds();
		items = new Vector();
		items.addElement(new SoftKey(display, GameCanvas.loadString(17)));
		items.addElement(new SoftKey(display, GameCanvas.loadString(18)));
		itemHeight = GameCanvas.normalFont.getHeight();
		// Row pitch is the larger of the font height and the file icon height.
		if(GameCanvas.fileIcon.getHeight() > itemHeight) itemHeight = GameCanvas.fileIcon.getHeight();
		rowHeight = itemHeight;
		if(this.mode <= 10){
			lister = new FileLister();
			changeDirectory("", false);
		}
	}

	/**
	 * Centres a box 20 pixels smaller than the view in each dimension, which leaves 10 pixels on
	 * every side.
	 */
	protected final void computeBounds(){
		keyboardMode = true;
		width = display.getViewWidth() - 20;
		height = display.getViewHeight() - 20;
		x = (display.getViewWidth() - width) / 2;
		y = (display.getViewHeight() - height) / 2;
	}

	private void changeDirectory(String path, boolean keepSelection){
		try{
			if(lister.connection == null){
				if(!path.equals("..")){
					StringBuffer sb;
					(sb = new StringBuffer("file:///")).append(path);
					lister.connection = (FileConnection)Connector.open(sb.toString(), Connector.READ);
					lister.currentPath = new StringBuffer(String.valueOf(lister.connection.getPath())).append(lister.connection.getName()).toString();
				}
			}else if(!path.equals("..") || !lister.connection.getName().equals("")){
				// The folder is opened anew (the emulator's FileConnection has no setFileConnection).
				String dir = path.equals("..") ? lister.currentPath.substring(0, lister.currentPath.lastIndexOf('/', lister.currentPath.length() - 2) + 1) : lister.currentPath + path;
				// The ".." target above drops the last segment: for "/a/b/" the search for '/'
				// starts at index 3, finds index 2 and keeps "/a/". The old connection is closed
				// before the new one opens.
				lister.connection.close();
				lister.connection = (FileConnection)Connector.open("file://" + dir, Connector.READ);
				lister.currentPath = new StringBuffer(String.valueOf(lister.connection.getPath())).append(lister.connection.getName()).toString();
			}else{
				lister.connection.close();
				lister.connection = null;
				lister.currentPath = "";
			}
		}catch(Throwable e){}
		setEntries(lister.listEntries(true));
	}

	/**
	 * Resets the view to the top and starts the selection on entry 1 when there is one, since FIRE
	 * on entry 0 goes up a level in file modes. A non-null array must hold at least one entry,
	 * because files[0] is read. selected = -1 clears the soft-key choice.
	 */
	public final void setEntries(TypedValue[] files){
		entries = files;
		if(files != null) labelTooWide = GameCanvas.normalFont.stringWidth(files[0].label) > width - (GameCanvas.fileIcon.getWidth() + 7);
		selected = -1;
		if(files != null && files.length > 1) selectedIndex = 1;
		else selectedIndex = 0;
		topIndex = 0;
	}

	public final boolean handlePointer(int x, int y){
		if(super.handlePointer(x, y)){
			keyboardMode = false;
			// A soft key was hit, so keyboardMode is cleared and FIRE triggers the soft key
			// rather than an entry.
			handleKey(Canvas.FIRE);
			return true;
		}
		// Rows are hit-tested one itemHeight apart, starting a font height below the box top. A
		// tap selects the row and fires it, so one tap enters a folder and two taps within 600 ms
		// open a file.
		int py = this.y + PageView.fontHeight;
		for(int i = topIndex; i < topIndex + visibleCount && i < entries.length; i++){
			if(this.x < x && x < this.x + width && py < y && y < py + rowHeight){
				selectedIndex = i;
				keyboardMode = true;
				handleKey(Canvas.FIRE);
				return true;
			}
			py += itemHeight;
		}
		return false;
	}

	public final void handleKey(int key){
		switch(key){
			case Canvas.UP:
			case Canvas.KEY_NUM2:
				keyboardMode = true;
				// Moving above the first row wraps to the last and scrolls so it is the bottom
				// visible row: with 10 entries and visibleCount 4, selectedIndex becomes 9 and
				// topIndex 6.
				if(selectedIndex > 0){
					selectedIndex--;
					if(selectedIndex < topIndex) topIndex--;
				}else{
					selectedIndex = entries.length - 1;
					topIndex = (selectedIndex - visibleCount) + 1;
					if(topIndex < 0) topIndex = 0;
				}
				break;

			case Canvas.DOWN:
			case Canvas.KEY_NUM8:
				keyboardMode = true;
				if(selectedIndex < entries.length - 1){
					selectedIndex++;
					// Scrolls by one row once the selection leaves the window: with topIndex 0 and
					// visibleCount 4, moving to 4 makes topIndex 1.
					if(topIndex <= selectedIndex - visibleCount) topIndex++;
				}else{
					selectedIndex = topIndex = 0;
				}
				break;

			case Canvas.FIRE:
			case Canvas.KEY_NUM5:
				if(keyboardMode){
					if(mode <= 10){
						// Row 0 at the top of the list goes up one folder.
						if(selectedIndex == 0 && topIndex == 0){
							changeDirectory("..", false);
						}else if(entries[selectedIndex].isEnabled()){
							String name = entries[selectedIndex].label;
							changeDirectory(name, false);
						}else{
							// a second press within 600 ms opens the file
							long now;
							if(((now = System.currentTimeMillis()) - lastClickTime) < 600L && !pickMode){
								// Mode 0 fills the form item's hidden field with the file URL and
								// closes the browser, and other modes confirm through -6. In pick
								// mode double presses on files are ignored.
								if(mode == 0){
									((FormItem)display.getCurrentScreen().display.getCurrentNode()).hiddenField.setText("file://" + lister.currentPath + entries[selectedIndex].label);
									display.menuShown = false;
								}else{
									handleKey(-6);
								}
							}
							// Stored on every press, so a third quick press counts as another
							// double press.
							lastClickTime = now;
						}
					}else{
						long now;
						if(((now = System.currentTimeMillis()) - lastClickTime) < 600L) handleKey(-6);
						lastClickTime = now;
					}
				}else{
					// With a soft key chosen, FIRE confirms for the key labelled with string 17
					// and cancels for the other.
					if(((SoftKey)items.elementAt(selected)).getLabel().equals(GameCanvas.loadString(17))) handleKey(-6);
					else handleKey(-7);
				}
				break;

			case -7:
				// Cancel hides the browser and unlocks input.
				display.menuShown = false;
				display.inputLocked = false;
				break;

			case -6:
				// In pick mode the current folder's URL is written. Otherwise only a selected
				// file, not a folder or row 0, is written to the form field in mode 0 or opened in
				// other modes.
				if(mode <= 10){
					display.menuShown = false;
					if(pickMode) ((FormItem)display.getCurrentScreen().display.getCurrentNode()).hiddenField.setText("file://" + lister.currentPath);
					else if(selectedIndex > 0 && !entries[selectedIndex].isEnabled())
						if(mode == 0) ((FormItem)display.getCurrentScreen().display.getCurrentNode()).hiddenField.setText("file://" + lister.currentPath + entries[selectedIndex].label);
						else display.openPath("file://" + lister.currentPath + entries[selectedIndex].label);
				}else{
					// These returns skip the repaint at the end; mode 12 calls moveBookmarkFromFolder
					// with the previous index only when it changed.
					int previousIndex = GameCanvas.savedIndex;
					GameCanvas.savedIndex = entries[selectedIndex].amount;
					display.inputLocked = false;
					if(mode == 11){
						display.moveBookmarkFromTop();
						return;
					}
					if(mode == 12){
						// An unchanged index breaks out to the shared close and repaint below
						// instead of moving anything.
						if(previousIndex == GameCanvas.savedIndex) break;
						display.moveBookmarkFromFolder(previousIndex);
					}
					return;
				}
				break;

			case Canvas.LEFT:
			case Canvas.RIGHT:
			case Canvas.KEY_NUM4:
			case Canvas.KEY_NUM6:
				// Horizontal keys move between soft keys in ListMenu and return without the close
				// and repaint below.
				keyboardMode = false;
				super.handleKey(key);
				return;

			default:
				break;
		}
		// The open folder is closed once the browser is confirmed or cancelled.
		if(!display.menuShown && lister != null && lister.connection != null){
			try{
				lister.connection.close();
			}catch(Throwable e){}
		}
		display.repaint();
	}

	protected final void paintBody(Graphics g, int x, int y){
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		// Clips off a bottom strip of itemHeight + 10 for the soft keys. The caller's clip is
		// restored at the end.
		g.setClip(this.x, this.y, width, (height - itemHeight) - 10);
		int py = this.y + PageView.fontHeight;
		if(entries != null){
			int iconX = x + 1;
			int labelX = x + GameCanvas.fileIcon.getWidth() + 7;
			// Read by the key and pointer code: height 200 and itemHeight 16 give 174 / 16 - 1 = 9
			// rows.
			visibleCount = (height - itemHeight - 10) / itemHeight - 1;
			g.setFont(GameCanvas.normalFont);
			py += 3;
			for(int i = topIndex; i < topIndex + visibleCount && i < entries.length; i++){
				if(selectedIndex == i){
					// The highlight is drawn one highlightColors entry per pixel line, so that
					// array needs at least rowHeight entries.
					for(int line = 0; line < rowHeight; line++){
						g.setColor(display.highlightColors[line]);
						g.drawLine(x, py + line, x + width, py + line);
					}
					paintIcon(i, iconX, py, g);
					g.setColor(0xffffff);
					g.drawString(entries[i].label, labelX, py, Graphics.TOP | Graphics.LEFT);
					g.setColor(0);
				}else{
					g.setColor(0);
					if(i == 0){
						int textX;
						int anchor;
						// A too-wide first label is right-aligned so its end stays visible, under
						// a clip limited to the text column. The list clip is set back afterwards.
						if(labelTooWide){
							textX = width;
							anchor = Graphics.TOP | Graphics.RIGHT;
						}else{
							textX = labelX;
							anchor = Graphics.TOP | Graphics.LEFT;
						}
						g.setClip(labelX, py, width - labelX, itemHeight + 3);
						g.drawString(entries[i].label, textX, py, anchor);
						g.setClip(this.x, this.y, width, (height - itemHeight) - 10);
					}else{
						g.drawString(entries[i].label, labelX, py, Graphics.TOP | Graphics.LEFT);
					}
					paintIcon(i, iconX, py, g);
				}
				py += itemHeight;
			}
		}
		g.setClip(cx, cy, cw, ch);
	}

	private void paintIcon(int entryIndex, int ix, int iy, Graphics g){
		// Row 0 always gets the root icon, enabled rows the folder icon and the rest the file
		// icon.
		if(entryIndex == 0) g.drawImage(GameCanvas.rootIcon, ix, iy, Graphics.TOP | Graphics.LEFT);
		else if(entries[entryIndex].isEnabled()) g.drawImage(GameCanvas.folderIcon, ix, iy, Graphics.TOP | Graphics.LEFT);
		else g.drawImage(GameCanvas.fileIcon, ix, iy, Graphics.TOP | Graphics.LEFT);
	}
}
