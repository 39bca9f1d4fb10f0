/*
 * Holds playback timing as either a total time or a play count with a stay time, and checkParam
 * accepts either form. The three constructors match the two forms and the full set.
 */
package prilabex.wang.sansi.playlist.entry;

import prilabex.wang.sansi.tools.ReturnData;

public class PlayTimeBase {
	
	/** 播放总时间 */
	private Integer totalTime;

	/** 播放次数 */
	private Integer playNum;

	/** 停留时间 */
	private Integer stopTime;

	public PlayTimeBase(int totalTime, int playNum, int stopTime) {
		this.totalTime = totalTime;
		this.playNum = playNum;
		this.stopTime = stopTime;
	}

	/**
	 * Each constructor sets the total time or both other fields, so checkParam can only fail after
	 * setters have nulled some of them.
	 */
	public PlayTimeBase(int totalTime) {
		this.totalTime = totalTime;
	}
	
	public PlayTimeBase(int playNum, int stopTime) {
		this.playNum = playNum;
		this.stopTime = stopTime;
	}

	/**
	 * @Description 检查参数
	 * @Return prilabex.wang.sansi.tools.ReturnData
	 */
	public ReturnData checkParam() {
		ReturnData rd = new ReturnData();
		rd.setCode(1);
		String errorMes = "";

		// The all-null case is tested first so it gets its own message instead of the narrower one
		// below. With totalTime set, the other two may be null; without it, playNum 3 with
		// stopTime null fails. The values themselves may be any integer, including zero or
		// negatives.
		if (totalTime == null && playNum == null && stopTime == null) {
			errorMes += "播放时间相关参数必须填写；";
		} else if (totalTime == null && (playNum == null || stopTime == null)) {
			errorMes += "无播放总时间时，播放次数和停留时间必填；";
		}

		if (errorMes == null || errorMes.length() == 0) {
			rd.setCode(0);
		} else {
			rd.setMessage(errorMes);
		}

		return rd;
	}

	public Integer getTotalTime() {
		return totalTime;
	}

	public void setTotalTime(Integer totalTime) {
		this.totalTime = totalTime;
	}

	public Integer getPlayNum() {
		return playNum;
	}

	public void setPlayNum(Integer playNum) {
		this.playNum = playNum;
	}

	public Integer getStopTime() {
		return stopTime;
	}

	public void setStopTime(Integer stopTime) {
		this.stopTime = stopTime;
	}

}
