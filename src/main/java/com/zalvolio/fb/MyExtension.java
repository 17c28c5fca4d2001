package com.zalvolio.fb;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * The extension that the AIR runtime starts. Its context maps the one function that the AIR side
 * calls, "nativeCommand", to an AirCommand, and status events go out on AS3_CONTEXT.
 */
public class MyExtension implements FREExtension {

	/**
	 * Static, so every createContext replaces it, and status events always go to the context
	 * created last.
	 */
	public static FREContext AS3_CONTEXT;

	@Override
	public void initialize(){}

	@Override
	public FREContext createContext(String contextType){
		AS3_CONTEXT = new FREContext() {
			@Override
			public Map<String, FREFunction> getFunctions(){
				Map<String, FREFunction> functions = new HashMap<>();
				// A new AirCommand is made each time getFunctions is called.
				functions.put("nativeCommand", new AirCommand());
				return functions;
			}
		};

		return AS3_CONTEXT;
	}
}
