/*
 * Decodes a GBK-encoded byte array into a Java String through the JDK's GBK charset.
 */
package prilabex.wang.sansi.tools.code;

import java.nio.charset.Charset;

public class CodeConversion {

	/**
	 * GBK 编码的字节转换为字符串
	 */
	public static String gbkToUtf8Code(byte[] gbkBytes) {
		return new String(gbkBytes, Charset.forName("GBK"));
	}
}
