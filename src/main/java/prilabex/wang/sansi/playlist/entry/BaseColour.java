/*
 * Stores red, green, blue, alpha and amber channel values, and checkParam checks that each lies in
 * 0 to 255. The five checks run independently, so a colour with two bad channels yields two
 * messages in field order.
 */
package prilabex.wang.sansi.playlist.entry;

import prilabex.wang.sansi.tools.ReturnData;

public class BaseColour {

	/** 红色 - 基准值，值范围：0-255 */
	private Integer red;

	/** 绿色 - 基准值，值范围：0-255 */
	private Integer green;

	/** 蓝色 - 基准值，值范围：0-255 */
	private Integer blue;

	/** alpha - 基准值，值范围：0-255 */
	private Integer alpha;

	/** 琥珀色 - 基准值，值范围：0-255 */
	private Integer amber;

	/**
	 * All five parameters are primitives, so a constructed colour has no nulls. Only the setters
	 * can clear a channel, and checkParam then skips a null channel rather than reporting it.
	 */
	public BaseColour(int red, int green, int blue, int alpha, int amber) {
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.alpha = alpha;
		this.amber = amber;
	}

	/**
	 * @Description 检查参数
	 * @Return prilabex.wang.sansi.tools.ReturnData
	 */
	public ReturnData checkParam() {
		ReturnData rd = new ReturnData();
		rd.setCode(1);
		String errorMes = "";

		// For example, red 256 and blue -1 produce the red and blue messages joined in that order,
		// and the code stays 1.
		if (red != null && (red < 0 || red > 255)) {
			errorMes += "红色基准值范围：0-255；";
		}

		if (green != null && (green < 0 || green > 255)) {
			errorMes += "绿色基准值范围：0-255；";
		}

		if (blue != null && (blue < 0 || blue > 255)) {
			errorMes += "蓝色基准值范围：0-255；";
		}

		if (alpha != null && (alpha < 0 || alpha > 255)) {
			errorMes += "alpha基准值范围：0-255；";
		}

		if (amber != null && (amber < 0 || amber > 255)) {
			errorMes += "琥珀色基准值范围：0-255；";
		}

		if (errorMes == null || errorMes.length() == 0) {
			rd.setCode(0);
		} else {
			rd.setMessage(errorMes);
		}

		return rd;
	}

	public Integer getRed() {
		return red;
	}

	public void setRed(Integer red) {
		this.red = red;
	}

	public Integer getGreen() {
		return green;
	}

	public void setGreen(Integer green) {
		this.green = green;
	}

	public Integer getBlue() {
		return blue;
	}

	public void setBlue(Integer blue) {
		this.blue = blue;
	}

	public Integer getAlpha() {
		return alpha;
	}

	public void setAlpha(Integer alpha) {
		this.alpha = alpha;
	}

	public Integer getAmber() {
		return amber;
	}

	public void setAmber(Integer amber) {
		this.amber = amber;
	}

}
