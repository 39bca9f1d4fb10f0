/*
 * Holds one video entry of a playlist: its type, path, order, volume, zoom and play area.
 * checkParam validates the two required fields and reports the result through a ReturnData.
 */
package prilabex.wang.sansi.playlist.entry;

import prilabex.wang.sansi.tools.ReturnData;

/**
* 视频节目内容
*/
public class VideoBase {
    private Integer videoType;      //视频类型  0文件，1流
    private String videoPath;       //视频路径
    private Integer audit;          //播放顺序
    private Integer volume;         //声音
    private Integer zoom;           //缩放
    private PlayArea playArea;      //播放区域

    public VideoBase(){}
    public VideoBase(int type,String path){
        this.videoType = type;
        this.videoPath=path;
    }
    /**
     * Starts the result at code 1 and collects error text; only when no text was collected does
     * the code become 0. For example, type 2 with a path gives code 1 with the range message,
     * while a null path gives code 1 with the required-field message.
     */
    public ReturnData checkParam(){
        ReturnData rd=new ReturnData();
        rd.setCode(1);
        String errorMes="";
        // The range check is only reached when both fields are non-null, so a null videoType is
        // never unboxed for comparison.
        if(videoType==null||videoPath==null){
            errorMes+="视频类型、视频路径、播放时间等参数必填；";
        }else{
            if(videoType<0||videoType>1){
                errorMes+="视频类型取值范围：0或1；";
            }
        }
        if(errorMes!=null&&errorMes.length()!=0){
            rd.setMessage(errorMes);
        }else{
            rd.setCode(0);
        }
        return rd;
    }
    public Integer getAudit() {
        return audit;
    }

    public void setAudit(Integer audit) {
        this.audit = audit;
    }

    public Integer getVolume() {
        return volume;
    }

    public void setVolume(Integer volume) {
        this.volume = volume;
    }

    public Integer getVideoType() {
        return videoType;
    }

    public void setVideoType(Integer videoType) {
        this.videoType = videoType;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public Integer getZoom() {
        return zoom;
    }

    public void setZoom(Integer zoom) {
        this.zoom = zoom;
    }

    public PlayArea getPlayArea() {
        return playArea;
    }

    public void setPlayArea(PlayArea playArea) {
        this.playArea = playArea;
    }
}
