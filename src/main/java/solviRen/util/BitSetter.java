package solviRen.util;

/**
 * Bit operations on long values.
 */
public final class BitSetter
{
	private BitSetter()
	{
	}

	/**
	 * Returns the value with the given bit set when on is true, cleared otherwise.
	 */
	public static long bitSetting(long value, int bit, boolean on)
	{
		if (on)
			return value | (1L << bit);
		return value & ~(1L << bit);
	}
}
