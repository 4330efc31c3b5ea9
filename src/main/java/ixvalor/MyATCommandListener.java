package ixvalor;

import com.siemens.icm.io.ATCommandListener;

/// <summary>
/// Reports URCs and line changes to serial out and records incoming rings
/// </summary>
public class MyATCommandListener implements ATCommandListener 
{	
	/// <summary>
	/// Host object that offers serial I/O
	/// </summary>
	Tc65SerialPort tc65SerialPort;
	
	/// <summary>
	/// Indicator for an incoming ring
	/// </summary>
	private volatile boolean Ring = false;
	
	/// <summary>
	/// Ctor sets host obj
	/// </summary>
	public MyATCommandListener(Tc65SerialPort In_tc65SerialPort)
	{
		tc65SerialPort = In_tc65SerialPort;		
	}		
	public void ATEvent(String response) 
	{		
		tc65SerialPort.serialOut("URC recvd: " + response + "\n\r");
	}	
	public void CONNChanged(boolean state) 
	{				
		tc65SerialPort.serialOut("CONN chaged\n\r");			
	}	
	public void DCDChanged(boolean state) 
	{				
		tc65SerialPort.serialOut("DCD chaged\n\r");		
	}	
	public void DSRChanged(boolean state) 
	{				
		tc65SerialPort.serialOut("DSR chaged\n\r");		
	}
	public void RINGChanged(boolean state) 
	{				
		tc65SerialPort.serialOut("Ring chaged to " + state + "\n\r");		
		// Remember the ring
		if(state) { Ring = true; }
	}
	
	public boolean HasRing()
	{
		// Reading consumes the ring, so a second call returns false until another ring arrives.
		if(true == Ring)
		{
			// Reset the indicator
			Ring = false;
			// Indicate that a ring has been received
			return true;
		}
		// No Ring
		return false;
	}
	
	/// <summary>
	/// Clears the ring indicator
	/// </summary>
	public void Reset()
	{
		Ring = false;
	}
}
