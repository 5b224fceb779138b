package com.m123.chat.android.library.http.live.message;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxSendMessageHandler;

import org.xml.sax.XMLReader;

/**
 * Sends a chat message by one of three server functions, chosen by constructor, and reports the
 * outcome to the UI thread handler.
 */
public class SendMessage extends LoggedRequest {
	/**
	 * Nom de la fonction sur le serveur distant
	 */
	private final static String HTTP_FUNCTION = "dialog/messages/send";

	/**
	 * Nom de la fonction sur le serveur distant pour les messages automatique
	 */
	private final static String HTTP_FUNCTION_AUTO = "dialog/messages/send/auto";

	/**
	 * Nom de la fonction sur le serveur distant pour l'envoi par identifiant avec état de lecture
	 */
	private final static String HTTP_FUNCTION_BY_ID_AND_READSTATE = "dialog/messages/sendByIdentificationAndReadState";

	/** message envoyé */
	private String text = null;

	/** content ajouté */
	private Content content = null;

	/** receiverPseudo */
	private String messageReceiverPseudo = null;

	/** senderPersistentId */
	private String senderPersistentId = null;

	private SaxSendMessageHandler saxHandler = new SaxSendMessageHandler();

	/**
	 * Constructeur par défaut
	 *
	 * @param sessionIdentifier
	 *            Identifiant de session
	 * @param receiverUserVolatileIdentifier
	 *            Identifiant de l'utilisateur récepteur du message unique pour
	 *            une connexion
	 * @param receiverUserPersistentIdentifier
	 *            Identifiant de l'utilisateur récepteur du message
	 * @param message
	 *            Message
	 * @param relatedMessageId
	 *            Identifiant du message d'origine
	 * @param messageContent
	 *            contenu
	 */
	public SendMessage(String bundleId, Handler UIthreadHandler, String sessionIdentifier, long receiverUserVolatileIdentifier, String receiverUserPersistentIdentifier,
					   String message, long relatedMessageId, Content messageContent, String messageReceiverPseudo, short sortType) {
		// Plain send: no sender id, so the reply is never flagged automatic.
		super(UIthreadHandler, HTTP_FUNCTION, sessionIdentifier, bundleId);

		// on set aussi de façon autonome les infos
		this.text = message;
		// Text, content and pseudo are kept because the reply holds only the message id and user.
		this.content = messageContent;

		this.messageReceiverPseudo = messageReceiverPseudo;
		// on ajoute les arguments
		addArguments(receiverUserVolatileIdentifier, receiverUserPersistentIdentifier, message, relatedMessageId, messageContent, sortType);
	}

	/**
	 * Constructeur pour les messages automatiques
	 *
	 * @param sessionIdentifier
	 *            Identifiant de session
	 * @param receiverUserVolatileIdentifier
	 *            Identifiant de l'utilisateur récepteur du message unique pour
	 *            une connexion
	 * @param receiverUserPersistentIdentifier
	 *            Identifiant de l'utilisateur récepteur du message
	 * @param message
	 *            Message
	 * @param relatedMessageId
	 *            Identifiant du message d'origine
	 * @param messageContent
	 *            contenu
	 * @param senderPersistentIdentification
	 *            Identifiant de l'utilisateur expéditeur
	 */
	public SendMessage(String bundleId, Handler UIthreadHandler, String sessionIdentifier, long receiverUserVolatileIdentifier, String receiverUserPersistentIdentifier, String message, long relatedMessageId,
					   Content messageContent, String messageReceiverPseudo, short sortType, String senderPersistentIdentification) {
		// Automatic send: keeping the sender id makes afterParsing flag the message as automatic.
		super(UIthreadHandler, HTTP_FUNCTION_AUTO, sessionIdentifier, bundleId);

		// on set aussi de façon autonome les infos
		this.text = message;
		this.content = messageContent;

		this.messageReceiverPseudo = messageReceiverPseudo;
		// on ajoute l'expéditeur du message
		this.senderPersistentId = senderPersistentIdentification;
		addArguments("senderIdentification", senderPersistentIdentification);
		// et on ajoute les arguments
		addArguments(receiverUserVolatileIdentifier, receiverUserPersistentIdentifier, message, relatedMessageId, messageContent, sortType);
	}

	public SendMessage(String bundleId, Handler UIthreadHandler, String sessionIdentifier, long receiverUserVolatileIdentifier, String receiverUserPersistentIdentifier, String message, long relatedMessageId, Content messageContent,
					   short sortType, String senderPersistentIdentification, boolean readState) {
		// Sends with a read state; the sender id is sent but not kept, and no pseudo is stored, so
		// an error never carries one.
		super(UIthreadHandler, HTTP_FUNCTION_BY_ID_AND_READSTATE, sessionIdentifier, bundleId);

		// on set aussi de façon autonome les infos
		this.text = message;
		this.content = messageContent;

		// on ajoute l'expéditeur du message
		addArguments("senderIdentification", senderPersistentIdentification);
		addArguments("readState", Boolean.toString(readState));
		// et on ajoute les arguments
		addArguments(receiverUserVolatileIdentifier, receiverUserPersistentIdentifier, message, relatedMessageId, messageContent, sortType);
	}

	/**
	 * Ajoute les arguments à la requête
	 * @param recipientVolatileId
	 * @param recipientPersistentId
	 * @param text
	 * @param originalMessageId
	 * @param content
	 * @param priority
	 */
	private void addArguments(long recipientVolatileId, String recipientPersistentId, String text, long originalMessageId, Content content, short priority) {
		// Order of arguments is the order they are added; volatile id is always sent, even when 0.
		addArguments("recipientVolatileId", Long.toString(recipientVolatileId));
		addArguments("recipientPersistentId", recipientPersistentId);
		// Empty or null text becomes eight spaces inside CDATA, so the text argument is never
		// empty.
		addArguments("text", "<![CDATA[" + (TextUtils.isEmpty(text) ? "        " : text) + "]]>");
		if (originalMessageId > 0) {
			// A related id of 0 or below means no original message and is left out.
			addArguments("originalMessageId", Long.toString(originalMessageId));
		}
		if(content != null){
			// Content is sent as inline XML fragments of base, id and type.
			addArguments("contents", "<base>"+content.getBase()+"</base><id>"+content.getId()+"</id><type>"+content.getType()+"</type>");
		}
		addArguments("priority", Short.toString(priority));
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
		// cas de la reponse
		if (errorCode == 0) {
			// on créé le dico et on y met l'id récuperé dans le handler ainsi
			// que le message correspondant à l'identifiant du message
			Bundle bundle = new Bundle();
			// Built only on success; message id and user come from the parsed reply.
			bundle.putLong("messageId", saxHandler.getMessageId());
			bundle.putString("messageText", text);
			bundle.putParcelable("USER",saxHandler.getUser());
			if (content != null) {
				// on place les contenus et le content type pour l'affichage
				bundle.putParcelable("messageContents", content);
			}
			// Set only by the automatic constructor.
			if (!TextUtils.isEmpty(senderPersistentId)) {
				bundle.putBoolean("messageAutomatic", true);
			}
			// on notifie ensuite a l'UI thread handler pour lui donner le message envoyé
			sendMessage(999008, bundle);
		}
		// cas de l'erreur et presence d'un pseudo du destinataire
		else if (!TextUtils.isEmpty(messageReceiverPseudo)) {
			// On error with a known receiver pseudo, it goes with the code so the UI can name the
			// receiver.
			Bundle bundle = new Bundle();
			bundle.putString("messageReceiverPseudo", messageReceiverPseudo);
			sendMessage(errorCode, bundle);
		}
		// cas de l'erreur dans les autres cas
		else {
			// Other errors send only the code.
			sendMessage(errorCode);
		}
	}

	/*getters*/

	/**
	 * @return le SaxHandler de la classe
	 */
	@Override
	protected SaxHandler getSaxHandler() {
		return saxHandler;
	}
}
