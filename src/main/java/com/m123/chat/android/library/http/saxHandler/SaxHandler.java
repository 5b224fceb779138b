/*
 * Base SAX handler that the response parsers extend: it holds the tag names, the shared text
 * buffer and one setter per bean that maps a closing tag's name to a field. Subclasses create
 * buffer in startElement for leaf tags. In endElement they call super first, then the setter for
 * the object currently open, then clear buffer. Values pass through getString, getInt, getLong,
 * getBool or getDate, each with a fixed result for a null buffer. All tag matching ignores case.
 */
package com.m123.chat.android.library.http.saxHandler;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.bean.Album;
import com.m123.chat.android.library.bean.BillingProductConf;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.Country;
import com.m123.chat.android.library.bean.DatingInformations;
import com.m123.chat.android.library.bean.Department;
import com.m123.chat.android.library.bean.Message;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.bean.Versioning;
import com.m123.chat.android.library.bean.rtdn.LastRTDNTypeByProduct;

import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Extends DefaultHandler, so every SAX callback not overridden here or in a subclass does nothing.
 */
public class SaxHandler extends DefaultHandler {
	// main Custom tags
		static final String TAG_USER_OTHER = "otheruser";
		/**
		 * Tags without private are visible to subclasses in this package; the private ones are
		 * matched only through the setters below. Several names repeat, such as id, type, label
		 * and sex, so the object a subclass passes to a setter decides which field receives the
		 * value.
		 */
		static final String TAG_CONTENT = "content";
		static final String TAG_CONFIGURATION = "configuration";
		static final String TAG_USERS = "users";
		static final String TAG_USER = "user";
		static final String TAG_USER_STATE = "state";
		static final String TAG_USER_PICTURE_CENSORED = "censored";
		static final String TAG_SESSION_IDENTIFIER = "sessionIdentifier";
		static final String TAG_USER_VOLATILE_ID = "volatileId";
		static final String TAG_MESSAGE = "messages";
		static final String TAG_DIALOG = "dialogs";
		static final String TAG_CONTENTS = "contents";
		static final String TAG_NAME_REDIRECT = "name";
		static final String TAG_URL_REDIRECT = "url";
		static final String TAG_ALLOWED = "allowed";
		static final String TAG_ACTIVATION_COUNT = "count";
		static final String TAG_COUNTRIES = "countries";
		static final String TAG_DEPARTMENTS = "departments";
		static final String TAG_BUDDIES = "buddies";
		static final String TAG_BLACKLIST = "blacklist";
		static final String TAG_LOCALIZATION_SUBDIVISIONID = "subdivisionId";
		static final String TAG_LOCALIZATION_COUNTRYCODE = "countryCode";
		static final String TAG_INTERESTS = "interests";
		static final String TAG_RESULTS = "results";
		static final String TAG_RESULTS_TYPE = "type";
		static final String TAG_RESULTS_PRODUCT_NAME = "storeProductName";
		
		static final String TAG_CONFIGURATION_BILLING_CONFIGURATION = "billingConfiguration";
		static final String TAG_CONFIGURATION_BILLING_PRODUCT_CONFIGURATION = "billingProduct";
		static final String TAG_CONFIGURATION_BILLING_PRODUCT_FREEPERIOD_NBDAY = "nbDay";
		static final String TAG_CONFIGURATION_BILLING_PRODUCT_FREEPERIOD_BEGIN = "begin";
		static final String TAG_CONFIGURATION_BILLING_PRODUCT_FREEPERIOD_END = "end";
		static final String TAG_CONFIGURATION_BILLING_PRODUCT_ID = "id";
		
		static final String TAG_USER_IS_BUDDY_OR_BLOCKED = "isBuddyOrBlocked";
		static final String TAG_EMAIL_VALID = "valid";
		static final String TAG_CONFIGURATION_ALLOW_CONNECTION_TIMEOUT = "allowConnectiontimeOut";
		static final String TAG_CONFIGURATION_LAST_VERSION_CONFIGURATION = "lastVersionConfiguration";
		
		static final String TAG_USER_IDENTIFIER_PASSWORD = "password";
		static final String TAG_USER_IDENTIFIER_PSEUDO = "pseudo";
		
		// Configuration
		static final String TAG_CONFIGURATION_ADVERTISING_AGENCIES_DISTRIBUTION_INTERSTITIEL = "interstitielRefreshTimerAdmob";
		static final String TAG_IP_ADDRESS_BLOCKED = "blocked";
		static final String TAG_NB_NEW_FOLLOWERS = "newFollowersCounter";
		static final String TAG_COUNTER = "counter";
		static final String TAG_SHOW_PRIVATE_ALBUMS = "showPrivateAlbums";
		// Country
		private static final String TAG_COUNTRY_ISOCODE = "iso3166_alpha3Code";
		private static final String TAG_COUNTRY_LABEL = "label";
		// Department
		private static final String TAG_DEPARTMENT_IDENTIFIER = "identifier";
		private static final String TAG_DEPARTMENT_LABEL = "label";
		
		// User
		private static final String TAG_USER_PERSISTENT_IDENTIFICATION = "persistendIdentification";
		private static final String TAG_USER_NICKNAME = "nickname";
		private static final String TAG_USER_SEX = "sex";
		private static final String TAG_USER_AGE = "age";
		private static final String TAG_USER_MEDIA = "media";
		private static final String TAG_USER_DEPARTMENT = "department";
		private static final String TAG_USER_COUNTRY = "country";
		private static final String TAG_USER_MAIL = "mail";
		private static final String TAG_USER_CONNECTED = "connected";
		private static final String TAG_USER_LONGITUDE = "longitude";
		private static final String TAG_USER_LATITUDE = "latitude";
		private static final String TAG_USER_PROFILE_ID = "profileId";
		private static final String TAG_USER_TCHATCHEPASSPSEUDO = "tchatchePassPseudo";
		private static final String TAG_USER_WITH_CONTENTS_IN_MESSAGE = "withContentsInMessage";
		private static final String TAG_USER_WITH_IMAGES_IN_ALBUMS = "hasImagesAlbums";
		private static final String TAG_USER_SERVICE_TYPE = "serviceType";
		private static final String TAG_USER_WEIGHT = "weight";
		private static final String TAG_USER_HEIGHT = "height";
		private static final String TAG_USER_COMMENT = "comment";
		private static final String TAG_USER_PACKPREMIUM_SUBSCRIPTION = "packPremiumSubscription";
		private static final String TAG_CONFIGURATION_LAST_VERSION_OPTIONALUPDATE = "optionalUpdate";
		private static final String TAG_CONFIGURATION_LAST_VERSION_VERSIONNAME = "versionName";
		// User dates
		private static final String TAG_USER_CONNECTIONDATE = "connectionDate";
		private static final String TAG_USER_BIRTHDATE = "birthDate";
		
		// dating Information
		static final String TAG_USER_DATING_INFORMATIONS = "datingInformations";
		private static final String TAG_USER_DATING_INFORMATIONS_TYPE = "type";
		private static final String TAG_USER_DATING_INFORMATIONS_SEX = "sex";
		
		// Message
		static final String TAG_MESSAGE_RECIPIENT = "recipient";
		private static final String TAG_MESSAGE_ID = "id";
		private static final String TAG_MESSAGE_DATE = "date";
		private static final String TAG_MESSAGE_ISREAD = "isRead";
		private static final String TAG_MESSAGE_TEXT = "text";
		private static final String TAG_MESSAGE_PRIORITY = "priority";
		private static final String TAG_MESSAGE_INDEX = "indexInDialog";
		private static final String TAG_MESSAGE_RECIPIENT_ID = "recipientPersistentIdentification";
		private static final String TAG_MESSAGE_SENDER_ID = "senderPersistentIdentification";
		private static final String TAG_MESSAGE_PROPERTY_STATE_READ = "property_message_state_read";
		private static final String TAG_MESSAGE_PROPERTY_SEND_AUTO = "property_send_auto";
		
		// Content
		private static final String TAG_CONTENT_BASE = "base";
		private static final String TAG_CONTENT_ID = "id";
		private static final String TAG_CONTENT_TYPE = "type";
		private static final String TAG_CONTENT_URL = "externalUrl";
		private static final String TAG_CONTENT_DATABASEID = "databaseId";
		
		// Album
		static final String TAG_ALBUMS_CONTENTS = "contentsAlbums";
		private static final String TAG_ALBUM_ID = "id";
		private static final String TAG_ALBUM_ISDEFAULT = "isDefault";
		private static final String TAG_ALBUM_TITLE = "title";
		private static final String TAG_ALBUM_STATUS = "status";
		private static final String TAG_ALBUM_TYPE = "type";
		
		private static final String TAG_ERROR_CODE = "errorCode";
		
		/**
		 * Text of the leaf element being read. Subclasses assign a new one when a leaf opens and
		 * null it when any element closes; it is package-private so they can do so.
		 */
		StringBuffer buffer;
		/**
		 * Stays 0 unless an errorCode element is closed; a later errorCode overwrites an earlier
		 * one.
		 */
		private int errorCode = 0;
		
		
		/**
		 * Only reads errorCode, so subclasses must call it before they null buffer; if buffer is
		 * already null here, getInt gives -1.
		 */
		@Override
		public void endElement(String namespaceURI, String name, String qName) throws SAXException {
			if(name.equalsIgnoreCase(TAG_ERROR_CODE))
				errorCode = getInt(buffer);
		}
		
		/**
		 * A parser may split one element's text over several calls, so the pieces are appended
		 * rather than replacing the buffer.
		 */
		@Override
		public void characters(char[] ch, int start, int length) {
			String lecture = new String(ch, start, length);
			
			// Text before the first leaf, between elements and inside container tags arrives while
			// buffer is null and is dropped.
			if(buffer!=null) 
				buffer.append(lecture);
		}
		
		/**
		 * Country and department both use the label tag; the object passed in decides which one
		 * gets it.
		 */
		void setCountryAttributes(Country country,String name){
			if(name.equalsIgnoreCase(TAG_COUNTRY_ISOCODE))
				country.setIsoApha3Code(getString(buffer));
			else if(name.equalsIgnoreCase(TAG_COUNTRY_LABEL))
				country.setLabel(getString(buffer));
			
		}
		
		void setDepartmentAttributes(Department department,String name){
			if(name.equalsIgnoreCase(TAG_DEPARTMENT_IDENTIFIER))
				department.setIdentifier(getString(buffer));
			else if(name.equalsIgnoreCase(TAG_DEPARTMENT_LABEL))
				department.setLabel(getString(buffer));
		}
		
		/**
		 * Called for each closing tag while a user is open; a name matching none of the user tags
		 * leaves it unchanged. Numeric fields go through getInt or getLong, so a missing buffer
		 * gives -1 or 0 and non-numeric text throws NumberFormatException. The connection date and
		 * the birth date use two different formats from Constants.
		 */
		void setUserAttributes(User user,String name){
			if(name.equalsIgnoreCase(TAG_USER_VOLATILE_ID))
				user.setVolatileId(getLong(buffer));
			else if(name.equalsIgnoreCase(TAG_USER_PERSISTENT_IDENTIFICATION))
				user.setPersistentId(getString(buffer));
			else if(name.equalsIgnoreCase(TAG_USER_NICKNAME))
				user.setNickname(getString(buffer));
			else if(name.equalsIgnoreCase(TAG_USER_SEX))
				user.setSex(getInt(buffer));
			else if(name.equalsIgnoreCase(TAG_USER_AGE))
				user.setAge(getInt(buffer));
			else if(name.equalsIgnoreCase(TAG_USER_DEPARTMENT))
				user.setDepartment(getString(buffer));
			else if(name.equalsIgnoreCase(TAG_USER_COUNTRY))
				user.setCountry(getString(buffer));
			else if(name.equalsIgnoreCase(TAG_USER_MAIL))
				user.setMail(getString(buffer));
			else if(name.equalsIgnoreCase(TAG_USER_MEDIA))
				user.setMedia(getInt(buffer));
			else if(name.equalsIgnoreCase(TAG_USER_CONNECTED))
				user.setConnected(getBool(buffer));
			else if(name.equalsIgnoreCase(TAG_USER_LONGITUDE))
				user.setLongitude(getString(buffer));
			else if(name.equalsIgnoreCase(TAG_USER_LATITUDE))
				user.setLatitude(getString(buffer));
			else if(name.equalsIgnoreCase(TAG_USER_PROFILE_ID))
				user.setProfileId(getInt(buffer));
			else if(name.equalsIgnoreCase(TAG_USER_TCHATCHEPASSPSEUDO))
				user.setTchatchePassPseudo(getString(buffer));
			else if(name.equalsIgnoreCase(TAG_USER_WITH_CONTENTS_IN_MESSAGE))
				user.setWithContentsInMessage(getBool(buffer));
			else if(name.equalsIgnoreCase(TAG_USER_WITH_IMAGES_IN_ALBUMS))
				user.setWithImagesInAlbums(getBool(buffer));
			else if(name.equalsIgnoreCase(TAG_USER_SERVICE_TYPE))
				user.setServiceType(getInt(buffer));
			else if(name.equalsIgnoreCase(TAG_USER_WEIGHT))
				user.setWeight(getInt(buffer));
			else if(name.equalsIgnoreCase(TAG_USER_HEIGHT))
				user.setHeight(getInt(buffer));
			else if(name.equalsIgnoreCase(TAG_USER_CONNECTIONDATE))
				user.setConnectionDate(getDate(buffer,Constants.HTTP_TIME_FORMATER));
			else if(name.equalsIgnoreCase(TAG_USER_BIRTHDATE))
				user.setBirthDate(getDate(buffer,Constants.HTTP_BIRTHDATE_FORMATER));
			else if(name.equalsIgnoreCase(TAG_USER_PACKPREMIUM_SUBSCRIPTION))
				user.setPackPremiumSubscription(getInt(buffer));
			else if(name.equalsIgnoreCase(TAG_USER_COMMENT))
				user.setComment(getString(buffer));
		}
		
		/**
		 * Content and album both take id and type; the profile parser skips the album setter while
		 * a content is open so the album keeps its own values.
		 */
		void setContentAttributes(Content content,String name){
			if(name.equalsIgnoreCase(TAG_CONTENT_BASE))
				content.setBase(getString(buffer));
			else if(name.equalsIgnoreCase(TAG_CONTENT_ID))
				content.setId(getString(buffer));
			else if(name.equalsIgnoreCase(TAG_CONTENT_TYPE))
				content.setType(getInt(buffer));
			else if(name.equalsIgnoreCase(TAG_CONTENT_URL))
				content.setExternalUrl(getString(buffer));
			else if(name.equalsIgnoreCase(TAG_CONTENT_DATABASEID))
				content.setDatabaseId(getInt(buffer));
		}
		
		/**
		 * isDefault is true only for the text true in any letter case; status and type must be
		 * integers.
		 */
		void setAlbumAttributes(Album album,String name){
			if(name.equalsIgnoreCase(TAG_ALBUM_ID))
				album.setId(getString(buffer));
			else if(name.equalsIgnoreCase(TAG_ALBUM_ISDEFAULT))
				album.setDefault(getBool(buffer));
			else if(name.equalsIgnoreCase(TAG_ALBUM_STATUS))
				album.setStatus(getInt(buffer));
			else if(name.equalsIgnoreCase(TAG_ALBUM_TITLE))
				album.setTitle(getString(buffer));
			else if(name.equalsIgnoreCase(TAG_ALBUM_TYPE))
				album.setType(getInt(buffer));
		}
		
		/**
		 * Shares sex with the user tags and type with content and album, so callers run it only
		 * while a dating block is open.
		 */
		void setDatingAttributes(DatingInformations datingInformations,String name){
			if(name.equalsIgnoreCase(TAG_USER_DATING_INFORMATIONS_SEX))
				datingInformations.setSex(getInt(buffer));
			else if(name.equalsIgnoreCase(TAG_USER_DATING_INFORMATIONS_TYPE))
				datingInformations.setType(getInt(buffer));
		}
		
		/**
		 * Priority goes through getString and then Short.parseShort, so it is URL-decoded first,
		 * and a missing value, which getString returns as null, throws NumberFormatException.
		 */
		void setMessageAttributes(Message message,String name){
			if(name.equalsIgnoreCase(TAG_MESSAGE_DATE))
				message.setDate(getDate(buffer,Constants.HTTP_TIME_FORMATER));
			else if(name.equalsIgnoreCase(TAG_MESSAGE_ID))
				message.setId(getLong(buffer));
			else if(name.equalsIgnoreCase(TAG_MESSAGE_INDEX))
				message.setIndexInDialog(getInt(buffer));
			else if(name.equalsIgnoreCase(TAG_MESSAGE_ISREAD))
				message.setIsRead(getBool(buffer));
			else if(name.equalsIgnoreCase(TAG_MESSAGE_RECIPIENT_ID))
				message.setRecipientPersistentIdentification(getString(buffer));
			else if(name.equalsIgnoreCase(TAG_MESSAGE_SENDER_ID))
				message.setSenderPersistentIdentification(getString(buffer));
			else if(name.equalsIgnoreCase(TAG_MESSAGE_TEXT))
				message.setText(getString(buffer));
			else if(name.equalsIgnoreCase(TAG_MESSAGE_PRIORITY))
				message.setPriority(Short.parseShort(getString(buffer)));
			else if(name.equalsIgnoreCase(TAG_MESSAGE_PROPERTY_STATE_READ))
				message.setPropertyMessageStateRead(getBool(buffer));
			else if(name.equalsIgnoreCase(TAG_MESSAGE_PROPERTY_SEND_AUTO))
				message.setPropertyMessageSendAuto(getBool(buffer));
		}
		
		/**
		 * Uses separate if tests rather than else-if; since the two names differ, at most one
		 * setter runs per tag.
		 */
		void setVersionningAttributes(Versioning versionning, String name){
			
			if(name.equalsIgnoreCase(TAG_CONFIGURATION_LAST_VERSION_OPTIONALUPDATE))
				versionning.setOptionalUpdate(getBool(buffer));
			if(name.equalsIgnoreCase(TAG_CONFIGURATION_LAST_VERSION_VERSIONNAME))
				versionning.setVersionName(getString(buffer));
		}
		
		/**
		 * The free-period begin and end are kept as text, not parsed as dates; nbDay must be an
		 * integer.
		 */
		void setBillingProductAttributes(BillingProductConf billingProduct, String name){
			if(name.equalsIgnoreCase(TAG_CONFIGURATION_BILLING_PRODUCT_ID))
				billingProduct.setId(getString(buffer));
			if(name.equalsIgnoreCase(TAG_CONFIGURATION_BILLING_PRODUCT_FREEPERIOD_BEGIN))
				billingProduct.setBeginFreePeriod(getString(buffer));
			if(name.equalsIgnoreCase(TAG_CONFIGURATION_BILLING_PRODUCT_FREEPERIOD_END))
				billingProduct.setEndFreePeriod(getString(buffer));
			if(name.equalsIgnoreCase(TAG_CONFIGURATION_BILLING_PRODUCT_FREEPERIOD_NBDAY))
				billingProduct.setNbDayFreePeriod(getInt(buffer));
			
		}

		/**
		 * Fills a LastRTDNTypeByProduct from its storeProductName and type tags; type goes through
		 * getInt, so a missing value gives -1.
		 */
		void setLastRTDNTypeByProductAttributes(LastRTDNTypeByProduct lastRTDNTypeByProduct, String name){
			if(name.equalsIgnoreCase(TAG_RESULTS_PRODUCT_NAME))
				lastRTDNTypeByProduct.setStoreProductName(getString(buffer));
			if(name.equalsIgnoreCase(TAG_RESULTS_TYPE))
				lastRTDNTypeByProduct.setType(getInt(buffer));

		}

		// Methode pour les differentes balises
		long getLong(StringBuffer s) {
			// A missing buffer gives 0; an empty or non-numeric one makes Long.parseLong throw
			// NumberFormatException, which ends the parse.
			return ((s != null) ? Long.parseLong(s.toString()) : 0);
		}
		
		/**
		 * Returns null only for a missing buffer; an empty element gives an empty string.
		 */
		String getString(StringBuffer s) {
			if(s!=null){
				String str = s.toString();
				try {   
					// UTF-8 URL decoding also turns '+' into a space, so "a+b%21" becomes "a b!";
					// if decoding throws, as for a stray '%', the raw text is kept.
					str = URLDecoder.decode(str, "UTF-8");  
				} catch (Exception ex) {}
				
				return str;
			}
			else
				return null;
		}
		
		/**
		 * -1 marks a missing buffer, unlike the 0 from getLong; non-numeric text throws
		 * NumberFormatException.
		 */
		int getInt(StringBuffer s) {
			return ((s != null) ? Integer.parseInt(s.toString()) : -1);
		}
		
		/**
		 * Boolean.parseBoolean is true only for "true" ignoring case, so "1" or "yes" give false.
		 */
		boolean getBool(StringBuffer s) {
			return ((s != null) ? Boolean.parseBoolean(s.toString()) : false);
		}
		
		
		/**
		 * Drops any timezone offset before parsing with the given format, and returns null for a
		 * missing buffer or text the format rejects.
		 */
		private Date getDate(StringBuffer s, SimpleDateFormat format) {
			if(s!=null){
				String date = s.toString();
				
				// Everything from the first '+' on is cut, so "2020-01-01 10:00:00+02:00" becomes
				// "2020-01-01 10:00:00".
				int location = date.indexOf("+");
				if(location != -1)
					date = date.substring(0, location);
				else
				{
					// With no '+', a '-' after the time part is a negative offset and is removed;
					// the date separators, as in "2020-01-01", are kept.
					int colon = date.indexOf(":");
					// For "2020-01-01T10:00:00-05:00" the last '-' lies after the first ':', so
					// the text becomes "2020-01-01T10:00:00".
					location = date.lastIndexOf("-");
					if(colon != -1 && location > colon)
						date = date.substring(0, location);
				}
				
				Date newdate = null;
				try {
					// DateFormat.parse reads from the start and may ignore trailing text; a
					// ParseException leaves newdate null.
					newdate = format.parse(date);
				} catch (ParseException e) {}
				return newdate;
			}else{
				return null;
			}
		}

		public int getErrorCode() {
			return errorCode;
		}
}
