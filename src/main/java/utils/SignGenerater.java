package utils;

import java.util.Map;
import java.util.TreeMap;

public class SignGenerater {

	/**
	 * Signs the system parameters as postToWms does by hand: each key then its value, in alphabetical key
	 * order; the uppercase MD5 of that, then the uppercase MD5 of that digest followed by the secret.
	 */
	public static String genSign(Map<String, Object> map) {
		StringBuilder stringBuilder = new StringBuilder();
		for (Map.Entry<String, Object> entry : new TreeMap<String, Object>(map).entrySet()) {
			stringBuilder.append(entry.getKey());
			stringBuilder.append(entry.getValue());
		}
		String pre = MD5.md5(stringBuilder.toString()).toUpperCase();
		return MD5.md5(pre + "JOCS_SECRET_PLACEHOLDER").toUpperCase();
	}
}
