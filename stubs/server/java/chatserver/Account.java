// Replacement of the chat backend (stub): a registered account, its profile, contents, contacts
// and live presence, and how it is written as a user in the answers.
package chatserver;

import java.time.LocalDate;
import java.time.Period;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Account {

	final int profileId;
	String nickname;
	String password;
	String email;
	/** 0 man, 1 woman, 2 couple */
	int sex;
	LocalDate birthDate;
	String country;
	String department;
	/** Looked-for sex (1 man, 2 woman, 3 both), service (1 chat, 2 dating, 3 both), dating type (1 fun, 2 serious, 3 both) */
	int datingSex;
	int serviceType;
	int datingType;
	int weight;
	int height;
	String comment;
	boolean deleted;
	/** Set from outside the app (activation link, moderators): profile/get/state bits and activationremindercount */
	int state;
	int activationReminderCount;

	Media picture;
	final List<Media> album = new ArrayList<>();
	final Set<Account> buddies = new LinkedHashSet<>();
	final Set<Account> blacklist = new LinkedHashSet<>();
	/** Accounts that added this one to their buddies since it last listed its followers */
	int newFollowers;
	final Set<String> purchaseTokens = new HashSet<>();
	/** Dialogs deleted by this account: messages up to that id are hidden */
	final Map<Account, Long> hiddenUpTo = new HashMap<>();

	/** Live presence: set by live/connect, ended by logout or inactivity */
	boolean live;
	long volatileId;
	long lastSeen;
	ZonedDateTime connectionDate;
	Double latitude;
	Double longitude;

	Account(int profileId) {
		this.profileId = profileId;
	}

	String persistentId() {
		return "TchatchePass" + profileId;
	}

	int age() {
		return Period.between(birthDate, LocalDate.now()).getYears();
	}

	boolean hasPublicAlbum() {
		return album.stream().anyMatch(m -> m.status == 2);
	}

	/**
	 * Writes this account as a user element. The dating informations come first, because the
	 * app's send-message handler reads every leaf of the recipient, their sex too, as the user's.
	 */
	void write(Reply reply, String element, boolean own, String serverUrl) {
		reply.open(element);
		writeLeaves(reply, own, serverUrl);
		reply.close(element);
	}

	private void writeLeaves(Reply reply, boolean own, String serverUrl) {
		if (datingSex > 0 || datingType > 0) {
			reply.open("datingInformations").value("sex", datingSex > 0 ? datingSex : null)
					.value("type", datingType > 0 ? datingType : null).close("datingInformations");
		}
		reply.text("persistendIdentification", persistentId()).value("volatileId", volatileId).value("profileId", profileId)
				.text("nickname", nickname).value("sex", sex).value("age", age()).text("country", country)
				.text("department", department).value("connected", live).value("latitude", latitude).value("longitude", longitude)
				.value("serviceType", serviceType).value("weight", weight > 0 ? weight : null).value("height", height > 0 ? height : null)
				.time("connectionDate", connectionDate).value("hasImagesAlbums", own ? !album.isEmpty() : hasPublicAlbum())
				.value("withContentsInMessage", true).text("comment", comment);
		if (own) {
			reply.text("mail", email).date("birthDate", birthDate);
		}
		if (picture != null) {
			picture.write(reply, "contents", serverUrl);
		}
	}

	/**
	 * Writes the user with its albums nested (profile/get), each album's own leaves before its
	 * contents. Private albums are shown to their owner only.
	 */
	void writeProfile(Reply reply, boolean own, boolean albums, String serverUrl) {
		reply.open("user");
		writeLeaves(reply, own, serverUrl);
		for (int status = 2; albums && status >= (own ? 1 : 2); status--) {
			for (int type = 0; type <= 1; type++) {
				reply.open("contentsAlbums").text("id", "a" + profileId + "-" + status + "-" + type).value("isDefault", status == 2 && type == 0)
						.text("title", (type == 0 ? "Photos " : "Vidéos ") + (status == 2 ? "publiques" : "privées"))
						.value("status", status).value("type", type);
				for (Media media : album) {
					if (media.status == status && media.type == type) {
						media.write(reply, "contents", serverUrl);
					}
				}
				reply.close("contentsAlbums");
			}
		}
		reply.close("user");
	}
}
