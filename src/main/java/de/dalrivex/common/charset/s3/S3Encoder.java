/*
 * Encodes chars to S3 bytes. Each char below 0x80 is written as one byte. Each other char found in
 * S3CodeTable is written as its single table byte. Every remaining char is written as the escape
 * byte 0xFF followed by a UTF-8-style sequence of 2, 3 or 4 bytes, where the 4-byte form covers a
 * surrogate pair. SupplementaryParser joins a surrogate pair into a code point and keeps the error
 * and pair width from its latest parse call.
 */
package de.dalrivex.common.charset.s3;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

public class S3Encoder extends CharsetEncoder {

	/**
	 * Its state is overwritten on every parse call, so error() and increment() describe only the
	 * most recent call.
	 */
	private final static class SupplementaryParser {
		private int character;
		private CoderResult error = CoderResult.UNDERFLOW;
		private boolean isPair;

		private int increment() {
			return isPair ? 2 : 1;
		}

		private CoderResult error() {
			return error;
		}

		/** Reads the unicode character from the source buffer. Parses the character.
		 * @param c character from the source buffer
		 * @param in source buffer
		 * @return -1 on error, a unicode code point for supplementary characters, or
		 * the character read itself from the input buffer when it is a basic character
		 */
		private int parse(char c, CharBuffer in) {
			// A high surrogate at the end of the buffer reports UNDERFLOW, which makes the caller
			// wait for more input. A high surrogate followed by anything other than a low
			// surrogate is malformed with length 1.
			if (Character.isHighSurrogate(c)) {
				if (!in.hasRemaining()) {
					error = CoderResult.UNDERFLOW;
					return -1;
				}
				char d = in.get();
				if (Character.isLowSurrogate(d)) {
					character = Character.toCodePoint(c, d);
					isPair = true;
					error = null;
					return character;
				}
				error = CoderResult.malformedForLength(1);
				return -1;
			} else if (Character.isLowSurrogate(c)) {
				error = CoderResult.malformedForLength(1);
				return -1;
			}
			character = c;
			isPair = false;
			error = null;
			return character;
		}

	}

	private final SupplementaryParser supplementaryParser = new SupplementaryParser();

	protected S3Encoder(Charset cs) {
		// The worst case per char is the escape byte plus three bytes, which is 4 bytes. A
		// surrogate pair gives 5 bytes, but that is spread over 2 chars.
		super(cs, 1.1f, 4.0f);
	}

	@Override
	public boolean canEncode(char c) {
		return !S3Charset.isSurrogate(c);
	}

	@Override
	protected final CoderResult encodeLoop(CharBuffer src, ByteBuffer dst) {
		return encodeBufferLoop(src, dst);
	}

	private CoderResult encodeBufferLoop(CharBuffer src, ByteBuffer dst) {
		// Counts the chars fully encoded so far. The finally block rewinds src to this count, so a
		// char read but not written (on overflow, underflow or error) stays unconsumed.
		int mark = src.position();
		try {
			while (src.hasRemaining()) {
				Integer s3Code;
				char c = src.get();
				if (c < 0x80) {
					if (!dst.hasRemaining()) {
						return CoderResult.OVERFLOW;
					}
					dst.put((byte) c);
					mark++;
					continue;
				}
				// A null lookup means the char has no single-byte code. Surrogates skip the table
				// altogether.
				if (S3Charset.isSurrogate(c) || (s3Code = S3CodeTable.INSTANCE.unicode2s3(c)) == null) {
					int codePoint;
					// For example, a char with no table entry such as U+00E9 becomes FF C3 A9.
					if (!S3Charset.isSurrogate(c) && c < 0x800) { // S3 2 byte encoding
						if (dst.remaining() < 3) {
							return CoderResult.OVERFLOW;
						}
						dst.put(S3Charset.S3_ESCAPE_CHAR);
						dst.put((byte) (0xC0 | (c >> 6)));
						dst.put((byte) (0x80 | ((c >> 0) & 0x3F)));
						mark++;
						continue;
					} else if (!S3Charset.isSurrogate(c) && c <= '\uFFFF') { // S3 3 byte encoding
						if (dst.remaining() < 4) {
							return CoderResult.OVERFLOW;
						}
						dst.put(S3Charset.S3_ESCAPE_CHAR);
						dst.put((byte) (0xE0 | (c >> 12)));
						dst.put((byte) (0x80 | ((c >> 6) & 0x3F)));
						dst.put((byte) (0x80 | ((c >> 0) & 0x3F)));
						mark++;
						continue;
					}
					// The parse call may read the low surrogate. If it fails, the rewind in the
					// finally block puts src back at the high surrogate.
					if ((codePoint = supplementaryParser.parse(c, src)) < 0) {
						return supplementaryParser.error();
					}
					// S3 4 byte encoding
					if (codePoint < 0x200000) {
						if (dst.remaining() < 5) {
							return CoderResult.OVERFLOW;
						}
						dst.put(S3Charset.S3_ESCAPE_CHAR);
						dst.put((byte) (0xF0 | (codePoint >> 18)));
						dst.put((byte) (0x80 | ((codePoint >> 12) & 0x3F)));
						dst.put((byte) (0x80 | ((codePoint >> 6) & 0x3F)));
						dst.put((byte) (0x80 | ((codePoint >> 0) & 0x3F)));
						// Advances by 2 for a pair. For example, U+1F600 becomes FF F0 9F 98 80.
						mark += supplementaryParser.increment();
						continue;
					}
				} else {
					if (dst.remaining() < 1) {
						return CoderResult.OVERFLOW;
					}
					dst.put(s3Code.byteValue());
					mark++;
				}
			}
		} finally {
			src.position(mark);
		}
		return CoderResult.UNDERFLOW;
	}
}
