/*
 * Stand-in for the module's AT-command API (com.siemens.icm.io), which no registry serves: the
 * module's AT interpreter and the GSM network behind it, the network being TCP on localhost.
 * A client connecting to port csd.ring.port (default 7000) is an incoming call; ATD connects to
 * port csd.dial.port (default 7001); AT+CPIN checks against sim.pin (default 0000).
 */
package com.siemens.icm.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

public class ATCommand
{
	static final String OK = "\r\nOK\r\n";
	static final String NO_CARRIER = "\r\nNO CARRIER\r\n";

	/** Listeners are module-wide: every instance's events reach all of them */
	static final Vector listeners = new Vector();
	static ServerSocket ringServer;
	/** Incoming call not yet answered */
	static volatile Socket waiting;
	/** The module has one CSD-capable channel; it stays taken until its holder releases it */
	static ATCommand csdChannel;

	boolean csd;
	boolean released;
	/** The call on this instance, and whether it is in data mode */
	Socket call;
	volatile boolean conn;
	InputStream dataIn;
	OutputStream dataOut;

	public ATCommand(boolean csdSupport) throws ATCommandFailedException
	{
		csd = csdSupport;
		if (csd) takeCsdChannel(this);
		listenForCalls();
	}

	static synchronized void listenForCalls() throws ATCommandFailedException
	{
		if (ringServer != null) return;
		try {
			ringServer = new ServerSocket(Integer.getInteger("csd.ring.port", 7000).intValue(), 50,
					InetAddress.getLoopbackAddress());
		} catch (IOException e) {
			throw new ATCommandFailedException(e.getMessage());
		}
		daemon(new Runnable() {
			public void run()
			{
				try {
					while (true) {
						Socket s = ringServer.accept();
						waiting = s;
						fire(0, "\r\nRING\r\n", true);
						fire(0, null, false);
						// One call at a time: the next client waits until this one is over
						while (!s.isClosed()) Thread.sleep(100);
					}
				} catch (Exception e) {}
			}
		});
	}

	static synchronized void takeCsdChannel(ATCommand holder) throws ATCommandFailedException
	{
		if (csdChannel != null) throw new ATCommandFailedException("no free CSD channel\n\r");
		csdChannel = holder;
	}

	static void daemon(Runnable r)
	{
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	/** 0 RING (with its URC, if any), 1 DCD, 2 DSR, 3 CONN; any other line sends the URC alone */
	static void fire(int line, String urc, boolean state)
	{
		Object[] all = listeners.toArray();
		for (int i = 0; i < all.length; i++) {
			ATCommandListener l = (ATCommandListener) all[i];
			if (urc != null) l.ATEvent(urc);
			if (line == 0) l.RINGChanged(state);
			if (line == 1) l.DCDChanged(state);
			if (line == 2) l.DSRChanged(state);
			if (line == 3) l.CONNChanged(state);
		}
	}

	public void addListener(ATCommandListener listener)
	{
		listeners.addElement(listener);
	}

	public boolean csdSupported()
	{
		return csd;
	}

	public synchronized String send(String cmd) throws ATCommandFailedException
	{
		if (released) throw new ATCommandFailedException("ATCommand released");
		if (cmd.equals("ATA\r")) {
			Socket s = waiting;
			waiting = null;
			return connect(s);
		}
		if (cmd.startsWith("ATD")) {
			try {
				return connect(new Socket(InetAddress.getLoopbackAddress(),
						Integer.getInteger("csd.dial.port", 7001).intValue()));
			} catch (IOException e) {
				return NO_CARRIER;
			}
		}
		if (cmd.equals("ATH\r")) {
			hangUp(null);
			return OK;
		}
		if (cmd.startsWith("AT+CPIN=")) {
			return cmd.equals("AT+CPIN=" + System.getProperty("sim.pin", "0000") + "\r")
					? OK : "\r\n+CME ERROR: incorrect password\r\n";
		}
		return "\r\nERROR\r\n";
	}

	/** Takes the call into data mode; a pump hands the far end's bytes on and notices its hang-up */
	String connect(final Socket s)
	{
		if (s == null) return NO_CARRIER;
		final PipedOutputStream toPipe = new PipedOutputStream();
		try {
			dataIn = new PipedInputStream(toPipe, 4096);
			dataOut = s.getOutputStream();
		} catch (IOException e) {
			return NO_CARRIER;
		}
		call = s;
		conn = true;
		fire(3, null, true);
		fire(2, null, true);
		fire(1, null, true);
		daemon(new Runnable() {
			public void run()
			{
				try {
					InputStream in = s.getInputStream();
					for (int b = in.read(); b >= 0; b = in.read()) toPipe.write(b);
				} catch (IOException e) {}
				hangUp(s);
			}
		});
		return "\r\nCONNECT 9600\r\n";
	}

	/** Ends the call; from the pump (far end == the call) it also reports NO CARRIER */
	synchronized void hangUp(Socket farEnd)
	{
		if (call == null || (farEnd != null && farEnd != call)) return;
		if (farEnd != null) fire(-1, NO_CARRIER, false);
		breakConnection();
		try {
			call.close();
		} catch (IOException e) {}
		call = null;
		fire(1, null, false);
	}

	public synchronized void breakConnection()
	{
		if (!conn) return;
		conn = false;
		fire(3, null, false);
		fire(2, null, false);
	}

	public boolean getCONN()
	{
		return conn;
	}

	public InputStream getDataInputStream()
	{
		return dataIn;
	}

	public OutputStream getDataOutputStream()
	{
		return dataOut;
	}

	public synchronized void release() throws ATCommandFailedException
	{
		hangUp(null);
		released = true;
		synchronized (ATCommand.class) {
			if (csdChannel == this) csdChannel = null;
		}
	}
}
