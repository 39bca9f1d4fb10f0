/*
 * Top-level schedule that holds the list of play plans plus fixed version and encoding strings,
 * and the entry point of validation. checkParam requires an ID, a name and at least one plan, then
 * calls PlayPlan.checkParam on each, which descends through pages, areas and play items. All
 * failures along the way are joined into one message, with each level prefixing the ID of the
 * failing child.
 */
package prilabex.wang.sansi.playlist;

import java.util.List;

import prilabex.wang.sansi.tools.ReturnData;

/**
 * 描述：排期表播放参数实体类
 */
public class PlayList {

    //排期表格版本号
    private String version;

    //字符编码格式
    private String codeMode;

    //排期表唯一ID，必填
    private String id;

    //排期表名称,必填
    private String name;

    //播放计划列表,必填
    private List<PlayPlan> playPlan;


    /**
     * Without a plan list this object fails checkParam until setPlayPlan supplies a non-empty one.
     */
    public PlayList(String id, String name) {
        this.id = id;
        this.name = name;
        // version and codeMode have no setters, so the values fixed by both constructors cannot be
        // changed afterwards.
        this.version = "v2021-02-05-001";
        this.codeMode = "UTF-8";
    }

    public PlayList(String id, String name, List<PlayPlan> playPlan) {
        this.version = "v2021-02-05-001";
        this.codeMode = "UTF-8";
        this.id = id;
        this.name = name;
        this.playPlan = playPlan;
    }



    /**
     * 检查实体类参数
     * (1)所有的段都不可为空.
     */
    public ReturnData checkParam() {
        ReturnData rd = new ReturnData();
        //播放表是否包含非法错误
        rd.setCode(1);
        String errorMes = "";

        if ((id == null) || (name == null) || (playPlan == null) ||
                (id.length() == 0) || (name.length() == 0) || (playPlan.size() == 0)) {
            errorMes += "播放表唯一ID、播放表名称、播放计划信息等必填；";
        } else {
            ReturnData checkRd = null;
            // All plans are checked; a null element in the list throws when pp.checkParam() is
            // called.
            for (int i = 0; i < playPlan.size(); i++) {
                PlayPlan pp = playPlan.get(i);
                checkRd = pp.checkParam();
                if (checkRd.getCode() != 0) {
                    errorMes += "播放计划误信息：播放计划项ID：" + pp.getId() + "；" + checkRd.getMessage();
                }
            }
        }

        if ((errorMes == null) || (errorMes.length() == 0)) {
            rd.setCode(0);
        } else {
            rd.setMessage(errorMes);
        }

        return rd;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getVersion() {
        return version;
    }


    public String getCodeMode() {
        return codeMode;
    }


    public List<PlayPlan> getPlayPlan() {
        return playPlan;
    }

    public void setPlayPlan(List<PlayPlan> playPlan) {
        this.playPlan = playPlan;
    }
}
