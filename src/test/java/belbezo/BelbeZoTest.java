package belbezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * These tests run BelbeZo as a child process, as a user does, with the answers on its standard input, against a
 * {@link GeminiServer} on localhost:1965. Each test is named after the job of ../shared/JOBS.md that it checks.
 */
public class BelbeZoTest
{
	/**
	 * This is the key store of a current certificate for localhost. Java does not trust it unless it is given
	 * as the trust store.
	 */
	static final Path CURRENT = Path.of("target", "current.p12");
	
	/**
	 * This is the key store of a certificate for localhost that has expired.
	 */
	static final Path OUTDATED = Path.of("target", "outdated.p12");
	
	/**
	 * This is the class that the child process runs.
	 */
	static final String MAIN = "belbezo.BelbeZo";
	
	/**
	 * This is the question that is asked for a certificate that Java does not trust.
	 */
	static final String QUESTION = "Should the connection be established anyway? (y/n) ";
	
	/**
	 * This is the answer of the {@link GeminiServer} to gemini://localhost/, as BelbeZo prints it.
	 */
	static final String PAGE = "20 text/gemini\n# Request\nYou asked for gemini://localhost/\n";
	
	/**
	 * This is what a child process left behind: its exit code, its standard output and its standard error.
	 */
	record Result(int code, String out, String err)
	{
	}
	
	/**
	 * This method makes the self-signed certificates for CN=localhost with the JDK's keytool.
	 */
	@BeforeAll
	static void MakeCertificates() throws Exception
	{
		// The current certificate is valid for a year from now; the outdated one began two years
		// ago and ran for 30 days, so it expired long before any test runs.
		MakeKeyStore(CURRENT, "-validity", "365");
		MakeKeyStore(OUTDATED, "-startdate", "-2y", "-validity", "30");
	}
	
	/**
	 * This method makes a key store with a new key and a self-signed certificate for localhost.
	 * @param keyStore The file of the key store.
	 * @param validity The keytool options that say when the certificate is valid.
	 */
	static void MakeKeyStore(Path keyStore, String... validity) throws Exception
	{
		// keytool will not add the alias to a store that already holds it, so a store from an
		// earlier run is removed first.
		Files.deleteIfExists(keyStore);
		// keytool is taken from the JDK that runs the tests, not from the PATH.
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
				"-keystore", keyStore.toString(), "-storepass", GeminiServer.PASSWORD));
		command.addAll(List.of(validity));
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}
	
	/**
	 * This method runs java with the compiled classes as a user runs BelbeZo.
	 * @param input What the user types on standard input.
	 * @param args The arguments of java after the class path: options, the main class and its arguments.
	 * @return What the process left behind.
	 */
	static Result Run(String input, String... args) throws Exception
	{
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", "target/classes"));
		command.addAll(List.of(args));
		// Output goes to files rather than pipes, so a child that writes a lot cannot block while
		// the test waits. Every run overwrites the same two files.
		Path out = Path.of("target", "stdout.txt"), err = Path.of("target", "stderr.txt");
		Process process = new ProcessBuilder(command).redirectOutput(out.toFile()).redirectError(err.toFile()).start();
		// Closing standard input after the answers gives the child end of file, so a question with
		// no answer left cannot wait forever.
		try(OutputStream stdin = process.getOutputStream())
		{
			stdin.write(input.getBytes(StandardCharsets.UTF_8));
		}
		assertTrue(process.waitFor(30, TimeUnit.SECONDS), "BelbeZo did not end.");
		// exitValue is only read after the assertion above proves that the process has ended.
		return(new Result(process.exitValue(), Files.readString(out), Files.readString(err)));
	}
	
	/**
	 * Job 1: the URL line arrives with CRLF, and the header and the body are printed. The host is taken from
	 * a URL with a path and from one without. No version given means TLSv1.3.
	 */
	@Test
	void FetchPage() throws Exception
	{
		// Closing the server frees port 1965 for the next test.
		try(GeminiServer server = new GeminiServer(CURRENT))
		{
			for(String url : List.of("gemini://localhost/page.gmi", "gemini://localhost"))
			{
				// CURRENT is not in the default trust store, so "y" answers the trust question.
				Result result = Run("y\n", MAIN, url);
				// The body repeats the URL exactly as given, so a URL without a path must be sent
				// unchanged.
				assertTrue(result.out().endsWith(QUESTION + "20 text/gemini\n# Request\nYou asked for " + url + "\n"), result.out());
				// The server records the protocol before it answers, so it is set by the time the
				// child has printed the page.
				assertEquals("TLSv1.3", server.protocol);
			}
		}
	}
	
	/**
	 * Job 2: the connection uses the version given.
	 */
	@Test
	void ChooseVersion() throws Exception
	{
		try(GeminiServer server = new GeminiServer(CURRENT))
		{
			Result result = Run("y\n", MAIN, "TLSv1.2", "gemini://localhost/");
			assertEquals("TLSv1.2", server.protocol);
			assertTrue(result.out().startsWith("Key exchange algorithm: ECDHE_RSA\n"), result.out());
			assertTrue(result.out().endsWith(PAGE), result.out());
			// A second run overwrites the recorded protocol, so the version of each run is checked
			// on its own.
			Run("y\n", MAIN, "TLSv1.3", "gemini://localhost/");
			assertEquals("TLSv1.3", server.protocol);
		}
	}
	
	/**
	 * Job 3: without an argument, the usage is printed.
	 */
	@Test
	void Usage() throws Exception
	{
		Result result = Run("", MAIN);
		assertEquals(1, result.code());
		assertEquals("Usage: [BelbeZo] [TLSv1.3 / TLSv1.2] URL\n", result.err());
	}
	
	/**
	 * Job 4: an untrusted certificate is shown with its fingerprints, an invalid answer asks again, and "n"
	 * prints no page but the reading error.
	 */
	@Test
	void UntrustedCertificate() throws Exception
	{
		// Serial number and fingerprints differ with every new key, so they are read from the
		// store that the server uses.
		X509Certificate cert = (X509Certificate) GeminiServer.Load(CURRENT).getCertificate("localhost");
		StringBuilder expected = new StringBuilder("Java does not seem to trust the following server certificates.\n"
				+ "Algorithm for the signature: SHA256withRSA\nVersion: 3\nSerial number: " + cert.getSerialNumber()
				+ "\nIssuer: CN=localhost\nSubject: CN=localhost\nSubject alternative name: localhost\nFingerprints:\n");
		for(String algorithm : List.of("MD5", "SHA-1", "SHA-256", "SHA-512"))
			expected.append(" * " + algorithm + ": "
					+ HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(cert.getEncoded())) + "\n");
		// "maybe" and the empty line are each rejected before "n" is read.
		expected.append("\n" + QUESTION + "The answer is invalid.\n" + QUESTION + "The answer is invalid.\n" + QUESTION);
		
		try(GeminiServer server = new GeminiServer(CURRENT))
		{
			Result result = Run("maybe\n\nn\n", MAIN, "gemini://localhost/");
			assertTrue(result.out().endsWith(expected.toString()), result.out());
			// The server only loses this one connection and keeps serving.
			assertTrue(result.err().startsWith("There was an error reading the response from the server."), result.err());
		}
	}
	
	/**
	 * Job 5: an expired certificate, accepted at the first question, is asked about again.
	 */
	@Test
	void OutdatedCertificate() throws Exception
	{
		String question = "The certificate is out of date. Should the certificate be accepted anyway? (y/n) ";
		try(GeminiServer server = new GeminiServer(OUTDATED))
		{
			// The first "y" answers the trust question and the second answers the expiry question.
			Result result = Run("y\ny\n", MAIN, "gemini://localhost/");
			assertTrue(result.out().endsWith(QUESTION + question + "The certificate is accepted.\n" + PAGE), result.out());
			result = Run("y\nn\n", MAIN, "gemini://localhost/");
			assertTrue(result.out().endsWith(QUESTION + question + "The certificate is not accepted.\n"), result.out());
		}
	}
	
	/**
	 * Job 6: a certificate in the trust store is taken without a question.
	 */
	@Test
	void TrustedCertificate() throws Exception
	{
		try(GeminiServer server = new GeminiServer(CURRENT))
		{
			Result result = Run("", "-Djavax.net.ssl.trustStore=" + CURRENT,
					"-Djavax.net.ssl.trustStorePassword=" + GeminiServer.PASSWORD, MAIN, "gemini://localhost/");
			// With the certificate trusted, nothing is asked, so the page is the whole output.
			assertEquals(PAGE, result.out());
		}
	}
	
	/**
	 * Job 7: an unknown version, a host that does not resolve and a port that nobody listens on end with
	 * their message and exit code 1.
	 */
	@Test
	void Errors() throws Exception
	{
		Result result = Run("", MAIN, "TLSv1.9", "gemini://localhost/");
		assertEquals(1, result.code());
		assertTrue(result.err().startsWith("The specified security protocol is unknown.\n"), result.err());
		// Names under .invalid are reserved and never resolve.
		result = Run("", MAIN, "gemini://belbezo.invalid/");
		assertEquals(1, result.code());
		assertTrue(result.err().startsWith("The specified host is unknown,"), result.err());
		// No server runs in this test, so nothing listens on port 1965.
		result = Run("", MAIN, "gemini://localhost/");
		assertEquals(1, result.code());
		assertTrue(result.err().startsWith("An input / output error occurred.\n"), result.err());
	}
}
