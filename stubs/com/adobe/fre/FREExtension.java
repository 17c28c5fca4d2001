package com.adobe.fre;

/**
 * Stand-in for the AIR runtime's FREExtension, which is on no registry: the runtime starts the
 * extension, asks it for a context, and disposes of it when the app ends.
 */
public interface FREExtension {
	void initialize();
	FREContext createContext(String contextType);
	void dispose();
}
