/*
 * Combines an optional background picture, an optional colour and a transparency flag. checkParam
 * folds the nested objects' own checks into its result. Nested messages are prefixed with a label
 * so the caller can tell which part failed.
 */
package prilabex.wang.sansi.playlist.entry;

import prilabex.wang.sansi.tools.ReturnData;

public class Background {

	/** 背景图片 */
	private PictureBase backPicture;

	/** 背景颜色 */
	private BaseColour backColour;

	/** 透明标志 */
	private Integer transparentFlag;

	/**
	 * @Description 检查参数
	 * @Return prilabex.wang.sansi.tools.ReturnData
	 */
	public ReturnData checkParam() {

		ReturnData rd = new ReturnData();
		rd.setCode(1);
		String errorMes = "";

		// Nothing is checked, nested objects included, unless transparentFlag is set, so with the
		// flag null an out-of-range colour still passes.
		if (transparentFlag != null) {

			if (transparentFlag < 0 || transparentFlag > 1) {
				errorMes += "透明标志 取值范围：0或1";
			}

			// checkRd is reused for both nested results, and each is read right after its own
			// call.
			ReturnData checkRd = null;
			if (backColour != null) {
				checkRd = backColour.checkParam();
				if (checkRd.getCode() != 0)
					errorMes += "背景颜色：" + checkRd.getMessage();
			}

			if (backPicture != null) {
				checkRd = backPicture.checkParam();
				if (checkRd.getCode() != 0)
					errorMes += "背景音频：" + checkRd.getMessage();
			}
		}

		if (errorMes == null || errorMes.length() == 0) {
			rd.setCode(0);
		} else {
			rd.setMessage(errorMes);
		}

		return rd;
	}

	public BaseColour getBackColour() {
		return backColour;
	}

	public void setBackColour(BaseColour backColour) {
		this.backColour = backColour;
	}

	public PictureBase getBackPicture() {
		return backPicture;
	}

	public void setBackPicture(PictureBase backPicture) {
		this.backPicture = backPicture;
	}

	public Integer getTransparentFlag() {
		return transparentFlag;
	}

	public void setTransparentFlag(Integer transparentFlag) {
		this.transparentFlag = transparentFlag;
	}

}
