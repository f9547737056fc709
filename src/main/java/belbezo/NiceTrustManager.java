package belbezo;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * This class is used to verify the server certificate. Usually, Java accepts and does not question all valid
 * certificates. If the certificate is not recognised, however, Java throws an exception and will not accept the
 * certificate. Using a {@code NiceTrustManager} makes it possible to get an exception thrown by Java explicitly
 * cancel or to continue running the program despite the invalid certificate.
 *
 */
public class NiceTrustManager implements X509TrustManager
{
	/**
	 * This is the default trust manager. If a certificate is valid, it should additionally be verified
	 * by calling a method of the default trust manager. If the Java-internal trust manager does not accept the certificate
	 * in question, the Java-internal trust manager must throw an exception.
	 */
	protected final X509TrustManager DefaultTrm;
	
	/**
	 * This is a message digest to calculate the MD5 hash for the certificate and for debugging purposes.
	 * It is not important to the core functionality of this class.
	 */
	protected MessageDigest md5;
	
	/**
	 * This is a message disgest to calculate the SHA-1 hash for the certificate and for debugging purposes.
	 * It is not important to the core functionality of this class.
	 */
	protected MessageDigest sha1;
	
	/**
	 * This is a message digest to calculate the SHA-256 hash for the certificate and for debugging purposes.
	 * It is not important to the core functionality of this class.
	 */
	protected MessageDigest sha256;
	
	/**
	 * This is a message digest to calculate the SHA-512 hash for the certificate and for debugging purposes.
	 * It is not important to the core functionality of this class.
	 */
	protected MessageDigest sha512;
	
	/**
	 * The constructor of this per se quite simple class is a bit more complicated, because only an instance of
	 * the default trust manager must be found here.
	 */
	public NiceTrustManager()
	{
		TrustManagerFactory factory = null;
		try
		{
			factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		}
		catch(NoSuchAlgorithmException exc)
		{
			System.err.println("A fundamental error has occurred and the program cannot continue to run.");
			exc.printStackTrace(System.err);
			System.exit(1);
		}
		
		try
		{
			// A null KeyStore makes the factory use the JVM's default trust store.
			factory.init((KeyStore) null);
		}
		catch(KeyStoreException exc)
		{
			System.err.println("A fundamental error has occurred and the program cannot continue to run.");
			exc.printStackTrace(System.err);
			System.exit(1);
		}
		
		X509TrustManager x509Tm = null;
		// Keeps the first X509TrustManager the factory returns. If there is none, DefaultTrm stays
		// null.
		for(TrustManager tm : factory.getTrustManagers())
			if(tm instanceof X509TrustManager)
			{
				x509Tm = (X509TrustManager) tm;
				break;
			}
		DefaultTrm = x509Tm;
		
		try
		{
			// MD5, SHA-1 and SHA-512 are optional. They are set to null when unavailable, and
			// ShowCert skips null digests. Only SHA-256 is required, and the program exits without
			// it.
			md5 = MessageDigest.getInstance("MD5");
		}
		catch(NoSuchAlgorithmException exc)
		{
			md5 = null;
		}
		
		try
		{
			sha1 = MessageDigest.getInstance("SHA-1");
		}
		catch(NoSuchAlgorithmException exc)
		{
			sha1 = null;
		}
		
		try
		{
			sha256 = MessageDigest.getInstance("SHA-256");
		}
		catch(NoSuchAlgorithmException exc)
		{
			System.err.println("This Java version does not seem to support the SHA-256 hash..");
			System.exit(1);
		}
		
		try
		{
			sha512 = MessageDigest.getInstance("SHA-512");
		}
		catch(NoSuchAlgorithmException exc)
		{
			sha512 = null;
		}
	}
	
	/**
	 * This method is called when the certificate is not up to date. A valid certificate has a creation date and a
	 * certain duration. When the period expires, the certificate should be renewed to remain valid.
	 * @return If the user accepts the certificate, this method returns true. Otherwise false.
	 */
	protected boolean OutdatedCert()
	{
		// YesNoQuestion only returns once it has a y or n answer.
		boolean answer = BelbeZo.YesNoQuestion("The certificate is out of date. Should the certificate be accepted anyway? (y/n) ");
		if(answer)
		{
			System.out.println("The certificate is accepted.");
			return(true);
		}
		if(!answer)
		{
			System.out.println("The certificate is not accepted.");
			return(false);
		}
		
		System.out.println("The answer is invalid.");
		return(OutdatedCert());
	}
	
	/**
	 * This method calculates a checksum for the data and formats it as a hexadecimal string.
	 * @param md The message digest to be applied to the data. The hash of this message digest is calculated.
	 * @param data The data to be used to form the checksum.
	 * @return A string is returned representing the hash.
	 */
	protected String calcChecksum(MessageDigest md, byte[] data)
	{
		// digest() resets the instance afterwards, so the same MessageDigest can be reused for
		// every certificate in the chain.
		byte[] checksum = md.digest(data);
		StringBuffer sb = new StringBuffer();
		
		for(byte b : checksum)
			sb.append(String.format("%02x", Byte.toUnsignedInt(b)));
		return(sb.toString());
	}
	
	/**
	 * This method prints out the certificate transferred by the server.
	 * @param cert The certificate to be printed out.
	 */
	protected void ShowCert(X509Certificate cert)
	{
		System.out.println("Algorithm for the signature: " + cert.getSigAlgName());
		System.out.println("Version: " + cert.getVersion());
		System.out.println("Serial number: " + cert.getSerialNumber());
		System.out.println("Issuer: " + cert.getIssuerDN().getName());
		System.out.println("Subject: " + cert.getSubjectDN().getName());
		
		try
		{
			// This returns null when the certificate has no alternative names extension. Each
			// entry is a list of a type code and a value, and only the value at index 1 is
			// printed.
			Collection<List<?>> names = cert.getSubjectAlternativeNames();
			if(names != null)
				for(List<?> name : names)
					System.out.println("Subject alternative name: " + (String) name.get(1));
		}
		catch(CertificateParsingException exc)
		{
			System.err.println("The alternative subject names could not be parsed.");
			exc.printStackTrace(System.err);
			System.exit(1);
		}
		
		System.out.println("Fingerprints:");
		try
		{
			byte[] encoded = cert.getEncoded();
			if(md5 != null)
				System.out.println(" * MD5: " + calcChecksum(md5, encoded));
			if(sha1 != null)
				System.out.println(" * SHA-1: " + calcChecksum(sha1, encoded));
			if(sha256 != null)
				System.out.println(" * SHA-256: " + calcChecksum(sha256, encoded));
			if(sha512 != null)
				System.out.println(" * SHA-512: " + calcChecksum(sha512, encoded));
		}
		catch(CertificateEncodingException exc)
		{
			System.err.println("The certificate cannot be encoded. This means that no checksums can be calculated for "
					+ "the certificate. It is advised not to trust the authenticity of the certificate.");
			exc.printStackTrace(System.err);
		}
		
		System.out.println();
	}
	
	/**
	 * This method has to check the certificates of the client. This program only acts as a client, so the
	 * method should not be called. If it is called, an error occurred and the program is terminated automatically.
	 */
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		// This program never acts as a server, so any call here ends the program instead of
		// returning or throwing.
		System.out.println("A function was called which should not be called. The program ends immediately.");
		System.exit(1);
	}
	/**
	* This method must verify the certificate of the server. Java's default trust manager is used first. If the
	* certificate is recognized, nothing more happens. If, on the other hand, an exception occurs - an
	* exception must occur if a certificate is invalid - a dialog with the user is started, in which the user is shown
	* every server certificate. If the user does not accept the certificates, the
	* Exceptions are forwarded by the method. If the certificates were accepted, the only tests are the 
	* up-to-dateness of the certificates that have not yet been carried out by the default trust manager.
	*/
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		try
		{
			// When the default trust manager accepts the chain, the method returns without asking
			// the user anything.
			DefaultTrm.checkServerTrusted(chain, authType);
		}
		catch(CertificateException exc)
		{
			// These prompts run inside the TLS handshake and block it until the user answers.
			System.out.println("Key exchange algorithm: " + authType + "\n");
			System.out.println("Java does not seem to trust the following server certificates.");
			
			// Every certificate of the chain is shown, starting with the server's own.
			for(X509Certificate cert : chain)
				ShowCert(cert);
			
			// One answer accepts the whole chain. Afterwards each certificate's dates are checked
			// against the current time. Each certificate that is expired or not yet valid gets its
			// own question, and declining it rethrows that date exception, which aborts the
			// handshake.
			if(BelbeZo.YesNoQuestion("Should the connection be established anyway? (y/n) "))
				for(X509Certificate cert : chain)
					try
					{
						cert.checkValidity();
					}
					catch(CertificateExpiredException exce)
					{
						if(!OutdatedCert())
							throw(exce);
					}
					catch(CertificateNotYetValidException exce)
					{
						if(!OutdatedCert())
							throw(exce);
					}
			else
				throw(exc);
		}
	}
	
	/**
	 * This method simply forwards the call of the corresponding method of the Java-internal trust manager.
	 */
	public X509Certificate[] getAcceptedIssuers()
	{
		// The accepted issuers are those of the default trust store only.
		return(DefaultTrm.getAcceptedIssuers());
	}
}
