/*
 * Every method returns nothing, so a caller cannot learn from it whether an event reached either
 * destination, and most calls carry no data beyond their own name.
 */
package com.gardalio.mobile.android.tracking;

/**
 * The app's usage events, sent to the tracking web service and the analytics tracker.
 */
public interface TrackingService
{
	void sendHeartbeat();

	/**
	 * firstTime is sent along with the PIN creation event.
	 */
	void trackPinCreate(boolean firstTime);

	void doNothing();

	void trackCreditCardView(String view);

	void trackCreditCardAdd(String value);

	void trackCreditCardDelete(String value);

	void trackCreditCardDemo();

	void trackFastPayClicked();

	void trackOpenFinancialAccount(String name);

	void trackUsedFieldSearch();

	void trackSwitchToSearchTab();

	void trackSwitchToServicesTab();

	void trackSwitchToCreditCardTab();

	void trackClickAddFinancialAccount();

	void trackClickAddOtherAccount();

	void trackAppOpened();

	void trackAccountCounts();

	/**
	 * Sends a named int parameter and a named string action together as one event.
	 */
	void trackTrustedNetworkAction(String parameterName, int parameterValue, String actionName, String actionValue);

	void trackActivationStatus();

	void trackActivationInvalid();

	void trackLoginSuccess();

	/**
	 * wouldRate goes along with the event that the rating prompt was shown.
	 */
	void trackRatingDisplayed(boolean wouldRate);

	void trackRatingYes();

	void trackRatingLater();

	void trackRatingNo();

	void trackGreenBarDisplayed();

	void trackGreenBarAction();

	void trackGreenBarCancel();

	void trackGreenBarFaded();

	void trackSyncClicked();

	void trackSyncStarted();

	void trackSyncCancelled();

	void trackSyncFailed();

	void trackSyncSucceeded();
}
