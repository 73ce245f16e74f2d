package com.torsalio.codec;

/**
 * Base64 (standard alphabet, '=' padding) for the value of an "Authorization: Basic" header
 */
public final class Base64Codec {

	private static final char[] ALPHABET =
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	/**
	 * Each group of three bytes gives four chars; a last group of one or two bytes is padded
	 * with '='
	 */
	public static byte[] encode(byte[] data) {

		byte[] out = new byte[((data.length + 2) / 3) * 4];
		int o = 0;
		for (int i = 0; i < data.length; i += 3) {
			int b = (data[i] & 0xff) << 16;
			if (i + 1 < data.length) b |= (data[i + 1] & 0xff) << 8;
			if (i + 2 < data.length) b |= data[i + 2] & 0xff;
			out[o++] = (byte) ALPHABET[(b >> 18) & 63];
			out[o++] = (byte) ALPHABET[(b >> 12) & 63];
			out[o++] = (byte) (i + 1 < data.length ? ALPHABET[(b >> 6) & 63] : '=');
			out[o++] = (byte) (i + 2 < data.length ? ALPHABET[b & 63] : '=');
		}
		return out;
	}
}
