package belbezo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Scanner;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * This class allows to send a single request to a Gemini server and to retrieve the response for the specified
 * URL. The response is displayed line by line until the server closes the connection.
 *
 */
public class BelbeZo
{
	/**
	 * This is the name of the protocol version that is used by the socket.
	 */
	protected final String tls;
	
	/**
	 * This is the trust manager that is used by the socket. It allows to catch server certificates
	 * that Java not does normally trust. It allows the user to explicitly accept the server certificates
	 * in question.
	 */
	protected TrustManager trm = null;
	
	/**
	 * This is the socket that is used to establish the connection with the Gemini server. It connects
	 * to the port 1965. 
	 */
	protected SSLSocket sock;
	
	/**
	 * Shared with NiceTrustManager, which asks its questions during the handshake. One scanner on
	 * standard input means no second scanner buffers away part of the user's answers.
	 */
	public static Scanner stdinScanner = new Scanner(System.in);
	
	/**
	 * This is the input stream that reads the data from the socket.
	 */
	protected InputStream in;
	
	/**
	 * This is the output stream that writes the data to the socket.
	 */
	protected OutputStream out;
	
	/**
	 * This is the buffered reader on top of {@code in}. It is used to read the transmitted data from the server
	 * line by line.
	 */
	protected BufferedReader reader;
	
	/**
	 * This is the print stream on top of {@code out}. It allows to send lines to the server.
	 */
	protected PrintStream printer;
	
	/**
	 * This method is called, when the program is started. The arguments of the programm should be one of the
	 * following possibilities:
	 * <ul>
	 *   <li>URL</li>
	 *   <li>TLSv1.3 URL</li>
	 *   <li>TLSv1.2 URL</li>
	 * </ul>
	 * TLSv1.3 and TLSv1.2 are supported values for the protocol version and URL should be formatted in the
	 * proper gemini://URL format.
	 * @param args The arguments for the main method.
	 */
	public static void main(String[] args)
	{
		if(args.length < 1)
		{
			System.err.println("Usage: [BelbeZo] [TLSv1.3 / TLSv1.2] URL");
			System.exit(1);
		}
		
		String version = null, URL = null, host;
		BelbeZo belbeZo;
		
		if(args.length < 2)
		{
			URL = args[0];
			// With only a URL given, TLSv1.3 is the protocol.
			version = "TLSv1.3";
		}
		else if(args.length < 3)
		{
			version = args[0];
			URL = args[1];
		}
		
		// The host ends at the first slash after "gemini://" or at the end of the URL.
		int hostEnd = URL.indexOf('/', 9);
		if(hostEnd < 0)
			hostEnd = URL.length();
		host = URL.substring(9, hostEnd);
		belbeZo = new BelbeZo(version, host);
		belbeZo.MakeRequest(URL);
		belbeZo.ReceiveResponse();
	}
	
	/**
	 * This constructor establishes the connection to the server.
	 * @param tls The name of the security protocol to use.
	 * @param host The name of the host to connect to. It should not start with a scheme like gemini://.
	 */
	public BelbeZo(String tls, String host)
	{
		// Both fields must be set before EstablishConnection, which passes tls to
		// SSLContext.getInstance and trm to init.
		this.tls = tls;
		trm = new NiceTrustManager();
		EstablishConnection(host);
		CreateInputOutputStreams();
	}
	
	/**
	 * This method sends a URL to the server. The server should respond with a header line and the content.
	 * @param request The URL to send (starting with gemini://).
	 */
	public void MakeRequest(String request)
	{
		// Gemini requires the URL followed by exactly CR LF, so print is used rather than println,
		// whose line ending depends on the platform.
		printer.print(request + "\r\n");
		// The PrintStream does not flush by itself. The TLS handshake, and with it any certificate
		// prompt, starts with this first write on the socket.
		printer.flush();
	}
	
	/**
	 * This method reads the received response from the server and outputs it on the screen.
	 * This is not thread-save and should only be called from one thread.
	 */
	public void ReceiveResponse()
	{
		String line = null;
		while(true)
		{
			try
			{
				line = reader.readLine();
			}
			catch(IOException exc)
			{
				System.err.println("There was an error reading the response from the server. Reading is canceled.");
				exc.printStackTrace(System.err);
				break;
			}
			
			// A null line means the server closed the connection, which is the normal end of a
			// response.
			if(line == null)
				break;
			System.out.println(line);
		}
	}
	
	/**
	 * Output the prompt on the screen and request from the user either "y" (for yes) or "n" (for no). 
	 * @param question The message to be printed on the screen.
	 * @return If the user answers with "y", true is returned, otherwise false.
	 */
	public static boolean YesNoQuestion(String question)
	{
		System.out.print(question);
		System.out.flush();
		
		String input = stdinScanner.nextLine().toLowerCase();
		// Input is lowercased and only its first character counts, so "Y" and "yes" both mean yes.
		// An empty line is treated as an invalid answer.
		char answer = input.isEmpty() ? ' ' : input.charAt(0); // There is no point in being super pedantic here.
		if(answer == 'y')
			return(true);
		if(answer == 'n')
			return(false);
		
		System.out.println("The answer is invalid.");
		// Asks again until the answer starts with y or n.
		return(YesNoQuestion(question));
	}
	
	/**
	 * This method creates an input stream and an output stream to the specified socket.
	 */
	protected void CreateInputOutputStreams()
	{
		try
		{
			in = sock.getInputStream();
			out = sock.getOutputStream();
		}
		catch(IOException exc)
		{
			System.err.println("An input / output error occurred while creating the input and output streams.");
			exc.printStackTrace(System.err);
			System.exit(1);
		}
		
		printer = new PrintStream(out);
		// Without a charset argument, the reader decodes with the platform default charset.
		reader = new BufferedReader(new InputStreamReader(in));
	}
	
	/**
	 * This method establishes the connection to the Gemini server.
	 */
	protected void EstablishConnection(String host)
	{
		try
		{
			SSLContext sc = SSLContext.getInstance(tls);
			// No key managers means no client certificate is offered. A null random source lets
			// the context pick its default. Every trust decision for the server goes to trm.
			sc.init(null, new TrustManager[] {trm}, null);
			SSLSocketFactory factory = sc.getSocketFactory();
			
			// 1965 is the default Gemini port.
			sock = (SSLSocket) factory.createSocket(host, 1965);
			SSLParameters params = sock.getSSLParameters();
			// Makes the handshake check the host name against the server certificate as it would
			// for HTTPS.
			params.setEndpointIdentificationAlgorithm("HTTPS");
			sock.setSSLParameters(params);
		}
		catch(NoSuchAlgorithmException exc)
		{
			// Reached when the first argument names a protocol that SSLContext does not know.
			System.err.println("The specified security protocol is unknown.");
			exc.printStackTrace(System.err);
			System.exit(1);
		}
		catch(KeyManagementException exc)
		{
			System.err.println("A fundamental error has occurred. The program can no longer be executed.");
			exc.printStackTrace(System.err);
			System.exit(1);
		}
		catch(UnknownHostException exc)
		{
			System.err.println("The specified host is unknown, could not be resolved, or there is no internet connection.");
			exc.printStackTrace(System.err);
			System.exit(1);
		}
		catch(IOException exc)
		{
			System.err.println("An input / output error occurred.");
			exc.printStackTrace(System.err);
			System.exit(1);
		}
	}
}
