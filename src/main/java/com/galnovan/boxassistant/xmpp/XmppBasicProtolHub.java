/*
 * Abstract hub that maps module names to protocol handlers and holds one shared static flag.
 */
package com.galnovan.boxassistant.xmpp;

public abstract class XmppBasicProtolHub {
	 static public boolean isXmpp = false;
	
	
	public abstract void addModuleHandler(String module, XmppProtocolHandler handler);
	public abstract void removeModuleHandler(String module);

}
