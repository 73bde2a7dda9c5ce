/*
 * Holds one grid cell's data: a type tag with an arbitrary value, selection state with its
 * selection time, and display fields such as colour.
 */
package com.telmeLix.customComponents;

public class CustomGridInfo {
	
	public int type;
	public Object objectValue;
	public boolean isSeleted=false;
	public long timestamp;
	public   boolean hasColor;
	public   int resource;
	public   String resourceName;
	public   int redniBroj;
	public   String value;
	public   int color;
	
	
	public CustomGridInfo(int type, Object objectValue){
		
		this.type=type;
		this.objectValue=objectValue;
		
	}
	
	public CustomGridInfo(){}

}
