/*
 * Carries one call's outcome as code, message, data and time, each set afterwards through its
 * setter. code starts at 1, so a result counts as a failure until a caller explicitly sets it to
 * 0.
 */
package prilabex.wang.sansi.tools;

/**
 * 接口返回值：code 0 表示成功，1 表示失败（新建时为 1），message 为说明，data 为结果数据，time 为返回时间
 */
public class ReturnData {
	private int code = 1;
	private String message;
	private Object data;
	private String time;

	public int getCode() {
		return code;
	}
	public void setCode(int code) {
		this.code = code;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public Object getData() {
		return data;
	}
	public void setData(Object data) {
		this.data = data;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
}
