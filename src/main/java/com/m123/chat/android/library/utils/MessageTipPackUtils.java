package com.m123.chat.android.library.utils;

import android.text.TextUtils;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;

import java.util.Locale;

/**
 * The promo messages put in a conversation for the options the user has not subscribed. The n-th
 * promo (n = the promos already recorded in the manager) is the one that the chat opens on a tap
 * (ChatMessagesAdapter): 0 priority messages and 1 read reports (messaging option), 2 the voice
 * option, 3 the no-advert option; there is none after.
 */
public class MessageTipPackUtils {

	/**
	 * @return the HTML text of the next promo, or "" when there is none or the user already holds
	 * its option
	 */
	public static String getMessageTipPackText(Manager manager) {
		String title;
		String description;
		String price;
		int defaultPriceId;
		// -1 from getNextPromo falls to the default and gives "".
		switch (getNextPromo(manager)) {
			case 0:
				title = getString(R.string.promoTM1Title);
				description = getString(R.string.promoTMDescription);
				price = manager.getMsgPrice();
				defaultPriceId = R.string.tmPriceDefault;
				break;
			case 1:
				title = getString(R.string.promoTM2Title);
				description = getString(R.string.promoTMDescription);
				price = manager.getMsgPrice();
				defaultPriceId = R.string.tmPriceDefault;
				break;
			case 2:
				title = getString(R.string.promoVoiceTitle);
				description = getString(R.string.promoVoiceDescription);
				price = manager.getVoicePrice();
				defaultPriceId = R.string.voicePriceDefault;
				break;
			case 3:
				title = getString(R.string.promoNATitle);
				description = getString(R.string.promoNADescription);
				price = manager.getAdPrice();
				defaultPriceId = R.string.naPriceDefault;
				break;
			default:
				return "";
		}
		// A missing or empty price falls back to the promo's default price resource, so the text
		// always shows one.
		if (TextUtils.isEmpty(price)) {
			price = getString(defaultPriceId);
		}
		// Title, description and price go into the HTML as they are.
		return "<b>" + title + "</b><br/>" + description + "<br/><b>" + price + " " + getString(R.string.pricePerMonth) + "</b>";
	}

	/**
	 * @return the drawable of the next promo, or 0 when it has none
	 */
	public static int getMessageTipPackDrawable(Manager manager) {
		switch (getNextPromo(manager)) {
			case 0:
				// getISO3Language gives a three-letter code, compared without case. Promo 3 has no
				// drawable and gets 0.
				return Locale.getDefault().getISO3Language().equalsIgnoreCase("FRA")
						? R.drawable.message_priority_fr : R.drawable.message_priority;
			case 1:
				return R.drawable.msg_read;
			case 2:
				return R.drawable.message_voice;
			default:
				return 0;
		}
	}

	/**
	 * @return the index of the next promo, or -1 when the user holds its option or all of them
	 */
	private static int getNextPromo(Manager manager) {
		// Premium or all options suppresses every promo, whatever the count.
		if (manager == null || manager.isOptionPremiumSubscribed() || manager.isAllOptionsSubscriber()) {
			return -1;
		}
		// A null list counts as no promo recorded yet, so the first promo is 0.
		int index = manager.getMessagesPromoOption() != null ? manager.getMessagesPromoOption().size() : 0;
		boolean subscribed;
		switch (index) {
			case 0:
			case 1:
				// Promos 0 and 1 both sell the messaging option.
				subscribed = manager.isOptionMsgSubscribed();
				break;
			case 2:
				subscribed = manager.isOptionVoiceSubscribed();
				break;
			case 3:
				subscribed = manager.isOptionAdSubscribed();
				break;
			default:
				// Four or more promos recorded: none is left to show.
				return -1;
		}
		return subscribed ? -1 : index;
	}

	private static String getString(int resId) {
		return ChatApplication.getInstance().getString(resId);
	}
}
