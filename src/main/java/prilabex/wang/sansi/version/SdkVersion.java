/*
 * Exposes a fixed SDK version string through a static getter only.
 */
package prilabex.wang.sansi.version;

public class SdkVersion 
{
	private static String sdkVersion = "V20210720001";
	
	public static String getSdkVersion() 
	{
		return sdkVersion;
	}
}
