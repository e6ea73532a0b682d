package com.subx.general.core.iapi.security;

/** Stand-in for the maker's SecurityUtils (com.subx.general.core.iapi.security): encrypted streams made of a header (magic, algorithm, random stream key) and the ciphered content. */

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtils {
	private static final byte[] MAGIC = "SXENC1".getBytes(StandardCharsets.US_ASCII);
	private static final int STREAM_KEY_LENGTH = 64;

	public static OutputStream encryptStream(OutputStream stream, AbstractSecurityContext context, SecurityAlgorithm algorithm)
			throws GeneralSecurityException, IOException {
		byte[] streamKey = new byte[STREAM_KEY_LENGTH];
		new SecureRandom().nextBytes(streamKey);
		stream.write(MAGIC);
		stream.write(algorithm.ordinal());
		stream.write(streamKey);
		return new CipherOutputStream(stream, cipher(Cipher.ENCRYPT_MODE, context, algorithm, streamKey));
	}

	public static InputStream decryptStream(InputStream stream, AbstractSecurityContext context, boolean acceptPlain)
			throws GeneralSecurityException, IOException {
		BufferedInputStream in = new BufferedInputStream(stream);
		in.mark(MAGIC.length);
		byte[] magic = in.readNBytes(MAGIC.length);
		if (!Arrays.equals(magic, MAGIC)) {
			if (acceptPlain) {
				in.reset();
				return in;
			}
			throw new GeneralSecurityException("Not an encrypted stream");
		}
		DataInputStream data = new DataInputStream(in);
		int index = data.readUnsignedByte();
		if (index >= SecurityAlgorithm.values().length) {
			throw new GeneralSecurityException("Unknown algorithm " + index);
		}
		SecurityAlgorithm algorithm = SecurityAlgorithm.values()[index];
		byte[] streamKey = new byte[STREAM_KEY_LENGTH];
		data.readFully(streamKey);
		return new CipherInputStream(in, cipher(Cipher.DECRYPT_MODE, context, algorithm, streamKey));
	}

	private static Cipher cipher(int mode, AbstractSecurityContext context, SecurityAlgorithm algorithm, byte[] streamKey)
			throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(algorithm.transformation);
		SecretKeySpec key = new SecretKeySpec(context.generateKey(streamKey, algorithm.keyLength), algorithm.keyAlgorithm);
		if (algorithm.ivLength > 0) {
			cipher.init(mode, key, new IvParameterSpec(context.generateInitialVector(streamKey, algorithm.ivLength)));
		} else {
			cipher.init(mode, key);
		}
		return cipher;
	}
}
