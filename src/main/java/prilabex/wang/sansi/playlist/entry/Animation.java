/*
 * Holds the in, out and stop animation codes and their speeds, and checkParam validates the three
 * codes. Validation follows the pattern shared by these entry classes: a ReturnData starts with
 * code 1, a message is appended for each failed rule, and code becomes 0 only if nothing was
 * appended. Null fields are skipped, so an object with nothing set passes.
 */
package prilabex.wang.sansi.playlist.entry;

import prilabex.wang.sansi.tools.ReturnData;

public class Animation {

	/** 入动画 */
	private Integer inAnimation;

	/** 出动画 */
	private Integer outAnimation;

	/** 停留画 */
	private Integer stopAnimation;

	/** 入动画速度 */
	private Integer inAnimationSpeed;

	/** 出动画速度 */
	private Integer outAnimationSpeed;

	/** 停留动画速度 */
	private Integer stopAnimationSpeed;

	/**
	 * @Description 检查参数
	 * @Return prilabex.wang.sansi.tools.ReturnData
	 */
	public ReturnData checkParam() {
		// Each code must be in 0 to 35 or exactly 100, so 36 and -1 fail while 35 and 100 pass.
		// The three checks are independent, so every failure is reported together in field order.
		ReturnData rd = new ReturnData();
		rd.setCode(1);
		String errorMes = "";

		if (inAnimation != null) {
			if ((inAnimation < 0 || inAnimation > 35) && inAnimation != 100) {
				errorMes += "入动画值不支持，支持范围：[0 - 35,100]；";
			}
		}

		if (outAnimation != null) {
			if ((outAnimation < 0 || outAnimation > 35) && outAnimation != 100) {
				errorMes += "出动画值不支持，支持范围：[0 - 35,100]；";
			}
		}

		if (stopAnimation != null) {
			if ((stopAnimation < 0 || stopAnimation > 35) && stopAnimation != 100) {
				errorMes += "停留画值不支持，支持范围：[0 - 35,100]；";
			}
		}

		// The messages are only ever appended, so an empty string is the sole success signal; any
		// failure leaves code at 1 with the joined text as the message.
		if (errorMes == null || errorMes.length() == 0) {
			rd.setCode(0);
		} else {
			rd.setMessage(errorMes);
		}

		return rd;
	}

	public Integer getInAnimation() {
		return inAnimation;
	}

	public void setInAnimation(Integer inAnimation) {
		this.inAnimation = inAnimation;
	}

	public Integer getOutAnimation() {
		return outAnimation;
	}

	public void setOutAnimation(Integer outAnimation) {
		this.outAnimation = outAnimation;
	}

	public Integer getStopAnimation() {
		return stopAnimation;
	}

	public void setStopAnimation(Integer stopAnimation) {
		this.stopAnimation = stopAnimation;
	}

	public Integer getInAnimationSpeed() {
		return inAnimationSpeed;
	}

	public void setInAnimationSpeed(Integer inAnimationSpeed) {
		this.inAnimationSpeed = inAnimationSpeed;
	}

	public Integer getOutAnimationSpeed() {
		return outAnimationSpeed;
	}

	public void setOutAnimationSpeed(Integer outAnimationSpeed) {
		this.outAnimationSpeed = outAnimationSpeed;
	}

	public Integer getStopAnimationSpeed() {
		return stopAnimationSpeed;
	}

	public void setStopAnimationSpeed(Integer stopAnimationSpeed) {
		this.stopAnimationSpeed = stopAnimationSpeed;
	}

}
