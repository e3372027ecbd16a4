package de.dalrivex.common.charset.s3;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;

/**
 * Decodes S3 bytes. 0x00-0x7F decode as ASCII. 0xFF is an escape before one UTF-8-style multi-byte
 * sequence. Every other byte goes through S3CodeTable.
 */
public class S3Decoder extends CharsetDecoder {

	/**
	 * Turns a decoded code point into one char or a surrogate pair. On failure it returns -1 and
	 * keeps the matching CoderResult in error.
	 */
	private final static class SupplementaryGenerator {
		private CoderResult error = CoderResult.OVERFLOW;

		private CoderResult error() {
			return error;
		}

		/** Generates the necessary surrogate pair - if it is supplementary -
		 * or the character itself. If the code point is a surrogate, then
		 * a malformed error is reported; beyond the unicode range an
		 * unmappable error is reported.
		 * @param codePoint code point of the unicode character
		 * @param length byte sequence length
		 * @param dst destination buffer for the character
		 * @return -1 on error, 1 if a character is generated, 2 if a surrogate pair is generated
		 */
		private int generate(int codePoint, int length, CharBuffer dst) {
			if (codePoint <= Character.MAX_VALUE) {
				if (S3Charset.isSurrogate(codePoint)) {
					error = CoderResult.malformedForLength(length);
					return -1;
				}
				if (dst.remaining() < 1) {
					error = CoderResult.OVERFLOW;
					return -1;
				}
				dst.put((char) codePoint);
				error = null;
				return 1;
			} else if (codePoint < Character.MIN_SUPPLEMENTARY_CODE_POINT) {
				error = CoderResult.malformedForLength(length);
				return -1;
			} else if (codePoint <= Character.MAX_CODE_POINT) {
				if (dst.remaining() < 2) {
					error = CoderResult.OVERFLOW;
					return -1;
				}
				dst.put(high(codePoint));
				dst.put(low(codePoint));
				error = null;
				return 2;
			}
			error = CoderResult.unmappableForLength(length);
			return -1;
		}

		/**
		 * Example: for U+1F600, subtracting 0x10000 gives 0xF600. 0xF600 >> 10 is 0x3D, so high is
		 * 0xD83D. 0xF600 & 0x3FF is 0x200, so low is 0xDE00.
		 */
		private char high(int codePoint) {
			return (char) (0xD800 | (((codePoint - Character.MIN_SUPPLEMENTARY_CODE_POINT) >> 10) & 0x3FF));
		}

		private char low(int codePoint) {
			return (char) (0xDC00 | ((codePoint - Character.MIN_SUPPLEMENTARY_CODE_POINT) & 0x3FF));
		}

	}

	private final SupplementaryGenerator supplementaryGenerator = new SupplementaryGenerator();

	/**
	 * Set once an escape byte has been consumed. It is kept across decodeLoop calls, so an escape
	 * at the end of one buffer still applies to the sequence at the start of the next. It is
	 * cleared once that sequence is decoded or reported, and on reset.
	 */
	private boolean inUC;

	protected S3Decoder(Charset cs) {
		super(cs, 1, 2);
	}

	@Override
	protected CoderResult decodeLoop(ByteBuffer src, CharBuffer dst) {
		CoderResult result = decodeBufferLoop(src, dst);
		if (result.isError()) {
			inUC = false;
		}
		return result;
	}

	@Override
	protected void implReset() {
		inUC = false;
	}

	private CoderResult decodeBufferLoop(ByteBuffer src, CharBuffer dst) {
		// mark only moves past fully decoded units. The finally block rewinds src to it, so an
		// incomplete, overflowing or malformed sequence stays unread and malformed lengths count
		// from its lead byte.
		int mark = src.position();
		try {
			while (src.hasRemaining()) {
				int ch1;
				int ch2;
				int b1 = src.get();
				if (!inUC) {
					if ((b1 & 0x80) == 0) {
						/* 0xxxxxxx*/
						if (dst.remaining() < 1) {
							return CoderResult.OVERFLOW;
						}
						dst.put((char) (b1 & 0x7F));
						mark++;
						continue;
					}
					if ((b1 & 0xFF) != (S3Charset.S3_ESCAPE_CHAR & 0xFF)) {
						if (dst.remaining() < 1) {
							return CoderResult.OVERFLOW;
						}
						dst.put(S3CodeTable.INSTANCE.s32unicode(b1 & 0xff));
						mark++;
						continue;
					}
				}
				// Reached only after an escape or on the escape itself. A repeated escape is
				// simply consumed.
				if ((b1 & 0xFF) == (S3Charset.S3_ESCAPE_CHAR & 0xFF)) {
					mark++;
					inUC = true;
					continue;
				}
				// The high nibble of the lead byte selects the sequence length. After an escape,
				// 0x0-0xB (ASCII or a stray continuation byte) is malformed.
				switch ((b1 >> 4) & 0x0000000F) {
				case 0x0000000C:
				case 0x0000000D:
					/* 110xxxxx 10xxxxxx*/
					if (src.remaining() < 1) {
						// The lead byte stays unread and inUC stays set, so decoding resumes here
						// once more input arrives.
						return CoderResult.UNDERFLOW;
					}
					if (dst.remaining() < 1) {
						return CoderResult.OVERFLOW;
					}
					if (!isContinuation(ch2 = src.get())) {
						return CoderResult.malformedForLength(1);
					}
					// Example: 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
					dst.put((char) (((b1 & 0x1F) << 6) | ((ch2 & 0x3F) << 0)));
					mark += 2;
					inUC = false;
					continue;
				case 0x0000000E:
					/* 1110xxxx 10xxxxxx 10xxxxxx*/
					if (src.remaining() < 2) {
						return CoderResult.UNDERFLOW;
					}
					if (dst.remaining() < 1) {
						return CoderResult.OVERFLOW;
					}
					if (!isContinuation(ch1 = src.get())) {
						return CoderResult.malformedForLength(1);
					}
					if (!isContinuation(ch2 = src.get())) {
						return CoderResult.malformedForLength(2);
					}
					dst.put((char) (((b1 & 0x0F) << 12) | ((ch1 & 0x3F) << 6) | ((ch2 & 0x3F) << 0)));
					mark += 3;
					inUC = false;
					continue;
				case 0x0000000F:
					/* 1111xxxx*/
					int codePoint = 0;
					int byteCount = 0;
					switch (0x0000000F & b1) {
					case 0x00000000:
					case 0x00000001:
					case 0x00000002:
					case 0x00000003:
					case 0x00000004:
					case 0x00000005:
					case 0x00000006:
					case 0x00000007:
						/* 11110xxx 10xxxxxx 10xxxxxx 10xxxxxx*/
						if (src.remaining() < 3) {
							return CoderResult.UNDERFLOW;
						}
						if (!isContinuation(ch1 = src.get())) {
							return CoderResult.malformedForLength(1);
						}
						if (!isContinuation(ch2 = src.get())) {
							return CoderResult.malformedForLength(2);
						}
						int ch3;
						if (!isContinuation(ch3 = src.get())) {
							return CoderResult.malformedForLength(3);
						}
						codePoint = ((b1 & 0x7) << 18) | ((ch1 & 0x3F) << 12) | ((ch2 & 0x3F) << 6) | ((ch3 & 0x3F) << 0);
						byteCount = 4;
						break;

					case 0x00000008:
					case 0x00000009:
					case 0x0000000A:
					case 0x0000000B:
						/* 111110xx 10xxxxxx 10xxxxxx 10xxxxxx 10xxxxxx*/
						if (src.remaining() < 4) {
							return CoderResult.UNDERFLOW;
						}
						if (!isContinuation(ch1 = src.get())) {
							return CoderResult.malformedForLength(1);
						}
						if (!isContinuation(ch2 = src.get())) {
							return CoderResult.malformedForLength(2);
						}
						if (!isContinuation(ch3 = src.get())) {
							return CoderResult.malformedForLength(3);
						}
						int ch4;
						if (!isContinuation(ch4 = src.get())) {
							return CoderResult.malformedForLength(4);
						}
						codePoint = ((b1 & 0x3) << 24) | ((ch1 & 0x3F) << 18) | ((ch2 & 0x3F) << 12) | ((ch3 & 0x3F) << 6) | ((ch4 & 0x3F) << 0);
						byteCount = 5;
						break;

					case 0x0000000C:
					case 0x0000000D:
						/* 1111110x 10xxxxxx 10xxxxxx 10xxxxxx 10xxxxxx 10xxxxxx*/
						if (src.remaining() < 5) {
							return CoderResult.UNDERFLOW;
						}
						if (!isContinuation(ch1 = src.get())) {
							return CoderResult.malformedForLength(1);
						}
						if (!isContinuation(ch2 = src.get())) {
							return CoderResult.malformedForLength(2);
						}
						if (!isContinuation(ch3 = src.get())) {
							return CoderResult.malformedForLength(3);
						}
						if (!isContinuation(ch4 = src.get())) {
							return CoderResult.malformedForLength(4);
						}
						int ch5;
						if (!isContinuation(ch5 = src.get())) {
							return CoderResult.malformedForLength(5);
						}
						codePoint = ((b1 & 0x1) << 30) | ((ch1 & 0x3F) << 24) | ((ch2 & 0x3F) << 18) | ((ch3 & 0x3F) << 12) | ((ch4 & 0x3F) << 6) | ((ch5 & 0x3F) << 0);
						byteCount = 6;
						break;
					default:
						return CoderResult.malformedForLength(1);
					}
					// generate checks output space itself, because a pair needs two chars.
					if (supplementaryGenerator.generate(codePoint, byteCount, dst) < 0) {
						return supplementaryGenerator.error();
					}
					mark += byteCount;
					inUC = false;
					continue;
				default:
					return CoderResult.malformedForLength(1);
				}
			}
		} finally {
			src.position(mark);
		}
		return CoderResult.UNDERFLOW;
	}

	/**
	 * Continuation bytes have the form 10xxxxxx.
	 */
	private boolean isContinuation(int b) {
		return (b & 0xC0) == 0x80;
	}
}
