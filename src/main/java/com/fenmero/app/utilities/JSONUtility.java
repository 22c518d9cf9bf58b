/*
 * Converts JSON to and from Java maps and lists, Android Bundles and date strings, and turns a
 * loose JSON value text into a Java value. Conversion recurses through nested objects and arrays,
 * and most converters drop what they cannot map instead of failing. The Bundle path first checks
 * that a JSON array holds a single item class, then copies it into the matching primitive or
 * String array. Both date methods share one formatter, so a string from toString can be read back
 * by toDate.
 */
package com.fenmero.app.utilities;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.reflect.Array;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JSONUtility {

	/**
	 * The pattern writes milliseconds and a zone offset: +09:00 with Android's java.text, +0900 with
	 * the JDK's (as under Robolectric). Each reads back what it writes.
	 */
	private static final SimpleDateFormat SDF_JSON = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US);
	
	/**
	 * A null date gives null; any other date is formatted with the shared SDF_JSON pattern.
	 */
	@Nullable
	public static String toString(@Nullable Date date){
		if(date == null){
			return null;
		}
		
		return SDF_JSON.format(date);
	}
	
	@Nullable
	public static Date toDate(@Nullable String str){
		if(str == null){
			return null;
		}
		// The ParsePosition form of parse returns null for text it cannot read instead of
		// throwing, and it ignores any text left after a valid date.
		return SDF_JSON.parse(str, new ParsePosition(0));
	}
	
	@Nullable
	public static Map<String, Object> jsonToObject(@Nullable JSONObject obj){
		if(obj == null){
			return null;
		}
		
		Map<String, Object> map = new HashMap<>();

		Iterator<?> keys = obj.keys();
		while(keys.hasNext()){
			String key = (String) keys.next();
			try {
				Object o = obj.get(key);

				if(o instanceof JSONObject){
					Map<String, Object> mapObj = jsonToObject((JSONObject) o);
					if(mapObj != null){
						map.put(key, mapObj);
					}
				}
				else if(o instanceof JSONArray){
					List<Object> arrObj = jsonToObject((JSONArray) o);
					if(arrObj != null){
						map.put(key, arrObj);
					}
				}
				else{
					map.put(key, o);
				}
			} catch (JSONException e) {
			}
		}
		
		return map.size() > 0 ? map : null;
	}
	
	@Nullable
	public static List<Object> jsonToObject(@Nullable JSONArray arr){
		if(arr == null){
			return null;
		}
		
		List<Object> list = new ArrayList<>();
		int size = arr.length();
		for(int i=0;i<size;i++){
			try {
				Object o = arr.get(i);
				
				if(o instanceof JSONObject){
					Map<String, Object> mapObj = jsonToObject((JSONObject) o);
					if(mapObj != null){
						list.add(mapObj);
					}
				}
				else if(o instanceof JSONArray){
					List<Object> arrObj = jsonToObject((JSONArray) o);
					if(arrObj != null){
						list.add(arrObj);
					}
				}
				else{
					list.add(o);
				}
			} catch (JSONException e) {
			}
		}
		
		return list.size() > 0 ? list : null;
	}
	
	@Nullable
	public static Bundle jsonToBundle(@Nullable JSONObject obj){
		if(obj == null){
			return null;
		}
		
		Bundle bundle = new Bundle();

		Iterator<?> keys = obj.keys();
		while(keys.hasNext()){

			String key = (String) keys.next();
			try {

				Object val = obj.get(key);
				if(val instanceof Boolean){
					bundle.putBoolean(key, (boolean)val);
				}
				else if(val instanceof Double){
					bundle.putDouble(key, (double)val);
				}
				else if(val instanceof Integer){
					bundle.putInt(key, (int)val);
				}
				else if(val instanceof Long){
					bundle.putLong(key, (long)val);
				}
				else if(val instanceof String){
					bundle.putString(key, (String)val);
				}
				else if(val instanceof JSONArray){
					JSONArray arr = (JSONArray)val;
					// For [1, 2.5] the classes Integer and Double differ, so null comes back and
					// the key is skipped; an empty array also gives null.
					Class<?> clazz = checkArrayItemsType(arr);
					
					if(Boolean.class == clazz){
						boolean[] b = jsonArrayToBooleanArray(arr);
						if(b != null){
							bundle.putBooleanArray(key, b);
						}
						
					}
					else if(Double.class == clazz){
						double[] d = jsonArrayToDoubleArray(arr);
						if(d != null){
							bundle.putDoubleArray(key, d);
						}
					}
					else if(Integer.class == clazz){
						int[] i = jsonArrayToIntArray(arr);
						if(i != null){
							bundle.putIntArray(key, i);
						}
					}
					else if(Long.class == clazz){
						long[] l = jsonArrayToLongArray(arr);
						if(l != null){
							bundle.putLongArray(key, l);
						}
					}
					else if(String.class == clazz){
						String[] s = jsonArrayToStringArray(arr);
						if(s != null){
							bundle.putStringArray(key, s);
						}
					}
				}
				else if(val instanceof JSONObject){
					Bundle b = jsonToBundle((JSONObject)val);
					if(b != null){
						bundle.putBundle(key, b);
					}
				}
			} catch (JSONException e) {
				return null;
			}
		}
		
		return bundle;
	}
	
	@Nullable
	public static JSONObject bundleToJSON(@Nullable Bundle bundle){
		if(bundle == null){
			return null;
		}
		
		JSONObject obj = new JSONObject();
		
		Set<String> keys = bundle.keySet();
		for(String key : keys){
			Object object = bundle.get(key);
			if(object instanceof Bundle){
				JSONObject objChild = bundleToJSON((Bundle) object);
				if(objChild != null){
					try {
						obj.put(key, objChild);
					} catch (JSONException e) {
					}
				}
			}
			else if(object != null && object.getClass().isArray()){
				try {
					obj.put(key, new JSONArray(object));
				} catch (JSONException e) {
				}
			}
			else{
				try {
					obj.put(key, object);
				} catch (JSONException e) {
				}
			}
		}
		
		return obj;
	}

	@Nullable
	public static Map<String,Object> bundleToMap(@Nullable Bundle bundle){
		if(bundle == null){
			return null;
		}
		Map<String, Object> map = new HashMap<>();

		Set<String> keys = bundle.keySet();
		for(String key : keys){
			Object object = bundle.get(key);
			if(object instanceof Bundle){
				Map<String,Object> mapChild = bundleToMap((Bundle) object);
				if(mapChild != null){
					map.put(key, mapChild);
				}
			}
			else if(object != null && object.getClass().isArray()){
				// Array.get boxes the items of primitive arrays too, which a cast to Object[] cannot.
				List<Object> list = new ArrayList<>();
				for(int i=0;i<Array.getLength(object);i++){
					list.add(Array.get(object, i));
				}
				map.put(key, list);
			}
			else{
				if(object != null) {
					map.put(key, object);
				}
			}
		}

		return map;
	}
	
	/**
	 * Returns the common class of all items, or null if the items differ in class.
	 */
	@SuppressWarnings("rawtypes")
	private static Class checkArrayItemsType(@NonNull JSONArray arr){
		
		Class c = null;
		
		for(int i=0;i<arr.length();i++){
			try {
				Class o = arr.get(i).getClass();
				if(c == null){
					c = o;
				}
				else if(c != o){
					return null;
				}
			} catch (JSONException e) {
				c = null;
			}
		}
		return c;
	}
	
	/**
	 * Each item is read with the typed getter; if any item is rejected, the whole array becomes
	 * null and jsonToBundle leaves the key out. The four converters below follow the same pattern.
	 */
	private static boolean[] jsonArrayToBooleanArray(@NonNull JSONArray arr){
	
		boolean[] b = null;
		try {
			b = new boolean[arr.length()];
			for(int i=0;i<b.length;i++){
				b[i] = arr.getBoolean(i);
			}
		} catch (JSONException e) {
			return null;
		}
		
		return b;
	}
	
	private static int[] jsonArrayToIntArray(@NonNull JSONArray arr){
		
		int[] i = null;
		try {
			i = new int[arr.length()];
			for(int j=0;j<i.length;j++){
				i[j] = arr.getInt(j);
			}
		} catch (JSONException e) {
			return null;
		}
		
		return i;
	}

	private static long[] jsonArrayToLongArray(@NonNull JSONArray arr){

		long[] l = null;
		try {
			l = new long[arr.length()];
			for(int i=0;i<l.length;i++){
				l[i] = arr.getLong(i);
			}
		} catch (JSONException e) {
			return null;
		}

		return l;
	}
	
	private static double[] jsonArrayToDoubleArray(@NonNull JSONArray arr){
		
		double[] d = null;
		try {
			d = new double[arr.length()];
			for(int i=0;i<d.length;i++){
				d[i] = arr.getDouble(i);
			}
		} catch (JSONException e) {
			return null;
		}
		
		return d;
	}
	
	private static String[] jsonArrayToStringArray(@NonNull JSONArray arr){
		
		String[] s = null;
		try {
			s = new String[arr.length()];
			for(int i=0;i<s.length;i++){
				s[i] = arr.getString(i);
			}
		} catch (JSONException e) {
			return null;
		}
		
		return s;
	}
	
	@Nullable
	public static Object parseJSONString(@NonNull String str){

		Pattern boolPtn = Pattern.compile("^\\s*(?i)(true|false)\\s*$");
		Pattern intPtn = Pattern.compile("^\\s*([+\\-]?\\d+)\\s*$");
		// The exponent needs a lowercase e and a sign, as in 1.5e+3. Blank text matches too, but
		// parseDouble throws on it and the next form is tried.
		Pattern doublePtn =	Pattern.compile("^\\s*([+\\-]?\\d*(?:\\.\\d*)?(?:e[+\\-]\\d+)?)\\s*$");
		Pattern strPtn = Pattern.compile("^\\s*\"((?:\\\\\"|[^\"])*)\"\\s*$");

		if(boolPtn.matcher(str).matches()){
			// Matching ignores case, as does Boolean.valueOf, so "  TRUE " gives true.
			return Boolean.valueOf(str.trim());
		}

		Matcher intMathcer =  intPtn.matcher(str);
		if(intMathcer.matches()){
			if(intMathcer.groupCount() > 0){
				try {
					// Digits beyond the long range make parseLong throw, and the text then matches
					// the decimal pattern and comes back as a Double.
					return Long.parseLong(intMathcer.group(1));
				}
				catch (NumberFormatException ignore){
				}

			}
		}

		Matcher doubleMatcher = doublePtn.matcher(str);
		if(doubleMatcher.matches()){
			if(doubleMatcher.groupCount() > 0){
				try {
					return Double.parseDouble(doubleMatcher.group(1));
				}
				catch (NumberFormatException ignore){
				}
			}
		}

		Matcher strMatcher = strPtn.matcher(str);
		if(strMatcher.matches()){
			if(strMatcher.groupCount() > 0){
				// Escaped quotes are restored before backslashes, so \"a\\\"b\" gives a"b. Other
				// escapes such as \n keep their backslash.
				return strMatcher.group(1).replace("\\\"","\"").replace("\\\\","\\");
			}
		}
		try{
			return new JSONObject(str);
		}
		catch (JSONException ignore){
		}

		try{
			return new JSONArray(str);
		}
		catch (JSONException ignore){
		}

		return null;
	}
}
