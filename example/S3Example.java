import java.nio.charset.Charset;

/** Encodes the text given on the command line to S3, prints the bytes in hex and decodes them back. */
public class S3Example {
	public static void main(String[] args) {
		Charset s3 = Charset.forName("S3");
		byte[] bytes = String.join(" ", args).getBytes(s3);
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02X ", b));
		}
		System.out.println(hex.toString().trim());
		System.out.println(new String(bytes, s3));
	}
}
