package com.adobe.fre;

/**
 * Stand-in for the AIR runtime's FREExtension, which is on no registry: the runtime starts the
 * extension and asks it for a context.
 */
public interface FREExtension {
	/**
	 * The runtime's interface also declares dispose().
	 */
	void initialize();
	FREContext createContext(String contextType);
}
