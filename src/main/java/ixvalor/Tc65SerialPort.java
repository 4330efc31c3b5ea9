package ixvalor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.CommConnection;
import javax.microedition.io.Connector;

/// <summary>
/// Host object that offers serial I/O on the module's COM port
/// </summary>
public class Tc65SerialPort
{
	/// <summary>
	/// Streams of the opened port
	/// </summary>
	InputStream is;
	OutputStream os;
	
	/// <summary>
	/// Ctor opens the port at 115200 baud
	/// </summary>
	public Tc65SerialPort() throws IOException
	{
		CommConnection commConn = (CommConnection) Connector.open("comm:com0;baudrate=115200");
		is = commConn.openInputStream();
		os = commConn.openOutputStream();
	}
	
	/// <summary>
	/// Serial send of a string
	/// </summary>
	public void serialOut(String str)
	{
		serialOut(str.getBytes());
	}
	
	/// <summary>
	/// Serial send of bytes
	/// </summary>
	public void serialOut(byte[] data)
	{
		try {
			os.write(data);
			os.flush();
		} catch (IOException Ex) {}
	}
	
	/// <summary>
	/// Serial send of one byte
	/// </summary>
	public void writeByte(byte b)
	{
		serialOut(new byte[] { b });
	}
	
	/// <summary>
	/// Returns the number of bytes waiting
	/// </summary>
	public int hasData()
	{
		try {
			return is.available();
		} catch (IOException Ex) {
			return 0;
		}
	}
	
	/// <summary>
	/// Reads one byte, -1 at the end of the stream or on error
	/// </summary>
	public int readByte()
	{
		try {
			return is.read();
		} catch (IOException Ex) {
			return -1;
		}
	}
}
