/*
 * Holds one payment card as a stored data object, keeping the card number and security code in
 * EncryptedChars wrappers while every other field stays a plain string. The constructor wraps the
 * raw chars, keeps up to four trailing chars for display and tags the object with the credit card
 * data type. encrypt and decrypt switch both wrappers together under one key, and isComplete
 * reports whether both are sealed, which CreditCardStore checks before it saves a card. Sorting
 * goes by alias, while equality compares the decrypted numbers.
 */
package com.gardalio.mobile.android.bizdata;

import android.content.Context;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.database.DataObject;
import com.gardalio.mobile.android.security.PinSecurityManager;

/**
 * This class represents a credit card.
 *
 */
public class CreditCard2 extends DataObject implements Comparable{

	//mandatory stuff
	private String 			alias;			//nickname used for user sanity
	/**
	 * Card brand name such as Visa, matched by exact string in getCardIconResource and
	 * indexOfType; it is separate from the DataType set through the inherited setType.
	 */
	private String 			type;
	private String 			holder;
	private EncryptedChars 	number;
	private String lastFour;        // store the last four digits
	private EncryptedChars	securityCode;	//cvn, cvv, etc.
	private String 			expiryMonth;
	private String 			expiryYear;
	
	//optional stuff
	private String 			middleInitial;
	private String 			suffix;
	private String 			bankName;
	private String 			billingCode;
	private String 			address;
	private String 			nickname;
	private String 			city;
	private String 			state;
	private String 			zip;
	private boolean 		verified;
	private String 			firstName;
	private String 			lastName;
	private String 			country;
	private String 			startDate;
	private String 			phone;
	private String 			email;
	private String			notes;			//any specific remarks made by user

	/**
	 * The number array must be non-null, since its length is read in the body; an array shorter
	 * than four chars leaves lastFour null.
	 */
	public CreditCard2(String alias, String type, String holder,
		char[] number, char[] securityCode, String expiryMonth,
		String expiryYear, String middleInitial, String suffix,
		String bankName, String billingCode, String address,
		String nickname, String city, String state, String zip,
		boolean verified, String firstName, String lastName, String country,
		String startDate, String phone, String email, String notes) {
		super();
			this.alias = alias;
			this.type = type;
			this.holder = holder;
			this.number = new EncryptedChars(number);
			this.securityCode = new EncryptedChars(securityCode);
			this.expiryMonth = expiryMonth;
			this.expiryYear = expiryYear;
			this.middleInitial = middleInitial;
			this.suffix = suffix;
			this.bankName = bankName;
			this.billingCode = billingCode;
			this.address = address;
			this.nickname = nickname;
			this.city = city;
			this.state = state;
			this.zip = zip;
			this.verified = verified;
			this.firstName = firstName;
			this.lastName = lastName;
			this.country = country;
			this.startDate = startDate;
			this.phone = phone;
			this.email = email;
			this.notes = notes;
			// last four digits
			if (number.length >= 4) {
				storeLastFour(number);
			}
			
			//should always be cards
			this.setType(DataType.CREDIT_CARD);
		}
	
	public String getAlias(){
		return alias;
	}
	
	public void setAlias(String alias){
		this.alias = alias;
	}
	
	public String getType(){
		return this.type;
	}
	
	public String getHolder(){
		return this.holder;
	}
	
	public EncryptedChars getNumber(){
		return this.number;
	}
	
	public String getLastFour() {
		return lastFour;
	}
	
	/**
	 * Store the last four digits. This will allow displaying of the last four.
	 * 
	 * @param number
	 */
	public void storeLastFour(char[] number) {
		// Walks backwards from the end, skips zero chars and prepends any other char until four
		// are taken. For example {'4','1','1','1','1','2','3','4','\0'} gives "1234", and a number
		// made only of zero chars gives an empty string.
		final StringBuilder value = new StringBuilder();
		int numberChars = 0;
		for (int i = number.length - 1; i >= 0; i--) {
			if (number[i] > 0
					&& numberChars < 4) {
				value.insert(0, number[i]);
				numberChars++;
			} else if (numberChars >= 4) {
				break;
			}
		}
		this.lastFour = value.toString();
	}
	
	public EncryptedChars getSecurityCode(){
		return this.securityCode;
	}
	
	public String getExpiryMonth(){
		return this.expiryMonth;
	}
	
	public String getExpiryYear(){
		return this.expiryYear;
	}
	
	public String getAddress(){
		return this.address;
	}
	
	public String getNickname(){
		return this.nickname;
	}
	
	public String getCity(){
		return this.city;
	}
	
	public String getState(){
		return this.state;
	}
	
	public String getZip(){
		return this.zip;
	}
	
	public String getCountry(){
		return this.country;
	}
	
	public String getStartDate(){
		return this.startDate;
	}
	
	public String getPhone(){
		return this.phone;
	}
	
	public String getEmail(){
		return this.email;
	}
	
	public String getNotes(){
		return this.notes;
	}
	
	public boolean isVerified(){
		return this.verified;
	}
	
	public String getBankName(){
		return this.bankName;
	}
	
	public String getBillingCode(){
		return this.billingCode;
	}
	
	/**
	 * Maps the exact, case-sensitive brand name to a drawable id and returns -1 for any other
	 * brand.
	 */
	public int getCardIconResource(){
		
		if(type.equals("Visa"))
			return R.drawable.cc_visa_icon;
		if(type.equals("American Express"))
			return R.drawable.cc_amex_icon;
		if(type.equals("MasterCard"))
			return R.drawable.cc_mc_icon;
		if(type.equals("Discover Card"))
			return R.drawable.cc_discover_icon;
		if(type.equals("Diners Club"))
			return R.drawable.cc_diners_icon;
		if(type.equals("JCB"))	//JCB - Japan Credit Bureau
			return R.drawable.cc_jcb_icon;
		
		return -1;
	}
	
	/**
	 * Returns the position of type in the credit_card_types string array, or -1 when no entry
	 * matches exactly.
	 */
	public int indexOfType(Context context){
			
		String[] merchants = context.getResources().getStringArray(
				R.array.credit_card_types);
		
		for(int i = 0; i < merchants.length; i++){
			if(merchants[i].equals(type)){
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * True only when both number and securityCode are in encrypted state; a null value counts as
	 * encrypted once encrypt has run on it.
	 */
	public boolean isComplete(){
		return number.isEncrypted() && securityCode.isEncrypted();
	}
	
	/**
	 * Fields already encrypted are left alone. Any exception is printed and swallowed, so callers
	 * check isComplete to learn whether both fields ended up encrypted; if number fails,
	 * securityCode is not attempted.
	 */
	public void encrypt(byte[] key) {
		try{
			if(!number.isEncrypted()){
				number.encrypt(key);
			}
			if(!securityCode.isEncrypted()){
				securityCode.encrypt(key);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Restores plain chars into each encrypted field, with char[].class as the target type. Errors
	 * are printed and swallowed, so a field may stay encrypted, and getValue then returns null for
	 * it.
	 */
	public void decrypt(byte[] key)
	{
		try{
			if(number.isEncrypted()){
				number.decrypt(key, char[].class);
			}
			if(securityCode.isEncrypted()){
				securityCode.decrypt(key, char[].class);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * Compares card numbers only. As a side effect both cards are decrypted with
	 * PinSecurityManager session data and then encrypted again with it, even if they were plain on
	 * entry. The re-encryption makes a new salt and iv for each decrypted field. A card whose number
	 * does not decrypt equals no card.
	 */
	@Override
	public boolean equals(Object o)
	{
		boolean isEqual = false;
		if (o instanceof CreditCard2) {
			
			CreditCard2 that = (CreditCard2)o;
			// numbers must be decrypted before they can be compared
			if(that.isComplete()){
				that.decrypt(PinSecurityManager.getInstance().getSessionData());
			}
			if(this.isComplete()){
				this.decrypt(PinSecurityManager.getInstance().getSessionData());
			}
			
			// getValue yields null for a field that is still encrypted, so a card that failed to
			// decrypt falls through with isEqual false.
			char[] thisNum = this.getNumber().getValue();
			char[] thatNum = that.getNumber().getValue();
			
			// Equal only when the lengths match and every char matches; two empty numbers stay
			// unequal because the loop never runs to set true.
			if(thisNum != null && thatNum != null && thisNum.length == thatNum.length){
				
				isEqual = false;
				
				for(int i = 0; i < thisNum.length; i++){
					
					if(thisNum[i] == thatNum[i]){
						isEqual = true;
					}
					else{
						isEqual = false;
						break;
					}
				}
			}
			
			that.encrypt(PinSecurityManager.getInstance().getSessionData());
			this.encrypt(PinSecurityManager.getInstance().getSessionData());
		}
	
		return isEqual;
	}
	
	@Override
	public int compareTo(Object o) {
		// Throws ClassCastException for an argument that is not a card; the order is the
		// case-sensitive natural order of alias.
		CreditCard2 that = (CreditCard2)o;
		return this.getAlias().compareTo(that.getAlias());
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getMiddleInitial() {
		return middleInitial;
	}

	public String getSuffix() {
		return suffix;
	}

}
