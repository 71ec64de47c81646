package com.gardalio.mobile.android.bizdata;

import android.annotation.SuppressLint;

import java.io.Serializable;

public class FormElement implements Serializable {
    private static final String	longTextLiteral			= "TextFormInfo:#CommonServices.REST.ResponseObjects.SignOnElements";
	private static final String longPasswordLiteral = "PasswordFormInfo:#CommonServices.REST.ResponseObjects.SignOnElements";
	private static final String longSubmitLiteral = "SubmitFormInfo:#CommonServices.REST.ResponseObjects.SignOnElements";
	private static final String longCheckboxLiteral = "CheckboxFormInfo:#CommonServices.REST.ResponseObjects.SignOnElements";
	private static final String longRadioLiteral = "RadioFormInfo:#CommonServices.REST.ResponseObjects.SignOnElements";
	private static final String longSelectLiteral = "SelectFormInfo:#CommonServices.REST.ResponseObjects.SignOnElements";
	private static final String longIngImagePinPadLiteral = "INGImagePinPadFormInfo:#CommonServices.REST.ResponseObjects.SignOnElements";
	private static final String longAjaxSubmitLiteral = "AjaxSubmitFormInfo:#CommonServices.REST.ResponseObjects.SignOnElements";
	private static final String longRandomLetters = "RandomLettersFormInfo:#CommonServices.REST.ResponseObjects.SignOnElements";
	private static final String longRandomQuestion = "RandomQuestionFormInfo:#CommonServices.REST.ResponseObjects.SignOnElements";
	private static final String longTuringLiteral = "TuringFormInfo:#CommonServices.REST.ResponseObjects.SignOnElements";
	
    private String type;
    private String path;
    private String description;
    
    private int optional;
    private int strict; //default is false
    private int notifyOnSubmit;		//1 if the path has the onSubmit-notify event
    private String submitDisableClass;
    private String submitEnableClass;
    
    public FormElement() {
		super();
	}

    /**
     * Multiple purpose constructor for FormElement.
     *
     * Internal use regarding the additional element properties:
     *
     * <ul>
     * <li> Checks for and removes @optional value
     * <li> Sets the optional field to 1 (yes) or 0 (no)
     * <li> Checks for and removes @strict value
     * <li> Sets the strict field to 1 (yes) or 0 (no)
     *
     * <li> Checks for and removes @notifyOnSubmit value
     * <li> Sets notifyOnSubmit to 1 (yes) or 0 (no)
     * <li> Checks for and removes @submitDisableClassName value
     * <li> Sets submitDisableClassName to the normalized value
     * <li> Checks for and removes @submitEnableClassName value
     * <li> Sets submitEnableClassName to the normalized value
     *
     * <li> Removes the data type reference and replaces with the tag value.
     * <li> Stores the path.
     * <li> Stores the description
     * </ul>
     *
     * @param type
     * @param path
     * @param descrip
     */
    public FormElement(String type, String path, String descrip) {
		super();

		// A type of "submit", in any case, is kept as given. Other types are mapped by parseType
		// and become null when nothing matches. type and path must be non-null.
		if(type.equalsIgnoreCase("submit")){
			this.type = type;
		} else{
			this.type = parseType(type);
		}

		// Each flag is read before its marker is removed, because parsing looks for the marker
		// text. Detecting optional and strict ignores case but removing them does not, so a marker
		// written in other case sets the flag and stays in the path.
		this.optional = parseOptional(path);
		path = path.replace("|@__optional='true'", "");
		this.strict = parseStrict(path);
		path = path.replace("| @__strict = 'true'", "");

		// get the submit notify on events here.
		this.notifyOnSubmit = parseNotifyOnSubmit(path);
		path = path.replace("| @__events = 'onSubmit-notify'", "");

		// the disable classnames.
		this.submitDisableClass = parseSubmitDisableClass(path);
		// Removal rebuilds the marker with exactly this spacing around "=". A marker spaced
		// differently still gives its value but stays in the path.
		path = path.replace("| @__submitDisableClassName = '" + submitDisableClass + "'", "");
		this.submitEnableClass = parseSubmitEnableClass(path);
		path = path.replace("| @__submitEnableClassName = '" + submitEnableClass + "'", "");

		//normalize path
		this.path = normalizePath(path);

		//store the description
		this.description = normalizePath(descrip);
	}

    @SuppressLint("DefaultLocale")
	private int parseStrict(String path) {
    	/* This method set's the strict attribute in the path to 1 for true, 0 for false
		 * default is false / zero
		 */
    	int returnVal = 0;
    	
    	if(path.toLowerCase().contains("| @__strict = 'true'"))
			returnVal = 1;
    	
		return returnVal;
	}
    
    @SuppressLint("DefaultLocale")
	private int parseOptional(String path){
    	/* This method set's the optional attribute in the path to 1 for true, 0 for false
		 * default is false / zero
		 */
    	int returnVal = 0;
    	
    	if(path.toLowerCase().contains("|@__optional='true'"))
    		returnVal = 1;
    	
		return returnVal;
    }

	/**
	 * Parse out the path as necessary and return the submit disable class.
	 * @param path the path to search
	 * @return blank string if none exists or the path string
	 */
	private String parseSubmitDisableClass(String path){

		String returnVal = "";
		if(path.contains("@__submitDisableClassName")){
			String[] vals = path.split("@__submitDisableClassName");

			if(vals.length > 0){
				// Takes the text after the marker up to the next '|', strips '=', quotes and ']',
				// then trims. Example: "a| @__submitDisableClassName = 'btn off']" gives "btn
				// off".
				returnVal = (vals[1].split("\\|")[0]).replace("=", "").replace("'", "").replace("]", "").trim();
			}
		}
		return returnVal;
	}

	/**
	 * Parse out the path as necessary and return the submit enable class.
	 * @param path the path to search
	 * @return blank string if none exists or the path string
	 */
	private String parseSubmitEnableClass(String path){
		String returnVal = "";
		if(path.contains("@__submitEnableClassName")){
			String[] vals = path.split("@__submitEnableClassName");

			if(vals.length > 0){
				returnVal = (vals[1].split("\\|")[0]).replace("=", "").replace("'", "").replace("]", "").trim();
			}
		}
		return returnVal;
	}

	/**
	 * Checks for the type of submit, which registers the submit on event.
	 * @param path
	 * @return
	 */
    private int parseNotifyOnSubmit(String path){
    	// The match is exact and case-sensitive, spaces included.
    	final String literal = "| @__events = 'onSubmit-notify'";
		return path.contains(literal) ? 1 : 0;
	}

	//normalize paths starting with a backslash or dot
	private String normalizePath(String path){
		// Null and empty strings are returned unchanged.
		if(path == null || path.length() == 0){
			return path;
		}

		// Only paths starting with a backslash or a dot are rewritten, so ".\a|.\b" becomes "./a
		// and ./b".
		if(path.charAt(0) == '\\' || path.charAt(0) == '.'){
			path = path.replace("\\", "/").replace("|", " and ");
		}
		return path;
	}

	/**
	 * helper method to set the type of form element the tag is
	 * @param type
	 */
	@SuppressLint("DefaultLocale")
	private String parseType(String type){

		// These are substring tests run in this order, and the first literal found wins. Order
		// matters when one literal contains another, so the ajax submit literal comes before the
		// plain submit one it contains.
		if(type.toLowerCase().contains(longTextLiteral.toLowerCase()))
			return "text";
		else if(type.toLowerCase().contains(longPasswordLiteral.toLowerCase()))
			return "password";
		else if(type.toLowerCase().contains(longAjaxSubmitLiteral.toLowerCase()))
			return "ajaxsubmit";
		else if(type.toLowerCase().contains(longSubmitLiteral.toLowerCase()))
			return "submit";
		else if(type.toLowerCase().contains(longCheckboxLiteral.toLowerCase()))
			return "checkbox";
		else if(type.toLowerCase().contains(longRadioLiteral.toLowerCase()))
			return "radiobutton";
		else if(type.toLowerCase().contains(longSelectLiteral.toLowerCase()))
			return "select";
		else if(type.toLowerCase().contains(longIngImagePinPadLiteral.toLowerCase()))
			return "ingimagepinpad";
		else if(type.toLowerCase().contains(longRandomLetters.toLowerCase()))
			return "randomletters";
		else if(type.toLowerCase().contains(longRandomQuestion.toLowerCase()))
			return "randomquestion";
		else if(type.toLowerCase().contains(longTuringLiteral.toLowerCase()))
			return "turingimage";
		
		return null;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getOptional() {
		return optional;
	}
	
	public int getStrict() {
		return strict;
	}

	public int getNotifyOnSubmit() {
		return notifyOnSubmit;
	}

	public String getSubmitDisableClass() {
		return submitDisableClass;
	}

	public String getSubmitEnableClass() {
		return submitEnableClass;
	}
}
