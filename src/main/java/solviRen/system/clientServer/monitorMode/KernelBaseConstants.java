package solviRen.system.clientServer.monitorMode;

public interface KernelBaseConstants {
	//this is the timeout for kill all processes
	public static final int WAITING_TIME_SYSTEM_CLOSE = 60000;

	//character to identify process name separator
	public static final String PROCESS_NAME_SEPARATOR = ">=)<";

	/**
	 * Resource names are keys in each thread's busy set; marking one busy blocks while it is
	 * already present.
	 */
	public static final String RESOURCE_CONCURRENCE = "Concurrence"; //critical section for threads
	public static final String RESOURCE_SUSPEND = "Suspend"; // critical section for suspend/resume

	//microkernelbase version - reporting
	public static final double MICROKERNELBASE_VERSION = 2.65;
}
