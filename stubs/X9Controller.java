/*
 * Stand-in for an X9 controller: not the device, only a plain TCP client on this machine's loopback
 * that connects to the SDK's X9 service, logs in, beats, answers the SDK's commands and sends the
 * reports a controller sends. Everything it sends is computed from its state and from what it was
 * sent; it drives no screen.
 *
 * Run: java stubs/X9Controller.java HOST PORT DEVICEID   (DEVICEID: 16 hex digits)
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

public class X9Controller implements Runnable {

	private static final Charset ASCII = Charset.forName("US-ASCII");
	private static final int[] FAULT_TYPES = { 1, 2, 3, 4, 5, 13 };

	private final String host;
	private final int port;
	private final byte[] id = new byte[8];
	private volatile boolean running = true;
	private volatile OutputStream out;
	private Socket socket;
	private int ownSeq = 0;

	// the controller's state
	private final String product = "X9";
	private final String software = "X9-STAND-IN-1.0";
	private final String hardware = "HW-1";
	private int screen = 1;
	private int brightness = 80;
	private final int width = 240;
	private final int height = 120;
	private final String[] timeZone = { "Etc/UTC", "+00:00", "UTC" };
	private int blockSize = 0;
	private int sourceType = 0;
	private int channel = 0;
	private int upload = 0;
	private String source = "sensors";
	private String playId = "";
	private String runningPlan = "";
	private String program = "";
	private final Map<String, String> environment = new LinkedHashMap<String, String>();
	private final Map<String, Plan> plans = new LinkedHashMap<String, Plan>();

	/** A plan body as PlanDown writes it, with its first item. */
	private static class Plan {
		byte[] body;
		String itemId = "";
		int ctrlType = -1;
		int ctrlValue;
	}

	public X9Controller(String host, int port, String deviceId) {
		this.host = host;
		this.port = port;
		for (int i = 0; i < 8; i++) {
			id[i] = (byte) Integer.parseInt(deviceId.substring(2 * i, 2 * i + 2), 16);
		}
	}

	public static void main(String[] args) {
		new X9Controller(args[0], Integer.parseInt(args[1]), args[2]).run();
	}

	public void close() throws IOException {
		running = false;
		if (socket != null) {
			socket.close();
		}
	}

	/** Connects, retrying until the service is up, logs in and serves; connects again when cut off. */
	public void run() {
		Thread beat = new Thread(new Runnable() {
			public void run() {
				while (running) {
					pause(3000);
					send(ownSeq(), 0, 0x02, new byte[0]);
				}
			}
		});
		beat.setDaemon(true);
		beat.start();
		while (running) {
			try (Socket s = new Socket()) {
				s.connect(new InetSocketAddress(host, port), 2000);
				socket = s;
				out = s.getOutputStream();
				send(ownSeq(), 0, 0x01, concat(lp(product), lp(software), lp(hardware)));
				serve(new BufferedInputStream(s.getInputStream()));
			} catch (IOException e) {
				// the service is not up yet or has cut the connection: try again
			}
			out = null;
			pause(500);
		}
	}

	private void serve(InputStream in) throws IOException {
		ByteArrayOutputStream frame = null;
		int b;
		while ((b = in.read()) != -1) {
			if (b == 0x02) {
				frame = new ByteArrayOutputStream();
			} else if (b == 0x03 && frame != null) {
				byte[] body = unescape(frame.toByteArray());
				frame = null;
				int sumAt = body.length - 1;
				if (sumAt >= 12 && (sum(body, sumAt) == (body[sumAt] & 0xFF))) {
					handle((body[8] & 0xFF) << 8 | (body[9] & 0xFF), body[11] & 0xFF, Arrays.copyOfRange(body, 12, sumAt));
				}
			} else if (frame != null) {
				frame.write(b);
			}
		}
	}

	private synchronized void handle(int seq, int cmd, byte[] d) {
		switch (cmd) {
		case 0x81: // login answered: the service's play ids, then the reports
			playId = d.length > 2 ? new String(d, 3, d[2] & 0xFF, ASCII) : "";
			ByteArrayOutputStream faults = new ByteArrayOutputStream();
			faults.write(FAULT_TYPES.length);
			for (int type : FAULT_TYPES) {
				faults.write(type);
				write(faults, new byte[] { 0, 1, 0 });
			}
			send(ownSeq(), 0, 0x0a, faults.toByteArray());
			send(ownSeq(), 0, 0x1c, lp(source));
			send(ownSeq(), 0, 0x1e, playStatus());
			send(ownSeq(), 0, 0x1f, environmentVars());
			break;
		case 0x9c: // environment data, the answer to its request, in the default charset as the SDK sends it
			for (int p = 2, n = 0; n < (d[1] & 0xFF); n++) {
				String name = new String(d, p + 1, d[p] & 0xFF);
				p += 1 + (d[p] & 0xFF) + 1;
				environment.put(name, new String(d, p + 1, d[p] & 0xFF));
				p += 1 + (d[p] & 0xFF);
			}
			send(ownSeq(), 0, 0x1f, environmentVars());
			break;
		case 0x0e:
		case 0x0d:
			if (cmd == 0x0e) {
				screen = d[0];
			} else {
				brightness = d[0];
			}
			answer(seq, cmd, 0, new byte[0]);
			send(ownSeq(), 0, 0x09, concat(new byte[] { 2 }, statusItem(0x03), statusItem(0x05)));
			break;
		case 0x08:
			ByteArrayOutputStream items = new ByteArrayOutputStream();
			items.write(d[0]);
			for (int i = 1; i <= (d[0] & 0xFF); i++) {
				write(items, statusItem(d[i] & 0xFF));
			}
			answer(seq, cmd, 0, items.toByteArray());
			break;
		case 0x15:
			answer(seq, cmd, 0, playStatus());
			break;
		case 0x26:
			answer(seq, cmd, 0, environmentVars());
			break;
		case 0x10: // 1, play id, plan id
			int planAt = 2 + (d[1] & 0xFF);
			runningPlan = new String(d, planAt + 1, d[planAt] & 0xFF, ASCII);
			answer(seq, cmd, 0, new byte[0]);
			break;
		case 0x14: // 1, play id, program id, play type, start time, old play action, play time
			String insertPlayId = new String(d, 2, d[1] & 0xFF, ASCII);
			int p = 2 + (d[1] & 0xFF);
			program = new String(d, p + 1, d[p] & 0xFF, ASCII);
			p += 1 + (d[p] & 0xFF);
			Calendar start = d[p] == 1 ? fromX9Time(d, p + 1) : utcNow();
			int playTime = ByteBuffer.wrap(d, p + 11, 4).getInt();
			answer(seq, cmd, 0, new byte[0]);
			byte[] startTime = x9Time(start);
			start.add(Calendar.SECOND, playTime);
			send(ownSeq(), 0, 0x1d, concat(lp(insertPlayId), lp(program), startTime, x9Time(start)));
			break;
		case 0x18: // item id, 2-byte length, value
			if (d[0] == 1) {
				blockSize = (d[3] & 0xFF) << 8 | (d[4] & 0xFF);
			} else if (d[0] == 8) {
				sourceType = d[3];
				channel = d[4];
				upload = d[5];
				source = new String(d, 7, d[6] & 0xFF, ASCII);
			}
			answer(seq, cmd, 0, new byte[0]);
			break;
		case 0x29: // task id, file, upgrade type: reported done at once, or waiting for its time
			String taskId = new String(d, 1, d[0] & 0xFF, ASCII);
			int typeAt = 1 + (d[0] & 0xFF);
			typeAt += 1 + (d[typeAt] & 0xFF);
			answer(seq, cmd, 0, new byte[0]);
			send(ownSeq(), 0, 0x2a, concat(lp(taskId), new byte[] { (byte) (d[typeAt] == 0 ? 100 : 0), 0, 0, 0, 0 }));
			break;
		case 0x0b:
			Plan plan = readPlan(d);
			plans.put(new String(d, 5, d[4] & 0xFF, ASCII), plan);
			answer(seq, cmd, 0, new byte[0]);
			break;
		case 0x0c:
			planControl(seq, d);
			break;
		case 0x06:
		case 0x13:
		case 0x1b:
		case 0x23:
			answer(seq, cmd, 0, new byte[0]);
			break;
		default:
			if ((cmd & 0x80) == 0) {
				answer(seq, cmd, 1, new byte[0]); // a command it does not know is refused
			}
			break; // otherwise the service's answer to one of its reports
		}
	}

	/** flag, plan id: 0 delete, 1 start, 2 stop, 3 stop all (then no id). */
	private void planControl(int seq, byte[] d) {
		int flag = d[0];
		String planId = new String(d, 2, d[1] & 0xFF, ASCII);
		Plan plan = plans.get(planId);
		if (flag == 1 && plan == null) {
			answer(seq, 0x0c, 1, new byte[0]);
			return;
		}
		if (flag == 0) {
			plans.remove(planId);
		}
		if (flag == 3 || (flag != 1 && planId.equals(runningPlan))) {
			runningPlan = "";
		}
		answer(seq, 0x0c, 0, new byte[0]);
		if (flag == 1) {
			runningPlan = planId;
			if (plan.ctrlType == 0) {
				screen = plan.ctrlValue;
			} else if (plan.ctrlType == 1) {
				brightness = plan.ctrlValue;
			}
			byte[] now = x9Time(utcNow());
			send(ownSeq(), 0, 0x2c, concat(lp(planId), lp(plan.itemId), now, now,
					new byte[] { (byte) plan.ctrlType, 0, 0, 0, (byte) plan.ctrlValue, 0, 0 }, lp("")));
		}
	}

	/** The plan body as PlanDown.planInforV1xBytes writes it. */
	private static Plan readPlan(byte[] d) {
		Plan plan = new Plan();
		plan.body = d;
		int p = 4;
		p += 1 + (d[p] & 0xFF); // plan id
		p += 1 + (d[p] & 0xFF); // token
		p += 1 + 18 + 6 + 3; // description, start and end time, valid flags, strategies
		int items = (d[p] & 0xFF) << 8 | (d[p + 1] & 0xFF);
		p += 2;
		if (items > 0) {
			plan.itemId = new String(d, p + 1, d[p] & 0xFF, ASCII);
			p += 1 + (d[p] & 0xFF) + 2 + 4 + 1 + 3 + 1;
			plan.ctrlType = d[p];
			plan.ctrlValue = d[p + 1] & 0xFF;
		}
		return plan;
	}

	/** id, supported flag, 2-byte length, value. */
	private byte[] statusItem(int item) {
		byte[] value;
		switch (item) {
		case 0x02:
			value = concat(lp(product), lp(software), lp(hardware));
			break;
		case 0x03:
			value = new byte[] { (byte) screen };
			break;
		case 0x04:
			value = new byte[] { 0, 0 }; // time set by the service, no parameter
			break;
		case 0x05:
			value = new byte[] { (byte) brightness };
			break;
		case 0x08:
			value = concat(lp(timeZone[0]), lp(timeZone[1]), lp(timeZone[2]));
			break;
		case 0x0b:
			value = new byte[] { (byte) (width >> 8), (byte) width, (byte) (height >> 8), (byte) height };
			break;
		case 0x0d:
			value = concat(new byte[] { (byte) sourceType, (byte) channel, (byte) upload }, lp(source));
			break;
		default:
			return new byte[] { (byte) item, 0, 0, 0 };
		}
		return concat(new byte[] { (byte) item, 1, (byte) (value.length >> 8), (byte) value.length }, value);
	}

	/** play ids, plan on show, program, then each plan it holds with its total and loaded size. */
	private byte[] playStatus() {
		ByteArrayOutputStream status = new ByteArrayOutputStream();
		write(status, concat(lp(playId), lp(runningPlan), lp(program)));
		status.write(plans.size());
		for (Map.Entry<String, Plan> plan : plans.entrySet()) {
			long size = plan.getValue().body.length;
			write(status, concat(lp(plan.getKey()), ByteBuffer.allocate(16).putLong(size).putLong(size).array()));
		}
		return status.toByteArray();
	}

	/** count, then name, type and value of each environment value it holds. */
	private byte[] environmentVars() {
		ByteArrayOutputStream vars = new ByteArrayOutputStream();
		vars.write(environment.size());
		for (Map.Entry<String, String> var : environment.entrySet()) {
			write(vars, concat(lp(var.getKey()), new byte[] { 2 }, lp(var.getValue())));
		}
		return vars.toByteArray();
	}

	private void answer(int seq, int cmd, int result, byte[] data) {
		send(seq, 0, cmd | 0x80, concat(new byte[] { (byte) result }, data));
	}

	private synchronized int ownSeq() {
		ownSeq = (ownSeq + 1) & 0xFFFF;
		return ownSeq;
	}

	/** 0x02, id, sequence number, flag, command, data, checksum, 0x03, escaped. */
	private void send(int seq, int flag, int cmd, byte[] data) {
		byte[] body = concat(id, new byte[] { (byte) (seq >> 8), (byte) seq, (byte) flag, (byte) cmd }, data, new byte[1]);
		body[body.length - 1] = (byte) sum(body, body.length - 1);
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(0x02);
		for (byte b : body) {
			if (b == 0x02 || b == 0x03) {
				frame.write(0x1B);
				frame.write(b == 0x02 ? 0xE7 : 0xE8);
			} else if (b == 0x1B) {
				frame.write(0x1B);
				frame.write(0x00);
			} else {
				frame.write(b);
			}
		}
		frame.write(0x03);
		OutputStream target = out;
		if (target != null) {
			try {
				synchronized (this) {
					target.write(frame.toByteArray());
					target.flush();
				}
			} catch (IOException e) {
				// cut off: the connect loop takes over
			}
		}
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

	private static int sum(byte[] data, int end) {
		int sum = 0;
		for (int i = 0; i < end; i++) {
			sum += data[i] & 0xFF;
		}
		return sum & 0xFF;
	}

	private static Calendar utcNow() {
		return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	}

	/** year (2 bytes), month, day, hour, minute, second, milliseconds (2 bytes). */
	private static byte[] x9Time(Calendar c) {
		int year = c.get(Calendar.YEAR);
		int ms = c.get(Calendar.MILLISECOND);
		return new byte[] { (byte) (year >> 8), (byte) year, (byte) (c.get(Calendar.MONTH) + 1),
				(byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE),
				(byte) c.get(Calendar.SECOND), (byte) (ms >> 8), (byte) ms };
	}

	private static Calendar fromX9Time(byte[] d, int p) {
		Calendar c = utcNow();
		c.clear();
		c.set((d[p] & 0xFF) << 8 | (d[p + 1] & 0xFF), d[p + 2] - 1, d[p + 3], d[p + 4], d[p + 5], d[p + 6]);
		return c;
	}

	private static byte[] lp(String text) {
		byte[] bytes = text.getBytes();
		return concat(new byte[] { (byte) bytes.length }, bytes);
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			write(all, part);
		}
		return all.toByteArray();
	}

	private static void write(ByteArrayOutputStream to, byte[] bytes) {
		to.write(bytes, 0, bytes.length);
	}

	private static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
