/**
 * Holds the name, text, hint, url, link action and flags of one text item; the constructor turns
 * null text and hint into empty strings and collapses each "$$" in the text into "$".
 */
final class TextSpec {
  protected String text;
  protected String name;
  protected String hint;
  protected String url;
  protected LinkItem action;
  protected boolean enabled;
  protected boolean visible;
  
  protected TextSpec( String name,
                      String text,
                      String hint,
                      String url,
                      LinkItem action,
                      boolean enabled,
                      boolean visible) {
    int i, index;
    
    this.name = name;
    this.text = ((text != null) ? text : "");
    
    // collapse each "$$" into a single "$"
    for (i = this.text.indexOf("$$", 0); i != -1; i = this.text.indexOf("$$", index)) {
      // The search resumes just after the kept "$", so "$$$$" becomes "$$", not "$": "$$$" after
      // the first pass, "$$" after the second.
      index = i + 1;
      this.text = new StringBuffer().append(this.text.substring(0, i + 1))
                                    .append(this.text.substring(i + 2))
                                    .toString();
    }
    
    this.hint = ((hint != null) ? hint : "");
    this.url = url;
    this.action = action;
    this.enabled = enabled;
    this.visible = visible;
  }
}
