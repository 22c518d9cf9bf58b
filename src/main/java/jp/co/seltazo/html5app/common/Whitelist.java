/*
 * Keeps one process-wide list of compiled origin patterns, with load and isAllowedUrl both
 * synchronized on the shared instance. load rebuilds the list from the config file, and
 * isAllowedUrl returns true if any pattern matches the whole URL. A missing file leaves the list
 * empty, so nothing matches; a parse error keeps the origins read before it.
 */
package jp.co.seltazo.html5app.common;

import android.content.Context;
import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

/**
 * The origins that contents/web/fenmero-config.xml allows with <access origin="..."/>. "*" allows every URL, and a
 * "*" inside an origin stands for any text within one part of the URL (no "/", "?" or "#").
 */
public class Whitelist {
	private static final Whitelist instance = new Whitelist();
	private final ArrayList<Pattern> _origins = new ArrayList<Pattern>();

	public static Whitelist getSharedInstance() {
		return instance;
	}

	public synchronized void load(Context context, File filesDir) {
		_origins.clear();
		File configFile = new File(filesDir, "contents/web/fenmero-config.xml");
		if (!configFile.exists()) return;
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new FileReader(configFile));
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				if (type == XmlPullParser.START_TAG && parser.getName().equals("access")) {
					String origin = parser.getAttributeValue(null, "origin");
					if (origin != null) _origins.add(toPattern(origin.trim()));
				}
			}
		} catch (Exception e) {
		}
	}

	private static Pattern toPattern(String origin) {
		StringBuilder sb = new StringBuilder();
		// The -1 limit keeps empty end parts, so "*" alone splits into two empty strings joined by
		// one wildcard.
		String[] parts = origin.split("\\*", -1);
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) sb.append("[^/?#]*");
			sb.append(Pattern.quote(parts[i]));
		}
		return Pattern.compile(sb + "([/?#].*)?", Pattern.CASE_INSENSITIVE);
	}

	public synchronized boolean isAllowedUrl(String url) {
		for (Pattern origin : _origins) {
			if (origin.matcher(url).matches()) return true;
		}
		return false;
	}
}
