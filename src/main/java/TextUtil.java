import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Font;

final class TextUtil {

	/**
	 * Base64 code values array. Each radix-64 digit represents 6 bits of data
	 * <p>
	 * A - Z, a - z, 0 - 9, + /
	 */
	private static char[] base64Alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();


	/**
	 * Encode a byte stream to a String using base64 character set
	 * 
	 * @param data
	 * @return the Base64-encoded string
	 */
	public static String base64Encode(byte[] data) {
		return (base64Encode(data, 0, data.length, null)).toString();
	}

	/**
	 * Encode the bytes of buf from the start up to bufEnd using the base64
	 * character set. The offset and text arguments are not used. A line break
	 * is inserted after every 15 groups of four characters.
	 * 
	 * @return the Base64-encoded string in a new StringBuffer
	 */
	public static StringBuffer base64Encode(byte[] buf, int offset, int bufEnd,
			StringBuffer text) {
		// 1.5 chars of room per input byte covers the 4/3 expansion plus a CRLF every 60
		// characters.
		StringBuffer out = new StringBuffer((buf.length * 3) / 2);
		// The loop reads only whole 3-byte groups, always starting at index 0. The one or two
		// leftover bytes are padded below.
		int lim = bufEnd - 3;
		int pos = 0;
		int nLine = 0;
		int inBinary;
		/* While we haven't got to the end, and there's still more input */
		while (pos <= lim) {
			// Masking with 0xff stops negative bytes from sign-extending into the higher bits. For
			// example, "Man" is 0x4D616E, which splits into 19, 22, 5, 46 and gives "TWFu".
			inBinary = (buf[pos] & 0xff) << 16;
			inBinary |= (buf[pos + 1] & 0xff) << 8;
			inBinary |= (buf[pos + 2]) & 0xff;
			out.append(base64Alphabet[(inBinary >> 18) & 0x3f]);
			out.append(base64Alphabet[(inBinary >> 12) & 0x3f]);
			out.append(base64Alphabet[(inBinary >> 6) & 0x3f]);
			out.append(base64Alphabet[inBinary & 0x3f]);
			pos += 3;
			/* break the line after 15 groups */
			if (nLine++ >= 14) {
				nLine = 0;
				out.append("\r\n");
			}
		}
		// Two leftover bytes give three characters and "=", and one gives two and "==". So "Ma"
		// gives "TWE=" and "M" gives "TQ==".
		if (pos == bufEnd - 2) {
			inBinary = (buf[pos] & 0xff) << 16;
			inBinary |= ((buf[pos + 1] & 0xff) << 8);
			out.append(base64Alphabet[(inBinary >> 18) & 0x3f]);
			out.append(base64Alphabet[(inBinary >> 12) & 0x3f]);
			out.append(base64Alphabet[(inBinary >> 6) & 0x3f]);
			out.append("=");
		} else if (pos == bufEnd - 1) {
			inBinary = (buf[pos] & 0xff) << 16;
			out.append(base64Alphabet[(inBinary >> 18) & 0x3f]);
			out.append(base64Alphabet[(inBinary >> 12) & 0x3f]);
			out.append("==");
		}

		return out;
	}
	
	protected final static int hashString(String str) {
		if (str != null)
			return TextUtil.hashString(str, true);
		else
			return 0;
	}
	
	/** Case sensitive hashCode */
	protected final static int hashString(String str, boolean smart) {
		if (str != null)
			return TextUtil.hashBytes(str.getBytes(), smart);
		else
			return 0;
	}

	/** This method hashes all byte in a byte string */
	private final static int hashBytes(byte[] value, boolean smart) {
		try {
			// don't break string ids
			if (smart && value[0] == '%') {
				int mult = value[1] == '-' ? -1 : +1;
				return mult * HtmlUrlCodec.parseIntFromBytes(value, 1 + (mult == -1 ? 1 : 0), value.length, 10, false);
			} else
				return TextUtil.hashBytesSeeded(value, 147);
		} catch (Throwable t) {
			return 0;
		}
	}

	
	/** This method hashes all byte in a byte string */
	private final static int hashBytesSeeded(byte[] v, int h) {
		try {
			// Walks from the last byte to the first, and int overflow wraps. Bytes are signed, so
			// values above 0x7F XOR in a negative number. With seed 147 and "A": 147*147 = 21609,
			// and 21609 ^ 65 = 21544.
			for (int i = v.length; i > 0; ) {
				// this method does produce collisions
				// but it is fast
				h = (h * 147 ^ v[--i]);
			}
		} catch (Throwable t) {
			; // NOOP, return value we've gotten so far
		}
		return h;
	}
	
	/**
	 * Same as hashBytesSeeded with seed 147 over value[offset, offset+length). An exception
	 * returns the hash computed so far.
	 */
	protected final static int hashRange(byte[] value, int offset, int length) {
		int h = 147;
		try {
			for (int i = offset + length; i > offset; ) {
				// this method does produce collisions
				// but it is fast
				h = h * 147 ^ value[--i];
			}
		} catch (Throwable t) {
			; // NOOP, return value we've gotten so far
		}
		return h;
	}
	
	/**
	 * Join a pathname with a filename to create a href link. If the filename
	 * begins with 'http://', 'https://' or 'file://', don't do anything.
	 */
	protected final static String resolveUrl(final String pathname, String filename) {
		// An absolute filename, or a null or empty pathname, passes the filename through with only
		// "/./" removed. Otherwise filename must be non-null and non-empty, because charAt(i) is
		// read.
		final StringBuffer uri = new StringBuffer();
		if (filename.startsWith("http://") || filename.startsWith("file://")
				|| pathname == null || pathname.length() == 0 
				|| filename.startsWith("https://")) {
			uri.append(filename);
		} else {
			int i;
			
			String pn;
			// The query is dropped from the base before joining.
			if ((i = pathname.indexOf("?")) != -1)
				pn = pathname.substring(0, i);
			else
				pn = pathname;

			boolean b = true;
			i = -1;
			final int n = filename.length();
			// Steps over leading "./" and "../" segments. For "../../a", i ends at 6, so levels is
			// 2.
			while (b) {
				++i;
				while (i < n && filename.charAt(i) == '.')
					++i;
				b = (i < n && i > 0
						&& (filename.charAt(i) == '/' || filename.charAt(i) == '\\'));
			}

			// number of parent levels to go up
			int levels = i / 3;
			if (levels > 0)
				i--;
			if (filename.charAt(i) == '/' || filename.charAt(i) == '\\') {
				if (levels == 0) {
					uri.append(pn.substring(0, pn.indexOf('/', 7)));
					uri.append(filename);
				} else {
					final int lowIndex = pn.indexOf('/', 7);
					int slash = pn.lastIndexOf('/');
					final int lastSlash = slash;
					if (slash == lowIndex)
						levels = 0;
					for (; levels > 0; levels--)
						if ((slash = pn.lastIndexOf('/', slash - 1)) < lowIndex) {
							slash = lastSlash;
							i = 0;
							levels = 0;
						}
					uri.append(pn.substring(0, slash));
					uri.append(filename.substring(i));
				}
			} else {
				// Other names join the base's directory, keeping its trailing '/'. A base with no
				// '/' gets the name appended directly.
				final int slash = pn.lastIndexOf('/', pn.length() - 1);
				if (slash != -1) {
					uri.append(pn.substring(0, slash + 1));
					uri.append(filename);
				} else {
					uri.append(pn);
					uri.append(filename);
				}
			}
		}

		// pull out every '/./'
		String u = uri.toString();
		// Each "/./" loses two characters and the search resumes at the same index, so "a/././b"
		// becomes "a/b".
		int i = u.indexOf("/./");
		if (i != -1) {
			while (i != -1) {
				u = u.substring(0, i) + u.substring(i + 2);
				i = u.indexOf("/./", i);
			}
			uri.setLength(0);
			uri.append(u);
		}
	
		return uri.toString();
	}
	
	/**
	 * Split-> 0: server 1: port 2: path 3: filename 4: query 5: protocol
	 */
	protected final static String[] splitUrl(final String url) {
		String cleanUrl = url.replace('\\', '/');
		final String s[] = new String[6];
		final int i = cleanUrl.indexOf("://");

		int k;
		int n = -1;
		s[5] = "";

		if (i != -1) {
			s[5] = cleanUrl.substring(0, i) + "://";
			k = i + 4;
			n = cleanUrl.indexOf('/', k);
			if (n == -1) {
				// no path after the host: the path is "/", before any query
				n = cleanUrl.indexOf('?', k) == -1 ? cleanUrl.length() : cleanUrl.indexOf('?', k);
				cleanUrl = cleanUrl.substring(0, n) + '/' + cleanUrl.substring(n);
			}
			s[0] = cleanUrl.substring(k - 1, n);
			int iPort = -1;
			if ((iPort = s[0].indexOf(':')) != -1) {
				s[1] = s[0].substring(iPort + 1);
				s[0] = s[0].substring(0, iPort);
			}
		}

		final int j = cleanUrl.lastIndexOf('/');
		if (j == n)
			s[2] = "/";
		else
			s[2] = cleanUrl.substring(n == -1 ? 0 : n, j + 1);
		k = cleanUrl.indexOf('?', j + 1);
		if (k != -1) {
			s[3] = cleanUrl.substring(j + 1, k);
			s[4] = cleanUrl.substring(k);
		} else {
			s[3] = cleanUrl.substring(j + 1);
		}
		for (int l = 0; l < 5; l++)
			if (s[l] == null)
				s[l] = "";
		return s;
	}

	/** Get the date in YYYYMMDD Greenwich Mean Time format */
	protected final static int getDateStamp() {
		final StringBuffer buf = new StringBuffer();
		final Calendar c = Calendar.getInstance();
		c.setTimeZone(TimeZone.getTimeZone("GMT"));
		String s;
		buf.append(c.get(Calendar.YEAR));
		final int month = c.get(Calendar.MONTH) + 1;
		s = month > 9 ? "" : "0";
		buf.append(s + month);
		final int date = c.get(Calendar.DATE);
		s = date > 9 ? "" : "0";
		buf.append(s + date);
		return Integer.parseInt(buf.toString());
	}

	/** Get the time in HHMMSS Greenwich Mean Time format */
	protected final static int getTimeStamp() {
		final StringBuffer buf = new StringBuffer();
		final Calendar c = Calendar.getInstance();
		c.setTimeZone(TimeZone.getTimeZone("GMT"));
		String s;
		final int hour = c.get(Calendar.HOUR_OF_DAY);
		s = hour > 9 ? "" : "0";
		buf.append(s + hour);
		final int minute = c.get(Calendar.MINUTE);
		s = minute > 9 ? "" : "0";
		buf.append(s + minute);
		final int sec = c.get(Calendar.SECOND);
		s = sec > 9 ? "" : "0";
		buf.append(s + sec);
		return Integer.parseInt(buf.toString());
	}
	
	/** Format text to fit in a set width (including a trailing "...") */
	public static String truncateText(Font f, String text, int width) 
	{
		if (f.stringWidth(text) <= width)
			return text;
		width -= f.stringWidth("...");
		char buf[] = text.toCharArray();
		int mid = 0;
		int lo = 0;
		int hi = buf.length & ~1; // make it even
		// Binary search for the longest prefix narrower than width minus the width of "...". The
		// result uses lo, the longest probe that fitted. A one-character text that does not fit
		// becomes just "...".
		while (hi - lo > 1) {
			mid = (lo + hi) >> 1;
			if (f.charsWidth(buf, 0, mid) >= width) {
				// new hi
				hi = mid;
			} else {
				lo = mid;
			}
		}
		return text.substring(0, lo) + "...";
	}

	/**
	 * Get the current local time in 12 or 24 hour format. The arguments are not used.
	 */
	public static String formatTime(final int timeZoneOffset, final boolean forcePeriod, 
			final boolean demandDaylightSavings, final Calendar current) 
	{
		// Uses the default time zone and the current time. In 12-hour mode, hour 0 shows as "12:05
		// AM" and hour 12 as 12 PM.
		final Calendar c = Calendar.getInstance(TimeZone.getDefault());
		final Date d = new Date();
		final long t = d.getTime();
		d.setTime(t);
		c.setTime(d);

		int hr = c.get(Calendar.HOUR_OF_DAY);
		final int mn = c.get(Calendar.MINUTE);

		String time;
		if (GameCanvas.use24HourClock)
			time = (hr >= 10 ? "" : "0") + hr + ":" + (mn >= 10 ? "" : "0")
					+ mn;
		else {
			final boolean am = hr < 12;
			if (!am)
				hr -= 12;
			final String period = (am ? " AM" : " PM");
			time = (hr == 0 ? 12 : hr) + ":" + (mn >= 10 ? "" : "0") + mn
					+ period;
		}
		return time;
	}

	protected final static String getErrorMessage(final int errCode) {
		String err;
	    // Codes 3 to 7 and 401, 403, 404, 500, 502 map in order to string ids 2 to 11. Any other
	    // code is formatted into string 12.
	    switch (errCode) {
			case 3:
				err = GameCanvas.loadString(2);
				break;
			case 4:
				err = GameCanvas.loadString(3);
				break;
			case 5:
				err = GameCanvas.loadString(4);
				break;
			case 6:
				err = GameCanvas.loadString(5);
				break;
			case 7:
				err = GameCanvas.loadString(6);
				break;
			case 401:
				err = GameCanvas.loadString(7);
				break;
			case 403:
				err = GameCanvas.loadString(8);
				break;
			case 404:
				err = GameCanvas.loadString(9);
				break;
			case 500:
				err = GameCanvas.loadString(10);
				break;
			case 502:
				err = GameCanvas.loadString(11);
				break;
			default:
				err = GameCanvas.formatString(12, errCode + "");
				break;
		}
		return err;
	}
	
	/** Add a '/' after the host of an http link that has no path; other links are returned unchanged */
	protected final static String addTrailingSlash(String link) {
		String tmp = null;

		final String url = link.replace('\\', '/');
		if (url.startsWith("http://") && (tmp = url.substring(7)).indexOf('/') == -1) {
			int iOctothorp = tmp.indexOf('#');
			int iQuestionmark = tmp.indexOf('?');
			if (iOctothorp == -1)
				iOctothorp = tmp.length();
			if (iQuestionmark == -1)
				iQuestionmark = tmp.length();
			int minIndex = iOctothorp > iQuestionmark ? iQuestionmark : iOctothorp;
			tmp = tmp.substring(0, minIndex) + '/' + tmp.substring(minIndex);
			link = "http://" + tmp;
		}
		return link;
	}
	
	/** Unmask a string: each char is decremented and xor'ed with its position */
	public static String unmaskString(String masked)
	{
		char[] chars = new char[masked.length()]; 
		masked.getChars( 0, masked.length(), chars, 0 );
		
		int ctr = 0;
		
		for ( int i=0; i<chars.length; i++ )
		{
			// Subtraction binds tighter than ^, so each char becomes (c - 1) ^ index.
			chars[i] = (char) (chars[i] - 1 ^ ctr++ );
		}
		
		return new String( chars );
	}

	
	//	Function to return string in the format of  _<YYYY>_<MM>_<DD> 
	public static String getDateTag()
	{
		// Uses the local time zone with no zero padding, so month and day take one or two digits.
		Calendar cal = Calendar.getInstance();
		String day = Integer.toString( cal.get(Calendar.DATE) );
		String month = Integer.toString( cal.get(Calendar.MONTH) +1 );	//	0-11, so add 1
		String year = Integer.toString( cal.get(Calendar.YEAR) );
		
		return '_' + year + '_' + month + '_' + day;
	}




	/**
	 * Normalize an URL: removes duplicate slashes before the query or
	 * fragment, removes '/./' parts and 'segment/../' parts. An URL starting
	 * with '/..' right after the scheme gives null.
	 */
	protected static String normalizeUrl(String url) {
		if (url == null)
			return null;

		int n = url.length();
		if (n == 0)
			return url;

		char out[] = new char[n + 2];
		url.getChars(0, url.length(), out, 0);

		int h = url.indexOf('#');
		int q = url.indexOf('?');

		if (h == -1)
			h = n;
		if (q == -1)
			q = n;

		// start of query or fragment
		final int limit = (h > q ? q : h);

		/*
		 * Skip over "http://" - it's by definition shorter than offending
		 * sequences
		 */
		int i;
		/*
		 * foo//bar -> foo/bar, removing one / at a time
		 */
		for (i = 8; i < limit; i++) {
			if (out[i] == '/' && out[i - 1] == '/') {
				System.arraycopy(out, i, out, i - 1, n - i);
				n--;
				i--;
			}
		}

		/*
		 * Remove '.' segments
		 */
		for (i = 8; i < n; i++) {
			if (out[i] == '/' && out[i - 1] == '.'
					&& (i == 8 || out[i - 2] == '/')) {
				System.arraycopy(out, i + 1, out, i - 1, n - i);
				n -= 2;
				i--;
			}
		}

		/*
		 * remove /segment/../ -> /, one '/../' at a time
		 */
		for (i = 9; i < n; i++) {
			if (out[i] == '/' && out[i - 1] == '.' && out[i - 2] == '.'
					&& (i == 9 || out[i - 3] == '/')) {
				// /.. at beginning of url does not make sense.
				if (i == 9) {
					return null;
				}
				/*
				 * Find previous /
				 */

				for (int j = i - 4;;) {
					// If no '/' is found back to index 7, everything from 7 through "/../" is
					// removed and scanning restarts at 8.
					if (j < 7) {
						/*
						 * no / found in /segment/..: just remove /../
						 */

						System.arraycopy(out, i + 1, out, 7, n - i);
						n -= (i + 1) - 7;
						i = 8;
						break;
					}
					if (out[j] == '/') {
						System.arraycopy(out, i + 1, out, j + 1, n - i);
						n -= (i) - j;
						i = j + 1;
						break;
					}
					j--;
				}
			}
		}

		if (n <= 0)
			return "";
		if (n <= 7)
			return new String(out, 0, n);
		else
			return new String(out, 0, n);
	}
}
