package solviRen.util;

/**
 * Output channel of the microkernel: every line it prints goes through a Writer.
 */
public interface Writer
{
	/**
	 * Prints a <code>String</code> without ending the line.
	 */
	public void print(String s);

	/**
	 * Prints a <code>String</code> and ends the line.
	 */
	public void println(String s);

	/**
	 * Returns the manager that keeps the objects writing through this writer.
	 */
	public WriterManager getWriterManager();
}
