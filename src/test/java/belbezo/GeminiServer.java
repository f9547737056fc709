package belbezo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * This is a small Gemini server for the tests. It serves TLS on localhost:1965, one connection at a time,
 * with the certificate of a key store. A request line that ends with CRLF is answered with "20 text/gemini"
 * and a body that names the request line, any other one with "59 Bad request".
 */
public class GeminiServer implements AutoCloseable
{
	/**
	 * This is the password of the key stores that the tests make.
	 */
	public static final String PASSWORD = "changeit";
	
	/**
	 * This is the server socket that listens on localhost:1965.
	 */
	protected final SSLServerSocket server;
	
	/**
	 * This is the protocol version that the last connection used.
	 */
	public volatile String protocol;
	
	/**
	 * This constructor starts the server in a thread of its own.
	 * @param keyStore The PKCS12 key store that holds the key and the certificate of the server.
	 */
	public GeminiServer(Path keyStore) throws Exception
	{
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(Load(keyStore), PASSWORD.toCharArray());
		SSLContext sc = SSLContext.getInstance("TLS");
		// Only key managers are given, so null selects the default trust managers and source of
		// randomness.
		sc.init(kmf.getKeyManagers(), null, null);
		// The port is fixed, so only one server can exist at a time. The socket listens on
		// loopback only, with a backlog of one.
		server = (SSLServerSocket) sc.getServerSocketFactory().createServerSocket(1965, 1, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this::Serve);
		// As a daemon, a server that is never closed does not keep the test JVM alive.
		thread.setDaemon(true);
		thread.start();
	}
	
	/**
	 * This method loads a key store that the tests made.
	 * @param keyStore The file of the key store.
	 * @return The key store.
	 */
	public static KeyStore Load(Path keyStore) throws Exception
	{
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try(InputStream in = Files.newInputStream(keyStore))
		{
			ks.load(in, PASSWORD.toCharArray());
		}
		return(ks);
	}
	
	/**
	 * This method answers the connections until the server socket is closed. A client that refuses the
	 * certificate only ends its own connection.
	 */
	protected void Serve()
	{
		// After close, accept throws, the catch swallows it, and this check ends the loop.
		while(!server.isClosed())
			try(SSLSocket sock = (SSLSocket) server.accept())
			{
				// The handshake is done explicitly, so the protocol is known before any data is
				// read.
				sock.startHandshake();
				protocol = sock.getSession().getProtocol();
				InputStream in = sock.getInputStream();
				ByteArrayOutputStream line = new ByteArrayOutputStream();
				// The line ends at LF or end of stream and keeps a CR if one was sent.
				for(int b = in.read(); b >= 0 && b != '\n'; b = in.read())
					line.write(b);
				String request = line.toString(StandardCharsets.UTF_8);
				OutputStream out = sock.getOutputStream();
				if(request.endsWith("\r"))
					out.write(("20 text/gemini\r\n# Request\nYou asked for " + request.strip() + "\n").getBytes(StandardCharsets.UTF_8));
				else
					out.write("59 Bad request\r\n".getBytes(StandardCharsets.UTF_8));
			}
			catch(IOException exc)
			{
				// The client refused the certificate or the server socket was closed.
			}
	}
	
	/**
	 * This method stops the server.
	 */
	public void close() throws IOException
	{
		server.close();
	}
}
