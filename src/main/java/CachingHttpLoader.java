/*
 * Fetches web addresses directly or through a proxy and keeps a small in-memory cache of responses
 * that every instance shares. A fetch resolves the address and reads file: addresses straight from
 * the file system. Otherwise it checks the cache, and on a miss calls requestUrl, which splits the
 * address and hands it to sendRequest. sendRequest writes headers, cookies and any form or
 * multipart body, parses the status and headers, and reads the body into memory or into a
 * FileTransfer tracker. Cache entries live in parallel static arrays and are evicted oldest first,
 * and progress is published through mode, bytesDone and totalBytes via setRunning.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Each instance holds the outcome of one request: status text, final url, content-type code,
 * charset and body bytes. The cache, cookie jar and connection settings are static and shared by
 * all instances.
 */
final class CachingHttpLoader
{
	  /**
	   * Upper bound on the summed length of all cached bodies, 24 * 1024 = 24576 bytes; makeRoom
	   * refuses any single body longer than this.
	   */
	  public static int cacheLimit = 24 * 1024;
	   
	  /**
	   * Progress phase set through setRunning. sendRequest uses 1 while connecting, 2 after
	   * sending, 3 while reading the body and 7 for a multipart upload, and 0 resets the counters.
	   */
	  public int mode = 0;
	  public int bytesDone = 0;
	  public int totalBytes = 0;
	  public long startTime = 0;
	  private boolean reportProgress;
	  public boolean running = false;
	  private FileTransfer tracker;
	  private ParamEntry headerParser;
	  /**
	   * Cache expiry is checked only when cachePolicy equals expiryMode; both start at 2, so
	   * checking is on until one of them changes.
	   */
	  protected static int expiryMode = 2;
	  protected static int cachePolicy = 2;
	  /**
	   * Parallel cache arrays: index i of cachedData, cachedKeys, cachedTypes, cachedDates and
	   * cachedTimes describes one entry, and only the first cacheCount slots are live. The arrays
	   * start null, so clearCache must run before addKey is first used, because addKey reads
	   * cachedKeys.length.
	   */
	  private static byte[][] cachedData = null;
	  private static int[] cachedKeys = null;
	  private static int cacheCount = 0;
	  private static int[] cachedTypes = null;
	  private static int[] cachedDates = null;
	  private static int[] cachedTimes = null;
	  protected static boolean useCache = true;
	  protected static boolean saveToCache = true;
	  /** 0 goes through the operator's gateway, 1 goes direct. */
	  protected static byte retrievalMode = 0;
	  /**
	   * 0 reads status and headers through WapHttpConnection's accessors; 1 writes the request
	   * text itself and parses the raw status line and header lines with readLine.
	   */
	  protected static byte connectionMode = 0;
	  /**
	   * sendRequest adds each downloaded bodyLength to both this and sessionBytes, then saves
	   * settings.
	   */
	  protected static long totalBytesReceived = 0;
	  protected static long sessionBytes = 0;
	  protected static boolean useProxy = true;
	  protected static boolean useCookies = true;
	  private boolean cacheHit;
	  private byte[] body;
	  private int bodyLength;
	  private String referer;
	  protected String url;
	  protected String contentType;
	  protected int contentTypeCode;
	  private String statusCode;
	  private String lastModified;
	  /** host:port of the program's proxy and version server (the descriptor's Proxy-Host). */
	  protected static String proxyAddress = "203.0.113.10:8198";

	  /** Attempts made on the version server in the running check. */
	  protected static int serverIndex = 0;
      protected static String proxyPath = "/p";
	  /**
	   * Maps a host address to a Hashtable of cookie name to value. It is filled from response
	   * headers and sent back as a single Cookie header on later requests to the same address.
	   */
	  protected static Hashtable cookieJar = null;
	  
	  protected String[] pendingNames;
	  protected String[] pendingValues;
		private String[] formValues;
	/**
	 * Header index used in connection mode 0; readHeaderValue must read the value at this same
	 * index in the same loop pass.
	 */
	private int lineIndex;
	  /**
	   * For type-2 requests, seven content-type codes put their bytes here rather than in body,
	   * and fetch caches this array for those codes.
	   */
	  protected byte[] altBody;
	  protected String charset;
	  private String fileName;
	  
	  /**
	   * Mode 1 also sets running and refreshes the game canvas soft keys and repeat timer. Mode 0
	   * clears running and both byte counters. Any other mode, such as 2, 3 or 7, only records the
	   * phase.
	   */
	  public final void setRunning(int mode)
	  {
	    this.mode = mode;
	    if (mode == 1) 
	    {
	      this.running = true;
		  TSunami.gameCanvas.updateSoftKeys();
		  TSunami.gameCanvas.startRepeatTimer();
	    } 
	    else 
	    if (mode == 0) 
	    {
	      this.running = false;
	      this.totalBytes = 0;
	      this.bytesDone = 0;
	    }
	  }
	  
	   protected static final boolean usesProxy() 
	  {
	    return useProxy;
	  }
	  
	 
	 protected final byte[] getBody() 
	  {
	    return this.body;
	  }
	  
	 
	  protected final String getStatus()
	  {
	    return this.statusCode;
	  }
	  
	  /**
	   * Closes the connection and the tracker's streams before turning the status text into a
	   * number, so every exit of sendRequest releases them. Text that does not parse, including
	   * null, yields 999; "003" yields 3.
	   */
	  private static int parseCode(String status, WapHttpConnection conn, FileTransfer tracker)
	  {
	    if (conn.isOpen()) 
	    {
	      conn.close();
	    }
	    if (tracker != null) 
	    {
	      try
	      {
	        tracker.closeStreams();
	      }
	      catch (Throwable ignored) {}
	    }
	    int result = 999;
	    try
	    {
	      result = Integer.parseInt(status);
	    }
	    catch (Throwable ignored) {}
	    return result;
	  }
	  
	   /**
	    * Replaces each array with an empty one rather than null, so addKey's length check works
	    * and later growth starts from zero.
	    */
	   protected static final void clearCache()
	   {
	    cachedKeys = new int[0];
	    cachedTypes = new int[0];
	    cachedDates = new int[0];
	    cachedTimes = new int[0];
	    cacheCount = 0;
	    cachedData = new byte[0][];
	    System.gc();
	  }
	  
	  /**
	   * Matches on the hash of the address only and scans from the newest entry, removing just the
	   * first match it finds.
	   */
	  protected static final void removeFromCache(String url)
	  {
	    int hash = TextUtil.hashString(url);
	    for (int i = cacheCount - 1; i >= 0; i--) 
	    {
	      if (cachedKeys[i] == hash) 
	      {
	        removeEntry(i);
	        return;
	      }
	    }
	  }
	  
	  /**
	   * Shifts every entry after idx one slot left in all five arrays so they stay aligned. For
	   * example, with cacheCount 4 and idx 1, entries 2 and 3 move to slots 1 and 2 and cacheCount
	   * becomes 3.
	   */
	  private static void removeEntry(int idx)
	  {
	    System.arraycopy(cachedKeys, idx + 1, cachedKeys, idx, cacheCount - idx - 1);
	    System.arraycopy(cachedTypes, idx + 1, cachedTypes, idx, cacheCount - idx - 1);
	    System.arraycopy(cachedDates, idx + 1, cachedDates, idx, cacheCount - idx - 1);
	    System.arraycopy(cachedTimes, idx + 1, cachedTimes, idx, cacheCount - idx - 1);
	    System.arraycopy(cachedData, idx + 1, cachedData, idx, cacheCount - idx - 1);
	    cacheCount--;
	  }
	  
	  /**
	   * Recomputes the total on each call, which makeRoom relies on after every eviction.
	   */
	  private static final synchronized int cachedSize()
	  {
	    int total = 0;
	    for (int k = 0; k < cacheCount; k++) 
	    {
	      total += cachedData[k].length;
	    }
	    return total;
	  }
	  
	   /**
	    * Scans from the oldest entry and returns its bytes without any expiry check, or null when
	    * no hash matches.
	    */
	   protected static synchronized byte[] getCached(String key) 
	   {
	    byte[] result = null;
	    int hashCode = TextUtil.hashString(key);
	    for (int i = 0; i < cacheCount; i++)
	    {
	      if (cachedKeys[i] == hashCode) 
	      {
	        result = cachedData[i];
	        break;
	      }
	    }
	    return result;
	  }
	  
	   /**
	    * Evicts from slot 0, the oldest entry, until the new body fits. For example, with 20000
	    * bytes cached and a 6000-byte body, entries go until the total is at most 18576. Because
	    * data never exceeds the limit, the loop stops at the latest when the cache is empty.
	    */
	   private static final synchronized boolean makeRoom(byte[] data) 
	  {
	    if (data.length > cacheLimit) 
	    {
	      return false;
	    }
	    int totalSize = cachedSize();
	    while (totalSize + data.length > cacheLimit) 
	    {
	      removeEntry(0);
	      totalSize = cachedSize();
	    }
	    return true;
	  }
	  
	  /**
	   * Writes the key at slot cacheCount, growing all five arrays to cacheCount + 10 when full;
	   * an empty cache grows to 10 slots. It must run first in the add sequence because it is the
	   * only step that enlarges the arrays.
	   */
	  private static final synchronized void addKey(int k)
	  {
	    if (cacheCount >= cachedKeys.length) 
	    {
	      int oldLen = cachedKeys.length;
	      int[] tmp = new int[oldLen];
	      System.arraycopy(cachedKeys, 0, tmp, 0, oldLen);
	      cachedKeys = new int[cacheCount + 10];
	      System.arraycopy(tmp, 0, cachedKeys, 0, oldLen);
	      System.arraycopy(cachedTypes, 0, tmp, 0, oldLen);
	      cachedTypes = new int[cacheCount + 10];
	      System.arraycopy(tmp, 0, cachedTypes, 0, oldLen);
	      System.arraycopy(cachedDates, 0, tmp, 0, oldLen);
	      cachedDates = new int[cacheCount + 10];
	      System.arraycopy(tmp, 0, cachedDates, 0, oldLen);
	      System.arraycopy(cachedTimes, 0, tmp, 0, oldLen);
	      cachedTimes = new int[cacheCount + 10];
	      System.arraycopy(tmp, 0, cachedTimes, 0, oldLen);
	      byte[][] btmp = new byte[cacheCount + 10][];
	      System.arraycopy(cachedData, 0, btmp, 0, oldLen);
	      cachedData = btmp;
	    }
	    cachedKeys[cacheCount] = k;
	  }
	  
	  /**
	   * Stores the first eight characters of lastMod as a date stamp and characters 8 to 13 as a
	   * time stamp, for loadFromCache to compare with TextUtil. A missing, short or non-numeric
	   * value stores 0 for both, which means the entry never expires.
	   */
	  private static final synchronized void setExpiry(String lastMod)
	   {
	    if ((lastMod != null) && (lastMod.length() > 0)) 
	    {
	      try 
	      {
	        cachedDates[cacheCount] = Integer.parseInt(lastMod.substring(0, 8));
	        cachedTimes[cacheCount] = Integer.parseInt(lastMod.substring(8, 14));
	      }
	      catch (Throwable ex) 
	      {
	        cachedDates[cacheCount] = 0;
	        cachedTimes[cacheCount] = 0;
	      }
	    }
	    else
	    {
	      cachedDates[cacheCount] = 0;
	      cachedTimes[cacheCount] = 0;
	    }
	  }
	  
	  private static final synchronized void setType(int tp) 
	  {
	    cachedTypes[cacheCount] = tp;
	  }
	  
	  /**
	   * Must be the last add step: the earlier steps write slot cacheCount, and only this one
	   * advances it.
	   */
	  private static final synchronized void addEntry(byte[] body)
	  {
	    cachedData[cacheCount] = body;
	    cacheCount++;
	  }
	  
	  /**
	   * Returns true both on a hit and when an expired entry was dropped; only cacheHit tells them
	   * apart. An entry expires when today's date stamp is past its stored date, or the dates are
	   * equal and the current time stamp is past its stored time.
	   */
	  private final boolean loadFromCache(String url)
	  {
	    int hashCode = TextUtil.hashString(url);
	    for (int i = 0; i < cacheCount; i++) 
	    {
	      if (cachedKeys[i] == hashCode) 
	      {
	        if (cachePolicy == expiryMode) 
	        {
	          boolean expired = false;
	          if (cachedDates[i] != 0) 
	          {
	            int timeDiff = TextUtil.getDateStamp() - cachedDates[i];
	            if (timeDiff > 0) 
	            {
	              expired = true;
	            } 
	            else 
	            {
	              if ((timeDiff == 0) && (TextUtil.getTimeStamp() - cachedTimes[i] > 0)) 
	              {
	                expired = true;
	              }
	            }
	          }
	          if (expired) 
	          {
	            // an expired entry is dropped and the caller goes to the network
	            removeFromCache(url);
	            return true;
	          }
	        }
	        this.cacheHit = true;
	        this.contentTypeCode = cachedTypes[i];
	        // Puts the bytes where a type-2 network load would have placed them: altBody for the
	        // seven codes sendRequest routes there, and body for every other code.
	        switch (this.contentTypeCode) 
	        {
	        case -167469893: 
	        case 1802731182: 
	        case -1325825826: 
	        case 1407873182: 
	        case 1718254516: 
	        case 1146186027: 
	        case -1745973765: 
	          this.altBody = cachedData[i];
	          this.bodyLength = altBody.length;
	          break;
	        default: 
	          this.body = cachedData[i];
	          this.bodyLength = body.length;
	        }
	        this.url = url;
	        // Entries are only stored after a 200 answer, so a hit reports that status.
	        this.statusCode = "200";
	        return true;
	      }
	    }
	    return false;
	  }
	  
	  /**
	   * Resolves target alone, with url kept only as the Referer, and issues a GET with a 15000 ms
	   * timeout. Any failure is swallowed, leaving the status null.
	   */
	  protected CachingHttpLoader(String url, String target, FileTransfer tracker)
	  {
	    this.tracker = tracker;
	    this.referer = url;
	    try
	    {
	      url = TextUtil.normalizeUrl(TextUtil.addTrailingSlash(target));
	      requestUrl(url, null, 0, null, 0, 15000);
	    }
	    catch (Throwable ignored) {}
	  }
	  
	  protected CachingHttpLoader() {}
	  
	  /**
	   * The refer address serves both as the Referer header and as the base for resolving url. A
	   * null or empty url leaves the instance untouched apart from the referer and flags.
	   */
	  protected final void fetch(String refer, String url, byte[] data, int len, int type, int timeout, boolean prog)
	  {
	    this.referer = refer;
	    this.reportProgress = prog;
	    this.formValues = null;
	    this.lineIndex = -1;
	    if ((url != null) && (url.length() != 0)) 
	    {
	      url = TextUtil.normalizeUrl(TextUtil.addTrailingSlash(TextUtil.resolveUrl(refer, url)));
	      if (url.startsWith("file:"))
	      {
	        // A phone file (file browser, download list) is read from the file system, typed by its name.
	        this.body = this.altBody = FileTransfer.readFile(url);
	        this.contentTypeCode = TextUtil.hashString(GameCanvas.fileType(url));
	        this.url = url;
	        this.statusCode = this.body == null ? "404" : "200";
	        return;
	      }
	      if (useCache) 
	      {
	        if (!loadFromCache(url)) 
	        {
	          // Tries a second cache key with "/" appended when the first lookup finds nothing.
	          loadFromCache(new StringBuffer(String.valueOf(url)).append("/").toString());
	        }
	        if (this.reportProgress)
	        {
	          setRunning(1);
	        }
	      }
	      // An expired entry leaves cacheHit false, so that case also reaches the network.
	      if (!this.cacheHit) 
	      {
	        try 
	        {
	          requestUrl(url, data, len, null, type, timeout);
	        }
	        catch (Throwable ignored) {}
	        // Caches only non-offline 200 answers; statusCode stays null if requestUrl threw
	        // before any status was read.
	        if ((!GameCanvas.offlineMode) && (saveToCache) && (statusCode != null) && (statusCode.startsWith("200"))) 
	        {
	          switch (this.contentTypeCode)
	          {
	          case -167469893: 
	          case 1802731182: 
	          case -1325825826: 
	          case 1407873182: 
	          case 1718254516: 
	          case 1146186027: 
	          case -1745973765: 
	            // The entry is keyed by this.url, which sendRequest may have changed through a
	            // redirect-style header, so it can differ from the requested url. A body over
	            // cacheLimit is simply not cached.
	            if (!makeRoom(altBody)) 
	            {
	              return;
	            }
	            addKey(TextUtil.hashString(this.url));
	            setExpiry(lastModified);
	            setType(this.contentTypeCode);
	            addEntry(altBody);
	            return;
	          // This one code caches body instead of altBody; every other code is not cached.
	          case 730875644: 
	            if (makeRoom(body)) 
	            {
	              addKey(TextUtil.hashString(this.url));
	              setExpiry(lastModified);
	              setType(this.contentTypeCode);
	              addEntry(body);
	            }
	            break;
	          }
	        }
	      }
	    }
	  }
	  
	  protected CachingHttpLoader(String refer, String url, byte[] data, int len, int type, int timeout, boolean prog) 
	  {
	    fetch(refer, url, data, len, type, timeout, prog);
	  }
	  
	  /**
	   * Looks up the exact hash without expiry checks and always fills body. On a miss it issues a
	   * plain GET, type 0, so sendRequest fills body for every content type, which is why body is
	   * cached here even for the seven codes that fetch stores from altBody.
	   */
	  protected CachingHttpLoader(String url, byte[] data, int len) 
	  {
	    this.formValues = null;
	    this.lineIndex = -1;
	    int hashCode = TextUtil.hashString(url);
	    for (int i = 0; i < cacheCount; i++) 
	    {
	      if (cachedKeys[i] == hashCode) 
	      {
	        this.contentTypeCode = cachedTypes[i];
	        this.body = cachedData[i];
	        this.bodyLength = body.length;
	        this.url = url;
	        this.statusCode = "200";
	        return;
	      }
	    }
	    try
	    {
	      requestUrl(url, null, 0, null, 0, 15000);
	      if ((saveToCache) && (this.statusCode.startsWith("200"))) 
	      {
	        switch (this.contentTypeCode) 
	        {
	        case -167469893: 
	        case 1802731182: 
	        case -1325825826: 
	        case 1407873182: 
	        case 1718254516: 
	        case 1146186027: 
	        case -1745973765: 
	          if (!makeRoom(body)) 
	          {
	            return;
	          }
	          addKey(TextUtil.hashString(url));
	          setExpiry(lastModified);
	          setType(this.contentTypeCode);
	          addEntry(body);
	          return;
	        case 730875644: 
	          if (makeRoom(body)) 
	          {
	            addKey(TextUtil.hashString(url));
	            setExpiry(lastModified);
	            setType(this.contentTypeCode);
	            addEntry(body);
	          }
	          break;
	        }
	      }
	    }
	    catch (Throwable ex)
	    {
	      // the checked exception leaves the constructor undeclared
	      throw throwUnchecked(new Exception(new StringBuffer("error while getting file ").append(ex).toString()));
	    }
	  }

	
	  
	  /**
	   * Sends one request and fills url, contentType, contentTypeCode, charset, statusCode and the
	   * body fields, returning the status as a number through parseCode. Internal failures use
	   * pseudo-statuses: 003 when the connection cannot open or the status cannot be read, 005
	   * when a raw write fails, 006 when header parsing fails and 007 when body reading fails.
	   */
	  private int sendRequest(String protocol, String address, int hostPort, String path, byte[] data, String unused, int type,
	      int timeout)
	    {
	      this.startTime = System.currentTimeMillis();
	      DataInputStream ds = null;
	      ByteArrayOutputStream bf = null;
	      WapHttpConnection con = null;
	      int fullSize = 0;
	      this.url = null;
	      this.contentType = null;
	      this.bodyLength = 0;
	      this.body = null;
	      this.statusCode = null;
	      Hashtable cookies = null;
	      // A type-1 request keeps the formValues array but clears its slots, creating an empty
	      // array on first use.
	      if (type == 1)
	      {
	        if ((this.formValues != null) && (this.formValues.length > 0)) 
	        {
	          for (int k = 0; k < this.formValues.length; k++) 
	          {
	            this.formValues[k] = null;
	          }
	        }
	        else if (this.formValues == null)
	        {
	          this.formValues = new String[0];
	        }
	      }
	      String method = null;
	      // Type 3 sends no method line; its data is written raw, and every other type is a POST
	      // when data exists and a GET otherwise.
	      if (type != 3) 
	      {
	        if (data != null) 
	        {
	          method = "POST";
	        }
	        else 
	        {
	          method = "GET";
	        }
	      }
	      if (this.reportProgress) 
	      {
	        setRunning(1);
	      }
	      // A failed open is retried once before giving up with 003.
	      con = new WapHttpConnection(protocol, address, hostPort, false, path, method, timeout);
	      if (!con.isOpen()) 
	      {
	        con = new WapHttpConnection(protocol, address, hostPort, false, path, method, timeout);
	        if (!con.isOpen())
	        {
	          this.statusCode = "003";
	          return parseCode(this.statusCode, con, null);
	        }
	      }
	      ds = con.getInputStream();
	      if (type == 3) 
	      {
	        try 
	        {
	          con.write(data);
	        }
	        catch (IOException ex) 
	        {
	          this.statusCode = "005";
	          return parseCode(this.statusCode, con, null);
	        }
	      }
	      else 
	      {
	        try 
	        {
	          if ((this.tracker != null) && (this.tracker.running)) 
	          {
	            // A running tracker resumes from what it already has; for example, 5000 bytes
	            // transferred requests "bytes=5000-".
	            con.setHeader("Range", new StringBuffer("bytes=").append(this.tracker.transferred).append("-").toString());
	          }
	          con.setHeader("Connection", "Close");
	          // Direct requests ask for compressed and WAP-friendly content, while proxied ones
	          // send the proxy's own download and agent headers instead.
	          if (!useProxy) 
	          {
	            con.setHeader("Accept-Encoding", "gzip,x-gzip");
	            con.setHeader("Accept", "text/vnd.wap.wml;q=0.9,application/vnd.wap.xhtml+xml;q=0.6,application/xhtml+xml;q=0.6,text/html;q=0.6,image/*;q=0.6,*/*;q=0.1");
	            
	            con.setHeader("Accept-Charset", "utf-8;q=0.7,gb2312;q=0.3,*;q=0.3");
	          }
	          else 
	          {
	            if (this.tracker != null) 
	            {
	              con.setHeader("WAProxDownload", "true");
	            }
	            con.setHeader("WAProxAgent", GameCanvas.proxyAgent);
	          }
	          if (this.referer != null) 
	          {
	            con.setHeader("Referer", this.referer);
	          }
	          if (connectionMode == 1) 
	          {
	            con.setHeader("Host", proxyAddress);
	          }
	          // The jar is created lazily so that Set-Cookie handling below can always store into
	          // it.
	          if (cookieJar == null) 
	          {
	            cookieJar = new Hashtable(1);
	          }
	          if (useCookies)
	          {
	            cookies = (Hashtable)cookieJar.get(address);
	            
	            if (cookies != null) 
	            {
	              StringBuffer cookieStr = new StringBuffer();
	              Enumeration names = cookies.keys();
	              while (names.hasMoreElements()) 
	              {
	                String cookieName = (String)names.nextElement();
	                cookieStr.append(cookieName);
	                cookieStr.append("=");
	                cookieStr.append(cookies.get(cookieName));
	                // Every pair, including the last, ends with the separator, so a host holding
	                // a=1 and b=2 sends "a=1;--b=2;--" through the proxy. Pair order follows the
	                // Hashtable's enumeration.
	                cookieStr.append(useProxy ? ";--" : 
	                  "; ");
	              }
	              con.setHeader("Cookie", cookieStr.toString());
	            }
	          }
	          if (data != null) {
	           	String formData = new String(data);
	          	// Form data containing this prefix is sent as multipart/form-data, with each
	          	// prefixed field treated as a file to upload.
	          	if (formData.indexOf("minisoyo_bb_") != -1) 
	            {
	              setRunning(7);
	              // The boundary is unique per request because it embeds the current time in
	              // milliseconds.
	              String boundary = new StringBuffer("----------").append(System.currentTimeMillis()).toString();
	              con.setHeader("Content-Type", new StringBuffer("multipart/form-data; boundary=").append(boundary).toString());
	              if (useProxy) 
	              {
	                con.setHeader("WAProxEncode", "true");
	              }
	              if (connectionMode == 1) 
	              {
	                // Mode 1 writes the request text itself, so this CRLF closes the header
	                // section before the body.
	                con.writeUtf("\r\n");
	              }
	              // The array alternates name and value, so k steps by two.
	              String[] kVP = splitParams(formData);
	              for (int k = 0; k < kVP.length; k += 2) 
	              {
	                StringBuffer sb = new StringBuffer();
	                sb.append("--");
	                sb.append(boundary);
	                sb.append("\r\n");
	                if (kVP[k].startsWith("minisoyo_bb_")) 
	                {
	                  int slashIdx = HtmlUrlCodec.urlDecode(kVP[(k + 1)]).lastIndexOf('/');
	                  // The part name drops the 12-character prefix, so "minisoyo_bb_photo"
	                  // becomes "photo". The file name is the decoded value after its last '/', so
	                  // a value decoding to ".../dir/a.jpg" gives "a.jpg".
	                  sb.append("Content-Disposition: form-data; name=\"").append(kVP[k].substring(12)).append("\"; filename=\"").append(HtmlUrlCodec.urlDecode(new StringBuffer().append(kVP[(k + 1)]).toString()).substring(slashIdx + 1)).append("\"").append("\r\n").append("Content-Type: ").append("application/octet-stream").append("\r\n").append("\r\n");
	                  
	                  con.writeWithLength(sb.toString().getBytes(), -1);
	                  // An empty value opens no file, so the part is sent with an empty content.
	                  FileConnection fc = kVP[(k + 1)].length() == 0 ? null :
	                    (FileConnection)Connector.open(HtmlUrlCodec.urlDecode(new StringBuffer().append(kVP[(k + 1)]).toString()));
	                  InputStream fileIn = null;
	                  try
	                  {
	                    if (fc != null && fc.exists())
	                    {
	                      // During the upload, progress counts file bytes against the file size,
	                      // and both counters are reset once the closing boundary is written.
	                      this.totalBytes = ((int)fc.fileSize());
	                      fileIn = fc.openInputStream();
	                      byte[] buffer = new byte[1024];
	                      int length;
	                      while ((length = fileIn.read(buffer)) > 0)
	                      {
	                        this.bytesDone += length;
	                        con.writeWithLength(buffer, length);
	                      }
	                    }
	                  }
	                  finally
	                  {
	                    // the file is closed also when it is missing or a read or write fails
	                    if (fileIn != null)
	                    {
	                      fileIn.close();
	                    }
	                    if (fc != null)
	                    {
	                      fc.close();
	                    }
	                  }
	                  con.writeWithLength("\r\n".getBytes(), -1);
	                }
	                else
	                {
	                  sb.append("Content-Disposition: form-data; name=\"").append(kVP[k]).append("\"").append("\r\n");
	                  sb.append("\r\n");
	                  sb.append(HtmlUrlCodec.urlDecode(kVP[(k + 1)])).append("\r\n");
	                  con.writeWithLength(sb.toString().getBytes(), -1);
	                }
	              }
	              con.writeWithLength(new StringBuffer("--").append(boundary).append("--\r\n").toString().getBytes(), -1);
	              this.totalBytes = 0;
	              this.bytesDone = 0;
	            }
	            else
	            {
	              con.setHeader("Content-Type", "application/x-www-form-urlencoded");
	              if (useProxy)
	              {
	                con.setHeader("WAProxEncode", "true");
	                // Through the proxy the form data is base64-encoded and preceded by
	                // WapHttpConnection.lengthPrefix of the encoded length, and Content-Length
	                // covers that whole prefixed payload.
	                String enc = TextUtil.base64Encode(data);
	                byte[] reqData = new StringBuffer(String.valueOf(WapHttpConnection.lengthPrefix(enc.length()))).append(enc).toString().getBytes();
	                con.setHeader("Content-Length", new StringBuffer().append(reqData.length).toString());
	                if (connectionMode == 1) 
	                {
	                  con.writeUtf("\r\n");
	                }
	                con.write(reqData);
	              }
	              else
	              {
	                con.setHeader("Content-Length", new StringBuffer().append(data.length).toString());
	                if (connectionMode == 1) 
	                {
	                  con.writeUtf("\r\n");
	                }
	                con.write(data);
	              }
	            }
	          } else {
	            if (connectionMode == 1) 
	            {
	              con.writeUtf("\r\n");
	            }
	          }
	          if (connectionMode == 1) 
	          {
	            con.flush();
	          }
	        }
	        catch (IOException ex)
	        {
	          // statusCode is still null at this point, so the request reports 999.
	          return parseCode(this.statusCode, con, null);
	        }
	      }
	      if (this.reportProgress) 
	      {
	        setRunning(2);
	      }
	      if (connectionMode == 0)
	      {
	        // Mode 0 takes the final address from the connection; otherwise, or when that is null,
	        // it is rebuilt below.
	        this.url = con.getRemoteHeader();
	      }
	      if (this.url == null) 
	      {
	        StringBuffer urlBuf = new StringBuffer();
	        urlBuf.append("http://");
	        urlBuf.append(address);
	        if (hostPort != 80) 
	        {
	          urlBuf.append(":");
	          urlBuf.append(hostPort);
	        }
	        urlBuf.append(path);
	        this.url = urlBuf.toString();
	      }
	      if (connectionMode == 0)
	      {
	        this.contentType = con.getContentType();
	      }
	      // Settings are saved once, on the first response of the run.
	      if (!GameCanvas.settingsSaved) 
	      {
	        GameCanvas.settingsSaved = true;
	        GameCanvas.saveSettings();
	      }
	      
	      try
	      {
	        if (connectionMode == 0) 
	        {
	          this.statusCode = con.getResponseCode();
	          con.getResponseMessage();
	        }
	        else
	        {
	          // Characters 9 to 11 of a raw status line hold the code, so "HTTP/1.1 404 Not Found"
	          // gives "404". A short line throws and becomes 003.
	          this.statusCode = readLine(ds).substring(9, 12);
	        }
	      }
	      catch (Throwable e)
	      {
	        this.statusCode = "003";
	        return parseCode(this.statusCode, con, null);
	      }
	      int contentLength = 0;
	      
	      String headerName = null;
	      boolean usePrx = CachingHttpLoader.useProxy;
	      do
	      {
	        try
	        {
	          if (connectionMode == 0) 
	          {
	            // lineIndex starts at -1 from fetch, so the first name read is at index 0.
	            headerName = con.getHeaderName(++this.lineIndex);
	          }
	          else 
	          {
	            String buffLine = readLine(ds);
	            // A blank line ends the raw header block.
	            if (buffLine.length() == 0) 
	            {
	              this.headerParser = null;
	              headerName = null;
	            }
	            else 
	            {
	              this.headerParser = new ParamEntry(buffLine, this);
	              headerName = this.headerParser.getName();
	            }
	          }
	          if (headerName != null)
	          {
	            // Names are hashed in upper case, so headers match regardless of case.
	            int headerId = TextUtil.hashString(headerName.toUpperCase());
	            switch (headerId)
	            {
	            case -435992301: 
	            case -943476853: 
	              this.contentType = readHeaderValue(con);
	              break;
	            case -2073183690: 
	            {
	              String range;
	              int slashIdx;
	              if ((this.tracker != null) && ((range = readHeaderValue(con)) != null) && ((slashIdx = range.indexOf("/")) != -1))
	              {
	                // Only the total after the slash is kept, so "bytes 100-199/1000" gives
	                // fullSize 1000, which is later used as the tracker's total for a 206 answer.
	                fullSize = Integer.parseInt(range.substring(slashIdx + 1, range.length()));
	              }
	              break;
	            }
	            case 611641340: 
	            {
	              // The value is re-decoded as UTF-8, then the part after '=' is kept, quotes are
	              // stripped and any path up to the last '/' or '\' is removed. For example,
	              // attachment; filename="dir/a.txt" yields "a.txt", while "." or ".." leave no
	              // name.
	              this.fileName = readHeaderValue(con);
	              try 
	              {
	                this.fileName = new String(this.fileName.getBytes(), "UTF-8");
	              }
	              catch (Throwable ignored) {}
	              int eqIdx;
	              if ((eqIdx = this.fileName.indexOf('=')) != -1) 
	              {
	                this.fileName = this.fileName.substring(eqIdx + 1);
	                if (this.fileName.startsWith("\"")) 
	                {
	                  this.fileName = this.fileName.substring(1, this.fileName.length() - 1);
	                }
	                int pathIdx = Math.max(this.fileName.lastIndexOf('/'), this.fileName.lastIndexOf('\\'));
	                if (pathIdx != -1) 
	                {
	                  this.fileName = this.fileName.substring(pathIdx + 1);
	                }
	                if ((this.fileName.equals(".")) || (this.fileName.equals(".."))) 
	                {
	                  this.fileName = null;
	                }
	              }
	              else 
	              {
	                this.fileName = null;
	              }
	              break;
	            }
	            case 1406282906: 
	              // This header makes the body be read as proxy-encoded even when useProxy is off.
	              usePrx = true;
	              break;
	            case 394895340: 
	            case -1612495537: 
	              try 
	              {
	                // The header value is resolved against the current address, so a relative
	                // value still gives an absolute url.
	                this.url = TextUtil.resolveUrl(this.url, readHeaderValue(con));
	              }
	              catch (Throwable ignored) {}
	              break;
	            case -1912463283: 
	              this.lastModified = readHeaderValue(con);
	              break;
	            case -1797367405: 
	              // A non-numeric length throws, and the whole request ends with 006.
	              contentLength = Integer.parseInt(readHeaderValue(con).trim());
	              break;
	            case -254628026: 
	              if (useCookies)
	              {
	                // cookies is the host's existing table when useCookies was on at send time, so
	                // new cookies merge with stored ones.
	                if (cookies == null) 
	                {
	                  cookies = new Hashtable();
	                }
	                String cookieLine = readHeaderValue(con);
	                int semiIdx;
	                // Only the first name=value before ';' is kept, so "sid=abc; Path=/" stores
	                // sid = abc.
	                if ((semiIdx = cookieLine.indexOf(";")) >= 0) 
	                {
	                  cookieLine = cookieLine.substring(0, semiIdx);
	                }
	                int eqIdx;
	                if ((eqIdx = cookieLine.indexOf("=")) >= 0) 
	                {
	                  cookies.put(cookieLine.substring(0, eqIdx), cookieLine.substring(eqIdx + 1));
	                }
	                cookieJar.put(address, cookies);
	              }
	              break;
	            case 260389940: 
	              // the proxy sends several cookies separated by ";--"
	              if (useCookies)
	              {
	                if (cookies == null) 
	                {
	                  cookies = new Hashtable();
	                }
	                String cookieLine = readHeaderValue(con);
	                int sepIdx;
	                // Only parts ending in ";--" are stored, so "a=1;--b=2;--" stores a and b.
	                while ((sepIdx = cookieLine.indexOf(";--")) >= 0)
	                {
	                  String part = cookieLine.substring(0, sepIdx);
	                  cookieLine = cookieLine.substring(sepIdx + 3);
	                  int eqIdx;
	                  if ((eqIdx = part.indexOf("=")) >= 0) 
	                  {
	                    cookies.put(part.substring(0, eqIdx), part.substring(eqIdx + 1));
	                  }
	                }
	                cookieJar.put(address, cookies);
	              }
	              break;
	            case -1249361726: 
	            case -626261819: 
	            case 1133873951: 
	              readHeaderValue(con);
	              break;
	            case -1160578441: 
	              readHeaderValue(con).length();
	              break;
	            case -714846400: 
	              if (useProxy) 
	              {
	                // Through the proxy this header's value replaces the status taken from the
	                // response line.
	                this.statusCode = readHeaderValue(con);
	              }
	              break;
	            }
	          }
	        }
	        catch (Throwable e)
	        {
	          this.statusCode = "006";
	          return parseCode(this.statusCode, con, null);
	        }
	      } while ((headerName != null) || ((headerName == null) && (this.lineIndex == 0)));
	      // The final address is normalized with a trailing slash, which is the form that fetch's
	      // cache keys and lookups use.
	      this.url = TextUtil.addTrailingSlash(this.url);
	      if (this.contentType == null) 
	      {
	        this.contentType = "application/unknown";
	      }
	      this.contentType = this.contentType.toLowerCase();
	      int idx;
	      // Only the media type before ';' is hashed, and only a first parameter named charset is
	      // kept. "Text/HTML; Charset=UTF-8" gives the hash of "text/html" and charset "utf-8".
	      if ((idx = this.contentType.indexOf(';', 0)) != -1) 
	      {
	        this.contentTypeCode = TextUtil.hashString(contentType.substring(0, idx));
	        String params = this.contentType.substring(idx + 1).trim();
	        
	        if ((idx = params.indexOf('=', 0)) != -1) 
	        {
	          String name = params.substring(0, idx).toLowerCase();
	          String value = params.substring(idx + 1).toLowerCase();
	          if ("charset".equals(name)) 
	          {
	            this.charset = value;
	          }
	        }
	      }
	      else 
	      {
	        this.contentTypeCode = TextUtil.hashString(this.contentType);
	      }
	      
	      if (this.reportProgress) 
	      {
	        setRunning(3);
	      }
	      // Bodies are read only for 200 and 206; any other status leaves both body arrays null.
	      if ((this.statusCode.equals("200")) || (this.statusCode.equals("206"))) 
	      {
	        bf = new ByteArrayOutputStream();
	        if (contentLength <= 0) {
	          contentLength = con.getContentLength();
	        }
	        byte[] buffer = null;
	        if (contentLength > 0) 
	        {
	          if (this.reportProgress) 
	          {
	            this.totalBytes = contentLength;
	          }
	          // The read buffer is the declared length when that is at most 1024 bytes, and 1024
	          // otherwise, so a 300-byte body uses a 300-byte buffer.
	          if (contentLength <= 1024) 
	          {
	            buffer = new byte[contentLength];
	          }
	          else 
	          {
	            buffer = new byte[1024];
	          }
	        }
	        else 
	        {
	          buffer = new byte[1024];
	        }
	        boolean transferring = true;
	        int bRead;
	        if (this.tracker != null) 
	        {
	          // A name suggested to the tracker beforehand takes precedence over the server's file
	          // name.
	          if ((this.fileName != null) && (this.fileName.length() > 0) && (this.tracker.suggestedName == null)) 
	          {
	            this.tracker.fileName = this.fileName;
	          }
	          if (this.statusCode.equals("206")) 
	          {
	            this.tracker.totalSize = fullSize;
	          }
	          else if (contentLength > 0) 
	          {
	            this.tracker.totalSize = contentLength;
	          }
	          if ((this.tracker.running) && (this.statusCode.equals("200"))) 
	          {
	            // A 200 answer to a resumed download means the whole file is coming again, so the
	            // tracker's streams are closed first.
	            this.tracker.closeStreams();
	          }
	        }
	        // without a tracker only these content types have their body read
	        switch (this.contentTypeCode)
	        {
	        case 730875644: 
	        case 1816303473: 
	        case 599505716: 
	        case -167469893: 
	        case 1407873182: 
	        case -1745973765: 
	        case 1718254516: 
	        case 1146186027: 
	        case 1802731182: 
	        case -1190429759: 
	        case 1808063054: 
	        case -110509959: 
	        case -154296973: 
	        case 1811996307: 
	        case -1722262543: 
	        case -1531620661: 
	          break;
	        default: 
	          if (this.tracker == null) 
	          {
	            transferring = false;
	          }
	        }
	        // With a tracker, reading also stops once the tracker reports it is no longer
	        // downloading, or when writeChunk returns false.
	        while (transferring && ((this.tracker == null) || (this.tracker.isDownloading())))
	        {
	          try
	          {
	            bRead = con.readBody(buffer, buffer.length, usePrx);
	            if (bRead <= 0) 
	            {
	              // A read of zero or fewer bytes marks the end of the body and finishes the
	              // tracker.
	              transferring = false;
	              if (this.tracker != null) {
	                this.tracker.setState(0);
	                this.tracker.closeStreams();
	              }
	            }
	            if (bRead > 0) 
	            {
	              if (this.reportProgress) 
	              {
	                if (usePrx) 
	                {
	                  // In proxy mode the connection's counting stream reports the bytes consumed
	                  // so far, which the loop uses in place of summing bRead.
	                  this.bytesDone = ((StreamCounter)con.bodyStream).bytesRead;
	                }
	                else
	                {
	                  this.bytesDone += bRead;
	                }
	              }
	              if (this.tracker != null) 
	              {
	                transferring = this.tracker.writeChunk(buffer, bRead, usePrx && !this.statusCode.equals("206"), usePrx ? ((StreamCounter)con.bodyStream).bytesRead : 0);
	              }
	              else 
	              {
	                bf.write(buffer, 0, bRead);
	              }
	            }
	          }
	          catch (Throwable ex)
	          {
	            if (this.tracker != null) 
	            {
	              this.tracker.fail();
	            }
	            this.statusCode = "007";
	            // The tracker is marked failed before its streams are closed by parseCode.
	            return parseCode(this.statusCode, con, this.tracker);
	          }
	        }
	        if (this.tracker != null) 
	        {
	          // For a tracked download the reported length is everything the tracker holds,
	          // including bytes from an earlier resumed part.
	          this.bodyLength = this.tracker.transferred;
	        }
	        else 
	        {
	          this.bodyLength = bf.size();
	        }
	        totalBytesReceived += this.bodyLength;
	        sessionBytes += this.bodyLength;
	        GameCanvas.saveSettings();
	        if (this.tracker == null)
	        {
	          // Only type 2 routes bytes to altBody: the first three codes always do, the next
	          // four only on 200 and not on 206. Every other case fills body.
	          switch (type) 
	          {
	          case 2: 
	            switch (this.contentTypeCode) 
	            {
	            case -167469893: 
	            case 1802731182: 
	            case -1325825826: 
	              this.altBody = bf.toByteArray();
	              break;
	            case 1407873182: 
	            case 1718254516: 
	            case 1146186027: 
	            case -1745973765: 
	              if (this.statusCode.equals("200"))
	              {
	                this.altBody = bf.toByteArray();
	              }
	              else
	              {
	                this.body = bf.toByteArray();
	              }
	              break;
	            default: 
	              this.body = bf.toByteArray();
	            }
	            break;
	          default: 
	            this.body = bf.toByteArray();
	          }
	        }
	      }
	      return parseCode(this.statusCode, con, this.tracker);
	    }
	  
	 
	  /**
	   * Splits form data on '&' into a flat name, value, name, value array. "a=1&b&c=3" gives a,
	   * 1, b, "", c, 3, and "a=1&" gives only a, 1, with empty input giving an empty array.
	   */
	  private static String[] splitParams(String data) 
	  {
	    Vector v = new Vector();
	    int idx = 0;
	    while ((idx = data.indexOf("&")) != -1) 
	    {
	      String kv = data.substring(0, idx);
	      addPair(v, kv);
	      data = data.substring(idx + 1, data.length());
	    }
	    if ((data != null) && (!data.equals(""))) 
	    {
	      addPair(v, data);
	    }
	    String[] result = new String[v.size()];
	    v.copyInto(result);
	    return result;
	  }
	  
	  /**
	   * Names and values are trimmed, and a pair without '=' gets an empty value.
	   */
	  private static void addPair(Vector v, String pairStr)
	  {
	    int idx = pairStr.indexOf('=');
	    if (idx != -1) 
	    {
	      v.addElement(pairStr.substring(0, idx).trim());
	      v.addElement(pairStr.substring(idx + 1).trim());
	    }
	    else
	    {
	      v.addElement(pairStr.trim());
	      v.addElement("");
	    }
	  }
	  
	  /**
	   * TextUtil.splitUrl's slots are used as host (0), port (1), three path pieces joined in
	   * order (2 to 4) and protocol (5). An empty port means 80, and a non-numeric one throws
	   * NumberFormatException to the caller.
	   */
	  private int requestUrl(String url, byte[] data, int len, String proxy, int type, int timeout)
	  {
	    String[] parsedUrl = TextUtil.splitUrl(url);
	    String strPort = parsedUrl[1];
	    int port = 80;
	    if (strPort.length() != 0) 
	    {
	      port = Integer.parseInt(strPort);
	    }
	    return sendRequest(parsedUrl[5], parsedUrl[0], port, new StringBuffer(String.valueOf(parsedUrl[2])).append(parsedUrl[3]).append(parsedUrl[4]).toString(), data, null, type, timeout);
	  }
	  
	   /**
	    * Mode 0 reads the value at the header index just advanced; mode 1 reads it from the line
	    * parsed in the same pass.
	    */
	   private final String readHeaderValue(WapHttpConnection hc)
	   {
	    if (connectionMode == 0)
	    {
	      return hc.getHeaderValue(this.lineIndex);
	    }
	    return this.headerParser.getValue();
	  }
	  
	  /**
	   * Reads bytes up to LF, dropping every CR, and decodes them with the platform's default
	   * charset. End of stream before an LF throws EOFException from DataInputStream.
	   */
	  private static String readLine(DataInputStream ds) throws IOException
	  {
	    ByteArrayOutputStream bf = new ByteArrayOutputStream();
	    int pos = 0;
	    byte cc;
	    while ((cc = ds.readByte()) != 10)
	    {
	      if (cc != 13) 
	      {
	        bf.write(cc);
	        pos++;
	      }
	    }
	    byte[] result = bf.toByteArray();
	    return new String(result, 0, pos);
	  }

	  /**
	   * The cast to T is erased at run time, so the throwable is rethrown unchanged; the
	   * RuntimeException return type only lets callers write "throw" in front of the call.
	   */
	  private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T
	  {
	    throw (T) thrown;
	  }
	}
