/*
 * Describes a text item by type, path, font settings, alignment and an optional font colour.
 * checkParam validates the required pair, the ranges and the nested colour. Nested colour errors
 * are appended without a prefix, unlike in Background, so they read as bare channel range
 * messages. The no-argument constructor leaves type and path null, so such an object fails
 * validation until both are set.
 */
package prilabex.wang.sansi.playlist.entry;

import prilabex.wang.sansi.tools.ReturnData;

public class TextBase {

	/** 是否审计 */
	private Integer audit;

	/** 字体名称 */
	private String fontName;

	/** 字体大小 */
	private String fontSize;

	/** 字间距 */
	private Integer wordSpace;

	/** 行间距 */
	private Integer lineSpace;

	/** 对齐方式，取值范围：0 - 8 */
	private Integer showFlag;

	/** 文本类型 */
	private Integer textType;

	/** 媒体文件路径 */
	private String textPath;

	/** 字体颜色 */
	private BaseColour fontColour;

	public TextBase() {
	}

	public TextBase(int textType, String textPath) {
		this.textType = textType;
		this.textPath = textPath;
	}

	/**
	 * @Description 检查参数
	 * @Return prilabex.wang.sansi.tools.ReturnData
	 */
	public ReturnData checkParam() {
		ReturnData rd = new ReturnData();
		rd.setCode(1);
		String errorMes = "";

		// If type or path is null, the colour and alignment are not checked and only the
		// required-fields message is returned.
		if (textType != null && textPath != null) {
			// Text type allows only 0 or 1, narrower than the 0 to 2 range used for picture and
			// audio types.
			if (textType < 0 || textType > 1) {
				errorMes += "文本类型取值范围：0 - 1；";
			}

			ReturnData checkRd = null;
			if (fontColour != null) {
				checkRd = fontColour.checkParam();
				if (checkRd.getCode() != 0)
					errorMes += checkRd.getMessage();
			}

			// Alignment must be within 0 to 8 when set, so 9 is reported and null passes. Font
			// name, size, spacing and audit are never examined.
			if (showFlag != null && (showFlag < 0 || showFlag > 8)) {
				errorMes += "文字对齐方式取值范围：0 - 8；";
			}
		} else {
			errorMes += "文本类型、文本路径、播放时间等参数必填；";
		}

		if (errorMes == null || errorMes.length() == 0) {
			rd.setCode(0);
		} else {
			rd.setMessage(errorMes);
		}

		return rd;
	}

	public Integer getAudit() {
		return audit;
	}

	public void setAudit(Integer audit) {
		this.audit = audit;
	}

	public String getFontName() {
		return fontName;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	public Integer getWordSpace() {
		return wordSpace;
	}

	public void setWordSpace(Integer wordSpace) {
		this.wordSpace = wordSpace;
	}

	public Integer getLineSpace() {
		return lineSpace;
	}

	public void setLineSpace(Integer lineSpace) {
		this.lineSpace = lineSpace;
	}

	public Integer getTextType() {
		return textType;
	}

	public void setTextType(Integer textType) {
		this.textType = textType;
	}

	public String getTextPath() {
		return textPath;
	}

	public void setTextPath(String textPath) {
		this.textPath = textPath;
	}

	public BaseColour getFontColour() {
		return fontColour;
	}

	public void setFontColour(BaseColour fontColour) {
		this.fontColour = fontColour;
	}

	public Integer getShowFlag() {
		return showFlag;
	}

	public void setShowFlag(Integer showFlag) {
		this.showFlag = showFlag;
	}

	public String getFontSize() {
		return fontSize;
	}

	public void setFontSize(String fontSize) {
		this.fontSize = fontSize;
	}

}
