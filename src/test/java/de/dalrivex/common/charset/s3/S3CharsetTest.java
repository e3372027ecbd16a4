/*
 * Tests the S3 charset through the java.nio API: lookup by name and through its provider,
 * whole-string coding, streaming through Writer and Reader, and the resumable coder loop with cut
 * input, full output buffers and bad input. Most tests compare against the shared TEXT and ENCODED
 * pair, so a change to the table or escape format starts there. The decode and encode helpers call
 * the low-level coder once with endOfInput true, so their strings show the CoderResult the charset
 * reports instead of a replacement.
 */
package de.dalrivex.common.charset.s3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.charset.spi.CharsetProvider;
import java.util.Arrays;
import java.util.Iterator;
import java.util.ServiceLoader;

import org.junit.jupiter.api.Test;

class S3CharsetTest {

	/**
	 * Charset.forName throws UnsupportedCharsetException when no provider offers the name, so the
	 * whole class fails to load then.
	 */
	private static final Charset S3 = Charset.forName("S3");

	/** ASCII, a table char, a 2-byte and a 3-byte escape, and a surrogate pair. */
	private static final String TEXT = "A\u00E9\u0100\u20AC\uD83D\uDE00";
	/**
	 * Table chars take one byte, and each other char becomes 0xFF followed by its UTF-8 bytes: 1 +
	 * 1 + 3 + 4 + 5 = 14 bytes.
	 */
	private static final byte[] ENCODED = bytes(0x41, 0xE9, 0xFF, 0xC4, 0x80, 0xFF, 0xE2, 0x82, 0xAC, 0xFF, 0xF0, 0x9F, 0x98, 0x80);

	private static byte[] bytes(int... values) {
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			bytes[i] = (byte) values[i];
		}
		return bytes;
	}

	/** Decodes the whole input into room for eight chars: the chars, a space and the result. */
	private static String decode(int... values) {
		CharBuffer out = CharBuffer.allocate(8);
		CoderResult result = S3.newDecoder().decode(ByteBuffer.wrap(bytes(values)), out, true);
		// flip leaves only the written chars readable, so a failed decode prints as a leading
		// space, e.g. " MALFORMED[1]".
		return out.flip() + " " + result;
	}

	/** Encodes the whole input into room for eight bytes: how many, a space and the result. */
	private static String encode(String text) {
		ByteBuffer out = ByteBuffer.allocate(8);
		CoderResult result = S3.newEncoder().encode(CharBuffer.wrap(text), out, true);
		return out.position() + " " + result;
	}

	@Test
	void findsCharsetByName() {
		assertEquals("S3", S3.name());
		// Lookup ignores case and returns the same instance.
		assertSame(S3, Charset.forName("s3"));
		assertTrue(Charset.isSupported("S3"));
		assertSame(S3, Charset.availableCharsets().get("S3"));
		assertThrows(UnsupportedCharsetException.class, () -> Charset.forName("S3-UNKNOWN"));
	}

	@Test
	void providerListsS3Once() {
		Charset.forName("S3");
		Charset.availableCharsets();
		CharsetProvider provider = ServiceLoader.load(CharsetProvider.class).stream()
				.filter(p -> p.type() == S3CharsetProvider.class).findFirst().get().get();
		// The lookups above run first, and S3 must still be the provider's only entry afterwards.
		Iterator<Charset> charsets = provider.charsets();
		assertSame(S3, charsets.next());
		assertFalse(charsets.hasNext());
	}

	@Test
	void encodesText() {
		assertArrayEquals(ENCODED, TEXT.getBytes(S3));
	}

	@Test
	void decodesText() {
		assertEquals(TEXT, new String(ENCODED, S3));
		// 5- and 6-byte sequences after the escape: U+0041 and U+100000.
		assertEquals("A" + Character.toString(0x100000),
				new String(bytes(0xFF, 0xF8, 0x80, 0x80, 0x81, 0x81, 0xFF, 0xFC, 0x80, 0x84, 0x80, 0x80, 0x80), S3));
	}

	@Test
	void streamsThroughWriterAndReader() throws IOException {
		// Long enough that the streams' buffers cut sequences and overflow.
		String text = TEXT.repeat(3000);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (Writer writer = new OutputStreamWriter(bytes, S3)) {
			writer.write(text);
		}
		// Each copy encodes to 14 bytes, so a sequence cut at a buffer border and then dropped or
		// written twice changes the count.
		assertEquals(ENCODED.length * 3000, bytes.size());
		StringWriter read = new StringWriter();
		try (Reader reader = new InputStreamReader(new ByteArrayInputStream(bytes.toByteArray()), S3)) {
			reader.transferTo(read);
		}
		assertEquals(text, read.toString());
	}

	@Test
	void resumesInputCutAnywhere() {
		CharsetDecoder decoder = S3.newDecoder();
		ByteBuffer in = ByteBuffer.allocate(ENCODED.length);
		CharBuffer chars = CharBuffer.allocate(TEXT.length());
		// One byte per call with endOfInput false: every call must underflow, and compact keeps
		// unread bytes in front of the next one, so an escape sequence cut at any point must
		// resume rather than fail.
		for (byte b : ENCODED) {
			in.put(b).flip();
			assertTrue(decoder.decode(in, chars, false).isUnderflow());
			in.compact();
		}
		assertEquals(TEXT, chars.flip().toString());

		CharsetEncoder encoder = S3.newEncoder();
		CharBuffer text = CharBuffer.allocate(TEXT.length());
		ByteBuffer out = ByteBuffer.allocate(ENCODED.length);
		// The surrogate pair arrives over two calls, so the high surrogate must wait for its
		// partner.
		for (char c : TEXT.toCharArray()) {
			text.put(c).flip();
			assertTrue(encoder.encode(text, out, false).isUnderflow());
			text.compact();
		}
		assertArrayEquals(ENCODED, Arrays.copyOf(out.array(), out.position()));
	}

	@Test
	void resumesAfterOverflow() {
		CharsetDecoder decoder = S3.newDecoder();
		// Offset 9, length 5 is the escaped surrogate pair.
		ByteBuffer pair = ByteBuffer.wrap(ENCODED, 9, 5);
		// One char of room can't take the pair, so the decoder must overflow and yield both chars
		// on the retry.
		assertTrue(decoder.decode(pair, CharBuffer.allocate(1), true).isOverflow());
		CharBuffer chars = CharBuffer.allocate(2);
		assertTrue(decoder.decode(pair, chars, true).isUnderflow());
		assertEquals("\uD83D\uDE00", chars.flip().toString());

		CharsetEncoder encoder = S3.newEncoder();
		CharBuffer euro = CharBuffer.wrap("\u20AC");
		// Three bytes can't hold the four-byte euro escape, so the char must stay unread; the
		// whole array is compared below, so the retry must write exactly four bytes.
		assertTrue(encoder.encode(euro, ByteBuffer.allocate(3), true).isOverflow());
		ByteBuffer out = ByteBuffer.allocate(4);
		assertTrue(encoder.encode(euro, out, true).isUnderflow());
		assertArrayEquals(Arrays.copyOfRange(ENCODED, 5, 9), out.array());
	}

	@Test
	void reportsMalformedAndUnmappableSequences() {
		// Lengths count bytes after the escape: a byte that cannot start a sequence is the one
		// malformed byte, while a started but cut sequence reports the bytes read so far.
		assertEquals(" MALFORMED[1]", decode(0xFF, 'A'));
		assertEquals(" MALFORMED[1]", decode(0xFF, 0x80));
		assertEquals(" MALFORMED[1]", decode(0xFF, 0xFE));
		assertEquals(" MALFORMED[1]", decode(0xFF, 0xC3, 'A'));
		assertEquals(" MALFORMED[2]", decode(0xFF, 0xE2, 0x82, 'A'));
		assertEquals(" MALFORMED[1]", decode(0xFF, 0xC3));
		// A surrogate code point, and one beyond U+10FFFF.
		assertEquals(" MALFORMED[4]", decode(0xFF, 0xF0, 0x8D, 0xA0, 0x80));
		assertEquals(" UNMAPPABLE[5]", decode(0xFF, 0xF8, 0x88, 0x80, 0x80, 0x80));
	}

	@Test
	void readsTheByteAfterAnErrorOrResetAfresh() throws CharacterCodingException {
		// The byte after the escape is replaced, so 'A' is lost and decoding resumes fresh at 'B'.
		assertEquals("\uFFFDBC", new String(bytes(0xFF, 'A', 'B', 'C'), S3));
		assertEquals("\uFFFDA", new String(bytes(0xFF, 0xF8, 0x88, 0x80, 0x80, 0x80, 'A'), S3));
		CharsetDecoder decoder = S3.newDecoder();
		// This decode call resets first, so a pending escape from the earlier call must not reach
		// the next.
		decoder.decode(ByteBuffer.wrap(bytes(0xFF)));
		assertEquals("A", decoder.decode(ByteBuffer.wrap(bytes('A'))).toString());
	}

	@Test
	void reportsLoneSurrogates() {
		// Each lone surrogate counts as one malformed char; the count 1 shows that 'A' was written
		// before the error.
		assertEquals("0 MALFORMED[1]", encode("\uDE00"));
		assertEquals("0 MALFORMED[1]", encode("\uD83DA"));
		assertEquals("1 MALFORMED[1]", encode("A\uD83D"));
		assertFalse(S3.newEncoder().canEncode('\uD83D'));
		assertTrue(S3.newEncoder().canEncode('\u0100'));
	}
}
