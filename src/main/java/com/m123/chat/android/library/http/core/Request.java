package com.m123.chat.android.library.http.core;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Base of every server request: collects the arguments, posts them as an XML body (or as a
 * multipart upload) to {server}{function}?bundleId={configurationId}, parses the XML answer with
 * the subclass's SAX handler and keeps its error code (1 when the call or the parsing failed).
 */
public abstract class Request {

	/**
	 * Values in milliseconds: 15 s to connect and 30 s to read.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	/** Handler of the UI thread notified by sendMessage, may be null */
	private final Handler UIthreadHandler;

	/** Name of the function on the remote server, e.g. "live/get" */
	private final String function;

	/** Identifier of the application configuration, sent with every call */
	private final String bundleId;

	/** Arguments in insertion order: each item is {name, value} */
	private final List<String[]> arguments = new ArrayList<String[]>();

	/** Result code of the call: 0 when OK */
	protected int errorCode = Constants.HTTP_RESPONSE_CODE_OK;

	protected Request(Handler UIthreadHandler, String function, String bundleId) {
		this.UIthreadHandler = UIthreadHandler;
		this.function = function;
		this.bundleId = bundleId;
	}

	protected Request(String function, String bundleId) {
		this(null, function, bundleId);
	}

	/**
	 * Adds an argument; a null value is not sent. A value starting with '<' (CDATA, XML fragment)
	 * is sent as it is, any other value is escaped.
	 */
	protected void addArguments(String name, String value) {
		if (value != null) {
			// Arguments are sent in the order they were added.
			arguments.add(new String[] { name, value });
		}
	}

	/**
	 * Adds a multi-valued argument: one element per value.
	 */
	protected void addArguments(String name, String[] values) {
		if (values != null) {
			for (String value : values) {
				addArguments(name, value);
			}
		}
	}

	protected abstract void beforeParsing(XMLReader xr);

	protected abstract void afterParsing();

	protected abstract SaxHandler getSaxHandler();

	/**
	 * Sends the request and parses the answer; blocks until done.
	 */
	public void synchronousSend() {
		// The body is encoded once, so the fixed length matches the bytes actually sent.
		post("text/xml; charset=UTF-8", buildXmlBody().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Same blocking POST as {@link #synchronousSend()}.
	 */
	public void postSynchronousSend() {
		synchronousSend();
	}

	/**
	 * Sends the request on a background thread; results arrive through afterParsing.
	 */
	public void asynchronousSend() {
		// A new thread per call. afterParsing runs on it, not on the UI thread, which is why
		// sendMessage exists.
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronousSend();
			}
		}).start();
	}

	/**
	 * Uploads a picture as JPEG with the arguments. The int is not used (callers pass 0).
	 */
	public void uploadContent(Bitmap bitmap, int i) {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// JPEG at quality 90. A null bitmap or a failed compress gives code 1 without any network
		// call.
		if (bitmap == null || !bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg)) {
			failed();
			return;
		}
		upload(jpeg.toByteArray(), "picture" + Constants.PICTURE_EXTENSION, "image/jpeg");
	}

	/**
	 * Uploads a file read from the stream (e.g. a recorded sound) under the given name.
	 */
	public void uploadContent(InputStream in, String name) {
		try {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			// The whole file is held in memory, because the fixed-length body needs its size
			// before sending.
			byte[] chunk = new byte[8192];
			int read;
			while ((read = in.read(chunk)) != -1) {
				data.write(chunk, 0, read);
			}
			in.close();
			// The type comes from the name's extension. An unknown one is sent as
			// application/octet-stream.
			String type = URLConnection.guessContentTypeFromName(name);
			upload(data.toByteArray(), name, type != null ? type : "application/octet-stream");
		} catch (IOException e) {
			failed();
		}
	}

	public int getErrorCode() {
		return errorCode;
	}

	public boolean isCodeOk() {
		return errorCode == Constants.HTTP_RESPONSE_CODE_OK;
	}

	/**
	 * Posts a message with this code to the UI thread handler, if there is one.
	 */
	protected void sendMessage(int what) {
		sendMessage(what, null);
	}

	protected void sendMessage(int what, Bundle data) {
		if (UIthreadHandler != null) {
			Message message = Message.obtain(UIthreadHandler, what);
			if (data != null) {
				message.setData(data);
			}
			UIthreadHandler.sendMessage(message);
		}
	}

	private void upload(byte[] file, String fileName, String contentType) {
		// A random 32-hex-digit boundary, unlikely to occur in the file bytes.
		String boundary = "----chat" + UUID.randomUUID().toString().replace("-", "");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (String[] argument : arguments) {
			// In a multipart body the argument values are written as they are, without XML
			// escaping.
			writeUtf8(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + argument[0]
					+ "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + argument[1] + "\r\n");
		}
		writeUtf8(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: " + contentType + "\r\n\r\n");
		body.write(file, 0, file.length);
		// The closing delimiter ends with "--".
		writeUtf8(body, "\r\n--" + boundary + "--\r\n");
		post("multipart/form-data; boundary=" + boundary, body.toByteArray());
	}

	/**
	 * Posts the body and parses the answer; any failure gives code 1.
	 */
	private void post(String contentType, byte[] body) {
		HttpURLConnection connection = null;
		try {
			connection = openConnection();
			connection.setRequestProperty("Content-Type", contentType);
			// The length is known up front, so the body streams with a Content-Length header.
			connection.setFixedLengthStreamingMode(body.length);
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
			parseResponse(connection);
		} catch (Exception e) {
			// An exception thrown by afterParsing itself also lands here, so afterParsing then
			// runs a second time with code 1.
			failed();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private HttpURLConnection openConnection() throws IOException {
		String server = ChatApplication.getInstance().getString(R.string.HTTP_SERVER_URL);
		// A null bundleId is sent as an empty value.
		URL url = new URL(server + function + "?bundleId=" + URLEncoder.encode(bundleId != null ? bundleId : "", "UTF-8"));
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.setReadTimeout(READ_TIMEOUT);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setUseCaches(false);
		return connection;
	}

	/**
	 * Parses the answer with the subclass's handler; errorCode is set before afterParsing.
	 */
	private void parseResponse(HttpURLConnection connection) throws Exception {
		// Any status other than 200 becomes code 1, and the body is not parsed.
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + connection.getResponseCode());
		}
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XMLReader xr = factory.newSAXParser().getXMLReader();
		// The subclass sets its handler on the reader before parsing starts.
		beforeParsing(xr);
		InputStream in = connection.getInputStream();
		try {
			xr.parse(new InputSource(in));
		} finally {
			in.close();
		}
		// errorCode is set before afterParsing, so the subclass sees the server's code.
		errorCode = getSaxHandler().getErrorCode();
		afterParsing();
	}

	/**
	 * The call or its parsing failed: code 1, then the subclass handles the result as an error.
	 */
	private void failed() {
		errorCode = Constants.HTTP_RESPONSE_CODE_FAILURE;
		// Exceptions from afterParsing are swallowed here so they never reach the calling thread.
		try {
			afterParsing();
		} catch (RuntimeException e) {
			// nothing more to report
		}
	}

	private String buildXmlBody() {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><request>");
		for (String[] argument : arguments) {
			// Argument names are used as element names exactly as given.
			xml.append('<').append(argument[0]).append('>');
			xml.append(argument[1].startsWith("<") ? argument[1] : escape(argument[1]));
			xml.append("</").append(argument[0]).append('>');
		}
		return xml.append("</request>").toString();
	}

	private static String escape(String value) {
		// '&' is replaced first so the entities added next are not escaped twice. "a<b" becomes
		// "a&lt;b", not "a&amp;lt;b".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void writeUtf8(ByteArrayOutputStream out, String text) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		out.write(bytes, 0, bytes.length);
	}
}
