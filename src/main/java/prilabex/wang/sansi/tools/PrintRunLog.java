/*
 * Prints a labelled, time-stamped line of space-separated two-digit hex bytes to standard output;
 * a null or empty array prints only the prefix.
 */
package prilabex.wang.sansi.tools;

import prilabex.wang.sansi.tools.time.DateFormat;

public class PrintRunLog 
{
	
	public static int printByteArrayInfor(String showFlag,byte[] data)
	{
		
		String dataStr = "";
	  	
	  	if(data  != null && data.length > 0)
	  	{
	  		for(int i=0; i<data.length; i++)
	  		{
	  			// For a byte, %X prints negatives as unsigned, so -1 gives FF.
	  			dataStr += String.format("%02X ", data[i]);
			}
		}
	  	
	  	dataStr = "["+ DateFormat.getNowDataFormat()+"]["+showFlag+"]:"+dataStr;
	  	
	  	System.out.println(dataStr);
		return 0;
	}
}
