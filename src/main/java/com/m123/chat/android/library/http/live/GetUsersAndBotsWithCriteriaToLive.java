package com.m123.chat.android.library.http.live;

import android.text.TextUtils;

import com.m123.chat.android.library.bean.CriteriaUser;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxUsersHandler;

import java.util.ArrayList;

import org.xml.sax.XMLReader;

/**
 * Paged user and bot search; each optional criterion is sent only when it holds a usable value.
 */
public class GetUsersAndBotsWithCriteriaToLive extends LoggedRequest {
	/** Nom de la fonction sur le serveur distant */
	private final static String HTTP_FUNCTION = "live/list/withbots";

	/** Liste des utilisateurs	 */
	private ArrayList<User> users = new ArrayList<>();
	private SaxUsersHandler saxHandler = new SaxUsersHandler();

	/**
	 * Constructeur par défaut
	 *
	 * @param bundleId Identifiant de configuration
	 * @param sessionIdentifier Identifiant de session
	 * @param page numero de la page
	 * @param criteres Critères de la recherche
	 */
	public GetUsersAndBotsWithCriteriaToLive(String bundleId, String sessionIdentifier, int page,CriteriaUser criteres) {
		// criteres must not be null; it is read right after this call.
		super(HTTP_FUNCTION, sessionIdentifier, bundleId);
		//On ajoute le numero de la page a la recherche
		if (page >= 0) {
			// A negative page leaves the argument out, e.g. page -1 sends no page.
			addArguments("page", Integer.toString(page));
		}
		//On ajoute les criteres a la recherche
		if ( criteres.getMax() > 0) {
			addArguments("max", Integer.toString(criteres.getMax()));
		}
		if ( criteres.getSex() >= 0 ){
			// A negative sex means no filter; 0 is still sent.
			addArguments("sex", Integer.toString(criteres.getSex()));
		}
		if ( !TextUtils.isEmpty(criteres.getNickname())) {
			// Wrapped in CDATA so free text can travel inside the XML body.
			addArguments("nickname", "<![CDATA["+criteres.getNickname()+"]]>");
		}
		if (!TextUtils.isEmpty(criteres.getKeyword())){
			addArguments("keyword","<![CDATA["+criteres.getKeyword()+"]]>");
		}
		if( criteres.isOnlyUsersWithPicture() ){
			addArguments("onlyUsersWithPicture", Boolean.toString(criteres.isOnlyUsersWithPicture()));
		}
		if (criteres.isOnlyWithAlbums()) {
			addArguments("onlyUsersWithImagesAlbums", Boolean.toString(criteres.isOnlyWithAlbums()));
		}
		if (!TextUtils.isEmpty(criteres.getCountryISO3())) {
			addArguments("country", criteres.getCountryISO3());
		}
		if (!TextUtils.isEmpty(criteres.getDepartment())){
			if (criteres.getDepartment().indexOf(',') >= 0) {
				// A comma-separated list is sent as several values, e.g. "a,b" gives two
				// department arguments.
				addArguments("department", criteres.getDepartment().split(","));
			} else {
				addArguments("department", criteres.getDepartment());
			}
		}
		// on ajoute les ages mini maxi pour la recherche
		if (criteres.getAgeMin() > 0) {
			addArguments("ageMin", Integer.toString(criteres.getAgeMin()));
		}
		if (criteres.getAgeMax() > 0) {
			addArguments("ageMax", Integer.toString(criteres.getAgeMax()));
		}
		// Sort type is fixed to 4 for every search.
		addArguments("sortType", Integer.toString(4));
		// Inverted: only connected users means no offline users.
		addArguments("withOfflineUsers", Boolean.toString(!criteres.isOnlyConnected()));
		// A service type of 0 or below is sent as -1; datingType below follows the same rule.
		addArguments("serviceType", Integer.toString(criteres.getServiceType() > 0 ? criteres.getServiceType() : -1));
		addArguments("datingSex", Integer.toString(criteres.getDatingSex()));
		addArguments("datingType", Integer.toString(criteres.getDatingType() > 0 ? criteres.getDatingType() : -1));
		addArguments("distanceMin", Integer.toString(criteres.getDistanceMin()));
		addArguments("distanceMax", Integer.toString(criteres.getDistanceMax()));
		// The bot filter reuses the user sex, sent even when negative.
		addArguments("botSex", Integer.toString(criteres.getSex()));
	}

	/**
	 * Opérations a faire avant le traitement du XML
	 */
	@Override
	protected void beforeParsing(XMLReader xmlReader) {
		xmlReader.setContentHandler(saxHandler);
	}

	/**
	 * Opérations a faire après le traitement du XML
	 */
	@Override
	protected void afterParsing() {
		// Replaces the empty starting list with the handler's list.
		users = saxHandler.getUsers();
	}

	/*Getters*/
	/**
	 * @return the users
	 */
	public ArrayList<User> getUsers() {
		return users;
	}

	/**
	 * @return le SaxHandler de la classe
	 */
	@Override
	protected SaxHandler getSaxHandler() {
		return saxHandler;
	}
}
