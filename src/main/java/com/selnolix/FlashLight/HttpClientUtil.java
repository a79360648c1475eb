package com.selnolix.FlashLight;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts form parameters to one URL and returns the answer's body.
 */
public class HttpClientUtil {

	private String url;

	public HttpClientUtil(String url) {
		this.url = url;
	}

	/**
	 * Sends params as an application/x-www-form-urlencoded body. The values are written as given:
	 * the caller has already encoded them. An error status throws.
	 */
	public String getPostRequestResult(HashMap<String, String> params) throws Exception {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			// The separator goes before every pair but the first, so {a=1, b=2} gives "a=1&b=2".
			// Pairs follow HashMap order, which is not fixed.
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(entry.getKey()).append('=').append(entry.getValue());
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("utf-8"));
			out.close();
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				result.write(buffer, 0, read);
			}
			in.close();
			// The answer is decoded as UTF-8, whatever charset the server declares.
			return result.toString("utf-8");
		} finally {
			connection.disconnect();
		}
	}
}
