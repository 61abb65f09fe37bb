package solviRen.system.clientServer.monitorMode;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

import solviRen.system.clientServer.userMode.threadPackage.SystemProcess;
import solviRen.system.clientServer.userMode.threadPackage.SystemThread;
import solviRen.util.BitSetter;
import solviRen.util.ConsoleWriter;
import solviRen.util.FinishableWriter;
import solviRen.util.Writer;
import solviRen.util.WriterManager;

/**
 * This microkernel we propose is used to manage basic client/server
 * communications among threads that are running locally under
 * <code>SystemProcess</code>. Its communication mechanisms allows us to
 * simulate distributed computing while threads run on the same microkernel. For
 * such, threads use sockets services that are provided by the Java API.
 * 
 */

public abstract class MicroKernelBase extends Thread implements KernelBaseConstants
{
	/** socket to send message */
	private DatagramSocket sendSocket;

	/** socket to receive message */
	private DatagramSocket receiveSocket;

	/** map <SystemThread, Long> to running threads */
	private Hashtable runningThreads;

	/** map to verify registered threads ids */
	private Hashtable threadIDs;

	/** map pid -> name */
	private Hashtable processNames;

	/** subprocess process parent */
	private Hashtable threadParents;

	/** map <SystemThread, HashSet> to running threads */
	private Hashtable threadMutex;

	/** microkernel threads monitors */
	private HashSet kernelThreadIDs;

	/** process counter */
	private int processCounter;

	/** receive port */
	private int receivePort;

	//kernel thread number
	private int maxKernelThreadCount;

	/** microkernel started flag */
	private boolean initialized;

	/** microkernel waiting datagrams flag */
	private boolean waitingForDatagrams;

	//system terminating flag
	private boolean terminating;

	//finishing flag
	private boolean finishing;

	//console writer by default
	private Writer writer;

	//writer control
	private WriterManager writerMan;

	/**
	 * Constructor. All terminating flags are started.
	 */

	protected MicroKernelBase()
	{
		//FinishableWriter is a default subscriber at writer manager
		writerMan = new FinishableWriter().getWriterManager();

		// runningThreads (thread to id) and threadIDs (id to thread) are kept as inverse maps;
		// every registration writes both and finalizeThread removes both.
		runningThreads = new Hashtable();
		threadIDs = new Hashtable();
		processNames = new Hashtable();
		threadParents = new Hashtable();
		threadMutex = new Hashtable();
		kernelThreadIDs = new HashSet();
		writer = new ConsoleWriter();

		// processCounter is pre-incremented before use, so counter ids start at 1, apart from 0,
		// the failure value of initializeProcess.
		processCounter = 0;
		maxKernelThreadCount = 0;
		initialized = false;
		waitingForDatagrams = false;
		terminating = false;
		finishing = false;
	}

	/**
	 * This method creates send and receive sockets.
	 * 
	 * @param inputPort
	 *            host port for listening process
	 * @return initialization of a host success
	 */
	private boolean initializePorts(int inputPort)
	{
		// The result is true only when both sockets opened.
		boolean good;
		receivePort = inputPort;

		try {
			print("Initializing receive socket on port " + inputPort + "...");
			receiveSocket = new DatagramSocket(inputPort);
			// getLocalPort shows the port actually bound, which differs from inputPort when 0 asks
			// for any free port.
			println("done at port " + receiveSocket.getLocalPort());

			good = true;
		} catch (SocketException obj) {
			println("SocketException on MicroKernelBase.initializePorts() for receiveSocket: "
					+ obj.getMessage());

			good = false;
		}

		//open send socket, but no specific port
		try {
			print("Initializing send socket on random port ...");
			// The no-argument constructor binds any free local port; only receivePort is
			// remembered.
			sendSocket = new DatagramSocket();
			println("done at port " + sendSocket.getLocalPort());
		} catch (SocketException obj) {
			println("SocketException on MicroKernelBase.initializePorts() for sendSocket: "
					+ obj.getMessage());

			good = false;
		}

		return good;
	}

	/**
	 * This method closes all datagram sockets.
	 */
	private void closePorts()
	{
		print("Closing send socket...");
		sendSocket.close();
		println("done");

		print("Closing receive socket...");
		receiveSocket.close();
		println("done");
	}

	/**
	 * Inner class to terminate a SystemThread
	 */
	private static final class ThreadSignal extends java.lang.Thread
	{
		private SystemThread thread;

		private int signal;

		public final static int SIGNAL_TERMINATE = 1;

		public final static int SIGNAL_FINISH = 2;

		final MicroKernelBase kernel;

		public ThreadSignal(MicroKernelBase base, SystemThread t, int signal)
		{
			kernel = base;
			thread = t;
			this.signal = signal;
			// Starting in the constructor makes each signal asynchronous: terminateThread and
			// finishThread return before the target reacts.
			start();
			return;
		}

		public void run()
		{
			// Threads already removed by finalizeThread are no longer in runningThreads, so a late
			// signal to them is dropped.
			Long idp = (Long) kernel.runningThreads.get(thread);

			if (idp != null) {
				switch (signal) {
				case SIGNAL_TERMINATE:
					kernel.println("Terminating " + thread);
					thread.terminate();
					break;
				case SIGNAL_FINISH:
					if (thread.getState() == Thread.State.BLOCKED)
						kernel.println("Finishing BLOCKED " + thread + " that is in state "
								+ thread.getState().name());
					else
						kernel.println("Finishing " + thread + " that is in state "
								+ thread.getState().name());
					thread.finish();
					break;
				default:
					kernel.println("Signal for " + thread + " is unknown");
				}
				return;
			}

			return;
		}
	}

	/*end inner class ThreadSignal */

	/**
	 * To terminate all threads running under MicroKernelBase. Sending terminate
	 * signal to all SystemProcess's.
	 */
	private void terminateAllProcesses()
	{
		println("Sending terminate signal to all processes.");

		// Only non-kernel SystemProcess keys get the terminate signal; process-threads get no
		// signal here and are reached by finalizeThreads if still running after the wait.
		Enumeration e = runningThreads.keys();
		synchronized (e) {
			while (e.hasMoreElements()) {
				Object obj = e.nextElement();

				if (obj instanceof SystemProcess) {
					SystemProcess sp = (SystemProcess) obj;
					if (!isAKernelThread(sp.getID()))
						terminateThread(sp);
				}
			}
		}

		return;
	}

	private void finishThread(SystemThread t)
	{
		new ThreadSignal(this, t, ThreadSignal.SIGNAL_FINISH);
		return;
	}

	/**
	 * To terminate all SystemThread's running under MicroKernelBase.
	 */
	private void finalizeThreads()
	{
		println("Finishing definitly all executable threads.");

		// Unlike terminateAllProcesses, this signals every non-kernel entry, process-threads
		// included; the cast relies on runningThreads holding only SystemThread keys.
		Enumeration e = runningThreads.keys();
		synchronized (e) {
			while (e.hasMoreElements()) {
				SystemThread st = (SystemThread) e.nextElement();
				if (!isAKernelThread(st.getID()))
					finishThread(st);
			}
		}

		return;
	}

	private HashSet getThreadMutex(Thread t)
	{
		return (HashSet) threadMutex.get(t);
	}

	private boolean isResourceBusy(Thread t, String resource)
	{
		HashSet set = getThreadMutex(t);

		if (set != null)
			return set.contains(resource);
		else
			return false;
	}

	/**
	 * This method verifies if process name already exists and sets a new id
	 * accordingly.
	 */

	private Long createProcessID(String systemName, String processName)
	{
		// Null names fall back to the sequential counter. Otherwise the system name hash fills the
		// upper 32 bits and the process name hash is OR-ed in below; e.g. hashes 1 and 6 give
		// 0x0000000100000006 before bitSetting on bits 0 and 1.
		long id;

		if (systemName == null || processName == null) {
			id = ++processCounter;
		} else {
			//creates pid
			id = (systemName.hashCode());
			id = id << 32;
			long temp = processName.hashCode();
			temp = temp & (~(0L) >>> 32);
			id = id | temp;
			id = BitSetter.bitSetting(id, 0, false);
			id = BitSetter.bitSetting(id, 1, false);
		}

		Long pid = new Long(id);
		// The probe moves up one id at a time until unused, so equal names or hash collisions
		// still yield distinct ids among registered threads.
		while (threadIDs.containsKey(pid)) {
			id++;
			pid = new Long(id);
		}
		return pid;
	}

	private static class ShutdownThread extends java.lang.Thread
	{
		final MicroKernelBase kernel;

		private ShutdownThread(MicroKernelBase base)
		{
			kernel = base;
			return;
		}

		private boolean areThereUserThreadsRunning()
		{
			// Compares against the current kernel thread count, so registered kernel threads alone
			// count as no user threads running.
			if (kernel.runningThreads.size() > kernel.getKernelThreadCount())
				return true;
			else
				return false;
		}

		/**
		 * Shutdown sequence: terminate signals, a bounded wait, finish signals for leftovers, an
		 * unbounded wait, then socket close and flag reset. It runs on its own thread so
		 * shutdownSystem returns at once.
		 */
		public void run()
		{
			kernel.terminateAllProcesses();

			synchronized (kernel) {
				if (areThereUserThreadsRunning()) {
					kernel.println("Waiting " + WAITING_TIME_SYSTEM_CLOSE
							+ " milliseconds for processes to terminate");
					try {
						// wait() releases the kernel monitor, which finalizeThread needs to
						// deregister threads and call notifyAll; without that release this wait
						// could only end by timeout.
						kernel.wait(WAITING_TIME_SYSTEM_CLOSE);
					} catch (InterruptedException e) {
						kernel.println("InterruptedException on MicroKernelBase.ShutdownThread.run(): "
								+ e.getMessage());
					}

					if (areThereUserThreadsRunning()) {
						kernel.println("Some processes did not respond to terminate signal.");
						kernel.finalizeThreads();
					}
				}

				// Set only after the finish signals: from here isSystemAvailable is false, so no
				// new process or thread can register while the last ones drain.
				kernel.finishing = true;

				kernel.println("Finishing system");
				try {
					// This wait has no timeout; it ends only when finalizeThread brings the count
					// down or the thread is interrupted. The loop rechecks after every wakeup.
					while (areThereUserThreadsRunning()) {
						kernel.wait();
					}
				} catch (InterruptedException exc) {
					kernel.println("InterruptedException on MicroKernelBase.ShutdownThread.run():"
							+ exc.getMessage());
				}

				//terminating flag completed
				kernel.waitingForDatagrams = false;
				// Sockets close only after all user threads are gone; the flags are reset so
				// isSystemHalted becomes true, and notifyAll wakes threads waiting on the kernel.
				kernel.closePorts();
				kernel.unsubscribeFromWriterManager(kernel);
				kernel.initialized = false;
				kernel.terminating = false;
				kernel.finishing = false;
				kernel.notifyAll();
			}
		}

	}

	/*end inner class ShutdownThread */

	/**
	 * Suspends current thread
	 * 
	 * @throws InterruptedException
	 */
	protected final void suspendCurrentThread() throws InterruptedException
	{
		Thread t = Thread.currentThread();

		// Marks SUSPEND busy (waiting if it already is) and frees CONCURRENCE in one critical
		// section on the thread's own set, then waits until resumeThread frees SUSPEND. The set's
		// monitor is re-entrant, so the nested synchronized blocks in the mark methods do not
		// block. An unregistered thread returns without suspending.
		HashSet set = getThreadMutex(t);
		println("Suspending " + t);
		if (set != null) {
			synchronized (set) {
				markResourceAsBusy(t, RESOURCE_SUSPEND);
				// Freeing CONCURRENCE before waiting lets threads blocked marking CONCURRENCE for
				// this thread proceed while it is suspended.
				markResourceAsFree(t, RESOURCE_CONCURRENCE);

				while (isResourceBusy(t, RESOURCE_SUSPEND))
					set.wait();
			}
			println(t + " has been resumed");
		}
	}

	/**
	 * Retrieves all running process ids of MicroKernelBase independently of
	 * kernel logic.
	 */
	protected long[] getAllProcessIDs()
	{
		// Only ids whose thread is a SystemProcess are returned; process-thread ids are left out.
		Vector v = new Vector();
		Enumeration e = threadIDs.keys();
		synchronized (e) {
			while (e.hasMoreElements()) {
				Object o = null;

				if (threadIDs.get((o = e.nextElement())) instanceof SystemProcess) {
					v.add(o);
				}
			}
		}

		int j = v.size();
		long[] ids = new long[j];
		for (int i = 0; i < j; i++) {
			ids[i] = (Long) v.get(i);
		}
		return ids;
	}

	/**
	 * To return the complete process name
	 */
	protected String getFullProcessName(long processID)
	{
		return (String) processNames.get(new Long(processID));
	}

	/**
	 * To return only process name independent of operating system.
	 */
	protected String getProcessName(long processID)
	{
		// Full names are stored as system + separator + process and split at the first separator;
		// e.g. "node>=)<echo" gives process "echo" and system "node". Returns null when no name
		// was stored, as for counter ids.
		String s = getFullProcessName(processID);
		if (s != null) {
			s = s.substring(s.indexOf(PROCESS_NAME_SEPARATOR) + PROCESS_NAME_SEPARATOR.length(),
					s.length());
		}
		return s;
	}

	/**
	 * To return system name of process.
	 */
	protected String getSystemName(long processID)
	{
		// Returns the part before the first separator, or null when no name was stored.
		String s = getFullProcessName(processID);
		if (s != null) {
			s = s.substring(0, s.indexOf(PROCESS_NAME_SEPARATOR));
		}
		return s;
	}

	/**
	 * Is it possible to shutdown the system?
	 */
	protected boolean isAllowedSystemShutdown()
	{
		// Subclasses may override to refuse shutdownSystem; the default always allows it.
		return true;
	}

	protected void addKernelThread(SystemThread t)
	{
		kernelThreadIDs.add(new Long(t.getID()));
		// This count grows on every call while getKernelThreadCount counts distinct ids, so adding
		// one thread twice makes them differ; finalizeThread compares against this count.
		maxKernelThreadCount++;
	}

	protected boolean isAKernelThread(long id)
	{
		return kernelThreadIDs.contains(new Long(id));
	}

	protected int getKernelThreadCount()
	{
		return kernelThreadIDs.size();
	}

	protected int getMaxKernelThreadCount()
	{
		return maxKernelThreadCount;
	}

	protected SystemProcess getOwnerProcess(SystemThread t)
	{
		// Returns null for a thread registered neither as a process nor as a process-thread.
		if (t instanceof SystemProcess) {
			return (SystemProcess) t;
		} else {
			return (SystemProcess) threadParents.get(t);
		}
	}

	/**
	 * Subscribes an object at the writer manager.
	 * 
	 * @param obj
	 *            object to be subscribed
	 */
	protected void subscribeAtWriterManager(Object obj)
	{
		writerMan.subscribe(obj);
	}

	/**
	 * Finishes an object at the writer manager.
	 * 
	 * @param obj
	 *            object to be unsubscribed
	 */
	protected void unsubscribeFromWriterManager(Object obj)
	{
		writerMan.finish(obj);
	}

	/**
	 * Registers a new resource set for a thread.
	 * 
	 * @param t
	 *            thread to be registered
	 */
	protected final void registerThreadForResourceBusy(Thread t)
	{
		// Replaces any existing set, discarding resources already marked for that thread.
		threadMutex.put(t, new HashSet());
		return;
	}

	/**
	 * Removes the resource set of a thread.
	 * 
	 * @param t
	 *            thread to be deregistered
	 */
	protected final void deregisterThreadForResourceBusy(Thread t)
	{
		threadMutex.remove(t);
		return;
	}

	/**
	 * Retrieves only name of a certian process.
	 */
	public final String getProcessName(SystemProcess p)
	{
		return getProcessName(p.getID());
	}

	/**
	 * This method initializes the microkernel.
	 * 
	 * @param wri
	 *            a writer instance to direct all the prints by
	 * @param inputPort
	 *            host port for listening process
	 */
	public final synchronized void initializeSystem(Writer wri, int inputPort)
	{
		// Guarded by the kernel monitor, so concurrent calls cannot both start this thread. A null
		// writer keeps the ConsoleWriter and FinishableWriter manager set in the constructor.
		if (!initialized) {
			if (wri != null) {
				writer = wri;
				writerMan = wri.getWriterManager();
			}

			//subscribes self at writer manager
			subscribeAtWriterManager(this);

			println("Initializing system...");

			// && short-circuits: modules are initialized only if both sockets opened. On failure
			// the sockets are closed and initialized stays false, so a later call may retry.
			if (initializePorts(inputPort) && initializeModules()) {
				initialized = true;
				waitingForDatagrams = true;
				start();
				println("System initialized.");
			} else {
				if (receiveSocket != null)
					receiveSocket.close();
				if (sendSocket != null)
					sendSocket.close();
				println("System halted.");
			}
		} else {
			println("System already initialized");
		}
	}

	/**
	 * This method releases all resources used by microkernel.
	 */
	public final synchronized void shutdownSystem()
	{
		// terminating is set under the kernel monitor, so a second call is rejected until
		// ShutdownThread resets it.
		if (initialized && !terminating && isAllowedSystemShutdown()) {
			terminating = true; //informs that system is terminating
			(new ShutdownThread(this)).start();
		} else {
			println("System is either not initialized or already terminating");
		}

	}

	/**
	 * This method verifies whether the microkernel is available depending on
	 * its state.
	 * 
	 * @return system halted
	 */
	public final boolean isSystemHalted()
	{
		// True only before initialization or after ShutdownThread has reset every flag; during
		// shutdown it stays false.
		if (!initialized && !waitingForDatagrams && !terminating && !finishing)
			return true;
		return false;
	}

	/**
	 * This method initializes a process in the microkernel.
	 * 
	 * @param p
	 *            process to be initialized
	 * @return the process ID of <code>p</code> if registered successfully or
	 *         0(zero) if not
	 */
	public final synchronized long initializeProcess(SystemProcess p, String systemName,
			String processName, long proposedID)
	{
		Long idp;

		if (isSystemAvailable() && p != null) {

			// An already-registered process keeps its id and it is returned unchanged. A
			// proposedID of 0 asks for a generated id; any other value is used as given. Returns 0
			// when the kernel is unavailable or p is null.
			if ((idp = (Long) runningThreads.get(p)) == null) {

				if (proposedID == 0) {
					idp = createProcessID(systemName, processName);
					// The name is stored only when both names are non-null, so getProcessName
					// returns null for counter ids.
					if (systemName != null && processName != null)
						processNames.put(idp, systemName + PROCESS_NAME_SEPARATOR + processName);
				} else
					idp = new Long(proposedID);

				println("Initializing process " + idp + ".");

				runningThreads.put(p, idp);
				threadIDs.put(idp, p);

				registerThreadForResourceBusy(p);
			}
		} else {

			println("!!!!!!!!!!Not allowed to initialize either a null process or system not initialized or while system terminating");
			idp = new Long(0);

		}

		return idp; //returns idp

	}

	public final void terminateThread(SystemThread t)
	{
		// The signal runs on a new ThreadSignal thread and is dropped if t is no longer
		// registered.
		new ThreadSignal(this, t, ThreadSignal.SIGNAL_TERMINATE);
	}

	/**
	 * This method initializes a process-thread in the microkernel.
	 * 
	 * @param currentThread
	 *            process-thread to be initialized
	 * @param parentThread
	 *            process-thread parent process
	 * @return the process-thread ID of <code>currentThread</code> if registered
	 *         successfully or 0(zero) if not
	 */
	public final synchronized long initializeProcessThread(SystemThread currentThread,
			SystemThread parentThread)
	{
		long id = 0;

		if (isSystemAvailable() && currentThread != null && parentThread != null) {

			//walks up thread hierarchy to parent process
			SystemProcess mainThread = getOwnerProcess(parentThread);
			Long idp;

			// A thread started from another process-thread is attached to the owning process, not
			// to the intermediate thread. Returns 0 when the owner is not registered.
			if ((idp = (Long) runningThreads.get(mainThread)) != null) {
				//creates thread id
				id = idp;
				// Thread ids count up from the owner's id to the first unused one; e.g. process 40
				// with thread 41 registered gives the new thread 42.
				while (threadIDs.containsKey(idp)) {
					id++;
					idp = new Long(id);
				}

				println("Initializing process-thread " + id + ".");

				runningThreads.put(currentThread, idp);
				threadIDs.put(idp, currentThread);

				threadParents.put(currentThread, mainThread);

				registerThreadForResourceBusy(currentThread);
			} else {

				println("!!!!!!!!!!Any process-thread must have a running owner process");

			}
		} else {

			println("It is not allowed to initialize process thread");

		}

		return id; // Returns id generated.

	}

	/**
	 * 
	 * @param t
	 *            thread to be unblocked
	 */
	public final void unblockThread(SystemThread t)
	{
		//resumes waiting suspended thread
		resumeThread(t);
		//call thread unblocking hook
		unblockingThread(t);
	}

	/**
	 * Release thread that is hanging and obtain no answer
	 * 
	 * @param p
	 *            thread to be finalized
	 */
	public final void finalizeThread(SystemThread p)
	{
		//unblocks all ops
		unblockThread(p);

		//call finalizing thread hook
		finalizingThread(p);

		//wakes up all threads waiting on this thread's resources
		HashSet set = getThreadMutex(p);
		// Wakes threads waiting on this thread's set before the set is dropped; each rechecks its
		// own condition.
		if (set != null)
			synchronized (set) {
				set.notifyAll();
			}

		//they must be all cleared
		synchronized (this) {

			Long idp;
			// Deregistration comes last, so the hooks above still find the thread in the kernel
			// maps. A second call finds no entry and does nothing here.
			if ((idp = (Long) runningThreads.remove(p)) != null) {
				threadIDs.remove(idp);
				processNames.remove(idp);

				threadParents.remove(p);

				deregisterThreadForResourceBusy(p);

				println(p + " finished on kernel.");

				// Reaching this count means only kernel threads remain; notifyAll wakes
				// ShutdownThread's waits on this monitor.
				if (runningThreads.size() == getMaxKernelThreadCount()) {
					println("No more user threads on kernel.");
					notifyAll();
				}

				if (runningThreads.size() == 0)
					println("No more monitor threads on kernel.");
			}
		}

	}

	/**
	 * Returns running thread id.
	 */
	public final long getThreadID(SystemThread p)
	{
		long id = 0L;
		Long idp;

		// Returns 0 for threads not registered, matching the failure value of the initialize
		// methods.
		if ((idp = (Long) runningThreads.get(p)) != null) {
			id = idp;
		}
		return id;
	}

	public String toString()
	{
		return "MicroKernelBase v" + MICROKERNELBASE_VERSION;
	}

	/* Printing methods */
	/**
	 * This method prints a <code>String</code> in the default writer.
	 * 
	 * @param s
	 *            String to be printed
	 */
	protected final void print(String s)
	{
		writer.print(s);
		return;
	}

	/**
	 * This method prints a <code>String</code> in the default writer.
	 * 
	 * @param s
	 *            String to be printed
	 */
	protected final void println(String s)
	{
		writer.println(s);
		return;
	}

	/**
	 * Prints a <code>String</code> with current thread in the default writer.
	 * 
	 * @param s
	 *            String to be printed
	 */
	protected final void tprint(String s)
	{
		writer.print(Thread.currentThread() + " " + s);
		return;
	}

	/**
	 * Prints a <code>String</code> with current thread in the default writer.
	 * 
	 * @param s
	 *            String to be printed
	 */
	protected final void tprintln(String s)
	{
		writer.println(Thread.currentThread() + " " + s);
		return;
	}

	/* Abstract methods */

	protected abstract boolean initializeModules();

	/**
	 * To verify whether the microkernel is available depending on its state.
	 * 
	 * @return system running
	 */
	protected final boolean isSystemAvailable()
	{
		// Stays true through the terminate phase of shutdown; only finishing or a cleared
		// initialized flag ends availability.
		if (initialized && !finishing)
			return true;
		return false;
	}

	/**
	 * This method returns the receive port.
	 */
	protected final int getReceivePort()
	{
		return receivePort;
	}

	/**
	 * This method tells whether the microkernel is waiting for datagrams.
	 */
	protected final boolean isWaitingForDatagrams()
	{
		return waitingForDatagrams;
	}

	/**
	 * This method retrieves the send socket.
	 */
	protected final DatagramSocket getSendSocket()
	{
		return sendSocket;
	}

	/**
	 * This method retrieves the receive socket.
	 */
	protected final DatagramSocket getReceiveSocket()
	{
		return receiveSocket;
	}

	/**
	 * Mark a resource as busy for a certain thread. Waits for resource to free.
	 * 
	 * @param t
	 *            mark for this thread
	 * @param resource
	 *            resource that is to be marked
	 * @throws InterruptedException
	 */
	protected final void markResourceAsBusy(Thread t, String resource) throws InterruptedException
	{
		if (t != null) {
			// The busy set belongs to t, so a resource name is held per thread, and any thread may
			// mark on behalf of t. If t is not registered, nothing is marked and the call does not
			// wait.
			HashSet set = getThreadMutex(t);
			println("Trying to mark resource " + resource + " as busy for " + t);
			if (set != null) {
				synchronized (set) {
					// Loop rechecks after each notifyAll, since markResourceAsFree wakes every
					// waiter on the set.
					while (isResourceBusy(t, resource))
						set.wait();
					println("Marking resource " + resource + " as busy for " + t);
					set.add(resource);
					return;
				}
			} else {
				println(t + " is already finished on kernel");
			}
		} else {
			println(t + " is already finished on kernel");
		}
	}

	/**
	 * Mark a resource as busy for current thread.
	 * 
	 * @param resource
	 *            resource that is to be marked
	 * @throws InterruptedException
	 */
	protected final void markResourceAsBusy(String resource) throws InterruptedException
	{
		markResourceAsBusy(Thread.currentThread(), resource);
	}

	/**
	 * Mark a resource as free for a certain thread. Notifies waiting threads.
	 * 
	 * @param t
	 *            mark for this thread
	 * @param resource
	 *            resource that is to be marked
	 */
	protected final void markResourceAsFree(Thread t, String resource)
	{
		if (t != null) {
			HashSet set = getThreadMutex(t);
			println("Trying to mark resource " + resource + " as free for " + t);
			if (set != null) {
				synchronized (set) {
					println("Marking resource " + resource + " as free for " + t);
					// Removing an absent resource is harmless; notifyAll still wakes all waiters,
					// who recheck their own condition.
					set.remove(resource);
					set.notifyAll();
				}
			} else {
				println(t + " is already deregistered from kernel");
			}
		} else {
			println(t + " is already finished on kernel");
		}
	}

	/**
	 * Mark a resource as free for current thread.
	 * 
	 * @param resource
	 *            resource that is to be marked
	 */
	protected final void markResourceAsFree(String resource)
	{
		markResourceAsFree(Thread.currentThread(), resource);
	}

	protected final long getCurrentRunningProcessID()
	{
		// Returns 0 while the kernel is unavailable, including once ShutdownThread has set
		// finishing.
		if (isSystemAvailable()) {
			return getProcessID();
		} else {
			return 0L;
		}
	}

	/* Thread processes interfaces */

	/**
	 * This method returns the id of the running process.
	 * 
	 * @return ID of the running process or zero if no processes are running
	 *         yet.
	 */
	public final long getProcessID()
	{
		long id;

		Thread t = Thread.currentThread();
		// For a process-thread the owning process's id is returned, not its own; plain Java
		// threads and unregistered threads get 0.
		if (t instanceof SystemProcess) {
			id = getThreadID((SystemProcess) t);
		} else if (t instanceof SystemThread) {
			SystemThread st;
			if ((st = (SystemThread) threadParents.get(t)) != null) {
				id = getThreadID(st);
			} else {
				id = 0L;
			}
		} else {
			id = 0L;
		}

		return id;
	}

	/**
	 * This method returns the id of the running thread.
	 * 
	 * @return ID of the running process or zero if no processes are running
	 *         yet.
	 */
	public final long getThreadID()
	{
		Thread t = Thread.currentThread();
		// Must be called from a SystemThread; any other current thread fails the cast.
		return getThreadID((SystemThread) t);
	}

	/* Synchronization interfaces */

	/**
	 * This is a monitor implementation of Thread.suspend() in multithread mode.
	 * If a thread calls this it will be disabled to process entries while
	 * another calls wait() using Java monitors.
	 */
	public final void suspendThread()
	{
		try {
			suspendCurrentThread();
		} catch (InterruptedException e) {
			println("InterruptedException on MicroKernelBase.suspendThread: " + e.getMessage());
		}
	}

	/**
	 * This is a monitor implementation of Thread.resume(). If a thread calls
	 * this it will restart processes of suspended thread. Will notify a waiting
	 * monitor.
	 * 
	 * @param t
	 *            Thread to be unsuspended
	 */
	public final void resumeThread(Thread t)
	{
		// Freeing SUSPEND before the target suspends has no lasting effect: a later
		// suspendCurrentThread still blocks.
		markResourceAsFree(t, RESOURCE_SUSPEND);
	}

	/**
	 * Retrieves a local thread running under MicroKernelBase.
	 */
	protected final SystemThread getLocalThread(long dest)
	{
		return (SystemThread) threadIDs.get(new Long(dest));
	}

	/* Client/server interfaces */

	/**
	 * This method implements the socket mechanism to send messages to other
	 * socket using int as identification.
	 * 
	 * @param dest
	 *            int to find socket address of receiver
	 * @param message
	 *            message to be sent to the receiver socket
	 */
	public final void send(int dest, byte[] message)
	{
		// The gate is kernel state only; the calling thread's registration is not checked.
		if (isSystemAvailable()) {
			tprintln("requests to send a message.");
			sendImplemented(dest, message);
		} else {
			println("!!!!!!!!!!Not registered thread attempting to send");
		}
	}

	/**
	 * This method implements the socket mechanism to send messages to other
	 * socket using String as identification.
	 * 
	 * @param dest
	 *            String to find the socket address of receiver
	 * @param message
	 *            message to be sent to the receiver socket
	 */
	public final void send(String dest, byte[] message)
	{
		if (isSystemAvailable()) {
			tprintln("requests to send a message.");
			sendImplemented(dest, message);
		} else {
			println("!!!!!!!!!!Not registered thread attempting to send");
		}
	}

	/**
	 * This method implements the socket mechanism to receive messages from
	 * other sockets.
	 * 
	 * @param addr
	 *            id of sender process-thread
	 * @param message
	 *            message to be received from the sender socket
	 */
	public final void receive(long addr, byte[] message)
	{
		if (isSystemAvailable()) {
			tprintln("requests to receive a message.");
			receiveImplememted(addr, message);
		} else {
			println("!!!!!!!!!!Not registered thread attempting to receive");
		}
	}

	//concrete interface to writer
	protected Writer getWriter()
	{
		return writer;
	}

	/* defined on subclasses */

	/**
	 * This method implements the socket mechanism to send messages to other
	 * socket using int as identification. It is called from send method public
	 * interface.
	 * 
	 * @param dest
	 *            int to find socket address of receiver
	 * @param message
	 *            message to be sent to the receiver socket
	 */
	protected abstract void sendImplemented(int dest, byte[] message);

	/**
	 * This method implements the socket mechanism to send messages to other
	 * socket using String as identification. It is called from send method
	 * public interface.
	 * 
	 * @param dest
	 *            String to find socket address of receiver
	 * @param message
	 *            message to be sent to the receiver socket
	 */
	protected abstract void sendImplemented(String dest, byte[] message);

	/**
	 * This method implements the socket mechanism to receive messages from
	 * other sockets.
	 * 
	 * @param addr
	 *            id of sender process-thread
	 * @param message
	 *            message to be received from the sender socket
	 */
	protected abstract void receiveImplememted(long addr, byte[] message);

	/**
	 * This method is called while unblocking a thread.
	 * 
	 * @param t
	 *            user thread to be unblocked
	 */
	protected abstract void unblockingThread(SystemThread t);

	/**
	 * This method is called while finalizing a thread.
	 * 
	 * @param t
	 *            user thread to be finalized
	 */
	protected abstract void finalizingThread(SystemThread t);
	/* server interfaces */

	/**
	 * This method is not implemented on MicroKernelBase.
	 */
	public void run()
	{

	}
}
