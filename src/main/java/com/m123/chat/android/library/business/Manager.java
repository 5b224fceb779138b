package com.m123.chat.android.library.business;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Handler;
import android.text.TextUtils;

import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.CallResult;
import com.m123.chat.android.library.bean.Configuration;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.Country;
import com.m123.chat.android.library.bean.CriteriaUser;
import com.m123.chat.android.library.bean.DatingInformations;
import com.m123.chat.android.library.bean.Department;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.Message;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.bean.UserIdentifiers;
import com.m123.chat.android.library.bean.UserLocation;
import com.m123.chat.android.library.bean.rtdn.LastRTDNTypeByProduct;
import com.m123.chat.android.library.business.selector.SelectorDialog;
import com.m123.chat.android.library.http.GetConfiguration;
import com.m123.chat.android.library.http.GetCountries;
import com.m123.chat.android.library.http.GetDepartments;
import com.m123.chat.android.library.http.IsAllowedToConnect;
import com.m123.chat.android.library.http.IsIPAddressBlocked;
import com.m123.chat.android.library.http.Localization;
import com.m123.chat.android.library.http.SendMailHotline;
import com.m123.chat.android.library.http.contact.AddContact;
import com.m123.chat.android.library.http.contact.DeleteContact;
import com.m123.chat.android.library.http.contact.GetContacts;
import com.m123.chat.android.library.http.live.ConnectToLive;
import com.m123.chat.android.library.http.live.DeleteDescriptionProfile;
import com.m123.chat.android.library.http.live.GetUserToLive;
import com.m123.chat.android.library.http.live.GetUsersAndBotsWithCriteriaToLive;
import com.m123.chat.android.library.http.live.GetUsersCounterWithCriteriaToLive;
import com.m123.chat.android.library.http.live.UpdateGPSCoordinatesToLive;
import com.m123.chat.android.library.http.live.message.DeleteDialog;
import com.m123.chat.android.library.http.live.message.GetMessages;
import com.m123.chat.android.library.http.live.message.GetNewMessagesCounter;
import com.m123.chat.android.library.http.live.message.MarkMessageAsRead;
import com.m123.chat.android.library.http.live.message.ReportAbuseMessageToModeration;
import com.m123.chat.android.library.http.live.message.SendMessage;
import com.m123.chat.android.library.http.profile.ActivationProfileReminderCount;
import com.m123.chat.android.library.http.profile.CheckDnsForEmail;
import com.m123.chat.android.library.http.profile.CreateProfile;
import com.m123.chat.android.library.http.profile.DeletePictureProfile;
import com.m123.chat.android.library.http.profile.DeleteProfile;
import com.m123.chat.android.library.http.profile.GetPicureProfileCensored;
import com.m123.chat.android.library.http.profile.GetProfile;
import com.m123.chat.android.library.http.profile.GetProfileIdentifiers;
import com.m123.chat.android.library.http.profile.GetProfileState;
import com.m123.chat.android.library.http.profile.IsEmailDomainValid;
import com.m123.chat.android.library.http.profile.LoginProfile;
import com.m123.chat.android.library.http.profile.LogoutProfile;
import com.m123.chat.android.library.http.profile.ReportAbuseToModeration;
import com.m123.chat.android.library.http.profile.SendIdentifiersProfile;
import com.m123.chat.android.library.http.profile.UpdatePersonalInformationsProfile;
import com.m123.chat.android.library.http.profile.UpdateProfile;
import com.m123.chat.android.library.http.profile.UploadContent;
import com.m123.chat.android.library.http.profile.album.DeclareContentToPictureProfile;
import com.m123.chat.android.library.http.profile.album.DeleteContentAlbum;
import com.m123.chat.android.library.http.profile.album.MoveContentAlbum;
import com.m123.chat.android.library.http.rtdn.GetLastRTDNTypeByProduct;
import com.m123.chat.android.library.http.rtdn.SetRTDNPurchaseToken;
import com.m123.chat.android.library.utils.ConnectivityUtils;
import com.m123.chat.android.library.utils.GPSUtils;
import com.m123.chat.android.library.utils.InAppBillingUtils;
import com.m123.chat.android.library.utils.MobileUtils;
import com.m123.chat.android.library.utils.UserUtils;
import com.m123.chat.android.library.utils.result.ChatResult;
import com.m123.chat.android.library.utils.result.Ignored;
import com.m123.chat.android.library.view.PictureLoader;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Function;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Callable;

public class Manager {

	private String configurationId;
	private Configuration configuration;
	private UserLocation userLocation;
	private User user;

	private String sessionIdentifier = null;

	private ArrayList<Country> countries;
	private ArrayList<Department> departments;
	private List<Content> contentsUploaded = null;

	private boolean newMsgInCurrentDialog = false;

	// chat
	private int nbNewFollowers = 0;
	private final ArrayList<String> buddies = new ArrayList<String>();
	private final ArrayList<String> blockedUsers = new ArrayList<String>();
	private final Hashtable<String, Dialog> dialogs = new Hashtable<String, Dialog>();
	/** Messages of the deleted dialogs: a refresh answered before the server delete brings none back */
	private final List<Message> deletedMessages = new ArrayList<Message>();
	private Dialog currentDialog = null;
	private ArrayList<User> usersWithCriteriaToLive;
	private boolean userFromSns = false;

	// option manager
	private boolean optionPremiumSubscribed = false;
	private boolean optionVoiceSubscribed = false;
	private boolean optionMsgSubscribed = false;
	private boolean optionAdSubscribed = false;
	private String premiumPrice = "";
	private String voicePrice = "";
	private String msgPrice = "";
	private String adPrice = "";
	private transient LinkedHashMap<String, Integer> messagesPromoOption = new LinkedHashMap<String, Integer>();
	private int nbNewMessagesFiltered = 0;

	/**
	 * Get session identifier.
	 */
	public String getSessionIdentifier() {
		return sessionIdentifier;
	}

	/**
	 * Set session identifier.
	 */
	public void setSessionIdentifier(String sessionIdentifier) {
		this.sessionIdentifier = sessionIdentifier;
	}

	/**
	 * Constructor manager.
	 *
	 * @param id
	 *            : site id in the table of config
	 */
	public Manager(String id) {
		configurationId = id;
	}

	public boolean checkDnsAndDomainEmailValid(String emailToCreateProfile) {
		CheckDnsForEmail checkDns = new CheckDnsForEmail(configurationId, emailToCreateProfile);
		checkDns.synchronousSend();
		if (checkDns.isDnsValid()) {
			IsEmailDomainValid domainValid = new IsEmailDomainValid(configurationId, emailToCreateProfile);
			domainValid.synchronousSend();
			if (domainValid.isDomainValid()) {
				return true;
			}
		}
		return false;
	}

	public CreateProfile createProfile(String login, String password, String email,
									   int sex, Date birthdate, String country, String department,
									   boolean optin, int searchGender,
									   int searchService, int searchType, boolean fromSNS) {
		CreateProfile profile = new CreateProfile(configurationId, login, password, email,
				sex, birthdate, country, department, optin, searchGender, searchService, searchType, fromSNS);
		profile.synchronousSend();
		return profile;
	}

	/**
	 * Connect the user if its identifiers are found in the storage.
	 *
	 * @param appPreferences AppPreferences to get the login information
	 * @param res
	 * @param locationManager
	 * @param allowAutologin Whether the stored auto login preference must be checked
	 * @return Single<CallResult> CallResult of the login : <ul>
	 *          <li><code>successful</code> : logged</li>
	 *          <li><code>4002</code> : auto login is not activated</li>
	 *			<li><code>empty</code> : cannot connect, no username or password in the storage</li>
	 *		</ul>
	 */
	public Single<CallResult> signInUser(final AppPreferences appPreferences, final Resources res,
										 final LocationManager locationManager,
									final boolean allowAutologin) {
		return getConfigurationApplicationSingle()
				.flatMap(new Function<CallResult, SingleSource<CallResult>>() {
					@Override
					public SingleSource<CallResult> apply(CallResult callResult) throws Exception {
						CallResult returnCallResult;
						if(callResult.isSuccess()) {
							// With allowAutologin set, the stored auto-login preference must be
							// on; otherwise the chain stops with code 4002 before any credentials
							// are read.
							if (allowAutologin && !appPreferences.getBooleanPrefs("PREFERENCES_AUTO_LOGIN")) {
								returnCallResult = CallResult.withResult(4002);
								return Single.just(returnCallResult);
							} else {
								String nickname = appPreferences.getStringPrefs("PREFERENCES_LOGIN");
								String password = appPreferences.getStringPrefs("PREFERENCES_PASSWORD");
								// Auto login
								if (!TextUtils.isEmpty(nickname) && !TextUtils.isEmpty(password)) {
									return signInUser(new UserIdentifiers(nickname, password), res, locationManager);
								}
							}
						} else {
							// A failed configuration result is passed on unchanged, so its own
							// error code reaches the caller.
							return Single.just(callResult);
						}
						return Single.just(CallResult.empty());
					}
				});
	}
	/**
	 * User logging.
	 * @param userIdentifiers logging identifiers
	 * @param res
	 * @param locationManager
	 * @return CallResult of the login
	 */
	public Single<CallResult> signInUser(final UserIdentifiers userIdentifiers, final Resources res,
										 final LocationManager locationManager) {
		return Single.fromCallable(new Callable<CallResult>() {
			@Override
			public CallResult call() throws Exception {
				int ret;
				try {
					// Login must succeed before the location is refreshed and the chat connection
					// is made, because connectUser sends the refreshed coordinates. Any exception
					// becomes an empty result instead of an error on the Single.
					ret = login(userIdentifiers.getNickname(), userIdentifiers.getPassword(),
							res.getConfiguration().locale.getISO3Country());
					if (ret == 0) {
						refreshLocation(locationManager);
						return connectUser();
					} else {
						return CallResult.withResult(ret);
					}
				} catch (Exception e) {
					return CallResult.empty();
				}
			}
		});
	}

	public Single<CallResult> getConfigurationApplicationSingle() {
		return Single.fromCallable(new Callable<CallResult>() {
			@Override
			public CallResult call() throws Exception {
				CallResult returnCallResult;
				int returnLoginConfiguration = getConfigurationApplication();
				// A null configuration maps to code 2 even when the request itself returned 0.
				if (getConfiguration() == null) {
					returnCallResult = CallResult.withResult(2);
				} else {
					returnCallResult = CallResult.withResult(returnLoginConfiguration);
				}
				return returnCallResult;
			}
		});
	}

	/**
     * Connection to site.
     */
    private CallResult connectUser() {
        int resultConnect = connectToLive(getLatitude(), getLongitude());
        if (resultConnect == 0) {
            return CallResult.success();
        } else {
            // Every non-zero connect code collapses to 1, so the original code is lost to callers.
            return CallResult.withResult(1);
        }
    }

	/**
	 * Get the identifiers of one user.
	 *
	 * @param email
	 *            :
	 *            user's email
	 * @return identifiers, or null on error :
	 *         <ul>
	 *         <li><code>nickname</code>
	 *         <li><code>password</code>
	 *         </ul>
	 */
	public UserIdentifiers getProfileIdentifiers(String email) {
		GetProfileIdentifiers profileIdentifiers = new GetProfileIdentifiers(configurationId, email);
		profileIdentifiers.synchronousSend();
		if (profileIdentifiers.isCodeOk()) {
			return new UserIdentifiers(profileIdentifiers.getPseudo(), profileIdentifiers.getPassword());
		} else {
			return null;
		}
	}

	/**
	 * User login.
	 *
	 * @param pseudo
	 *            : nickname of the user
	 * @param password
	 *            : user's password
	 * @param language
	 *            : used for update user's location.
	 * @return respond code. 0 : OK
	 */
	public int login(String pseudo, String password, String language) {
		LoginProfile login = new LoginProfile(configurationId, pseudo, password);
		login.synchronousSend();

		// The login user is passed through buildUser. buildUser needs this.user to be non-null, so
		// the field is assigned first.
		user = login.getUser();
		user = buildUser(user, language);

		// save blocked and buddy user
		ArrayList<User> array = login.getBuddyList();
		// Both lists are cleared before refilling, so a login without buddy or blocked data leaves
		// them empty rather than stale.
		buddies.clear();
		if (array != null && array.size() > 0) {
			for (User us : array)
				buddies.add(us.getPersistentId());
		}

		ArrayList<User> array2 = login.getBlackList();
		blockedUsers.clear();
		if (array2 != null && array2.size() > 0) {
			for (User us : array2)
				blockedUsers.add(us.getPersistentId());
		}

		nbNewFollowers = login.getNbNewFollowers();

		sessionIdentifier = login.getSessionIdentifier();

		// The session id is saved even when login failed, so the stored value may be null or out
		// of date.
		new AppPreferences(ChatApplication.getContext()).setStringPrefs("PREFERENCES_SESSION_ID", sessionIdentifier);

		return login.getErrorCode();
	}

	/**
	 * Refresh the user's location.
	 */
	public void refreshLocation(LocationManager locationManager) {
		userLocation = UserLocation.getLocation(locationManager);
	}

	/**
	 * Get activation profile rappel number.
	 *
	 * @return number of mail reminder avaiable
	 */
	public int getActivationProfileReminderCount() {
		ActivationProfileReminderCount profile = new ActivationProfileReminderCount(
				configurationId, sessionIdentifier);
		profile.synchronousSend();
		return profile.getCount() != null ? profile.getCount() : 0;
	}

	/**
	 * Send picture's user.
	 *
	 * @param bitmap
	 *            : Picture to upload
	 * @return error code. 0 : OK
	 */
	public int uploadPictureProfile(Bitmap bitmap) {
		// The uploaded list is reset first, so a failed upload never leaves the previous upload's
		// contents visible.
		contentsUploaded = null;
		UploadContent uploadContent = new UploadContent(configurationId,
				sessionIdentifier);
		uploadContent.uploadContent(bitmap, 0);
		contentsUploaded = uploadContent.getContents();
		return uploadContent.getErrorCode();
	}

	/**
	 * Remove the profile picture.
	 *
	 * @return error code. 0 : OK
	 */
	public int deleteProfilePicture() {
		DeletePictureProfile picture = new DeletePictureProfile(
				configurationId, sessionIdentifier);
		picture.synchronousSend();
		return picture.getErrorCode();
	}

	/**
	 * Save the user's description.
	 *
	 * @param description
	 *            : user's description
	 * @return error code. 0 : OK
	 */
	public int updateDescriptionProfile(String description) {
		// -1 and the nulls mark fields that this request leaves unchanged; only the description is
		// sent.
		UpdateProfile update = new UpdateProfile(configurationId,
				sessionIdentifier, -1, null, null, null, null, description);
		update.synchronousSend();
		int error = update.getErrorCode();
		if (error == 0) {
			// The local user is updated only after the server accepted the change, so both stay in
			// step.
			user.setComment(description);
		}
		return error;
	}

	/**
	 * Remove the user's description.
	 *
	 * @return error code. 0 : OK
	 */
	public int deleteDescription() {
		DeleteDescriptionProfile description = new DeleteDescriptionProfile(
				configurationId, sessionIdentifier);
		description.synchronousSend();
		int error = description.getErrorCode();
		if (error == 0)
			user.setComment("");
		return error;
	}

	/**
	 * Save user's personal informations.
	 *
	 * @param service
	 *            : user's service
	 * @param userType
	 *            : dating type
	 * @param userSex
	 *            : dating sex
	 * @param weight
	 *            : user's weight
	 * @param height
	 *            : user's height
	 * @return error code. 0 : OK
	 */
	public int updatePersonalInformationsProfile(int service, int userType, int userSex, int weight, int height) {
		UpdatePersonalInformationsProfile update = new UpdatePersonalInformationsProfile(
				configurationId, sessionIdentifier, service, userType,
				userSex, weight, height);
		update.synchronousSend();
		int error = update.getErrorCode();
		if (error == 0) {
			user.setServiceType(service);
			DatingInformations datingInformations = new DatingInformations();
			datingInformations.setSex(userSex);
			datingInformations.setType(userType);
			user.setDatingInformations(datingInformations);
			user.setHeight(height);
			user.setWeight(weight);
		}
		return error;
	}

	/**
	 * Save setting's user (account).
	 *
	 * @param userSex
	 *            : sex
	 * @param m
	 *            : birth date
	 * @param country
	 *            : country
	 * @param postalCode
	 *            : department
	 * @param password
	 *            : new password (null => not update)
	 * @param countryLabel
	 *            : country's name
	 * @param departementName
	 *            : department's name
	 * @return error code. 0 : OK
	 */
	public int updateSettingsAccount(int userSex, Date m, String country, String postalCode,
                                     String password, String countryLabel, String departementName) {
		UpdateProfile update = new UpdateProfile(configurationId,
				sessionIdentifier, userSex, m, country, postalCode, password, null);
		update.synchronousSend();
		int error = update.getErrorCode();
		if (error == 0) {
			user.setSex(userSex);
			user.setBirthDate(m);
			user.setCountry(country);
			user.setCountryLabel(countryLabel);
			user.setDepartment(postalCode);
			user.setDepartmentLabel(departementName);
		}
		return error;
	}

	/**
	 * User logout.
	 */
	public void logout() {
		if (!TextUtils.isEmpty(sessionIdentifier)) {
			new LogoutProfile(configurationId, sessionIdentifier)
					.synchronousSend();
		}
	}

	/**
	 * Send the user's identifers.
	 *
	 * @param email
	 * @return error code. 0 : OK
	 */
	public int sendIdentifiers(String email) {
		SendIdentifiersProfile identifiers = new SendIdentifiersProfile(
				configurationId, email);
		identifiers.synchronousSend();
		return identifiers.getErrorCode();
	}

	/**
	 * Delete profile.
	 *
	 * @return error code. 0 : OK
	 */
	public int deleteProfile() {
		DeleteProfile delete = new DeleteProfile(configurationId,
				sessionIdentifier);
		// This is sent synchronously, so the error code read right after reflects the outcome.
		delete.synchronousSend();
		return delete.getErrorCode();
	}

	/**
	 * Get the state of the user's profile.
	 *
	 * @return state profile. 0 : No profile
	 */
	public int getMyProfileState() {
		// With no user or profile id, 0 ("no profile") is returned without any request.
		if (user == null || user.getProfileId() == null)
			return 0;
		
		GetProfileState profileState = new GetProfileState(configurationId, sessionIdentifier,user.getProfileId());
		profileState.synchronousSend();
		return profileState.getState();
	}

	/**
	 * Get picture's profile censureship.
	 *
	 * @return censored.
	 */
	public boolean isProfilePictureCensored() {
		GetPicureProfileCensored picture = new GetPicureProfileCensored(
				configurationId, sessionIdentifier);
		picture.synchronousSend();
		return picture.getCensored();
	}

	// Live

	/**
	 * Get the user for the user id.
	 *
	 * @param user
	 *            User which want to get the new data.
	 * @param language
	 *            : used to update the location of the user.
	 * @return user :
	 *         <ul>
	 *         <li><code>NULL</code> : doesn't found the user.
	 *         <li><code>uers</code> : updated.
	 *         </ul>
	 */
	public User getUserData(User user, String language) {
		User userToLive = null;
		if (!TextUtils.isEmpty(user.getPersistentId())) {
			// user VIP
			if (UserUtils.getProfileId(user.getPersistentId()) > 0)
				userToLive = getProfileVIPUser(user);
				// user live
			else
				userToLive = getUserToLive(user.getPersistentId());
			if (userToLive != null)
				userToLive = buildUser(userToLive, language);
		}
		return userToLive;
	}

	/**
	 * Get profile user VIP.
	 *
	 * @param user
	 *            User VIP.
	 * @return User VIP updated if possible otherwise origin.
	 */
	public User getProfileVIPUser(User user) {
		// Only users with a positive profile id are queried; otherwise the argument is returned
		// unchanged.
		if (user.getProfileId() != null && user.getProfileId() > 0) {
			GetProfile getProfile = new GetProfile(configurationId, sessionIdentifier, user.getProfileId(),
					true, true, false);
			getProfile.synchronousSend();
			User response = getProfile.getUser();
			if (response != null) {
				user.setConnected(response.getConnected());
				user.setInterests(response.getInterests());
				user.setWithImagesInAlbums(response.getWithImagesInAlbums());
				user.setContent(response.getContent());
				// Album data is copied only when the response reports images in albums, so older
				// album fields remain otherwise.
				if (user.getWithImagesInAlbums()) {
					user.setShowPrivateAlbum(response.getShowPrivateAlbum());
					user.setAlbums(response.getAlbums());
				}

				// When the fetched profile is the logged-in user, the same fields are mirrored
				// onto this.user so the session copy stays current.
				if (this.user.equals(response)) {
					this.user.setConnected(response.getConnected());
					this.user.setInterests(response.getInterests());
					this.user.setWithImagesInAlbums(response.getWithImagesInAlbums());
					this.user.setContent(response.getContent());
					if (this.user.getWithImagesInAlbums()) {
						this.user.setShowPrivateAlbum(response.getShowPrivateAlbum());
						this.user.setAlbums(response.getAlbums());
					}
				}
			}
		}

		return user;
	}

	/**
	 * Move a content to an other album.
	 *
	 * @param content
	 *            : The content to move.
	 * @param statusDeleted
	 *            : the new status of the content
	 */
	public void moveContentAlbum(Content content, int statusDeleted) {
		// The local album is changed before the server call, and it is not rolled back if the
		// request fails.
		this.user.moveContentAlbum(content,statusDeleted);
		MoveContentAlbum moveContentAlbum = new MoveContentAlbum(
				configurationId, sessionIdentifier, this.user.getProfileId(),
				content.getDatabaseId(), statusDeleted,
				content.getType() + 1);
		moveContentAlbum.synchronousSend();		
	}

	/**
	 * Delete a content from an album.
	 *
	 * @param content
	 *            : The content to delete.
	 */
	public void removeContentAlbum(Content content) {
		DeleteContentAlbum delete = new DeleteContentAlbum(configurationId, sessionIdentifier,content.getDatabaseId());
		// The local removal does not wait for the asynchronous delete.
		delete.asynchronousSend();
		user.removeContentAlbum(content);
	}

	/**
	 * Declare a picture to set as a profile picture if validated.
	 */
	public int declareContentToPictureProfile(Content content) {
		DeclareContentToPictureProfile declareContentToPictureProfile = new DeclareContentToPictureProfile(configurationId, sessionIdentifier, content);
		declareContentToPictureProfile.synchronousSend();
		if(contentsUploaded == null) {
			contentsUploaded = new ArrayList<Content>();
		}
		// The declared content goes to the front of the list so it is read before older uploads.
		contentsUploaded.add(0, declareContentToPictureProfile.getContent());
		return declareContentToPictureProfile.getErrorCode();
	}

	/**
	 * Send picture's user.
	 *
	 * @param bitmap
	 *            : Picture to upload
	 * @param statusContent
	 *            : the album status of the picture
	 * @param typeContent
	 *            : the content type
	 * @return error code. 0 : OK
	 */
	public int uploadAlbumImage(Bitmap bitmap, int statusContent, int typeContent) {
		contentsUploaded = null;
		UploadContent uploadContent = new UploadContent(configurationId,
				sessionIdentifier, user.getProfileId(), statusContent,typeContent);
		uploadContent.uploadContent(bitmap, 0);
		contentsUploaded = uploadContent.getContents();
		return uploadContent.getErrorCode();
	}

	public int uploadSound(InputStream inputStream, String recordExtension) {
		contentsUploaded = null;
		UploadContent uploadContent = new UploadContent(configurationId,
				sessionIdentifier,2);
		uploadContent.uploadContent(inputStream, recordExtension);
		contentsUploaded = uploadContent.getContents();
		return uploadContent.getErrorCode();
	}

	/**
	 * Connect user to chat server.
	 *
	 * @return error code. 0 : OK
	 */
	private int connectToLive() {
		if (user != null)
			return connectToLive(user.getLatitude(), user.getLongitude());
		else
			return connectToLive(null, null);
	}

	/**
	 * Reconnect to the chat.
	 *
	 * @return error code. 0 : OK
	 */
	public int connectToLive(String latitude, String longitude) {

		// Coordinates are copied onto the user only when non-null, so a missing fix keeps the last
		// known position. Both branches also check user, because the user may not be logged in
		// yet.
		if (latitude != null && user != null)
			user.setLatitude(latitude);
		if (longitude != null && user != null)
			user.setLongitude(longitude);

		ConnectToLive connectToLive = new ConnectToLive(
				configurationId, sessionIdentifier, latitude, longitude, MobileUtils.getMobileIdentifier());
		connectToLive.synchronousSend();
		// Unlike the lines above, this dereferences user with no null check, so callers must have
		// logged in first.
		user.setVolatileId(connectToLive.getVolatileId());

		return connectToLive.getErrorCode();
	}

	/**
	 * Update user's GPS coordinates.
	 *
	 * @param lat
	 *            : latitude
	 * @param lng
	 *            : longitude
	 * @return error code. 0 : OK
	 */
	public int updateUserGPSCoordinate(double lat, double lng) {
		// Coordinates are sent as "lat;lng", e.g. 48.85 and 2.35 give "48.85;2.35".
		String gps = lat + ";" + lng;
		UpdateGPSCoordinatesToLive updateGpsCoordinatesToLive = new UpdateGPSCoordinatesToLive(
				configurationId, sessionIdentifier, gps);
		updateGpsCoordinatesToLive.synchronousSend();
		return updateGpsCoordinatesToLive.getErrorCode();
	}

	/**
	 * Get user to live.
	 *
	 * @param persistendIdentification
	 *            : user's persistent id
	 * @return User found or null in case of problem.
	 */
	public User getUserToLive(String persistendIdentification) {
		GetUserToLive up = new GetUserToLive(configurationId, sessionIdentifier, persistendIdentification);
		up.synchronousSend();
		return up.getUser();
	}

	/**
	 * Get users and bots to live by a criteria.
	 *
	 * @param offset
	 *            : page index, 0 resets the list
	 * @param criteria
	 *            : criteria see criteriaUser
	 * @return code error (0 if OK, -100 if the list already exceeds the maximum).
	 */
	public int getUsersAndBotsWithCriteriaToLive(int offset,
												 CriteriaUser criteria, String language) {

		GetUsersAndBotsWithCriteriaToLive up = new GetUsersAndBotsWithCriteriaToLive(configurationId,
				sessionIdentifier, offset, criteria);
		up.synchronousSend();
		int errorCode = up.getErrorCode();

		// Offset 0 clears the cached list before the error code is checked, so a failed first page
		// leaves it empty rather than stale.
		if (offset == 0 && usersWithCriteriaToLive != null
				&& usersWithCriteriaToLive.size() > 0)
			usersWithCriteriaToLive.clear();
        if (errorCode == 0) {
            ArrayList<User> array = up.getUsers();
            // The size limit is checked against the list as it was before this page, and the new
            // page then replaces it instead of being appended to it.
            if (usersWithCriteriaToLive != null
                    && usersWithCriteriaToLive.size() > criteria.getMax()) {
                errorCode = -100;
            } else {
                if (array != null && array.size() > 0) {
                    // On met à jour l'intitulé du pays
                    for (int i = 0; i < array.size(); i++) {
                        array.set(i, updateCountryLabelUser(array.get(i), language));
                    }
                    usersWithCriteriaToLive = array;
                } else if (usersWithCriteriaToLive != null) {
                    // An empty page leaves no users, so the lists see their end.
                    usersWithCriteriaToLive.clear();
                }
            }
        }
		return errorCode;
	}

	/**
	 * Get the number of user to live by a counter criteria.
	 *
	 * @param sex : user's gender
     * @return number of users, or -1 on error.
	 */
	public int getUsersWithCriteriaToLiveCounter(int sex) {

		GetUsersCounterWithCriteriaToLive up = new GetUsersCounterWithCriteriaToLive(configurationId, sessionIdentifier, sex);
		up.synchronousSend();

		// Any error gives -1, so 0 always means a real count of zero.
		return up.getErrorCode() != 0 ? (-1) : up.getCount();
	}

	public void reconnectUser(Activity callingActivity, PictureLoader pictureLoader) {
		// ReConnexion automatique
		AppPreferences appPreferences = new AppPreferences(ChatApplication.getContext());
		int ret = login(appPreferences.getStringPrefs("PREFERENCES_LOGIN"),
				appPreferences.getStringPrefs("PREFERENCES_PASSWORD"),
				ChatApplication.getInstance().getResources().getConfiguration().locale.getISO3Country());
		if (ret == 0) {
			ret = connectToLive();
		}
		// If either step fails, the session is torn down and the calling screen closed. The
		// picture loader is shut down only when one was given.
		if (ret != 0) {
			destroy();
			if (pictureLoader != null) {
				pictureLoader.shutdown();
			}
			callingActivity.finish();
		}
	}

	public ChatResult<Integer> getNewMessagesCounter() {
		if (!TextUtils.isEmpty(sessionIdentifier)) {
			GetNewMessagesCounter counter = new GetNewMessagesCounter(configurationId, sessionIdentifier);
			counter.synchronousSend();
			return counter.getResult();
		}
		// Without a session no request is made, and callers receive the shared Ignored result.
		return Ignored.instance;
	}

	public ChatResult<ArrayList<Dialog>> getNewMessages() {
		if(ConnectivityUtils.isConnectedAndAvailable()) {
			GetMessages messages = new GetMessages(configurationId, sessionIdentifier);
			messages.synchronousSend();
			return messages.getResult();
		}
		return Ignored.instance;
	}

	/**
	 * Envoi un message dans le dialogue.
	 *
	 * @param newHandler
	 *            : receive the receipt for the spokesman who sent the message
	 * @param message
	 *            : message.
	 * @param content
	 *            : content contained in the message
	 */
	public void sendMessage(Handler newHandler, String message, Content content) {
		if (currentDialog != null && currentDialog.getOtherUser() != null) {
			// Envoi du message

			User currentUser = currentDialog.getOtherUser();
			if (currentUser != null) {
				long idMessage = 0;
				List<Message> list = currentDialog.getMessages();
				// The id of the last message in the dialog goes with the send, or 0 when there is
				// none.
				if (list != null && list.size() > 0) {
					Message msg = list.get(list.size() - 1);
					if (msg != null && msg.getId() != null)
						idMessage = msg.getId();
				}

				// Property 1 marks messages from premium or message-option subscribers.
				short propertyMessage = 0;
				if (isOptionPremiumSubscribed() || isOptionMsgSubscribed())
					propertyMessage = 1;

				SendMessage sendMessage = new SendMessage(
						configurationId,newHandler, sessionIdentifier, currentUser.getVolatileId(),
						currentUser.getPersistentId(), message, idMessage, content, currentUser.getNickname(), propertyMessage);
				sendMessage.asynchronousSend();
			}
		}
	}

	/**
	 * Envoi un message dans le dialogue à partir d'une liste de contact par exemple.
	 *
	 * @param newHandler
	 *            : receive the receipt for the spokesman who sent the message
	 * @param message
	 *            : message.
	 * @param receiverUser
	 */
	public void sendMessage(Handler newHandler, String message, User receiverUser) {
		if (receiverUser != null) {
			Dialog currentDialog = getDialog(receiverUser.getPersistentId());
			// Envoi du message
			long idMessage = 0;
			if (currentDialog != null) {
				List<Message> list = currentDialog.getMessages();
				if (list != null && list.size() > 0) {
					Message msg = list.get(list.size() - 1);
					// Unlike the dialog-based overload, only ids above 0 are used here.
					if (msg != null && msg.getId() != null && msg.getId() > 0)
						idMessage = msg.getId();
				}
			}
			SendMessage sendMessage = new SendMessage(configurationId, newHandler, sessionIdentifier, receiverUser.getVolatileId(), null,
					message, idMessage, null, user.getNickname(), (short) 0,user.getPersistentId());
			sendMessage.asynchronousSend();
		}
	}

	/** Send a message without a handler */
	public void sendMessage(String message, Content content, boolean readState, String senderPersistantId, long receiverVolatileId) {
		short propertyMessage = 0;
		if (isOptionPremiumSubscribed() || isOptionMsgSubscribed())
			propertyMessage = 1;
		SendMessage sendMessage = new SendMessage(configurationId, null, sessionIdentifier, receiverVolatileId, null,
				message, 0, content, propertyMessage, senderPersistantId, readState);
		sendMessage.asynchronousSend();
	}

	/**
	 * A reader has read at least one message: we confirm its reading to the sender
	 */
	public void markMessageAsRead(long messageId) {
		new MarkMessageAsRead(configurationId, sessionIdentifier, messageId).asynchronousSend();
	}

	/**
	 * Refresh all dialog in progress and updating the interface.
	 *
	 * @param messages : new dialog to put.
	 * @return Number of unread messages.
	 */
	public int updateDialogs(List<Dialog> messages, String language) {
		// get new msg
		if (messages != null && messages.size() > 0) {
			for (Dialog dialogToUpdate : messages) {
				// The local variable user shadows the field, but buildUser still reads the field
				// for distance.
				User user = buildUser(dialogToUpdate.getOtherUser(), language);
				if (user != null) {
					Dialog dialog = getDialog(user.getPersistentId());
					if (dialog == null) {
						if (dialogToUpdate.getMessages().removeAll(deletedMessages) && dialogToUpdate.getMessages().isEmpty()) {
							continue;
						}
						dialogToUpdate.setOtherUser(user);
						dialogToUpdate.setMessagesReadStatus();
						addDialog(user.getPersistentId(), dialogToUpdate);
					} else {
						for (Message message : dialogToUpdate.getMessages()) {
							// Messages are matched with Message.equals. New ones are appended;
							// known ones only have their read state refreshed.
							if (!dialog.getMessages().contains(message)) {
								dialog.getMessages().add(message);
							} else {
								int index = dialog.getMessages().indexOf(message);
								if (index >= 0) {
									dialog.getMessages().get(index)
											.setPropertyMessageStateRead(message.getPropertyMessageStateRead());
									dialog.getMessages().get(index).setIsRead(message.getIsRead());
								}
							}
						}
						dialog.setMessagesReadStatus();
						// The dialog is stored again under the same key, so this put only
						// overwrites the existing entry.
						addDialog(user.getPersistentId(), dialog);
					}
				}
			}
		}

		int nbNewMessages = 0;
		if (dialogs.size() > 0) {
			for (String key : dialogs.keySet()) {
				Dialog d1 = getDialog(key);
				if (d1 != null) {
					User usr = d1.getOtherUser();
					if(usr != null) {
						if (usr.getConnected()) {
							// Unread messages in the dialog open on screen are not counted; that
							// dialog sets newMsgInCurrentDialog instead.
							if (currentDialog == null || (currentDialog.getOtherUser() == null)
									|| (!currentDialog.getOtherUser().getPersistentId().equals(usr.getPersistentId()))) {
								// The user passed here is the logged-in field, not the shadowing
								// local from the loop above.
								nbNewMessages += d1.getNumberOfUnreadMessage(user);
							}
							if (currentDialog != null && currentDialog.getOtherUser() != null) {
								if (currentDialog.getOtherUser().getPersistentId().equals(usr.getPersistentId())) {
									newMsgInCurrentDialog = d1.getNumberOfUnreadMessage(user) > 0;
								}
							}
						}
					}
				}
			}
		}
		// The total is clamped at 0.
		if(nbNewMessages < 0) {
			nbNewMessages = 0;
		}
		return nbNewMessages;
	}

	/**
	 * Get the dialog with a user. If it doesn't exist, an empty dialog is
     * returned without being stored.
	 *
	 * @param userFound
	 *            : user with which we want to chat.
	 * @return dialog found or created empty
	 */
	public Dialog getDialog(User userFound) {
		Dialog d;
		// A null user, or one without a stored dialog, gets a new unstored Dialog. Adding to it
		// does not register it in dialogs.
		if (userFound != null) {
			d = getDialog(userFound.getPersistentId());
		} else {
			d = null;
		}
		if (d == null) {
			d = new Dialog();
			d.setOtherUser(userFound);
		}
		return d;
	}

	/**
	 * Remove a dialogue, eg: critical error.
	 *
	 * @param otherUser
	 *            The one user with which the dialogue is removed.
	 */
	public void deleteDialog(User otherUser, Handler handler) {
		String us = otherUser.getPersistentId();

		if (us != null && us.length() > 0) {
			Dialog d = dialogs.get(us);
			if (d != null) {
				// The local dialog is removed before the server delete is sent, and the handler is
				// notified with the removed dialog under what 999009.
				synchronized (dialogs) {
					dialogs.remove(us);
					deletedMessages.addAll(d.getMessages());
				}

                List<String> array = new ArrayList<String>();
                array.add(us);
                new DeleteDialog(configurationId, sessionIdentifier, array).asynchronousSend();

                if (handler != null) {
                    android.os.Message msg = new android.os.Message();
                    msg.what = 999009;
                    msg.obj = d;
                    handler.sendMessage(msg);
                }
            }
		}
	}

	/**
	 * Obtain the dialogues with new messages.
	 */
	private ArrayList<Dialog> getDialogsWithNewMessages() {
		ArrayList<Dialog> array = null;

		if (dialogs.size() > 0) {
			for (String key : dialogs.keySet()) {
				Dialog d = getDialog(key);
				// Only connected partners with unread messages are included. Dialogs whose last
				// message is priority go first; the rest follow in hash table order.
				if (d.getNumberOfUnreadMessage(user) > 0
						&& d.getOtherUser().getConnected()) {
					if (array == null)
						array = new ArrayList<Dialog>();
					if (d.isLastMessageIsPriority()) {
						array.add(0, d);
					} else {
						array.add(d);
					}
				}
			}
		}
		// Returns null rather than an empty list when nothing matches.
		return array;
	}

	/**
	 * Get list of dialogues filtered with new messages.
	 */
	public ArrayList<Dialog> getDialogsFilteredWithNewMessages() {
		ArrayList<Dialog> array = getDialogsWithNewMessages();
		// filtering only applies with the premium or message option
		if (isOptionPremiumSubscribed() || isOptionMsgSubscribed()) {
			// The filtered count is reset only on the subscriber path; otherwise it keeps its last
			// value.
			nbNewMessagesFiltered = 0;
			ArrayList<Dialog> arrayFilters = null;
			if (array != null && array.size() > 0) {
				SelectorDialog selector = new SelectorDialog();
				for (Dialog dialog : array) {
					if (selector.accept(dialog)) {
						if (arrayFilters == null) {
							arrayFilters = new ArrayList<Dialog>();
						}
						arrayFilters.add(dialog);
					}
				}
			}

			if (arrayFilters != null && arrayFilters.size() > 0) {
				for (Dialog dialog : arrayFilters) {
					nbNewMessagesFiltered += dialog.getNumberOfUnreadMessage(user);
				}
			}
			// This may be null when the selector accepts nothing.
			return arrayFilters;
		} else {
			return array;
		}
	}

	/**
	 * Get dialog counter with at least one message sent.
	 */
	public int getDialogsCounter() {
		int counter = 0;
		if (dialogs.size() > 0) {
			for (String key : dialogs.keySet()) {
				Dialog d = getDialog(key);
				if (d != null && d.getOtherUser() != null
						&& d.isAtLeastOneMessageSent(user) && d.getOtherUser().getConnected())
					counter++;
			}
		}
		return counter;
	}

	/**
	 * Get conversations with a least one message sent ordered by dialogues
     * with new message first.
	 */
	public ArrayList<Dialog> getDialogsInProgressOrderedByNewMessages() {
		ArrayList<Dialog> array1 = null;
		ArrayList<Dialog> array2 = null;

		if (dialogs.size() > 0) {
			array1 = new ArrayList<Dialog>();
			for (String key : dialogs.keySet()) {
				Dialog d = getDialog(key);
				if (d.isAtLeastOneMessageSent(user) && d.getOtherUser().getConnected())
					array1.add(d);
			}
		}

		if (array1 != null && array1.size() > 0) {
			array2 = new ArrayList<Dialog>();
			for (Dialog d : array1) {
				// Each dialog with unread messages is inserted at the front, so among themselves
				// they end up in reverse iteration order.
				if (d.getNumberOfUnreadMessage(user) > 0) {
					array2.add(0, d);
				} else {
					array2.add(d);
				}
			}
		}
		return array2;
	}

	/**
	 * Report the abuse of a message in moderation.
	 */
	public void reportAbuseMessageToModeration(Message message, String alert) {
		ReportAbuseMessageToModeration report = new ReportAbuseMessageToModeration(configurationId, sessionIdentifier, message.getId(), alert);
		report.asynchronousSend();

		// block the abuser profile
		String us = message.getSenderPersistentIdentification();
		// The reported sender is blocked and removed from buddies locally without waiting for the
		// server.
		if (!isBlocked(us)) {
			blockedUsers.add(us);
		}
		// remove it to buddy list
		if (isBuddy(us)) {
			buddies.remove(us);
		}
		// delete the associated dialog
		Dialog dialog = getDialog(us);
		if(dialog != null) {
			// The dialog is removed without taking the dialogs lock that deleteDialog uses.
			dialogs.remove(us);
		}
	}

	/**
	 * Report the abuse of a user in moderation.
	 */
	public void reportAbuseToModeration(User us, Content content) {
		ReportAbuseToModeration report = new ReportAbuseToModeration(
				configurationId, sessionIdentifier, user.getPersistentId(), us, content);
		report.asynchronousSend();
	}

	/**
	 * Get user's contacts ( blocked or buddy list).
	 *
	 * @param type
	 *            : 0 buddy list 1 blocked list
	 * @param language
	 *            : language code ISO3 if param is NULL language will be FRA
	 * @return Users list, or null if empty or on error
	 */
	public ArrayList<User> getContacts(int type, String language) {
		GetContacts getContacts = new GetContacts(configurationId, sessionIdentifier, type);
		getContacts.synchronousSend();

		ArrayList<User> array = null;

		if (getContacts.isCodeOk()) {
			array = getContacts.getUsers();
			if (array != null && array.size() > 0) {
				for (int i = 0; i < array.size(); i++) {
					array.set(i, updateCountryLabelUser(array.get(i), language));
				}
			} else {
				// An empty answer is turned into null, which also leaves the cached lists
				// untouched below.
				array = null;
			}
		}
		if (array != null) {
			// A non-empty answer replaces the whole cached list of that type.
			if (type == 1) {
				if (blockedUsers.size() > 0) {
					blockedUsers.clear();
				}

				Iterator<User> iterator = array.iterator();
				while (iterator.hasNext()) {
					User user = iterator.next();
					blockedUsers.add(user.getPersistentId());
				}
			} else if (type == 0) {
				if (buddies.size() > 0) {
					buddies.clear();
				}
				Iterator<User> iterator = array.iterator();
				while (iterator.hasNext()) {
					User user = iterator.next();
					buddies.add(user.getPersistentId());
				}
			}
		}

		return array;
	}

	/**
	 * Add user into contacts (blocked or buddy list). The user is first removed
     * from the opposite list.
	 *
	 * @param contactType
	 *            : ref : 0 buddy list 1 blocked list
	 * @param userToAdd
	 *            : saved user
	 */
	public void addContact(int contactType, User userToAdd) {
		switch (contactType) {
		case 1:
			// A user can be in only one list, so adding to one list first removes the user from
			// the other. The handler is null here, so no message is posted.
			if (isBuddy(userToAdd.getPersistentId())) {
				removeContact(0, userToAdd, null, 0);
			}
			break;
		case 0:
			if (isBlocked(userToAdd.getPersistentId())) {
				removeContact(1, userToAdd, null, 0);
			}
			break;
		default:
			break;
		}

		int idProfile = 0;
		// A missing profile id is sent as 0.
		if (userToAdd.getProfileId() != null)
			idProfile = userToAdd.getProfileId();
		AddContact addContact = new AddContact
				(configurationId, sessionIdentifier, contactType, idProfile, userToAdd.getVolatileId());
		addContact.synchronousSend();

		// The local list is updated only when the server accepted the add.
		if (addContact.isCodeOk()) {
			switch (contactType) {
			case 1:					
				blockedUsers.add(userToAdd.getPersistentId());
				break;
			case 0:
				buddies.add(userToAdd.getPersistentId());		
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Remove a user from a list (blocked or buddy)
	 *
	 * @param contactType
	 *            : 0 buddy list 1 blocked list
	 * @param userToRemove
	 *            : user to remove
	 * @param handler
	 */
	public void removeContact(int contactType, User userToRemove, Handler handler, int whatHandler) {
		if(userToRemove != null && !TextUtils.isEmpty(userToRemove.getPersistentId())) {
			switch (contactType) {
			case 1:
				if (blockedUsers.size() > 0) {
					synchronized (blockedUsers) {
						blockedUsers.remove(userToRemove.getPersistentId());
					}
				}
				break;
			case 0:
				if (buddies.size() > 0) {
					synchronized (buddies) {
						buddies.remove(userToRemove.getPersistentId());
					}
				}
				break;
			}
		}

		// The handler is notified even when userToRemove is null or has no id.
		if (handler != null) {
			android.os.Message msg = new android.os.Message();
			msg.what = whatHandler;
			msg.obj = userToRemove;
			handler.sendMessage(msg);
		}

		// The server delete is sent only for VIP users; other users are removed locally only.
		if(userToRemove != null && userToRemove.isVip()) {
			new DeleteContact(configurationId, sessionIdentifier, contactType,
					UserUtils.getProfileId(userToRemove.getPersistentId())).asynchronousSend();
		}
	}

	/** Check if incentive messages apply to receiver */
	public boolean isIncentiveMessageToSend(User receiverUser) {
		boolean isSent = false;
		if (!isOptionPremiumSubscribed() && !isAllOptionsSubscriber()) {
			// Promos are sent only to users not yet in the map, and only while it holds fewer than
			// 5 entries. A null map allows sending.
			if (messagesPromoOption == null || (messagesPromoOption.size() < 5 && !messagesPromoOption.containsKey(receiverUser.getPersistentId()))) {
				isSent = true;
			}
		}
		return isSent;
	}

	/** Send the RTDN purchase token */
	public void setRTDNPurchaseToken(String purchaseToken) {
		SetRTDNPurchaseToken setRTDNPurchaseToken = new SetRTDNPurchaseToken(configurationId, user.getProfileId(), purchaseToken);
		setRTDNPurchaseToken.synchronousSend();
	}

	/** Get last RTDN type by product */
	public ArrayList<LastRTDNTypeByProduct> getLastRTDNTypeByProduct() {
		List<String> subscriptionsSku = InAppBillingUtils.getSubscriptionsSku();
		ArrayList<LastRTDNTypeByProduct> lastRTDNTypeByProducts = null;
		if(subscriptionsSku.size() > 0) {
			String[] subscriptionsSkuTable = subscriptionsSku.toArray(new String[subscriptionsSku.size()]);
			GetLastRTDNTypeByProduct getPreviousSubsPurchase = new GetLastRTDNTypeByProduct(configurationId, user.getProfileId(), subscriptionsSkuTable);
			getPreviousSubsPurchase.synchronousSend();
			if(getPreviousSubsPurchase.isCodeOk()) {
				lastRTDNTypeByProducts = getPreviousSubsPurchase.getLastRTDNTypeByProducts();
			}
		}
		return lastRTDNTypeByProducts;
	}

	/**
	 * Get application configuration.
	 *
	 * @return 0 everything of OK.
	 */
	public int getConfigurationApplication() {
		GetConfiguration configuration = new GetConfiguration(configurationId);
		configuration.synchronousSend();
		this.configuration = configuration.getConfiguration();
		return configuration.getErrorCode();
	}

	public boolean isIPAddressBlocked() {
		IsIPAddressBlocked isIPAddressBlocked = new IsIPAddressBlocked(configurationId);
		isIPAddressBlocked.synchronousSend();

		// A failed request counts as not blocked.
		return isIPAddressBlocked.isCodeOk() && isIPAddressBlocked.isBlocked();
	}

	/**
	 * Check, if site is correct for the county.
	 *
	 * @return name and url to redirect to, or null if allowed
	 */
	public String[] getUrlRedirectIfNotAllowed() {
		IsAllowedToConnect check = new IsAllowedToConnect(configurationId, MobileUtils.getMobileIdentifier(), userLocation);
		check.postSynchronousSend();
		if (check.isCodeOk()) {
			// A failed check returns null, which callers treat the same as allowed.
			if (!check.isAllowed()) {
				return new String[] { check.getName(), check.getUrl() };
			}
		}
		return null;
	}

	/**
	 * Get the code country, & the region with the user's GPS position.
	 *
	 * @return null in case of error
	 */
	public String[] getCountryAndSubdivision() {
		Localization localization = new Localization(configurationId, userLocation);
		localization.synchronousSend();
		if(localization.getErrorCode() == 0) {
			return new String[] { localization.getCountryCode(), localization.getSubdivisionId() };
		}
		return null;
	}

	/**
	 * Get countries list.
	 *
	 * @param code
	 *            : ISO3 language code
	 */
	public void getCountries(String code) {
		// Countries are fetched once; later calls reuse the cache whatever language is asked for.
		if (countries == null || countries.size() == 0) {
			String iso3Language = getLanguageFromConstant(code);
			GetCountries getCountries = new GetCountries(configurationId,iso3Language);
			getCountries.synchronousSend();
			countries = getCountries.getCountries();
		}
	}

	/**
	 * Map a language constant to the language code sent to the server.
	 */
	private String getLanguageFromConstant(String constLanguage) {
		String language;

		// Empty input falls back to "EN". The codes in the list pass through, anything else
		// becomes "EN".
		if (TextUtils.isEmpty(constLanguage)) {
			constLanguage = "EN";
		}
		
		if (constLanguage.equalsIgnoreCase("FRA") // French
				|| constLanguage.equalsIgnoreCase("ESP")
				|| constLanguage.equalsIgnoreCase("SPA") // Spanish
				|| constLanguage.equalsIgnoreCase("ITA") // Italian
				|| constLanguage.equalsIgnoreCase("ZHO") // Chinese
				|| constLanguage.equalsIgnoreCase("THA") // Thai
				|| constLanguage.equalsIgnoreCase("IND") // Indonesian
				|| constLanguage.equalsIgnoreCase("HIN")) { // Hindi
			language = constLanguage;
		} else {
			language = "EN";
		}

		// Aliases are normalised after the check, so "SPA" becomes "ESP", "ZHO" becomes "ZH" and
		// "HIN" becomes "IND".
		if (language.equalsIgnoreCase("SPA")) {
			language = "ESP";
		} else if (language.equalsIgnoreCase("ZHO")) {
			language = "ZH";
		} else if (language.equalsIgnoreCase("HIN")) {
			language = "IND";
		}

		return language;
	}

	/**
	 * Get departments list by country code.
	 *
	 * @param countryISO3
	 *            : country code iso 3 (FRA,GBR,BEL...)
	 */
	public void getDepartments(String countryISO3) {
		GetDepartments getDepartments = new GetDepartments(configurationId, countryISO3);
		getDepartments.synchronousSend();
		departments = getDepartments.getDepartments();
	}

	/**
	 * Send mail hotline.
	 *
	 * @param senderUserAddress
	 *            : sender address (user address)
	 * @param destinationAddress
	 *            : target address
	 * @param mailTitle
	 *            : mail title
	 * @param mailText
	 *            : mail text
	 * @param applicationName
	 *            : application name
	 * @param applicationVersion
	 *            : application version
	 * @param deviceMobileIdentifier
	 *            : device identifier (mobile phone)
	 * @param deviceMobileScreenSolution
	 *            : device resolution (mobile phone)
	 * @param deviceMobileScreenDensity
	 *            : devise density (mobile phone)
	 * @param applicationSDK
	 *            : application SDK
	 * @param deviceMobileModel
	 *            : devise model (mobile phone)
	 * @param mobileConnectionType
	 *            : connection type
	 */
	public void sendMailHotline(String senderUserAddress, String destinationAddress, String mailTitle,
							String mailText, String applicationName, String applicationVersion,
							String deviceMobileIdentifier, String deviceMobileScreenSolution,
							String deviceMobileScreenDensity, String applicationSDK, String deviceMobileModel,
							String mobileConnectionType) {

		SendMailHotline hotline = new SendMailHotline(configurationId,
				sessionIdentifier,
				user != null && !TextUtils.isEmpty(user.getPersistentId()) ? user.getPersistentId() : null,
				senderUserAddress, destinationAddress, mailTitle,
				mailText, applicationName, applicationVersion,
				deviceMobileIdentifier, deviceMobileScreenSolution,
				deviceMobileScreenDensity, applicationSDK,
				deviceMobileModel, mobileConnectionType);
		hotline.asynchronousSend();
	}

    // **********************************
	// * test & manipulation
	// **********************************

	/**
	 * Test if VIP user (this test not valid with bot).
	 *
	 * @param u
	 * @return true if VIP user
	 */
	public boolean isVIPUser(User u) {
		if (u != null && u.getProfileId() != null && u.getProfileId() > 0)
			return true;
		return false;
	}

	/**
	 * Test if VIP bot.
	 *
	 * @param u
	 * @return true if VIP.
	 */
	public boolean isVIPBot(User u) {
		if (u != null && u.getMedia() != null
				&& u.getMedia() == 105
				&& !TextUtils.isEmpty(u.getTchatchePassPseudo())
				&& u.getProfileId() == null) {
			return true;
		}
		return false;
	}


	private User updateCountryLabelUser(User userFound, String language) {
		if (TextUtils.isEmpty(userFound.getCountryLabel())) {
			if (countries == null || countries.size() <= 0) {
				// The default here is "FRA", and "CHN" is mapped to "ZHO" before the lookup.
				if (TextUtils.isEmpty(language))
					language = "FRA";
				else if (language.equalsIgnoreCase("CHN")) {
					language = "ZHO";
				}
				getCountries(language);
			}
			if (countries != null && countries.size() > 0) {
				if (!TextUtils.isEmpty(userFound.getCountry())) {
					for (Country c : countries) {
						// Country codes are matched case-insensitively, and the first match wins.
						if (c.getIsoApha3Code().equalsIgnoreCase(
								userFound.getCountry())) {
							userFound.setCountryLabel(c.getLabel());
							break;
						}
					}
				}
			}
		}
		return userFound;
	}

	/**
	 * Add information to the user.
	 *
	 * @param userFound
	 * @param language
	 *            : language when this method it's used to get country
	 */
	private User buildUser(User userFound, String language) {
		// Nothing is added unless a user is logged in, since distance needs its coordinates.
		if (user != null && userFound != null) {
			// Distance
			if (user.isGpsCoordinate() && userFound.isGpsCoordinate()) {
				float distance = GPSUtils.getDistance(user.getLatitude(),
						user.getLongitude(), userFound.getLatitude(),
						userFound.getLongitude());
				// Distances under 1000 show as "0"; anything else is whole thousands plus one, so
				// 1000 gives "2" and 2500 gives "3". The value is kept as a string.
				if (distance < 1000) {
					userFound.setDistanceFromCurrentUser(Integer.toString(0));
				} else {
					userFound
							.setDistanceFromCurrentUser(Integer
									.toString((int) (distance / 1000) + 1));
				}
			}

			if (userFound.getCountryLabel() == null
					|| userFound.getCountryLabel().length() <= 0) {
				if (countries == null || countries.size() <= 0) {
					if (language != null && language.length() > 0) {
						if (language.equalsIgnoreCase("CHN"))
							language = "ZHO";
					} else {
						language = "FRA";
					}
					getCountries(language);
				}
				if (countries != null && countries.size() > 0) {
					if (userFound.getCountry() != null
							&& userFound.getCountry().length() > 0) {
						for (Country c : countries) {
							if (c.getIsoApha3Code().equalsIgnoreCase(
									userFound.getCountry())) {
								userFound.setCountryLabel(c.getLabel());
								break;
							}
						}
					}
				}
			}
		}
		return userFound;
	}

	// **********************************
	// * Destroy Manager.
	// **********************************
	public void destroy() {
		// Logout comes first, while the session id is still known; local lists are cleared
		// afterwards.
		logout();
		dialogs.clear();
		buddies.clear();
		blockedUsers.clear();
	}

	public boolean isAppOnlyForMan() {
		return configurationId
				.equalsIgnoreCase("cybermen-123MM-android");
	}
	
	public boolean isAppOnlyLGBT() {
		return (configurationId.equalsIgnoreCase("ogay-123MM-android")
				|| configurationId.equalsIgnoreCase("urbangay-123MM-android"));
	}

	public boolean isPackPremiumAvailable() {
		return !TextUtils.isEmpty(ChatApplication.getInstance().getString(com.m123.chat.android.library.R.string.PACKPREMIUM_SUBSCRIPTION_ID));
	}


	// **********************************
	// * Getters/Setters
	// **********************************

	/**
	 * Get countrie list.
	 *
	 * @return countrie list or null
	 */
	public ArrayList<Country> getCountryList() {
		return countries;
	}

	/**
	 * Get departments list.
	 *
	 * @return Department
	 */
	public ArrayList<Department> getDepartmentList() {
		return departments;
	}

	/*
	 * Is the user associated to the identifier in the buddy list.
	 */
	public boolean isBuddy(String persistentId) {
		return buddies.contains(persistentId);
	}

	/*
	 * Is the user in the blocked list.
	 */
	public boolean isBlocked(String persistentId) {
		return blockedUsers.contains(persistentId);
	}

	public int getNbNewFollowers() {
		return nbNewFollowers;
	}

	public void setNbNewFollowers(int nbNewFollowers) {
		this.nbNewFollowers = nbNewFollowers;
	}

	public ArrayList<User> getUsersWithCriteriaToLiveList() {
		return usersWithCriteriaToLive;
	}

	public Dialog getDialog(String id) {
		return dialogs.get(id);
	}

	public void addDialog(String id, Dialog dialog) {
		dialogs.put(id, dialog);
	}

	public Dialog getCurrentDialog() {
		return currentDialog;
	}

	public void setCurrentDialog(Dialog currentDialog) {
		this.currentDialog = currentDialog;
	}

	public User getUser() {
		return user;
	}

	public Hashtable<String, Dialog> getDialogs() {
		return dialogs;
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	public List<Content> getContentsUploaded() {
		return contentsUploaded;
	}

	public void setContentsUploaded(List<Content> contentsUploaded) {
		this.contentsUploaded = contentsUploaded;
	}

	public String getConfigurationId() {
		return configurationId;
	}

	public boolean isOptionPremiumSubscribed() {
		return optionPremiumSubscribed;
	}

	public boolean isAllOptionsSubscriber() {
		return optionVoiceSubscribed && optionMsgSubscribed && optionAdSubscribed;
	}

	public boolean isAtLeastOneOptionsSubscriber() {
		return optionVoiceSubscribed || optionMsgSubscribed || optionAdSubscribed;
	}

	public void setOptionPremiumSubscribed(boolean optionPremiumSubscribed) {
		this.optionPremiumSubscribed = optionPremiumSubscribed;
	}

	public boolean isOptionVoiceSubscribed() {
		return optionVoiceSubscribed;
	}

	public void setOptionVoiceSubscribed(boolean optionVoiceSubscribed) {
		this.optionVoiceSubscribed = optionVoiceSubscribed;
	}

	public boolean isOptionMsgSubscribed() {
		return optionMsgSubscribed;
	}

	public void setOptionMsgSubscribed(boolean optionMsgSubscribed) {
		this.optionMsgSubscribed = optionMsgSubscribed;
	}

	public boolean isOptionAdSubscribed() {
		return optionAdSubscribed;
	}

	public void setOptionAdSubscribed(boolean optionAdSubscribed) {
		this.optionAdSubscribed = optionAdSubscribed;
	}

	public LinkedHashMap<String, Integer> getMessagesPromoOption() {
		return messagesPromoOption;
	}

	public boolean isUserFromSns() {
		return userFromSns;
	}

	public void setUserFromSns(boolean userFromSns) {
		this.userFromSns = userFromSns;
	}

	public int getNbNewMessagesFiltered() {
		return nbNewMessagesFiltered;
	}

	public String getPremiumPrice() {
		return premiumPrice;
	}

	public void setPremiumPrice(String premiumPrice) {
		this.premiumPrice = premiumPrice;
	}

	public String getVoicePrice() {
		return voicePrice;
	}

	public void setVoicePrice(String voicePrice) {
		this.voicePrice = voicePrice;
	}

	public String getMsgPrice() {
		return msgPrice;
	}

	public void setMsgPrice(String msgPrice) {
		this.msgPrice = msgPrice;
	}

	public String getAdPrice() {
		return adPrice;
	}

	public void setAdPrice(String adPrice) {
		this.adPrice = adPrice;
	}

	public boolean isNewMsgInCurrentDialog() {
		return newMsgInCurrentDialog;
	}

	public String getLatitude() {
		// Null when there is no location, which connectToLive treats as "keep current
		// coordinates".
		return userLocation != null ?
				Double.toString(userLocation.getLatitude()) : null;
	}

	public String getLongitude() {
		return userLocation != null ?
				Double.toString(userLocation.getLongitude()) : null;
	}

	public void setNewMessagesCountThreadForceRun(boolean newMessagesCountThreadForceRun) {
	}
}
