/*
 * Stateless static helpers for byte and string conversion and for raw-deflate decompression.
 * ascii2Bytes and hex2Bytes turn strings into byte arrays, bytes2Hex turns bytes into upper-case
 * hex, and decompress inflates headerless deflate data into a string.
 */
package com.zalvovan.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Inflater;
import java.util.zip.InflaterOutputStream;

public class CryptoUtil {

	public static byte[] ascii2Bytes(String value) {
		char[] chars = value.toCharArray();
		int charLen = chars.length;
		byte[] bytes = new byte[charLen];

		for (int n = 0; n < charLen; n++) {
			// Keeps only the low 8 bits of each char, so a char above 0xFF loses its high byte,
			// e.g. 0x141 becomes 0x41.
			bytes[n] = (byte) (chars[n] & 0xFF);
		}

		return bytes;
	}

	public static String bytes2Hex(byte[] bytes) {
		if (bytes == null) return null;

		final char[] hex = "0123456789ABCDEF".toCharArray();

		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (int index = 0; index < bytes.length; index++) {
			// Masking turns a negative byte into 0..255, e.g. -1 becomes 255, which is written as
			// 'FF'.
			int v = bytes[index] & 0xff;
			sb.append(hex[(v & 0xf0) >> 4]);
			sb.append(hex[v & 0x0f]);
		}

		return sb.toString();
	}

	/**
	 * Uncompress function of Compress-raw-deflate
	 * @param data deflated data
	 * @return result string, or null when data is not complete deflate data
	 */
	public static String decompress(byte[] data) {

		ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
		// nowrap=true makes the inflater expect raw deflate data with no zlib header or checksum.
		Inflater inflater = new Inflater(true);
		InflaterOutputStream infOutStream = new InflaterOutputStream(byteOutStream, inflater);

		try {
			infOutStream.write(data);
			infOutStream.close();
			// Closing flushes the remaining output; if inflation never reached the final block,
			// the input was incomplete and null is returned.
			if (!inflater.finished()) {
				return null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Frees the inflater's native memory on every path, including the early returns.
			inflater.end();
		}

		// Bytes are decoded with the platform default charset.
		return new String(byteOutStream.toByteArray());
	}

	public static byte[] hex2Bytes(final String hexStr) {
		final byte[] bytes = new byte[hexStr.length() / 2];

		for (int n = 0; n < bytes.length; n++) {
			// Each pair of hex digits becomes one byte, e.g. 'FF' parses to 255 and casts to -1; a
			// trailing odd digit is not read because the length is halved.
			bytes[n] = (byte) Integer.parseInt(hexStr.substring(2 * n, 2 * n + 2), 16);
		}

		return bytes;
	}

}
