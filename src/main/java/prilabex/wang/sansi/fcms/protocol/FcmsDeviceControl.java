/*
 * Sends commands to a display device over a single TCP client. Each command method builds a small
 * payload: two function-code bytes, followed by any arguments. ProtocolPackage.fcmsPackageToSend
 * adds the header and check bytes, and the resulting packet goes to the shared TcpSocketClient
 * along with the device's FCMS version and a per-command number. When a packet is sent, the
 * client's ReturnData is returned as is. Otherwise a local ReturnData with a message and timestamp
 * is returned. File upload and download loop block by block using the device's block size, put a
 * 4-byte big-endian offset in each request, and stop on a short or empty block or on an error.
 */
package prilabex.wang.sansi.fcms.protocol;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import prilabex.wang.sansi.fcms.devinfor.DeviceInfor;
import prilabex.wang.sansi.tcp.client.TcpSocketClient;
import prilabex.wang.sansi.tools.ReturnData;
import prilabex.wang.sansi.tools.time.DateFormat;

/***
 * @ClassName: FcmsDeviceControl.java
 * @Description: FCMS 协议对应的Java 接口实现
 ***/
@SuppressWarnings("unused")
public class FcmsDeviceControl {
	/**
	 * Every command method sends through this one client, which a constructor creates and
	 * closeSocketConenct closes.
	 */
	private TcpSocketClient tcpSocketClient = null;

	/**
	 * @Description: 初始化TCP 连接
	 * @param ipAddr - 设备地址
	 * @param ipPort - 设备端口
	 * @param timeOut - 超时时间
	 */
	public FcmsDeviceControl(String ipAddr, int ipPort, int timeOut) {
		tcpSocketClient = new TcpSocketClient(ipAddr, ipPort, timeOut);
	}

	/**
	 * @Description: 重载函数 
	 * @param ipAddr - 设备地址
	 * @param ipPort - 设备端口
	 */
	public FcmsDeviceControl(String ipAddr, int ipPort) {
		// Same as the three-argument constructor, but with a fixed timeout of 5000 in whatever
		// unit TcpSocketClient uses.
		tcpSocketClient = new TcpSocketClient(ipAddr, ipPort,5000);
	}
	
	/**
	 * @Description: 关闭关联的连接
	 */
	public boolean closeSocketConenct()
	{
		// The client is closed only when present, the field is not cleared afterwards, and the
		// method returns true in every case.
		if( tcpSocketClient != null)
		{
			tcpSocketClient.tcpSocketClose();
		}
		return true;
	}
	
	/**
	 * @Description: 时间读取
	 */
	public ReturnData FcmsTimeReadDeal(DeviceInfor di) {

		ReturnData rd = new ReturnData();

		// Code 1 marks failure for the local paths below; once a packet is built, this object is
		// dropped and the client's reply is returned instead.
		rd.setCode(1); // code = 0 表示正确

		// 1 创建 协议 包
		byte[] dataBuff = { 0x30, 0x37 };

		// 2 添加数据头并添加 校验位
		byte[] proBuff = ProtocolPackage.fcmsPackageToSend(dataBuff, 2);
		// A null packet means the frame could not be built, so nothing is sent and only the
		// message and time come back.
		if (proBuff != null) // 解析协议包判断是否为标准的协议
		{
			// The version and command number 10 go to the client, and its ReturnData is returned
			// unchanged.
			return tcpSocketClient.sendDataToService(proBuff, di.getFcmsVersion(), 10);
		} else {
			rd.setMessage("校时协议封包错误");
		}

		rd.setTime(DateFormat.getNowDataFormat());

		return rd;
	}

	/**
	 * @Description: 时间设置
	 */
	public ReturnData FcmsTimeSetDeal(DeviceInfor di) {

		ReturnData rd = new ReturnData();

		rd.setCode(1); // code = 0 表示正确

		// 时间处理
		String fcmsTime = DateFormat.getNowDataFormatFcms();

		// 1 创建 协议 包
		byte[] dataBuff = new byte[16];

		// 2 针对参数特殊处理
		dataBuff[0] = 0x30;
		dataBuff[1] = 0x38;

		// Copies exactly the first 14 bytes of the formatted current time after the function code,
		// filling the 16-byte payload; a shorter time string would make arraycopy throw
		// IndexOutOfBoundsException.
		System.arraycopy(fcmsTime.getBytes(), 0, dataBuff, 2, 14);

		// 3 添加数据头并添加 校验位
		byte[] proBuff = ProtocolPackage.fcmsPackageToSend(dataBuff, 16);
		if (proBuff != null) // 解析协议包判断是否为标准的协议
		{

			// Same send path as the time read, but with command number 9.
			return tcpSocketClient.sendDataToService(proBuff, di.getFcmsVersion(), 9);
		} else {
			rd.setMessage("校时协议封包错误");
		}

		rd.setTime(DateFormat.getNowDataFormat());

		return rd;
	}

	
	/**
	 * @Description: 参数  设置
	 * @param di       -  设备信息
	 * @param paramMap - 设置参数封装
	 *                   paramType - 参数项目
	 * 			         paramVal - 参数值 
	 */
	public ReturnData fcmsParamSetDeal(DeviceInfor di, Map<String, String> paramMap) {

		ReturnData rd = new ReturnData();

		rd.setCode(1); // code = 0 表示正确

		//1 分析参数类型
		String paramType =  paramMap.get("paramType");
		// A missing or non-numeric paramType makes Integer.valueOf throw NumberFormatException,
		// which reaches the caller uncaught.
		int paramTypeInt = Integer.valueOf(paramType);
		
		//2 创建 协议包 
		byte[] dataBuff = new byte[10];  
		int dataBuffLen = 0;
		
		//3 设置功能码
		dataBuff[0] = 0x34;
		dataBuff[1] = 0x39;
		
		//4 设置参数类型
		dataBuff[2] = 0x00;
		// The parameter type fills bytes 2 and 3 with byte 2 fixed at zero, so only its low 8 bits
		// are sent; for example, type 1 becomes 00 01.
		dataBuff[3] = (byte)(paramTypeInt & 0xff);
		
		switch(paramTypeInt)
		{
		case 1://设置block size 
			//1 获取 block size  
			String paramVal = paramMap.get("paramVal");
			
			int paramValInt = Integer.valueOf(paramVal);
			
			// addIntToByte turns the value into 4 bytes stored at indices 4 to 7, so the payload
			// uses 8 of the 10 allocated bytes.
			byte[] parambytes = ProtocolPackage.addIntToByte(paramValInt,4);
			
			System.arraycopy(parambytes, 0, dataBuff, 4, 4);
			
			dataBuffLen = 8;
			break;
		// Any other type leaves dataBuffLen at 0, so no packet is built and the failure message is
		// returned.
		default:
			rd.setMessage("仅支持设置block size参数");
			break;
		}
	
		//5 申请协议包发送
		if( dataBuffLen > 0)
		{
			byte[] proBuff = ProtocolPackage.fcmsPackageToSend(dataBuff, dataBuffLen);
			if (proBuff != null) // 解析协议包判断是否为标准的协议
			{
				return tcpSocketClient.sendDataToService(proBuff, di.getFcmsVersion(), 8);
			} 
			else {
				rd.setMessage("参数类型查询协议封包错误");
			}	
		}

		rd.setTime(DateFormat.getNowDataFormat());

		return rd;
		
	}
	
	
	
	/**
	 * @Description: 获取通用参数信息
	 * @param di       -  设备信息
	 * @param paramMap - 读取参数封装
	 *                   paramType - 参数项目
	 */
	public ReturnData fcmsParamReadDeal(DeviceInfor di, Map<String, String> paramMap) {

		ReturnData rd = new ReturnData();

		rd.setCode(1); // code = 0 表示正确

		// 2 嵌入需要读取参数
		String paramType =  paramMap.get("paramType");
		int paramTypeInt = Integer.valueOf(paramType);
		
		// Only types 1 to 8 are sent; any other value returns the range message without contacting
		// the device.
		if( paramTypeInt > 0 && paramTypeInt < 9){
			
			// The type is encoded the same way as in the set command: two bytes, the first zero,
			// after the function code.
			byte[] dataBuff = {0x34,0x38,0x00, (byte)(paramTypeInt & 0xff)};
			
			byte[] proBuff = ProtocolPackage.fcmsPackageToSend(dataBuff, 4);
			if (proBuff != null) // 解析协议包判断是否为标准的协议
			{
				return tcpSocketClient.sendDataToService(proBuff, di.getFcmsVersion(), 7);
			
			} else {
				rd.setMessage("参数类型查询协议封包错误");
			}	
		
		}
		else
		{
			rd.setMessage("参数类型取值范围：1-8");
		}
		
		rd.setTime(DateFormat.getNowDataFormat());

		return rd;
	}
	
	
	/**
	 * Reads parameter type 1 through fcmsParamReadDeal and returns the Integer under blockSize in
	 * the reply's data. It returns -1 when the reply code is not 0 or the key is absent, and it
	 * treats data as a Map whenever the code is 0.
	 */
	private int readBlockSize(DeviceInfor di)
	{
		Map<String, String> map = new HashMap<String, String>();
		map.put("paramType", "1");
		
		// 1 获取 blockSize
		ReturnData rd = fcmsParamReadDeal(di, map);
		
		
		if( rd.getCode() == 0)
		{
			@SuppressWarnings({ "unchecked"})
			Map<String, Integer> res = (Map<String, Integer>) rd.getData();
			
			Integer blockSize = res.get("blockSize");
			if( blockSize != null)
			{
				return blockSize;
			}
		}
		
		return -1;
	}

	
	/**
	 * @Description: 文件上传
	 * @param di - 设备信息
	 * @param paramMap - 上传参数信息
	 *                   localFileName  - 本地文件路径
	 *                   devFileName    - 设备存储文件地址
	 */
	public ReturnData fcmsFileUpload(DeviceInfor di, Map<String, String> paramMap) {

		ReturnData rd = new ReturnData();

		rd.setCode(1); // code = 0 表示正确
		int offSize = 0;

		 // A null map returns at once, before the block size or either path is read.
		 if( paramMap == null)
		 {
	    		rd.setMessage("文件不存在，检查文件路径或文件是否正确， 路径格式：linux环境 /xxxx/xxxx/ 或 win环境 D:\\xxx\\");
				rd.setTime(DateFormat.getNowDataFormat());
				return rd;	 
		 }
		 
		// 3.1 从设备信息中提取blocksize 信息
		int blockSize = di.getBlockSize();
		
		// 4 从 参数 提取 本地文件路径信息和文件存储路径信息
		String filePath = paramMap.get("localFileName");
		
		String fileName = paramMap.get("devFileName");
		
		if( filePath != null && fileName != null ){
			
			FileInputStream fs = null;
			
			try {
				// 1 查找本地文件是否存在
				int downNum = 0;
				File readfile = new File(filePath);
				
				if (readfile.exists()) {
					
					// The finally block closes this stream on every way out of the try, including
					// breaks from the loop and IOExceptions.
					fs = new FileInputStream(readfile);
					
					// 2 申请一个传输buff用来传输文件（data 对应 协议data存放的临时位置 ,用来构建 协议包）
					byte[] fileNameByte = fileName.getBytes();
					// The name is encoded with the platform default charset, so the header size
					// depends on its byte length, not its character count.
					int fileNameLen = fileNameByte.length;
					// The extra bytes hold the header: function code, file name, separator and
					// offset, which come before up to blockSize bytes of file content.
					byte[] dataBuff = new byte[blockSize + 2 + fileNameLen + 1 + 4];
					// Both buffers are reused on every pass: the header stays in place, and only
					// the offset and the content after it change.
					byte[] contentBuff = new byte[blockSize];

					// 2.1 封装除了传输的文件的数据，其它数据按照协议的规则修改
					dataBuff[0] = 0x31;
					dataBuff[1] = 0x30;
					System.arraycopy(fileNameByte, 0, dataBuff, 2, fileNameLen);

					// Header length is 2 code bytes + the name + 1 separator + 4 offset bytes. For
					// a 5-byte name that is 12, with the separator at index 7, the offset at 8 to
					// 11 and content from 12.
					int dataBuffLen = 2 + fileNameLen + 1 + 4;

					// 2.3 变量填充
					dataBuff[dataBuffLen - 5] = 0x2B;
					
					// Each pass sends one block. The offset goes big-endian into the last four
					// header bytes (offSize 1024 gives 00 00 04 00), followed by up to blockSize
					// bytes of the file.
					while(true)
					{
						//2.4 填充具体的offsetSize 
						dataBuff[dataBuffLen - 4] = (byte)((offSize >> 24)&0xFF);
						dataBuff[dataBuffLen - 3] = (byte)((offSize >> 16)&0xFF);
						dataBuff[dataBuffLen - 2] = (byte)((offSize >> 8)&0xFF);
						dataBuff[dataBuffLen - 1] = (byte)(offSize & 0xFF);
						
						// read may return fewer than blockSize bytes, and that count alone later
						// decides whether this block counts as the last.
						int fileDatabyteLen = fs.read(contentBuff);
						// 文件读完时 read 返回 -1
						if( fileDatabyteLen < 0)
						{
							// At end of file the packet still goes out carrying only the header,
							// and its zero content length ends the upload. This is how a file
							// whose size is an exact multiple of blockSize is finished.
							fileDatabyteLen = 0;
						}
						
						System.arraycopy(contentBuff, 0, dataBuff, dataBuffLen, fileDatabyteLen);
						
						// From here on fileDatabyteLen is the whole payload length including the
						// header, which is what fcmsPackageToSend needs and what the content
						// length is later derived from.
						fileDatabyteLen += dataBuffLen;
						
						byte[] proBuff = ProtocolPackage.fcmsPackageToSend(dataBuff, fileDatabyteLen);
						
						if (proBuff != null) // 解析协议包判断是否为标准的协议
						{
							// The client returns the device's raw reply bytes, or null when the
							// exchange fails.
							byte[] resDataByte = tcpSocketClient.fileDataPassThrough(proBuff,blockSize);
							
							/// 3 如果接收返回的失败，返回失败的详细
							if( resDataByte == null )
							{
								rd.setMessage("文件发送失败，请重试");
								break;
							}
							else
							{
								// Byte 3 of the reply is the status, and anything other than 0x30
								// is a device error. Its text runs from index 4 up to seven bytes
								// before the end: a 20-byte reply yields indices 4 to 12.
								if( resDataByte[3] != 0x30 )
								{
									fileDatabyteLen = resDataByte.length - 7;
									byte[] errMessage = Arrays.copyOfRange(resDataByte, 4, fileDatabyteLen);
									rd.setMessage(new String(errMessage));
									break;
								}
								else
								{
									//检查全部发包完毕（本包文件数据不足 blockSize）
									int contentLen = fileDatabyteLen - dataBuffLen;
									// A block shorter than blockSize is the last one; a full block
									// means more data may follow. Success is set only once the last
									// block is accepted.
									if( contentLen < blockSize)
									{
										rd.setCode(0);
										rd.setMessage("上传文件成功");
										break;
									}
								}
							}
							
							downNum++;
							// The offset is computed from the count of blocks sent rather than
							// summed from bytes read, so each earlier block is counted as exactly
							// blockSize long.
							offSize = blockSize * downNum;
						} 
						else {
							rd.setMessage("文件上传协议封包错误");
							break;
						}
					}	
				}
				else
				{
					rd.setMessage("文件不存在，检查文件路径或文件是否正确， 路径格式：/xxxx/xxxx/ 或 D:\\xxx\\");
				}
			} catch (IOException e) {
				e.printStackTrace();
				// Open and read failures keep code 1 and put the exception text into the message.
				rd.setMessage("本地文件读取失败：" + e.getMessage());
			} finally {
				try {
					if( fs != null){
						fs.close();
						fs = null;
					}	
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		else
		{
			rd.setMessage("本地文件路径或设备存储路径必填");
		}

		rd.setTime(DateFormat.getNowDataFormat());

		return rd;
	}

	/**
	 * @Description: 文件下载
	 * @param di - 设备信息
	 * @param paramMap - 下载文件信息
	 * 					   localFileName  - 文件存储地址
	 *                     devFileName    - 下载文件全路径信息
	 */
	public ReturnData fcmsFileDown(DeviceInfor di, Map<String, String> paramMap) {

		ReturnData rd = new ReturnData();

		rd.setCode(1); // code = 0 表示正确
		int offSize = 0;

		// A null map returns immediately, before any local file is created or deleted.
		if( paramMap == null)
		{
    		rd.setMessage("文件存储路径和下载文件必填");
			rd.setTime(DateFormat.getNowDataFormat());
			return rd;
		}
		
		// 3 获取传送文件大小的 blockSize
		int blockSize = di.getBlockSize();
		
		// 4 从 参数 提取 本地文件路径信息和文件存储路径信息
		String filePath = paramMap.get("localFileName");
		String fileName = paramMap.get("devFileName");
		
		if( filePath != null && fileName != null ){
			
			FileOutputStream fs = null;
			
			File writefile = new File(filePath);
			File fileParent = writefile.getParentFile();//返回的是File类型,可以调用exsit()等方法
			
			try {
				
				// Missing parent directories are created, and an existing file at the path is
				// deleted and recreated empty, so the download always writes into a fresh file.
				if (fileParent != null && !fileParent.exists()) {  
			        fileParent.mkdirs();    
			    } 
				
				if (writefile.exists()) {
					writefile.delete();
				}
				
				writefile.createNewFile();

				fs = new FileOutputStream(writefile);
				
				// 5 创建一个协议包 , 加入需要传送的文件名 ， 2 字节（功能码）   + 文件名的字节长度 + 4 字节  (偏移量)
				byte[] fileNameByte = fileName.getBytes();
				// The request payload is 2 code bytes, the name bytes and a 4-byte offset, with no
				// separator unlike upload. A 5-byte name gives 11 bytes with the offset at indices
				// 7 to 10.
				int dataByteLen = 2 + fileNameByte.length + 4;
				byte[] dataBuff = new byte[dataByteLen];

				// 5.1 封装除了传输的文件的数据，其它数据按照协议的规则修改
				dataBuff[0] = 0x30;
				dataBuff[1] = 0x39;

				System.arraycopy(fileNameByte, 0, dataBuff, 2, fileNameByte.length);
				
				// 6 开始 下载文件
				int downNum = 0;
				// Each pass asks for the block at offSize and appends the returned data to the
				// local file in request order.
				while (true) {
					
					// 6.1 填充具体的offsetSize 
					dataBuff[dataByteLen - 4] = (byte)((offSize >> 24)&0xFF);
					dataBuff[dataByteLen - 3] = (byte)((offSize >> 16)&0xFF);
					dataBuff[dataByteLen - 2] = (byte)((offSize >> 8)&0xFF);
					dataBuff[dataByteLen - 1] = (byte)(offSize & 0xFF);
					
					// 6.2 添加数据头并添加 校验位  , 申请发包  
					byte[] proBuff = ProtocolPackage.fcmsPackageToSend(dataBuff, dataByteLen);
					if (proBuff != null) // 解析协议包判断是否为标准的协议
					{
						// A null reply is reported as a missing file or a timeout.
						byte[] resDataByte = tcpSocketClient.fileDataPassThrough(proBuff,blockSize);

						if (resDataByte == null) {
							rd.setMessage("文件不存在或网络超时");
							break;
						} else {
							// The reply carries 3 bytes before the file data and 3 after, 6 in
							// all. A 1030-byte reply therefore holds 1024 data bytes, copied from
							// indices 3 to 1026.
							int fileDatabyteLen = resDataByte.length - 6;
							// An empty reply ends the download after a run of full blocks: with
							// blockSize 1024 and a 2048-byte file, the third request at offset
							// 2048 gets this reply.
							if (fileDatabyteLen <= 0) {
								rd.setCode(0);
								rd.setMessage("文件下载成功");
								break;
							} else {
								byte[] fileDatabyte = Arrays.copyOfRange(resDataByte, 3, 3 + fileDatabyteLen);
								fs.write(fileDatabyte);
								
								// 最后一包不足 blockSize 即结束；恰好等于 blockSize 时再请求一次，由空包判定结束
								if( fileDatabyteLen < blockSize)
								{
									rd.setCode(0);
									rd.setMessage("文件下载成功");
									break;
								}
							}
						}
						downNum++;
						// The next offset is blockSize times the number of blocks received so far,
						// giving 1024, 2048 and so on.
						offSize = blockSize * downNum;
					} 
					else {
						rd.setMessage("文件下载协议封包错误");
						break;
					}
				}

			} catch (FileNotFoundException e) {
				// Exceptions are only printed; the code stays 1, so the cleanup below deletes the
				// partial file.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			//清理保存文件资源
			try {
				// Flush and close run after the loop whatever its outcome, before the success
				// check decides whether to keep the file.
				if (fs != null) {
					fs.flush();
				}

				if (fs != null) {
					fs.close();
					fs = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			
			// Any outcome other than code 0 deletes the local file, so data written before a
			// failure is not kept.
			if(rd.getCode() != 0)  // 如果存在 ，删除文件信息
			{
				if( writefile.exists()){
					writefile.delete();
				}
			}
			
		}
		else
		{
			rd.setMessage("文件存储路径和下载文件必填");
		}
		rd.setTime(DateFormat.getNowDataFormat());

		return rd;
	}

	
	/**
	 * @Description: 显示模式设置
	 * @param di        -  设备信息
	 * @param lightMode - 亮度模式 0 或 1
	 */
	private ReturnData fcmsSetLightMode(DeviceInfor di, int lightMode) {

		ReturnData rd = new ReturnData();

		rd.setCode(1); // code = 0 表示正确

		// Only 0 or 1 is accepted. It is sent as the ASCII digit '0' or '1'.
		if( lightMode != 0 && lightMode != 1)
		{
			rd.setMessage("亮度模式取值范围 ： 0 或 1");
		}
		else
		{
			// 2 创建 协议 包
			byte[] dataBuff = { 0x30, 0x34 ,0x00};

			// 3 添加数据信息
			lightMode = lightMode+0x30;
			dataBuff[2] = (byte)(lightMode & 0xff);
			
			// 4 添加数据头并添加 校验位  , 申请发包  
			byte[] proBuff = ProtocolPackage.fcmsPackageToSend(dataBuff, 3);
			if (proBuff != null) // 解析协议包判断是否为标准的协议
			{
				// Sent with command number 4; the client's reply is returned as is, so
				// fcmsSetLightAndMode can check its code.
				return tcpSocketClient.sendDataToService(proBuff, di.getFcmsVersion(), 4);
			} 
			else {
				rd.setMessage("设置亮度模式询协议封包错误");
			}
		}
		
		rd.setTime(DateFormat.getNowDataFormat());

		return rd;
	}

	/**
	 * @Description: 显示亮度设置
	 * @param di       -  设备信息
	 * @param lightVal - 亮度等级 0-31
	 */
	private ReturnData fcmsSetLightVal(DeviceInfor di, int lightVal) {

		ReturnData rd = new ReturnData();

		rd.setCode(1); // code = 0 表示正确
    
		if( lightVal > (-1) && lightVal < 32)
		{
			// 1. 创建 协议 包
			byte[] dataBuff = new byte[8];  
		    
			dataBuff[0] = 0x30;
			dataBuff[1] = 0x35;
			
			// The grade is split into tens and units digits, each offset by 0x30; for example,
			// grade 25 gives 0x32 and 0x35.
			int hVal = lightVal / 10;
			int lVal = lightVal % 10;

			hVal += 0x30;
			lVal += 0x30;
			
			dataBuff[2] = (byte)(hVal & 0xff);
			dataBuff[3] = (byte)(lVal & 0xff);
			
			// The same digit pair is written three times, filling bytes 2 to 7 of the 8-byte
			// payload.
			dataBuff[4] = (byte)(hVal & 0xff);
			dataBuff[5] = (byte)(lVal & 0xff);
			
			dataBuff[6] = (byte)(hVal & 0xff);
			dataBuff[7] = (byte)(lVal & 0xff);

			// 3 添加数据头并添加 校验位  , 申请发包  
			byte[] proBuff = ProtocolPackage.fcmsPackageToSend(dataBuff, 8);
			if (proBuff != null) // 解析协议包判断是否为标准的协议
			{
				// fcmsSetLightAndMode later reads this reply's data as a Map, so the client's
				// ReturnData is passed back unchanged.
				return tcpSocketClient.sendDataToService(proBuff, di.getFcmsVersion(), 5);
			
			} 
			else {
				rd.setMessage("设置亮度模式询协议封包错误");
			}
		}
		else
		{
			rd.setMessage("亮度值取值范围 ： 0-31");
		}
		
		rd.setTime(DateFormat.getNowDataFormat());

		return rd;
	}
	
	
	/**
	 * @Description: 设置 显示亮度和 亮度模式
	 * @param di - 设备信息
	 * @param paramMap - 亮度和 亮度模式 设置包 
	 *                   lightMode - 调节模式
	 *                   lightVal  - 亮度值（百分比）
	 */
	public ReturnData fcmsSetLightAndMode(DeviceInfor di, Map<String, String> paramMap) {

		ReturnData rd = new ReturnData();

		rd.setCode(1); // code = 0 表示正确

		//1 查找数据是否存在
		if(paramMap != null)
		{
			String lightMode = paramMap.get("lightMode");
			String lightVal = paramMap.get("lightVal");
			
			if( lightMode != null && lightVal != null)
			{
				// Non-numeric values make Integer.valueOf throw NumberFormatException to the
				// caller; only absent keys get the required-fields message.
				int lightModeInt = Integer.valueOf(lightMode);
				int lightValInt= Integer.valueOf(lightVal);
				
				if( lightModeInt >= 0 && lightModeInt <=1)
				{
					if( lightValInt  >= 0 && lightValInt<=100){
						
						//3 设置具体的内容
						ReturnData modeRd = fcmsSetLightMode(di,  lightModeInt);
						if( modeRd.getCode() != 0 )
						{
							return modeRd;
						}
						
						// The 0 to 100 percentage becomes a device grade, which fcmsSetLightVal
						// then checks against 0 to 31.
						lightValInt = ProtocolPackage.dimPerToGrade(lightValInt); // percentage to step
						
						modeRd = fcmsSetLightVal( di,  lightValInt);
						
						if( modeRd.getCode() != 0 )
						{
							return modeRd;
						}
						
						//step to percentage
						int lightValPer = ProtocolPackage.dimGradeToPer(lightValInt);
						
						@SuppressWarnings("unchecked")
						Map<String, Object> map = (Map<String, Object>)modeRd.getData();
						map.put("lightVal", lightValPer);
						
						modeRd.setData(map);
						
						return modeRd;
					}
					else
					{
						rd.setMessage("亮度值取值范围：0 - 100");
					}
				}
				else
				{
					rd.setMessage("调节模式取值范围：0或1");
				}
			}
			else
			{
				rd.setMessage("亮度调节模式和亮度值必填");
			}
		}
		else
		{
			rd.setMessage("亮度调节模式和亮度值必填");
		}
		
		rd.setTime(DateFormat.getNowDataFormat());

		return rd;
	}
	
	/**
	 * @Description: 读取 显示亮度和 亮度模式  
	 * @param di - 设备信息
	 */
	public ReturnData fcmsReadLighValAndMode(DeviceInfor di) {
		
		ReturnData rd = new ReturnData();
		rd.setCode(1); // code = 0 表示正确
		   
		byte[] dataBuff = { 0x30, 0x36};

		// 3 添加数据头并添加 校验位  , 申请发包  
		byte[] proBuff = ProtocolPackage.fcmsPackageToSend(dataBuff, 2);
		if (proBuff != null) // 解析协议包判断是否为标准的协议
		{
			// The read request has no arguments beyond the function code and uses command number
			// 6.
			return tcpSocketClient.sendDataToService(proBuff, di.getFcmsVersion(), 6);
		} 
		else {
			rd.setMessage("亮度和调节模式协议封包错误");
		}
		
		rd.setTime(DateFormat.getNowDataFormat());

		return rd;
	}
	

	/**
	 * @Description: 激活播放表
	 * @param di - 设备信息
	 * @param paramMap - 播放预置表信息
	 *                   playListName - 预置播放文件名称
	 */
	public ReturnData fcmsSetPreset(DeviceInfor di, Map<String, String> paramMap) {

		ReturnData rd = new ReturnData();

		rd.setCode(1); // code = 0 表示正确

		//1 查找数据是否存在
		if(paramMap != null)
		{
			String presetCode = paramMap.get("playListName");

			// The name must be exactly 3 characters. Its first 3 encoded bytes fill indices 2 to 4
			// of the 5-byte payload, after the function code.
			if( presetCode!= null && presetCode.length() == 3)
			{
				// 1 创建 协议 包
				byte[] dataBuff = { 0x39, 0x38 ,0x00, 0x00, 0x00};

				byte[] presetByte = presetCode.getBytes();
				
				System.arraycopy(presetByte, 0, dataBuff, 2, 3);
				
				// 3 添加数据头并添加 校验位  , 申请发包  
				byte[] proBuff = ProtocolPackage.fcmsPackageToSend(dataBuff, 5);
				if (proBuff != null) // 解析协议包判断是否为标准的协议
				{
					return tcpSocketClient.sendDataToService(proBuff, di.getFcmsVersion(), 3);
				} 
				else {
					rd.setMessage("激活播放表协议封包错误");
				}
			}
			else
			{
				rd.setMessage("预置播放表名称 playListName 必填且长度必须是 3,playListName不可包含路径信息只能是播放表名称信息");
			}
		}
		else
		{
			// A null map gets a shorter form of the same message.
			rd.setMessage("预置播放表名称 playListName 必填且长度必须是3");
		}

		rd.setTime(DateFormat.getNowDataFormat());

		return rd;
	}
	
	
	/**
	 * @Description: 故障查询
	 */
	public ReturnData fcmsFaultQuery(DeviceInfor di) {

		ReturnData rd = new ReturnData();

		rd.setCode(1); // code = 0 表示正确

		// 1 创建 协议 包
		byte[] dataBuff = { 0x30, 0x31};

		// 3 添加数据头并添加 校验位  , 申请发包  
		byte[] proBuff = ProtocolPackage.fcmsPackageToSend(dataBuff, 2);
		if (proBuff != null) // 解析协议包判断是否为标准的协议
		{
			// The fault query has no arguments and goes out with command number 1.
			return tcpSocketClient.sendDataToService(proBuff, di.getFcmsVersion(), 1);
		} 
		else {
			rd.setMessage("故障查询协议封包错误");
		}

		rd.setTime(DateFormat.getNowDataFormat());

		return rd;
	}

	/**
	 * @Description: 当前显示内容
	 */
	public ReturnData fcmsShowInforQuery(DeviceInfor di) {

		ReturnData rd = new ReturnData();

		rd.setCode(1); // code = 0 表示正确

		// 1 创建 协议 包
		byte[] dataBuff = { 0x39, 0x37};

		// 3 添加数据头并添加 校验位  , 申请发包  
		byte[] proBuff = ProtocolPackage.fcmsPackageToSend(dataBuff, 2);
		if (proBuff != null) // 解析协议包判断是否为标准的协议
		{
			// The current-display query has no arguments and goes out with command number 2.
			return tcpSocketClient.sendDataToService(proBuff, di.getFcmsVersion(), 2);
		} 
		else {
			rd.setMessage("当前显示内容协议封包错误");
		}

		rd.setTime(DateFormat.getNowDataFormat());

		return rd;
	}
	
	/**
	 * @Description: 重启 
	 */
	public ReturnData fcmsReboot(DeviceInfor di) {

		ReturnData rd = new ReturnData();

		rd.setCode(1); // code = 0 表示正确

		// 1 创建 协议 包
		byte[] dataBuff = { 0x31, 0x31};

		// 3 添加数据头并添加 校验位  , 申请发包  
		byte[] proBuff = ProtocolPackage.fcmsPackageToSend(dataBuff, 2);
		if (proBuff != null) // 解析协议包判断是否为标准的协议
		{
			// The reboot request is just the function code, sent with command number 19.
			return tcpSocketClient.sendDataToService(proBuff, di.getFcmsVersion(), 19);
		} 
		else {
			rd.setMessage("当前重启协议协议封包错误");
		}

		rd.setTime(DateFormat.getNowDataFormat());

		return rd;
	}

	
	/**
	 * @Description: 文件列表查询 
	 */
	public ReturnData fcmsFileListQuery(DeviceInfor di, String  fileName) {

		ReturnData rd = new ReturnData();

		rd.setCode(1); // code = 0 表示正确
		
		// The payload is the function code followed by the name's default-charset bytes, so its
		// length is 2 plus the byte count; a null fileName throws NullPointerException here.
		int size = fileName.getBytes().length;

		// 1 创建 协议 包
		byte[] dataBuff = new byte[2+size];
		
		dataBuff[0] = 0x31;
		dataBuff[1] = 0x34;
		
		System.arraycopy(fileName.getBytes(), 0, dataBuff, 2, size);

		// 3 添加数据头并添加 校验位  , 申请发包  
		byte[] proBuff = ProtocolPackage.fcmsPackageToSend(dataBuff, size +2);
		if (proBuff != null) // 解析协议包判断是否为标准的协议
		{
			return tcpSocketClient.sendDataToService(proBuff, di.getFcmsVersion(), 18);
		} 
		else {
			rd.setMessage("当前重启协议协议封包错误");
		}

		rd.setTime(DateFormat.getNowDataFormat());

		return rd;
	}	
	

	/**
	 * @Description: 删除文件
	 * @param di       -  设备信息
	 * @param paramMap - 删除Map
	 * devFileName -  删除文件信息
	 */
	public ReturnData fcmsDeleteFile(DeviceInfor di, Map<String, String> paramMap) {

		ReturnData rd = new ReturnData();

		rd.setCode(1); // code = 0 表示正确
		
		// A null map or an absent devFileName throws NullPointerException before any packet is
		// built.
		String devFileName = paramMap.get("devFileName");
		
		int size = devFileName.getBytes().length;

		// 1 创建 协议 包
		byte[] dataBuff = new byte[2+size];
		
		dataBuff[0] = 0x31;
		dataBuff[1] = 0x39;
		
		System.arraycopy(devFileName.getBytes(), 0, dataBuff, 2, size);

		// 3 添加数据头并添加 校验位  , 申请发包  
		byte[] proBuff = ProtocolPackage.fcmsPackageToSend(dataBuff, size +2);
		if (proBuff != null) // 解析协议包判断是否为标准的协议
		{
			return tcpSocketClient.sendDataToService(proBuff, di.getFcmsVersion(), 17);
		} 
		else {
			rd.setMessage("重启协议封包错误");
		}

		rd.setTime(DateFormat.getNowDataFormat());

		return rd;
	}
	
/**
	 * @Description: 开关屏设置
	 * @param di       -  设备信息
	 * @param paramMap - 开关屏参数
	 *                   switchVal - 0 或 1
	 */
	public ReturnData fcmsDeviceSwitch(DeviceInfor di, Map<String, String> paramMap) {
		ReturnData rd = new ReturnData();

		rd.setCode(1); // code = 0 表示正确

		String switchVal =paramMap.get("switchVal");
		
		// Only 0 or 1 passes the check. It is sent as byte 0x30 or 0x31 after the two
		// function-code bytes, with command number 20.
		int switchValInt = Integer.valueOf(switchVal);
		
		if( switchValInt < 0 || switchValInt > 1)
		{
			rd.setMessage("开关屏参数取值范围：0 或 1");
		}
		else
		{
			// 2 创建 协议 包
			byte[] dataBuff = { 0x32, 0x34 ,0x00};

			// 3 添加数据信息
			switchValInt = switchValInt+0x30;
			dataBuff[2] = (byte)(switchValInt & 0xff);
			
			// 4 添加数据头并添加 校验位  , 申请发包  
			byte[] proBuff = ProtocolPackage.fcmsPackageToSend(dataBuff, 3);
			if (proBuff != null) // 解析协议包判断是否为标准的协议
			{
				return tcpSocketClient.sendDataToService(proBuff, di.getFcmsVersion(), 20);
			} 
			else {
				rd.setMessage("开关屏协议封包错误");
			}
		}
		rd.setTime(DateFormat.getNowDataFormat());
		return rd;
	}

	/**
	 * @Description: led 自检包 
	 */
	public ReturnData fcmsLedSelfTest(DeviceInfor di) {

		// No code is set on this object; it is returned only when the packet cannot be built.
		ReturnData rd = new ReturnData();
		
		//1 创建协议包 
		byte[] dataBuff = {0x30, 0x30};
		
		//2 添加数据头并添加 校验位  , 申请发包 
		byte[] proBuff = ProtocolPackage.fcmsPackageToSend(dataBuff, dataBuff.length);
		
		if( proBuff != null)
		{
			return tcpSocketClient.sendDataToService(proBuff,di.getFcmsVersion(), 21);
		}
		else 
		{
			rd.setMessage("自检协议封包错误");
		}
		
		rd.setTime(DateFormat.getNowDataFormat());
		
		return rd;
	}

	
	/**
	 * @Description: led 版本号 查询
	 */
	public ReturnData fcmsDevVersionRead(DeviceInfor di) {

		ReturnData rd = new ReturnData();
		
		//1 创建协议包 
		byte[] dataBuff = {0x39, 0x39};
		
		//2 添加数据头并添加 校验位  , 申请发包 
		byte[] proBuff = ProtocolPackage.fcmsPackageToSend(dataBuff, dataBuff.length);
		
		if( proBuff != null)
		{
			// The version query goes out with command number 23, and the client's reply is
			// returned unchanged.
			return tcpSocketClient.sendDataToService(proBuff,di.getFcmsVersion(), 23);
		}
		else 
		{
			rd.setMessage("读取版本号协议封包错误");
		}
		
		rd.setTime(DateFormat.getNowDataFormat());
		
		return rd;
	}
}
