package prilabex.wang.sansi.tools;

public class ToolClass {

	/**
	 * IPv4 地址检查，格式：xxx.xxx.xxx.xxx，xxx取值范围：0-255
	 */
	public static boolean ipCheck(String ipAddr) {
		// The regex guarantees four parts of 1 to 3 digits, so parseInt below cannot throw. Only
		// values over 255 are left to reject.
		if(ipAddr == null || !ipAddr.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
			return false;
		}
		for(String part : ipAddr.split("\\.")) {
			if(Integer.parseInt(part) > 255) {
				return false;
			}
		}
		return true;
	}
}
