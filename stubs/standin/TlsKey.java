// Stand-in's TLS key for the https URLs that the code names (UrlKey: pay.singbox.example on port
// 443): a self-signed key pair made at start by the JDK's keytool in a temporary directory, for
// that host name. Its certificate joins the JDK's trusted certificates in a trust store that
// becomes this JVM's default (javax.net.ssl.trustStore), as a test phone would have the stand-in's
// certificate installed; the app's own checks (certificate chain, host name) run unchanged.
// The key is made once a JVM: a later start uses it again, as the trust store is read once.
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Enumeration;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TlsKey {

	private static final String HOST = "pay.singbox.example";
	private static final String PASSWORD = "standin";
	/** The system property holding the key file made at the JVM's first start. */
	private static final String KEY_FILE = "standin.tls.key";

	/** The server's TLS context with the stand-in's key, made (and trusted) at the JVM's first start. */
	public static SSLContext serverContext() throws Exception {
		String made = System.getProperty(KEY_FILE);
		File keys = made == null ? make() : new File(made);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(load("PKCS12", keys, PASSWORD.toCharArray()), PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	/** Makes the key file and the trust store with its certificate. */
	private static File make() throws Exception {
		File dir = Files.createTempDirectory("standin-tls").toFile();
		dir.deleteOnExit();
		File keys = new File(dir, "key.p12");
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
				"-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
				"-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-storetype", "PKCS12",
				"-keystore", keys.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
				.redirectErrorStream(true).start();
		byte[] said = Store.readAll(p.getInputStream());
		if (p.waitFor() != 0) {
			throw new IOException("keytool: " + new String(said, "UTF-8"));
		}
		keys.deleteOnExit();
		KeyStore keyStore = load("PKCS12", keys, PASSWORD.toCharArray());

		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		File cacerts = new File(System.getProperty("java.home"), "lib/security/cacerts");
		if (cacerts.isFile()) {
			KeyStore jdk = load(KeyStore.getDefaultType(), cacerts, null);
			for (Enumeration<String> e = jdk.aliases(); e.hasMoreElements();) {
				String alias = e.nextElement();
				if (jdk.isCertificateEntry(alias)) {
					trust.setCertificateEntry(alias, jdk.getCertificate(alias));
				}
			}
		}
		trust.setCertificateEntry("standin", keyStore.getCertificate("standin"));
		File trustFile = new File(dir, "trust.p12");
		OutputStream out = new FileOutputStream(trustFile);
		try {
			trust.store(out, PASSWORD.toCharArray());
		} finally {
			out.close();
		}
		trustFile.deleteOnExit();
		System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
		System.setProperty(KEY_FILE, keys.getPath());
		return keys;
	}

	private static KeyStore load(String type, File file, char[] password) throws Exception {
		KeyStore store = KeyStore.getInstance(type);
		InputStream in = new FileInputStream(file);
		try {
			store.load(in, password);
		} finally {
			in.close();
		}
		return store;
	}
}
