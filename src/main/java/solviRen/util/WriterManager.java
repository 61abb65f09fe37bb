package solviRen.util;

import java.util.HashSet;

/**
 * Keeps the objects writing through a FinishableWriter and finishes it after the last of them.
 */
public class WriterManager
{
	/** writer finished with the last subscriber */
	private final FinishableWriter writer;

	/** objects writing through the writer */
	private final HashSet subscribers;

	/**
	 * Constructor, called by the writer that owns this manager.
	 */
	WriterManager(FinishableWriter w)
	{
		writer = w;
		subscribers = new HashSet();
		return;
	}

	/**
	 * Records an object that writes through the writer.
	 */
	public synchronized void subscribe(Object obj)
	{
		subscribers.add(obj);
		return;
	}

	/**
	 * Removes an object; the writer is finished once no subscriber is left.
	 */
	public synchronized void finish(Object obj)
	{
		if (subscribers.remove(obj) && subscribers.isEmpty())
			writer.finish();
		return;
	}
}
