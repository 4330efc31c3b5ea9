package ixvalor;

import com.siemens.icm.io.ATCommand;
import com.siemens.icm.io.ATCommandFailedException;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Main extends MIDlet
{
	/**
	 * Gates only DebugOut. serialOut always writes.
	 */
	public static final boolean DebugInfoToCOM = true;
	
	ATCommand atCommand;
	MyATCommandListener myAtCommandListener;
	Tc65SerialPort tc65SerialPort;
	
    //--------------------------------------------------------------
    public Main()
	{		
    	try 
		{			 
			// Start COM1
			tc65SerialPort = new Tc65SerialPort();
			// Start ATCommand handler
			atCommand = new ATCommand(false);
			// Create listener for incoming calls
			myAtCommandListener = new MyATCommandListener(tc65SerialPort);
			// Add it to the ATCommand handler
			atCommand.addListener(myAtCommandListener);      
        } 
		catch (Exception e) 
		{			
			// Exception during MIDlet start up detected.
        	// Terminate MIDlet
			System.out.println(e.getMessage());			
			// The port is missing when its own construction threw
			if (tc65SerialPort != null) serialOut("" + e.getMessage());
			// Ends the MIDlet if the port, the ATCommand or the listener cannot be set up.
			notifyDestroyed();			
        } 
    }

    //--------------------------------------------------------------
    /** 
     * Destroy must cleanup everything not handled by the garbage collector.
     * In this class nothing to do
     */
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException 
	{
		System.out.println("destroyApp(" + unconditional + ")");			
		
        notifyDestroyed();
        
    }

    protected void pauseApp() {}
    
	/// <summary>
	/// Bytewise serial send
	/// </summary>	
	public void serialOut(String str)
	{				
		tc65SerialPort.serialOut(str.getBytes());
	}
    
	/// <summary>
	/// Bytewise serial send
	/// </summary>	
	void serialOut(byte[] data)
	{				
		tc65SerialPort.serialOut(data);
	}
	
	void DebugOut(String str)
	{
		if(true == DebugInfoToCOM)	
			tc65SerialPort.serialOut(str.getBytes());
	}	
	
	void DebugOut(byte[] data)
	{
		if(true == DebugInfoToCOM)			
			tc65SerialPort.serialOut(data);
	}	
	
	//---------------------------------------------------------------------------
	// Mainline ... is there an incoming ring or data from COM1? Process it.

	protected void startApp() throws MIDletStateChangeException 
	{	
		serialOut("\n\rStarting ixvalor app...\n\r" +
				"Responds to incoming RING and establishes transparent connection with timeout\n\r" +				
				"(build 121001, Cinterion R1 SDK)\n\r" +
				"\n\r" +
				"Press D to dialPress Q to quit\n\r");
		EnterPIN();
				
		// Set when the user asks to quit
		boolean bEnd = false;
		int c;
		
		// Single polling loop. Rings and keystrokes are handled only while no connection thread is
		// running, because each branch blocks until its thread ends.
		while(!bEnd)
		{			
			// HasRing clears the flag as it reads it, so one ring starts one answer attempt.
			if (myAtCommandListener.HasRing())
			{							
				// Start DoTransparentCSDConn to manage serial port
				DoTransparentCSDConn conn = new DoTransparentCSDConn(tc65SerialPort);		
				serialOut("\n\rCreated DoTransparentCSDConn\n\r");
				conn.start();
				// PLENTY of time
				Thread.yield();
				serialOut("\n\rWaiting for  DoTransparentCSDConn to die\n\r");
				// Just wait on the conn thread's natural death
				while(conn.isAlive())
				{					
					try
					{						
						// Waits in 100 ms steps. A connection can block this loop for its whole
						// duration.
						Thread.sleep(100);
					}
					catch(Exception ex) 
					{						
						serialOut("\n\rExcp: " + ex.getMessage() + "\n\r");
					}
				}
				// Result is read after isAlive() reports false, so the thread has already finished
				// writing it.
				serialOut("\n\rDoTransparentCSDConn finished. conn.Result = " + conn.Result + "\n\r");				
				// Prevent re-entry
				myAtCommandListener.Reset();
			}
			
			// Poll Com1
			if(0 < tc65SerialPort.hasData())
			{
				c = tc65SerialPort.readByte();
				// Q ends the loop only after the current pass. A call started in the same pass
				// still runs to completion.
				if( ('Q' == c) || ('q' == c) ) { bEnd = true; }											
				if( ('D' == c) || ('d' == c) ) 
				{ 					
					// Start DoTransparentCSDConn to manage serial port
					DoTransparentCSDConn conn = new DoTransparentCSDConn(tc65SerialPort, "+15550100000");		
					serialOut("\n\rCreated DoTransparentCSDConn for dialout\n\r");
					conn.start();
					// PLENTY of time
					Thread.yield();
					serialOut("\n\rWaiting for  DoTransparentCSDConn to die\n\r");
					// Just wait on the conn thread's natural death
					while(conn.isAlive())
					{					
						try
						{						
							Thread.sleep(100);
						}
						catch(Exception ex) 
						{						
							serialOut("\n\rExcp: " + ex.getMessage() + "\n\r");
						}
					}
					serialOut("\n\rDoTransparentCSDConn finished. conn.Result = " + conn.Result + "\n\r");										
				}
			}															
		}	
		
		serialOut("\n\rDestroying...\n\r");
		
		// Kill the app
		destroyApp(true);
		
	}
		
    //---------------------------------------------------------------------------
    
    boolean EnterPIN() 
	{
		// Functional call
		boolean bOkFound = false;
		// result of AT command sent			
		String s = "(no command has been sent)";
		
		/* Enter PIN */
		try 
		{
			// Sends a fixed PIN. The reply text is returned to the caller only through the check
			// below.
			s = atCommand.send("AT+CPIN=0000\r");			
		} 
		catch (ATCommandFailedException ex) 
		{						
			serialOut("Exception " + ex.getMessage () + "\n\r");
		}
		// Debug: put result string to serial
		DebugOut("\r\nCommand:" + s + "\n\r");
		// Logic
		if(	s.indexOf("OK") > 0)
		{
			bOkFound = true;
		}
		return bOkFound;		
		
	}
	
	//---------------------------------------------------------------------------
	
	public int millisNow()
	{
		// The cast keeps the low 32 bits of the millisecond clock, so the value wraps roughly
		// every 24.8 days.
		return (int) System.currentTimeMillis();
	}
}
