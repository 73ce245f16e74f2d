/*
 * Reusable name/value pair: nameIndex points into ATTRIBUTE_NAMES (-1 if unknown, 0 for text
 * content), and ownerIndex is the owning element's position in the parser's nodes vector. The
 * constructor leaves ownerIndex at -1.
 */
package com.torsalio.wml;

public class WmlItem implements WmlNames {

	private int ownerIndex = -1;
	
	private int nameIndex = -1;
	
	private String value = null;
	
	public WmlItem(int nameIndex, String value) {
		
		this.nameIndex = nameIndex;
		this.value = value;
	}
	
	public void setup(int ownerIndex, int nameIndex, String value) {
		
		this.ownerIndex = ownerIndex;
		this.nameIndex = nameIndex;
		this.value = value;		
	}
		
	public int getNameIndex() {
		return nameIndex;
	}

	public String getValue() {
		return value;
	}

	public int getOwnerIndex() {
		return ownerIndex;
	}
	
}
