package com.adobe.fre;

/**
 * Stand-in for the AIR runtime's FREFunction, which is on no registry: the runtime hands each
 * call of the AIR app to the function that its context maps the called name to.
 */
public interface FREFunction {
	FREObject call(FREContext context, FREObject[] args);
}
