/*
 * Checks JSONUtility's conversions under Robolectric, so Bundle and org.json behave as on a
 * device. Dates go to a string with milliseconds and a numeric zone and back. A JSONObject goes to
 * a Map without empty objects or arrays, and to a Bundle by value type. A Bundle goes back to JSON
 * or a Map, and a bare JSON value string is parsed into its Java type.
 */
package jp.co.seltazo.html5app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.fenmero.app.utilities.JSONUtility;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONUtilityTest {
	@Test
	public void dateRoundTripsWithItsZone() {
		Date d = new Date(1700000000123L);
		String s = JSONUtility.toString(d);
		// The string keeps the milliseconds and a four-digit offset such as +0900, whatever the
		// local zone.
		assertTrue(s, s.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.123[+-]\\d{4}"));
		assertEquals(d, JSONUtility.toDate(s));
		// 1700000000123 ms is 2023-11-14T22:13:20.123Z, the same instant as 07:13:20.123 the next
		// day at +0900.
		assertEquals(d, JSONUtility.toDate("2023-11-15T07:13:20.123+0900"));
		// Other formats give null rather than throwing.
		assertNull(JSONUtility.toDate("15 Nov 2023"));
	}

	@Test
	public void jsonToObjectLeavesOutEmptyOnes() throws Exception {
		Map<String, Object> m = JSONUtility.jsonToObject(new JSONObject("{a:1,o:{b:'x',e:{}},l:[true,[],{},[2]],e:[]}"));
		// Empty {} and [] are dropped at every depth: o.e, the [] and {} inside l, and the
		// top-level e; a TreeMap sorts the keys for a stable string.
		assertEquals("{a=1, l=[true, [2]], o={b=x}}", new TreeMap<>(m).toString());
		// When every value is empty, the result is null, not an empty map.
		assertNull(JSONUtility.jsonToObject(new JSONObject("{e:{},l:[]}")));
	}

	@Test
	public void jsonToBundleTakesEachType() throws Exception {
		Bundle b = JSONUtility.jsonToBundle(new JSONObject("{t:true,d:2.5,i:3,l:12345678901,s:'x',ba:[true],da:[2.5],"
				+ "ia:[3],la:[12345678901],sa:['x'],mix:[1,2.5],none:[],o:{i:4,e:{}}}"));
		// mix (int and double) and the empty none are left out; nested o becomes a Bundle whose
		// empty e is kept, unlike in jsonToObject.
		assertEquals("[ba, d, da, i, ia, l, la, o, s, sa, t]", new TreeSet<>(b.keySet()).toString());
		assertTrue(b.getBoolean("t") && b.getBooleanArray("ba")[0]);
		assertEquals(2.5, b.getDouble("d"), 0);
		assertArrayEquals(new double[] {2.5}, b.getDoubleArray("da"), 0);
		assertEquals(3, b.getInt("i"));
		assertArrayEquals(new int[] {3}, b.getIntArray("ia"));
		// 12345678901 is beyond int range, so it is stored as a long.
		assertEquals(12345678901L, b.getLong("l"));
		assertArrayEquals(new long[] {12345678901L}, b.getLongArray("la"));
		assertEquals("x", b.getString("s"));
		assertArrayEquals(new String[] {"x"}, b.getStringArray("sa"));
		assertEquals(4, b.getBundle("o").getInt("i"));
		assertTrue(b.getBundle("o").getBundle("e").isEmpty());
	}

	@Test
	public void bundleToJSONAndBundleToMapGiveItBack() throws Exception {
		JSONObject json = new JSONObject("{t:true,d:2.5,i:3,l:12345678901,s:'x',ba:[true,false],da:[1.5],ia:[1,2],la:[12345678901],sa:['p'],o:{i:4}}");
		Map<String, Object> m = JSONUtility.jsonToObject(json);
		Bundle b = JSONUtility.jsonToBundle(json);
		// Bundle to JSON and back to a Map, and bundleToMap directly, both give the same map as
		// the original JSON.
		assertEquals(m, JSONUtility.jsonToObject(JSONUtility.bundleToJSON(b)));
		assertEquals(m, JSONUtility.bundleToMap(b));
	}

	@Test
	public void parseJSONStringTellsEachKind() throws Exception {
		// Keywords ignore case and surrounding spaces.
		assertEquals(true, JSONUtility.parseJSONString(" TRUE "));
		assertEquals(false, JSONUtility.parseJSONString("false"));
		// Integers come back as Long; one too large for long, as at 297, comes back as Double.
		assertEquals(-42L, JSONUtility.parseJSONString(" -42 "));
		assertEquals(12345678901234567890.0, JSONUtility.parseJSONString("12345678901234567890"));
		assertEquals(-1500.0, JSONUtility.parseJSONString("-1.5e+3"));
		assertEquals(0.5, JSONUtility.parseJSONString(".5"));
		// Escaped quotes and backslashes are undone, while \n stays as the two characters
		// backslash and n.
		assertEquals("say \"hi\" \\ \\n", JSONUtility.parseJSONString("\"say \\\"hi\\\" \\\\ \\n\""));
		assertEquals(1, ((JSONObject) JSONUtility.parseJSONString("{\"a\":1}")).getInt("a"));
		assertEquals(2, ((JSONArray) JSONUtility.parseJSONString("[1,2]")).length());
		// Unquoted words and the empty string give null.
		assertNull(JSONUtility.parseJSONString("hello"));
		assertNull(JSONUtility.parseJSONString(""));
	}
}
