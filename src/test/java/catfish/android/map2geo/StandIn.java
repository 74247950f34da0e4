package catfish.android.map2geo;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts the web stand-in (stubs/WebStandIn.java, see README) for the tests and the start command
 * when nothing listens on 127.0.0.1:443 yet, and stops it when this JVM ends. Its log goes to
 * target/web-stand-in.log.
 */
public class StandIn {

	public static void start() {
		if (listening())
			return;
		try {
			Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/WebStandIn.java")
					.redirectErrorStream(true).redirectOutput(new File("target/web-stand-in.log")).start();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			long end = System.currentTimeMillis() + 30000;
			while (!listening()) {
				if (!server.isAlive() || System.currentTimeMillis() > end)
					throw new IllegalStateException("The web stand-in did not start, see target/web-stand-in.log");
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean listening() {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("127.0.0.1", 443), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
