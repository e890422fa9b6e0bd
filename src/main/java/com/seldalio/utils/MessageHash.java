package com.seldalio.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The hash that goes with every wrapped request: SHA-256 over the device id and the request text,
 * as lower-case hex.
 */
public class MessageHash {
	public static String hash(String id, String request) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update((id == null ? "" : id).getBytes(StandardCharsets.UTF_8));
			md.update((request == null ? "" : request).getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : md.digest())
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			return "";
		}
	}
}
