package com.subx.general.core.iapi.security;

/** Stand-in for the maker's AbstractSecurityContext (com.subx.general.core.iapi.security): derives the key and initial vector of an encrypted stream from the random key stored in its header. */
public abstract class AbstractSecurityContext {
	private final String name;

	protected AbstractSecurityContext(String name) {
		this.name = name;
	}

	public abstract byte[] generateKey(byte[] streamKey, int length);

	public abstract byte[] generateInitialVector(byte[] streamKey, int length);

	protected static byte[] copyOf(byte[] source, int offset, int length) {
		byte[] result = new byte[length];
		for (int i = 0; i < length; i++) {
			result[i] = source[(offset + i) % source.length];
		}
		return result;
	}
}
