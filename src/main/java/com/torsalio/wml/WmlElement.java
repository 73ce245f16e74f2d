/*
 * Reusable parse node whose setup stores an index into TAG_NAMES (-1 for an unknown tag, 0 for a
 * text run) and the enclosing element, null at top level.
 */
package com.torsalio.wml;

public class WmlElement implements WmlNames {

	private int tagIndex = -1;
	
	private WmlElement parent = null;		

	public void setup(int tagIndex, WmlElement parent) {
		
		this.tagIndex = tagIndex;
		this.parent = parent;
	}
	
	public int getTagIndex() {
		return tagIndex;
	}

	public WmlElement getParent() {
		return parent;
	}			
		
}
