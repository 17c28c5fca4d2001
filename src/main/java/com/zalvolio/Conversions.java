package com.zalvolio;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREObject;

import java.util.ArrayList;

/**
 * Converts the values of AIR calls to Java, and Java results back to AIR.
 */
public class Conversions {

	/**
	 * getAsString, getAsInt and the other getters read the AIR value directly; none of these
	 * methods checks for null first.
	 */
	public static String AirToJava_String(FREObject value){
		return value.getAsString();
	}

	public static Integer AirToJava_Integer(FREObject value){
		return value.getAsInt();
	}

	public static Double AirToJava_Double(FREObject value){
		return value.getAsDouble();
	}

	public static Boolean AirToJava_Boolean(FREObject value){
		return value.getAsBool();
	}

	/**
	 * Every element of the AIR Array must be a String.
	 */
	public static ArrayList<String> AirToJava_Array_Type_String(FREObject value){
		// The cast throws ClassCastException when the AIR value is not an Array.
		FREArray array = (FREArray) value;
		ArrayList<String> list = new ArrayList<>();
		// The index is a long because getObjectAt takes one; an empty Array gives an empty list.
		for(long i = 0; i < array.getLength(); i++){
			list.add(array.getObjectAt(i).getAsString());
		}

		return list;
	}

	public static FREObject JavaToAir_String(String value){
		return FREObject.newObject(value);
	}

	public static FREObject JavaToAir_Integer(Integer value){
		return FREObject.newObject(value);
	}

	public static FREObject JavaToAir_Boolean(Boolean value){
		return FREObject.newObject(value);
	}
}
