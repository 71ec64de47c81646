/*
 * Collects FormElement entries in insertion order, with a flag that marks whether a review step
 * follows.
 */
package com.gardalio.mobile.android.bizdata;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A collection of one or many form elements.
 */
public class FormElements implements Serializable{

	/**
	 * Stays null until addElement or setElements runs, so hasEmptyPath must not be called before
	 * then.
	 */
	private ArrayList<FormElement> elements;
	private boolean needsReview;
	

	public FormElements() {
		
	}

	/**
	 * Sets whether there is a review step
	 * @param needsReview
	 */
	public void setNeedsReview(boolean needsReview) {
		this.needsReview = needsReview;
	}

	/**
	 * True as soon as one element has an empty path string; an empty list gives false.
	 */
	public boolean hasEmptyPath() {
		boolean hasUnknown = false;
		for (int i = 0; i < elements.size(); i++) {
			FormElement element = elements.get(i);
			if(element.getPath().isEmpty()){
				hasUnknown = true;
				break;
			}
		}
		return hasUnknown;
	}
	
	public ArrayList<FormElement> getElements() {
		return elements;
	}

	public void setElements(ArrayList<FormElement> elements) {
		this.elements = elements;
	}
	
	public void addElement(FormElement newElement) {
		if (elements == null){
			elements = new ArrayList<FormElement>();
		}
		elements.add(newElement);
	}
}
