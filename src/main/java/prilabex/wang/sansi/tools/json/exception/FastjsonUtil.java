/*
 * Wraps Fastjson: to turns any object into JSON text, and from parses JSON into the generic type
 * that a TypeReference carries.
 */
package prilabex.wang.sansi.tools.json.exception;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

public class FastjsonUtil {

	public static String to(Object obj) {
		return JSON.toJSONString(obj);
	}

	public static <T> T from(String json, TypeReference<T> type) {
		return JSON.parseObject(json, type);
	}
}
