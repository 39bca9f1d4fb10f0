/*
 * Describes one entry played in an area: which kind of material it shows (text, picture or video),
 * its play order, its timing, and an optional animation and position. Each of the three typed
 * constructors stores one material and sets materialType to match (1, 2 or 3). checkParam then
 * validates the required fields, the material selected by materialType, the animation if any and
 * the play time, and collects all failures into one message for AreaItem.checkParam.
 */
package prilabex.wang.sansi.playlist;

import prilabex.wang.sansi.playlist.entry.Animation;
import prilabex.wang.sansi.playlist.entry.PictureBase;
import prilabex.wang.sansi.playlist.entry.PlayTimeBase;
import prilabex.wang.sansi.playlist.entry.TextBase;
import prilabex.wang.sansi.playlist.entry.VideoBase;
import prilabex.wang.sansi.tools.ReturnData;

/**
 * 描述：播放项参数(素材类型+素材编号+播放时间)
 */
public class PlayItem {

    //播放项ID，必填
    private String id;

    //播放项名称
    private String name;

    //素材类型,必填:1文本素材 2图片素材 3视频素材;
    private Integer materialType;

    //播放序号,必填,从1开始;
    private Integer playNo;

    //文本素材参数,可不填;
    private TextBase textBase;

    //图片素材参数,可不填;
    private PictureBase pictureBase;

    //视频素材参数,可不填;
    private VideoBase videoBase;

    //播放项动画效果参数,可不填;
    private Animation animation;

    //播放时间参数，必填;
    private PlayTimeBase playTime;

    //播放项位置：x坐标，非必填
    private Integer x;

    //播放项位置：y坐标,非必填
    private Integer y;


    /**
     * Leaves every field null, so checkParam reports the required-field error until id, name,
     * playNo, materialType and playTime are set through the setters.
     */
    public PlayItem() {
    }

    /**
     * 文本素材构造方法
     *
     * @param playNo        播放序号
     * @param id            播放项ID
     * @param name          播放项名称
     * @param textBase      文本素材参数
     * @param playTimeBase  播放时间参数
     */
    public PlayItem(int playNo, String id, String name,
                    TextBase textBase, PlayTimeBase playTimeBase) {
        // The int parameter is autoboxed, so a constructed item never has a null play number,
        // though it can still be 0 or negative.
        this.playNo = playNo;
        this.id = id;
        this.name = name;
        this.textBase = textBase;
        this.playTime = playTimeBase;
        // Type code 1 ties this item to textBase; checkParam validates only the material field
        // that matches this code.
        this.materialType = 1;
    }

    /**
     * 图片素材构造方法
     *
     * @param playNo           播放序号
     * @param id               播放项ID
     * @param name             播放项名称
     * @param pictureBase      图片素材参数
     * @param playTimeBase     播放时间参数
     */
    public PlayItem(int playNo, String id, String name,
                    PictureBase pictureBase, PlayTimeBase playTimeBase) {
        // The three typed constructors differ only in the type of the fourth parameter, so passing
        // a bare null there is ambiguous and needs a cast to pick one.
        this.playNo = playNo;
        this.id = id;
        this.name = name;
        this.pictureBase = pictureBase;
        this.playTime = playTimeBase;
        this.materialType = 2;
    }


    /**
     * 视频素材构造方法
     *
     * @param playNo           播放序号
     * @param id               播放项ID
     * @param name             播放项名称
     * @param videoBase        视频素材参数
     * @param playTimeBase     播放时间参数
     */
    public PlayItem(int playNo, String id, String name,
                    VideoBase videoBase, PlayTimeBase playTimeBase) {
        this.playNo = playNo;
        this.id = id;
        this.name = name;
        this.videoBase = videoBase;
        this.playTime = playTimeBase;
        this.materialType = 3;
    }

    /**
     * 检查实体类参数
     * (1)播放项唯一ID、播放项名称、播放序号、素材类型、播放时间不能为空；
     * (2)播放序号从1开始，素材类型对应的素材参数必填
     */
    public ReturnData checkParam() {
        ReturnData rd = new ReturnData();
        //播放项是否包含非法错误
        rd.setCode(1);
        String errorMes = "";

        // playNo and materialType are tested for null here, before the unboxing comparisons below;
        // x and y are optional and never checked.
        if ((playNo == null) || (materialType == null) || (id == null) || (name == null) ||
                (id.length() == 0) || (name.length() == 0) || (playTime == null)) {
            errorMes += "播放项唯一ID、播放项名称、播放序号、素材类型、播放时间等必填；";
        } else {

            // A play number of 0 or less skips every other check, so only the sequence error is
            // reported even if the material or timing is also wrong; e.g. playNo 0 with a null
            // textBase yields just the sequence message.
            if (playNo > 0) {

                ReturnData checkRd = null;

                // Only the material matching materialType is inspected and the other two material
                // fields are ignored even if set; e.g. type 2 with a filled textBase and a null
                // pictureBase still fails.
                if (materialType == 1) {
                    // 文本素材参数
                    if (textBase == null) {
                        errorMes += "文本素材信息必填；";
                    } else {
                        checkRd = textBase.checkParam();
                        if (checkRd.getCode() != 0) {
                            errorMes += "播放项文本信息错误：" + checkRd.getMessage();
                        }
                    }
                } else if (materialType == 2) {
                    // 图片素材参数
                    if (pictureBase == null) {
                        errorMes += "图片素材信息必填；";
                    } else {
                        checkRd = pictureBase.checkParam();
                        if (checkRd.getCode() != 0) {
                            errorMes += "播放项图片信息错误：" + checkRd.getMessage();
                        }
                    }
                } else if (materialType == 3) {
                    // 视频素材参数
                    if (videoBase == null) {
                        errorMes += "视频素材信息必填；";
                    } else {
                        checkRd = videoBase.checkParam();
                        if (checkRd.getCode() != 0) {
                            errorMes += "播放项视频信息错误：" + checkRd.getMessage();
                        }
                    }
                } else {
                    // An unsupported type is recorded, but the animation and play-time checks
                    // below still run and may append more.
                    errorMes += "素材类型不支持，取值范围：1 - 3；";
                }

                //播放项动画参数
                if (animation != null) {
                    checkRd = animation.checkParam();
                    if (checkRd.getCode() != 0) {
                        errorMes += "播放项动画效果错误：" + checkRd.getMessage();
                    }
                }

                //播放项播放时间
                checkRd = playTime.checkParam();
                // playTime cannot be null here, since the required-field test above rejects it.
                if (checkRd.getCode() != 0) {
                    errorMes += "播放项播放时间错误：" + checkRd.getMessage();
                }
            } else {
                errorMes += "播放序号必填从1开始；";
            }

        }

        // Success sets code 0; on failure code stays 1 and the collected text becomes the message,
        // which AreaItem prefixes with this item's ID.
        if ((errorMes == null) || (errorMes.length() == 0)) {
            rd.setCode(0);
        } else {
            rd.setMessage(errorMes);
        }

        return rd;
    }

    public Integer getMaterialType() {
        return materialType;
    }

    /**
     * Changing the type here does not move any material data, so it must agree with the material
     * field that is set, or checkParam reports that material as missing.
     */
    public void setMaterialType(Integer materialType) {
        this.materialType = materialType;
    }


    public Integer getPlayNo() {
        return playNo;
    }

    public void setPlayNo(Integer playNo) {
        this.playNo = playNo;
    }

    public TextBase getTextBase() {
        return textBase;
    }

    public void setTextBase(TextBase textBase) {
        this.textBase = textBase;
    }

    public PictureBase getPictureBase() {
        return pictureBase;
    }

    public void setPictureBase(PictureBase pictureBase) {
        this.pictureBase = pictureBase;
    }

    public VideoBase getVideoBase() {
        return videoBase;
    }

    public void setVideoBase(VideoBase videoBase) {
        this.videoBase = videoBase;
    }


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Animation getAnimation() {
        return animation;
    }

    public void setAnimation(Animation animation) {
        this.animation = animation;
    }

    public PlayTimeBase getPlayTime() {
        return playTime;
    }

    public void setPlayTime(PlayTimeBase playTime) {
        this.playTime = playTime;
    }

    public Integer getY() {
        return y;
    }

    public void setY(Integer y) {
        this.y = y;
    }

    public Integer getX() {
        return x;
    }

    public void setX(Integer x) {
        this.x = x;
    }
}
