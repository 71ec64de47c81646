/*
 * Converts stored site logins and payment cards to and from an XML backup document, and holds the
 * helpers a background backup or restore task needs around that conversion. On backup, buildXml
 * decrypts complete accounts and cards with the PIN session data and serializes them, and encrypt
 * wraps the result with a key padded from a password; decrypt reverses that wrapping. On restore,
 * parseXml walks Site and Card elements and passes each built object to the subclass through
 * onSiteParsed and onCardParsed, and saveUniqueSite and saveUniqueCard store an object under a
 * name not yet taken. Progress strings drive a progress dialog, and the final stats string is
 * reported to the listener along with the task's data.
 */
package com.gardalio.mobile.android.backup;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.util.Xml;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.gardalio.mobile.android.bizdata.AccountManager;
import com.gardalio.mobile.android.bizdata.Account;
import com.gardalio.mobile.android.bizdata.CategoryType;
import com.gardalio.mobile.android.bizdata.CreditCard2;
import com.gardalio.mobile.android.bizdata.CreditCardStore;
import com.gardalio.mobile.android.bizdata.FormElement;
import com.gardalio.mobile.android.bizdata.FormElements;
import com.gardalio.mobile.android.fragments.AccountListFragment;
import com.gardalio.mobile.android.fragments.dialogs.DialogHelper;
import com.gardalio.mobile.android.types.ResultCode;
import com.gardalio.mobile.android.interfaces.ResultListener;
import com.gardalio.mobile.android.security.Crypto;
import com.gardalio.mobile.android.security.PinSecurityManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Abstract because the handling of each parsed site and card is left to subclasses; the String
 * progress type carries either a dialog command or an error message, and the String result is the
 * colon-separated stats line read by onPostExecute.
 */
public abstract class BackupTask extends BackgroundTask<Void, String, String>
{
	private ResultListener listener;
	/**
	 * Written as the text of the Version element at the top of every document buildXml produces.
	 */
	private final String version = "1.0";
	/**
	 * Opaque string given at construction and passed unchanged to the listener on success through
	 * getData.
	 */
	private String data;
	/**
	 * Cast to SherlockFragmentActivity in handleProgress, so it must be one whenever progress is
	 * published.
	 */
	private Activity activity;

	@Override
	protected void onProgressUpdate(String... params)
		{
			// Routes every published progress value through handleProgress, which subclasses can
			// override.
			handleProgress(params);
		}

	public BackupTask(Activity activity, ResultListener listener, String data)
	{
		this.activity = activity;
		this.listener = listener;
		this.data = data;
	}

	/**
	 * Only the first value is read, so at least one must be passed. "ProgressStart" and
	 * "ProgressStop" show and hide the dialog; any other string is taken as an error message and
	 * reported as FAILURE, with -1 for all four counters.
	 */
	protected void handleProgress(String... progress)
	{
		if (progress[0].equals("ProgressStart"))
			DialogHelper.showProgress((SherlockFragmentActivity) activity, "Syncing...");
		else if (progress[0].equals("ProgressStop"))
			DialogHelper.hideProgress((SherlockFragmentActivity) activity);
		else
		{
			listener.onResult(ResultCode.FAILURE, -1, -1, -1, -1, progress[0]);
		}
	}

	@Override
	protected void onPostExecute(String stats)
	{
		// stats are four counters separated by ':'
		if (stats.length() > 0)
		{
			// For example "3:1:0:2" gives added 3, skipped 1, updated 0 and failed 2. Fewer than
			// four fields throws ArrayIndexOutOfBoundsException, and a non-numeric field throws
			// NumberFormatException; an empty stats string means the listener is not called at
			// all.
			String[] statsStr = stats.split(":");
			int added = Integer.parseInt(statsStr[0]);
			int skipped = Integer.parseInt(statsStr[1]);
			int updated = Integer.parseInt(statsStr[2]);
			int failed = Integer.parseInt(statsStr[3]);

			listener.onResult(ResultCode.SUCCESS, added, skipped, updated, failed, getData());
		}
	}
	
	/**
	 * Each Site whose Type is not PARTNER and whose DatabaseId, Name and Url have text becomes an
	 * Account; other sites are passed over without notice. Every Card element becomes a card. SAX,
	 * IO and parser configuration errors are printed and end the parse, while objects already
	 * delivered stay delivered; a missing child element or a non-numeric value raises a runtime
	 * exception that is not caught here.
	 */
	public void parseXml(final String data)
	{
		DocumentBuilderFactory factory = null;
		DocumentBuilder builder = null;
		Document dom = null;
		ByteArrayInputStream dataStream = null;
		
		try 
		{
			factory = DocumentBuilderFactory.newInstance();
			try
			{
				// Rejecting DOCTYPE declarations keeps the input from declaring its own entities;
				// a parser that does not know this feature name throws, and parsing then goes on
				// without it.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch (ParserConfigurationException unsupported)
			{
				// parser does not support the feature
			}
			builder = factory.newDocumentBuilder();
			// The bytes are UTF-8, matching the encoding buildXml declares in its prolog.
			dataStream = new ByteArrayInputStream(data.getBytes("UTF-8"));
			dom = builder.parse(dataStream);
			// Merging adjacent text nodes lets each getFirstChild() below return a field's whole
			// text instead of a fragment.
			dom.getDocumentElement().normalize();

			// getElementsByTagName searches all descendants in document order, so Site elements
			// match at any depth.
			NodeList siteNodes = dom.getElementsByTagName("Site");
			for (int i = 0; i < siteNodes.getLength(); i++)
			{
				Element site = (Element) siteNodes.item(i);

				// site type
				NodeList siteTypeNodes = site.getElementsByTagName("Type");
				// item(0) assumes a Type element exists; an empty Type element has no child, and
				// the site is then skipped.
				if (siteTypeNodes.item(0).getFirstChild() != null)
				{
					CategoryType type = CategoryType.getAccountCategoryTypeFromXMLString(siteTypeNodes.item(0).getFirstChild().getNodeValue());
					// Partner sites are not restored, mirroring buildXml, which never writes them.
					if (type != CategoryType.PARTNER)
					{
						// parse the site itself
						NodeList sdNodes = site.getElementsByTagName("DatabaseId");
						if (sdNodes.item(0).getFirstChild() != null)
						{							
							// A non-numeric DatabaseId throws NumberFormatException, which the
							// catch blocks below do not handle.
							int id = Integer.parseInt(sdNodes.item(0).getFirstChild().getNodeValue());						
							
							NodeList sitenodes = site.getElementsByTagName("Name");
							if (sitenodes.item(0).getFirstChild() != null)
							{
								String siteText = sitenodes.item(0).getFirstChild().getNodeValue();
								NodeList urlNodes = site.getElementsByTagName("Url");
								if (urlNodes.item(0).getFirstChild() != null)
								{
									String urlText = urlNodes.item(0).getFirstChild().getNodeValue();
									// Turns back into '&' the placeholder that buildXml writes in
									// place of each ampersand.
									urlText = urlText.replace("$$escapeamp$$", "&");
	
									// Only the first LoginPages element under the site is read;
									// the instanceof check below skips the whitespace text nodes
									// between its child pages.
									Element loginPages = (Element) site.getElementsByTagName("LoginPages").item(0);
									NodeList loginPageNodes = loginPages.getChildNodes();

									// The Url node count is only an initial capacity; the list
									// grows with the number of pages.
									ArrayList<FormElements> loginPageList = new ArrayList<FormElements>(urlNodes.getLength());
									// Both start empty, and the first matching field of each kind,
									// across all pages, claims its value.
									String username = "";
									String password = "";
	
									for (int j = 0; j < loginPageNodes.getLength(); j++)
									{
										Node pageNode = loginPageNodes.item(j);
	
										if (pageNode instanceof Element)
										{
											Element page = (Element) pageNode;
	
											FormElements loginPage = new FormElements();
	
											Element elements = (Element) page.getElementsByTagName("LoginElements").item(0);
											NodeList lElementNodes = elements.getChildNodes();
											
											for (int k = 0; k < lElementNodes.getLength(); k++)
											{
												if (lElementNodes.item(k) instanceof Element)
												{										
													Element element = (Element) lElementNodes.item(k);
		
													String field = "";
													String value = "";
													String path = "";								
													Node childNode;
	
													childNode = element.getElementsByTagName("InputType").item(0).getFirstChild();
													if (childNode != null)
													{
														field = childNode.getNodeValue();
													}
	
													childNode = element.getElementsByTagName("Value").item(0).getFirstChild();
													if (childNode != null)
													{
														value = childNode.getNodeValue();
													}
	
													childNode = element.getElementsByTagName("Path").item(0).getFirstChild();
													if (childNode != null)
													{
														path = childNode.getNodeValue();
													}
	
													// The first password field supplies the account
													// password, and its element keeps a null description
													// so the secret lives only in the account. Later
													// password fields keep their values as descriptions.
													// For example, a page with text "bob" and password
													// "pw" gives username "bob" and password "pw", with
													// both element descriptions null.
													if ((field != null) && (field.equals("password")) && (password.length() == 0))
													{
														password = value;
														value = null;
													}
													else if (((field != null) && (field.equals("text") || (field.equals("tel") || (field.equals("email")  || (field.equals("number"))))) && (username.length() == 0)))
													{
														// Any of the four text-like input types can claim
														// the username, but only while no earlier field has
														// done so.
														username = value;
														value = null;
													}
	
													// Each element keeps its input type and path; its
													// description is null for a claimed field and holds
													// the original value otherwise.
													FormElement formElement = new FormElement();
													formElement.setType(field);
													formElement.setPath(path);
													formElement.setDescription(value);
	
													loginPage.addElement(formElement);
												}
											}
	
											loginPageList.add(loginPage);
										}
									}
	
									// Username and password go into the account as char arrays,
									// while the other fields stay strings.
									Account account = new Account(id, urlText, siteText, type, loginPageList, username.toCharArray(), password.toCharArray());
	
									onSiteParsed(account);

									// Set after each restored site so the account list knows to
									// reload.
									AccountListFragment.dataChanged = true;
								}
							}
						}
					}
				}
			}

			// read cards
			NodeList cardNodes = dom.getElementsByTagName("Card");
			// Each card must contain every child read through item(0) below, including
			// BillingAddress and ShippingAddress with their children; a missing one throws
			// NullPointerException. Only the shipping FirstName and LastName are checked for
			// absence.
			for (int i = 0; i < cardNodes.getLength(); i++)
			{
				Element card = (Element) cardNodes.item(i);

				// card alias
				String alias = "";
				NodeList caliasnodes = card.getElementsByTagName("DisplayName");
				if (caliasnodes.item(0).getFirstChild() != null)
				{
					String aliasText = caliasnodes.item(0).getFirstChild().getNodeValue();
					if (aliasText != null)
					{
						alias = aliasText;
					}
				}
				
				// alias without the trailing " - 1234" digits
				String issuer = alias.replaceFirst(" ?- ?[0-9][0-9][0-9][0-9]", "");
				
				// card type
				String type = "";
				NodeList ctypenodes = card.getElementsByTagName("CardType");
				if (ctypenodes.item(0).getFirstChild() != null)
				{
					String typeText = ctypenodes.item(0).getFirstChild().getNodeValue();
					if (typeText != null)
					{
						type = typeText;
					}
				}

				// card number
				char[] number = new char[16];
				// The number buffer holds 16 chars; copyPadded fills it only when the text fits,
				// so a longer number leaves all 16 chars zero.
				NodeList cnodes = card.getElementsByTagName("CardNumber");
				if (cnodes.item(0).getFirstChild() != null)
				{
					String ccText = cnodes.item(0).getFirstChild().getNodeValue();
					if (ccText != null)
					{
						copyPadded(number, ccText.toCharArray());
					}
				}

				// card holder
				String hFirst = "", hMiddle = "", hLast = "";
				
				NodeList fnnodes = card.getElementsByTagName("FirstName");
				if (fnnodes.item(0).getFirstChild() != null)
				{
					String fnText = fnnodes.item(0).getFirstChild().getNodeValue();
					if (fnText != null)
					{
						hFirst = fnText;
					}
				}
				
				NodeList mnnodes = card.getElementsByTagName("MiddleName");
				if (mnnodes.item(0).getFirstChild() != null)
				{
					String mnText = mnnodes.item(0).getFirstChild().getNodeValue();
					if (mnText != null)
					{
						hMiddle = mnText;
					}
				}				
				
				NodeList lnnodes = card.getElementsByTagName("LastName");
				if (lnnodes.item(0).getFirstChild() != null)
				{
					String lnText = lnnodes.item(0).getFirstChild().getNodeValue();
					if (lnText != null)
					{
						hLast = lnText;
					}
				}
								
				// A space follows each non-empty part, so "Ann", "B", "Lee" gives "Ann B Lee",
				// "Ann", "", "Lee" gives "Ann Lee", and a first name alone gives "Ann " with a
				// trailing space.
				String holder = hFirst + (hFirst.length() > 0 ? " " : "") + 
								hMiddle + (hMiddle.length() > 0 ? " " : "") +
								hLast;

				// security code
				char[] securityCode = new char[4];
				// Without a SecurityCode text the code stays four zero chars; with one, the array
				// is replaced by the full text, whatever its length.
				NodeList scnodes = card.getElementsByTagName("SecurityCode");
				if (scnodes.item(0).getFirstChild() != null)
				{
					String ccscText = scnodes.item(0).getFirstChild().getNodeValue();
					if (ccscText != null)
					{
						securityCode = ccscText.toCharArray();
					}
				}

				// expiry month
				String expirymonth = "";
				NodeList cemnodes = card.getElementsByTagName("ExpiryMonth");
				if (cemnodes.item(0).getFirstChild() != null)
				{
					String cemText = cemnodes.item(0).getFirstChild().getNodeValue();
					if (cemText != null)
					{
						// Zero-pads to two digits, so "3" becomes "03"; non-numeric text throws
						// NumberFormatException.
						expirymonth = String.format("%02d", Integer.parseInt(cemText));
					}
				}

				// expiry year
				String expiryyear = "";
				NodeList ceynodes = card.getElementsByTagName("ExpiryYear");
				if (ceynodes.item(0).getFirstChild() != null)
				{
					String ceyText = ceynodes.item(0).getFirstChild().getNodeValue();
					if (ceyText != null)
					{
						// Zero-pads to four digits, so "25" becomes "0025" and "2025" stays as it
						// is.
						expiryyear = String.format("%04d", Integer.parseInt(ceyText));
					}
				}

				// email
				String email = "";
				NodeList cenodes = card.getElementsByTagName("Email");
				if (cenodes.item(0).getFirstChild() != null)
				{
					String ceText = cenodes.item(0).getFirstChild().getNodeValue();
					if (ceText != null)
					{
						email = ceText;
					}
				}

				// phone
				String phonenumber = "";
				NodeList cpnodes = card.getElementsByTagName("PhoneNumber");
				if (cpnodes.item(0).getFirstChild() != null)
				{
					String cpText = cpnodes.item(0).getFirstChild().getNodeValue();
					if (cpText != null)
					{
						phonenumber = cpText;
					}
				}

				// billing address start
				Element caddrb = (Element) card.getElementsByTagName("BillingAddress").item(0);

				// The billing lookups search only under the first BillingAddress element, so the
				// card holder's FirstName and LastName above are not picked up here.
				String billingfirstname = "";
				NodeList bfnnodes = caddrb.getElementsByTagName("FirstName");
				if (bfnnodes.item(0).getFirstChild() != null)
				{
					String bfnText = bfnnodes.item(0).getFirstChild().getNodeValue();
					if (bfnText != null)
					{
						billingfirstname = bfnText;
					}
				}

				String billinglastname = "";
				NodeList bbcnodes = caddrb.getElementsByTagName("LastName");
				if (bbcnodes.item(0).getFirstChild() != null)
				{
					String bbcText = bbcnodes.item(0).getFirstChild().getNodeValue();
					if (bbcText != null)
					{
						billinglastname = bbcText;
					}
				}

				String billingstreetaddress1 = "";
				NodeList bbnodes = caddrb.getElementsByTagName("StreetAddress1");
				if (bbnodes.item(0).getFirstChild() != null)
				{
					String bbText = bbnodes.item(0).getFirstChild().getNodeValue();
					if (bbText != null)
					{
						billingstreetaddress1 = bbText;
					}
				}

				String billingstreetaddress2 = "";
				NodeList bnnodes = caddrb.getElementsByTagName("StreetAddress2");
				if (bnnodes.item(0).getFirstChild() != null)
				{
					String bnText = bnnodes.item(0).getFirstChild().getNodeValue();
					if (bnText != null)
					{
						billingstreetaddress2 = bnText;
					}
				}
								
				String billingcity = "";
				NodeList bcnodes = caddrb.getElementsByTagName("City");
				if (bcnodes.item(0).getFirstChild() != null)
				{
					String bcText = bcnodes.item(0).getFirstChild().getNodeValue();
					if (bcText != null)
					{
						billingcity = bcText;
					}
				}

				String billingstate = "";
				NodeList bsnodes = caddrb.getElementsByTagName("State");
				if (bsnodes.item(0).getFirstChild() != null)
				{
					String bsText = bsnodes.item(0).getFirstChild().getNodeValue();
					if (bsText != null)
					{
						// State and zipcode are trimmed, unlike the other address fields.
						billingstate = bsText.trim();
					}
				}
				
				String billingzipcode = "";
				NodeList bznodes = caddrb.getElementsByTagName("Zipcode");
				if (bznodes.item(0).getFirstChild() != null)
				{
					String bzText = bznodes.item(0).getFirstChild().getNodeValue();
					if (bzText != null)
					{
						billingzipcode = bzText.trim();
					}
				}
				
				// The shipping lookups are likewise limited to the first ShippingAddress element.
				Element caddrs = (Element) card.getElementsByTagName("ShippingAddress").item(0);

				String shippingfirstname = "";
				NodeList sfnnodes = caddrs.getElementsByTagName("FirstName");
				// The shipping names alone tolerate an absent element, which matches buildXml
				// writing them only when they are non-null.
				if ((sfnnodes != null) && (sfnnodes.getLength() > 0) && (sfnnodes.item(0).getFirstChild() != null))
				{
					String sfnText = sfnnodes.item(0).getFirstChild().getNodeValue();
					if (sfnText != null)
					{
						shippingfirstname = sfnText;
					}
				}

				String shippinglastname = "";
				NodeList sbcnodes = caddrs.getElementsByTagName("LastName");
				if ((sbcnodes != null) && (sbcnodes.getLength() > 0) && (sbcnodes.item(0).getFirstChild() != null))
				{
					String sbcText = sbcnodes.item(0).getFirstChild().getNodeValue();
					if (sbcText != null)
					{
						shippinglastname = sbcText;
					}
				}

				String shippingstreetaddress1 = "";
				NodeList sbnodes = caddrs.getElementsByTagName("StreetAddress1");
				if (sbnodes.item(0).getFirstChild() != null)
				{
					String sbText = sbnodes.item(0).getFirstChild().getNodeValue();
					if (sbText != null)
					{
						shippingstreetaddress1 = sbText;
					}
				}

				String shippingstreetaddress2 = "";
				NodeList snnodes = caddrs.getElementsByTagName("StreetAddress2");
				if (snnodes.item(0).getFirstChild() != null)
				{
					String snText = snnodes.item(0).getFirstChild().getNodeValue();
					if (snText != null)
					{
						shippingstreetaddress2 = snText;
					}
				}
								
				String shippingcity = "";
				NodeList scitynodes = caddrs.getElementsByTagName("City");
				if (scitynodes.item(0).getFirstChild() != null)
				{
					String scText = scitynodes.item(0).getFirstChild().getNodeValue();
					if (scText != null)
					{
						shippingcity = scText;
					}
				}

				String shippingstate = "";
				NodeList ssnodes = caddrs.getElementsByTagName("State");
				if (ssnodes.item(0).getFirstChild() != null)
				{
					String ssText = ssnodes.item(0).getFirstChild().getNodeValue();
					if (ssText != null)
					{
						shippingstate = ssText.trim();
					}
				}
				
				String shippingzipcode = "";
				NodeList sznodes = caddrs.getElementsByTagName("Zipcode");
				if (sznodes.item(0).getFirstChild() != null)
				{
					String szText = sznodes.item(0).getFirstChild().getNodeValue();
					if (szText != null)
					{
						shippingzipcode = szText.trim();
					}
				}
				
				// Restored cards are created with the needs-pin flag set to false.
				CreditCard2 creditCard = new CreditCard2(issuer, // card alias
													   type, // card type
													   holder, // card holder
													   number, // card number
													   securityCode, // card security code
													   expirymonth, // card expiry month
													   expiryyear, // card expiry year
													   email, // card email
													   phonenumber, // card phone number
													   billingfirstname, // billing first name
													   billinglastname, // billing last name
													   billingstreetaddress1, // billing street address
													   billingstreetaddress2, // billing street address 2
													   billingcity, // billing city
													   billingstate, // billing state
													   billingzipcode, // billing zipcode
													   false, // needs pin
													   shippingfirstname, // shipping first name
													   shippinglastname, // shipping last name
													   shippingstreetaddress1, // shipping street address
													   shippingstreetaddress2, // shipping street address 2
													   shippingcity, // shipping city
													   shippingstate, // shipping state
													   shippingzipcode); // shipping zipcode
			
				// Cards reach the subclass in document order, after all sites.
				onCardParsed(creditCard);
			}
		}
		catch (SAXException e)
		{
			// Parse failures are only printed; the method returns normally, so the caller cannot
			// tell a failed parse from an empty document.
			e.printStackTrace();
		}
		catch (IOException ie)
		{
			ie.printStackTrace();
		}
		catch (ParserConfigurationException p)
		{	
			p.printStackTrace();
		}
	}
	
	/**
	 * Both callbacks run synchronously on the thread that calls parseXml.
	 */
	public abstract void onSiteParsed(Account account);
	public abstract void onCardParsed(CreditCard2 card);
	
	/**
	 * Copies data into the front of array and zero-fills the rest; "4111" into 16 chars gives four
	 * digits followed by 12 zero chars. Data longer than the array leaves it untouched.
	 */
	private void copyPadded(char[] array, char[] data)
	{
		if (data.length <= array.length)
		{
			for (int i = 0; i < data.length; i++)
			{
				array[i] = data[i];
			}
	
			for (int i = data.length; i < array.length; i++)
			{
				array[i] = 0;
			}
		}
	}

	/**
	 * Builds a document with a Version, a Sites list and a Cards list, and returns it as a string,
	 * or null if the serializer throws IOException. Complete accounts and cards have their secrets
	 * decrypted with the PIN session data before their values are read.
	 */
	protected String buildXml(List<Account> accounts, List<CreditCard2> cards)
	{
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		
		try
		{
			serializer.setOutput(writer);

			serializer.startDocument("UTF-8", null);

			// The xsi and xsd namespace declarations are written as plain attributes on the root
			// element.
			serializer.startTag("", "IDVaultBackupPhone");
			serializer.attribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
			serializer.attribute("", "xmlns:xsd", "http://www.w3.org/2001/XMLSchema");

			serializer.startTag("", "Version");
			serializer.text(version);
			serializer.endTag("", "Version");

			serializer.startTag("", "Sites");

			for (Account account : accounts)
			{
				// decrypt as needed
				if (account.isComplete())
				{
					account.decryptSecrets(PinSecurityManager.getInstance().getSessionData());
				}

				// skip partner accounts
				if (account.getCategory() == CategoryType.PARTNER)
				{
					continue;
				}

				serializer.startTag("", "Site");

				serializer.startTag("", "DatabaseId");
				// The type code is written as DatabaseId, which parseXml reads back as the account
				// id.
				serializer.text(account.getTypeCode() + "");
				serializer.endTag("", "DatabaseId");

				serializer.startTag("", "Name");
				serializer.text(account.getName());
				serializer.endTag("", "Name");

				serializer.startTag("", "Url");
				// Each '&' is swapped for the placeholder that parseXml turns back into '&'.
				serializer.text(account.getUrl().getValue().replace("&", "$$escapeamp$$").replace("&amp", "$$escapeamp$$"));
				serializer.endTag("", "Url");

				serializer.startTag("", "Type");
				// parseXml maps this category name back through
				// getAccountCategoryTypeFromXMLString.
				serializer.text(account.getCategory().getNameOfCategoryType());
				serializer.endTag("", "Type");

				serializer.startTag("", "LoginPages");

				for (FormElements loginpage : account.getPages())
				{
					serializer.startTag("", "LoginPage");
					serializer.startTag("", "LoginElements");

					for (FormElement formelement : loginpage.getElements())
					{
						serializer.startTag("", "LoginElement");

						serializer.startTag("", "InputType");
						serializer.text(formelement.getType());
						serializer.endTag("", "InputType");

						serializer.startTag("", "Value");

						String value = "";
						// Every password element gets the account password and every text, email,
						// tel or number element gets the username, so two text fields both receive
						// the username. Other types write their description, or an empty string
						// when it is null.
						if (formelement.getType().equals("password"))
						{
							// get password
							value = new String(account.getPassword().getValue());
						}
						else if (formelement.getType().equals("text") || formelement.getType().equals("email") || formelement.getType().equals("tel") || formelement.getType().equals("number"))
						{
							// get username
							value = new String(account.getUsername().getValue());
						}
						else
						{
							// field unknown
							if (formelement.getDescription() != null)
							{
								value = formelement.getDescription();
							}
						}

						serializer.text(value);
						serializer.endTag("", "Value");

						serializer.startTag("", "Path");
						serializer.text(formelement.getPath());
						serializer.endTag("", "Path");

						serializer.endTag("", "LoginElement");
					}

					serializer.endTag("", "LoginElements");
					serializer.endTag("", "LoginPage");
				}

				serializer.endTag("", "LoginPages");
				serializer.endTag("", "Site");
			}

			serializer.endTag("", "Sites");

			serializer.startTag("", "Cards");

			for (CreditCard2 card : cards)
			{
				// decrypt as needed
				if (card.isComplete())
				{
					card.decrypt(PinSecurityManager.getInstance().getSessionData());
				}

				serializer.startTag("", "Card");

				serializer.startTag("", "DisplayName");
				serializer.text(card.getAlias());
				serializer.endTag("", "DisplayName");

				serializer.startTag("", "CardType");
				serializer.text(card.getType());
				serializer.endTag("", "CardType");

				// the holder is split into first, middle and last names, but only the whole holder is written (as LastName)
				String holder = card.getHolder();
				// Splitting on single spaces yields an empty string between two consecutive
				// spaces.
				String[] names = holder.split(" ");
				
				String first = names[0];
				serializer.startTag("", "FirstName");
				serializer.endTag("", "FirstName");
				
				String middle = "";
				if (names.length > 2)
				{
					for (int i = 1; i < names.length - 1; i++)
					{
						if (middle.length() > 0)
						{
							middle = middle.concat(" ");
						}
						middle = middle.concat(names[i]);
					}
				}
				serializer.startTag("", "MiddleName");
				serializer.endTag("", "MiddleName");
				
				String last = "";
				if (names.length > 1)
				{
					last = names[names.length - 1];
				}
				serializer.startTag("", "LastName");
				serializer.text(holder);
				serializer.endTag("", "LastName");
				
				serializer.startTag("", "CardNumber");
				// trim removes chars up to and including a space, which covers the zero padding
				// from copyPadded; "4111" followed by 12 zero chars is written as "4111".
				serializer.text(new String(card.getNumber().getValue()).trim());
				serializer.endTag("", "CardNumber");

				serializer.startTag("", "SecurityCode");
				// The same trim strips the zero chars of a four-char code that was never filled.
				serializer.text(new String(card.getSecurityCode().getValue()).trim());
				serializer.endTag("", "SecurityCode");

				serializer.startTag("", "ExpiryMonth");
				serializer.text(card.getExpiryMonth());
				serializer.endTag("", "ExpiryMonth");

				serializer.startTag("", "ExpiryYear");
				serializer.text(card.getExpiryYear());
				serializer.endTag("", "ExpiryYear");
				
				serializer.startTag("", "CardContacts");

				serializer.startTag("", "PhoneNumber");
				serializer.text(card.getSuffix());
				serializer.endTag("", "PhoneNumber");

				serializer.startTag("", "Email");
				serializer.text(card.getMiddleInitial());
				serializer.endTag("", "Email");

				serializer.endTag("", "CardContacts");

				serializer.startTag("", "BillingAddress");

				serializer.startTag("", "FirstName");
				serializer.text(card.getBankName());
				serializer.endTag("", "FirstName");

				serializer.startTag("", "LastName");
				serializer.text(card.getBillingCode());
				serializer.endTag("", "LastName");

				serializer.startTag("", "StreetAddress1");
				serializer.text(card.getAddress());
				serializer.endTag("", "StreetAddress1");

				serializer.startTag("", "StreetAddress2");
				serializer.text(card.getNickname());
				serializer.endTag("", "StreetAddress2");

				serializer.startTag("", "City");
				serializer.text(card.getCity());
				serializer.endTag("", "City");

				serializer.startTag("", "State");
				serializer.text(card.getState());
				serializer.endTag("", "State");

				serializer.startTag("", "Zipcode");
				serializer.text(card.getZip());
				serializer.endTag("", "Zipcode");

				serializer.endTag("", "BillingAddress");

				serializer.startTag("", "ShippingAddress");

				// Shipping names are written only when present, and parseXml accepts their
				// absence.
				if (card.getFirstName() != null) {
					serializer.startTag("", "FirstName");
					serializer.text(card.getFirstName());
					serializer.endTag("", "FirstName");
				}

				if (card.getLastName() != null) {
					serializer.startTag("", "LastName");
					serializer.text(card.getLastName());
					serializer.endTag("", "LastName");
				}

				serializer.startTag("", "StreetAddress1");
				serializer.text(card.getCountry());
				serializer.endTag("", "StreetAddress1");

				serializer.startTag("", "StreetAddress2");
				serializer.text(card.getStartDate());
				serializer.endTag("", "StreetAddress2");

				serializer.startTag("", "City");
				serializer.text(card.getPhone());
				serializer.endTag("", "City");

				serializer.startTag("", "State");
				serializer.text(card.getEmail());
				serializer.endTag("", "State");

				serializer.startTag("", "Zipcode");
				serializer.text(card.getNotes());
				serializer.endTag("", "Zipcode");

				serializer.endTag("", "ShippingAddress");

				serializer.endTag("", "Card");
			}

			serializer.endTag("", "Cards");
			serializer.endTag("", "IDVaultBackupPhone");
			serializer.endDocument();

			// The StringWriter now holds the whole document, prolog included.
			return writer.toString();
		}
		catch (IOException ie)
		{
			ie.printStackTrace();
			return null;
		}
	}

	/**
	 * The key is 32 bytes: each password char is cut to its low 8 bits, chars past the 32nd are
	 * ignored, and the remaining bytes are zero, so "abc" gives three bytes followed by 29 zeros.
	 * A null from Crypto.transform yields null; other output is decoded with the platform default
	 * charset.
	 */
	protected String decrypt(byte[] encrypted, char[] password)
	{
		// build password
		byte[] key = new byte[32];

		for (int i = 0; i < key.length; i++)
		{
			if (i < password.length)
			{
				key[i] = (byte)password[i];
			}
			else
			{
				key[i] = 0;
			}
		}

		byte[] decrypted = Crypto.transform(key, encrypted, true);

		if (decrypted != null)
		{
			return new String(decrypted);
		}

		return null;
	}

	/**
	 * Builds the key exactly as decrypt does, so the same password reverses the result; the text
	 * is encoded with the platform default charset before transforming.
	 */
	protected byte[] encrypt(String data, char[] password)
	{
		// build password
		byte[] key = new byte[32];

		for (int i = 0; i < key.length; i++)
		{
			if (i < password.length)
			{
				key[i] = (byte)password[i];
			}
			else
			{
				key[i] = 0;
			}
		}

		return Crypto.transform(key, data.getBytes());
	}

	/**
	 * A result of 1 triggers a rename and a second add, whose result is ignored. For example,
	 * adding "Mail 2" when "Mail", "Mail 1" and "Mail 3" are stored strips the name to "Mail",
	 * collects suffixes 0, 1 and 3, and saves the account as "Mail 2".
	 */
	protected void saveUniqueSite(Account account)
	{
		int result = AccountManager.getInstance().addAccount(account, PinSecurityManager.getInstance().getSessionData());
		if (result == 1)
		{
			List<Account> logins = AccountManager.getInstance().getAccounts();
			List<Integer> counts = new ArrayList<Integer>();
			String condensed = stripNumberSuffix(account.getName().trim());
			// Pattern.quote makes the name match literally; the pattern matches the bare name, or
			// the name followed by a space and digits, in any letter case.
			Pattern pattern = Pattern.compile("^" + Pattern.quote(condensed) + "($|[ ][0-9]*)", Pattern.CASE_INSENSITIVE);
			for (Account acc : logins)
			{
				String accountName = acc.getName().trim();
				if (pattern.matcher(accountName).matches())
				{
					// A bare name counts as suffix 0, so it occupies the first slot.
					int count = parseNumberSuffix(acc.getName().trim());
					if (!counts.contains(count))
					{
						counts.add(count);
					}
				}
			}
			// A result of 0 means the condensed name is saved without any suffix.
			int suffix = firstFreeIndex(counts);
			account.setName(suffix > 0 ? condensed + " " + suffix : condensed);
			AccountManager.getInstance().addAccount(account, PinSecurityManager.getInstance().getSessionData());
			AccountListFragment.dataChanged = true;
		}
	}
	
	protected void saveUniqueCard(CreditCard2 card)
	{
		// Follows the same rename-and-retry path as saveUniqueSite, but uses the card alias and
		// leaves the account list flag unset.
		int result = CreditCardStore.getInstance().addCard(card, PinSecurityManager.getInstance().getSessionData());
		if (result == 1)
		{
			List<CreditCard2> cards = CreditCardStore.getInstance().getCards();
			List<Integer> counts = new ArrayList<Integer>();
			String condensed = stripNumberSuffix(card.getAlias().trim());
			Logger.log("Condensed Name: " + condensed);
			Pattern pattern = Pattern.compile("^" + Pattern.quote(condensed) + "($|[ ][0-9]*)", Pattern.CASE_INSENSITIVE);
			for (CreditCard2 c : cards)
			{
				String cardName = c.getAlias().trim();
				if (pattern.matcher(cardName).matches())
				{
					int count = parseNumberSuffix(c.getAlias().trim());
					if (!counts.contains(count))
					{
						counts.add(count);
					}
				}
			}
			Logger.log("Counts used: " + counts);
			int suffix = firstFreeIndex(counts);
			card.setAlias(suffix > 0 ? condensed + " " + suffix : condensed);
			CreditCardStore.getInstance().addCard(card, PinSecurityManager.getInstance().getSessionData());
		}
	}
	
	/**
	 * Returns the lowest index below the largest used one that is not taken, or the largest plus
	 * one if none is free, and 0 for an empty list; counts is sorted in place. For example {0, 1,
	 * 3} gives 2, {0, 1} gives 2, and {2} gives 0.
	 */
	private int firstFreeIndex(List<Integer> counts)
	{
		int suffix = 0;
		if (counts.size() != 0)
		{
			Collections.sort(counts);
			List<Integer> free = new ArrayList<Integer>();
			for (int i = 0; i < counts.get(counts.size() - 1); i++)
			{
				if (counts.contains(i) == false)
				{
					free.add(i);
				}
			}
			if (free.size() == 0)
			{
				suffix = counts.get(counts.size() - 1) + 1;
			}
			else
			{
				Collections.sort(free);
				suffix = free.get(0);
			}
		}
		return suffix;
	}
	
	/**
	 * Drops a trailing numeric word: "Visa 12" becomes "Visa", while "My Card" stays as it is
	 * because "Card" does not parse.
	 */
	private String stripNumberSuffix(String str)
	{
		int index = str.lastIndexOf(" ");
		if (index != -1)
		{
			String lhs = str.substring(0, index).trim();
			// The right-hand side is what remains after every occurrence of the left part is
			// removed from the whole string, then trimmed.
			String rhs = str.replace(lhs, "").trim();
			try
			{
				Integer.parseInt(rhs);
				str = lhs.trim();
			}
			catch (Exception e)
			{
				// no numeric suffix
			}
		}
		return str;
	}
	
	/**
	 * Uses the same split as stripNumberSuffix and returns the trailing number, or 0 when there is
	 * none: "Mail 3" gives 3 and "Mail" gives 0.
	 */
	private int parseNumberSuffix(String str)
	{
		int count = 0;
		int index = str.lastIndexOf(" ");
		if (index != -1)
		{
			String lhs = str.substring(0, index).trim();
			String rhs = str.replace(lhs, "").trim();
			try
			{
				count = Integer.parseInt(rhs);
			}
			catch (Exception e)
			{
				// no numeric suffix
			}
		}
		return count;
	}
	
	/**
	 * Returns a new array holding the first array followed by the first length bytes of the
	 * second. When the buffer was not filled and its last read byte is '\n', that byte is dropped,
	 * so reading "ab\n" into an 8-byte buffer appends only "ab". Arrays.copyOf needs API level 9.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static byte[] appendBytes(byte[] dataToAppendTo, byte[] dataToAppend, int length)
	{
		// don't include last byte if it is a new line character
		if ((length < dataToAppend.length) && (dataToAppend[length - 1] == '\n'))
		{
			length--;
		}

		// The copy is sized for both parts and zero-filled at the end, and arraycopy then writes
		// the appended bytes there.
		byte[] newData = Arrays.copyOf(dataToAppendTo, dataToAppendTo.length + length);
		System.arraycopy(dataToAppend, 0, newData, dataToAppendTo.length, length);
		return newData;
	}
	
	protected Activity getActivity()
	{
		return activity;
	}
	
	protected String getData()
	{
		return data;
	}
}
