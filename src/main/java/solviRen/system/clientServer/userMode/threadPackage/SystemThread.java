package solviRen.system.clientServer.userMode.threadPackage;

import solviRen.system.clientServer.monitorMode.MicroKernelBase;

/**
 * User-mode thread that runs its body on a MicroKernelBase and is registered there by its caller.
 */
public class SystemThread extends Thread
{
	/** kernel this thread runs on */
	private final MicroKernelBase kernel;

	/**
	 * Constructor.
	 * 
	 * @param base
	 *            kernel this thread runs on
	 * @param body
	 *            what the thread runs
	 */
	public SystemThread(MicroKernelBase base, Runnable body)
	{
		super(body);
		kernel = base;
		return;
	}

	/**
	 * Returns the id the kernel registered for this thread, 0 when not registered.
	 */
	public long getID()
	{
		return kernel.getThreadID(this);
	}

	/**
	 * Asks this thread to end: a body in sleep, wait or suspendThread wakes.
	 */
	public void terminate()
	{
		interrupt();
		return;
	}

	/**
	 * Ends this thread for good: removes it from its kernel, then interrupts it.
	 */
	public void finish()
	{
		kernel.finalizeThread(this);
		interrupt();
		return;
	}

	/**
	 * Runs the body, then finalizes this thread on its kernel.
	 */
	public void run()
	{
		try {
			super.run();
		} finally {
			kernel.finalizeThread(this);
		}
		return;
	}
}
