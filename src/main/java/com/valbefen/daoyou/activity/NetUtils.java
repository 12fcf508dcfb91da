/*
 * Performs blocking HTTP POST and GET requests and returns the response body as a string. Both
 * methods follow the same steps: open a connection with a 10 s connect and 5 s read timeout, send
 * the request, and pass a 200 response stream to getStringFromInputStream. Any other status, and
 * any exception, is printed and turned into a null return, so callers must check for null.
 */
package com.valbefen.daoyou.activity;

import android.accounts.NetworkErrorException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetUtils {
	public static String Post(String posturl, String postdata) {
		HttpURLConnection conn = null;
		try {
			URL url = new URL(posturl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setReadTimeout(5000);
			conn.setConnectTimeout(10000);
			conn.setDoOutput(true);
			OutputStream outStream = conn.getOutputStream();
			// The body is sent as raw bytes in the platform default charset, and no Content-Type
			// header is set here.
			outStream.write(postdata.getBytes());
			outStream.flush();
			outStream.close();
			int code = conn.getResponseCode();
			if (code == 200) {
				return getStringFromInputStream(conn.getInputStream());
			}
			// A non-200 status is thrown only to reach the catch below, which makes the method
			// return null.
			throw new NetworkErrorException("Rs:" + code);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	public static String Get(String geturl) {
		HttpURLConnection conn = null;
		try {
			URL url = new URL(geturl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setReadTimeout(5000);
			conn.setConnectTimeout(10000);
			int code = conn.getResponseCode();
			if (code == 200) {
				return getStringFromInputStream(conn.getInputStream());
			}
			throw new NetworkErrorException("Rs:" + code);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	public static String getStringFromInputStream(InputStream inputstream)
			throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		// Copies the stream in 1 KB chunks until read returns -1 at end of stream, so the whole
		// body is held in memory.
		while ((len = inputstream.read(buffer)) != -1) {
			output.write(buffer, 0, len);
		}
		inputstream.close();
		// The collected bytes are decoded with the platform default charset.
		String sResult = output.toString();
		output.close();
		return sResult;
	}
}
