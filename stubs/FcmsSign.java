/*
 * Stand-in for an FCMS LED sign: not the device, only a plain TCP server on this machine's loopback
 * that answers the FCMS frames the SDK sends. Its answers are computed from what it was sent and
 * from the files it keeps under FOLDER; it is no renderer (the frame on show is a blank BMP).
 *
 * Run: java stubs/FcmsSign.java PORT FOLDER
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class FcmsSign implements Runnable {

	private static final Charset ASCII = Charset.forName("US-ASCII");
	private static final Charset GBK = Charset.forName("GBK");
	private static final byte[] OK = { '0' };
	private static final byte[] REFUSED = { '1' };

	private final ServerSocket server;
	private final File folder;
	private int blockSize = 2048;
	private int width = 320;
	private int height = 48;
	private byte lightMode = '0';
	private String grade = "31";
	private long clockOffset = 0;
	private byte screen = '1';
	private String onShow = "play.lst";

	public FcmsSign(int port, File folder) throws IOException {
		this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.folder = folder;
		folder.mkdirs();
	}

	public static void main(String[] args) throws IOException {
		FcmsSign sign = new FcmsSign(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("FCMS sign stand-in listening on 127.0.0.1:" + sign.getPort());
		sign.run();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}

	/** Serves one connection at a time until the server socket is closed. */
	public void run() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				serve(socket.getInputStream(), socket.getOutputStream());
			} catch (IOException e) {
				// the connection or the server is gone; take the next one
			}
		}
	}

	private void serve(InputStream rawIn, OutputStream out) throws IOException {
		InputStream in = new BufferedInputStream(rawIn);
		ByteArrayOutputStream frame = null;
		int b;
		while ((b = in.read()) != -1) {
			if (b == 0x02) {
				frame = new ByteArrayOutputStream();
			} else if (b == 0x03 && frame != null) {
				byte[] body = unescape(frame.toByteArray());
				frame = null;
				int crcAt = body.length - 2;
				if (crcAt < 4 || ((body[crcAt] & 0xFF) << 8 | (body[crcAt + 1] & 0xFF)) != crc16(body, crcAt)) {
					continue; // a frame whose CRC does not match gets no answer
				}
				byte[] answer = answer(Arrays.copyOfRange(body, 2, crcAt));
				if (answer == null) {
					return; // closes the connection
				}
				out.write(frameOf(answer));
				out.flush();
			} else if (frame != null) {
				frame.write(b);
			}
		}
	}

	/** The answer payload to one request payload; null closes the connection. */
	private byte[] answer(byte[] payload) throws IOException {
		String cmd = new String(payload, 0, 2, ASCII);
		byte[] arg = Arrays.copyOfRange(payload, 2, payload.length);
		switch (cmd) {
		case "01":
			return "0000".getBytes(ASCII);
		case "04":
			lightMode = arg[0];
			return OK;
		case "05":
			grade = new String(arg, 0, 2, ASCII);
			return OK;
		case "06":
			return ((char) lightMode + grade).getBytes(ASCII);
		case "08":
			clockOffset = parseClock(new String(arg, 0, 14, ASCII)) - System.currentTimeMillis();
			return OK;
		case "07":
			return clockFormat().format(new Date(System.currentTimeMillis() + clockOffset)).getBytes(ASCII);
		case "10":
			return upload(arg);
		case "09":
			return download(arg);
		case "14":
			return listing(new String(arg, ASCII));
		case "19":
			return new File(folder, new String(arg, ASCII)).delete() ? OK : REFUSED;
		case "98":
			String name = "playlist/" + new String(arg, ASCII);
			if (!new File(folder, name).isFile()) {
				return REFUSED;
			}
			onShow = name;
			return OK;
		case "97":
			return showing();
		case "00":
		case "11":
			return OK;
		case "24":
			screen = arg[0];
			return OK;
		case "48":
			ByteBuffer param = ByteBuffer.allocate(10);
			param.put((byte) 0).put(arg[1]);
			if (arg[1] == 1) {
				param.putInt(blockSize);
			} else if (arg[1] == 2) {
				param.putInt(width).putInt(height);
			} else {
				return REFUSED;
			}
			return Arrays.copyOf(param.array(), param.position());
		case "49":
			blockSize = ByteBuffer.wrap(arg, 2, 4).getInt();
			return OK;
		case "99":
			ByteArrayOutputStream version = new ByteArrayOutputStream();
			version.write("FCMS SIGN STAND-IN".getBytes(ASCII));
			version.write(new byte[] { 0, 1, 0, 0 });
			return version.toByteArray();
		default:
			return REFUSED;
		}
	}

	/**
	 * name, '+', 4-byte offset, data: written at that offset (offset 0 starts the file anew). File
	 * names are read in this machine's default charset, the one the SDK encodes them in.
	 */
	private byte[] upload(byte[] arg) throws IOException {
		int plus = 0;
		while (arg[plus] != '+') {
			plus++;
		}
		File file = new File(folder, new String(arg, 0, plus));
		file.getParentFile().mkdirs();
		int offset = ByteBuffer.wrap(arg, plus + 1, 4).getInt();
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			if (offset == 0) {
				raf.setLength(0);
			}
			raf.seek(offset);
			raf.write(arg, plus + 5, arg.length - plus - 5);
		}
		return OK;
	}

	/** name, 4-byte offset: up to the block size of the file's bytes from the offset. */
	private byte[] download(byte[] arg) throws IOException {
		String name = new String(arg, 0, arg.length - 4);
		int offset = ByteBuffer.wrap(arg, arg.length - 4, 4).getInt();
		byte[] content;
		if (name.equals("currentframe.bmp")) {
			content = blankFrame();
		} else {
			File file = new File(folder, name);
			if (!file.isFile()) {
				return null;
			}
			content = Files.readAllBytes(file.toPath());
		}
		int start = Math.min(offset, content.length);
		return Arrays.copyOfRange(content, start, Math.min(content.length, start + blockSize));
	}

	/** Writes the listing of a directory into dir.txt in the root, as "ls -l" lines. */
	private byte[] listing(String dir) throws IOException {
		StringBuilder text = new StringBuilder();
		File[] entries = new File(folder, dir).listFiles();
		if (entries != null) {
			for (File entry : entries) {
				text.append(entry.isDirectory() ? "drwxr-xr-x" : "-rw-r--r--").append(" 1 sign sign ")
						.append(entry.length()).append(' ').append(entry.getName()).append('\n');
			}
		}
		Files.write(new File(folder, "dir.txt").toPath(), text.toString().getBytes(ASCII));
		return OK;
	}

	/** index, stop time, mode, speed, then the text of the first item of the list on show. */
	private byte[] showing() throws IOException {
		String[] item = { "0", "0", "0", "" };
		File list = new File(folder, onShow);
		if (list.isFile()) {
			for (String line : new String(Files.readAllBytes(list.toPath()), GBK).split("\r\n")) {
				if (line.startsWith("item0=")) {
					item = line.substring(6).split(",", 4);
					break;
				}
			}
		}
		String head = String.format("%03d%05d%02d%05d", 0, Integer.parseInt(item[0]), Integer.parseInt(item[1]),
				Integer.parseInt(item[2]));
		ByteArrayOutputStream show = new ByteArrayOutputStream();
		show.write(head.getBytes(ASCII));
		show.write(item[3].getBytes(GBK));
		return show.toByteArray();
	}

	/** A blank 24-bit BMP of the sign's width by height. */
	private byte[] blankFrame() {
		int row = (width * 3 + 3) / 4 * 4;
		int size = 54 + row * height;
		ByteBuffer bmp = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
		bmp.put((byte) 'B').put((byte) 'M').putInt(size).putInt(0).putInt(54);
		bmp.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 24);
		bmp.putInt(0).putInt(row * height).putInt(2835).putInt(2835).putInt(0).putInt(0);
		return bmp.array();
	}

	private static SimpleDateFormat clockFormat() {
		return new SimpleDateFormat("yyyyMMddHHmmss");
	}

	private static long parseClock(String clock) throws IOException {
		try {
			return clockFormat().parse(clock).getTime();
		} catch (ParseException e) {
			throw new IOException(e);
		}
	}

	/** 0x02, '0' '0', payload, CRC-16 high byte first, 0x03, with 0x02, 0x03 and 0x1B escaped. */
	private static byte[] frameOf(byte[] payload) {
		byte[] body = new byte[payload.length + 4];
		body[0] = '0';
		body[1] = '0';
		System.arraycopy(payload, 0, body, 2, payload.length);
		int crc = crc16(body, payload.length + 2);
		body[payload.length + 2] = (byte) (crc >> 8);
		body[payload.length + 3] = (byte) crc;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x02);
		for (byte b : body) {
			if (b == 0x02 || b == 0x03) {
				out.write(0x1B);
				out.write(b == 0x02 ? 0xE7 : 0xE8);
			} else if (b == 0x1B) {
				out.write(0x1B);
				out.write(0x00);
			} else {
				out.write(b);
			}
		}
		out.write(0x03);
		return out.toByteArray();
	}

	private static byte[] unescape(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < data.length; i++) {
			if (data[i] == 0x1B && i + 1 < data.length) {
				i++;
				out.write(data[i] == (byte) 0xE7 ? 0x02 : data[i] == (byte) 0xE8 ? 0x03 : 0x1B);
			} else {
				out.write(data[i]);
			}
		}
		return out.toByteArray();
	}

	/** CRC-16, polynomial 0x1021, initial value 0, over data[0] to data[length - 1], bit by bit. */
	private static int crc16(byte[] data, int length) {
		int crc = 0;
		for (int i = 0; i < length; i++) {
			crc ^= (data[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return crc & 0xFFFF;
	}
}
