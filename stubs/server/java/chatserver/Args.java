// Replacement of the chat backend (stub): the arguments of one call, read from the XML body
// <request><name>value</name>...</request> or from a multipart/form-data upload.
package chatserver;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class Args {

	/** Text values by name, in the order they came (a repeated name keeps every value) */
	private final Map<String, List<String>> values = new LinkedHashMap<>();
	/** Values given as XML fragments (e.g. <content><base>..</base><id>..</id></content>) */
	private final Map<String, Map<String, String>> fragments = new LinkedHashMap<>();
	/** Uploaded file and its type (multipart only) */
	byte[] file;
	String fileType;

	static Args parse(String contentType, byte[] body) throws Exception {
		Args args = new Args();
		if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
			args.readMultipart(contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", ""), body);
		} else if (body.length > 0) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setCoalescing(true);
			Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
			for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					args.add((Element) n);
				}
			}
		}
		return args;
	}

	private void add(Element element) {
		Map<String, String> fragment = new LinkedHashMap<>();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				fragment.put(n.getNodeName(), n.getTextContent());
			}
		}
		if (!fragment.isEmpty()) {
			fragments.put(element.getNodeName(), fragment);
		}
		values.computeIfAbsent(element.getNodeName(), k -> new ArrayList<>()).add(element.getTextContent());
	}

	private void readMultipart(String boundary, byte[] body) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int partStart = start + delimiter.length + 2;
			int next = indexOf(body, delimiter, partStart);
			if (next < 0) {
				break;
			}
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
			String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
			byte[] data = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
			String name = header(headers, "name=\"");
			String filename = header(headers, "filename=\"");
			if (filename != null) {
				file = data;
				int type = headers.toLowerCase().indexOf("content-type:");
				fileType = type >= 0 ? headers.substring(type + 13).split("\r\n")[0].trim() : "application/octet-stream";
			} else if (name != null) {
				values.computeIfAbsent(name, k -> new ArrayList<>()).add(new String(data, StandardCharsets.UTF_8));
			}
			start = next;
		}
	}

	private static String header(String headers, String key) {
		int i = headers.indexOf(key);
		return i < 0 ? null : headers.substring(i + key.length(), headers.indexOf('"', i + key.length()));
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** The first value of the argument, or null when it is absent or empty */
	String str(String name) {
		List<String> list = values.get(name);
		return list == null || list.get(0).isEmpty() ? null : list.get(0);
	}

	List<String> all(String name) {
		return values.getOrDefault(name, List.of());
	}

	/** The integer value, or the default when absent; a value that is not a number is refused */
	int integer(String name, int absent) {
		String value = str(name);
		try {
			return value == null ? absent : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new Reply.Refused(Reply.FAILURE);
		}
	}

	long number(String name, long absent) {
		String value = str(name);
		try {
			return value == null ? absent : Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			throw new Reply.Refused(Reply.FAILURE);
		}
	}

	boolean bool(String name) {
		return Boolean.parseBoolean(str(name));
	}

	/** A leaf of an argument given as an XML fragment, or null */
	String part(String name, String leaf) {
		Map<String, String> fragment = fragments.get(name);
		return fragment == null ? null : fragment.get(leaf);
	}
}
