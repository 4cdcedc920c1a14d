package stubs.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the app's four remote parties, on 127.0.0.1: the SyncML sync server (/sync),
 * the AM account server (/am), the WSG gateway (/wsg) and the device-config download (/config).
 * Not the real servers: each answer is computed from the request and this server's own state.
 * Run alone with: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.server.StandInServer
 */
public final class StandInServer {

	/** The port that src/main/assets/system.properties points the app at. */
	public static final int DEFAULT_PORT = 18080;

	private final HttpServer http;
	private final Accounts accounts = new Accounts();
	private final AmServer am = new AmServer(accounts);
	private final ConfigServer config = new ConfigServer();
	private final SyncMLServer sync = new SyncMLServer(accounts);
	private final WsgServer wsg = new WsgServer(accounts);

	private StandInServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/sync", sync);
		http.createContext("/am", am);
		http.createContext("/wsg", wsg);
		http.createContext("/config", config);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
	}

	/** Starts a server on the port (0 for any free one). */
	public static StandInServer start(int port) throws IOException {
		return new StandInServer(port);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + port() + path;
	}

	public Accounts accounts() {
		return accounts;
	}

	/** The SyncML part, whose items and anchors the tests can read and change. */
	public SyncMLServer sync() {
		return sync;
	}

	/** The AM part, whose update-check versions the tests can change. */
	public AmServer am() {
		return am;
	}

	/** The WSG part, whose replies can be indented. */
	public WsgServer wsg() {
		return wsg;
	}

	/** The config part, which can be given another mapping file. */
	public ConfigServer config() {
		return config;
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("stand-in server on " + server.url("/") + " (sync, am, wsg, config)");
	}
}
