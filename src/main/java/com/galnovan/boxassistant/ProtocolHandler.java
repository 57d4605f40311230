/*
 * Callback interface that hands received protocol data over as a string.
 */
package com.galnovan.boxassistant;

public interface ProtocolHandler
{	
	void OnProtocolCome(String data);
}
