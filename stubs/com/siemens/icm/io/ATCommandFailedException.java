/*
 * Stand-in for the module's AT-command API (com.siemens.icm.io), which no registry serves.
 */
package com.siemens.icm.io;

public class ATCommandFailedException extends Exception
{
	public ATCommandFailedException(String message)
	{
		super(message);
	}
}
