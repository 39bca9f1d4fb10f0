/*
 * Keeps a process-wide static registry of X9 devices keyed by device id, and starts the TCP
 * service run by NettyX9ServiceInit. The info map is a plain HashMap, so each read and write here
 * goes through devX9InforMapLock; the concurrent control map is not used in this class. Each
 * operation returns a ReturnData holding a code, a message or data, and the current formatted
 * time. startX9TcpService stores the callback in X9ProtocolDeal.x9RealStatusPush before starting
 * the server thread, so the callback is in place when the server begins running.
 */
package prilabex.wang.sansi.x9.devinfor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import prilabex.wang.sansi.tools.ReturnData;
import prilabex.wang.sansi.tools.time.DateFormat;
import prilabex.wang.sansi.x9.protocol.X9ProtocolDeal;
import prilabex.wang.sansi.x9.tcpservice.DeviceRealStatus;
import prilabex.wang.sansi.x9.tcpservice.NettyX9ServiceInit;

public class DeviceInforX9Var {
	public static int x9BlockSizeDeFault = 2048;
	public static ReentrantLock devX9InforMapLock = new ReentrantLock();
	public static Map<String,DeviceInforX9> devX9InforMap = new HashMap<String,DeviceInforX9>();
	public static Map<String,Integer> devX9ControlMap = new ConcurrentHashMap<String,Integer>();
	
	public DeviceInforX9Var()
	{
		
	}
	
	
	
	/**
	 * put replaces any existing entry for deviceId, resetting its counter and online flag to 0;
	 * success is always reported.
	 */
	public static ReturnData initX9DeviceInfor(String deviceId,String playId)
	{
		ReturnData rd = new ReturnData();
		DeviceInforX9 dix = new DeviceInforX9();
		dix.setFolNum(0);
		dix.setOnlineFlag(0);
		dix.setPlayIds(playId);
		devX9InforMapLock.lock();
		devX9InforMap.put(deviceId, dix);
		devX9InforMapLock.unlock();
		
		rd.setCode(0);
		rd.setMessage("添加设备信息成功");
		rd.setTime(DateFormat.getNowDataFormat());
		
		return rd;
	}

	/**
	 * Gives code 0 with the online flag as data when the device is registered, else code 1 with a
	 * not-initialized message.
	 */
	public static ReturnData getX9DeviceOnlineStatus(String deviceId)
	{
		ReturnData rd = new ReturnData();
		rd.setCode(1);
		devX9InforMapLock.lock();
		DeviceInforX9 dix = devX9InforMap.get(deviceId);
		devX9InforMapLock.unlock();
		
		if(dix != null)
		{
			rd.setCode(0);
			rd.setData(dix.getOnlineFlag());
		}
		else
		{
			rd.setMessage("X9控制器未进行初始化，不可进行任何操作");
		}
		rd.setTime(DateFormat.getNowDataFormat());
		
		return rd;
	}
	
	
	/**
	 * Copies each entry into a two-key map of deviceId and playId while the lock is held, so later
	 * registry changes do not alter the returned list; an empty registry gives an empty list with
	 * code 0.
	 */
	public static ReturnData getX9WhiteList()
	{
		ReturnData rd = new ReturnData();
		rd.setCode(0);
		
		List<Map> whiteList = new ArrayList<Map>();
		devX9InforMapLock.lock();
		
		Iterator<Map.Entry<String, DeviceInforX9>> entries = devX9InforMap.entrySet().iterator(); 
		while (entries.hasNext()) 
		{ 
		    Map.Entry<String, DeviceInforX9> entry = entries.next(); 
		    String deviceId = entry.getKey();
		    DeviceInforX9 dix = entry.getValue();
		    Map<String,String> map = new HashMap<String, String>();
		    map.put("deviceId", deviceId);
		    map.put("playId", dix.getPlayIds());
		    
		    whiteList.add(map);
		    
		} 
		
		devX9InforMapLock.unlock();
		rd.setData(whiteList);
		rd.setTime(DateFormat.getNowDataFormat());
		
		return rd;
	}
	
	/**
	 * Removing an id that is not registered still reports success.
	 */
	public static ReturnData delX9DeviceInfor(String deviceId)
	{
		ReturnData rd = new ReturnData();
		
		devX9InforMapLock.lock();
		devX9InforMap.remove(deviceId);
		devX9InforMapLock.unlock();
		
		rd.setCode(0);
		rd.setMessage("删除设备信息成功");
		rd.setTime(DateFormat.getNowDataFormat());
		return rd;
	}
	
	public static ReturnData clearX9DeviceInfor()
	{
		ReturnData rd = new ReturnData();
		
		devX9InforMapLock.lock();
		devX9InforMap.clear();
		devX9InforMapLock.unlock();
		
		rd.setCode(0);
		rd.setMessage("清空设备信息成功");
		rd.setTime(DateFormat.getNowDataFormat());
		return rd;
	}
	
	/**
	 * A null callback or a port outside 1024 to 65535 returns code 1 without starting anything:
	 * port 80 fails, 8080 passes.
	 */
	public static ReturnData startX9TcpService(DeviceRealStatus x9RealStatusPush,int port)
	{
		ReturnData rd = new ReturnData();
		rd.setCode(1);
		
		if(x9RealStatusPush == null)
		{
			rd.setMessage("X9设备消息回调类必须实现");
		}
		else if(port<1024 || port>65535)
		{
			rd.setMessage("TCP 服务端口范围：1024 - 65535");
		}
		else
		{
			X9ProtocolDeal.x9RealStatusPush = x9RealStatusPush;
			NettyX9ServiceInit nettyX9Service = new NettyX9ServiceInit(port);
			// The server runs on its own thread, so code 0 is set right after start without
			// waiting for the server.
			Thread thread = new Thread(nettyX9Service);
			thread.start();
			
			rd.setCode(0);
			rd.setMessage("开启TCP服务端成功");
		}
		
		
		rd.setTime(DateFormat.getNowDataFormat());
		return rd;
	}
}
