/*
 * Opens a blocking TCP connection to a device, writes one request and reads the reply into a
 * growing buffer until FcmsProtocolDeal.fcmsValidData returns a non-null frame, which
 * ProtocolPackage.revToBaseData then converts. fileDataPassThrough hands back the converted bytes
 * directly, while sendDataToService picks a parser by device and command type and returns a
 * ReturnData. Both methods use the same two streams, which tcpSocketClose sets to null, so a
 * failed connect or a close makes each method return early. No locking is done, so two concurrent
 * requests would read from one input stream.
 */
package prilabex.wang.sansi.tcp.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import prilabex.wang.sansi.fcms.protocol.FcmsProtocolDeal;
import prilabex.wang.sansi.fcms.protocol.ProtocolPackage;
import prilabex.wang.sansi.tools.PrintRunLog;
import prilabex.wang.sansi.tools.ReturnData;
import prilabex.wang.sansi.tools.time.DateFormat;

public class TcpSocketClient
{
	private Socket clientSocket = null;
	private SocketAddress mSocketAddress;
	
	/**
	 * Both streams stay null when the connect fails and again after tcpSocketClose; the send
	 * methods test them to detect a missing connection.
	 */
	private OutputStream mOutputStream = null;
	private InputStream mInputStream = null;
	
	/**
	 * Fixed receive buffer size for sendDataToService only; fileDataPassThrough sizes its buffer
	 * from blockSize instead.
	 */
	private int maxDeviceDataRevSize = 4096;
	/**
	 * Read timeout in milliseconds; a read that waits longer throws an IOException, which
	 * sendDataToService reports as a timeout message.
	 */
	private int readTimeOut = 5000;
	
	
	/**
	 * timeOut bounds only the connect call; on failure the trace is printed and tcpSocketClose
	 * resets the fields, so the object exists but acts as unconnected instead of throwing.
	 */
	public TcpSocketClient(String ipAddr,int ipPort,int timeOut)
	{
		try {
			clientSocket = new Socket();
			clientSocket.setKeepAlive(true);
			mSocketAddress = new InetSocketAddress(ipAddr, ipPort);
			clientSocket.connect(mSocketAddress, timeOut);
			clientSocket.setSoTimeout(readTimeOut);
			mOutputStream = clientSocket.getOutputStream();
			mInputStream = clientSocket.getInputStream();
			
		} catch (IOException e) {
			e.printStackTrace();
			tcpSocketClose();
		}
	}
	
	
	/**
	 * Errors while closing are only printed, and the finally block nulls all three fields whatever
	 * happens, so this returns 0 every time and can be called again safely.
	 */
	public int tcpSocketClose()
	{
		try {
			if(clientSocket != null) 
			{
				clientSocket.close();
			}
				
			if(mOutputStream != null) 
			{
				mOutputStream.close();
			}
				
			if(mInputStream != null) 
			{
				mInputStream.close();
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}finally
		{
			clientSocket = null;
			mOutputStream = null;
			mInputStream = null;
			
		}
		
		return 0;
	}
	
	
	/**
	 * Returns null when unconnected, on an IO error or read timeout, or when the stream ends
	 * before fcmsValidData accepts a frame.
	 */
	public byte [] fileDataPassThrough(byte[] data,int blockSize)
	{
		byte[] validData;
		try 
		{
			if (mOutputStream==null || mInputStream==null) 
			{
				return null;
			}
			
			// The receive buffer holds a whole block reply with every inner byte escaped into two:
			// 2 x (blockSize + 4) + 2 bytes, e.g. blockSize 2048 gives 4106 bytes.
			int revBuffSize = blockSize * 2 + 10;
			
			byte[] revDeviceDataBuff = new byte[revBuffSize];
			byte[] buffer = new byte[revBuffSize];
			int revDeviceDataLen = 0;
			
			mOutputStream.write(data);
			
			// keep reading until a complete frame has been received
			while (true) 
			{
				// The requested length shrinks as bytes accumulate, so a chunk never overflows
				// revDeviceDataBuff; a -1 at end of stream also takes the else branch.
				int size = mInputStream.read(buffer, 0, revDeviceDataBuff.length - revDeviceDataLen);
				
				if(size >0)
				{
					// Chunks accumulate because one read may return only part of a frame; once
					// the buffer is full, a read of no bytes ends the loop.
					System.arraycopy(buffer, 0, revDeviceDataBuff, revDeviceDataLen, size);
					revDeviceDataLen += size;
					
					// The whole accumulated buffer is passed again after each chunk, so a frame
					// split across reads is accepted once its last part arrives.
					validData = FcmsProtocolDeal.fcmsValidData(revDeviceDataBuff, revDeviceDataLen);
					
					if(validData == null)
					{
						continue;
					}
					
					return ProtocolPackage.revToBaseData(validData);
				}
				else
				{
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
		
	}
	
	public ReturnData sendDataToService(byte[] data,int deviceType,int cmdType)
	{
		ReturnData rd = new ReturnData();
		// Code 1 marks failure and stays set unless a parser's own result replaces rd.
		rd.setCode(1);
		byte[] validData;
		ReturnData dealRd = null;
		byte[] baseData = null;
		
		try 
		{
			if (mOutputStream==null || mInputStream==null) 
			{
				rd.setMessage("未连接到设备，请首先与设备创建连接");
				rd.setTime(DateFormat.getNowDataFormat());
				return rd;
			}
			// A reply longer than maxDeviceDataRevSize fills the buffer and ends the read with the
			// reply error.
			byte[] revDeviceDataBuff = new byte[maxDeviceDataRevSize];
			byte[] buffer = new byte[maxDeviceDataRevSize];
			int revDeviceDataLen = 0;
			
			PrintRunLog.printByteArrayInfor("fcms send:" , data);
			
			mOutputStream.write(data);
			
			// keep reading until a complete frame has been received
			while (true) 
			{
				int size = mInputStream.read(buffer, 0, revDeviceDataBuff.length - revDeviceDataLen);
				
				if(size >0)
				{
					System.arraycopy(buffer, 0, revDeviceDataBuff, revDeviceDataLen, size);
					revDeviceDataLen += size;
					
					validData = FcmsProtocolDeal.fcmsValidData(revDeviceDataBuff, revDeviceDataLen);
					
					if(validData == null)
					{
						continue;
					}
					
					baseData = ProtocolPackage.revToBaseData(validData);
					PrintRunLog.printByteArrayInfor("fcms rev:" , baseData);
					
					dealRd = null;
					
					// Only deviceType 1 has parsers; any other type, or a cmdType not listed,
					// leaves dealRd null.
					switch(deviceType)
					{
						case 1:
						{
							switch(cmdType)
							{
								case 1:
								{
									dealRd = FcmsProtocolDeal.fcmsFaultDeal(baseData, baseData.length);
									break;
								}
								// These command types all share one response parser.
								case 3:
								case 4:
								case 5:
								case 8:
								case 9:
								case 17:
								case 18:
								case 19:
								case 20:
								case 21:
								{
									dealRd = FcmsProtocolDeal.fcmsCommResDeal(baseData, baseData.length);
									break;
								}
		
							    case 2:
							    {
							       dealRd = FcmsProtocolDeal.fcmsShowInforDeal(baseData, baseData.length);
							       break;
							    }
							
								case 6:
								{
									dealRd = FcmsProtocolDeal.fcmsLightAndModeReadDeal(baseData, baseData.length);
									break;
								}
								
								case 7:
								{
									dealRd = FcmsProtocolDeal.fcmsParamReadDeal(baseData, baseData.length);
									break;
								}
								case 10:
								{
									dealRd = FcmsProtocolDeal.fcmsTimeReadDeal(baseData, baseData.length);
									break;
								}
								case 23:
								{
									dealRd = FcmsProtocolDeal.fcmsDevVersionDeal(baseData, baseData.length);
									break;
								}
							}
							
							break;
						}
					}
					
					if(dealRd != null)
					{
						return dealRd;
					}
					
					// A complete frame with no matching parser stops reading instead of waiting
					// for another frame.
					break;
				}
				else
				{
					break;
				}
			}
			
			// Reached when the stream ended, the buffer filled or no parser matched.
			if(rd.getCode() != 0)
			{
				rd.setMessage("设备应答数据错误，请检查后重试");
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A read that exceeds readTimeOut lands here, since SocketTimeoutException is an
			// IOException.
			rd.setMessage("设备信息返回超时，请重试");
		}
		
		rd.setTime(DateFormat.getNowDataFormat());
		return rd;
	}
}
