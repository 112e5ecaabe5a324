/*
 * Stand-in for the BMC: not yet written.
 */
package standin;

import java.net.Socket;

final class IvtpVideo {
	static void serve(Socket socket, StandInBmc bmc) throws Exception {
		bmc.print("port " + socket.getLocalPort() + ": not served yet");
	}
}
