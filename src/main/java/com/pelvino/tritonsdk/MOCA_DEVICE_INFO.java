/*
 * Holds the id, type and name of one device, plus whether it is the user's own device.
 */
package com.pelvino.tritonsdk;

public class MOCA_DEVICE_INFO {
	public String id = "", name = "";
	
	public boolean isSelf = false;
	protected String type = "";
	
	protected MOCA_DEVICE_INFO(String id, String type, String name){
		this.id = id;
		this.type = type;
		this.name = name;
	}
	
	@Override
	public String toString(){
		String value = "";

		return value;
	}
}
