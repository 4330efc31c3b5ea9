/*
 * Stand-in for the module's AT-command API (com.siemens.icm.io), which no registry serves.
 */
package com.siemens.icm.io;

public interface ATCommandListener
{
	void ATEvent(String event);
	void RINGChanged(boolean state);
	void DCDChanged(boolean state);
	void DSRChanged(boolean state);
	void CONNChanged(boolean state);
}
