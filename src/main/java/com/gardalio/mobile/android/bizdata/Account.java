/*
 * Holds one site login: display name, category, type code, encrypted url, username and password,
 * and a list of pages, each listing the form elements to fill and submit. Constructors build it
 * from given values, from a url plus a comma-separated element string, or from provider data.
 * encryptSecrets and decryptSecrets convert the three secret fields in place with a given key,
 * while buildPageJson and equals decrypt them with the PIN session data and encrypt them again
 * afterwards. buildPageJson turns one page into JSON for a login step, and restoreFromJson merges
 * such JSON back into the page with that number.
 */
package com.gardalio.mobile.android.bizdata;

import android.net.Uri;

import com.gardalio.mobile.android.database.DataObject;
import com.gardalio.mobile.android.webservice.OptionPage;
import com.gardalio.mobile.android.webservice.ProviderInfo;
import com.gardalio.mobile.android.webservice.RecordedField;
import com.gardalio.mobile.android.security.PinSecurityManager;
import com.gardalio.mobile.android.backup.Logger;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * an account object represents a user's login credentials to a particular website
 *
 */
public class Account
        extends DataObject
        implements Serializable {
    // basic info
    private LoginDataStatus status;
    private String name;
    private CategoryType category;
    /**
     * Database id of the site definition; the first constructor derives the category from it.
     */
    private int typeCode;
    private EncryptedField<String> url;
    /**
     * Username and password are kept as char arrays, not strings; the later constructors make sure
     * both are non-null so that getValue and setValue can be called on them.
     */
    private EncryptedChars username;
    private EncryptedChars password;
    /**
     * One FormElements entry per login page, in fill order; buildPageJson and applyPageJson index
     * this list by page number.
     */
    private ArrayList<FormElements> pages;
    private String loginPage;
    private String domain;
    private boolean enabled;

    /**
     * Account constructor
     *
     * @param databaseId  - id in the database (255 or less means an other account, above means financial)
     * @param rootUrl     - login page url
     * @param accntName   - display name for the user when reviewing this account
     * @param category    - initial category, replaced based on databaseId
     * @param formFields  - how to login to the site
     * @param usernameArg - the user's login credentials for the site
     * @param passwordArg - the user's login credentials for the site
     */
    public Account(
            int databaseId,
            String rootUrl,
            String accntName,
            CategoryType category,
            ArrayList<FormElements> formFields,
            char[] usernameArg,
            char[] passwordArg) {
        this.name = accntName;
        this.category = category;
        this.status = LoginDataStatus.SYNC;
        this.loginPage = null;
        this.enabled = true;
        this.typeCode = databaseId;
        // Example: id 255 gives OTHER and id 256 gives FINANCIAL, whatever category was passed in.
        if (this.typeCode <= 255) {
            this.category = CategoryType.OTHER;
        } else {
            this.category = CategoryType.FINANCIAL;
        }
        this.url = new EncryptedField<String>(rootUrl);
        this.username = new EncryptedChars(usernameArg);
        this.password = new EncryptedChars(passwordArg);
        // The caller's list is stored by reference, so later changes the caller makes to it show
        // up in this account.
        this.pages = formFields;

        // A malformed url only logs an error and leaves domain null; construction still completes.
        try {
            this.domain = extractDomain(rootUrl);
        }
        catch (MalformedURLException e) {
            Logger.error("Error getting domain info from the URL", e.getMessage());
        }

        setType(DataType.ACCOUNT);
    }

    /**
     * creates an account from a login url and a comma separated list of login elements
     *
     * @param rootUrl
     * @param loginElements
     * @param databaseId
     * @param category
     */
    public Account(String rootUrl,
                   String loginElements,
                   int databaseId,
                   CategoryType category) {
        //use network host as default name if not provided
        Uri site = Uri.parse(rootUrl);
        String host = site.getHost();
        String[] hosts = (host != null) ? host.split("\\.") : new String[0];
        if (hosts.length >= 2) {
            this.name = hosts[hosts.length - 2];
        } else {
            this.name = "<AcctName>";
        }

        this.url = new EncryptedField<String>(rootUrl);
        this.status = LoginDataStatus.INCOMPLETE;
        this.enabled = true;
        this.loginPage = null;
        this.typeCode = databaseId;
        try {
            this.domain = extractDomain(rootUrl);
        }
        catch (MalformedURLException e) {
            Logger.error("Error getting domain info from the URL", e.getMessage());
        }

        this.pages = new ArrayList<>();
        // Elements are separated by commas, and each element is a list of name:value properties
        // joined by "::", for instance inpType:password::xPath:/form/input::xPathValue:abc.
        String[] elementLabels = loginElements.split(",");
        FormElements page = new FormElements();
        for (int i = 0; i < elementLabels.length; i++) {
            boolean isPassword = false;
            boolean isUsername = false;
            // The role is chosen by a substring test on the whole element text, not only on
            // inpType: password anywhere marks a password field, and otherwise text, email or tel
            // mark a username field.
            if (elementLabels[i].contains("password")) {
                isPassword = true;
            } else if (elementLabels[i].contains("text") || elementLabels[i].contains("email") || elementLabels[i].contains("tel")) {
                isUsername = true;
            }
            String[] props = elementLabels[i].split("::");
            FormElement element = new FormElement();
            for (int j = 0; j < props.length; j++) {
                // The value is the text between the first and second colon; a property with no
                // colon gets an empty value.
                String[] data = props[j].split(":");
                String name = data[0];
                String value = "";
                if (data.length > 1) {
                    value = data[1];
                }
                if (name.equalsIgnoreCase("inpType")) {
                    element.setType(value);
                } else if (name.equalsIgnoreCase("xPath")) {
                    element.setPath(value);
                } else if (name.equalsIgnoreCase("xPathValue")) {
                    // set value
                    if (isPassword) {
                        // For credential fields the xPathValue is the secret itself, so it goes
                        // into the encrypted field rather than the description. When several
                        // elements match, the last one wins.
                        this.password = new EncryptedChars(value.toCharArray());
                        // set description
                        element.setDescription(null);
                    } else if (isUsername) {
                        this.username = new EncryptedChars(value.toCharArray());
                        // set description
                        element.setDescription(null);
                    } else {
                        // set description
                        element.setDescription(value);
                    }

                }
            }
            // All parsed elements go onto one page, so this constructor always yields exactly one
            // page.
            page.addElement(element);
        }
        this.pages.add(page);

        //don't allow null entries
        if (this.username == null) {
            this.username = new EncryptedChars("".toCharArray());
        }
        if (this.password == null) {
            this.password = new EncryptedChars("".toCharArray());
        }

        // Unlike the first constructor, this one keeps the category argument as given.
        this.category = category;

        setType(DataType.ACCOUNT);
    }

    /**
     * create Account from ProviderInfo
     *
     * @param providerInfo
     */
    public Account(ProviderInfo providerInfo) {
        this.name = providerInfo.displayName;
        this.url = new EncryptedField<String>(providerInfo.signOnUri);
        this.status = LoginDataStatus.INCOMPLETE;
        // enabled and loginPage are copied from the provider's trivial and goodIps fields.
        this.enabled = providerInfo.trivial;
        this.loginPage = providerInfo.goodIps;
        this.typeCode = providerInfo.getDatabaseId();
        try {
            this.domain = extractDomain(providerInfo.signOnUri);
        }
        catch (MalformedURLException e) {
            Logger.error("Error getting domain info from the URL", e.getMessage());
        }

        this.pages = new ArrayList<>();
        List<OptionPage> opts = providerInfo.getOptionPages();
        // Each option page becomes one FormElements page, in the same order. Recorded fields with
        // a null or empty type are dropped, and a submit element built from the page's submit form
        // is always appended last.
        for (int i = 0; i < opts.size(); i++) {
            OptionPage opt = opts.get(i);
            List<RecordedField> fields = opt.getInfos();
            FormElements page = new FormElements();
            if (fields != null) {
                for (int f = 0; f < fields.size(); f++) {
                    RecordedField field = fields.get(f);
                    FormElement element = new FormElement(
                            field.getType(),
                            field.getPath(),
                            field.getDescription());
                    if (element.getType() != null && element.getType().length() != 0) {
                        page.addElement(element);
                    }
                }
            }
            // A page the provider marks optional is flagged for review.
            page.setNeedsReview(opt.isOptional());
            //add submit button data
            FormElement submitElement = new FormElement(
                    "submit",
                    opt.getSubmitForm().getElementXPath(),
                    opt.getSubmitForm().getElementValue());
            page.addElement(submitElement);
            this.pages.add(page);
        }

        // This must run after every page has its submit element, because relative paths are
        // resolved against the submit path.
        resolveRelativePaths();

        // Provider data carries no credentials, so both start as empty arrays.
        this.username = new EncryptedChars("".toCharArray());
        this.password = new EncryptedChars("".toCharArray());

        // Provider category 4 maps to OTHER; every other code, unknown ones included, maps to
        // FINANCIAL.
        if (providerInfo.category == 4) {
            this.category = CategoryType.OTHER;
        } else {
            this.category = CategoryType.FINANCIAL;
        }

        setType(DataType.ACCOUNT);
    }

    /*
     * Resolve element paths and descriptions that start with "../" against the path of the submit button.
     * Stops as soon as a page has no submit path.
     */
    private void resolveRelativePaths() {
        // dirPath is declared outside the page loop, so a page without its own submit element
        // reuses the submit path found on an earlier page. The loop stops only when no page so far
        // has supplied a submit path.
        String dirPath = null;
        for (int p = 0; p < this.pages.size(); p++) {
            FormElements fields = this.pages.get(p);
            List<FormElement> elements = fields.getElements();
            // Pages without an element list are skipped and leave dirPath unchanged.
            if (elements == null) {
                continue;
            }
            for (int j = 0; j < elements.size(); j++) {
                FormElement element = elements.get(j);
                if (element.getType() == "submit") {
                    dirPath = element.getPath();
                    break;
                }
            }
            if (dirPath == null) {
                break;
            }
            for (int i = 0; i < elements.size(); i++) {
                FormElement element = elements.get(i);
                if (element.getType() == "submit") {
                    continue;
                }
                if (element.getPath() != null && element.getPath().startsWith("../")) {
                    String truePath = resolvePath(element.getPath(), dirPath);
                    elements.get(i).setPath(truePath);
                }
                //also double check any description field for relative paths
                if (element.getDescription() != null && element.getDescription().startsWith("../")) {
                    String truePath = resolvePath(element.getDescription(), dirPath);
                    elements.get(i).setDescription(truePath);
                }
            }
        }
    }

    /**
     * Turns a "../" path into an absolute one. It looks up the path's first named segment in the
     * submit path and keeps the submit path's segments before it. Example: dirPath
     * /html/body/form/button splits into ["", html, body, form, button], and elementpath
     * ../form/input gives form at index 3. The prefix is /html/body, and substring(2) appends
     * /form/input, giving /html/body/form/input.
     */
    private String resolvePath(String elementpath, String dirPath) {
        String truePath;
        //split elem url and submit url
        String[] nodes = dirPath.split("/");
        if (nodes == null || nodes.length == 0) {
            truePath = elementpath;
        } else {
            String[] fileName = elementpath.split("/");
            int match = Arrays.asList(nodes).indexOf(fileName[1]);
            StringBuilder sb = new StringBuilder();
            if (match != -1 && match < nodes.length) {
                // Copying starts at index 1 because a path with a leading slash splits into an
                // empty first node.
                for (int k = 1; k < match; k++) {
                    //copy nodes before match
                    sb.append("/");
                    sb.append(nodes[k]);
                }
            }
            // If the segment is not found, or is found at index 1 or lower, no prefix is built and
            // the result is the empty string, not the original path.
            if (sb.length() > 0) {
                sb.append(elementpath.substring(2));
            }
            truePath = sb.toString();
        }
        return truePath;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getLoginPage() {
        return this.loginPage;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * @return the category
     */
    public CategoryType getCategory() {
        return category;
    }

    /**
     * @param category the category to set
     */
    public void setCategory(CategoryType category) {
        this.category = category;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(LoginDataStatus status) {
        this.status = status;
    }

    public int getTypeCode() {
        return this.typeCode;
    }

    public EncryptedField<String> getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url.setValue(url);
    }

    public void setPassword(char[] password) {
        this.password.setValue(password);
    }

    public EncryptedChars getPassword() {
        return password;
    }

    public EncryptedChars getUsername() {
        return username;
    }

    public void setUsername(char[] name) {
        this.username.setValue(name);
    }

    public ArrayList<FormElements> getPages() {
        return pages;
    }

    public void setPages(ArrayList<FormElements> pages) {
        this.pages = pages;
    }

    /**
     * A null page list counts as zero pages.
     */
    public int getPageCount() {
        return this.pages != null ? this.pages.size() : 0;
    }

    public String getDomain() {
        return this.domain;
    }

    private String extractDomain(String rootUrl) throws MalformedURLException {
        URL myUrl = new URL(rootUrl);
        String domain = myUrl.getHost();
        if (domain != null) {
            if (domain.startsWith("www.")) {
                domain = domain.substring(4);
            }
        }
        return domain;
    }

    public boolean isComplete() {
        // True only when all three secret fields are encrypted; a partly encrypted account counts
        // as not complete. buildPageJson uses this to decide whether to encrypt again, and equals
        // uses it to decide whether to decrypt first.
        return username.isEncrypted() && password.isEncrypted() && url.isEncrypted();
    }

    /**
     * Fields already encrypted are skipped, so repeated calls are harmless. An exception stops the
     * remaining fields, is printed and gives false, so callers do not store the secrets unencrypted.
     */
    public boolean encryptSecrets(byte[] secretKey) {
        try {
            if (!username.isEncrypted()) {
                username.encrypt(secretKey);
            }
            if (!password.isEncrypted()) {
                password.encrypt(secretKey);
            }
            if (!url.isEncrypted()) {
                url.encrypt(secretKey);
            }
        }
        catch (Exception ex) {
            // failed to encrypt account secrets
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    public void decryptSecrets(byte[] secretKey) {
        // Fields already in plain form are skipped. An exception is printed, any fields not yet
        // reached stay encrypted, and the caller gets no signal of the failure.
        try {
            if (username.isEncrypted()) {
                username.decrypt(secretKey, char[].class);
            }
            if (password.isEncrypted()) {
                password.decrypt(secretKey, char[].class);
            }
            if (url.isEncrypted()) {
                url.decrypt(secretKey, String.class);
            }
        }
        catch (Exception ex) {
            // failed to decrypt account secrets
            ex.printStackTrace();
        }
    }

    public void parseLegacyElements(String loginElements) {
        // Text that parses as a JSON object only updates the username and password through
        // readLoginElements and adds no page. Any other text is parsed like the comma format of
        // the url constructor and appended as one new page, so pages must already be non-null.
        try {
            readLoginElements(new JSONObject(loginElements));
        }
        catch (JSONException ex) {
            //not JSON: parse the comma separated properties string
            String[] elementLabels = loginElements.split(",");
            if (elementLabels.length > 0) {
                FormElements page = new FormElements();
                for (int i = 0; i < elementLabels.length; i++) {
                    boolean isPassword = false;
                    boolean isUsername = false;
                    if (elementLabels[i].contains("password")) {
                        isPassword = true;
                    } else if (elementLabels[i].contains("text") || elementLabels[i].contains("email") || elementLabels[i].contains("tel")) {
                        isUsername = true;
                    }
                    String[] props = elementLabels[i].split("::");
                    FormElement element = new FormElement();
                    for (int j = 0; j < props.length; j++) {
                        String[] data = props[j].split(":");
                        String name = data[0];
                        String value = "";
                        if (data.length > 1) {
                            value = data[1];
                        }
                        if (name.equalsIgnoreCase("inpType")) {
                            element.setType(value);
                        } else if (name.equalsIgnoreCase("xPath")) {
                            element.setPath(value);
                        } else if (name.equalsIgnoreCase("xPathValue")) {
                            // set value
                            if (isPassword) {
                                this.password = new EncryptedChars(value.toCharArray());
                                // set description
                                element.setDescription(null);
                            } else if (isUsername) {
                                this.username = new EncryptedChars(value.toCharArray());
                                // set description
                                element.setDescription(null);
                            } else {
                                // set description
                                element.setDescription(value);
                            }

                        }
                    }
                    page.addElement(element);
                }
                this.pages.add(page);
            } else {
                ex.printStackTrace();
            }
        }
    }

    private void readLoginElements(JSONObject pageDetails) {
        // Every password-type entry overwrites the password, and every text, email or tel entry
        // overwrites the username; existing objects are updated in place. A missing key or field
        // stops the loop at that entry and is only printed, so values already set are kept.
        try {
            JSONArray loginElements = (JSONArray) pageDetails.get("loginElements");
            for (int i = 0; i < loginElements.length(); i++) {
                JSONObject formElement = loginElements.getJSONObject(i);
                String inpType = formElement.getString("inpType");
                if (inpType.contains("password")) {
                    // set password
                    if (this.password == null) {
                        this.password = new EncryptedChars(formElement.getString("xPathValue").toCharArray());
                    } else {
                        this.password.setValue(formElement.getString("xPathValue").toCharArray());
                    }
                }

                if (inpType.contains("text") || inpType.contains("email") || inpType.contains("tel")) {
                    // set username
                    if (this.username == null) {
                        this.username = new EncryptedChars(formElement.getString("xPathValue").toCharArray());
                    } else {
                        this.username.setValue(formElement.getString("xPathValue").toCharArray());
                    }
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //build json by page
    public String buildPageJson(int currentPage, boolean isPreviewJson, ArrayList<FormElements> elements) {
        // Builds the JSON for one login page, shaped as pageNumber, status 1 and a loginElements
        // array. Each element carries its type, flags, submit class names and xPath. Returns null
        // when there are no pages or currentPage is past the last one.
        String pageJson = null;
        if (this.pages == null || currentPage >= this.pages.size()) {
            return null;
        }
        // Secrets are decrypted with the session data, and encrypted again before returning when
        // they came in encrypted.
        boolean wasEncrypted = isComplete();
        this.decryptSecrets(PinSecurityManager.getInstance().getSessionData());
        //Build Json object
        JSONObject obj = new JSONObject();
        try {
            JSONArray jArray = new JSONArray();
            FormElements fields = null;
            // With no override list, the account's own page is used. Otherwise the override list
            // is indexed by the same page number, except that page 1 falls back to the account's
            // own page when the override page reports an empty path.
            if (elements == null) {
                fields = this.pages.get(currentPage);
            } else {
                if (currentPage == 1 && elements.get(currentPage).hasEmptyPath()) {
                    fields = this.pages.get(currentPage);
                } else {
                    fields = elements.get(currentPage);
                }
            }
            List<FormElement> elemList = fields.getElements();
            if (elemList != null) {
                for (int i = 0; i < elemList.size(); i++) {
                    FormElement elem = elemList.get(i);
                    JSONObject element = new JSONObject();
                    element.put("inpType", elem.getType());
                    element.put("optional", elem.getOptional());
                    element.put("strict", elem.getStrict());
                    element.put("notifyOnSubmit", elem.getNotifyOnSubmit());
                    element.put("disableClassName", elem.getSubmitDisableClass());
                    element.put("enableClassName", elem.getSubmitEnableClass());
                    //Always write the xpath first
                    element.put("xPath", elem.getPath());
                    //if its a preview, write the xpath value,
                    //otherwise write the xpath description
                    if (isPreviewJson) {
                        //write password value
                        if (this.password.getValue() != null) {
                            // Preview output carries the decrypted secrets as plain text in
                            // xPathValue, matched by type. Password gets the password, text, email
                            // or tel get the username, and other types get no value.
                            if (elem.getType().equalsIgnoreCase("password")) {
                                element.put("xPathValue", String.valueOf(this.password.getValue()));
                            }
                        }
                        //write username value
                        if (this.username.getValue() != null) {
                            if (elem.getType().equalsIgnoreCase("text")
                                    || elem.getType().equalsIgnoreCase("email")
                                    || elem.getType().equalsIgnoreCase("tel")) {
                                element.put("xPathValue", String.valueOf(this.username.getValue()));
                            }
                        }
                    } else {
                        //if description is empty, keep the xpath
                        if (elem.getDescription() != null
                                && elem.getDescription().trim().length() >= 1) {
                            // Outside preview, a non-blank description overwrites the xPath
                            // written above, so the receiver gets the description in that slot. A
                            // blank or null description keeps the real path.
                            element.put("xPath", elem.getDescription());
                        }
                    }

                    jArray.put(element);
                }
            }
            obj.put("pageNumber", currentPage);
            obj.put("status", 1);
            obj.put("loginElements", jArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If a JSONException occurred, the partly filled object is still serialized.
        pageJson = obj.toString();
        // Re-encrypts only when all three fields were encrypted on entry, so an account that came
        // in plain form goes out plain.
        if (wasEncrypted) {
            this.encryptSecrets(PinSecurityManager.getInstance().getSessionData());
        }
        return pageJson;
    }

    public void restoreFromJson(String jsonPage) {
        // Text that is not valid JSON is only printed, and the account is left unchanged.
        try {
            JSONObject page = new JSONObject(jsonPage);
            applyPageJson(page);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges one page of JSON into pages[pageNumber]. For each stored element, the first JSON
     * entry with the same inpType (ignoring case) is applied, and the search then stops. An empty
     * element path takes the JSON xPath. Text, email and tel entries set the username, and
     * password entries set the password. Other types set the description only when the JSON xPath
     * equals the element's path.
     */
    private void applyPageJson(JSONObject pageDetails) {
        try {
            int pagenum = pageDetails.getInt("pageNumber");
            FormElements fe = this.pages.get(pagenum);
            List<FormElement> formElements = fe.getElements();
            JSONArray loginElements = (JSONArray) pageDetails.get("loginElements");

            if (formElements != null) {
                for (int i = 0; i < formElements.size(); i++) {
                    FormElement formElement = formElements.get(i);
                    String itype = formElement.getType();
                    String xpath = formElement.getPath();
                    for (int j = 0; j < loginElements.length(); j++) {
                        JSONObject formData = loginElements.getJSONObject(j);
                        String inpType = formData.getString("inpType");
                        String xPath = formData.getString("xPath");
                        String xpathValue = "";
                        // Only submit entries may lack xPathValue. For any other entry, getString
                        // throws a JSONException, which ends the whole merge at that point but
                        // keeps the changes already made.
                        if (!"submit".equalsIgnoreCase(inpType)) {
                            xpathValue = formData.getString("xPathValue");
                        }
                        boolean found = itype.equalsIgnoreCase(inpType);
                        if (!found) {
                            continue;
                        }
                        // set path
                        if (xpath == null || xpath.length() == 0) {
                            formElement.setPath(xPath);
                        }
                        if (inpType.contains("text") || inpType.contains("email") || inpType.contains("tel")) {
                            // set username
                            if (this.username == null) {
                                this.username = new EncryptedChars(formData.getString("xPathValue").toCharArray());
                            } else {
                                this.username.setValue(formData.getString("xPathValue").toCharArray());
                            }
                        } else if (inpType.contains("password")) {
                            // set password
                            if (this.password == null) {
                                this.password = new EncryptedChars(formData.getString("xPathValue").toCharArray());
                            } else {
                                this.password.setValue(formData.getString("xPathValue").toCharArray());
                            }
                        } else {
                            // set description
                            if (xPath.equalsIgnoreCase(formElement.getPath())) {
                                if (xpathValue == null) {
                                    xpathValue = "";
                                }
                                formElement.setDescription(xpathValue);
                            }
                        }
                        break;
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean equals(Object toCompare) {
        // Equality needs readable secrets. Each fully encrypted account is decrypted with the PIN
        // session data, the two are compared, and both are encrypted again with the same data
        // before returning, even one that arrived in plain form. Calling equals therefore changes
        // the encryption state of both objects.
        boolean equal = false;
        if (toCompare instanceof Account && toCompare != null) {
            Account rhs = (Account) toCompare;
            if (rhs.isComplete()) {
                rhs.decryptSecrets(PinSecurityManager.getInstance().getSessionData());
            }
            if (isComplete()) {
                decryptSecrets(PinSecurityManager.getInstance().getSessionData());
            }

            // FINANCIAL and PARTNER accounts match on type code plus identical username and
            // password. OTHER accounts also need the same non-null domain. Any other category,
            // null included, is never equal.
            if (getCategory() == CategoryType.FINANCIAL || getCategory() == CategoryType.PARTNER) {
                // attributes to compare
                equal = getTypeCode() == rhs.getTypeCode()
                        && charsEqual(getUsername().getValue(), rhs.getUsername().getValue())
                        && charsEqual(getPassword().getValue(), rhs.getPassword().getValue());
            } else if (getCategory() == CategoryType.OTHER) {
                if (!(getDomain() == null) && getDomain().equals(rhs.getDomain())) {
                    // same domain: compare urls, then username and password
                    if (getUrl() == null || getUrl().getValue() == null || rhs.getUrl() == null || rhs.getUrl().getValue() == null) {
                        // A missing url on either side means not equal; both accounts are
                        // encrypted first so that the early return leaves them in the same state
                        // as the normal path.
                        rhs.encryptSecrets(PinSecurityManager.getInstance().getSessionData());
                        encryptSecrets(PinSecurityManager.getInstance().getSessionData());
                        return false;
                    }
                    try {
                        URL thisUrl = new URL(getUrl().getValue());
                        URL otherUrl = new URL(rhs.getUrl().getValue());
                        if (thisUrl.getHost().equals(otherUrl.getHost())) {
                            // same host: only the same url path with the same credentials is equal
                            if (thisUrl.getPath().equals(otherUrl.getPath())) {
                                if (charsEqual(getUsername().getValue(), rhs.getUsername().getValue())) {
                                    equal = charsEqual(getPassword().getValue(), rhs.getPassword().getValue());
                                }
                            }
                        } else {
                            //different host, check user, pw
                            if (charsEqual(getUsername().getValue(), rhs.getUsername().getValue())) {
                                equal = charsEqual(getPassword().getValue(), rhs.getPassword().getValue());
                            }
                        }
                    }
                    catch (MalformedURLException e) {
                        // malformed urls are treated as not equal
                        equal = false;
                    }
                }
            }

            rhs.encryptSecrets(PinSecurityManager.getInstance().getSessionData());
            encryptSecrets(PinSecurityManager.getInstance().getSessionData());
        }
        return equal;
    }

    private boolean charsEqual(char[] lhs, char[] rhs) {
        // Returns false if either array is null, even when both are. Otherwise it compares the
        // lengths and then each char in order.
        boolean equal = false;
        if (lhs != null && rhs != null && lhs.length == rhs.length) {
            // array length same
            equal = true;
            for (int i = 0; i < lhs.length; i++) {
                if (lhs[i] != rhs[i]) {
                    equal = false;
                    break;
                }
            }
        }
        return equal;
    }
}
