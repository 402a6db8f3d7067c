/**
 * A label with a kind byte; only kind 1, always set by the int constructor, makes isEnabled true.
 */
public final class TypedValue
{
	public String label;

	protected int amount;
	private byte kind;

	public TypedValue(String name, byte type)
	{
		kind = 2;
		label = name;
		kind = type;
	}

	public TypedValue(String name, int value)
	{
		kind = 2;
		label = name;
		kind = 1;
		amount = value;
	}

	public final boolean isEnabled()
	{
		return kind == 1;
	}
}
