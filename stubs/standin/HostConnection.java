/*
 * Stand-in for an IBM i host (test support, not a real IBM i): one client socket of a host server
 * that uses the 20-byte header (server ID 0xE0xx). It runs the random seed exchange and the
 * start-server request, then hands each request to the server's handler and answers pings.
 */
package standin;

import static standin.IBMiHost.u16;
import static standin.IBMiHost.u32;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public abstract class HostConnection {

	protected final IBMiHost host;
	protected final Socket socket;
	private final InputStream in;
	private final OutputStream out;
	protected final String job;
	protected volatile boolean closed;

	protected HostConnection(IBMiHost host, Socket socket, String jobName) throws IOException {
		this.host = host;
		this.socket = socket;
		this.in = socket.getInputStream();
		this.out = socket.getOutputStream();
		this.job = host.newJob(jobName);
	}

	public void serve() throws IOException {
		try {
			if (start()) {
				for (byte[] request; (request = read()) != null; ) {
					if (u16(request, 18) == 0x7FFE) {
						send(reply(request, 0xFFFE, 4, new byte[4]));
					} else if (!handle(request, u16(request, 18))) {
						break;
					}
				}
			}
		} finally {
			closed = true;
			synchronized (host.state) {
				host.state.notifyAll();
			}
		}
	}

	/** Handles one request; false ends the connection. */
	protected abstract boolean handle(byte[] request, int requestId) throws IOException;

	/** Random seed exchange (0x7001) and start server (0x7002) with the password substitute. */
	protected boolean start() throws IOException {
		byte[] seeds = read();
		if (seeds == null || u16(seeds, 18) != 0x7001) {
			return false;
		}
		byte[] serverSeed = host.seed();
		send(new Out().u32(32).u8(0).u8(2).u16(u16(seeds, 6)).u32(0).u32(0).u16(4).u16(0xF001).u32(0).bytes(serverSeed).toByteArray());
		byte[] request = read();
		if (request == null || u16(request, 18) != 0x7002) {
			return false;
		}
		byte[] user = find(request, 22, 0x1104);
		byte[] substitute = find(request, 22, 0x1105);
		int rc = user == null || substitute == null ? IBMiHost.PASSWORD_INCORRECT
				: host.checkPassword(user, substitute, IBMiHost.slice(seeds, 20, 8), serverSeed);
		Out body = new Out().u32(rc);
		if (rc == 0) {
			body.u32(10 + job.length()).u16(0x111F).u32(37).bytes(job.getBytes(IBMiHost.EBCDIC));
		}
		send(reply(request, 0xF002, 4, body.toByteArray()));
		return rc == 0;
	}

	/** The next request, whole; null at the end of the stream. */
	protected byte[] read() throws IOException {
		byte[] header = new byte[20];
		int first = in.read(header, 0, 1);
		if (first < 1) {
			return null;
		}
		IBMiHost.readFully(in, header, 1);
		byte[] request = new byte[u32(header, 0)];
		System.arraycopy(header, 0, request, 0, 20);
		return IBMiHost.readFully(in, request, 20);
	}

	protected synchronized void send(byte[] reply) throws IOException {
		out.write(reply);
		out.flush();
	}

	/** A reply with the request's server ID and correlation. */
	protected static byte[] reply(byte[] request, int replyId, int templateLength, byte[] body) {
		return new Out().u32(20 + body.length).u16(0).u16(u16(request, 6)).u32(0).u32(u32(request, 12))
				.u16(templateLength).u16(replyId).bytes(body).toByteArray();
	}

	/** The data of the first LL/CP item with this code point, scanning from offset. */
	protected static byte[] find(byte[] data, int offset, int codePoint) {
		for (; offset + 6 <= data.length && u32(data, offset) >= 6; offset += u32(data, offset)) {
			if (u16(data, offset + 4) == codePoint) {
				return IBMiHost.slice(data, offset + 6, u32(data, offset) - 6);
			}
		}
		return null;
	}
}
