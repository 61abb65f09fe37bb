package solviRen.system.clientServer.userMode.threadPackage;

import solviRen.system.clientServer.monitorMode.MicroKernelBase;

/**
 * A process of the microkernel: the SystemThread that owns process-threads.
 */
public class SystemProcess extends SystemThread
{
	/**
	 * Constructor.
	 * 
	 * @param base
	 *            kernel this process runs on
	 * @param body
	 *            what the process runs
	 */
	public SystemProcess(MicroKernelBase base, Runnable body)
	{
		super(base, body);
		return;
	}
}
