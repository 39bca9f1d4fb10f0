/*
 * An empty class with only a no-argument constructor and no state.
 */
package prilabex.wang.sansi.tcp.client;

public class FcmsDataToDevice 
{
	public FcmsDataToDevice()
	{
		
	}

}
