package com.subx.general.core.iapi.security;

/** Stand-in for the maker's SecurityAlgorithm (com.subx.general.core.iapi.security): the ciphers a stream can be encrypted with. */
public enum SecurityAlgorithm {
	AES_ECB("AES", "AES/ECB/PKCS5Padding", 16, 0);

	final String keyAlgorithm;
	final String transformation;
	final int keyLength;
	final int ivLength;

	SecurityAlgorithm(String keyAlgorithm, String transformation, int keyLength, int ivLength) {
		this.keyAlgorithm = keyAlgorithm;
		this.transformation = transformation;
		this.keyLength = keyLength;
		this.ivLength = ivLength;
	}
}
