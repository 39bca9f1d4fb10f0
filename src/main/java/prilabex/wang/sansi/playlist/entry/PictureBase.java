/*
 * Describes a picture item by type, path, display mode, update interval and audit flag, and
 * checkParam enforces the required pair and the ranges. The no-argument constructor leaves type
 * and path null, so such an object fails validation until both are set.
 */
package prilabex.wang.sansi.playlist.entry;

import prilabex.wang.sansi.tools.ReturnData;

public class PictureBase {
	/** 是否审计 */
	private Integer audit;

	/** 展示模式，取值范围：0 - 2 */
	private Integer showMode;

	/** 图片类型，取值范围：0 - 2 */
	private Integer pictureType;

	/** 更新间隔 */
	private Integer updateCycle;

	/** 媒体文件路径 */
	private String picturePath;

	public PictureBase(){}

	public PictureBase(int pictureType, String picturePath) {
		this.pictureType = pictureType;
		this.picturePath = picturePath;
	}

	/**
	 * @Description 检查参数
	 * @Return prilabex.wang.sansi.tools.ReturnData
	 */
	public ReturnData checkParam() {
		ReturnData rd = new ReturnData();
		rd.setCode(1);
		String errorMes = "";

		// Type and path are required together; if either is null, the range checks are skipped and
		// only the single required-fields message is produced. An empty path is accepted here,
		// unlike in the audio check.
		if (pictureType != null && picturePath != null) {
			if (pictureType < 0 || pictureType > 2) {
				errorMes += "图片类型取值范围： 0 - 2；";
			}

			// showMode is optional, and updateCycle and audit are never examined.
			if (showMode != null && (showMode < 0 || showMode > 2)) {
				errorMes += "展示模式取值范围： 0 - 2；";
			}
		} else {
			errorMes += "图片类型、图片路径、播放时间等参数必填；";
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

	public Integer getShowMode() {
		return showMode;
	}

	public void setShowMode(Integer showMode) {
		this.showMode = showMode;
	}

	public Integer getPictureType() {
		return pictureType;
	}

	public void setPictureType(Integer pictureType) {
		this.pictureType = pictureType;
	}

	public String getPicturePath() {
		return picturePath;
	}

	public void setPicturePath(String picturePath) {
		this.picturePath = picturePath;
	}

	public Integer getUpdateCycle() {
		return updateCycle;
	}

	public void setUpdateCycle(Integer updateCycle) {
		this.updateCycle = updateCycle;
	}

}
