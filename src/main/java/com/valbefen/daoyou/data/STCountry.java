/*
 * Converts a country record to and from JSON.
 */
package com.valbefen.daoyou.data;

import org.json.JSONObject;

public class STCountry {
	public int uid;
	public String name;
	public boolean is_china;
	
	public STCountry() {
		uid = 0;
		name = "";
		is_china = false;
	}
	
	public static STCountry decodeFromJSON(JSONObject json) {
		STCountry item = new STCountry();
		
		try {
			item.uid = json.optInt("uid", 0);
			item.name = json.optString("name", "");
			// Unlike uid and name, is_china has no default: getBoolean throws if the key is
			// missing or is not a boolean. The catch swallows the exception, and the item is
			// returned with uid and name set and is_china left false.
			item.is_china = json.getBoolean("is_china");
		} catch (Exception E) {
			
		}
		return item;
	}
	
	public JSONObject encodeToJSON() {
		JSONObject json = new JSONObject();
		
		try {
			json.put("uid", uid);
			json.put("name", name);
			json.put("is_china", is_china);
		}
		catch (Exception E) {
			
		}
		
		return json;
	}
}
