package com.gardalio.mobile.android.fragments;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.WSApplication;

import java.util.Arrays;

/**
 * Maps a card.io card type name to its position in R.array.credit_card_types; types the form
 * does not offer give the placeholder position 0.
 */
final class CardTypeLookup {

	private CardTypeLookup() {
	}

	static int indexOf(String cardIoTypeName) {
		String brand;
		if ("VISA".equals(cardIoTypeName)) {
			brand = "Visa";
		} else if ("MASTERCARD".equals(cardIoTypeName)) {
			brand = "MasterCard";
		} else if ("AMEX".equals(cardIoTypeName)) {
			brand = WSApplication.getInstance().getString(R.string.american_express);
		} else if ("DISCOVER".equals(cardIoTypeName)) {
			brand = "Discover Card";
		} else if ("DINERSCLUB".equals(cardIoTypeName)) {
			brand = "Diners Club";
		} else if ("JCB".equals(cardIoTypeName)) {
			brand = "JCB";
		} else {
			return 0;
		}
		String[] types = WSApplication.getInstance().getResources().getStringArray(R.array.credit_card_types);
		return Math.max(0, Arrays.asList(types).indexOf(brand));
	}
}
