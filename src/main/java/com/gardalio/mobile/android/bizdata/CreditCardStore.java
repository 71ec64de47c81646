package com.gardalio.mobile.android.bizdata;

import com.gardalio.mobile.android.database.DatabaseAccessObject;
import com.gardalio.mobile.android.tracking.TrackingManager;

import java.util.List;

/**
 * A simple class to hold credit cards
 */
public class CreditCardStore {
	/**
	 * Created lazily by getInstance. The store holds no card state itself; all cards live in
	 * DatabaseAccessObject under DataType.CREDIT_CARD.
	 */
	private static CreditCardStore instance;

	/**
	 * Singleton Pattern
	 */
	public static CreditCardStore getInstance(){
		if(instance == null){
			instance = new CreditCardStore();
		}
		return instance;
	}

	/**
	 * Adds a credit card to store, returns an int validation code
	 * @param card
	 * @param key
	 * @return
	 */
	public int addCard(CreditCard2 card, byte[] key){
		// Return codes: 0 added, 1 alias already used, 2 a card with this key already exists, 3
		// the vault key did not verify or did not encrypt the card.
		int returnCode = 0; //denotes a success
		
		// first, check for duplicates
		boolean isDuplicate = hasDuplicate(card, false);
		
		// The checks run in this order so the key is verified, and the card encrypted, only once
		// the alias and the key are known to be free.
		if(isDuplicate){
			returnCode = 1; //denotes a duplicate entry
		}
		else{
			// look for a credit card with the same key first
			CreditCard2 c = DatabaseAccessObject.getInstance().getDataObject(
					DataType.CREDIT_CARD, card.getKey(), CreditCard2.class);
			
			if(c != null){
				returnCode = 2; //denotes key collision
			}
			else{
				// ensure the key verifies before adding card
				if(!VaultKeyManager.verifyKey(key)){
					returnCode = 3;
				}
				else{
					// Only fields that are not already encrypted get encrypted, and the card
					// passed in is changed in place. A card left partly plain is not stored.
					card.encrypt(key);
					if(!card.isComplete()){
						returnCode = 3;
					}
					else{
						card.setTimeCreated(System.currentTimeMillis());
						DatabaseAccessObject.getInstance().insertDataObject(
								DataType.CREDIT_CARD, card.getKey(), card);
						TrackingManager.getInstance().trackAccountCounts();
					}
				}
			}
		}
		
		return returnCode;
	}

	/**
	 * Update an existing card
	 *
	 * @param card
	 *            the card that will replace the stored one
	 * @param key
	 *            the key used to encrypt the card
	 * @return a validation code
	 */
	public int updateCard(CreditCard2 card, byte[] key) {
		int returnCode = 0; // denotes a success
		// first, check for duplicates
		boolean isDuplicate = hasDuplicate(card, true);
		// Same codes as addCard, except that 2 here means no stored card has this key.
		if (isDuplicate) {
			returnCode = 1; // denotes a duplicate entry
		} else {
			// look for a credit card with the same key
			CreditCard2 c = DatabaseAccessObject.getInstance()
					.getDataObject(DataType.CREDIT_CARD, card.getKey(),
							CreditCard2.class);
			if (c == null) {
				returnCode = 2; // card must already exist
			} else {
				// ensure the key verifies before updating card
				if (!VaultKeyManager.verifyKey(key)) {
					returnCode = 3;
				} else {
					card.encrypt(key);
					if (!card.isComplete()) {
						returnCode = 3;
					} else {
						DatabaseAccessObject.getInstance().editDataObject(
								DataType.CREDIT_CARD, card.getKey(), card);
					}
				}
			}
		}
		return returnCode;
	}

	/**
	 * Check for a duplicate alias
	 * @param card
	 * @param chkKey skip the stored card with the same key
	 * @return
	 */
	private boolean hasDuplicate(CreditCard2 card, boolean chkKey) {
		boolean isDuplicate;
		isDuplicate = false;
		// Alias comparison ignores case, so "Visa" and "visa" clash. With chkKey the card's own
		// stored entry is skipped, so an update can keep its alias.
		for (CreditCard2 resCard : getCards()) {
			if (chkKey) {
				if (!resCard.getKey().equals(card.getKey())) {
					if (resCard.getAlias().equalsIgnoreCase(card.getAlias())) {
						isDuplicate = true;
						break;
					}
				}
			} else {
				// look for duplicate alias
				if (resCard.getAlias().equalsIgnoreCase(card.getAlias())) {
					isDuplicate = true;
					break;
				}
			}
		}
		return isDuplicate;
	}

	/**
	 * Remove a stored credit card if the key verifies
	 * @param card
	 * @param key
	 */
	public void removeCard(CreditCard2 card, byte[] key){
		// look for a credit card with the same key
		CreditCard2 c = DatabaseAccessObject.getInstance().getDataObject(DataType.CREDIT_CARD, card.getKey(), CreditCard2.class);
		
		// If the card is missing or the key does not verify, the store is left unchanged and the
		// caller gets no signal.
		if(c != null){
			//ensure the key verifies before removing
			if(VaultKeyManager.verifyKey(key)){
				DatabaseAccessObject.getInstance().removeDataObject(DataType.CREDIT_CARD, card.getKey());
				TrackingManager.getInstance().trackCreditCardDelete(card.getType());
				TrackingManager.getInstance().trackAccountCounts();
			}
		}
	}
	
	/**
	 * Get the set of credit cards.
	 */
	public List<CreditCard2> getCards(){
		return DatabaseAccessObject.getInstance().getAllDataObjectsOfType(
						DataType.CREDIT_CARD, CreditCard2.class);
	}
	
	public List<String> getKeys(){
		return ((DatabaseAccessObject)DatabaseAccessObject.getInstance()).getKeys(DataType.CREDIT_CARD);
	}

	/**
	 * Get a credit card, based on pk
	 * @param key the pk for the credit card
	 * @return
	 */
	public CreditCard2 getCard(String key){
		CreditCard2 c = DatabaseAccessObject.getInstance().getDataObject(DataType.CREDIT_CARD, key, CreditCard2.class);
		// Views are tracked only for cards that exist.
		if(c != null)
			TrackingManager.getInstance().trackCreditCardView(c.getType());
		return c;
	}
	
	/**
	 * Removes all credit cards without exception
	 */
	public void removeAll(){
		DatabaseAccessObject.getInstance().removeAllDataObjectsOfType(DataType.CREDIT_CARD);
	}
}
