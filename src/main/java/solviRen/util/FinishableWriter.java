package solviRen.util;

import java.io.PrintStream;

/**
 * A Writer to standard output that its WriterManager finishes; once finished it writes nothing.
 */
public class FinishableWriter implements Writer
{
	/** standard output at construction, flushed but never closed */
	private final PrintStream out;

	/** manager of the objects writing through this writer */
	private final WriterManager writerManager;

	/** finished flag */
	private boolean finished;

	/**
	 * Constructor. Writes to standard output.
	 */
	public FinishableWriter()
	{
		out = System.out;
		writerManager = new WriterManager(this);
		finished = false;
		return;
	}

	/**
	 * Prints a <code>String</code> unless this writer is finished.
	 */
	public synchronized void print(String s)
	{
		if (!finished)
			out.print(s);
		return;
	}

	/**
	 * Prints a <code>String</code> and ends the line unless this writer is finished.
	 */
	public synchronized void println(String s)
	{
		if (!finished)
			out.println(s);
		return;
	}

	/**
	 * Returns the manager owned by this writer.
	 */
	public WriterManager getWriterManager()
	{
		return writerManager;
	}

	/**
	 * Flushes the output and stops all further writing.
	 */
	public synchronized void finish()
	{
		out.flush();
		finished = true;
		return;
	}
}
