package net.torravo.home.rustyhama;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

final class DeviceCameraTls {
	private static final char[] KEY_PASSWORD = "rustyhama".toCharArray();

	private DeviceCameraTls() {
	}

	static SSLServerSocketFactory createServerSocketFactory() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048, new SecureRandom());
		KeyPair key = generator.generateKeyPair();
		X509Certificate certificate = createCertificate(key);
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		keyStore.load(null, null);
		keyStore.setKeyEntry("rustyhama-camera", key.getPrivate(), KEY_PASSWORD, new Certificate[] {certificate});
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, KEY_PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, new SecureRandom());
		return context.getServerSocketFactory();
	}

	// Builds a self-signed X.509 v3 certificate by encoding the DER structure by hand.
	private static X509Certificate createCertificate(KeyPair key) throws Exception {
		long now = System.currentTimeMillis();
		Date notBefore = new Date(now - 24L * 60L * 60L * 1000L);
		Date notAfter = new Date(now + 10L * 365L * 24L * 60L * 60L * 1000L);
		BigInteger serial = new BigInteger(64, new SecureRandom()).abs();
		if (serial.signum() == 0) {
			serial = BigInteger.ONE;
		}
		byte[] algorithm = algorithmIdentifier();
		byte[] name = name("RustyHaMa Device Camera");
		byte[] validity = sequence(time(notBefore), time(notAfter));
		byte[] tbs = sequence(explicit(0, integer(BigInteger.valueOf(2))), integer(serial), algorithm, name,
			validity, name, key.getPublic().getEncoded());
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(key.getPrivate());
		signature.update(tbs);
		byte[] encoded = sequence(tbs, algorithm, bitString(signature.sign()));
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(encoded));
	}

	private static byte[] algorithmIdentifier() {
		return sequence(oid("1.2.840.113549.1.1.11"), nullValue());
	}

	private static byte[] name(String common) {
		return sequence(set(sequence(oid("2.5.4.3"), utf8(common))));
	}

	private static byte[] time(Date value) {
		SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return tagged(0x17, format.format(value).getBytes(Charset.forName("US-ASCII")));
	}

	private static byte[] integer(BigInteger value) {
		return tagged(0x02, value.toByteArray());
	}

	private static byte[] oid(String text) {
		String[] parts = text.split("\\.");
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		output.write(Integer.parseInt(parts[0]) * 40 + Integer.parseInt(parts[1]));
		for (int index = 2; index < parts.length; index++) {
			byte[] value = encodeBase128(Long.parseLong(parts[index]));
			output.write(value, 0, value.length);
		}
		return tagged(0x06, output.toByteArray());
	}

	private static byte[] encodeBase128(long value) {
		byte[] output = new byte[10];
		int position = output.length - 1;
		output[position] = (byte) (value & 0x7f);
		value >>= 7;
		while (value > 0) {
			position--;
			output[position] = (byte) ((value & 0x7f) | 0x80);
			value >>= 7;
		}
		return Arrays.copyOfRange(output, position, output.length);
	}

	private static byte[] utf8(String value) {
		return tagged(0x0c, value.getBytes(Charset.forName("UTF-8")));
	}

	private static byte[] nullValue() {
		return new byte[] {0x05, 0x00};
	}

	private static byte[] bitString(byte[] value) {
		byte[] content = new byte[value.length + 1];
		content[0] = 0;
		System.arraycopy(value, 0, content, 1, value.length);
		return tagged(0x03, content);
	}

	private static byte[] explicit(int number, byte[] value) {
		return tagged(0xa0 + number, value);
	}

	private static byte[] sequence(byte[]... values) {
		return constructed(0x30, values);
	}

	private static byte[] set(byte[]... values) {
		return constructed(0x31, values);
	}

	private static byte[] constructed(int tag, byte[]... values) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		for (byte[] value : values) {
			if (value != null) {
				output.write(value, 0, value.length);
			}
		}
		return tagged(tag, output.toByteArray());
	}

	private static byte[] tagged(int tag, byte[] value) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		output.write(tag);
		writeLength(output, value.length);
		output.write(value, 0, value.length);
		return output.toByteArray();
	}

	private static void writeLength(ByteArrayOutputStream output, int length) {
		if (length < 0x80) {
			output.write(length);
			return;
		}
		int bytes = 0;
		for (int remaining = length; remaining > 0; remaining >>= 8) {
			bytes++;
		}
		output.write(0x80 | bytes);
		for (int index = bytes - 1; index >= 0; index--) {
			output.write((length >> (index * 8)) & 0xff);
		}
	}
}
