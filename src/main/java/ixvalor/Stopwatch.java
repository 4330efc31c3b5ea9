package ixvalor;

/// <summary>
/// Provides a stopwatch functionality with second precision
/// </summary>
public class Stopwatch
{	
	/// <summary>
	/// startup time in Milliseconds attribute
	/// </summary>		
	private int millis = (int) System.currentTimeMillis();	
					
	/// <summary>
	/// Returns the seconds gone by since start or last reset
	/// </summary>	
	public int GetSeconds()
	{						
		// Integer division truncates, e.g. 20999 ms gives 20.
		return (((int) System.currentTimeMillis()) - millis) / 1000 ;		
	}		
	
	/// <summary>
	/// Sets the start time to now onto attribute millis
	/// </summary>
	public void Reset()
	{
		millis = (int) System.currentTimeMillis();
	}
}
