package brinetro;

import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.TreeSet;

/**
 * Identifies this machine: an MD5 digest, as 32 upper-case hex digits, of the operating system's machine id
 * (where it has one), the hardware addresses of its network interfaces, the OS name and architecture.
 */
public class HardwareId {

	private static String cached;

	public static synchronized String getHardwareId() {
		if (cached != null)
			return cached;
		StringBuilder sb = new StringBuilder();
		for (String p : new String[] {"/etc/machine-id", "/var/lib/dbus/machine-id"}) {
			try {
				sb.append(Files.readString(Path.of(p)).trim());
				break;
			} catch (Exception e) {
				// no machine id here
			}
		}
		TreeSet<String> macs = new TreeSet<>();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] mac = ni.getHardwareAddress();
				if (mac != null && !ni.isLoopback())
					macs.add(hex(mac));
			}
		} catch (Exception e) {
			// no interfaces readable
		}
		sb.append(macs).append(System.getProperty("os.name")).append(System.getProperty("os.arch"));
		try {
			cached = hex(MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			cached = "";
		}
		return cached;
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02X", x));
		return sb.toString();
	}
}
