/*
 * Stand-in for the module's serial port: MicroEmulator opens "comm:" URLs through this class and
 * ships none. Its streams are System.in and System.out, so the terminal stands at the port.
 */
package org.microemu.cldc.comm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.CommConnection;
import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, CommConnection
{
	private int baudRate = 115200;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
	{
		return this;
	}

	public InputStream openInputStream()
	{
		return System.in;
	}

	public DataInputStream openDataInputStream()
	{
		return new DataInputStream(openInputStream());
	}

	public OutputStream openOutputStream()
	{
		return System.out;
	}

	public DataOutputStream openDataOutputStream()
	{
		return new DataOutputStream(openOutputStream());
	}

	public int getBaudRate()
	{
		return baudRate;
	}

	public int setBaudRate(int baudrate)
	{
		int previous = baudRate;
		baudRate = baudrate;
		return previous;
	}

	public void close() {}
}
