/*
 * Defines the "S3" charset. Its decoders and encoders are S3Decoder and S3Encoder, and the byte
 * 0xFF is shared by both as the escape marker that comes before a multi-byte sequence.
 */
package de.dalrivex.common.charset.s3;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

public class S3Charset extends Charset {

	protected static final byte S3_ESCAPE_CHAR = (byte) 0xFF;

	public S3Charset(String canonical, String[] aliases) {
		super(canonical, aliases);
	}

	@Override
	public boolean contains(Charset cs) {
		return false;
	}

	@Override
	public CharsetDecoder newDecoder() {
		return new S3Decoder(this);
	}

	@Override
	public CharsetEncoder newEncoder() {
		return new S3Encoder(this);
	}

	/**
	 * Covers the whole range from 0xD800 to 0xDFFF, so both high and low surrogates count.
	 */
	protected static boolean isSurrogate(int c) {
		return Character.MIN_SURROGATE <= c && c <= Character.MAX_SURROGATE;
	}
}
