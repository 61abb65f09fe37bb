/*
 * Runs a small demo kernel whose messages travel as UDP datagrams. A send to a port number goes to
 * the loopback address at that port, while a send to a host name goes to that host at this
 * kernel's own receive port. A receive blocks on the receive socket until a datagram fills the
 * caller's buffer. The demo starts the system on a port, then registers and starts an "echo"
 * process that reads two messages and suspends. It sends those two messages, waits for echo to
 * reach WAITING, and then shuts down and polls until the system halts. IOExceptions are printed,
 * not propagated.
 */
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

import solviRen.system.clientServer.monitorMode.MicroKernelBase;
import solviRen.system.clientServer.userMode.threadPackage.SystemProcess;
import solviRen.system.clientServer.userMode.threadPackage.SystemThread;

/**
 * Example kernel that sends and receives its messages as datagrams on the loopback address.
 * Run: java -cp target/classes example/LoopbackKernel.java [PORT]
 */
public class LoopbackKernel extends MicroKernelBase
{
	/** receive port used when none is given */
	private static final int DEFAULT_PORT = 5000;

	/**
	 * Has no modules to set up and reports success.
	 */
	protected boolean initializeModules()
	{
		return true;
	}

	protected void sendImplemented(int dest, byte[] message)
	{
		// The int destination is used directly as the UDP port on the loopback interface.
		transmit(InetAddress.getLoopbackAddress(), dest, message);
		return;
	}

	protected void sendImplemented(String dest, byte[] message)
	{
		try {
			// A host name resolves through getByName, whose UnknownHostException is an
			// IOException, so it is caught here. The port is this kernel's own receive port.
			transmit(InetAddress.getByName(dest), getReceivePort(), message);
		} catch (IOException e) {
			println("IOException on LoopbackKernel.sendImplemented: " + e.getMessage());
		}
		return;
	}

	private void transmit(InetAddress host, int port, byte[] message)
	{
		try {
			// The whole array is sent as one datagram, so its length is message.length.
			getSendSocket().send(new DatagramPacket(message, message.length, host, port));
		} catch (IOException e) {
			println("IOException on LoopbackKernel.transmit: " + e.getMessage());
		}
		return;
	}

	protected void receiveImplememted(long addr, byte[] message)
	{
		try {
			// Blocks until a datagram arrives. The addr argument is not used, and any bytes beyond
			// message.length are dropped by DatagramSocket.
			getReceiveSocket().receive(new DatagramPacket(message, message.length));
		} catch (IOException e) {
			println("IOException on LoopbackKernel.receiveImplememted: " + e.getMessage());
		}
		return;
	}

	protected void unblockingThread(SystemThread t)
	{
		println("Unblocking " + t.getName());
		return;
	}

	protected void finalizingThread(SystemThread t)
	{
		println("Finalizing " + t.getName());
		return;
	}

	/**
	 * Body of the "echo" process: starts one process-thread, prints two messages, suspends.
	 */
	private void echo()
	{
		SystemThread worker = new SystemThread(this,
				() -> println("Process-thread " + getThreadID() + " of process " + getProcessID()));
		// Registered under the thread running echo before start, so the worker body's getThreadID
		// and getProcessID lookups already find it.
		initializeProcessThread(worker, (SystemThread) Thread.currentThread());
		worker.start();

		for (int i = 0; i < 2; i++) {
			// A fresh zeroed buffer each time. For "hello through the port", 22 bytes are filled
			// and trim strips the 234 trailing NUL characters, since it removes every char at or
			// below U+0020.
			byte[] message = new byte[256];
			receive(getProcessID(), message);
			println("Received: " + new String(message).trim());
		}
		// Leaves echo in WAITING, which is the state main polls for before shutting down.
		suspendThread();
		return;
	}

	/**
	 * Starts the kernel, sends two messages to its "echo" process and shuts it down.
	 */
	public static void main(String[] args) throws InterruptedException
	{
		// A non-numeric argument throws NumberFormatException before the kernel is created.
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		LoopbackKernel kernel = new LoopbackKernel();

		kernel.initializeSystem(null, port);
		// The system is already halted when the port cannot be bound, so there is nothing to run.
		if (kernel.isSystemHalted())
			return;

		SystemProcess echo = new SystemProcess(kernel, kernel::echo);
		long id = kernel.initializeProcess(echo, "node", "echo", 0);
		kernel.println("Process " + id + " is " + kernel.getProcessName(echo));
		echo.start();

		// The port is this kernel's own receive port, so the datagram is delivered back to the
		// echo process.
		kernel.send(port, "hello through the port".getBytes());
		kernel.send("localhost", "hello through localhost".getBytes());

		// Polls every 10 ms rather than joining, because echo never ends on its own after
		// suspending.
		while (echo.getState() != Thread.State.WAITING)
			Thread.sleep(10);

		kernel.shutdownSystem();
		while (!kernel.isSystemHalted())
			Thread.sleep(10);
		System.out.println(kernel + " halted");
		return;
	}
}
