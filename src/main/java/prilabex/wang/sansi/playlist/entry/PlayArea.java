/*
 * Holds a validity flag with start and end positions, and checkParam enforces the positions only
 * when the flag is 1.
 */
package prilabex.wang.sansi.playlist.entry;

import prilabex.wang.sansi.tools.ReturnData;

public class PlayArea {

	/** 生效标志 0：不生效，1生效 */
	private Integer validFlag;

	/** 开始播放位置 */
	private Integer startPosition;

	/** 结束播放位置 */
	private Integer endPosition;

	public PlayArea(int validFlag, int startPosition, int endPosition) {
		this.validFlag = validFlag;
		this.startPosition = startPosition;
		this.endPosition = endPosition;
	}

	/**
	 * @Description 检查参数
	 * @Return prilabex.wang.sansi.tools.ReturnData
	 */
	public ReturnData checkParam() {
		ReturnData rd = new ReturnData();
		rd.setCode(1);
		String errorMes = "";

		// A null flag skips every check, so the positions are then unconstrained.
		if (validFlag != null) {
			if (validFlag < 0 || validFlag > 1) {
				errorMes += "生效标志，取值范围：0 或 1；";
			}
			
			// An out-of-range flag such as 2 gets only the flag message, since the position checks
			// need exactly 1.
			if (validFlag == 1) {
				if (startPosition == null || startPosition < 0) {
					errorMes += "开始播放位置，取值大于等于0；";
				}

				// With start 5, end 3 fails and end 5 passes. A null start skips the comparison,
				// so only the start message is added for it.
				if (endPosition == null || (startPosition != null && endPosition < startPosition)) {
					errorMes += "结束播放位置，必须大于等于开始播放位置；";
				}
			}
		}

		if (errorMes == null || errorMes.length() == 0) {
			rd.setCode(0);
		} else {
			rd.setMessage(errorMes);
		}
		return rd;
	}

	public Integer getStartPosition() {
		return startPosition;
	}

	public void setStartPosition(Integer startPosition) {
		this.startPosition = startPosition;
	}

	public Integer getEndPosition() {
		return endPosition;
	}

	public void setEndPosition(Integer endPosition) {
		this.endPosition = endPosition;
	}

	public Integer getValidFlag() {
		return validFlag;
	}

	public void setValidFlag(Integer validFlag) {
		this.validFlag = validFlag;
	}

}
