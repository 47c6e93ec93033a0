/*
 * Parses a JSON string, reads its string field "fn" and object field "return", and returns
 * whatever switchFunction makes of them; a JSONException is logged and yields null.
 */
package com.lorlerex.absoluteradio.utils;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

    private JSONObject jObject;

    public Object parseData(String jsonData){
        Object result = null;
        try {
        	jObject = new JSONObject(jsonData);
        	String fn = jObject.getString("fn");
        	JSONObject returnJObject = jObject.getJSONObject("return");
        	result = switchFunction(fn, returnJObject);

        } catch (JSONException e) {

        	Log.i("---------------->","JSONException: " + e);
        }
        // Cleared so the parsed object is not held between calls.
        jObject = null;

        return result;
    }

    private Object switchFunction(String fn, JSONObject jObject){
    	return null;
    }
}
