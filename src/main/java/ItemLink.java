/**
 * An Item that also records a FormItem target alongside its label, action and coordinates.
 */
public final class ItemLink extends Item {
  public FormItem target;
  
  protected int weight;
  protected int height;
  protected String label;
  
  public ItemLink(String label, String action, int x, int y, FormItem target) {
    super(label, action, x, y);
    this.target = target;
  }
}
