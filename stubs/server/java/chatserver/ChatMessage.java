// Replacement of the chat backend (stub): a message between two accounts.
package chatserver;

import java.time.ZonedDateTime;
import java.util.List;

final class ChatMessage {

	final long id;
	final ZonedDateTime date;
	final Account sender;
	final Account recipient;
	final String text;
	final List<Media> contents;
	final short priority;
	final boolean automatic;
	/** Position of the message in the dialog of the two accounts */
	final int indexInDialog;
	/** Read by the recipient */
	boolean read;

	ChatMessage(long id, Account sender, Account recipient, String text, List<Media> contents, short priority,
			boolean automatic, int indexInDialog, boolean read) {
		this.id = id;
		this.date = ZonedDateTime.now();
		this.sender = sender;
		this.recipient = recipient;
		this.text = text;
		this.contents = contents;
		this.priority = priority;
		this.automatic = automatic;
		this.indexInDialog = indexInDialog;
		this.read = read;
	}

	/** The other account of the dialog, seen from this one */
	Account other(Account account) {
		return sender == account ? recipient : sender;
	}

	void write(Reply reply, String serverUrl) {
		reply.open("messages").value("id", id).time("date", date).value("isRead", read).value("indexInDialog", indexInDialog)
				.text("senderPersistentIdentification", sender.persistentId())
				.text("recipientPersistentIdentification", recipient.persistentId())
				.text("text", text).value("priority", priority)
				.value("property_message_state_read", read).value("property_send_auto", automatic);
		for (Media media : contents) {
			media.write(reply, "contents", serverUrl);
		}
		reply.close("messages");
	}
}
