package ixvalor;

import com.siemens.icm.io.ATCommand;
import com.siemens.icm.io.ATCommandFailedException;

import java.io.InputStream;
import java.io.OutputStream;

/// <summary>
/// Thread class to establish a CSD connection and pass data between the
/// cellular network and the MIDlet serial I/O.
/// Results are sent to serial out
/// </summary>
public class DoTransparentCSDConn extends Thread
{
	/**
	 * Not read here: unlike Main's, DebugOut writes to the serial port whatever this value is.
	 */
	static final boolean DebugInfoToCOM 		= true;
	
	public static final int CONN_OK				=  0;
	public static final int CONN_FAILED			= -1;
	public static final int CONN_NONE			= -2;
	public static final int CONN_FAIL_AT		= -3;
	public static final int CONN_FAIL_CSD		= -4;
	public static final int CONN_FAIL_CONNFAIL	= -5;
	
	/**
	 * Only the failure paths assign Result. A bridge that runs until the connection ends leaves it
	 * at CONN_NONE.
	 */
	public int Result = CONN_NONE;

	/// <summary>
	/// Host object that offers serial I/O
	/// </summary>
	Tc65SerialPort tc65SerialPort;
	
	/// <summary>
	/// ATCommand object to fetch the I and O streams from
	/// </summary>
	ATCommand atCommand;
		
	/// <summary>
	/// Globally defined timeout 
	/// How long do we wait till giving up on no data coming in or going out, measured in seconds
	/// </summary>
	static final int TimeoutNoData = 20;
	
	/// <summary>
	/// Remote dial number
	/// </summary>
	String strDial;
	
	/// <summary>
	/// Ctor sets host obj, no number: answer incoming call
	/// </summary>
	DoTransparentCSDConn(Tc65SerialPort sp)
	{		
		tc65SerialPort = sp;		
		// An empty number is shorter than 6 characters, so run() answers instead of dialling.
		strDial = "";
	}	
	
	/// <summary>
	/// Ctor sets host obj and the number to dial
	/// </summary>
	DoTransparentCSDConn(Tc65SerialPort sp, String Dial)
	{
		tc65SerialPort = sp;
		strDial = Dial;		
	}
	
	/// <summary>
	/// Serial send of a debug message
	/// </summary>	
	void DebugOut(String message)
	{				
		tc65SerialPort.serialOut(message);
	}
	
	/// <summary>
	/// This thread method activates a CSD connection, monitors data and
	/// bridges the Tc65SerialPort host
	/// </summary>		
	public void run()
	{						
		boolean bCanContinue = false;
		
		DebugOut("DoTransparentCSDConn::run()\n\r");
		
		// This do/while(false) runs once. Each break jumps straight to the cleanup check below,
		// skipping the remaining steps.
		do
		{		
			// Get reference to ATCommand data streams at the CONNECT URC			
			try{
				atCommand = new ATCommand(true);
				bCanContinue = true;
			}
			catch (ATCommandFailedException Ex) {								
				DebugOut("" + Ex.getMessage());
				Result = CONN_FAIL_AT;
				break;
			}			
			if(false == atCommand.csdSupported())
			{
				DebugOut("CSD not supported in this instance of ATCommand\n\r");
				Result = CONN_FAIL_CSD;
				break;
			}
			// Cleared so that a non-CONNECT reply breaks out to the cleanup below.
			bCanContinue = false;				
			// CSD is supported, make ATCommand transparent and generate the 
			// CONNECT URC by answering incoming call 
			try {
				String response;
				// Any string under 6 characters, including the empty one, makes run() answer the
				// call with ATA. Longer strings are dialled as given.
				if (strDial.length() < 6) // too short for a number: answer
				{				
					// Hard coded ATA						
					DebugOut("Answering and waiting for CONNECT or NO CARRIER\n\r");
					response = atCommand.send("ATA\r");					
				}
				else 
				{
					// Dial out
					DebugOut("Dialing and waiting for CONNECT or NO CARRIER\n\r");
					response = atCommand.send("ATD" + strDial + "\r");
				}
				// Matches CONNECT anywhere in the reply, so a reply that carries a rate after the
				// word still counts as connected.
				if (response.indexOf("CONNECT") >= 0) // yes
				{
					bCanContinue = true;
					DebugOut("Connected\n\r");
				} 
				else 
				{
					DebugOut("Got " + response + ", connection failed\n\r");
					Result = CONN_FAIL_CONNFAIL;
				}

			} catch (ATCommandFailedException Ex) {				
				DebugOut(Ex.getMessage());
				Result = CONN_FAIL_AT;
				break;
			}
			if (!bCanContinue)
			{
				break;
			}
			// Start a timer to trigger when we discard this connection
			// due to inactivity
			Stopwatch stopwatch = new Stopwatch();			
			// We have a CSD connection, loop both data streams until
			// TimeoutNoData reached w/o either having any data
			int next;
			
			InputStream is;
			OutputStream os;
			
			DebugOut("Exchanging data in transparent mode until timeout (" + TimeoutNoData + " s)\n\r");
			try {
				is = atCommand.getDataInputStream();
				os = atCommand.getDataOutputStream();
			
				// Bridge the connection and the host serial port
				while (atCommand.getCONN()) 
				{
					if (is.available() > 0) 
					{
						next = is.read();						
						// There is data coming from the connection, send it to serial out
						tc65SerialPort.writeByte((byte)next);
						// Traffic in either direction restarts the inactivity timer.
						stopwatch.Reset();
					}
					if (tc65SerialPort.hasData() > 0) 
					{
						next = tc65SerialPort.readByte();
						os.write(next);
						stopwatch.Reset();
					}				
					// GetSeconds truncates to whole seconds, so with 20 this fires only once 21000
					// ms have passed without a byte.
					if(stopwatch.GetSeconds() > TimeoutNoData) 
					{
						atCommand.breakConnection();
						DebugOut("No data in last " + TimeoutNoData + " s, disconnecting\n\r");
						atCommand.send("ATH\r");
						DebugOut("ATH sent\n\r");						
					}
										
				}
			} catch (Exception Ex) {										
				DebugOut(Ex.getMessage());
				Result = CONN_FAIL_AT;
				break;
			}						
		}while(false);
				
		// Every ATCommand that was created is released, whichever step failed
		if(atCommand != null)
		{
			//Cleanup
			try {
				atCommand.release();
			} catch (ATCommandFailedException Ex) {				
				DebugOut(Ex.getMessage());
			}
		}
		DebugOut("\n\rDoTransparentCSDConn thread finishing\n\r");			
	}			
}
