/*
 * Stand-in for an IBM i host (test support, not a real IBM i): the sign-on server. It announces
 * V7R5M0, password level 2 and CCSID 37, and checks the SHA-1 password substitute.
 */
package standin;

import static standin.IBMiHost.u16;

import java.io.IOException;
import java.net.Socket;
import java.time.LocalDateTime;

public class SignonConnection extends HostConnection {

	private byte[] clientSeed;
	private byte[] serverSeed;

	public SignonConnection(IBMiHost host, Socket socket) throws IOException {
		super(host, socket, "QZSOSIGN");
	}

	/** Exchange attributes (0x7003): version, level, seeds, password level and job. */
	@Override
	protected boolean start() throws IOException {
		byte[] request = read();
		if (request == null || u16(request, 18) != 0x7003) {
			return false;
		}
		clientSeed = find(request, 20, 0x1103);
		serverSeed = host.seed();
		byte[] jobName = job.getBytes(IBMiHost.EBCDIC);
		send(reply(request, 0xF003, 0, new Out().u32(0).u32(10).u16(0x1101).u32(0x00070500)
				.u32(8).u16(0x1102).u16(10).item(0x1103, serverSeed).item(0x1119, new byte[] {2})
				.u32(10 + jobName.length).u16(0x111F).u32(37).bytes(jobName).toByteArray()));
		return true;
	}

	@Override
	protected boolean handle(byte[] request, int requestId) throws IOException {
		if (requestId != 0x7004) {
			return false;
		}
		byte[] user = find(request, 21, 0x1104);
		byte[] substitute = find(request, 21, 0x1105);
		int rc = user == null || substitute == null || clientSeed == null ? IBMiHost.PASSWORD_INCORRECT
				: host.checkPassword(user, substitute, clientSeed, serverSeed);
		LocalDateTime now = LocalDateTime.now();
		byte[] date = new Out().u16(now.getYear()).u8(now.getMonthValue()).u8(now.getDayOfMonth())
				.u8(now.getHour()).u8(now.getMinute()).u8(now.getSecond()).u8(0).toByteArray();
		send(reply(request, 0xF004, 0, new Out().u32(rc).item(0x1106, date).item(0x1107, date)
				.item(0x1114, new Out().u32(37).toByteArray()).toByteArray()));
		return true;
	}
}
