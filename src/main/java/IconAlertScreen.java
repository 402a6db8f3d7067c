final class IconAlertScreen extends LinkItem
{

	protected IconAlertScreen(String text, ComponentGroup parent, String altText, RenderState style, int opacity, int iconType)
	{
		super(parent, altText, style, "", 0);
		icon = null;
		this.opacity = 95;
		this.style.swapColor(0x3399);
		nodeId = 5;
		// The opacity passed in replaces the one set above.
		this.opacity = opacity;
		setEndsWithNewline(true);
		// icon was set to null just above, so this branch always runs.
		if(icon == null)
			try
			{
				// Types 10 to 13 map to iconImages 0 to 3; types 4, 5, 6, 9 and unknown values get
				// no icon.
				switch(iconType)
				{
				case 1: // '\001'
					icon = new Sprite(GameCanvas.iconImage1, 0, 0);
					break;

				case 2: // '\002'
					icon = new Sprite(GameCanvas.iconImage2, 0, 0);
					break;

				case 3: // '\003'
					icon = new Sprite(GameCanvas.iconImage3, 0, 0);
					break;

				case 7: // '\007'
					icon = new Sprite(GameCanvas.iconImage7, 0, 0);
					break;

				case 8: // '\b'
					icon = new Sprite(GameCanvas.iconImage8, 0, 0);
					break;

				case 10: // '\n'
				case 11: // '\013'
				case 12: // '\f'
				case 13: // '\r'
					icon = new Sprite(GameCanvas.iconImages[iconType - 10], 0, 0);
					break;

				case 4: // '\004'
				case 5: // '\005'
				case 6: // '\006'
				case 9: // '\t'
				default:
					break;
				}
			}
			catch(Throwable throwable) { }
		
		// If building the sprite threw, icon stays null and only the text child is added.
		if(icon != null)
			addChild(new TextField(icon, this, this.style, null, 0));
		// A leading space separates the text from the icon; null or empty text becomes a single
		// space.
		if(text == null || text.length() == 0)
			text = " ";
		else
			text = (new StringBuffer()).append(" ").append(text).toString();
		addChild(new LinkItem2(text, this, this.style, 0));
	}
	
	protected final int resolveColor(boolean flag, LayoutElement element)
	{
		return super.resolveColor(flag, element);
	}
	
	private Sprite icon;
	protected int opacity;
}
