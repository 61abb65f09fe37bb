/*
 * Exercises MicroKernelBase through RecordingKernel, a subclass that moves messages as UDP
 * datagrams over loopback and appends a string to calls from each hook, so tests can check which
 * hooks ran and with what. Each test gets a fresh kernel with System.out redirected to a buffer,
 * and the base's console messages are checked by substring. Cross-thread ordering is done by
 * spinning on conditions, such as a thread reaching WAITING, with a 75-second limit. tearDown
 * re-allows shutdown, stops any running kernel and waits for it to halt before restoring standard
 * output.
 */
package solviRen.system.clientServer.monitorMode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import solviRen.system.clientServer.userMode.threadPackage.SystemProcess;
import solviRen.system.clientServer.userMode.threadPackage.SystemThread;
import solviRen.util.FinishableWriter;

/**
 * Tests of the microkernel's jobs through a kernel subclass, as a caller joins it.
 */
public class MicroKernelBaseTest
{
	/**
	 * Kernel that sends and receives datagrams on the loopback address and records what it is
	 * handed.
	 */
	static class RecordingKernel extends MicroKernelBase
	{
		/**
		 * Hooks run on kernel and process threads while the test thread reads, so a copy-on-write
		 * list is used.
		 */
		final List<String> calls = new CopyOnWriteArrayList<String>();

		/**
		 * Volatile so a change made on the test thread is seen by whichever thread checks
		 * isAllowedSystemShutdown.
		 */
		volatile boolean allowShutdown = true;

		protected boolean initializeModules()
		{
			calls.add("modules");
			return true;
		}

		protected void sendImplemented(int dest, byte[] message)
		{
			calls.add("send " + dest);
			transmit(InetAddress.getLoopbackAddress(), dest, message);
		}

		protected void sendImplemented(String dest, byte[] message)
		{
			calls.add("send " + dest);
			try {
				transmit(InetAddress.getByName(dest), getReceivePort(), message);
			} catch (IOException e) {
				// Failures are rethrown unchecked so they surface in the test rather than only
				// being printed.
				throw new RuntimeException(e);
			}
		}

		private void transmit(InetAddress host, int port, byte[] message)
		{
			try {
				getSendSocket().send(new DatagramPacket(message, message.length, host, port));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * The address is only recorded, and the next datagram fills the buffer whatever addr is.
		 */
		protected void receiveImplememted(long addr, byte[] message)
		{
			calls.add("receive " + addr);
			try {
				getReceiveSocket().receive(new DatagramPacket(message, message.length));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		protected void unblockingThread(SystemThread t)
		{
			calls.add("unblocking " + t.getName());
		}

		protected void finalizingThread(SystemThread t)
		{
			calls.add("finalizing " + t.getName());
		}

		protected boolean isAllowedSystemShutdown()
		{
			return allowShutdown;
		}
	}

	private final ByteArrayOutputStream output = new ByteArrayOutputStream();

	private PrintStream standardOut;

	private RecordingKernel kernel;

	@Before
	public void setUp()
	{
		standardOut = System.out;
		// FinishableWriter captures System.out when it is constructed, so the redirect must happen
		// before any writer is built, including the one in
		// finishableWriterStopsAfterLastSubscriber.
		System.setOut(new PrintStream(output, true));
		kernel = new RecordingKernel();
	}

	@After
	public void tearDown()
	{
		// A test may leave shutdown disallowed; without resetting it the kernel would never halt
		// here.
		kernel.allowShutdown = true;
		if (!kernel.isSystemHalted()) {
			kernel.shutdownSystem();
			await(kernel::isSystemHalted);
		}
		System.setOut(standardOut);
	}

	private String output()
	{
		return output.toString();
	}

	private static int freePort() throws IOException
	{
		// Binding port 0 gets an ephemeral port, and try-with-resources closes the socket so the
		// kernel can bind it.
		try (DatagramSocket s = new DatagramSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static void await(BooleanSupplier condition)
	{
		// 75000 ms deadline, after which fail throws AssertionError out of the loop.
		long end = System.currentTimeMillis() + 75000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("condition not reached");
			// Busy-waits with a spin hint instead of sleeping, to react quickly to state changes.
			Thread.onSpinWait();
		}
	}

	private void start() throws IOException
	{
		kernel.initializeSystem(null, freePort());
	}

	/** A process whose body suspends until resumed or terminated. */
	private SystemProcess suspending()
	{
		return new SystemProcess(kernel, kernel::suspendThread);
	}

	private static void awaitWaiting(Thread t)
	{
		// WAITING is the state of an untimed wait or park, which is how a blocked suspend or
		// resource mark is detected.
		await(() -> t.getState() == Thread.State.WAITING);
	}

	@Test
	public void startOpensSocketsAndRefusesSecondStart() throws IOException
	{
		int port = freePort();
		kernel.initializeSystem(null, port);

		assertFalse(kernel.isSystemHalted());
		assertTrue(kernel.calls.contains("modules"));
		assertEquals(port, kernel.getReceiveSocket().getLocalPort());
		assertTrue(kernel.getSendSocket().isBound());
		assertTrue(output().contains("System initialized."));

		// A second initializeSystem on a running kernel is refused with a message rather than
		// reopening sockets.
		kernel.initializeSystem(null, port);
		assertTrue(output().contains("System already initialized"));
	}

	@Test
	public void startOnBoundPortHalts() throws IOException
	{
		// The port is held by another socket while the kernel tries to bind it, so the kernel must
		// fail and halt.
		try (DatagramSocket taken = new DatagramSocket(0)) {
			kernel.initializeSystem(null, taken.getLocalPort());
		}
		assertTrue(output().contains("System halted."));
		assertTrue(kernel.isSystemHalted());
		// Module initialization is not reached when binding the sockets fails.
		assertFalse(kernel.calls.contains("modules"));
	}

	@Test
	public void registerProcessByNames() throws IOException
	{
		start();
		SystemProcess p = suspending();
		long id = kernel.initializeProcess(p, "node", "echo", 0);
		p.start();

		// The upper 32 bits are the system name's hash and the lower 32 are the process name's
		// hash masked to unsigned, with the two low bits then cleared.
		assertEquals((((long) "node".hashCode()) << 32 | ("echo".hashCode() & 0xFFFFFFFFL)) & ~3L, id);
		// Registering the same process again returns its existing id and ignores the new names.
		assertEquals(id, kernel.initializeProcess(p, "other", "name", 0));
		assertEquals("echo", kernel.getProcessName(p));
		assertEquals("echo", kernel.getProcessName(id));
		assertEquals("node", kernel.getSystemName(id));
		assertEquals("node" + KernelBaseConstants.PROCESS_NAME_SEPARATOR + "echo",
				kernel.getFullProcessName(id));
		assertArrayEquals(new long[] { id }, kernel.getAllProcessIDs());
		assertSame(p, kernel.getLocalThread(id));
	}

	@Test
	public void processIDRules() throws IOException
	{
		// Before initializeSystem, registration is refused with id 0, and the same happens for a
		// null process after start.
		assertEquals(0, kernel.initializeProcess(suspending(), "node", "echo", 0));
		start();
		assertEquals(0, kernel.initializeProcess(null, "node", "echo", 0));

		SystemProcess[] p = new SystemProcess[6];
		for (int i = 0; i < p.length; i++)
			p[i] = suspending();
		// Null system names give small sequential ids (1, then 2), and a nonzero requested id such
		// as 77 is used as given.
		assertEquals(1, kernel.initializeProcess(p[0], null, null, 0));
		assertEquals(2, kernel.initializeProcess(p[1], null, "echo", 0));
		assertEquals(77, kernel.initializeProcess(p[2], null, null, 77));
		assertNull(kernel.getProcessName(1));

		// a negative process name hash keeps the system name in the upper half
		long node = kernel.initializeProcess(p[3], "node", "server", 0);
		// Identical names give the next id up, node + 1, because node is already taken.
		long clash = kernel.initializeProcess(p[4], "node", "server", 0);
		long beta = kernel.initializeProcess(p[5], "beta", "server", 0);
		// Masking the process hash with 0xFFFFFFFFL prevents sign extension from overwriting the
		// system hash.
		assertEquals("node".hashCode(), (int) (node >> 32));
		assertEquals(0, node & 3);
		assertEquals(node + 1, clash);
		assertNotEquals(node >> 32, beta >> 32);
		for (SystemProcess sp : p)
			sp.start();
	}

	@Test
	public void registerProcessThreadUnderItsProcess() throws Exception
	{
		start();
		Map<String, Object> seen = new ConcurrentHashMap<String, Object>();
		// Records what the kernel reports from inside each thread, keyed by thread name, for
		// checks after join.
		Runnable body = () -> {
			String n = Thread.currentThread().getName();
			seen.put(n + " thread", kernel.getThreadID());
			seen.put(n + " process", kernel.getProcessID());
			seen.put(n + " running", kernel.getCurrentRunningProcessID());
			seen.put(n + " owner", kernel.getOwnerProcess((SystemThread) Thread.currentThread()));
		};
		SystemProcess p = suspending();
		long pid = kernel.initializeProcess(p, "node", "echo", 0);
		p.start();
		SystemThread child = new SystemThread(kernel, body);
		SystemThread grandchild = new SystemThread(kernel, body);
		child.setName("child");
		grandchild.setName("grandchild");

		// Process-thread ids count up from the process id, and a thread registered under another
		// process-thread still belongs to the same process.
		assertEquals(pid + 1, kernel.initializeProcessThread(child, p));
		assertEquals(pid + 2, kernel.initializeProcessThread(grandchild, child));
		// The parent was never registered, so the thread is refused with 0.
		assertEquals(0, kernel.initializeProcessThread(new SystemThread(kernel, body),
				new SystemProcess(kernel, body)));
		child.start();
		grandchild.start();
		child.join();
		grandchild.join();

		assertEquals(pid + 2, seen.get("grandchild thread"));
		assertEquals(pid, seen.get("grandchild process"));
		assertEquals(pid, seen.get("grandchild running"));
		assertSame(p, seen.get("grandchild owner"));
		assertEquals(pid + 1, seen.get("child thread"));
	}

	@Test
	public void suspendBlocksUntilResumedOrUnblocked() throws Exception
	{
		start();
		List<String> steps = new CopyOnWriteArrayList<String>();
		// Two suspensions: the first is released by resumeThread and the second by unblockThread,
		// which also calls the unblockingThread hook.
		SystemProcess p = new SystemProcess(kernel, () -> {
			kernel.suspendThread();
			steps.add("resumed");
			kernel.suspendThread();
			steps.add("unblocked");
		});
		p.setName("sleeper");
		kernel.initializeProcess(p, null, null, 0);
		p.start();

		awaitWaiting(p);
		assertTrue(steps.isEmpty());
		kernel.resumeThread(p);
		await(() -> steps.contains("resumed"));
		awaitWaiting(p);
		assertFalse(steps.contains("unblocked"));
		kernel.unblockThread(p);
		p.join();
		assertTrue(steps.contains("unblocked"));
		assertTrue(kernel.calls.contains("unblocking sleeper"));
	}

	@Test
	public void secondMarkOfBusyResourceWaitsUntilFreed() throws Exception
	{
		start();
		SystemProcess p = suspending();
		kernel.initializeProcess(p, null, null, 0);
		p.start();
		kernel.markResourceAsBusy(p, "disk");
		kernel.markResourceAsBusy(p, "net");

		CountDownLatch marked = new CountDownLatch(1);
		Thread other = new Thread(() -> {
			try {
				// "disk" is already marked busy, so this second mark blocks until it is freed. The
				// "net" mark shows a different resource does not interfere.
				kernel.markResourceAsBusy(p, "disk");
				marked.countDown();
			} catch (InterruptedException e) {
				return;
			}
		});
		other.start();
		// Reaching WAITING with the latch still at 1 shows the mark is blocked, not merely slow.
		awaitWaiting(other);
		assertEquals(1, marked.getCount());
		kernel.markResourceAsFree(p, "disk");
		other.join();
		assertEquals(0, marked.getCount());
	}

	@Test
	public void sendAndReceiveThroughSubclass() throws IOException
	{
		// Without initializeSystem the thread is not registered, so neither hook is called and
		// only a message is printed.
		kernel.send(1, "lost".getBytes());
		kernel.receive(1, new byte[4]);
		assertTrue(kernel.calls.isEmpty());
		assertTrue(output().contains("Not registered thread attempting to send"));
		assertTrue(output().contains("Not registered thread attempting to receive"));

		start();
		int port = kernel.getReceivePort();
		// Exactly three-byte buffers, so the received text compares equal without trimming.
		byte[] first = new byte[3];
		byte[] second = new byte[3];
		kernel.send(port, "one".getBytes());
		kernel.receive(7, first);
		kernel.send("localhost", "two".getBytes());
		kernel.receive(8, second);

		assertEquals("one", new String(first));
		assertEquals("two", new String(second));
		assertTrue(kernel.calls.containsAll(List.of("send " + port, "receive 7", "send localhost", "receive 8")));
	}

	@Test
	public void terminateAndFinalizeThread() throws Exception
	{
		start();
		List<String> steps = new CopyOnWriteArrayList<String>();
		SystemProcess sleeper = new SystemProcess(kernel, () -> {
			try {
				Thread.sleep(600000);
			} catch (InterruptedException e) {
				steps.add("interrupted");
			}
		});
		sleeper.setName("sleeper");
		SystemProcess suspended = suspending();
		suspended.setName("suspended");
		kernel.initializeProcess(sleeper, null, null, 0);
		kernel.initializeProcess(suspended, null, null, 0);
		sleeper.start();
		suspended.start();

		// The interrupt wakes the sleeper, and its run then finalizes it through the finally
		// block, clearing its id to 0 and calling the finalizing hook.
		kernel.terminateThread(sleeper);
		sleeper.join();
		assertTrue(steps.contains("interrupted"));
		assertTrue(kernel.calls.contains("finalizing sleeper"));
		assertEquals(0, kernel.getThreadID(sleeper));

		awaitWaiting(suspended);
		// Finalizing a suspended thread is expected to unblock it first, so both hooks appear and
		// the thread can end.
		kernel.finalizeThread(suspended);
		assertEquals(0, kernel.getThreadID(suspended));
		assertTrue(kernel.calls.containsAll(List.of("unblocking suspended", "finalizing suspended")));
		suspended.join();
	}

	@Test
	public void shutdownSignalsUserProcessesOnly() throws Exception
	{
		start();
		SystemProcess user = suspending();
		SystemProcess monitor = suspending();
		kernel.initializeProcess(user, null, null, 0);
		kernel.initializeProcess(monitor, null, null, 0);
		// Marking the process as a kernel thread is expected to exclude it from the shutdown
		// terminate signal, so the test interrupts it itself afterwards.
		kernel.addKernelThread(monitor);
		user.start();
		monitor.start();
		awaitWaiting(monitor);

		kernel.shutdownSystem();
		user.join();
		await(kernel::isSystemHalted);
		assertTrue(kernel.getReceiveSocket().isClosed());
		assertTrue(kernel.getSendSocket().isClosed());
		assertTrue(monitor.isAlive());
		assertFalse(output().contains("Terminating " + monitor));
		monitor.interrupt();
		monitor.join();
	}

	@Test
	public void shutdownRefusals() throws Exception
	{
		String refusal = "System is either not initialized or already terminating";
		// Shutdown before initialization is refused with the same message counted below.
		kernel.shutdownSystem();
		assertTrue(output().contains(refusal));

		start();
		CountDownLatch release = new CountDownLatch(1);
		SystemProcess slow = new SystemProcess(kernel, () -> {
			kernel.suspendThread();
			try {
				release.await();
			} catch (InterruptedException e) {
				return;
			}
		});
		kernel.initializeProcess(slow, null, null, 0);
		slow.start();
		kernel.allowShutdown = false;
		// The subclass vetoes shutdown, giving the second refusal while the system keeps running.
		kernel.shutdownSystem();
		assertFalse(kernel.isSystemHalted());
		assertEquals(2, output().split(refusal, -1).length - 1);

		kernel.allowShutdown = true;
		kernel.shutdownSystem();
		// The first call above starts terminating, so this repeat is the third refusal.
		kernel.shutdownSystem();
		assertEquals(3, output().split(refusal, -1).length - 1);
		release.countDown();
		await(kernel::isSystemHalted);
		// Despite three calls, the terminate signal was sent only once.
		assertEquals(1, output().split("Sending terminate signal", -1).length - 1);
	}

	@Test
	public void shutdownFinishesProcessIgnoringTerminate() throws Exception
	{
		start();
		CountDownLatch release = new CountDownLatch(1);
		// Swallows every interrupt and keeps waiting, so shutdown must give up on it, report it
		// and finalize it while it is still alive.
		SystemProcess stubborn = new SystemProcess(kernel, () -> {
			while (release.getCount() > 0) {
				try {
					release.await();
				} catch (InterruptedException e) {
					continue;
				}
			}
		});
		stubborn.setName("stubborn");
		kernel.initializeProcess(stubborn, null, null, 0);
		stubborn.start();

		kernel.shutdownSystem();
		await(kernel::isSystemHalted);
		assertTrue(output().contains("Some processes did not respond to terminate signal."));
		assertTrue(kernel.calls.contains("finalizing stubborn"));
		release.countDown();
		stubborn.join();
	}

	@Test
	public void finishableWriterStopsAfterLastSubscriber() throws Exception
	{
		FinishableWriter writer = new FinishableWriter();
		Object other = new Object();
		// An extra subscriber keeps the writer open after the kernel halts.
		writer.getWriterManager().subscribe(other);
		kernel.initializeSystem(writer, freePort());
		kernel.shutdownSystem();
		await(kernel::isSystemHalted);
		assertTrue(output().contains("System initialized."));

		writer.println("still written");
		// Removing the last subscriber finishes the writer, so later lines print nothing.
		writer.getWriterManager().finish(other);
		writer.println("not written");
		assertTrue(output().contains("still written"));
		assertFalse(output().contains("not written"));
	}
}
