// Replacement of the chat backend (stub): builds the XML answer <response><errorCode>0</errorCode>...
// Strings are URL-encoded (the app URL-decodes them); numbers, booleans and dates are written raw.
package chatserver;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

final class Reply {

	/** Result codes the app branches on (its Constants.HTTP_RESPONSE_*) */
	static final int FAILURE = 1;
	static final int SESSION_INVALID = 1001;
	static final int USER_NOT_CONNECTED = 3001;
	static final int USER_GOPS = 3037;
	static final int SENDER_INHIBED = 3908;
	static final int AGE_NOT_ALLOWED = 2001;
	static final int BIRTHDATE_INVALID = 2002;
	static final int LOGIN_ALREADY_EXIST = 2003;
	static final int EMAIL_INVALID = 2004;
	static final int EMAIL_ALREADY_EXIST = 2005;
	static final int PASSWORD_INVALID = 2007;
	static final int SEX_INVALID = 2008;
	static final int LOGIN_INVALID = 2011;
	static final int WRONG_PASSWORD = 2013;
	static final int BIRTHDATE_INVALID_2 = 2014;
	static final int AGE_NOT_ALLOWED_2 = 2015;
	static final int EMAIL_UNKNOWN = 2016;
	static final int COMMENT_INVALID = 2017;
	static final int ACCOUNT_UNKNOWN = 2033;
	static final int ACCOUNT_BEING_DELETED = 2035;
	static final int PROFILE_DELETED_BY_USER = 2095;
	static final int PICTURE_ALREADY_EXIST = 142;
	static final int PICTURE_ALREADY_MODERATION = 4003;
	static final int MAX_MEDIA = 4004;

	/** Thrown by a function to answer with this code only */
	static final class Refused extends RuntimeException {
		final int code;

		Refused(int code) {
			super("error " + code, null, false, false);
			this.code = code;
		}
	}

	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'+00:00'");

	private final StringBuilder xml = new StringBuilder();

	Reply open(String name) {
		xml.append('<').append(name).append('>');
		return this;
	}

	Reply close(String name) {
		xml.append("</").append(name).append('>');
		return this;
	}

	/** A string leaf, URL-encoded; nothing when null */
	Reply text(String name, String value) {
		return value == null ? this : value(name, URLEncoder.encode(value, StandardCharsets.UTF_8));
	}

	/** A raw leaf (number, boolean); nothing when null */
	Reply value(String name, Object value) {
		if (value != null) {
			open(name);
			xml.append(value);
			close(name);
		}
		return this;
	}

	/** A date and time in UTC, with the +00:00 offset the app expects */
	Reply time(String name, ZonedDateTime value) {
		return value == null ? this : value(name, TIME.format(value.withZoneSameInstant(ZoneOffset.UTC)));
	}

	Reply date(String name, LocalDate value) {
		return value == null ? this : value(name, value);
	}

	static String answer(int errorCode, Reply body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><errorCode>" + errorCode + "</errorCode>"
				+ (body != null ? body.xml : "") + "</response>";
	}
}
