/*
 * Builds outgoing command frames for X9 devices and decodes the reports they send back. Every
 * outgoing payload goes through sendDataToX9, which wraps it with ProtocolPackage.x9PackageToSend
 * and hands the frame to NettyX9Service by serial number. The incoming handlers walk the body from
 * a given offset, mostly through one-byte length-prefixed ASCII fields. They pass decoded values
 * to the shared static x9RealStatusPush listener and often answer with a one-byte 0
 * acknowledgement under a reply command code. When the listener has not been assigned, parsing and
 * acknowledgements still happen but the decoded data is dropped.
 */
package prilabex.wang.sansi.x9.protocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import prilabex.wang.sansi.fcms.protocol.ProtocolPackage;
import prilabex.wang.sansi.x9.devinfor.DeviceInforX9Var;
import prilabex.wang.sansi.x9.tcpservice.DeviceRealStatus;
import prilabex.wang.sansi.x9.tcpservice.NettyX9Service;

/*
 *
 * 数据包发送到设备
 * */
public class X9ProtocolDeal {
    /**
     * Shared listener for every decoded report. Each handler checks it for null before calling, so
     * leaving it unset silently discards results.
     */
    public static DeviceRealStatus x9RealStatusPush = null;

    /**
     * Returns 0 whether or not a listener received the status.
     */
    public static int x9OnlineStatusPush(String sn, int status){ //推送在线状态
        if(x9RealStatusPush != null){
            x9RealStatusPush.deviceOnlineStatus(sn, status);
        }

        return 0;
    }

    /**
     * Returns -1 when packaging yields null; otherwise it returns the Netty send result. The
     * callers in this class ignore that value and return 0 themselves.
     */
    public static int sendDataToX9(byte[] data, int dataLen, String sn, int folNum, int cmd, int ctFlag){
        byte[] proBuff = ProtocolPackage.x9PackageToSend(data, dataLen, sn, folNum, cmd, ctFlag);
        if(proBuff != null){
            return NettyX9Service.sendMessageToX9(proBuff,sn);
        }else{
            return -1;
        }
    }

    /**
     * Payload is 9 bytes: a 2-byte year, one byte each for month, day, hour, minute and second,
     * then 2 bytes of milliseconds. The byte order of the 2-byte fields comes from addIntToByte.
     * It is sent as command 6 with folNum 1 and ctFlag 1.
     */
    public static int x9AutoTimeToDevice(String sn){//自动时间校准
        //0:年，月，日，时，分，秒，毫秒
        // The time sent is UTC regardless of the server's own zone.
        TimeZone zone = TimeZone.getTimeZone("GMT+00:00");
        Calendar cal = Calendar.getInstance(zone);

        int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so March reads as 2 and is sent as 3.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        int millisecond = cal.get(Calendar.MILLISECOND);
        byte[] yearByte = ProtocolPackage.addIntToByte(year, 2);
        // Milliseconds run 0 to 999, so they always fit in the 2 bytes reserved at offsets 7 and
        // 8.
        byte[] millisecondByte = ProtocolPackage.addIntToByte(millisecond, 2);

        byte[] dataBuff = new byte[9];
        System.arraycopy(yearByte, 0, dataBuff, 0, 2);
        dataBuff[2] = (byte)(month & 0xFF);
        dataBuff[3] = (byte)(day & 0xFF);
        dataBuff[4] = (byte)(hour & 0xFF);
        dataBuff[5] = (byte)(minute & 0xFF);
        dataBuff[6] = (byte)(second & 0xFF);
        System.arraycopy(millisecondByte, 0, dataBuff, 7, 2);
        sendDataToX9(dataBuff, 9, sn, 1, 6, 1);

        return 0;
    }

    public static int x9AutoReadStatus(String sn){//自动读取状态
        // The values 3, 5 and 11 match the switch, dimming and resolution ids that
        // x9StatusQueryDeal decodes from the device's answer.
        byte[] dataBuff = {3,3,5,11};
        sendDataToX9(dataBuff, 4, sn, 1, 8, 1);
        return 0;
    }

    public static int x9BlockSizeSet(String sn){//设置升级块大小
        byte[] blockSizeByte = ProtocolPackage.addIntToByte(DeviceInforX9Var.x9BlockSizeDeFault,2);

        // The default block size overwrites bytes 3 and 4, so only the first three bytes of this
        // literal are fixed.
        byte[] dataBuff = {1,0,2,0,0};
        System.arraycopy(blockSizeByte, 0,dataBuff, 3, 2);
        sendDataToX9(dataBuff, 5, sn, 1, 0x18, 1);
        return 0;
    }

    private static boolean inBuffer(byte[] buff, int startP, int len){
        // True when the range [startP, startP+len) lies inside buff. Writing the check as
        // buff.length - len avoids overflow in startP + len. Example: with length 10, startP 8 and
        // len 2 it passes (8 <= 8); with len 3 it fails.
        return (startP >= 0) && (len >= 0) && (startP <= buff.length - len);
    }

    //处理软硬件版本信息
    private static int x9VersionDeal(byte[] textBuff, String sn, int startP){
        // Reads three consecutive length-prefixed ASCII fields (product, software, hardware). It
        // returns -1 and pushes nothing as soon as any field would run past the buffer.
        String prodInform = "";
        String softInform = "";
        String hardInform = "";

        if(!inBuffer(textBuff, startP, 1)){
            return -1;
        }
        int fieldLen = textBuff[startP] & 0xFF;
        startP++;
        // The extra 1 reserves the next field's length byte, so the read two lines after the
        // string is in bounds. The last field needs no such margin.
        if(!inBuffer(textBuff, startP, fieldLen + 1)){
            return -1;
        }
        prodInform = ProtocolPackage.getAsciiStr(textBuff, startP, fieldLen);

        startP += fieldLen;
        fieldLen = textBuff[startP] & 0xFF;
        startP++;
        if(!inBuffer(textBuff, startP, fieldLen + 1)){
            return -1;
        }
        softInform = ProtocolPackage.getAsciiStr(textBuff, startP, fieldLen);

        startP += fieldLen;
        fieldLen = textBuff[startP] & 0xFF;
        startP++;
        if(!inBuffer(textBuff, startP, fieldLen)){
            return -1;
        }
        hardInform = ProtocolPackage.getAsciiStr(textBuff, startP, fieldLen);

        if(x9RealStatusPush != null){
            x9RealStatusPush.deviceVersionInfor(sn, prodInform, softInform, hardInform);
        }

        return 0;
    }

    public static int x9LoginInDeal(byte[] textBuff, String enServIds, String sn, int folNum){//登录回应
        // The version fields start at fixed offset 13. The parse result is ignored, so a malformed
        // version block still gets a login reply.
        x9VersionDeal(textBuff, sn, 13);

        int sendLen = 0;
        byte[] dataBuff = null;
        int addrLen = (enServIds == null) ? 0 : enServIds.length();
        // With no server list the reply is the single byte 0.
        if((addrLen == 0) || (enServIds == null)){//enServIds为0，回复0
            sendLen = 1;
            dataBuff = new byte[]{0};
        }else{//服务器列表
            // The layout is 0, 1, the list length, the list bytes, then 8 zero bytes. Example: a
            // 10-character list gives 10 + 11 = 21 bytes.
            sendLen = addrLen + 11;
            dataBuff = new byte[sendLen];
            dataBuff[0] = 0;
            dataBuff[1] = 1;
            dataBuff[2] = (byte)(addrLen & 0xFF);
            System.arraycopy(enServIds.getBytes(), 0, dataBuff, 3, addrLen);
            dataBuff[3 + addrLen] = 0;
            dataBuff[4 + addrLen] = 0;
            dataBuff[5 + addrLen] = 0;
            dataBuff[6 + addrLen] = 0;
            dataBuff[7 + addrLen] = 0;
            dataBuff[8 + addrLen] = 0;
            dataBuff[9 + addrLen] = 0;
            dataBuff[10 + addrLen] = 0;
        }
        // The reply echoes the device's folNum with command 0x81 and ctFlag 0.
        sendDataToX9(dataBuff, sendLen, sn, folNum, 0x81, 0);
        return 0;
    }

    public static int x9BeatDeal(String sn, int folNum){//心跳回应
        byte[] dataBuff = {0};
        // A heartbeat is acknowledged with a single 0 byte under command 0x82.
        sendDataToX9(dataBuff, 1, sn, folNum, 0x82, 0);
        return 0;
    }

    public static int x9SwitchDimControl(String sn, int folNum, int resVal, int ctType){//远控开关灯
        // Key is the serial number followed by folNum zero-padded to five digits, e.g. "ABC" and
        // 12 give "ABC00012".
        String indexStr = String.format("%s%05d", sn, folNum);
        Integer indexVal = DeviceInforX9Var.devX9ControlMap.get(indexStr);
        // Only an entry already present under that key is updated, so the result is stored only if
        // something registered the key beforehand. Unknown keys are ignored.
        if(null != indexVal){
            DeviceInforX9Var.devX9ControlMap.put(indexStr, resVal);
        }
        return 0;
    }

    //时区信息处理
    private static int x9TimeZoneDeal(byte[] textBuff, String sn, int startP, int dataLen){
        String zoneID = "", gmtOffset = "",zoneShort="";

        // The time zone block uses the same three length-prefixed string layout as the version
        // block: zone id, GMT offset, short name.
        if(!inBuffer(textBuff, startP, 1)){
            return -1;
        }
        int fieldLen = textBuff[startP] & 0xFF;
        startP++;
        if(!inBuffer(textBuff, startP, fieldLen + 1)){
            return -1;
        }
        zoneID = ProtocolPackage.getAsciiStr(textBuff, startP, fieldLen);

        startP += fieldLen;
        fieldLen = textBuff[startP] & 0xFF;
        startP++;
        if(!inBuffer(textBuff, startP, fieldLen + 1)){
            return -1;
        }
        gmtOffset = ProtocolPackage.getAsciiStr(textBuff, startP, fieldLen);

        startP += fieldLen;
        fieldLen = textBuff[startP] & 0xFF;
        startP++;
        if(!inBuffer(textBuff, startP, fieldLen)){
            return -1;
        }
        zoneShort = ProtocolPackage.getAsciiStr(textBuff, startP, fieldLen);

        if(x9RealStatusPush != null){
            x9RealStatusPush.deviceTimeZone(sn, zoneID, gmtOffset, zoneShort);
        }
        return 0;
    }

    //时间参数信息处理
    private static int x9TimeParamDeal(byte[] textBuff, String sn, int startP, int dataLen){
        int timeMode = 0;
        String timeParam = "";

        // Only mode 1 with at least 2 bytes carries text. The byte at startP+1 is skipped and the
        // rest of the entry becomes the parameter. Example: dataLen 7 yields 5 bytes of text. Any
        // other mode pushes an empty string.
        timeMode = textBuff[startP] & 0xFF;
        if((timeMode == 1) && (dataLen >= 2)){
            byte[] subText = Arrays.copyOfRange(textBuff, (startP+2), (startP+dataLen));
            timeParam = new String(subText);
        }
        if(x9RealStatusPush != null){
            x9RealStatusPush.deviceTimeParam(sn, timeMode, timeParam);
        }
        return 0;
    }

    //环境参数信息处理
    private static int environmentParamDeal(byte[] textBuff, String sn, int startP, int dataLen){
        // The entry holds a 4-byte header (type, number, input type, content length) followed by
        // the content. An entry of 3 bytes or fewer is ignored entirely.
        if(dataLen > 3){
            int sourceType = textBuff[startP] & 0xFF;
            int sourceNum = textBuff[startP+1] & 0xFF;
            int inputType = textBuff[startP+2] & 0xFF;
            int sourceLen = textBuff[startP+3] & 0xFF;
            String sourceContent = "";
            // Content is decoded only when its declared length exactly fills the entry. Example:
            // sourceLen 6 with dataLen 10 matches. On a mismatch an empty string is still pushed.
            if((sourceLen+4) == dataLen){
                byte[] subText = Arrays.copyOfRange(textBuff, (startP+4), (startP+dataLen));
                sourceContent = new String(subText);
            }
            if(x9RealStatusPush != null){
                x9RealStatusPush.environmentParam(sn, sourceType, sourceNum, inputType, sourceContent);
            }
        }
        return 0;
    }

    /*
     * 设备返回各项指令状态
     * 参数含义：
     *  textBuff为接收到数据包；startP为正文开始位置；ctType=1表示需要给网关回复；
     * */
    public static int x9StatusQueryDeal(byte[] textBuff, String sn, int startP, int folNum, int ctType){//设备状态返回
        // Each status entry has a 4-byte header (id, support flag, 2-byte length) followed by its
        // data.
        int statusId = 0, supportFlag = 0, statusLen = 0;
        // Skips the byte at the start of the body before the first entry.
        startP++;
        // The last two bytes of the packet are treated as a trailer and never parsed as entries.
        int tailP = textBuff.length - 2;

        // An unsupported entry sets statusLen to 0 before continue, so the step advances past its
        // 4-byte header only.
        for(int i = startP; i < tailP; i += (4+statusLen)){
            if((i + 4) > tailP){
                break;
            }
            statusId = textBuff[i] & 0xFF;
            supportFlag = textBuff[i+1] & 0xFF;
            if(supportFlag == 1){
                statusLen = ProtocolPackage.getIntVal(textBuff, (i+2), 2);
            }else{
                statusLen = 0;
                continue;//不支持的状态项不处理
            }

            // An entry whose data would cross the trailer ends the whole scan, not just that
            // entry.
            if((i+4+statusLen) > tailP){
                break;
            }

            switch(statusId){
                case 0x02:{//软硬件版本信息
                    x9VersionDeal(textBuff, sn, (i+4));
                    break;
                }
                case 0x03:{//开关灯
                    if(x9RealStatusPush != null){
                        x9RealStatusPush.deviceSwitchStaus(sn, textBuff[i+4] & 0xFF);
                    }
                    break;
                }
                case 0x04:{//时间设备方式及参数
                    x9TimeParamDeal(textBuff, sn, (i+4), statusLen);
                    break;
                }
                case 0x05:{//调光值
                    int dimVal = textBuff[i+4] & 0xFF;
                    if(x9RealStatusPush != null){
                        x9RealStatusPush.deviceDimmStatus(sn, dimVal);
                    }
                    break;
                }
                case 0x08:{//时区
                    x9TimeZoneDeal(textBuff, sn, (i+4), statusLen);
                    break;
                }
                case 0x0b:{//分辨率
                    // Resolution needs 4 bytes: a 2-byte width followed by a 2-byte height.
                    // Shorter entries are skipped.
                    if(statusLen < 4){
                        break;
                    }
                    int wVal = ProtocolPackage.getIntVal(textBuff, (i+4), 2);
                    int hVal = ProtocolPackage.getIntVal(textBuff, (i+6), 2);
                    if(x9RealStatusPush != null){
                        x9RealStatusPush.deviceResolution(sn, wVal, hVal);
                    }
                    break;
                }
                case 0x0d:{//环境参数
                    environmentParamDeal(textBuff, sn, (i+4), statusLen);
                    break;
                }
                default:{

                    break;
                }
            }
        }
        // The acknowledgement (0x89) is sent only when the caller passes ctType 1, after every
        // entry has been pushed.
        if(ctType == 1){
            byte[] dataBuff = {0};
            sendDataToX9(dataBuff, 1, sn, folNum, 0x89, 0);
        }
        return 0;
    }

    /*
     * 返回播放计划状态
     * 参数含义：
     *  textBuff为接收到数据包；startP为正文开始位置；ctType=1表示需要给网关回复；
     * */
    public static int x9PlayStatusQueryDeal(byte[] textBuff, String sn, int startP, int folNum, int ctType){//查询多个计划状态
        // The body holds three length-prefixed strings, one skipped byte, then a list of plan
        // records up to the two-byte trailer.
        String playPlanId = "", nowPlanId = "", nowPubProgram = "", planId="";
        long totalSize = 0, downSize = 0;

        if(!inBuffer(textBuff, startP, 1)){
            return -1;
        }
        int fieldLen = textBuff[startP] & 0xFF;
        startP++;
        if(!inBuffer(textBuff, startP, fieldLen + 1)){
            return -1;
        }
        playPlanId = ProtocolPackage.getAsciiStr(textBuff, startP, fieldLen);

        startP += fieldLen;
        fieldLen = textBuff[startP] & 0xFF;
        startP++;
        if(!inBuffer(textBuff, startP, fieldLen + 1)){
            return -1;
        }
        nowPlanId = ProtocolPackage.getAsciiStr(textBuff, startP, fieldLen);

        startP += fieldLen;
        fieldLen = textBuff[startP] & 0xFF;
        startP++;
        if(!inBuffer(textBuff, startP, fieldLen)){
            return -1;
        }
        nowPubProgram = ProtocolPackage.getAsciiStr(textBuff, startP, fieldLen);

        startP += fieldLen;

        // Skips one byte between the third string and the plan list.
        startP++;
        int tailP = textBuff.length - 2;
        // Each map carries the keys planId, fileSize and downSize.
        List<Map> planList = new ArrayList<Map>();
        for(int i = startP; i < tailP;){
            Map<String, Object> planInfor = new HashMap<String, Object>();
            fieldLen = textBuff[i] & 0xFF;
            // A record takes 1 + fieldLen + 16 bytes: a length byte, the id, an 8-byte total size
            // and an 8-byte downloaded size. Example: a 4-character id needs 21 bytes. A record
            // that would reach past the trailer ends the list.
            if((i + fieldLen + 17) > tailP){
                break;
            }
            i++;
            planId = ProtocolPackage.getAsciiStr(textBuff, i, fieldLen);
            i += fieldLen;

            totalSize = ProtocolPackage.getLongVal(textBuff, i, 8);
            i += 8;

            downSize = ProtocolPackage.getLongVal(textBuff, i, 8);
            i += 8;

            planInfor.put("planId", planId);
            planInfor.put("fileSize", totalSize);
            planInfor.put("downSize", downSize);
            planList.add(planInfor);
        }
        if(x9RealStatusPush != null){
            x9RealStatusPush.devicePlayStatus(sn, playPlanId, nowPlanId, nowPlanId, nowPubProgram, planList);
        }

        // The reply code here is 0x9e, sent only when ctType is 1.
        if(ctType == 1){
            byte[] dataBuff = {0};
            sendDataToX9(dataBuff, 1, sn, folNum, 0x9e, 0);
        }
        return 0;
    }

    /*
     * 获取环境数据信息请求
     * */
    public static int x9EnvironmentReqDeal(byte[] textBuff, String sn, int startP, int folNum){
        // Reads one length-prefixed source name and passes folNum to the listener. Unlike most
        // handlers, it sends no reply here.
        if(!inBuffer(textBuff, startP, 1)){
            return -1;
        }
        int fieldLen = textBuff[startP] & 0xFF;
        startP++;
        if(!inBuffer(textBuff, startP, fieldLen)){
            return -1;
        }
        String sourceStr = ProtocolPackage.getAsciiStr(textBuff, startP, fieldLen);

        if(x9RealStatusPush != null){
            x9RealStatusPush.environmentDataReq(sn,sourceStr,folNum);
        }

        return 0;
    }

    /*
     * 环境数据信息
     * 参数含义：
     *  textBuff为接收到数据包；startP为正文开始位置；ctType=1表示需要给网关回复；
     * */
    public static int x9EnvironmentVarDeal(byte[] textBuff, String sn, int startP, int folNum, int ctType){//环境变量
        // The final two bytes are treated as a trailer. Records have the form: name length, name,
        // one function-type byte, value length, value.
        int recvLen = textBuff.length;
        recvLen -= 2;
        int fieldLen = 0,funType = 0;
        String envName = "", envValue = "";
        // Skips the byte at the start of the body before the first record.
        startP++;

        Map<String, String> envDataMap = new HashMap<String, String>();
        for(int i = startP; i < recvLen;){
            fieldLen = textBuff[i] & 0xFF;
            i++;
            // The extra 2 covers the function-type byte and the value-length byte that follow the
            // name.
            if(!inBuffer(textBuff, i, fieldLen + 2)){
                break;
            }
            envName = ProtocolPackage.getAsciiStr(textBuff, i, fieldLen);
            i += fieldLen;
            funType = textBuff[i] & 0xFF;//0 表示透传数据格式，1 表示当前日志结果包含时间
            i++;
            fieldLen = textBuff[i] & 0xFF;
            i++;
            if(!inBuffer(textBuff, i, fieldLen)){
                break;
            }
            envValue = ProtocolPackage.getAsciiStr(textBuff, i, fieldLen);

            i += fieldLen;

            // A repeated name overwrites the earlier value in the map, so only the last one is
            // forwarded.
            envDataMap.put(envName, envValue);

        }
        if(x9RealStatusPush != null){
            x9RealStatusPush.environmentVar(sn, envDataMap);
        }

        if(ctType == 1){
            byte[] dataBuff = {0};
            sendDataToX9(dataBuff, 1, sn, folNum, 0x9f, 0);
        }
        return 0;
    }

    /*
     * 升级状态上传
     * 参数含义：
     *  textBuff为接收到数据包；startP为正文开始位置；
     * */
    public static int x9UpgradeStatusDeal(byte[] textBuff, String sn, int startP, int folNum){//升级状态上传
        // The body is a length-prefixed task id followed by a 1-byte stage and a 4-byte error
        // code, hence the fieldLen + 5 check.
        if(!inBuffer(textBuff, startP, 1)){
            return -1;
        }
        int fieldLen = textBuff[startP] & 0xFF;
        startP++;
        if(!inBuffer(textBuff, startP, fieldLen + 5)){
            return -1;
        }
        byte[] subText = Arrays.copyOfRange(textBuff, startP, (startP+fieldLen));
        String taskId = new String(subText);
        startP += fieldLen;

        // The stage byte is read without masking, so values above 127 come out negative.
        int nowStage =  textBuff[startP];
        startP++;
        int errCode = ProtocolPackage.getIntVal(textBuff, startP, 4);

        if(x9RealStatusPush != null){
            x9RealStatusPush.deviceUpgradeStatus(sn, taskId, nowStage, errCode);
        }

        byte[] dataBuff = {0};
        // The 0xaa acknowledgement is sent whenever parsing got this far, regardless of the
        // listener.
        sendDataToX9(dataBuff, 1, sn, folNum, 0xaa, 0);

        return 0;
    }

    /*
     * 故障信息上传
     * 参数含义：
     *  textBuff为接收到数据包；startP为正文开始位置；
     * */
    public static int x9FaultStatusUploadDeal(byte[] textBuff, String sn, int startP, int folNum){
        int pTail = textBuff.length;

        int cmdLen = 0, faultType = 0, faultVal = 0;
        // Skips the byte at the start of the body. Each entry is a 1-byte type, a 2-byte length
        // and its data.
        startP += 1;

        pTail -= 2;
        List<Map<String, Integer>> faultList = new ArrayList<Map<String, Integer>>();
        // The step is 3 + cmdLen. Example: type 2 with length 1 occupies 4 bytes, so the next
        // entry starts at i+4.
        for(int i = startP; i < pTail; i += (3+cmdLen)){
            faultType = textBuff[i] & 0xFF;
            faultVal = 0;
            cmdLen = ProtocolPackage.getIntVal(textBuff, (i+1), 2);
            if((cmdLen < 0) || ((i + 3 + cmdLen) > pTail)){
                break;
            }
            // Only the first data byte is kept as the value. Types 1 to 5 and 13 are recognised;
            // any other type is zeroed and dropped.
            switch(faultType){
                case 1:{//存储状态
                    faultVal = textBuff[i+3] & 0xFF;
                    break;
                }
                case 2:{//屏幕状态
                    faultVal = textBuff[i+3] & 0xFF;
                    break;
                }
                case 3:{//功放状态
                    faultVal = textBuff[i+3] & 0xFF;
                    break;
                }
                case 4:{//终端播放状态
                    faultVal = textBuff[i+3] & 0xFF;
                    break;
                }
                case 5:{//均衡器状态
                    faultVal = textBuff[i+3] & 0xFF;
                    break;
                }
                case 13:{//环境数据状态
                    faultVal = textBuff[i+3] & 0xFF;
                    break;
                }

                default:{
                    faultType = 0;
                    break;
                }
            }

            if(faultType > 0){
                Map<String, Integer> faultInfor = new HashMap<String, Integer>();
                faultInfor.put("type", faultType);
                faultInfor.put("value", faultVal);
                faultList.add(faultInfor);
            }
        }

        // The listener is called only when at least one recognised fault was found, but the 0x8a
        // reply is always sent.
        if((faultList.size() > 0) && (x9RealStatusPush != null)){
            x9RealStatusPush.deviceFaultStatus(sn, faultList);
        }

        byte[] dataBuff = {0};
        sendDataToX9(dataBuff, 1, sn, folNum, 0x8a, 0);
        return 0;
    }

    /*
     * 计划单项执行上传
     * 参数含义：
     *  textBuff为接收到数据包；startP为正文开始位置；
     * */
    public static int x9PlanExecStatusUploadDeal(byte[] textBuff, String sn, int startP, int folNum){//计划执行状态上报
        // The body is a plan id, an item id, then fixed fields: two 9-byte times, item type,
        // 4-byte type value, result, error code, and a length-prefixed error message.
        if(!inBuffer(textBuff, startP, 1)){
            return -1;
        }
        int fieldLen = textBuff[startP] & 0xFF;
        startP++;
        if(!inBuffer(textBuff, startP, fieldLen + 1)){
            return -1;
        }
        String planId = ProtocolPackage.getAsciiStr(textBuff, startP, fieldLen);
        startP += fieldLen;

        fieldLen = textBuff[startP] & 0xFF;
        startP++;
        // 26 is 9 + 9 + 1 + 4 + 1 + 1 plus the error message's length byte.
        if(!inBuffer(textBuff, startP, fieldLen + 26)){
            return -1;
        }
        String itemId = ProtocolPackage.getAsciiStr(textBuff, startP, fieldLen);
        startP += fieldLen;

        // The first timestamp is decoded but not passed to the listener; only the item execution
        // time is.
        String taskTime = ProtocolPackage.timeX9ByteToString(textBuff, startP, 9);
        startP += 9;
        String itemExeTime = ProtocolPackage.timeX9ByteToString(textBuff, startP, 9);
        startP += 9;
        // itemType, execResult and errCode are read unmasked, so bytes above 127 are negative.
        int itemType = textBuff[startP];
        startP++;
        int typeVal = ProtocolPackage.getIntVal(textBuff, startP, 4);
        startP += 4;
        int execResult = textBuff[startP];
        startP++;
        int errCode = textBuff[startP];

        startP++;
        fieldLen = textBuff[startP] & 0xFF;
        startP++;
        if(!inBuffer(textBuff, startP, fieldLen)){
            return -1;
        }
        String errMessage = ProtocolPackage.getAsciiStr(textBuff, startP, fieldLen);

        if(x9RealStatusPush != null){
            x9RealStatusPush.devicePlanExecStatus(sn, planId, itemId, itemExeTime, itemType, typeVal, execResult, errCode, errMessage);
        }
        byte[] dataBuff = {0};
        // Acknowledged with command 0xac once every field has been read.
        sendDataToX9(dataBuff, 1, sn, folNum, 0xac, 0);

        return 0;
    }

    /*
     * 终端素材状态上报
     * 参数含义：
     *  textBuff为接收到数据包；startP为正文开始位置；
     * */
    public static int x9MaterialStatusUploadDeal(byte[] textBuff, String sn, int startP, int folNum){
        // The body is a play id and a material id, both length-prefixed, followed by start and end
        // times of 9 bytes each.
        if(!inBuffer(textBuff, startP, 1)){
            return -1;
        }
        int fieldLen = textBuff[startP] & 0xFF;
        startP++;
        if(!inBuffer(textBuff, startP, fieldLen + 1)){
            return -1;
        }
        String playId = ProtocolPackage.getAsciiStr(textBuff, startP, fieldLen);
        startP += fieldLen;

        fieldLen = textBuff[startP] & 0xFF;
        startP++;
        // 18 covers the two 9-byte timestamps after the material id.
        if(!inBuffer(textBuff, startP, fieldLen + 18)){
            return -1;
        }
        String materId = ProtocolPackage.getAsciiStr(textBuff, startP, fieldLen);
        startP += fieldLen;

        String startTime = ProtocolPackage.timeX9ByteToString(textBuff, startP, 9);
        startP += 9;
        String endTime = ProtocolPackage.timeX9ByteToString(textBuff, startP, 9);

        if(x9RealStatusPush != null){
            x9RealStatusPush.materialStatusUpload(sn, playId, materId, startTime, endTime);
        }
        byte[] dataBuff = {0};
        // Acknowledged with command 0x9d.
        sendDataToX9(dataBuff, 1, sn, folNum, 0x9d, 0);

        return 0;
    }
}
