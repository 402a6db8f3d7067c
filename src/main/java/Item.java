import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Display-able component that lets user enter text data. This class supports
 * multiline text input, character scrolling and other text editing functions.
 *
 * Features of this class:
 *
 * <li> Supports multiline text input </li>
 *
 * <li> Supports multi-tap text entry mode </li>
 *
 * <li> Supports numeric text entry mode </li>
 *
 * <li> Supports dictionary based text entry </li>
 *
 * <li> Supports cursor keys and number keys </li>
 *
 * <li> Supports inserting characters into any position in the field </li>
 */
public class Item extends Canvas implements Runnable {

    /**
     * Holds text inside the Item
     */
    private char[] text;

    /**
     * Current length of the text field
     */
    private int textLength;

    /**
     * Current position in the text field
     */
    private int cursor;

    /** constraints passed to the constructor */
    private int inputMode;

    /**
     * Title of the Item
     */
    private String title;

    /** The definition for font to use */
    private static Font font = GameCanvas.currentFont;

    /** Width in pixels of one cell in the candidate row */
    private static final int cellWidth = font.charWidth('\u56fd') + 1;

    /**
     * Holds value of the last key press to distinguish between keys
     */
    private int lastKey;

    private int modeIndex;

    /**
     * Number of cells that fit in one row; also used as the cursor step
     * for up and down keys
     */
    private int visibleChars;

    /**
     * Contains chars for the keys that are pressed multiple times to
     * generate text
     */
    private String[] keyChars;

    /**
     * Width of the candidate popup, drawn centered horizontally
     */
    private int popupWidth = font.charWidth('w') * 6;

    private int topLine;

    /**
     * Time after which <CODE>pendingChars</CODE> will be cleared.
     */
    private long commitDeadline;

    /**
     * Time for next cursor blink event
     */
    private long blinkTime;

    /**
     * Internal variable used to allow cursor blink
     */
    private boolean caretVisible;

    private int topY;

    /** true if characters can substitute each other before the insertion point */
    private boolean replaceable;

    /** true if entered letters are converted to uppercase */
    private boolean uppercase;
    /**
     * Set using the Contructor; if true, text is masked with *
     */
    private final boolean masked;

  private static final int CHARACTER_DELETE = Canvas.KEY_POUND;

  private static final int MOVE_LEFT = Canvas.LEFT;

  private static final int MOVE_RIGHT = Canvas.RIGHT;

  private static final int PAGE_UP = Canvas.UP;

  private static final int PAGE_DOWN = Canvas.DOWN;

  private static final int CASE_CHANGE = Canvas.KEY_STAR;


    private boolean pendingCommit;


    private int cycleIndex;

    private String[][] candidateLists = {
            {""},
            {""},
            {""},
            {""},
            {""},
            {""},
            {""},
            {""},
    };
    /**
     * Characters that have been entered with multiple keys and are not saved
     * to text yet
     */
    private String pendingChars;

    /** Labels of the input modes */
    private String[] modeLabels = new String[]{
        "abc", "ABC", "123", "\u62FC\u97F3",
    };

    /**
     * Holds all possible chars for multi-tapping
     */
    private static final String[] multiTapChars = {
            "+0",
            ".,-?!'@:;/() #*'\"_&$?%/<>=1", // #1
            "abc2",
            "def3",
            "ghi4",
            "jkl5",
            "mno6",
            "pqrs7$",
            "tuv8",
            "wxyz9",
    };

    /**
     * Holds chars for numerical mode
     */
    private static final String[] digitChars = {
            "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "-"
    };

    private static final String[] letterGroups = {
            "abc", "def", "ghi", "jkl",
            "mno", "pqrs", "tuv", "wxyz"
    };
    private int candidateLevel = 0;
    private int candidateIndex = 0;

    private static Hashtable dictionary;
    /** string containing ordered dictionary words */
    private String dictCandidates;
    /** weather the dictionary is displayed and being used  */
    private boolean dictMode;
    /** index of the currently translated char */
    private int digitIndex;
    /** dictCandidates offset */
    private int dictCursor;
    private int dictLength;
    private int dictScroll;

    /** Loads words dictionary once; on failure the dictionary stays null */
    private static void loadDictionary() {
        // The dictionary is static, so all instances share it and it is read only once. The
        // resource holds pairs of UTF strings, read until available() reports 0. Any failure, even
        // partway, leaves it null.
        if (dictionary != null) return;
        DataInputStream d;
        try {
            InputStream i = Item.class.getResourceAsStream("/spy");
            d = new DataInputStream(i);
            dictionary = new Hashtable();
            while(d.available()>0) {
                dictionary.put(d.readUTF(), d.readUTF());
            }
            d.close();
        } catch (Throwable t) {
            dictionary = null;
        }
    }

    /**
     * Constructs Item object with given capacity, initial text and
     * constraints.
     *
     * @param title Item title message
     * @param text the String object to placed into this Item
     * @param capacity number of characters allowed for entering
     * @param constraints special rules applied during input
     */
    public Item(String title, String text, int capacity, int constraints) {
        super();

        this.title = title;

        // A capacity of zero or less is rejected before the buffer is allocated.
        if (capacity <= 0) throw new IllegalArgumentException();

        this.text = new char[capacity];

        int flag = constraints & 0x0000ffff;
        int modifier = constraints & 0xffff0000;

        replaceable = false;

        // allowed: constraint types up to 4, only the password (0x10000) modifier
        if (flag > 4 || (modifier & ~0x10000) != 0) {
            throw new IllegalArgumentException();
        };
        // This must be set before setText below, because validateChars reads it.
        inputMode = constraints;

        try {
            validateChars(this.text, 0, this.textLength);
        } catch (IllegalArgumentException e) {
	    // FIXME: should not be silently ignored
            textLength = 0;
            cursor = 0;
        }

        setText(text);

        setTitle(this.title);
        topLine = 0;
        pendingChars = null;
        uppercase = false;
        lastKey = 0;
        caretVisible = true;

        // The text box starts below the mode label row.
        topY = font.getHeight() + 7;

        int m = inputMode & 0xffff;
        // 2: numeric input
        keyChars = (m == 2 ? digitChars : multiTapChars);

        // 0x10000: password input
        this.masked = ((inputMode & 0x10000) != 0) ;
        loadDictionary();
    } //-- Item(String, String, int, int)

    public void showNotify() {
        new Thread(this).start();
    }

    /**
     * Called when a key is pressed. Should not be called by device
     * manufacturers
     *
     * @param       keyCode directional indicator for key action
     */
    public final void keyPressed(int keyCode) {
        int key = TSunami.gameCanvas.mapKeyCode(keyCode);
        // change input mode
        if (key == CASE_CHANGE) {
            // Modes cycle through 0 to 3. Leaving mode 3 resets the dictionary state. Mode 3 keeps
            // the keyChars of the previous mode.
            modeIndex++;
            if (modeIndex >= modeLabels.length) modeIndex = 0;
            if (modeIndex != 3) {
                candidateIndex = 0;
                candidateLevel = 0;
                dictMode = false;
            }
            switch (modeIndex) {
                case 0: case 1:
                    keyChars = multiTapChars;
                    uppercase = (modeIndex != 0) ;
	            if (key != CASE_CHANGE) changeCase(uppercase);
	            break;
                case 2: keyChars = digitChars; break;
            }
            repaint();
            return;
        }

        // In mode 3 the first press of 2 to 9 opens the dictionary, and the same key then goes
        // through the dictionary branch below as its first letter group. Keys 0 and 1 still use
        // keyChars.
        if (modeIndex==3 && !dictMode && key >= '2' && key <= '9') {
            dictMode = true;
        }
        if (!dictMode) {
            if (key >= '0' && key <= '9') {
                // digitIndex is also read by paint to show the sequence of the last key.
                digitIndex= (key - '0');
                commitChars(keyChars[digitIndex]);
            } else if (key == CHARACTER_DELETE) {
                deleteBeforeCursor();
            } else if (key == MOVE_LEFT) {
                moveCursor(5);
            } else if (key == MOVE_RIGHT) {
                moveCursor(6);
            } else if (key == PAGE_UP) {
                moveCursor(1);
            } else if (key == PAGE_DOWN) {
                moveCursor(2);
            } else {
                lastKey = 0;
                return;
            }
            lastKey = key;
            // Once a cursor move or delete has ended replacing, the pending sequence is dropped,
            // so the next press inserts a new char.
            if (!isReplaceable()) pendingChars = null;
        } else {
            if (key >= '2' && key <= '9') {
                //filter matching words
                String[] words = candidateLists[candidateLevel];
                String letters = letterGroups[key - '2'];

                // Each word at the current level is extended by each letter of the key's group,
                // and only extensions that are dictionary keys are kept. From level 0, {""}, key
                // '2' tries "a", "b" and "c". If nothing matches, the level stays put and the key
                // is ignored; at level 0 the dictionary closes again.
                Vector v = new Vector();
                for (int i = 0; i < words.length; i++) {
                    for (int j = 0; j < letters.length(); j++) {
                        if (dictionary.containsKey(words[i] + letters.charAt(j))) {
                            v.addElement(words[i] + letters.charAt(j));
                        }
                    }
                }
                String[] newList = new String[v.size()];
                v.copyInto(newList);

                if (newList.length > 0) {
                    candidateIndex = 0;
                    candidateLists[++candidateLevel] = newList;
                    loadCandidates(newList[0]);
                } else if (candidateLevel == 0) {
                    dictMode = false;
                }
            }  else if (key == PAGE_UP) {
                // PAGE_UP and PAGE_DOWN pick a word at the current level, wrapping at both ends.
                --candidateIndex;
                if (candidateIndex < 0) {
                    candidateIndex = candidateLists[candidateLevel].length - 1;
                }
                loadCandidates(candidateLists[candidateLevel][candidateIndex]);
            } else if (key == PAGE_DOWN) {
                candidateIndex++;
                if (candidateIndex >= candidateLists[candidateLevel].length)
                    candidateIndex = 0;
                loadCandidates(candidateLists[candidateLevel][candidateIndex]);
            } else if (key == MOVE_LEFT) {
                if (dictCursor > 0) {
                    dictCursor--;
                    // Stepping back before the first visible cell shows the previous page.
                    if (dictCursor < dictScroll)
                        dictScroll -= visibleChars;
                }
            } else if (key == MOVE_RIGHT) {
                if (dictCursor < dictLength - 1) {
                    dictCursor++;
                    // The row scrolls by whole pages. With visibleChars 5, moving dictCursor from
                    // 4 to 5 moves dictScroll from 0 to 5.
                    if (dictScroll <= dictCursor - visibleChars)
                        dictScroll += visibleChars;
                }
            } else if (key == Canvas.FIRE) {
                // Commits the highlighted char and returns to level 0 outside the dictionary.
                if (dictCandidates.length()>0) {
                    commitChars("" + dictCandidates.charAt(dictCursor));
                    candidateLevel = 0;
                    dictMode = false;
                }
            } else if (key == CHARACTER_DELETE) {
                // At level 1 this leaves the dictionary. Deeper levels step back one level and
                // show that level's first word.
                if (candidateLevel == 1) {
                    candidateIndex = 0;
                    candidateLevel = 0;
                    dictMode = false;
                } else {
                    candidateIndex = 0;
                    candidateLevel--;
                    loadCandidates(candidateLists[candidateLevel][0]);
                }
            }
        }
        repaint();
    } //-- keyPressed(int)

    /**
     * seq is expected to be a dictionary key. Words added at levels above 0 were each checked with
     * containsKey first.
     */
    private void loadCandidates(String seq) {
        dictCandidates = (String) dictionary.get(seq);
        dictCursor = 0;
        dictScroll = 0;
        dictLength = dictCandidates.length();
    }

    /**
     * Called when a key has been released. Should not be called by device
     * manufacturers
     *
     * @param       keyCode directional indicator for key action
     */
    public final void keyReleased(int keyCode) {
        if (modeIndex == 3) return;
        int key = TSunami.gameCanvas.mapKeyCode(keyCode);
        if (key == lastKey && pendingChars != null) {
            // Releasing the key that produced the pending sequence starts a 700 ms window. When it
            // ends, run() clears pendingChars and the next press of the same key inserts a new
            // char.
            pendingCommit = true;
            commitDeadline = System.currentTimeMillis() + 700;
        }
        lastKey = 0;
    } //-- keyReleased(int)

    /**
     * Thread that maintains blinking cursor
     */
    public final void run() {
        // The loop ends once the canvas is hidden. showNotify starts a new thread each time the
        // canvas is shown again. showNotify runs before the canvas is shown, so the first pass
        // does not ask.
        do {
            // Pending chars are committed only when the deadline has passed and a release armed
            // it. Otherwise the caret toggles every 400 ms. Nothing changes while the dictionary
            // row is shown.
            if (!dictMode) synchronized (this) {
                long t;
                if ((t = System.currentTimeMillis()) >= commitDeadline
                        && pendingCommit) {
                    pendingCommit = false;
                    pendingChars = null;
                    caretVisible = true;
                    repaint();
                } else if (t >= blinkTime) {
                    caretVisible = !caretVisible;
                    blinkTime = t + 400;
                    repaint();
                }
            }
            try {
                Thread.sleep(50);
            } catch (Throwable e) {
            }
        } while(isShown());
    }

    /**
     * Paints title and input text box.
     * This method is called by the runtime and should not be called by
     * device manufacturers.
     *
     * @param       g represents the Graphics on which to paint the screen
     */
    public final void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());

        char[] text = getTextChars();
        char[] mtext = null;

        int cursor = this.cursor;


        boolean undo = isReplaceable();

        // Paint also drops pending chars once replacing is no longer allowed.
        if (!undo) pendingChars = null;
        if (masked) {
            mtext = text;
            text = new char[text.length];
            for (int i = 0; i < mtext.length; i++) {
                // In masked mode the char before the cursor stays readable while it is still being
                // cycled; all other chars show as '*'.
                text[i] = (i == cursor - 1 && pendingChars != null)
                        ? mtext[i]
                        : '*';
            }
        } //-- mask input, if needed
        // display current input mode
        g.setColor(0x0);
        g.drawString(modeLabels[modeIndex], 1, 3, Graphics.TOP | Graphics.LEFT);

        // display pending chars
        if (modeIndex<=1 && pendingChars != null) {
            String occur = keyChars[digitIndex];
            int y = font.getHeight() + 3;
            int w = font.stringWidth(occur);
            int x = getWidth() - w - 4 - 3;

            g.drawRect(x, 1, w+5, y);
            g.drawLine(x + w + 6, 2, x + w + 6, y);
            g.drawLine(x + 1, y + 2, x + w + 4, y + 2);
            int curc;
            // cycleIndex points at the char the next press will use, so the shown char is the one
            // before it. It is the last char once cycleIndex has wrapped to 0. For "abc2" after
            // two presses, cycleIndex is 2 and 'b' is highlighted.
            if (cycleIndex == 0) curc = occur.length()-1;
            else curc = cycleIndex - 1;

            for (int i = 0; i < occur.length(); i++) {
                if (i == curc) {
                    g.setColor(0);
                    g.fillRect(x + 1 + 2, 3, font.charWidth(occur.charAt(i))
                            , y);
                    g.setColor(0xffffff);
                } else {
                    g.setColor(0x0);
                }
                g.drawChar(occur.charAt(i), x + 1 + 2, 3, Graphics.TOP | Graphics.LEFT);
                x += font.charWidth(occur.charAt(i));
            }
        }

        // A band of topY is left both above and below the box. The bottom band holds the
        // dictionary row.
        int top = topY, height = getHeight() - 2 * topY - 4;

        //draw shadow for the input rectangle
        g.setColor(0x0);
        g.drawRect(11, top + 1, getWidth() - 20, height);
        //text border
        g.setColor(0xffffff);
        g.fillRect(10, top, getWidth() - 20, height);
        //border around input rectangle
        g.setColor(0xff000000);
        g.drawRect(10, top, getWidth() - 20, height);

        g.setFont(font);

        int lineHeight = font.getHeight();
        int visibleLines = (height - 2) / lineHeight;

        // text
        int len = text.length; //TOTAL num. of chars

        int maxWidth = getWidth() - 26;
        int textIndex= len; //Num of chars left to be calculated
        int offset = 0;
        int[] lineLengths = new int[10];
        int linec = 0;
        // Lines are wrapped greedily to maxWidth. A new line ends the line early. When the break
        // falls on a blank, the following blanks stay on this line; otherwise the break moves back
        // to just after the last blank. With no blank, the line breaks at the width. Empty text
        // still yields one zero-length line, so cursorLine is 0.
        do {
            int line = 0;
            int size = 0;
            //scan 'text' for chars that fit in line first
            for (line = 0; line < textIndex; line++) {
                int cw = font.charWidth(text[offset + line]);
                if (cw == 0) continue;
                if ((size += cw & 0xff) > maxWidth) break;
            }
            //line: num of chars that fit; a new line ends the line first
            int nl;
            for (nl = 0; nl < line; nl++) {
                if (text[offset + nl] == '\n') break;
            }
            if (nl < line) {
                line = nl + 1;
            } else if (line < textIndex) {
                if (isBlank(text[offset + line])) {
                    //skip following blanks, up to a new line
                    for (; line < textIndex; line++) {
                        char c = text[offset + line];
                        if (c == '\n') {
                            line++; break;
                        }
                        if (!isBlank(c)) {
                            break;
                        }
                    }
                } else {
                    //search back till first blank
                    int i;
                    for (i = line; i > 0; i--) {
                        if (isBlank(text[offset + i - 1])) {
                            line = i;
                            break;
                        }
                    }
                }
            } //-- try to break only at blanks
            else line = textIndex;

            // Grows the array in steps of 10. It is trimmed to linec afterwards.
            if (linec >= lineLengths.length) {
                int[] tln = new int[lineLengths.length + 10];
                System.arraycopy(lineLengths, 0, tln, 0, linec);
                lineLengths = tln;
            }
            lineLengths[linec++] = line;
            offset += line;
            textIndex -= line;
        } while (textIndex > 0);

        int[] lineLengths0 = lineLengths;
        lineLengths = new int[linec];
        System.arraycopy(lineLengths0, 0, lineLengths, 0, linec);
        int cursorLine = lineLengths.length - 1;
        int tcursor = 0;
        for (int i = 0; i < lineLengths.length; i++) {
            tcursor += lineLengths[i];
            if (cursor <= tcursor) {
                cursorLine = i; break;
            }
        }
        // Scrolls so that the cursor line is visible. With 4 visible lines, cursorLine 6 and
        // topLine 0, topLine becomes 3.
        if (topLine > cursorLine) {
            topLine = cursorLine;
        } else if (topLine + visibleLines <= cursorLine) {
            topLine = cursorLine - visibleLines + 1;
        }
        int lineOffs = top + 2;
        int line = topLine;
        int lineOffset = 0;
        for (int i = 0; i < topLine; i++) lineOffset += lineLengths[i];
        for (line = topLine; line < topLine + visibleLines && line < lineLengths.length; line++) {
            g.drawChars(text, lineOffset, lineLengths[line], 13, lineOffs, Graphics.TOP | Graphics.LEFT);
            lineOffset += lineLengths[line];
            lineOffs += lineHeight;
        }
        // The caret is hidden while a multi-tap char is still pending.
        if (pendingChars == null) {
            //paint cursor on the cursor line
            int off = 0;
            for (int i = 0; i < cursorLine; i++) off += lineLengths[i];
            // The x position is the width of the chars from the line start to the cursor, plus the
            // same 13 px margin used by drawChars.
            int cpos = font.charsWidth(text, off, cursor - off) + 13;
            int ctop = top + lineHeight * (cursorLine - topLine) + 2;
            if (caretVisible) {
                g.drawLine(cpos, ctop, cpos, ctop + font.getBaselinePosition());
            }
        }
        // Set on every paint, so it is 0 until the first paint. Until then, up and down keys do
        // not move the cursor.
        visibleChars = (getWidth() - 20) / cellWidth;

        if (modeIndex==3 && dictMode) {
            int popupX = (getWidth() - popupWidth) / 2;
            int popupY = topY + 6;
            int popupHeight = 4 + font.getHeight() * candidateLists[candidateLevel].length;

            g.setColor(0x0);
            g.drawRect(popupX + 1, popupY + 1, popupWidth, popupHeight);
            g.setColor(0xffffff);
            g.fillRect(popupX, popupY, popupWidth, popupHeight);
            g.setColor(0xff000000);
            g.drawRect(popupX, popupY, popupWidth, popupHeight);
            g.setColor(0x0);

            int y = popupY + 2;
            for (int i = 0; i < candidateLists[candidateLevel].length; i++) {
                if (i == candidateIndex) {
                    g.setColor(0);
                    g.fillRect(popupX + 2, y, popupWidth - 4, font.getHeight());
                    g.setColor(0xffffff);
                } else {
                    g.setColor(0x0);
                }
                g.drawString(candidateLists[candidateLevel][i], popupX + 2, y, Graphics.TOP | Graphics.LEFT);
                y += font.getHeight();
            }

            // row of dictionary words at the bottom
            g.setColor(0);
            g.drawLine(0, getHeight()-topY, getWidth(), getHeight()-topY);
            // Shows at most one page of visibleChars cells. With dictLength 12, dictScroll 10 and
            // visibleChars 5, end is 2.
            int end = (dictLength - dictScroll< visibleChars)?
                dictLength - dictScroll: visibleChars;
            int x=10;
            for (int i = dictScroll; i < dictScroll + end; i++) {
                if (i == dictCursor) {
                    g.setColor(0);
                    g.fillRect(x, getHeight() - font.getHeight()-3
                              , cellWidth-1, font.getHeight());
                    g.setColor(0xffffff);
                } else {
                    g.setColor(0x0);
                }
                g.drawChar(dictCandidates.charAt(i), x, getHeight() - font.getHeight()- 3, Graphics.TOP | Graphics.LEFT);
                x+=cellWidth;
            }
        }
    } //-- paint(Graphics)


    //-- pending char control
    /**
     * Inserts the first char of <code>seq</code> at the cursor, or, when the
     * same multi-char sequence is entered again, replaces the char before
     * the cursor with the next char of the sequence.
     */
    private synchronized void commitChars(String seq) {
        if (seq.length() == 1) {
            pendingChars = seq;
            insertChar(getPendingChar(0));
        } else if (seq != pendingChars) {
            pendingChars = seq;
            insertChar(getPendingChar(0));
            cycleIndex = 1;
            return;
        } else {
            // Cycles within the sequence. For "abc2", presses give a, b, c, 2, then a again, each
            // one overwriting the char before the cursor. If replacing is no longer allowed, the
            // cycle ends and the next press inserts a new char.
            if (replaceLastChar(getPendingChar(cycleIndex))) {
                cycleIndex++;
                if (cycleIndex >= seq.length()) cycleIndex = 0;
                return;
            }
        }
        pendingChars = null;
    } //-- commitChars()

    private char getPendingChar(int index) {
        char c = pendingChars.charAt(index);
        if (uppercase) c = Character.toUpperCase(c);
        return c;
    }

    /**
     * Returns String object that contains the text in the input.
     *
     * @return String object that contains the text in the input
     */
    public final String getText() {
        return new String(text, 0, textLength);
    } //-- getText()


    private static boolean isBlank(char c) {
        // Bit mask of space, tab, LF, FF and CR. The c <= 0x20 test keeps the shift within the
        // long's 64 bits. For ' ' (0x20), bit 32 is set.
        return (c<=0x20 && ( ((1l<<0x20)|(1l<<9)|(1l<<0xa)|(1l<<0xc)|(1l<<0xd))&(1l<<(int)c) )!=0 );
    }


    /**
     * Sets text into the textfield and moves the cursor to its end.
     *
     * @param       text String message to be placed in the input
     * @throws IllegalArgumentException if new string is larger than max size
     * or contains invalid characters for current Item flags
     */
    public final void setText(String text) {
        replaceable = false;
        if (text == null) {
            textLength = 0;
            cursor = 0;
        } else {
            char[] ctext = text.toCharArray();
            int clen = text.length();
            _setText(ctext, 0, clen);
        }
    } //-- setText(String)

    private void _setText(char[] ctext, int coff, int clen) {
        replaceable = false;
        if (ctext == null) {
            textLength = 0;
            return;
        }
        // Validation runs before the copy, so rejected text leaves the current content unchanged.
        if (coff < 0 || clen < 0 || coff + clen > ctext.length) throw new ArrayIndexOutOfBoundsException();
        if (clen > text.length) throw new IllegalArgumentException();
        validateChars(ctext, 0, clen);
        System.arraycopy(ctext, coff, text, 0, clen);
        textLength = clen;
        cursor = textLength;
    } //-- _setText(String)

    /**
     * Returns maximum size in chars for the Item.
     *
     * @return the maximum number of characters that can be stored in this
     * Item object
     */
    public final int getCapacity() {
        return text.length;
    } //-- getCapacity()

    //-- text manipulation methods

    /**
     * Moves text cursor: 1 and 2 move back and forward by
     * <code>visibleChars</code>, 3 and 4 by one char, 5 and 6 by one char
     * wrapping around the ends of the text.
     */
    private synchronized void moveCursor(int where) {
        replaceable = false;
        switch (where) {
            case 1:
                if ((cursor -= visibleChars) < 0) cursor = 0;
                break;
            case 2:
                if ((cursor += visibleChars) > textLength) cursor = textLength;
                break;
            case 3:
                if (cursor > 0) --cursor;
                break;
            case 4:
                if (cursor < textLength) ++cursor;
                break;
            // Cases 5 and 6 wrap: left from 0 goes to the end, and right from the end goes to 0.
            case 5:
                if (cursor > 0) {
                    --cursor;
                    break;
                }
                cursor = textLength;
                break;
            case 6:
                if (cursor < textLength) ++cursor;
                else cursor = 0;
        }
    } //-- moveCursor(int)

    /**
     * Inserts one char at cursor position. Cursor is moved to the end
     * of the inserted text
     *
     * @return index of the inserted char, or -1 if it was not inserted
     */
    private synchronized int insertChar(char c) {
        // Returns -1 when the text is full.
        if (textLength == text.length) return -1;
        // Shifts the tail one place right to open a slot at the cursor.
        System.arraycopy(text, cursor, text, cursor + 1
                         , textLength - cursor);
        ++textLength;
        text[cursor++] = c;
        // The whole text is validated after insertion. On failure the char is removed again; in
        // numeric mode, for example, a '-' anywhere but index 0 is removed.
        try {
            validateChars(text, 0, textLength);
        } catch (IllegalArgumentException e) {
            deleteBeforeCursor();
            return -1;
        }
        replaceable = true;
        return cursor - 1;
    } //-- insertChar(char)

    /**
     * Replaces the char before the cursor, if replacing is allowed
     */
    private synchronized boolean replaceLastChar(char c) {
        // Only insertChar sets this flag, and moving, deleting or setting text clears it. So while
        // it is true, cursor-1 is the char just inserted.
        if (!replaceable) return false;
        text[cursor-1] = c;
        return true;
    }

    private synchronized boolean isReplaceable() {
        return replaceable;
    }

    private synchronized void changeCase(boolean upper) {
        if (cursor <= 0) return;
        char t = text[cursor - 1];
        t = (upper ? Character.toUpperCase(t) : Character.toLowerCase(t));
        text[cursor - 1] = t;
    }

    private synchronized void deleteBeforeCursor() {
        replaceable = false;
        if (cursor == 0) return;
        System.arraycopy(text, cursor, text, cursor - 1, textLength - cursor);
        --textLength;
        --cursor;
    }

    private synchronized char[] getTextChars() {
        // The copy is made under the lock, so paint works on a snapshot while keys edit the text.
        char[] text = new char[textLength];
        System.arraycopy(this.text, 0, text, 0, textLength);
        return text;
    }

    private void validateChars(char[] chars, int off, int n) {
        int m = inputMode & 0xffff;
        // 2: numeric input, optionally starting with '-'
        if (m == 2) {
            int i = 0;
            if (n > 0 && chars[0] == '-') i++;
            for (; i < n; i++) {
                if (chars[i] < '0' || chars[i] > '9') throw new IllegalArgumentException();
            }
        }

    }
} //-- class Item
