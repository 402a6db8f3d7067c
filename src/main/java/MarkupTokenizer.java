/**
 * Splits markup bytes into text, tag and attribute ranges.
 */
final class MarkupTokenizer extends TextNode {
    private int elementStart;
    private int colonPos;         // position of the colon in a tag like <n:caption ... >
    private int nameStart;
    private int nameEnd;
    private int pos;
    protected int outerStart;
    protected int outerEnd;
    protected int valueStart;
    protected int valueEnd;
    /**
     * The four attr arrays are parallel: index k holds the name and value ranges of the k-th
     * attribute added, and all four always have the same length.
     */
    protected int[] attrNameStarts;
    protected int[] attrNameEnds;
    protected int[] attrValueStarts;
    protected int[] attrValueEnds;
    private byte[] data;
    
  protected MarkupTokenizer(byte[] b) {
    super((byte) 2);
    data = b;
  }

  private boolean inParams = false;    // whether the scan is inside an attribute of the tag

  /**
   * Decodes the value range with the platform default charset.
   */
  protected final String getText() {
    return new String(data, valueStart, valueEnd - valueStart);
  }

  /**
   * Stores the outer and inner ranges of this node.
   */
  public final void setRange(int outerStartPos, int outerEndPos, int innerStartPos, int innerEndPos) {
    outerStart = outerStartPos;
    outerEnd = outerEndPos;
    valueStart = innerStartPos;
    valueEnd = innerEndPos;
  }

  /**
   * Appends the name and value ranges of an attribute.
   */
  public final void addAttribute(int attrStartPos, int attrEndPos, int valueStartPos, int valueEndPos) {
    int size;
    int[] oldNameStarts;
    int[] oldNameEnds;
    int[] oldValueStarts;
    int[] oldValueEnds;
    // The arrays start null; the first attribute creates them with length one, and each later call
    // copies into arrays one element longer.
    if (attrNameStarts == null) {
        attrNameStarts = new int[1];
        attrNameEnds = new int[1];
        attrValueStarts = new int[1];
        attrValueEnds = new int[1];
    } 
    else {
        size = attrValueEnds.length;
        oldNameStarts = attrNameStarts;
        oldNameEnds = attrNameEnds;
        oldValueStarts = attrValueStarts;
        oldValueEnds = attrValueEnds;

        attrNameStarts = new int[size + 1];
        System.arraycopy(oldNameStarts, 0, attrNameStarts, 0, oldNameStarts.length);
        attrNameEnds = new int[size + 1];
        System.arraycopy(oldNameEnds, 0, attrNameEnds, 0, oldNameEnds.length);

        attrValueStarts = new int[size + 1];
        System.arraycopy(oldValueStarts, 0, attrValueStarts, 0, oldValueStarts.length);
        attrValueEnds = new int[size + 1];
        System.arraycopy(oldValueEnds, 0, attrValueEnds, 0, oldValueEnds.length);
    }
    // The new attribute always goes into the last slot of all four arrays.
    attrNameStarts[attrNameStarts.length - 1] = attrStartPos;
    attrNameEnds[attrNameStarts.length - 1] = attrEndPos;
    attrValueStarts[attrNameStarts.length - 1] = valueStartPos;
    attrValueEnds[attrNameStarts.length - 1] = valueEndPos;
  }

  /**
   * If searchParam is given, skips ahead to it, keeping the last quoted "encoding" value seen
   * before it, then tokenizes the rest of data into list. Returns that value, or null when
   * searchParam is null or no encoding came first.
   */
  public final String findEncoding(OpStream list, String searchParam) {
      String ret = null;
    try {
      boolean isFound = false;
      if (searchParam != null) {
          int len = searchParam.length();
          byte[] searchBytes = searchParam.getBytes();
          byte[] encodingBytes = "encoding".getBytes();
          for(;;) {
              if(data[pos] == '!' && data[pos + 1] == '-' && data[pos + 2] == '-') {   // skip a comment <!-- ... -->
                  pos += 3;
                  for(;;) {
                      // This stops with pos on the '>' of "-->", and the outer loop resumes
                      // scanning from that byte.
                      if(data[pos - 2] == '-' && data[pos - 1] == '-' && data[pos] == '>') {
                          // look for another comment
                          break;
                      }
                      pos++;
                      if(pos == data.length) {
                          throw new Exception("end of comment not found.");
                      }
                  }
                  continue;
              }

              int i = 0;
              boolean encodingFound = false;
              for(; i < encodingBytes.length; i++) {
                  // A match does not advance pos, so the searchParam test below starts at the same
                  // byte.
                  encodingFound = (data[pos + i] == encodingBytes[i]);
                  if(!encodingFound)
                      break;
              }
              if(encodingFound) {
                  char delimiter;
                  StringBuffer sb;
                  // Example: for encoding = "UTF-8" this reaches '=', skips whitespace, takes '"'
                  // as the delimiter and collects bytes up to the next '"', giving UTF-8. Each
                  // byte becomes one char.
                  char c = (char) data[pos + i];
                  while(c != '=')
                      c = (char) data[pos + ++i];
                  do {
                      delimiter = (char) data[pos + ++i];
                  } while(" \r\n\t".indexOf(delimiter) != -1);
                  c = (char) data[pos + ++i];
                  sb = new StringBuffer();
                  while(c != delimiter) {
                      sb.append(c);
                      c = (char) data[pos + ++i];
                  }
                  ret = sb.toString();
              }
              for(i = 0; i < len; i++) {            // skip data until searchParam is found
                  isFound = (data[pos + i] == searchBytes[i]);
                  if(!isFound) {
                      // A mismatch moves one byte on; a full match leaves pos on the first byte of
                      // searchParam, where tokenizing starts.
                      pos++;
                      break;
                  }
              }
              if(isFound) {
                  break;
              }
          }
      }
      // split the data into text and tags
      for(;;) {
          // This loop has no exit of its own; tokenizing ends only when a throwable, such as
          // indexing past the end of data, reaches the catch below.
          parseNode(list);
      }
    }
    catch(Throwable e) {
      // Resetting the scan state makes a later call start again from the first byte.
      pos = 0;
      nameEnd = 0;
      nameStart = 0;
      colonPos = 0;
      elementStart = 0;
      // keep only the filled part of the parsed node array
      list.opsSnapshot = new TextNode[list.opCount];
      System.arraycopy(list.ops, 0, list.opsSnapshot, 0, list.opCount);
      list.ops = null;
      return ret;
    }
  }

// Read from "pos" to attribute terminator. For example: td, td:align, table, /table
  private final void readTagName() {
        // j keeps a leading '/', so for closing tags nameStart points at it. Example: for
        // n:caption, elementStart is on 'n', colonPos on ':' and nameStart on 'c'. Without a colon
        // both keep the values set before the call.
        int j = pos;
        if (data[pos] == '/') pos++;
        while(1 == 1) {
            byte b = data[pos];
            if (" \r\n\t".indexOf(b) != -1 || b == '/' || b == '>') break;
            if (b == ':') {        // in table <n:caption ... > tag
                elementStart = j;
                colonPos = pos;
                j = pos + 1;
            }
            pos++;
        }
        nameStart = j;
        nameEnd = pos;
  }

  // Reads all attributes of the current tag.
  private final void parseAttributes(OpStream list) throws Exception {
    inParams = false;
    do {
        if(!parseAttribute(list))
            break;
    } while(true);
  }

  // Reads one attribute; returns false when the tag ends.
  private final boolean parseAttribute(OpStream list) throws Exception {
    boolean isQuoted = true;
    int bareNameEnd;
    byte b;
    // Once an attribute has ended, the next byte must be whitespace, '/' or '>'.
    if(inParams) {
        if (" \r\n\t".indexOf(b = data[pos]) == -1 && data[pos] != '/' && b != '>')       // the previous attribute is not closed
            throw new Exception((char) b + " param in tag <" + new String(data, nameStart, nameEnd - nameStart) + "> not closed correctly");
    }
    inParams = true;
    while (" \r\n\t".indexOf(data[pos++]) != -1) {}
    pos--;                                                       // move to the first non-whitespace byte in the tag
      int nameStartInTag = pos;
      while(1==1) {                  // read the attribute name in a tag like <tag param1="..." param2 href="...">
          b = data[pos];
          // Only a space ends the name here, not a tab or newline.
          if(b == '=' || b == '/' || b == '>' || b == ' ')
              break;
          pos++;
      }
      b = data[pos];
      if(b == ' ' || b == '/' || b == '>') {               // check for an attribute without a value, like <p checked> or <br/>
          boolean valueFollows = false;
          bareNameEnd = pos;
          if(b == ' ') {
              while(1 == 1) {
                  if (" \r\n\t".indexOf(data[pos]) > -1) {
                      pos++;
                      continue;
                  }
                  // A space followed by '=' means name = value and falls through to the value
                  // code.
                  valueFollows = data[pos] == '=';
                  break;
              }
          }
          if(!valueFollows) {
              if(pos != nameStartInTag)
               list.updateRectOp(nameStartInTag, bareNameEnd, nameStartInTag, bareNameEnd);
              // A space means more attributes may follow, while '/' or '>' ends the tag with pos
              // left on that byte.
              if(b == ' ')
                  inParams = false;
              else
                  return false;
              return true;
          }
      }
      while(" \r\n\t".indexOf(data[--pos]) > -1) ;                 // step back over whitespace before '='
      pos++;
      int nameEndInTag = pos;                                  // end of the attribute name
      int spaceCount = 0;
      // The first loop skips whitespace and consumes '='; the second skips whitespace and consumes
      // the opening delimiter. spaceCount counts only whitespace, so with one space on each side
      // the value starts at nameEndInTag + 2 + 2.
      while (" \r\n\t".indexOf(data[pos++]) != -1) {spaceCount++;}
      while (" \r\n\t".indexOf(data[pos++]) != -1) {spaceCount++;}
      pos--;
      byte delimiter = data[pos++];
        // A '[' value is closed by ']'.
        if (delimiter == '[') delimiter = ']';
        isQuoted = delimiter == '"'
                       || delimiter == '\''
                       || delimiter == ']';
      if(!isQuoted) {
          inParams = false;
          // Unquoted values are accepted only when list.allowUnquoted is set.
          if (!list.allowUnquoted) {
              throw new Exception("delimiter of the param " + new String(data, nameStartInTag, nameEndInTag - nameStartInTag) + " in the tag <" + new String(data, nameStart, nameEnd - nameStart) + "> not found");
          }
          pos--;
          // With no opening delimiter, the value starts one byte earlier.
          spaceCount--;
          b = data[pos];
          boolean rescan = true;
          while(rescan) {
              boolean sawSpace = false;
              while(1 == 1) {
                  if(b == '=' || b == '/' || b == '>')
                      break;
                  pos++;
                  if(!sawSpace) {
                      b = data[pos];
                      if(" \r\n\t".indexOf(b) != -1)
                          sawSpace = true;
                  }
                  else
                      b = data[pos];
              }
              rescan = false;
              // The scan stops on '=' (the next attribute, or part of the value when no
              // whitespace came before it), '/' or '>'.
              switch(b) {
                case '=':
                  if(sawSpace)
                      inParams = false;
                  else {
                      rescan = true;
                      b = data[++pos];
                  }
                  break;

                case '/':
                    // pos is on a '/' or, after one, on a later byte of the value; the value ends
                    // before that '/' or after that byte, without trailing whitespace.
                    int slash = data[pos] == '/' ? pos : pos + 1;
                    pos++;
                    boolean skippingSpace = true;
                    while(skippingSpace) {
                        if (" \r\n\t".indexOf(data[pos]) == -1) {
                            // A '/' not followed by '>' belongs to the value, and the scan goes
                            // on.
                            rescan = true;
                            skippingSpace = false;
                            if(data[pos] != '>') {
                                if(data[pos - 1] == '/')
                                    b = data[pos];
                                continue;
                            }
                            while(slash > nameEndInTag + 2 + spaceCount && " \r\n\t".indexOf(data[slash - 1]) != -1)
                                slash--;
                            list.updateRectOp(nameStartInTag, nameEndInTag, nameEndInTag + 2 + spaceCount, slash);
                            return false;
                        }
                        pos++;
                        }
                  break;

                case '>':
                  rescan = false;
                  list.updateRectOp(nameStartInTag, nameEndInTag, nameEndInTag + 2 + spaceCount, pos);
                  return false;
                default:
                  break;
              }
          }
          // back to the start of the unquoted value
          while(" \r\n\t".indexOf(data[pos--]) == -1) ;
          // After '=', this leaves pos on the first byte of the next attribute's name.
          pos += 2;
      }
      // A quoted value ends at the next matching delimiter, with no escape handling.
      if(isQuoted) {
          while(data[pos++] !=  delimiter) ;
          inParams = false;
      }
      pos--;
      // The value range excludes both delimiters; pos is on the closing one.
      list.updateRectOp(nameStartInTag, nameEndInTag, nameEndInTag + 2 + spaceCount, pos);
      pos++;                                    // move on to the next attribute, if any
      return (nameStartInTag != pos);
  }

  /**
   * Reads text from the current position to the next "<".
   */
  private final void parseText(OpStream list) {
    int start;
    // Skips a '>' left by the tag reader.
    if(data[pos] == '>')
      pos++;
    start = pos;
    // find end element
    while(pos < data.length && data[pos++] !=  '<');
     // pos ends on the '<', or at the end of data when none is left.
     if(data[pos - 1] == '<')
       pos--;
    // trim whitespace
    if(start < pos) {
      while(" \r\n\t".indexOf(data[start++]) != -1) ;
      start--;

      // Whitespace-only text leaves start at or past end and adds nothing.
      int end = pos - 1;
      while((end >= 0) && (" \r\n\t".indexOf(data[end]) != -1)) end--;
      end++;

      // add only non-empty text
      if(start < end)
        list.addPointOp(start, end);
    }
    // Steps past the '<' so the tag reader starts on the name.
    pos++;
  }

  /**
   * Reads up to the closing "]]>" and leaves pos on its '>'. The recorded range ends at the first
   * ']', with an empty value range there.
   */
  private final void parseCData(OpStream list) {
    int prevPos = pos;
    while(!(data[pos - 2] == ']' && data[pos - 1] == ']' && data[pos] == '>'))
        pos++;
    list.updateRectOp(prevPos, pos - 2, pos - 2, pos - 2);
  }

  /** Reads the next text and tag into the list.
   */
  private final boolean parseNode(OpStream list) throws Exception {
      parseText(list);
      while(1 == 1) {
          if(data[pos] == '!' && data[pos + 1] == '-' && data[pos + 2] == '-') {   // skip a comment <!-- ... -->
              pos += 3;
              while(1 ==1) {
                  if(data[pos - 2] == '-' && data[pos - 1] == '-' && data[pos] == '>') {
                      // Text after a comment is read like any other text before the next tag is
                      // looked for.
                      parseText(list);
                      // look for another comment
                      break;
                  }
                  pos++;
                  if(pos == data.length) {
                      throw new Exception("end of comment not found.");
                  }
              }
              continue;
          }
          break;
      }
    // Reset so that a tag without a colon leaves both at 0.
    colonPos = 0;
    elementStart = 0;
    readTagName();
    switch(data[nameStart]) {
    // closed
    case '/':
      list.addLineOp(elementStart, colonPos, nameStart, nameEnd);
      break;

    default:
      // closed helper
      if (data[elementStart] == '/') {
        list.addLineOp(elementStart, colonPos, nameStart, nameEnd);
      }
      else {
        // open
        list.addRectOp(elementStart, colonPos, nameStart, nameEnd);
        // hash of the tag name
        int hash = TextUtil.hashRange(data, nameStart, nameEnd - nameStart);
        // A tag whose name hash equals this constant has its body read by parseCData instead of as
        // attributes.
        if(hash == 1772542429)
            parseCData(list);
        else {
            parseAttributes(list);
            // self-closing tag
            if(data[pos] == '/')
                list.addLineOp(pos, pos, pos, pos + 1);
        }
        // Skips whitespace and also consumes the byte after it, the '>' or '/'.
        while (" \r\n\t".indexOf(data[pos++]) != -1) {}
      }
    }
    return true;
  }

}
