/*
 * Runs ixvalor.Main inside the headless MicroEmulator host on its own thread. Keystrokes go in
 * through a loopback socket swapped into System.in, and everything the app prints is captured in a
 * byte buffer. The ring and dial ports are chosen once, when the class loads, and published as
 * system properties so the AT-command layer listens and dials on them. Each end-to-end test begins
 * with start() and ends with quit().
 */
package ixvalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.microemu.app.Headless;

/// <summary>
/// Starts Main in its host, as the module does, with the serial port on swapped System.in and
/// System.out, and a far end on localhost
/// </summary>
public class MainTest
{
	static final int RingPort = freePort();
	static final int DialPort = freePort();
	static {
		System.setProperty("csd.ring.port", "" + RingPort);
		System.setProperty("csd.dial.port", "" + DialPort);
	}

	OutputStream keys;
	ByteArrayOutputStream serial;
	Thread host;

	static int freePort()
	{
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		} catch (Exception Ex) {
			throw new RuntimeException(Ex);
		}
	}

	void start() throws Exception
	{
		// This server only brokers one connection: keys is the client end and the accepted end
		// becomes System.in. Closing the server leaves both connected sockets open.
		try (ServerSocket serialPort = new ServerSocket(0)) {
			keys = new Socket("localhost", serialPort.getLocalPort()).getOutputStream();
			System.setIn(serialPort.accept().getInputStream());
		}
		serial = new ByteArrayOutputStream();
		// Autoflush pushes each println into the buffer, which waitFor reads while the host thread
		// writes.
		System.setOut(new PrintStream(serial, true));
		host = new Thread(() -> Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "ixvalor.Main" }));
		host.start();
		waitFor("Command:");
	}

	void type(String s) throws Exception
	{
		keys.write(s.getBytes());
	}

	void waitFor(String text) throws Exception
	{
		// Polls up to 300 times at 100 ms, about 30 s, then fails with the whole captured output
		// in the message.
		for (int i = 0; i < 300 && serial.toString().indexOf(text) < 0; i++) Thread.sleep(100);
		assertTrue("no \"" + text + "\" in: " + serial, serial.toString().indexOf(text) >= 0);
	}

	void quit() throws Exception
	{
		type("q");
		host.join(10000);
		assertFalse(host.isAlive());
		assertTrue(serial.toString().contains("Destroying..."));
	}

	/// <summary>
	/// Sends one way, then the other, through a connected call
	/// </summary>
	void bridge(Socket far) throws Exception
	{
		waitFor("Exchanging data");
		far.getOutputStream().write("ping".getBytes());
		waitFor("ping");
		type("pong");
		byte[] got = new byte[4];
		InputStream in = far.getInputStream();
		// A read may return fewer than the bytes asked for, so the loop adds up counts until all 4
		// have arrived.
		for (int n = 0; n < 4; n += in.read(got, n, 4 - n));
		assertEquals("pong", new String(got));
	}

	@Test
	public void startsEntersPinAndQuits() throws Exception
	{
		start();
		assertTrue(serial.toString().contains("Starting ixvalor app..."));
		assertTrue(serial.toString().contains("Command:\r\nOK\r\n"));
		quit();
	}

	@Test
	public void answersIncomingCall() throws Exception
	{
		start();
		Socket far = new Socket("localhost", RingPort);
		bridge(far);
		far.close();
		waitFor("conn.Result = -2");
		quit();
	}

	@Test
	public void dialsOutOnD() throws Exception
	{
		start();
		// While this listener is open, ATD reaches it. Once it closes, the next dial is refused
		// and ATCommand answers NO CARRIER.
		try (ServerSocket farEnd = new ServerSocket(DialPort)) {
			type("d");
			Socket far = farEnd.accept();
			bridge(far);
			far.close();
			waitFor("conn.Result = -2");
		}
		serial.reset();
		type("d");
		waitFor("connection failed");
		waitFor("conn.Result = -5");
		// The failed attempt must have released its channel for the next one
		serial.reset();
		type("d");
		waitFor("conn.Result = -5");
		quit();
	}

	@Test
	public void dropsIdleCallAfter20s() throws Exception
	{
		start();
		Socket far = new Socket("localhost", RingPort);
		waitFor("Exchanging data");
		waitFor("No data in last 20 s, disconnecting");
		// A -1 shows the app closed its side of the idle call.
		assertEquals(-1, far.getInputStream().read());
		quit();
	}

	@Test
	public void hasRingGivesOneRingAndResetClearsIt() throws Exception
	{
		MyATCommandListener listener = new MyATCommandListener(new Tc65SerialPort());
		listener.RINGChanged(true);
		assertTrue(listener.HasRing());
		assertFalse(listener.HasRing());
		listener.RINGChanged(true);
		listener.Reset();
		assertFalse(listener.HasRing());
	}

	@Test
	public void enterPinFailsOnWrongPin() throws Exception
	{
		// ATCommand checks AT+CPIN against sim.pin, so any other PIN gets +CME ERROR. The finally
		// restores the default PIN for later tests.
		System.setProperty("sim.pin", "1234");
		try {
			assertFalse(new Main().EnterPIN());
		} finally {
			System.clearProperty("sim.pin");
		}
	}
}
