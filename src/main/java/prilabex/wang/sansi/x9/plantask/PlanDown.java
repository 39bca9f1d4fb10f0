/*
 * Turns plan requests into X9 protocol messages and drives their delivery, one queued sequence per
 * device. x9PlanTaskDown validates a PlanInfor and builds four messages: stop, delete, plan body
 * and start. It queues them in devicePlanMap under the device id. sendPlanToX9 sends the head of
 * that list, and delPlanMapBytes drops the head on a zero answer and sends the next, so an empty
 * list means all four steps were acknowledged. x9PlanTaskCtrl sends a single control message and
 * waits for its answer in DeviceInforX9Var.devX9ControlMap; both public entry points poll with
 * growing sleeps and return code 0 only on success.
 */
package prilabex.wang.sansi.x9.plantask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import prilabex.wang.sansi.fcms.protocol.ProtocolPackage;
import prilabex.wang.sansi.tools.ReturnData;
import prilabex.wang.sansi.tools.time.DateFormat;
import prilabex.wang.sansi.x9.devinfor.DeviceInforX9;
import prilabex.wang.sansi.x9.devinfor.DeviceInforX9Var;
import prilabex.wang.sansi.x9.protocol.X9ProtocolDeal;

/**
 * 计划任务下发：这里计划包含计划下发、启动，暂停/停止，删除计划。同时考虑确保计划下发的准确性，通过协议序号反馈设备的处理情况
 */
public class PlanDown {

    /**
     * Guards devicePlanMap. Every read or change of the map and its lists must hold this lock.
     */
    public static ReentrantLock devicePlanMapLock = new ReentrantLock();
    //这里存放要下发的任务信息
    //String：设备id，List<byte[]>：依次为计划停止、计划删除、计划下发、计划启动
    public static Map<String,List<byte[]>> devicePlanMap = new HashMap<String,List<byte[]>>();


    //计划任务相关指令构造  0 - 计划删除，1 - 计划启动，2 - 计划停止，3 - 停止全部
    private static byte[] planTaskBytes(String planId, int flag) {
        // Flag 3 and a null or empty plan id both give the two-byte message {3, 0}, so a missing
        // id turns any action into stop-all. Otherwise the layout is flag, id length, id bytes:
        // plan id "P1" with flag 1 gives {1, 2} followed by the two id bytes, four bytes in all.
        // The length byte keeps only the low 8 bits of the length.
        byte[] dataBuff;
        if (flag == 3) {
            //每次停止无论任务计划是什么，直接按停止无任务进行停止。
            dataBuff = new byte[2];
            dataBuff[0] = 3;
            dataBuff[1] = 0;

        } else if (planId == null || planId.length() == 0) {
            dataBuff = new byte[2];
            dataBuff[0] = 3;
            dataBuff[1] = 0;

        } else {
            int size = planId.length();
            int dataBuffLen = 0;

            dataBuff = new byte[2048];
            dataBuff[dataBuffLen] = (byte) (flag & 0xFF);
            dataBuffLen += 1;

            dataBuff[dataBuffLen] = (byte) (size & 0xFF);
            dataBuffLen += 1;
            System.arraycopy(planId.getBytes(), 0, dataBuff, dataBuffLen, size);
            dataBuffLen += size;

            // Trims the 2048-byte work buffer to the bytes actually written.
            dataBuff = Arrays.copyOfRange(dataBuff, 0, dataBuffLen);
        }

        return dataBuff;
    }


    /**
     * Builds the plan body that x9PlanTaskDown sends as step 3. Call PlanInfor.checkParam first:
     * it fills the default times and the month, week and day flags, and unboxing getWeekFlag()
     * would throw on a null flag. Each item adds 14 + id length bytes, so item id "A" takes 15
     * bytes.
     */
    public static byte[] planInforV1xBytes(PlanInfor planInfor) {
        // Layout in order: four reserved zero bytes, id length and id, token length and token (a
        // single 0 when there is none), a zero description length, 9-byte start and end times, the
        // week, month and day flag pairs, group count 3, group length 0 1, a two-byte item count,
        // then the items. The fixed part is 36 bytes plus the id and token lengths, so plan "P1"
        // with no token and one item "A" gives 38 + 15 = 53 bytes.
        byte[] dataBuff = new byte[2048];

        int dataBuffLen = 0;

        //预留所有项总长
        dataBuff[0] = 0;
        dataBuff[1] = 0;
        dataBuff[2] = 0;
        dataBuff[3] = 0;
        dataBuffLen += 4;

        //计划id
        String planId = planInfor.getPlanId();
        int size = planId.length();
        dataBuff[dataBuffLen] = (byte) (size & 0xFF);
        dataBuffLen += 1;
        System.arraycopy(planId.getBytes(), 0, dataBuff, dataBuffLen, size);
        dataBuffLen += size;

        //请求令牌
        String planToken = planInfor.getPlanToken();
        if(planToken == null || planToken.length() == 0) {
            dataBuff[dataBuffLen] = 0;
            dataBuffLen += 1;

        } else {
            size = planToken.length();
            dataBuff[dataBuffLen] = (byte) (size & 0xFF);
            dataBuffLen += 1;
            System.arraycopy(planToken.getBytes(), 0, dataBuff, dataBuffLen, size);
            dataBuffLen += size;
        }

        //任务描述
        dataBuff[dataBuffLen] = 0;
        dataBuffLen += 1;

        //转换开始时间
        byte[] startTimeByte = ProtocolPackage.timeStringToX9Byte(planInfor.getStartTime());
        // Only the first 9 bytes of the converted time are copied.
        System.arraycopy(startTimeByte, 0, dataBuff, dataBuffLen, 9);
        dataBuffLen += 9;

        //转换结束时间
        byte[] endTimeByte = ProtocolPackage.timeStringToX9Byte(planInfor.getEndTime());
        System.arraycopy(endTimeByte, 0, dataBuff, dataBuffLen, 9);
        dataBuffLen += 9;

        //星期起效标志
        dataBuff[dataBuffLen] = 1;
        dataBuffLen += 1;
        dataBuff[dataBuffLen] = 0;
        dataBuffLen += 1;
        //月份起效标志
        dataBuff[dataBuffLen] = 1;
        dataBuffLen += 1;

        dataBuff[dataBuffLen] = 0;
        dataBuffLen += 1;
        //日期起效标志
        dataBuff[dataBuffLen] = 1;
        dataBuffLen += 1;
        dataBuff[dataBuffLen] = 0;
        dataBuffLen += 1;

        //策略组数
        dataBuff[dataBuffLen] = 3;
        dataBuffLen += 1;

        //策略组单条数据长度
        dataBuff[dataBuffLen] = 0;
        dataBuffLen += 1;
        dataBuff[dataBuffLen] = 1;
        dataBuffLen += 1;

        List<PlanItemInfor> itemList = planInfor.getItemList();
        int itemNum = itemList.size();
        // Item count as two bytes with the high byte always 0, so only the low 8 bits of the size
        // are kept; checkParam caps the list at 10.
        dataBuff[dataBuffLen] = 0;
        dataBuffLen += 1;
        dataBuff[dataBuffLen] = (byte) (itemNum & 0xFF);
        dataBuffLen += 1;

        String itemId;
        byte[] monthBytes,dayBytes,execTimeBytes;
        for(int i = 0; i < itemNum; i++) {
            PlanItemInfor itemInfor = itemList.get(i);

            itemId = itemInfor.getItemId();
            size = itemId.length();
            dataBuff[dataBuffLen] = (byte) (size & 0xFF);
            dataBuffLen += 1;
            System.arraycopy(itemId.getBytes(), 0, dataBuff, dataBuffLen, size);
            dataBuffLen += size;

            // Per item: id length and id, 2-byte month flags, 4-byte day flags, 1 week byte,
            // 3-byte execution time, execution type 0, then control type and value, one byte each.
            monthBytes =  ProtocolPackage.addIntToByte(itemInfor.getMonthFlag(), 2);
            System.arraycopy(monthBytes, 0, dataBuff, dataBuffLen, 2);
            dataBuffLen += 2;

            //计划起效设置（日期）
            dayBytes = ProtocolPackage.addIntToByte(itemInfor.getDayFlag(), 4);
            System.arraycopy(dayBytes, 0, dataBuff, dataBuffLen, 4);
            dataBuffLen += 4;

            //计划起效设置（星期）
            dataBuff[dataBuffLen] = (byte) (itemInfor.getWeekFlag() & 0xFF);
            dataBuffLen += 1;

            //计划起效设置（执行时间点）
            execTimeBytes = ProtocolPackage.addIntToByte(itemInfor.getExecTime(), 3);
            System.arraycopy(execTimeBytes, 0, dataBuff, dataBuffLen, 3);
            dataBuffLen += 3;

            //执行方式：固定动作/环境联动
            dataBuff[dataBuffLen] = 0;
            dataBuffLen += 1;

            //执行参数
            dataBuff[dataBuffLen] = (byte) (itemInfor.getCtrlType() & 0xFF);
            dataBuffLen += 1;
            dataBuff[dataBuffLen] = (byte) (itemInfor.getCtrlValue() & 0xFF);
            dataBuffLen += 1;

        }

        dataBuff = Arrays.copyOfRange(dataBuff, 0, dataBuffLen);

        return dataBuff;
    }

    /**
     * Builds an alternative plan body with the same header up to the end time, but without the
     * description byte, the flag pairs and the group fields, and with week before day in each
     * item; x9PlanTaskDown sends planInforV1xBytes instead.
     */
    private static byte[] planInforBytes(PlanInfor planInfor) {
        byte[] dataBuff = new byte[2048];

        int dataBuffLen = 0;

        //预留所有项总长
        dataBuff[0] = 0;
        dataBuff[1] = 0;
        dataBuff[2] = 0;
        dataBuff[3] = 0;
        dataBuffLen += 4;

        //计划id
        String planId = planInfor.getPlanId();
        int size = planId.length();
        dataBuff[dataBuffLen] = (byte) (size & 0xFF);
        dataBuffLen += 1;
        System.arraycopy(planId.getBytes(), 0, dataBuff, dataBuffLen, size);
        dataBuffLen += size;

        //请求令牌
        String planToken = planInfor.getPlanToken();
        if(planToken == null || planToken.length() == 0) {
            dataBuff[dataBuffLen] = 0;
            dataBuffLen += 1;

        } else {
            size = planToken.length();
            dataBuff[dataBuffLen] = (byte) (size & 0xFF);
            dataBuffLen += 1;
            System.arraycopy(planToken.getBytes(), 0, dataBuff, dataBuffLen, size);
            dataBuffLen += size;
        }

        byte[] startTimeByte = ProtocolPackage.timeStringToX9Byte(planInfor.getStartTime());
        System.arraycopy(startTimeByte, 0, dataBuff, dataBuffLen, 9);
        dataBuffLen += 9;

        byte[] endTimeByte = ProtocolPackage.timeStringToX9Byte(planInfor.getEndTime());
        System.arraycopy(endTimeByte, 0, dataBuff, dataBuffLen, 9);
        dataBuffLen += 9;

        List<PlanItemInfor> itemList = planInfor.getItemList();
        int itemNum = itemList.size();
        dataBuff[dataBuffLen] = 0;
        dataBuffLen += 1;
        dataBuff[dataBuffLen] = (byte) (itemNum & 0xFF);
        dataBuffLen += 1;

        String itemId;
        String execTimeStr;
        byte[] monthBytes,dayBytes;
        for(int i = 0; i < itemNum; i++) {
            PlanItemInfor itemInfor = itemList.get(i);

            itemId = itemInfor.getItemId();
            size = itemId.length();
            dataBuff[dataBuffLen] = (byte) (size & 0xFF);
            dataBuffLen += 1;
            System.arraycopy(itemId.getBytes(), 0, dataBuff, dataBuffLen, size);
            dataBuffLen += size;

            monthBytes =  ProtocolPackage.addIntToByte(itemInfor.getMonthFlag(), 2);
            System.arraycopy(monthBytes, 0, dataBuff, dataBuffLen, 2);
            dataBuffLen += 2;

            //计划起效设置（星期）
            dataBuff[dataBuffLen] = (byte) (itemInfor.getWeekFlag() & 0xFF);
            dataBuffLen += 1;

            //计划起效设置（日期）
            dayBytes = ProtocolPackage.addIntToByte(itemInfor.getDayFlag(), 4);
            System.arraycopy(dayBytes, 0, dataBuff, dataBuffLen, 4);
            dataBuffLen += 4;

            dataBuff[dataBuffLen] = 0;
            dataBuffLen += 1;

            // Execution time goes out as decimal text with a length prefix: 3600 becomes length 4
            // followed by the four digit bytes.
            execTimeStr = String.valueOf(itemInfor.getExecTime());
            size = execTimeStr.length();
            dataBuff[dataBuffLen] = (byte) (size & 0xFF);
            dataBuffLen += 1;
            System.arraycopy(execTimeStr.getBytes(), 0, dataBuff, dataBuffLen, size);
            dataBuffLen += size;

            dataBuff[dataBuffLen] = (byte) (itemInfor.getCtrlType() & 0xFF);
            dataBuffLen += 1;
            dataBuff[dataBuffLen] = (byte) (itemInfor.getCtrlValue() & 0xFF);
            dataBuffLen += 1;

        }

        dataBuff = Arrays.copyOfRange(dataBuff, 0, dataBuffLen);

        return dataBuff;
    }

    //resFlag为设备应答结果，0表示成功，继续下发下一条
    public static int delPlanMapBytes(String deviceId, int resFlag) {
        // On a zero answer the head message is removed and the next one sent; when the last is
        // removed, the entry stays as an empty list, which x9PlanTaskDown reads as success. Any
        // other answer removes the whole entry, which x9PlanTaskDown reads as failure. With no
        // entry for the device nothing changes, and the result is always 0.
        devicePlanMapLock.lock();

        List<byte[]> checkBytesList = devicePlanMap.get(deviceId);

        if(resFlag == 0) {
            if(checkBytesList != null && checkBytesList.size() > 0) {
                checkBytesList.remove(0);

                devicePlanMap.put(deviceId, checkBytesList);
            }

        } else {
            //出现错误，直接删除对应数据
            devicePlanMap.remove(deviceId);
        }

        // The lock is released before sending; sendPlanToX9 takes it again itself.
        devicePlanMapLock.unlock();

        if(resFlag == 0) {
            sendPlanToX9(deviceId);
        }

        return 0;
    }

    /**
     * Sends the head of the device's queue, choosing the sequence number and fifth argument from
     * how many messages remain: 4 is stop (serial 0), 3 delete (1), 2 plan body (2, sent with 11
     * instead of 12), 1 start (3). A missing or empty list, or one of another size, sends nothing.
     * A non-zero send result removes the entry so the poll in x9PlanTaskDown sees failure; an
     * exception leaves it queued. Always returns 0.
     */
    public static int sendPlanToX9(String deviceId) {
        int sendFlag = 0;

        //加锁
        devicePlanMapLock.lock();

        // The lock is held for the whole send, so delPlanMapBytes and the poll in x9PlanTaskDown
        // wait on it.
        try{
            List<byte[]> checkBytesList = devicePlanMap.get(deviceId);
            if(checkBytesList != null && checkBytesList.size() > 0) {
                int size = checkBytesList.size();
                byte[] dataBuff = checkBytesList.get(0);
                if(size == 4) {
                    sendFlag = X9ProtocolDeal.sendDataToX9(dataBuff, dataBuff.length, deviceId, 0,
                            12, 1);

                } else if(size == 3){
                    sendFlag = X9ProtocolDeal.sendDataToX9(dataBuff, dataBuff.length, deviceId, 1,
                            12, 1);

                } else if(size == 2){
                    sendFlag = X9ProtocolDeal.sendDataToX9(dataBuff, dataBuff.length, deviceId, 2,
                            11, 1);

                } else if (size == 1){
                    sendFlag = X9ProtocolDeal.sendDataToX9(dataBuff, dataBuff.length, deviceId, 3,
                            12, 1);
                }
            }

        }catch (Exception e) {
            e.printStackTrace();
        }

        if(sendFlag != 0) {
            devicePlanMap.remove(deviceId);
        }

        devicePlanMapLock.unlock();

        return 0;
    }

    //计划任务控制指令
    //flag 0 - 计划删除，1 - 计划启动，2 - 计划停止，3 - 停止全部
    public static ReturnData x9PlanTaskCtrl(String deviceId, String planId, int flag) {
        // Code starts at 1 and is set to 0 only when the device answers 0.
        ReturnData rd = new ReturnData();
        rd.setCode(1);

        // The device lookup holds devX9InforMapLock only for the get; a missing device and an
        // offline device give different messages.
        DeviceInforX9Var.devX9InforMapLock.lock();
        DeviceInforX9 dix = DeviceInforX9Var.devX9InforMap.get(deviceId);
        DeviceInforX9Var.devX9InforMapLock.unlock();

        if(dix != null && dix.getOnlineFlag() == 1 ) {

            byte[] dataBuff = planTaskBytes(planId, flag);

            long waitTime = 500;
            int waitNum;

            //往设备发送数据，使用固定序号等待设备应答
            int folNum = 0xFFFF;
            String ctrlKey = String.format("%s%05d", deviceId, folNum);
            DeviceInforX9Var.devX9ControlMap.put(ctrlKey, -1);

            try {
                int resFlag = X9ProtocolDeal.sendDataToX9(dataBuff, dataBuff.length, deviceId, folNum,
                        12, 1);

                if(resFlag == 0) {
                    // Checks twice, after 500 ms and then 1000 ms, 1.5 s in all; -1 keeps waiting,
                    // 0 is success and any other value is the device's error code.
                    for(waitNum = 1; waitNum < 3; waitNum++) {
                        try {
                            Thread.sleep(waitTime * waitNum);
                        }catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            rd.setMessage("等待控制结果被中断");
                            break;
                        }

                        Integer ctrlRes = DeviceInforX9Var.devX9ControlMap.get(ctrlKey);
                        if (ctrlRes == -1) {
                            continue;
                        } else if (ctrlRes == 0) {
                            rd.setCode(0);
                            rd.setMessage("控制成功");
                        } else {
                            rd.setMessage(String.format("控制失败，设备返回值：%d", ctrlRes));
                        }

                        break;
                    }

                    // waitNum reaches 3 only when both checks still saw -1; an answer or an
                    // interrupt breaks out earlier.
                    if(waitNum >= 3) {
                        rd.setMessage("等待控制结果超时，请重试");
                    }
                } else {
                    rd.setMessage(String.format("发送失败，错误值：%d", resFlag));
                }

            } catch (Exception e) {
                e.printStackTrace();
                rd.setMessage("库发送协议异常");
            }

            // The entry is removed on every path that created it, including send failure and
            // exceptions.
            DeviceInforX9Var.devX9ControlMap.remove(ctrlKey);
        } else if (dix == null){
            rd.setMessage("X9控制器未进行初始化，不可进行任何操作");
        } else {
            rd.setMessage("X9控制器离线，不可进行任何操作");

        }

        rd.setTime(DateFormat.getNowDataFormat());

        return rd;
    }

    /**
     * Validates and fills defaults with planInfor.checkParam, then queues and sends the four-step
     * sequence for an online device. If the device already has a queue, the call returns at once
     * with code 1 and leaves that queue alone. Otherwise it polls up to four times, after 500,
     * 1000, 1500 and 2000 ms (5 s in all). A missing entry means a step failed and an empty list
     * means all steps were answered; both end the loop. Success, timeout and exceptions remove the
     * entry.
     */
    public static ReturnData x9PlanTaskDown(String deviceId, PlanInfor planInfor) {
        ReturnData rd = new ReturnData();
        rd.setCode(1);

        ReturnData checkRd = planInfor.checkParam();
        if(checkRd.getCode() == 0) {
            DeviceInforX9Var.devX9InforMapLock.lock();
            DeviceInforX9 dix = DeviceInforX9Var.devX9InforMap.get(deviceId);
            DeviceInforX9Var.devX9InforMapLock.unlock();

            if(dix != null && dix.getOnlineFlag() == 1 ) {

                // Order matters: sendPlanToX9 picks each step's serial and type from the remaining
                // list size, so the list must hold exactly these four in this order.
                List<byte[]> downBytesList = new ArrayList<byte[]>();

                byte[] stopByte = planTaskBytes(planInfor.getPlanId(), 2);
                downBytesList.add(stopByte);

                byte[] delByte = planTaskBytes(planInfor.getPlanId(), 0);
                downBytesList.add(delByte);

                byte[] planByte = planInforV1xBytes(planInfor);
                downBytesList.add(planByte);

                byte[] startByte = planTaskBytes(planInfor.getPlanId(), 1);
                downBytesList.add(startByte);

                // The check and the put happen in one lock hold, so only one caller per device can
                // start a download.
                devicePlanMapLock.lock();
                List<byte[]> checkBytesList = devicePlanMap.get(deviceId);
                if(checkBytesList != null) {
                    rd.setMessage("设备计划正在下发");
                } else {
                    devicePlanMap.put(deviceId, downBytesList);
                }
                devicePlanMapLock.unlock();


                //（重复下发时，不在进行循环等待）
                if(checkBytesList == null) {
                    long waitTime = 500;
                    int waitNum = 0;

                    sendPlanToX9(deviceId);

                    //再轮询四次，判断是否下发成功
                    try{
                        for(waitNum = 1;waitNum < 5; waitNum++) {
                            Thread.sleep(waitTime * waitNum);

                            devicePlanMapLock.lock();
                            checkBytesList = devicePlanMap.get(deviceId);
                            if(checkBytesList == null) {
                                rd.setMessage("计划任务下发失败");

                            } else if(checkBytesList.size() == 0) {
                                rd.setCode(0);
                                rd.setMessage("计划任务下发成功");
                                devicePlanMap.remove(deviceId);
                            }
                            devicePlanMapLock.unlock();

                            // Code 0 was set under the lock, so an answer arriving after the unlock
                            // cannot end the loop without the result.
                            if(checkBytesList == null || rd.getCode() == 0) {
                                break;
                            }
                        }

                    }catch (Exception e) {
                        e.printStackTrace();
                        rd.setMessage("计划任务下发中断");
                        devicePlanMapLock.lock();
                        devicePlanMap.remove(deviceId);
                        devicePlanMapLock.unlock();
                    }

                    // waitNum reaches 5 only when the loop ran out without a result; a break or an
                    // exception leaves it lower, so those paths are not reported as a timeout.
                    if(waitNum >= 5) {
                        rd.setMessage("计划任务下发超时");
                        devicePlanMapLock.lock();
                        devicePlanMap.remove(deviceId);
                        devicePlanMapLock.unlock();
                    }

                }

            } else if(dix == null) {
                rd.setMessage("X9控制器未进行初始化，不可进行任何操作");

            } else {
                rd.setMessage("X9控制器离线，不可进行任何操作");
            }
        } else {
            rd.setMessage(checkRd.getMessage());
        }

        rd.setTime(DateFormat.getNowDataFormat());

        return rd;
    }

}
