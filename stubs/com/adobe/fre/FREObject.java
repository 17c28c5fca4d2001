package com.adobe.fre;

import org.json.JSONObject;

/**
 * Stand-in for the AIR runtime's FREObject, which is on no registry. It holds one value of the
 * AIR side: a String, a number or a Boolean.
 */
public class FREObject {

	private final Object _value;

	protected FREObject(Object value){
		_value = value;
	}

	public static FREObject newObject(String value){
		return new FREObject(value);
	}

	public static FREObject newObject(int value){
		return new FREObject(value);
	}

	public static FREObject newObject(double value){
		return new FREObject(value);
	}

	public static FREObject newObject(boolean value){
		return new FREObject(value);
	}

	public String getAsString(){
		// A wrong type throws ClassCastException here, where the runtime throws
		// FRETypeMismatchException.
		return (String) _value;
	}

	public int getAsInt(){
		return ((Number) _value).intValue();
	}

	public double getAsDouble(){
		return ((Number) _value).doubleValue();
	}

	public boolean getAsBool(){
		return (Boolean) _value;
	}

	/**
	 * The value as the host prints it: a String in JSON quotes, anything else as it is.
	 */
	@Override
	public String toString(){
		return _value instanceof String ? JSONObject.quote((String) _value) : String.valueOf(_value);
	}
}
