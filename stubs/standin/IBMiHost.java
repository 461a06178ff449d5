/*
 * Stand-in for an IBM i host (test support, not a real IBM i). It listens on 127.0.0.1 and speaks
 * just enough of the IBM i host-server protocols (port mapper, sign-on, remote command, data queue
 * and record level access) for the unchanged JTOpen client to work against it, for one user
 * profile. The same servers also listen with TLS on the secure ports, with a key pair made at start.
 *
 * Start: java standin.IBMiHost USER PASSWORD (ports 449 and 446 need root).
 */
package standin;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class IBMiHost {

	public static final Charset EBCDIC = Charset.forName("IBM037");
	/** Sign-on and start-server return codes that JTOpen maps to security errors. */
	public static final int USERID_UNKNOWN = 0x00020001;
	public static final int PASSWORD_INCORRECT = 0x0003000B;
	public static final String STORE_PASSWORD = "changeit";

	interface Service {
		void serve(IBMiHost host, Socket socket) throws IOException;
	}

	private static IBMiHost running;

	public final HostState state = new HostState();
	private final String user;
	private final byte[] token;
	private final AtomicInteger jobNumber = new AtomicInteger(100000);
	private final Map<String, Integer> ports = new LinkedHashMap<>();
	private final SecureRandom random = new SecureRandom();
	/** The stand-in's own certificate, for a client to trust (javax.net.ssl.trustStore). */
	public File trustStore;
	private SSLContext tlsContext;

	private IBMiHost(String user, String password) throws Exception {
		this.user = user.toUpperCase();
		this.token = sha1(utf16(pad(this.user, 10)), utf16(password.replaceAll("[ \u0000\u3000]+$", "")));
	}

	/** Starts the stand-in once per JVM; later calls return the running one. */
	public static synchronized IBMiHost start(String user, String password) throws Exception {
		if (running == null) {
			IBMiHost host = new IBMiHost(user, password);
			host.makeKeys();
			host.listen("as-signon", 8476, (h, s) -> new SignonConnection(h, s).serve(), false);
			host.listen("as-rmtcmd", 8475, (h, s) -> new CommandConnection(h, s).serve(), false);
			host.listen("as-dtaq", 8472, (h, s) -> new DataQueueConnection(h, s).serve(), false);
			host.listen("as-ddm", 446, (h, s) -> new DdmConnection(h, s).serve(), false);
			host.listen("as-signon-s", 9476, (h, s) -> new SignonConnection(h, s).serve(), true);
			host.listen("as-rmtcmd-s", 9475, (h, s) -> new CommandConnection(h, s).serve(), true);
			host.listen("as-dtaq-s", 9472, (h, s) -> new DataQueueConnection(h, s).serve(), true);
			host.listen("as-ddm-s", 448, (h, s) -> new DdmConnection(h, s).serve(), true);
			host.listen("port mapper", 449, (h, socket) -> h.mapPort(socket), false);
			running = host;
		}
		return running;
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: standin.IBMiHost USER PASSWORD");
			System.exit(2);
		}
		IBMiHost host = start(args[0], args[1]);
		System.out.println("Stand-in IBM i host serving user " + host.user + " on 127.0.0.1 " + host.ports
				+ "; TLS clients trust " + host.trustStore + " (password " + STORE_PASSWORD + ")");
		Thread.currentThread().join();
	}

	private void listen(String name, int port, Service service, boolean secure) throws IOException {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		ServerSocket server = secure ? tlsContext.getServerSocketFactory().createServerSocket(port, 50, loopback)
				: new ServerSocket(port, 50, loopback);
		ports.put(name, port);
		Thread acceptor = new Thread(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					Thread worker = new Thread(() -> {
						try (Socket s = socket) {
							service.serve(this, s);
						} catch (IOException e) {
							// the client went away
						}
					}, name);
					worker.setDaemon(true);
					worker.start();
				} catch (IOException e) {
					return;
				}
			}
		}, name + " listener");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** Port mapper: a service name in ASCII, answered with '+' and the port, or '-' and zeros. */
	private void mapPort(Socket socket) throws IOException {
		InputStream in = socket.getInputStream();
		byte[] buffer = new byte[64];
		int length = in.read(buffer);
		socket.setSoTimeout(100);
		try {
			int more;
			while (length > 0 && length < buffer.length && (more = in.read(buffer, length, buffer.length - length)) > 0) {
				length += more;
			}
		} catch (java.net.SocketTimeoutException e) {
			// the whole name has come
		}
		Integer port = length > 0 ? ports.get(new String(buffer, 0, length, StandardCharsets.US_ASCII)) : null;
		socket.getOutputStream().write(new Out().u8(port == null ? '-' : '+').u32(port == null ? 0 : port).toByteArray());
	}

	private void makeKeys() throws Exception {
		File dir = java.nio.file.Files.createTempDirectory("ibmi-standin").toFile();
		File keys = new File(dir, "keys.p12");
		File cert = new File(dir, "host.cer");
		trustStore = new File(dir, "trust.p12");
		keytool("-genkeypair", "-alias", "host", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
				"-dname", "CN=127.0.0.1", "-keystore", keys.getPath());
		keytool("-exportcert", "-alias", "host", "-file", cert.getPath(), "-keystore", keys.getPath());
		keytool("-importcert", "-noprompt", "-alias", "host", "-file", cert.getPath(), "-keystore", trustStore.getPath());
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new java.io.FileInputStream(keys)) {
			keyStore.load(in, STORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, STORE_PASSWORD.toCharArray());
		tlsContext = SSLContext.getInstance("TLS");
		tlsContext.init(keyManagers.getKeyManagers(), null, null);
	}

	private static void keytool(String... args) throws Exception {
		String[] command = new String[args.length + 5];
		command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
		System.arraycopy(args, 0, command, 1, args.length);
		System.arraycopy(new String[] {"-storetype", "PKCS12", "-storepass", STORE_PASSWORD}, 0, command, args.length + 1, 4);
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		byte[] output = process.getInputStream().readAllBytes();
		if (process.waitFor() != 0) {
			throw new IOException("keytool failed: " + new String(output, StandardCharsets.UTF_8));
		}
	}

	/** A client that trusts the stand-in's certificate, for TLS connections made in this JVM. */
	public SSLContext clientContext() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new java.io.FileInputStream(trustStore)) {
			keyStore.load(in, STORE_PASSWORD.toCharArray());
		}
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(keyStore);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trust.getTrustManagers(), null);
		return context;
	}

	/**
	 * Checks a SHA-1 password substitute (password level 2) for a 10-byte EBCDIC user ID; returns
	 * 0, USERID_UNKNOWN or PASSWORD_INCORRECT.
	 */
	public int checkPassword(byte[] userEbcdic, byte[] substitute, byte[] clientSeed, byte[] serverSeed) {
		String name = new String(userEbcdic, EBCDIC);
		if (!name.trim().equals(user)) {
			return USERID_UNKNOWN;
		}
		byte[] expected = sha1(token, serverSeed, clientSeed, utf16(name), new byte[] {0, 0, 0, 0, 0, 0, 0, 1});
		return MessageDigest.isEqual(expected, substitute) ? 0 : PASSWORD_INCORRECT;
	}

	public byte[] seed() {
		byte[] seed = new byte[8];
		random.nextBytes(seed);
		seed[0] &= 0x7F;
		return seed;
	}

	/** A new job name in the form number/user/name. */
	public String newJob(String jobName) {
		return jobNumber.incrementAndGet() + "/QUSER/" + jobName;
	}

	static byte[] sha1(byte[]... parts) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			for (byte[] part : parts) {
				digest.update(part);
			}
			return digest.digest();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] utf16(String text) {
		return text.getBytes(StandardCharsets.UTF_16BE);
	}

	static String pad(String text, int length) {
		return String.format("%-" + length + "s", text);
	}

	static byte[] ebcdic(String text, int length) {
		return pad(text, length).substring(0, length).getBytes(EBCDIC);
	}

	static String text(byte[] data, int offset, int length) {
		return new String(data, offset, length, EBCDIC);
	}

	static int u16(byte[] data, int offset) {
		return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
	}

	static int u32(byte[] data, int offset) {
		return (u16(data, offset) << 16) | u16(data, offset + 2);
	}

	static byte[] readFully(InputStream in, byte[] into, int offset) throws IOException {
		new DataInputStream(in).readFully(into, offset, into.length - offset);
		return into;
	}

	static byte[] slice(byte[] data, int offset, int length) {
		return Arrays.copyOfRange(data, offset, offset + length);
	}
}
