// Replacement of the chat backend (stub): an uploaded content (picture, video or sound), kept in
// memory and served back at its external url.
package chatserver;

final class Media {

	final int databaseId;
	/** "profile" (profile picture), "album" or "dialog" (sent in a message) */
	final String base;
	/** 0 picture, 1 video, 2 sound */
	final int type;
	final byte[] data;
	final String mimeType;
	/** Album status: 1 private, 2 public (album contents only) */
	int status;

	Media(int databaseId, String base, int type, byte[] data, String mimeType) {
		this.databaseId = databaseId;
		this.base = base;
		this.type = type;
		this.data = data;
		this.mimeType = mimeType;
	}

	String id() {
		return "c" + databaseId;
	}

	/** Writes the content leaves inside an element of that name ("contents" or "content") */
	void write(Reply reply, String element, String serverUrl) {
		reply.open(element).text("base", base).text("id", id()).value("type", type).value("databaseId", databaseId)
				.text("externalUrl", serverUrl + "content/" + id() + "?type=" + type).close(element);
	}
}
