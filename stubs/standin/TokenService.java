/*
 * Stand-in for the BMC's token service (port 5556): logs users in over SSL and issues the tokens
 * and challenge data that the other ports then accept. Not a BMC.
 */
package standin;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/** The token service, and the SSL server side that the RC4 key service shares. */
final class TokenService {
	private static SSLContext context;

	/**
	 * Makes the SSL server side (TLS) with the key pair in the key store that the keystore setting
	 * names; keytool makes the store there, for 127.0.0.1 and localhost, if it is missing. A client
	 * trusts the stand-in by naming the same store as its javax.net.ssl.trustStore.
	 */
	static synchronized void keys(StandInBmc bmc) throws Exception {
		if (context != null)
			return;
		File store = new File(bmc.get("keystore"));
		if (!store.exists()) {
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
					"-genkeypair", "-alias", "bmc", "-keyalg", "RSA", "-keysize", "2048",
					"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "standin",
					"-dname", "CN=stand-in BMC", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-validity", "30")
					.inheritIO().start();
			if (keytool.waitFor() != 0)
				throw new IllegalStateException("keytool failed");
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store)) {
			keys.load(in, "standin".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "standin".toCharArray());
		context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
	}

	/** Turns an accepted connection into the server side of an SSL connection. */
	static SSLSocket ssl(Socket socket) throws Exception {
		SSLSocket ssl = (SSLSocket) context.getSocketFactory().createSocket(socket, null, socket.getPort(), true);
		ssl.setUseClientMode(false);
		return ssl;
	}

	static void serve(Socket socket, StandInBmc bmc) throws Exception {
		SSLSocket ssl = ssl(socket);
		DataInputStream in = new DataInputStream(ssl.getInputStream());
		OutputStream out = ssl.getOutputStream();
		byte[] user = new byte[16];
		byte[] password = new byte[32];
		in.readFully(user);
		in.readFully(password);
		boolean ok = Logins.cString(user).equals(bmc.get("user"))
				&& Arrays.equals(password, Arrays.copyOf(bmc.get("password").getBytes(StandardCharsets.UTF_8), 32));
		bmc.print("token service (" + ssl.getSession().getProtocol() + "): login "
				+ (ok ? "accepted" : "refused") + " for user '" + Logins.cString(user) + "'");
		out.write(ok ? 1 : 2);
		if (!ok)
			return;
		for (int command; (command = in.read()) >= 0;) {
			if (command == 1) {
				byte[] token = Logins.random(20);
				bmc.tokens.add(Logins.hex(token));
				bmc.print("token service: issued token " + Logins.hex(token));
				out.write(token);
			} else if (command == 2) {
				byte[] handle = new byte[4];
				in.readFully(handle);
				byte[] challenge = Logins.random(32);
				bmc.challenges.put(Logins.hex(handle), challenge);
				bmc.print("token service: challenge data for handle " + Logins.hex(handle));
				out.write(challenge);
			} else
				bmc.print("token service: unknown command " + command);
		}
	}
}
