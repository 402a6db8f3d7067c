/**
 * ParsedNode node built from a token stream. Its name and attribute spans are offsets into a source
 * buffer it shares with the tokenizer, its parent and its children.
 */
final class ParsedNode extends TextNode {
	/**
	 * The byte buffer is shared with the tokenizer, parent and children, and the constructors
	 * change it in place. The four offset arrays run in parallel, with one entry per attribute:
	 * name start, name end, value start and value end. They are the tokenizer's own arrays,
	 * assigned and not copied.
	 */
	private String encoding = "UTF-8"; private byte[] source = null; private int[] startOffsets;
	private int[] endOffsets; private int[] valueStarts; private int[] valueEnds; protected TextNode[] children;
	private int nameStart; protected int nameEnd; private int valueRangeStart; private int valueRangeEnd;
	/**
	 * A nonzero resumeOffset tells the constructor loop to stop reading tokens. pendingChildren is
	 * only a growable buffer while the node is being built; children holds the final list.
	 */
	protected int resumeOffset; private TextNode[] pendingChildren; private int pendingCount;
	protected ParsedNode parentNode; protected String baseUrl;

	/**
	 * Sets type 2 and leaves the source and every span unset.
	 */
	protected ParsedNode() { super((byte) 2); }

	/**
	 * Builds a subtree from the stream by recursion. Each opening tag becomes a child ParsedNode
	 * that reads tokens until its own end, so the stream is positioned after that child when
	 * control returns here.
	 */
	protected ParsedNode(OpStream stream, ParsedNode parent, byte[] source, String charsetName) {
		super((byte) 1);
		// A null or empty charset keeps the UTF-8 default. Otherwise the name is stored
		// upper-cased.
		if (charsetName != null && charsetName.length() > 0) encoding = charsetName.toUpperCase();
		this.source = source; parentNode = parent;
		MarkupTokenizer tokenizer = (MarkupTokenizer) stream.current();
		nameStart = tokenizer.valueStart; nameEnd = tokenizer.valueEnd;
		valueRangeStart = tokenizer.outerStart; valueRangeEnd = tokenizer.outerEnd;
		startOffsets = tokenizer.attrNameStarts; endOffsets = tokenizer.attrNameEnds;
		valueStarts = tokenizer.attrValueStarts; valueEnds = tokenizer.attrValueEnds;
		// Bytes 65 to 90 ('A' to 'Z') get 32 added, so "DIV" becomes "div" in the shared buffer.
		// Because of this, nameHash and valueHash comparisons ignore the case the source used.
		for (int i = nameEnd - 1; i >= nameStart; i--) {
			byte c; if ((c = source[i]) > 64 && c < 91) source[i] += 32;
		}
		if (endOffsets != null && nameHash() != -976007555) {
			// Attribute names are lowercased too; attribute values keep their case, and so does a
			// CDATA section's text, which is held as its attribute name.
			for (int i = endOffsets.length - 1; i >= 0; i--) {
				for (int j = endOffsets[i] - 1; j >= startOffsets[i]; j--) {
					byte c; if ((c = this.source[j]) > 64 && c < 91) this.source[j] += 32;
				}
			}
		}
		// elements that never contain children
		int hash = nameHash(); boolean noChildren = false;
		// An element whose name hash is in this set takes no children.
		switch (hash) {
			case -375067170: case 3165155: case 655207682: case 3165161:
			case 464996172: case 430149469: case -404444081: case -384285090:
				noChildren = true;
		}
		if (!noChildren) {
			hash = nameHash();
			// For this name hash, resumeOffset is set to the end of the last attribute value,
			// which also marks the node as childless.
			if (hash == -976007555) { noChildren = true; resumeOffset = valueEnds[valueEnds.length - 1]; }
		}
		if (!noChildren) {
			TextNode child;
			// The stream is advanced before resumeOffset is tested, so the explicit breaks below
			// are what stop the loop without consuming an extra token.
			while ((child = stream.next()) != null && resumeOffset == 0) {
				// A type 2 token is a tag from the tokenizer. Any other token is added as a leaf
				// child as it is.
				if (child.type == 2) {
					MarkupTokenizer closing = (MarkupTokenizer) child;
					// If neither the name span nor the outer span starts with '/', this is an
					// opening tag.
					if (this.source[closing.valueStart] != '/' && this.source[closing.outerStart] != '/') {
						// opening the same kind of element again ends this one
						if (this.parentNode != null) {
							int openHash = TextUtil.hashRange(this.source, closing.valueStart, closing.valueEnd - closing.valueStart);
							int ownHash;
							// If the reopened name has the same hash as this node and is one of
							// these five hashes, this node ends. The rewind lets the parent read
							// the tag again as a sibling. valueStart - 2 only has to be nonzero so
							// that the loop stops.
							if ((ownHash = nameHash()) == openHash && (ownHash == 21512 || ownHash == -399109175 || ownHash == 3161196
									|| ownHash == 1457842582 || ownHash == 1047919661)) {
								resumeOffset = closing.valueStart - 2;
								stream.rewind();
							}
						}
						if (resumeOffset == 0) addChild(new ParsedNode(stream, this, source, charsetName));
					} else {
						// A closing tag is checked against this node and then its ancestors. A
						// match sets resumeOffset and ends this loop.
						matchClosingSpan(closing, true);
						if (resumeOffset != 0) break;
					}
				} else addChild(child);
				if (resumeOffset != 0) break;
			}
		} else {
			// A childless element peeks at one token. A tag that is exactly "/" is consumed as its
			// end marker; any other token is put back for the parent.
			TextNode child = stream.next();
			boolean rewind = true;
			if (child != null && child.type == 2 && this.source[((MarkupTokenizer) child).valueStart] == '/'
					&& ((MarkupTokenizer) child).valueStart == ((MarkupTokenizer) child).valueEnd - 1) rewind = false;
			if (rewind) stream.rewind();
		}
		// The child array is trimmed to the exact count and is empty when nothing was added.
		children = new TextNode[pendingCount];
		if (pendingChildren != null) System.arraycopy(pendingChildren, 0, children, 0, pendingCount);
		pendingChildren = null;
	}

	/**
	 * Compares the closing name backwards against the end of this node's name, lower-casing each
	 * byte on the way. Example: "</B>" inside "b" gives length 2 - 1 = 1, which equals the name
	 * length. 'B' becomes 'b' and matches, so resumeOffset is valueEnd + 1.
	 */
	private final boolean matchClosingSpan(MarkupTokenizer tokenizer, boolean errorMode) {
		// The name after the '/' must be as long as this name; a lone '/' closes any element.
		int length = tokenizer.valueEnd - tokenizer.valueStart - (source[tokenizer.valueStart] == '/' ? 1 : 0);
		boolean matched = length == 0 || length == nameEnd - nameStart;
		// The loop stops above valueStart, so the leading '/' itself is never compared.
		for (int i = tokenizer.valueEnd - 1; matched && i > tokenizer.valueStart; i--) {
			byte c; if ((c = source[i]) > 64 && c < 91) source[i] += 32;
			// nameEnd + i - valueEnd lines up the last byte of both names.
			matched = source[i] == source[nameEnd + i - tokenizer.valueEnd];
			if (!matched) break;
		}
		// On a mismatch, the ancestors are asked with errorMode false. If an ancestor matches,
		// this node also gets resumeOffset, so every node between them stops reading and returns.
		if (!matched) { 
			if (parentNode != null) {
				matched = parentNode.matchClosingSpan(tokenizer, false);
				if (errorMode && !matched) {
					StringBuffer b = new StringBuffer("parsing error <");
					b.append(new String(source, tokenizer.valueStart, tokenizer.valueEnd - tokenizer.valueStart));
					b.append("> in ");
					appendPath(new StringBuffer(b.toString()));
				} else if (matched) resumeOffset = tokenizer.valueEnd + 1;
			}
		} else resumeOffset = tokenizer.valueEnd + 1;
		return matched;
	}

	/**
	 * Produces "<a> in <b> in <root>" by recursion up the parent chain.
	 */
	private final void appendPath(StringBuffer buffer) {
		buffer.append('<'); buffer.append(getText()); buffer.append('>');
		if (parentNode != null) { buffer.append(" in "); parentNode.appendPath(buffer); }
	}

	/**
	 * The buffer starts at 2 slots and grows by 2. Adding a fifth child copies 4 slots into 6.
	 */
	private final void addChild(TextNode child) {
		if (pendingChildren == null) {
			pendingChildren = new TextNode[2];
			pendingCount = 0;
		}
		if (pendingCount >= pendingChildren.length) {
			TextNode[] old = pendingChildren;
			pendingChildren = new TextNode[pendingChildren.length + 2];
			System.arraycopy(old, 0, pendingChildren, 0, old.length);
		}
		pendingChildren[pendingCount] = child;
		pendingCount++;
	}

	/**
	 * The name bytes are decoded with the platform default charset, not with the encoding field.
	 */
	protected final String getText() {
		byte[] raw = new byte[nameEnd - nameStart];
		System.arraycopy(source, nameStart, raw, 0, nameEnd - nameStart);
		return new String(raw, 0, raw.length);
	}

	/**
	 * Only the first attribute whose name hash matches is tested. The result is whether its value
	 * hash equals expected.
	 */
	protected final boolean hasAttributeAt(int keyHash, int expected) {
		if (startOffsets != null) {
			int n = startOffsets.length;
			for (int i = 0; i < n; i++) {
				if (matchesHash(startOffsets[i], endOffsets[i] - startOffsets[i], keyHash)) {
					return matchesHash(valueStarts[i], valueEnds[i] - valueStarts[i], expected);
				}
			}
			return false;
		} else return false;
	}

	/**
	 * Returns the first matching value after entity decoding with the node's encoding, or null
	 * when it is absent.
	 */
	protected final String getAttributeValue(int keyHash) {
		if (startOffsets != null) {
			int n = startOffsets.length;
			for (int i = 0; i < n; i++) {
				if (matchesHash(startOffsets[i], endOffsets[i] - startOffsets[i], keyHash))
					return HtmlUrlCodec.decodeEntitiesToString(source, encoding, valueStarts[i], valueEnds[i]);
			}
			return null;
		} else return null;
	}

	/**
	 * Returns the hash of the value text, not its number, and 0 when it is absent.
	 */
	protected final int getAttributeInt(int keyHash) {
		if (startOffsets != null) {
			int n = startOffsets.length;
			for (int i = 0; i < n; i++) {
				if (matchesHash(startOffsets[i], endOffsets[i] - startOffsets[i], keyHash))
					return TextUtil.hashRange(source, valueStarts[i], valueEnds[i] - valueStarts[i]);
			}
			return 0;
		} else return 0;
	}

	/**
	 * Returns the first byte of the value, or a space when it is absent.
	 */
	protected final byte getAttributeChar(int keyHash) {
		if (startOffsets != null) {
			int n = startOffsets.length;
			for (int i = 0; i < n; i++) {
				if (matchesHash(startOffsets[i], endOffsets[i] - startOffsets[i], keyHash))
					return source[valueStarts[i]];
			}
			return ' ';
		} else return ' ';
	}

	protected final boolean hasAttributeKey(int keyHash) {
		if (startOffsets != null) {
			int n = startOffsets.length;
			for (int i = 0; i < n; i++) {
				if (matchesHash(startOffsets[i], endOffsets[i] - startOffsets[i], keyHash)) return true;
			}
			return false;
		} else return false;
	}

	protected final int getIntAttribute(int keyHash) { return getIntAttributeOr(keyHash, 0); }

	/**
	 * When the second value byte is 'x', the rest after two bytes goes to parseIntFromBytes with
	 * radix 16. A leading '#' skips one byte and does the same. Otherwise digits are summed from
	 * the right: for "-42", idx skips the '-', giving 2*1 + 4*10 = 42, and the result is negated
	 * to -42.
	 */
	protected final int getIntAttributeOr(int keyHash, int defaultValue) {
		if (startOffsets != null) {
			int n = startOffsets.length;
			for (int i = 0; i < n; i++) {
				if (matchesHash(startOffsets[i], endOffsets[i] - startOffsets[i], keyHash)) {
					int multiplier = 1; int value, idx;
					if (source[valueStarts[i] + 1] == 'x') {
						return HtmlUrlCodec.parseIntFromBytes(source, valueStarts[i] + 2, valueEnds[i], 16, false);
					} else if (source[valueStarts[i]] == '#') {
						return HtmlUrlCodec.parseIntFromBytes(source, valueStarts[i] + 1, valueEnds[i], 16, false);
					}
					value = 0; idx = valueStarts[i];
					if (source[valueStarts[i]] == '-') idx++;
					for (int k = valueEnds[i] - 1; k >= idx; k--) {
						value += (source[k] - '0') * multiplier;
						multiplier *= 10;
					}
					if (idx != valueStarts[i]) value = -value;
					return value;
				}
			}
			return defaultValue;
		} else return defaultValue;
	}

	/**
	 * Uses the attribute with hash 3162910, falls back to -375369840, and returns the string hash
	 * of whichever is found.
	 */
	protected final int getValueAsInt() {
		String value;
		if ((value = getAttributeValue(3162910)) == null) value = getAttributeValue(-375369840);
		return TextUtil.hashString(value);
	}

	protected final int nameHash() { return TextUtil.hashRange(source, nameStart, nameEnd - nameStart); }

	protected final int valueHash() { return TextUtil.hashRange(source, valueRangeStart, valueRangeEnd - valueRangeStart); }

	private boolean matchesHash(int offset, int length, int hash) {
		return (TextUtil.hashRange(source, offset, length) == hash);
	}

	/**
	 * Splits the URL at the first '#': the part before it goes to link.url, and the part after it,
	 * up to any '?', goes to link.label. "page#card?x=1" gives url "page" and label "card".
	 * "#card" keeps the old url, and an empty url then becomes frame.name.
	 */
	private static void parseUrlInto(String url, LinkItem link, FrameHandler frame) {
		if (url == null) return;
		int fragmentStart; int queryStart;
		if ((fragmentStart = url.indexOf('#', 0)) != -1) {
			if (fragmentStart != 0) link.url = url.substring(0, fragmentStart);
			if ((queryStart = url.indexOf('?', fragmentStart + 1)) != -1)
				link.label = url.substring(fragmentStart + 1, queryStart);
			else link.label = url.substring(fragmentStart + 1);
		} else link.url = url;
		if (link.url.length() == 0) link.url = frame.name;
	}

	/**
	 * Renders each element child into a FrameHandler and DisplayItem, adding the frames to the
	 * screen. It then chooses which frames become entries, by sessionKey or else the first frame.
	 * It returns 0, or 5 when any Throwable is caught.
	 */
	protected final int renderPage(String parentKey, String sessionKey, BrowserScreen screen, int requestType) {
		try {
			// The pending frame is cleared so that only a frame set during this call is flushed.
			TSunami.gameCanvas.pendingFrame = null;
			PageRenderer renderer; (renderer = new PageRenderer(screen, requestType, source, encoding)).baseUrl = baseUrl;
			ParsedNode node; RenderState savedStyle; int hasRefresh = 0; String refreshUrl = ""; int refreshDelay = 0;
			for (int i = 0, nodeCount = children.length; i < nodeCount; i++) {
				TextNode child; if ((child = children[i]).type == 1) {
					node = (ParsedNode) child;
					FrameHandler fr = new FrameHandler(screen, parentKey);
					// The style is copied before the element and restored by exitElement, so one
					// child's styling does not carry into the next.
					savedStyle = (RenderState) renderer.style.copy();
					int tag = node.nameHash(); int stackMark = renderer.stack.enterElement(renderer, node);
					DisplayItem pg = new DisplayItem(fr, renderer.style);
					// A refresh recorded by an earlier -372322003 child is applied to every later
					// frame, so child order matters.
					if (hasRefresh != 0) {
						fr.refreshFrame = new LinkItem(pg, refreshUrl, new RenderState(), "", 0); fr.refreshDelay = refreshDelay;
					}
					renderer.current = pg; fr.document = pg;
					if (tag == -372699527) {
						fr.setValue(node.getAttributeValue(3162910));
						fr.label = node.getAttributeValue(653208803);
						boolean pending = false;
						// pending is read from the first attribute with hash -1102223586 and is
						// true only when its value starts with 't'.
						int attrCount = node.startOffsets != null ? node.startOffsets.length : 0;
						for (int j = 0; j < attrCount; j++) {
							if (node.matchesHash(node.startOffsets[j], node.endOffsets[j] - node.startOffsets[j], -1102223586)) {
								pending = node.source[node.valueStarts[j]] == 't'; break;
							}
						}
						fr.pending = pending;
						renderer.renderRoot(pg, node);
						// When no label attribute is given, the label is the renderer's value
						// after rendering.
						if (fr.label == null) fr.label = renderer.value;
						// Either of two attribute names gives this link. The first name is
						// preferred when both are present; the same pattern follows below.
						if (node.hasAttributeKey(937816093) || node.hasAttributeKey(-161944584)) {
							fr.parentFrame = new LinkItem(pg, "", renderer.style, null, node.getValueAsInt());
							String alt = node.getAttributeValue(937816093);
							if (alt == null) alt = node.getAttributeValue(-161944584);
							parseUrlInto(alt, fr.parentFrame, fr);
						}
						if (node.hasAttributeKey(-704672891) || node.hasAttributeKey(-1789453248)) {
							fr.cachedFrame = new LinkItem(pg, "", renderer.style, null, node.getValueAsInt());
							String alt = node.getAttributeValue(-704672891);
							if (alt == null) alt = node.getAttributeValue(-1789453248);
							parseUrlInto(alt, fr.cachedFrame, fr);
						}
						if (node.hasAttributeKey(744525903)) {
							fr.refreshFrame = new LinkItem(pg, "", renderer.style, null, node.getValueAsInt());
							parseUrlInto(node.getAttributeValue(744525903), fr.refreshFrame, fr);
						}
						int level;
						// parseColor returns -1 when no usable color is found, and the background
						// is then left unchanged.
						if ((level = StyleSheet.parseColor(node.getAttributeValue(-1616878253))) != -1)
							pg.style.swapBackgroundColor(level);
						fr.collectEntries(); screen.addFrame(fr);
					} else switch (tag) {
						case -903674779:
							renderer.renderRoot(pg, node);
							TSunami.gameCanvas.pendingFrame = fr;
							break;
						default:
							// These two tag hashes are handled only when requestType is
							// 1407873182. Any other tag is rendered with nothing done to it.
							if (requestType == 1407873182 && (tag == -359920437 || tag == 2610392)) {
								if (renderer.current != null && renderer.current.getRoot() != null)
									fr.headers = renderer.current.getRoot().headers;
								renderer.current = pg;
								fr.setValue(node.getAttributeValue(-375369840));
								fr.setValue(node.getAttributeValue(3162910));
								if (node.getAttributeValue(653208803) != null)
									fr.label = node.getAttributeValue(653208803);
								int value;
								if ((value = StyleSheet.parseColor(node.getAttributeValue(-318183476))) != -1)
									renderer.style.swapTextColor(value);
								renderer.renderRoot(pg, node);
								if (fr.label == null) fr.label = renderer.value;
								if ((value = StyleSheet.parseColor(node.getAttributeValue(-1616878253))) != -1)
									pg.style.swapBackgroundColor(value);
								if ((value = StyleSheet.parseColor(node.getAttributeValue(-404444081))) != -1) {
									// Links sit in groups below the document and their text has its own style.
									int count = fr.document.flatCount();
									for (int k = 0; k < count; k++) {
										// An element counts as a link when its own nodeId is 1, or
										// else when its parent's nodeId is 1.
										LayoutElement element = fr.document.flatAt(k), link = element.nodeId == 1 ? element : element.parent;
										if (link != null && link.nodeId == 1 && !NavigationHistory.wasVisited(baseUrl, ((LinkItem) link).url)) element.style.swapTextColor(value);
									}
								}
								if ((value = StyleSheet.parseColor(node.getAttributeValue(676262187))) != -1) {
									for (int k = 0; k < fr.document.flatCount(); k++) {
										LayoutElement element = fr.document.flatAt(k), link = element.nodeId == 1 ? element : element.parent;
										if (link != null && link.nodeId == 1 && NavigationHistory.wasVisited(baseUrl, ((LinkItem) link).url)) element.style.swapTextColor(value);
									}
								}
								fr.document.style.loadBackgroundImage(baseUrl, node.getAttributeValue(-718125593));
								fr.collectEntries(); screen.addFrame(fr);
							} else if (requestType == 1407873182 && tag == -372322003) {
								renderer.renderRoot(pg, node);
								// The refresh URL and delay are saved for the frames of later
								// siblings.
								if (fr.refreshFrame != null) {
									hasRefresh = 1; refreshUrl = ((LinkItem) fr.refreshFrame).url; refreshDelay = fr.refreshDelay;
								}
							}
					}
					// Undoes enterElement using its mark and the saved style.
					renderer.stack.exitElement(renderer, stackMark, savedStyle);
				}
			}
			if (TSunami.gameCanvas.pendingFrame != null) TSunami.gameCanvas.flushPending();
			if (sessionKey != null && sessionKey.length() != 0) {
				int frameCount = screen.frameCount;
				boolean found = false;
				// Every frame whose card id equals sessionKey gets an entry, not only the first.
				for (int i = 0; i < frameCount; i++) {
					FrameHandler frame = screen.frames[i];
					if (sessionKey.equals(frame.value)) {
						found = true;
						// A frame marked pending starts a new screen context before it is set up.
						if (frame.pending) screen.newContext();
						frame.applyDefaults();
						frame.resolveValues(screen.display, false, null);
						screen.addEntry(frame);
					}
				}
				// With no frame matching by name, the first frame is used.
				if (!found && screen.frameCount > 0) {
					if (screen.frames[0].pending) screen.newContext();
					screen.frames[0].applyDefaults();
					screen.frames[0].resolveValues(screen.display, false, null);
					screen.addEntry(screen.frames[0]);
				}
				// Returns 0 whether or not any frame matched the key.
				return 0;
			}
			if (screen.frameCount > 0) {
				if (screen.frames[0].pending) screen.newContext();
				screen.frames[0].applyDefaults();
				screen.frames[0].resolveValues(screen.display, false, null);
				screen.addEntry(screen.frames[0]);
			}
			return 0;
		} catch (Throwable ex) {
			// Any failure, including running out of memory, triggers a garbage collection and
			// returns 5.
			System.gc();
			return 5;
		}
	}

	/**
	 * Clears the loader cache and starts the canvas. It then shows a menu screen and a browser
	 * screen, each sized to the canvas at that moment. It returns 2 even when startup throws.
	 */
	protected static int startApp() {
		try {
			CachingHttpLoader.clearCache();
			TSunami.gameCanvas.startup();
			TSunami.gameCanvas.getWidth();
			TSunami.gameCanvas.getHeight();
			PageView menuView = new PageView(TSunami.gameCanvas.getWidth(), TSunami.gameCanvas.getHeight(), 16777215);
			MenuScreen menu = new MenuScreen("launch", menuView);
			TSunami.gameCanvas.show(menu);
			TSunami.gameCanvas.getWidth();
			TSunami.gameCanvas.getHeight();
			PageView browserView = new PageView(TSunami.gameCanvas.getWidth(), TSunami.gameCanvas.getHeight(), 16777215);
			BrowserScreen screen = new BrowserScreen("Kestrel", browserView);
			TSunami.gameCanvas.show(screen);
			return 2;
		} catch (Throwable ex) { return 2; }
	}
}
