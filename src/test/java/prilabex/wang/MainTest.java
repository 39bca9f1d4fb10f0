/*
 * Runs Main end to end against an FcmsSign server on loopback port 2929, with the sign's storage
 * in a temporary folder. After Main returns, the test checks that the file the sign stored as
 * playlist/001 is byte-identical to the list Main was told to write. It then asks the sign, over a
 * fresh connection, what it is showing.
 */
package prilabex.wang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import prilabex.wang.sansi.fcms.devinfor.DeviceVar;
import prilabex.wang.sansi.fcms.protocol.FcmsDeviceControl;
import stubs.FcmsSign;

/** The demo program against the stand-in sign on the port 2929 that Main names. */
public class MainTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	@SuppressWarnings("unchecked")
	public void mainWritesUploadsAndActivatesThePlayList() throws Exception {
		File signDir = tmp.newFolder("sign");
		File list = new File(tmp.newFolder("demo"), "001");
		// Port 2929 is fixed because Main receives only the address and the list path, not a port.
		// The daemon thread cannot keep the test JVM alive.
		FcmsSign sign = new FcmsSign(2929, signDir);
		Thread thread = new Thread(sign);
		thread.setDaemon(true);
		thread.start();
		try {
			// DeviceVar is a static registry, so devices left by other tests are cleared before
			// Main registers its own.
			DeviceVar.deviceInforClear();
			Main.main(new String[] { "127.0.0.1", list.getPath() });

			assertArrayEquals(Files.readAllBytes(list.toPath()), Files.readAllBytes(new File(signDir, "playlist/001").toPath()));
			FcmsDeviceControl control = new FcmsDeviceControl("127.0.0.1", 2929);
			// The test expects Main to have registered the sign under the ID "1".
			Map<String, String> show = (Map<String, String>) control.fcmsShowInforQuery(DeviceVar.deviceInforMap.get("1")).getData();
			// The connection is closed before the assertion, so a failing text check still leaves
			// no socket open.
			control.closeSocketConenct();
			assertTrue(show.get("showContent"), show.get("showContent").endsWith("高速出行 请用晋E行"));
		} finally {
			sign.close();
		}
	}
}
