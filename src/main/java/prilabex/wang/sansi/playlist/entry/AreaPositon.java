/*
 * Describes a rectangular display area by origin, size and an index. checkParam reports every
 * missing or out-of-range value in one joined message. The constructor takes primitives, so
 * objects built through it start fully set and only the setters can introduce nulls.
 */
package prilabex.wang.sansi.playlist.entry;

import prilabex.wang.sansi.tools.ReturnData;

public class AreaPositon {

	/** x轴起始位置 */
	private Integer x;

	/** y轴起始位置 */
	private Integer y;

	/** 区域高度 */
	private Integer height;

	/** 区域宽度 */
	private Integer width;

	/** 区域序号 */
	private Integer areaIndex;

	public AreaPositon(int x, int y, int height, int width, int areaIndex) {
		this.x = x;
		this.y = y;
		this.height = height;
		this.width = width;
		this.areaIndex = areaIndex;
	}

	/**
	 * @Description 检查参数
	 * @Return prilabex.wang.sansi.tools.ReturnData
	 */
	public ReturnData checkParam() {
		ReturnData rd = new ReturnData();
		rd.setCode(1);
		String errorMes = "";

		// x and y are only checked for presence, so any integer, including a negative one, passes.
		if (x == null) {
			errorMes += "起点x坐标必填；";
		}

		if (y == null) {
			errorMes += "起点y坐标必填；";
		}

		// Height and width accept zero and only negatives fail: 0 passes while -1 is reported.
		if (height == null) {
			errorMes += "区域高度必填；";
		} else {
			if (height < 0) {
				errorMes += "区域高度必须大于0；";
			}
		}

		if (width == null) {
			errorMes += "区域宽度必填；";
		} else {
			if (width < 0) {
				errorMes += "区域宽度必须大于0；";
			}
		}

		if (areaIndex == null) {
			errorMes += "区域序号必填；";
		} else {
			// 0 to 65535 matches the span of an unsigned 16-bit value, so 65536 and -1 are both
			// rejected.
			if (areaIndex < 0 || areaIndex > 65535) {
				errorMes += "区域序号取值范围：0-65535；";
			}
		}

		if (errorMes == null || errorMes.length() == 0) {
			rd.setCode(0);
		} else {
			rd.setMessage(errorMes);
		}

		return rd;
	}

	public Integer getX() {
		return x;
	}

	public void setX(Integer x) {
		this.x = x;
	}

	public Integer getY() {
		return y;
	}

	public void setY(Integer y) {
		this.y = y;
	}

	public Integer getHeight() {
		return height;
	}

	public void setHeight(Integer height) {
		this.height = height;
	}

	public Integer getWidth() {
		return width;
	}

	public void setWidth(Integer width) {
		this.width = width;
	}

	public Integer getAreaIndex() {
		return areaIndex;
	}

	public void setAreaIndex(Integer areaIndex) {
		this.areaIndex = areaIndex;
	}
}
