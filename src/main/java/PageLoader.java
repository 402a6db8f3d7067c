/*
 * A worker thread, started by its own constructor, that fetches a url through CachingHttpLoader,
 * follows redirects and turns the body into a rendered page, a plain-text card, an image frame or
 * a download dialog. The outcome lives in status, errorCode and message and goes to the listener's
 * handleResponse from reportStatus at the end of run unless cancelled is set. reportFailure and
 * reportCompletion set cancelled and report status 7 or 8 themselves, except while status is -2,
 * from just before listener.reset until renderPage returns.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

final class PageLoader extends Thread
{

	protected PageLoader(FrameHandler context, BrowserScreen view, String url, byte body[], int postIndex, String referer, int requestType, String title, String charset, boolean forceReload)
	{
		cancelled = false;
		this.forceReload = forceReload;
		this.title = title;
		encoding = charset;
		message = "";
		status = -1;
		listener = view;
		this.referer = referer;
		this.requestType = requestType;
		this.url = url;
		postData = body;
		byteOffset = postIndex;
		this.context = context;
		// start() comes last so every field is assigned before run reads it.
		start();
	}

	protected final void reportFailure()
	{
		connection.setRunning(0);
		if(status != -2)
		{
			// Setting cancelled makes run's later checks throw and keeps its reportStatus from
			// notifying the listener again.
			cancelled = true;
			status = 7;
			listener.handleResponse(status, errorCode, message, requestType);
		}
	}

	protected final void reportCompletion()
	{
		connection.setRunning(0);
		if(status != -2)
		{
			cancelled = true;
			status = 8;
			listener.handleResponse(status, errorCode, message, requestType);
		}
	}

	private void reportStatus()
	{
		connection.setRunning(0);
		if(!cancelled)
			listener.handleResponse(status, errorCode, message, requestType);
	}

	public final void run()
	{
		try
		{
			connection = null;
			if(cancelled)
				throw new Exception();
			if(url != null)
			{
				// A cached copy is dropped before fetching when a body is posted, when request
				// type 8 meets the expiry cache policy, or on a forced reload; urls resolve
				// against context.name when non-empty, else the listener's defaultUrl.
				if(postData != null || requestType == 8 && CachingHttpLoader.cachePolicy == CachingHttpLoader.expiryMode || forceReload)
					CachingHttpLoader.removeFromCache(TextUtil.resolveUrl(context != null && context.name != null && context.name.length() > 0 ? context.name : listener.defaultUrl, url));
				connection = new CachingHttpLoader();
				connection.fetch(context != null && context.name != null && context.name.length() > 0 ? context.name : listener.defaultUrl, url, postData, byteOffset, 2, 0, true);
			}
			String statusLine = connection.getStatus();
			boolean retry;
			// Kept across passes, so that at most 20 redirects are followed in all and a 401 or
			// 407 is retried only once.
			int redirectCount = 0;
			int authAttempt = 0;
			do
			{
				retry = false;
				boolean permanent;
				// Only the X01 to X03 prefixes drop the post body for all later requests; 301, 302
				// and 307 resend it. Each hop asks a fresh loader for the previous loader's url.
				while(((permanent = statusLine.startsWith("X01") || statusLine.startsWith("X02") || statusLine.startsWith("X03")) || statusLine.startsWith("301") || statusLine.startsWith("302") || statusLine.startsWith("307")) && redirectCount < 20)
				{
					if(permanent)
					{
						postData = null;
						byteOffset = 0;
					}
					connection = new CachingHttpLoader(context != null && context.name != null && context.name.length() > 0 ? context.name : listener.defaultUrl, connection.url, postData, byteOffset, 2, 0, true);
					statusLine = connection.getStatus();
					connection.setRunning(5);
					redirectCount++;
					retry = true;
				}

				// authentication is not supported; the status is checked again
				while(authAttempt < 3 && statusLine.startsWith("407"))
				{
					authAttempt = 3;
					retry = true;
				}
				while(authAttempt < 3 && statusLine.startsWith("401"))
				{
					authAttempt = 3;
					retry = true;
				}
			}
			while(retry);

			// Any status but 200 ends here, including a 401 or 407 left after the single retry
			// pass or a chain cut at 20 redirects. parseInt needs a digits-only status line;
			// otherwise the exception reaches the outer catch with errorCode and message
			// unchanged.
			if(!statusLine.startsWith("200"))
			{
				status = -1;
				errorCode = Integer.parseInt(statusLine);
				message = TextUtil.getErrorMessage(errorCode);
				throw new Exception();
			}
			listener.defaultUrl = connection.url;
			int resultCode = connection.contentTypeCode;
			// When redirects changed the url, the listener's request fields are rewritten to
			// describe the request for the final url.
			if(!listener.defaultUrl.equals(listener.requestUrl))
			{
				listener.requestUrl = listener.defaultUrl;
				listener.requestBody = postData;
				listener.requestEncoding = encoding;
				listener.requestTitle = title;
			}
			connection.setRunning(4);
			if(resultCode == 1816303473)
			{
				try
				{
					// A binary body is decoded into altBody and then handled as code -167469893; a
					// decode failure is reported with status 4.
					WmlDecoder decoder = new WmlDecoder();
					OutputBuffer buffer = new OutputBuffer();
					decoder.setWriter(buffer);
					connection.altBody = decoder.decode(new ByteArrayInputStream(connection == null ? null : connection.getBody()));
					resultCode = -167469893;
				}
				catch(Throwable e)
				{
					status = 4;
					throw e;
				}
			}
			if(resultCode == 599505716)
			{
				status = 12;
				resultCode = -167469893;
				connection.altBody = "<wml><card><p>wmlscript unsupported</p></card></wml>".getBytes();
				referer = null;
			}
			// Wraps the raw body in a minimal card, with '<' and '&' escaped and each line ended by
			// a break. The copies use string length as the byte count, which holds for these
			// ASCII literals.
			if(resultCode == -1531620661)
			{
				status = 0;
				resultCode = -167469893;
				String text = "<wml><card><p>";
				String suffix = "</p></card></wml>";
				byte stringData[] = connection == null ? null : connection.getBody();
				ByteArrayOutputStream card = new ByteArrayOutputStream();
				card.write(text.getBytes(), 0, text.length());
				// For example the bytes a<b, a newline and c&d become a&lt;b<br/>c&amp;d.
				for(int i = 0; i < stringData.length; i++)
				{
					String escaped = stringData[i] == '<' ? "&lt;" : stringData[i] == '&' ? "&amp;" : stringData[i] == '\n' ? "<br/>" : null;
					if(escaped == null)
						card.write(stringData[i]);
					else
						card.write(escaped.getBytes(), 0, escaped.length());
				}
				card.write(suffix.getBytes(), 0, suffix.length());
				connection.altBody = card.toByteArray();
			}
			if(resultCode == -167469893)
			{
				listener.documentSize = connection.altBody.length;
				if(cancelled)
					throw new Exception();
				// errorCode 5 and then status 4 are set ahead of parsing, so a later failure in
				// scanning or ParsedNode is reported with them.
				errorCode = 5;
				OpStream scanner = new OpStream(false, connection.altBody);
				String declaredCharset = scanner.evaluate("<wml");
				status = 4;
				if(cancelled)
					throw new Exception();
				if(cancelled)
					throw new Exception();
				scanner.next();
				String charset;
				// A charset found by evaluate("<wml") wins over the one the loader reports.
				if(declaredCharset == null)
					charset = connection.charset;
				else
					charset = declaredCharset;
				ParsedNode parsed = new ParsedNode(scanner, null, connection.altBody, charset);
				parsed.baseUrl = listener.defaultUrl;
				if(cancelled)
					throw new Exception();
				// renderPage's return value becomes the final status.
				status = -2;
				listener.reset();
				status = parsed.renderPage(listener.defaultUrl, referer, listener, resultCode);
			} else
			if(resultCode == 1407873182 || resultCode == -1745973765 || resultCode == 1718254516 || resultCode == 1146186027)
			{
				listener.documentSize = connection.altBody.length;
				resultCode = 1407873182;
				if(cancelled)
					throw new Exception();
				errorCode = 5;
				OpStream scanner = new OpStream(true, connection.altBody);
				String inferredCharset = scanner.evaluate(null);
				status = 4;
				boolean xmlDeclared = false;
				String tag = scanner.next().getText();
				// skip to the html element, reading the charset from an xml declaration on the way
				while(tag == null || !"html".equals(tag.toLowerCase()))
				{
					// Only the first ?xml token is examined; its encoding attribute, found by
					// comparing name hashes, overrides the charset from evaluate. Running out of
					// tokens before html throws, reported as status 4 with errorCode 5.
					if(!xmlDeclared && "?xml".equals(tag))
					{
						xmlDeclared = true;
						if(scanner.current().type == 2 && ((MarkupTokenizer) scanner.current()).attrNameStarts != null)
						{
							int encodingHash = TextUtil.hashString("encoding");
							for(int attr = 0; attr < ((MarkupTokenizer) scanner.current()).attrNameStarts.length; attr++)
							{
								if(TextUtil.hashRange(connection.altBody, ((MarkupTokenizer) scanner.current()).attrNameStarts[attr], ((MarkupTokenizer) scanner.current()).attrNameEnds[attr] - ((MarkupTokenizer) scanner.current()).attrNameStarts[attr]) == encodingHash)
								{
									inferredCharset = new String(connection.altBody, ((MarkupTokenizer) scanner.current()).attrValueStarts[attr], ((MarkupTokenizer) scanner.current()).attrValueEnds[attr] - ((MarkupTokenizer) scanner.current()).attrValueStarts[attr]);
									break;
								}
							}
						}
					}
					if(scanner.next() == null)
						throw new Exception();
					tag = scanner.current().getText();
				}
				if(cancelled)
					throw new Exception();
				if(cancelled)
					throw new Exception();
				String charset;
				if(inferredCharset == null)
					charset = connection.charset;
				else
					charset = inferredCharset;
				ParsedNode parsed = new ParsedNode(scanner, null, connection.altBody, charset);
				if(cancelled)
					throw new Exception();
				status = -2;
				listener.reset();
				parsed.baseUrl = listener.defaultUrl;
				status = parsed.renderPage(listener.defaultUrl, referer, listener, resultCode);
			} else
			if(resultCode != -1190429759 && resultCode != 1808063054 && resultCode != -110509959 && resultCode != -154296973 && resultCode != 1811996307 && resultCode != -1722262543)
			{
				// Any code other than the six image codes opens the unsupported-content dialog.
				showError(resultCode, connection == null ? null : connection.contentType);
			} else
			{
				// image content: show it alone in a new frame
				listener.reset();
				FrameHandler frame = new FrameHandler(listener, "");
				RenderState style = new RenderState();
				DisplayItem block = new DisplayItem(frame, style);
				frame.document = block;
				listener.owner.view.depth = 0;
				// The image is decoded within the canvas's maximum size, and the frame is
				// registered through both addFrame and addEntry.
				Sprite image = ImageLoader.decodeImage(connection == null ? null : connection.getBody(), resultCode, style.backgroundColor, style.textColor, GameCanvas.maxImageWidth(), GameCanvas.maxImageHeight());
				block.addChild(new TextField(image, block, style, "error while loading image", 0));
				listener.addFrame(frame);
				listener.addEntry(frame);
				status = 0;
			}
			// Only a final 200 response to a non-null url records the resolved request url against
			// the listener's current url.
			if(connection != null && connection.getStatus().startsWith("200") && url != null)
				GameCanvas.rememberUrl(TextUtil.resolveUrl(context != null && context.name != null && context.name.length() > 0 ? context.name : listener.defaultUrl, url), listener.getCurrentUrl());
			reportStatus();
		}
		catch(Throwable e)
		{
			// Cancellation throws and every failure lands here; reportStatus still stops the
			// connection and skips the listener once cancelled is set.
			reportStatus();
		}
	}

	/**
	 * Status 6 with only the dialog when dialogChoice is -1. Otherwise the action runs and message
	 * becomes "name (type)". For contentTypeCode 1407873182 the name is the whole url, else the last path
	 * segment before the query, so "a/b/c.jpg?x=1" gives "c.jpg".
	 */
	private final void showError(int contentTypeCode, String msg)
	{
		status = 6;
		message = msg;
		TSunami.gameCanvas.showDialog(GameCanvas.loadString(0), (new StringBuffer()).append(GameCanvas.loadString(94)).append("\n").append(message).append("\n").append(GameCanvas.loadString(116)).toString(), true, false, true, true, true, true, null, 0);
		// Choice 0 starts action 7 on its own thread, 1 opens a FileTransfer window and any other
		// value opens the save dialog with editRequest mode 4; all act on the final url in
		// listener.defaultUrl, while the name below comes from the requested url.
		if(GameCanvas.dialogChoice != -1)
		{
			TSunami.gameCanvas.pendingUrl = listener.defaultUrl;
			if(GameCanvas.dialogChoice == 0)
			{
				ActionTimerTask fetchTask = new ActionTimerTask(TSunami.gameCanvas, 7);
				(new Thread(fetchTask)).start();
			} else
			if(GameCanvas.dialogChoice == 1)
			{
				WindowManager.addWindow(new FileTransfer(listener.defaultUrl, null));
			} else
			{
				TSunami.gameCanvas.openSaveDialog(FileTransfer.fileNameFromUrl(listener.defaultUrl), null, 255, 0);
				TSunami.gameCanvas.editRequest.mode = 4;
				TSunami.gameCanvas.editRequest.url = listener.defaultUrl;
			}
			String text;
			if(contentTypeCode == 1407873182)
			{
				text = url;
			} else
			{
				int qsIndex = url.indexOf('?');
				if(qsIndex == -1)
					qsIndex = url.length();
				int slashIndex = -1;
				int slash = url.indexOf('/', 0);
				// Tracks the last slash before the query; with none, slashIndex stays -1 and the
				// name starts at index 0.
				for(; slash != -1 && slash < qsIndex; slash = url.indexOf('/', slash + 1))
					slashIndex = slash;

				text = url.substring(slashIndex + 1, qsIndex);
			}
			status = 9;
			StringBuffer content = new StringBuffer(text);
			content.append(" (");
			content.append(message);
			content.append(')');
			message = content.toString();
		}
	}

	private FrameHandler context;

	private String url;

	private byte postData[];
	private int byteOffset;
	protected CachingHttpLoader connection;
	private BrowserScreen listener;
	private String referer;
	private int requestType;
	private boolean cancelled;
	private String message;
	private int status;
	private int errorCode;
	private String title;
	private boolean forceReload;
	private String encoding;

}
