/**
 * Builds a link item whose children are an optional icon picked by iconType and a text run led by
 * a space, with nodeId 5, swapped text color and the caller's opacity.
 */
final class IconAlertScreen extends LinkItem
{

	protected IconAlertScreen(String text, ComponentGroup parent, String altText, RenderState style, int opacity, int iconType)
	{
		super(parent, altText, style, "", 0);
		icon = null;
		this.opacity = 95;
		this.style.swapTextColor(0x3399);
		nodeId = 5;
		// The opacity passed in replaces the one set above.
		this.opacity = opacity;
		setEndsWithNewline(true);
		if(icon == null)
			try
			{
				// Only types 1, 2, 3, 7, 8 and 10 to 13 load a sprite, the last four from
				// iconImages[iconType - 10]; any failure is swallowed, leaving no icon.
				switch(iconType)
				{
				case 1:
					icon = new Sprite(GameCanvas.iconImage1, 0, 0);
					break;

				case 2:
					icon = new Sprite(GameCanvas.iconImage2, 0, 0);
					break;

				case 3:
					icon = new Sprite(GameCanvas.iconImage3, 0, 0);
					break;

				case 7:
					icon = new Sprite(GameCanvas.iconImage7, 0, 0);
					break;

				case 8:
					icon = new Sprite(GameCanvas.iconImage8, 0, 0);
					break;

				case 10:
				case 11:
				case 12:
				case 13:
					icon = new Sprite(GameCanvas.iconImages[iconType - 10], 0, 0);
					break;

				case 4:
				case 5:
				case 6:
				case 9:
				default:
					break;
				}
			}
			catch(Throwable throwable) { }
		
		if(icon != null)
			addChild(new TextField(icon, this, this.style, null, 0));
		// Null or empty text still yields one space, so the text child is always added.
		if(text == null || text.length() == 0)
			text = " ";
		else
			text = (new StringBuffer()).append(" ").append(text).toString();
		addChild(new PlainText(text, this, this.style, 0));
	}
	
	protected final int resolveColor(boolean focused, LayoutElement element)
	{
		return super.resolveColor(focused, element);
	}
	
	private Sprite icon;
	protected int opacity;
}
