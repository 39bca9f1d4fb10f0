/*
 * Carries an audio clip's audit flag, type, path and volume, and checkParam validates them as a
 * group. The type field acts as a switch: when it is null, the path and volume are not examined at
 * all.
 */
package prilabex.wang.sansi.playlist.entry;

import prilabex.wang.sansi.tools.ReturnData;

public class AudioBase {

	/** 是否审计 */
	private Integer audit;

	/** 音频类型 */
	private Integer audioType;

	/** 音频播放地址 */
	private String audioPath;

	/** 音量大小 */
	private Integer volume;

	public AudioBase(int audit, int audioType, String audioPath, int volume) {
		this.audit = audit;
		this.audioType = audioType;
		this.audioPath = audioPath;
		this.volume = volume;
	}

	/**
	 * @Description 检查参数
	 * @Return prilabex.wang.sansi.tools.ReturnData
	 */
	public ReturnData checkParam() {
		ReturnData rd = new ReturnData();
		rd.setCode(1);
		String errorMes = "";

		if (audit != null && (audit < 0 || audit > 1)) {
			errorMes += "是否审计，取值范围：0 或 1；";
		}

		if (audioType != null) {
			if (audioType < 0 || audioType > 2) {
				errorMes += "音频类型，取值范围：0 - 2；";
			}

			// An empty path counts as missing, the same as null.
			if (audioPath == null || audioPath.length() == 0) {
				errorMes += "音频文件路径必填；";
			}

			// Unlike audit, volume is required once a type is set. Null and out-of-range values
			// get different messages, so 101 reports the range and null reports that it is
			// required.
			if (volume != null) {
				if (volume < 0 || volume > 100) {
					errorMes += "音量大小 取值范围：0 - 100；";
				}
			} else {
				errorMes += "音量大小必填且取值范围：0 - 100；";
			}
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

	public Integer getAudioType() {
		return audioType;
	}

	public void setAudioType(Integer audioType) {
		this.audioType = audioType;
	}

	public String getAudioPath() {
		return audioPath;
	}

	public void setAudioPath(String audioPath) {
		this.audioPath = audioPath;
	}

	public Integer getVolume() {
		return volume;
	}

	public void setVolume(Integer volume) {
		this.volume = volume;
	}

}
