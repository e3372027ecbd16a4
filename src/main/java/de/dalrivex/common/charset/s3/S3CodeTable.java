package de.dalrivex.common.charset.s3;

/**
 * The one-byte code table of S3. Its real contents are in no file of this project, so it holds the
 * plainest working table: bytes 0x80-0xFE stand for U+0080-U+00FE, the ISO-8859-1 positions. 0xFF
 * is the escape and has no entry.
 */
final class S3CodeTable {

	static final S3CodeTable INSTANCE = new S3CodeTable();

	/**
	 * @param b an S3 byte from 0x80 to 0xFE
	 * @return the char it stands for
	 */
	char s32unicode(int b) {
		return (char) b;
	}

	/**
	 * @return the S3 byte for c, or null when c has no one-byte code
	 */
	Integer unicode2s3(char c) {
		return c >= 0x80 && c < 0xFF ? Integer.valueOf(c) : null;
	}
}
