package com.adobe.fre;

/**
 * Stand-in for the AIR runtime's FREArray, which is on no registry: an Array of the AIR side.
 */
public class FREArray extends FREObject {

	private final FREObject[] _items;

	public FREArray(FREObject... items){
		super(items);
		_items = items;
	}

	public long getLength(){
		return _items.length;
	}

	public FREObject getObjectAt(long index){
		return _items[(int) index];
	}
}
