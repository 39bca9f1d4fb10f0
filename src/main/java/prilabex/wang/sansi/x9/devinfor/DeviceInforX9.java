/*
 * Holds per-device X9 state: a play id string, an online flag, and a counter whose setter wraps to
 * zero past 60000.
 */
package prilabex.wang.sansi.x9.devinfor;

public class DeviceInforX9 
{
	private String playIds;
	private Integer onlineFlag;
	
	private Integer folNum = 0;
	
	public DeviceInforX9()
	{
	}
	
	
	public String getPlayIds() {
		return playIds;
	}


	public void setPlayIds(String playIds) {
		this.playIds = playIds;
	}


	public Integer getOnlineFlag() {
		return onlineFlag;
	}


	public void setOnlineFlag(Integer onlineFlag) {
		this.onlineFlag = onlineFlag;
	}


	public Integer getFolNum() {
		return folNum;
	}


	public void setFolNum(Integer folNum) 
	{
		// 60000 is kept, 60001 is stored as 0; a null argument throws when unboxed.
		if (folNum > 60000) 
		{
			folNum = 0;
		}
		this.folNum = folNum;

	}

}
