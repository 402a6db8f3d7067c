/**
 * A token holding a type byte; getText returns null at this level.
 */
class TextNode
{

	protected TextNode(byte nodeType)
	{
		type = nodeType;
	}

	protected String getText()
	{
		return null;
	}
	
	protected byte type;
}
