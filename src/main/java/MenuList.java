/*
 * An implicit-choice List that stores the type byte as its mode.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.List;

public final class MenuList extends List {
  protected byte mode;
  
  public MenuList(String title, byte type) {
    super(title, Choice.IMPLICIT);
    mode = type;
  }
}
