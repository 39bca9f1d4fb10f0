/*
 * Receives raw TCP bytes from X9 controllers through Netty, cuts them into frames that run from a
 * 0x02 byte to a 0x03 byte, checks each frame's checksum and dispatches it by command byte to
 * X9ProtocolDeal and PlanDown. Three static maps are shared by every channel: channel id to device
 * id, device id to its latest context, and channel id to bytes left over from an incomplete frame.
 * channelRead joins leftovers with new bytes, x9ProtocolSubpackage splits frames, and
 * x9ProtocolAnalysis binds the channel to the device the frame names. sendMessageToX9 later uses
 * that binding to write to a device, and disconnects and errors clear it and mark the device
 * offline.
 */
package prilabex.wang.sansi.x9.tcpservice;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import prilabex.wang.sansi.fcms.protocol.ProtocolPackage;
import prilabex.wang.sansi.tools.PrintRunLog;
import prilabex.wang.sansi.tools.check.CrcCheck;
import prilabex.wang.sansi.x9.devinfor.DeviceInforX9;
import prilabex.wang.sansi.x9.devinfor.DeviceInforX9Var;
import prilabex.wang.sansi.x9.plantask.PlanDown;
import prilabex.wang.sansi.x9.protocol.X9ProtocolDeal;

public class NettyX9Service extends ChannelInboundHandlerAdapter{
	
	/**
	 * Filled for each accepted frame; removing an entry on close or error yields the device that
	 * must be marked offline.
	 */
	private static Map<String,String> channelDeviceMap = new ConcurrentHashMap<String,String>();
	/**
	 * Holds the context of the channel that last sent a valid frame for each device, so a
	 * reconnect on a new channel overwrites the old entry.
	 */
	private static Map<String,ChannelHandlerContext> deviceChannelMap = new ConcurrentHashMap<String,ChannelHandlerContext>();
	/**
	 * Holds the tail after the last complete frame, which the next read on the same channel takes
	 * and removes.
	 */
	private static Map<String,byte[]> x9RemainData = new ConcurrentHashMap<String,byte[]>();//临时存储剩余参数
	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        try {        	
        	ByteBuf buf=(ByteBuf) msg;
        	byte byteBuff[] = new byte[buf.readableBytes()];
        	buf.readBytes(byteBuff);
        	String channelId = ctx.channel().id().asShortText();
        	byte remainBytes[] = x9RemainData.get(channelId);
        	// A stored tail goes in front of the new bytes: a stored [02 41] plus incoming [42 03]
        	// yields the frame [02 41 42 03].
        	if(remainBytes != null) {
        		int remainBytesLength = remainBytes.length;
        		int byteBuffLength = byteBuff.length;
        		byte dataBuff[] = new byte[remainBytesLength + byteBuffLength];
        		System.arraycopy(remainBytes, 0, dataBuff, 0, remainBytesLength);
        		System.arraycopy(byteBuff, 0, dataBuff, remainBytesLength, byteBuffLength);
        		// This must come before the split, because removing it afterwards would throw away
        		// the new tail that the split stores.
        		x9RemainData.remove(channelId);
        		PrintRunLog.printByteArrayInfor("netty byte:", dataBuff);
        		x9ProtocolSubpackage(dataBuff,channelId,ctx);
        	}else {
        		PrintRunLog.printByteArrayInfor("netty byte:", byteBuff);
        		x9ProtocolSubpackage(byteBuff,channelId,ctx);
        	}
        }
        finally {
            // The bytes were already copied out, so the inbound buffer is released here even when
            // frame handling throws.
            ReferenceCountUtil.release(msg);
        }
    }
	
	@Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // Closes the channel and drops its binding and leftover bytes; when a status push object
        // exists, it reports the device offline and clears the online flag under the shared map
        // lock.
        cause.printStackTrace();
        ctx.close();
        String channelId = ctx.channel().id().asShortText();
        String deviceId = channelDeviceMap.remove(channelId);
        x9RemainData.remove(channelId);
        if(deviceId != null) {
        	if(X9ProtocolDeal.x9RealStatusPush != null) {
        		X9ProtocolDeal.x9RealStatusPush.deviceOnlineStatus(deviceId, 0);
				DeviceInforX9Var.devX9InforMapLock.lock();
				DeviceInforX9  dix9 = DeviceInforX9Var.devX9InforMap.get(deviceId);
				if(dix9 != null) {
					dix9.setOnlineFlag(0);
					DeviceInforX9Var.devX9InforMap.put(deviceId, dix9);
				}
				DeviceInforX9Var.devX9InforMapLock.unlock();
        	}
        }
    }
	/**
	 * A controller that disconnects goes offline, unless it has connected again on another channel.
	 */
	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		String channelId = ctx.channel().id().asShortText();
		String deviceId = channelDeviceMap.remove(channelId);
		x9RemainData.remove(channelId);
		// remove(key, value) succeeds only while the device still maps to this context, so if
		// device D reconnected on channel B, closing old channel A leaves D on B.
		if(deviceId != null && deviceChannelMap.remove(deviceId, ctx)) {
			DeviceInforX9Var.devX9InforMapLock.lock();
			DeviceInforX9 dix9 = DeviceInforX9Var.devX9InforMap.get(deviceId);
			if(dix9 != null) {
				dix9.setOnlineFlag(0);
			}
			DeviceInforX9Var.devX9InforMapLock.unlock();
			X9ProtocolDeal.x9OnlineStatusPush(deviceId, 0);
		}
	}
	/*****
     * 发向客户端
     */
	public static int sendMessageToX9(byte []data,String deviceId) {
		// Returns 0 when the write is queued (writeAndFlush is asynchronous, so delivery is not
		// confirmed), 1 when no channel is known for the device, 2 when its handler was removed,
		// and 3 when writing threw.
		ChannelHandlerContext ctx = deviceChannelMap.get(deviceId);
	    if(ctx != null) {
	    	if(ctx.isRemoved()){
                return 2;
            }
	        try {
	        	PrintRunLog.printByteArrayInfor("send byte:", data);
	            ByteBuf echoBuf = Unpooled.buffer(data.length);  
	            echoBuf.writeBytes(data);
	            ctx.writeAndFlush(echoBuf);
	            return 0;
	        }catch (Exception e) {
	            e.printStackTrace();
	            return 3;
	        }
	    }else {
	    	return 1;
	    }
	}
	
	/**
	 * A frame runs from a 0x02 byte to the first 0x03 after it, inclusive. For [7F 02 A 03 02 B],
	 * [02 A 03] is handled, startP becomes 4 and [02 B] is kept as the tail. With no complete
	 * frame, startP stays 0 and the whole input is kept.
	 */
	public void x9ProtocolSubpackage(byte data[],String channelId,ChannelHandlerContext ctx) {
		int startP = 0;
		int dataLen = data.length;
		int i=0;
		for(i=0;i<dataLen;i++) {
			if(data[i] != 0x02)continue;
			int j = 0;
			for(j = i + 1;j < dataLen;j++) {
				if(data[j] == 0x03) {
					byte proBuff[] = Arrays.copyOfRange(data, i, j + 1);
					x9ProtocolAnalysis(proBuff,channelId,ctx);
					startP = j + 1;
					// The outer loop goes on from startP, past any bytes before the next start byte.
					i = j;
					break;
				}
			}
			// No 0x03 follows this start byte, so the frame is incomplete; scanning stops and the
			// bytes from startP on are kept.
			if(j >= dataLen) {
				break;
			}
		}
	
		if(startP < dataLen) {
			byte proBuff[] = Arrays.copyOfRange(data, startP, dataLen);
			// A tail of 512 bytes or more is not stored, and because channelRead already removed
			// the old leftover, those bytes are discarded.
			if(proBuff.length < 512) {
				x9RemainData.put(channelId, proBuff);
			}
		}
	}
	
	/**
	 * Always returns 0; results go out through the handlers, and a frame that fails a check is
	 * dropped without a reply.
	 */
	public int x9ProtocolAnalysis(byte data[],String channelId,ChannelHandlerContext ctx) {
		byte baseData[] = ProtocolPackage.revToBaseData(data);
		// Frames of 14 bytes or fewer are ignored, since the code reads up to index 13 and the
		// checksum sits at length minus 2.
		if(baseData == null || baseData.length <= 14)return 0;
		int baseDataLen = baseData.length;
		int crcStartP = baseDataLen - 2;
		// The checksum is the second-to-last byte, read unsigned, compared with sumCheckCal over
		// the frame from index 1 up to that position.
		int crcVal = baseData[baseDataLen - 2] & 0x00ff;
		int checkCrcVal = CrcCheck.sumCheckCal(baseData, 1, crcStartP);
		if(crcVal == checkCrcVal) {
			// Bytes 1 to 8 form the device id as a hex string; only ids already in devX9InforMap
			// are accepted, and any other id gets its connection closed.
			String deviceId = ProtocolPackage.getHexStr(baseData, 1, 8);
			DeviceInforX9Var.devX9InforMapLock.lock();	
			DeviceInforX9  dix9 = DeviceInforX9Var.devX9InforMap.get(deviceId);
			if(dix9 != null) {
				// The online push happens only on the change from 0 to 1, so later frames do not
				// repeat it, and a failing push is logged without stopping the frame.
				if(dix9.getOnlineFlag() == 0) {
					dix9.setOnlineFlag(1);
					DeviceInforX9Var.devX9InforMap.put(deviceId, dix9);
					try {
	            		X9ProtocolDeal.x9OnlineStatusPush(deviceId, 1);
	            	}catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Both branches release the lock before dispatch, so the handlers below run
				// without holding it.
				DeviceInforX9Var.devX9InforMapLock.unlock();	
				channelDeviceMap.put(channelId, deviceId);
				// Each accepted frame rebinds the device to this context, so outgoing messages go
				// to the channel it last spoke on.
				deviceChannelMap.put(deviceId, ctx);
				try {
					// Bytes 9 and 10 hold the frame sequence, and byte 12 with its top bit masked
					// holds the command, so 0x81 and 0x01 dispatch alike.
					int folNum = ProtocolPackage.getIntVal(baseData, 9, 2);//帧序号
					int cmd = baseData[12] & 0x007f;
					System.out.println("deviceId==="+deviceId+"===cmd:"+String.format("%02x", cmd));
					switch(cmd) {
					case 0x01://\u767b\u5165\u8bf7\u6c42
						// A login is answered first, then the time, the block size and a status
						// read are sent in that order.
						X9ProtocolDeal.x9LoginInDeal(baseData,dix9.getPlayIds(),deviceId,folNum);//登入处理
						//登入
						X9ProtocolDeal.x9AutoTimeToDevice(deviceId);//时间
						X9ProtocolDeal.x9BlockSizeSet(deviceId);//blocksize
						X9ProtocolDeal.x9AutoReadStatus(deviceId);//读取状态
						break;
					case 0x02://\u5fc3\u8df3\u8bf7\u6c42
						X9ProtocolDeal.x9BeatDeal(deviceId,folNum);//心跳处理
						break;
					case 0x0d://开机控制应答
						// Byte 13 is passed as the result code together with a fixed number per
						// command; replies that also carry a body have it read from index 14,
						// while reports without a result byte are read from 13.
						X9ProtocolDeal.x9SwitchDimControl(deviceId,folNum,baseData[13] & 0x00ff,2);
						break;
					case 0x0e://关机控制应答
						X9ProtocolDeal.x9SwitchDimControl(deviceId,folNum,baseData[13] & 0x00ff,1);
						break;
					case 0x06://亮度控制应答
						X9ProtocolDeal.x9SwitchDimControl(deviceId,folNum,baseData[13] & 0x00ff,8);
						break;
					case 0x13://星期时间同步
					case 0x1b://星期时间查询应答
						X9ProtocolDeal.x9SwitchDimControl(deviceId,folNum,baseData[13] & 0x00ff,3);
						break;
					case 0x14://环境参数查询应答
						X9ProtocolDeal.x9SwitchDimControl(deviceId,folNum,baseData[13] & 0x00ff,5);
						break;
					case 0x23://控屏时间变化应答
						X9ProtocolDeal.x9SwitchDimControl(deviceId,folNum,baseData[13] & 0x00ff,10);
						break;
					case 0x15://播控状态查询应答
						X9ProtocolDeal.x9SwitchDimControl(deviceId,folNum,baseData[13] & 0x00ff,6);
						X9ProtocolDeal.x9PlayStatusQueryDeal(baseData,deviceId,14,folNum,0);
						break;
					case 0x09://开关机状态查询应答
						X9ProtocolDeal.x9StatusQueryDeal(baseData,deviceId,13,folNum,1);
						break;
					case 0x08://开关机状态查询上报
						X9ProtocolDeal.x9SwitchDimControl(deviceId,folNum,baseData[13] & 0x00ff,4);
						X9ProtocolDeal.x9StatusQueryDeal(baseData,deviceId,14,folNum,0);
						break;
					case 0x18://亮度查询应答
						X9ProtocolDeal.x9SwitchDimControl(deviceId,folNum,baseData[13] & 0x00ff,9);
						break;
					case 0x20:
					case 0x26:
						X9ProtocolDeal.x9SwitchDimControl(deviceId,folNum,baseData[13] & 0x00ff,7);
						X9ProtocolDeal.x9EnvironmentVarDeal(baseData,deviceId,14,folNum,0);
						break;
					case 0x1f://环境变量查询应答
						X9ProtocolDeal.x9EnvironmentVarDeal(baseData,deviceId,13,folNum,1);
						break;
					case 0x1c://环境数据请求
						X9ProtocolDeal.x9EnvironmentReqDeal(baseData,deviceId,13,folNum);
						break;
					case 0x1d://材料状态上报
						X9ProtocolDeal.x9MaterialStatusUploadDeal(baseData,deviceId,13,folNum);
						break;
					case 0x1e://播控状态查询上报
						X9ProtocolDeal.x9PlayStatusQueryDeal(baseData,deviceId,13,folNum,1);
						break;
					case 0x2a://升级状态上报
						X9ProtocolDeal.x9UpgradeStatusDeal(baseData,deviceId,13,folNum);
						break;
					case 0x10://终端固件版本查询应答
						X9ProtocolDeal.x9SwitchDimControl(deviceId,folNum,baseData[13] & 0x00ff,12);
						break;
					case 0x29://升级控制应答
						X9ProtocolDeal.x9SwitchDimControl(deviceId,folNum,baseData[13] & 0x00ff,11);
						break;
					case 0x0a://故障状态上报
						X9ProtocolDeal.x9FaultStatusUploadDeal(baseData,deviceId,13,folNum);
						break;
					case 0x0c:
						// A sequence of 0xffff sends 0x0c to x9SwitchDimControl; any other value
						// removes the plan entry keyed by byte 13, as 0x0b always does.
						if(folNum == 0xffff) {
							X9ProtocolDeal.x9SwitchDimControl(deviceId,folNum,baseData[13] & 0x00ff,13);
						}else {
							PlanDown.delPlanMapBytes(deviceId, baseData[13] & 0x00ff);//删除计划
						}
						break;
					case 0x0b:
						PlanDown.delPlanMapBytes(deviceId, baseData[13] & 0x00ff);//删除计划
						break;
					case 0x2c://播控计划执行状态上报
						X9ProtocolDeal.x9PlanExecStatusUploadDeal(baseData,deviceId,13,folNum);
						break;
					}
				}catch (Exception e) {
					// A handler exception is logged for this frame only, so the channel goes on
					// reading later frames.
					e.printStackTrace();
				}
	        }else {
	        	DeviceInforX9Var.devX9InforMapLock.unlock();	
	        	try {
					ctx.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
	        }
		}else {
			return 0;
		}
		return 0;
	}
	
}
