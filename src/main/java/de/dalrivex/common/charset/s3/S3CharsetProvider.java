/*
 * Makes the single "S3" charset instance available through the CharsetProvider lookup, both by
 * name and by iteration.
 */
package de.dalrivex.common.charset.s3;

import java.nio.charset.Charset;
import java.nio.charset.spi.CharsetProvider;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class S3CharsetProvider extends CharsetProvider {

	private static final String CHARSET_NAME = "S3";

	private static final Charset s3Charset = new S3Charset(CHARSET_NAME, new String[0]);
	private final List<Charset> s3Charsets = new ArrayList<>(1);

	public S3CharsetProvider() {
		s3Charsets.add(s3Charset);
	}

	@Override
	public Charset charsetForName(String charsetName) {
		// The name is matched without regard to case, so "s3" also finds the shared instance. A
		// null name throws NullPointerException.
		if (charsetName.equalsIgnoreCase(CHARSET_NAME))
			return s3Charset;
		return null;
	}

	@Override
	public Iterator<Charset> charsets() {
		return s3Charsets.iterator();
	}

}
