/*
 * Mutable holder for one device's address, port, protocol version and status flags, kept in
 * DeviceVar.deviceInforMap; DeviceControl toggles controlFlag under that map's lock so commands to
 * one device never overlap.
 */
package prilabex.wang.sansi.fcms.devinfor;

/**
 * 设备信息对象，存储设备的基本信息，及控制状态，在线状态等
 * ipAddr 设备网络ip地址，ipPort 设备网络端口，controlFlag 0 可控制，1正在控制
 */
public class DeviceInfor {
	private String ipAddr;
	private Integer ipPort;
	/**
	 * DeviceControl dispatches commands only when this equals 1; any other value yields an
	 * unsupported-version message.
	 */
	private Integer fcmsVersion;
	private Integer controlFlag;
	private Integer onlineFlag;
	private Integer blockSize;
		

	public String getIpAddr() {
		return ipAddr;
	}
	public void setIpAddr(String ipAddr) {
		this.ipAddr = ipAddr;
	}
	public Integer getIpPort() {
		return ipPort;
	}
	public void setIpPort(Integer ipPort) {
		this.ipPort = ipPort;
	}
	
	
	public Integer getControlFlag() {
		return controlFlag;
	}
	public void setControlFlag(Integer controlFlag) {
		this.controlFlag = controlFlag;
	}
	public Integer getOnlineFlag() {
		return onlineFlag;
	}
	public void setOnlineFlag(Integer onlineFlag) {
		this.onlineFlag = onlineFlag;
	}
	public Integer getFcmsVersion() {
		return fcmsVersion;
	}
	public void setFcmsVersion(Integer fcmsVersion) {
		this.fcmsVersion = fcmsVersion;
	}
	public Integer getBlockSize() {
		return blockSize;
	}
	public void setBlockSize(Integer blockSize) {
		this.blockSize = blockSize;
	}
	
}
