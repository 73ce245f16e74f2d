/*
 * Single-pass WML tokenizer that flattens a character buffer into two vectors, taking objects from
 * two pools: elements go into nodes, and attributes and text go into items. parse normalises
 * whitespace, jumps to the first '<' and calls parseNode repeatedly; each call consumes one text
 * run, end tag, declaration or start tag and returns the next position. A stack holds the open
 * elements, so each new element's parent is the element on top, and every end tag must match that
 * top element. Items refer to their element by its index in nodes.
 */
package com.torsalio.wml;

import java.util.Stack;
import java.util.Vector;

import com.torsalio.pool.ObjectPool;

public final class WmlParser implements WmlNames {
	
	/**
	 * Rewrites line breaks and tabs in content in place before scanning, and ignores any text
	 * before the first '<'. Throws if an element is still open at the end.
	 */
	public static void parse(char[] content, int len, Vector nodes, 
			Vector items, ObjectPool elementPool, ObjectPool itemPool) throws Exception {
		
		char[] chars = null;		
		Stack stack = new Stack(); // holds the currently open elements
		int index = 0;
		StringBuffer buffer = null;	
		
		// make all newlines, tab characters etc to the space char
		chars = normalizeWhitespace(content, len);
		
		// Move to the first "<"
		while (index < len && chars[index] != '<') {
			index++;
		}
		
		buffer = new StringBuffer();		
				
		while (index < len) {			
			index = parseNode(
				index, chars, len, 
				stack, nodes, items, 
				elementPool, itemPool, buffer
			);			
		}
						
		if (stack.size() > 0) {				
			chars = null;
			buffer = null;
			throw new Exception("Unable to parse the contents ");		
		}
				
		chars = null;
		buffer = null;
	}
	
	public static void parseDocument(Vector nodes, Vector items, 
			char[] content, int len, ObjectPool elementPool, ObjectPool itemPool) throws Exception {
				
		parse(content, len, nodes, items, elementPool, itemPool);
	}
	
	
	/**
	 * Consumes one unit starting at index and returns where the next one begins. Text before the
	 * next '<' becomes a tag-0 element plus an item with name index 0, unless it is all spaces.
	 * Text with no following '<' is dropped.
	 */
	private static int parseNode(int index, char[] content, 
		int len, Stack stack, Vector nodes, Vector items, 
		ObjectPool elementPool, ObjectPool itemPool, StringBuffer sb) throws Exception {
		
		index = skipSpaces(index, content, len);
		String text = null;	
		sb.setLength(0);
		WmlElement element = null;
		
		int index1 = 0;		
		// Collect the text up to the next tag
		
		while (index < len && content[index] != '<') {
			sb.append(content[index++]);
		}
		
		if (index >= len) {
			return index;
		}			
		
		if (sb.toString().trim().length() > 0) {
			// The text node's parent is the currently open element, but the text node itself is
			// never pushed.
			element = obtainNode(elementPool, 0, peekTop(stack)); 
			index1 = addNode(nodes, element);
			text = sb.toString().trim();
			sb.setLength(0);
			// sb is cleared first because decodeEntities appends into it.
			WmlItem item = obtainItem(itemPool, 0, decodeEntities(text, sb), index1);
			addItem(items, item);
		}		
		// Check whether it is an ending tag or declaration
		if (content[index] == '<') {
			if (index + 1 >= len) {
				throw new Exception("Unable to parse the contents ");
			}
			if (content[index+1] == '/') {
				index = index + 2;
				sb.setLength(0);
				while (index < len && content[index] != '>') {
					sb.append(content[index++]);
				}
				// An end tag with nothing open, or without a closing '>', is an error.
				if (index >= len || stack.size() == 0) {
					throw new Exception("Unable to parse the contents ");
				}
				index++;
				
				int typ = ((WmlElement) stack.peek()).getTagIndex();
				String tagName = "";
				
				// An element with an unknown tag (-1) is closed by any end tag. A known one needs
				// the exact untrimmed name, so "</p >" does not close "p".
				if (typ != -1) {
					tagName = WmlNames.TAG_NAMES[typ];
					String endTag = sb.toString();				
					if (tagName.compareTo(endTag) != 0) {
						throw new Exception("Tag " + tagName + " doesn't match with end tag " + endTag);
					}
				}
				
				text = null;
				tagName = null;
				stack.pop();
				return index;
			}
			
			else if (content[index+1] == '?' || content[index+1] == '!') {
				// Both '<?' and '<!' forms are skipped without producing nodes.
				return skipDeclaration(content, len, index);				
			}
		} 

		index = index + 1;		
		index1 = skipSpaces(index, content, len);			
		index = index1;
		
		// The tag name ends at a space, at '>', or at the '/' of "/>".
		while (index < len && content[index] != ' ' && content[index] != '>' &&
				!(index + 1 < len && content[index+1] == '>' && content[index] == '/')) {			
			index = index + 1;				
		}
		int tagIndex = findTagIndex(new String(content, index1, index - index1).trim());
		element = obtainNode(elementPool, tagIndex, peekTop(stack));
		// The element is added before its attributes are read, so each attribute item can record
		// this element's index.
		index1 = addNode(nodes, element);	
		
		index = skipSpaces(index, content, len);
		if (index >= len) {
			throw new Exception("Unable to parse the contents ");
		}
		
		// Only elements ended by '>' go on the stack; "/>" elements are already complete.
		if (content[index] == '>') {		
			stack.push(element);
			index = index + 1;	
		} else {	
					
			while (index < len && content[index] != '>' &&
					!(index + 1 < len && content[index+1] == '>' && content[index] == '/')) {
													
				sb.setLength(0);
				index = parseAttribute(items, index, content, len, index1, itemPool, sb);
				index = skipSpaces(index, content, len);
			}	
			if (index >= len) {
				throw new Exception("Unable to parse the contents ");
			}
						
			if (content[index] == '>') {					
				stack.push(element);
				index = index + 1;					
			} else {	// The end tag of form "/>"				
				index = index + 2;
			}			
		}							
		return index;
	}	
	
	private static int findTagIndex(String tagName) {
		
		int result = -1;
		if (tagName != null) {
			for (int i = 0, j = WmlNames.TAG_NAMES.length; i < j; i++) {				
				if (tagName.compareTo(WmlNames.TAG_NAMES[i]) == 0) {				
					result = i;		
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * An unknown attribute name yields -1, which is stored as the item's name index.
	 */
	private static int findAttributeIndex(String attributeName) {
		
		int result = -1;
		if (attributeName != null) {
			for (int i = 0, j = WmlNames.ATTRIBUTE_NAMES.length; i < j; i++) {
				if (attributeName.compareTo(WmlNames.ATTRIBUTE_NAMES[i]) == 0) {
					result = i;		
					break;
				}
			}	
		}		
		return result;				
	}
	
	
	/**
	 * Reads one name=value pair, adds an item owned by the element at nodeIndex, and returns the
	 * position past the value and its closing quote. Throws if no '=' follows the name or if the
	 * input ends right after it. Only values that open with a double or single quote are read, and
	 * they end at the matching quote, at '>' or at "/>". For any other first character the value
	 * is empty and the index stays on that character.
	 */
	public static int parseAttribute(Vector items, int index, char[] content, 
			int len, int nodeIndex, ObjectPool itemPool, StringBuffer sb) throws Exception {		
		
		int index1 = 0, attIndex = 0;
		String name =  null, value = null;
		index = skipSpaces(index, content, len);
		index1 = index;
		
		// scan for the name 
		while (index < len && content[index] != '=') {
			index++;
		}		
		if (index >= len) {
			throw new Exception("Unable to parse the contents ");
		}
		name = new String(content, index1, index - index1).trim();		
		attIndex = findAttributeIndex(name);
		name = null;				
		index = index + 1;
		
		index = skipSpaces(index, content, len);	
		index1 = index;
		if (index1 >= len) {
			throw new Exception("Unable to parse the contents ");
		}
			
		if (content[index1] == '\"') {
			index = index1 + 1;
			index1 = index;			
			while (index < len && content[index] != '\"' && 
				content[index] != '>' && !(index + 1 < len && content[index+1] == '>' && content[index] == '/')) {					
				index++;
			}		
		} else if (content[index1] == '\'') {
			index = index1 + 1;
			index1 = index;			
			while (index < len && content[index] != '\'' && 
				content[index] != '>' &&!(index + 1 < len && content[index+1] == '>' && content[index] == '/')) {					
				index++;
			}		
		}
		
		value = new String(content, index1, index - index1).trim();
		sb.setLength(0);
		WmlItem item = obtainItem(itemPool, attIndex, decodeEntities(value, sb), nodeIndex);		
		addItem(items, item);
		value = null;
		if (index < len && (content[index] == '\"' || content[index] == '\'')) {			
			index =  index + 1;			
		}		
		return index;		
	}
	
	private static int addNode(Vector v, WmlElement e) {
		
		v.addElement(e);		
		return v.size()-1;
	}	
	
	private static void addItem(Vector v, WmlItem e) {
		
		v.addElement(e);				
	}	
	
	
	/**
	 * Only the space character is skipped; parse has already mapped '\r', '\n' and '\t' to spaces.
	 */
	private static int skipSpaces(int index, char[] content, int len) {
		
		while (index < len && content[index] == ' ') {
			index++;
		}
		return index;
	}

	/**
	 * Changes the caller's array in place and returns that same array.
	 */
	private static char[] normalizeWhitespace(char[] content, int len) {
		
		for (int i = 0; i < len; i++) {
			if (content[i] == '\r' || content[i] == '\n' || content[i] == '\t') {
				content[i] = ' ';		
			}
		}
		return content;
	}
	
	/**
	 * Searches from index for "<!--" and returns the position just past the next "-->". If the
	 * text at index is not "<!--", everything up to a later "<!--" is skipped as well. An
	 * unterminated comment returns the position where the scan stopped near the end, without an
	 * error.
	 */
	private static int skipComment(char[] content, int len, int index) throws Exception {
		
		int index1;		
		index1 = index ;
		
		while (index1 + 3 < len) {
			// Look for the start of the comment
			if (content[index1] == '<' && content[index1 + 1] == '!'
				&& content[index1 + 2] == '-' && content[index1 + 3] == '-') {				
				index1 = index1 + 4;
				
				while (index1+2 < len) {
					if (content[index1] == '-' && content[index1 + 1] == '-'
							&& content[index1 + 2] == '>') {
						index = index1 + 3;
						return index;
					}
					index1 = index1 + 1;
				}
				return index1;
			}
			
			index1 = index1 + 1;
		}		
		// No "<!--" from here on: the rest is taken, so the parse loop moves on
		return len;	
	}
		
	/**
	 * Returns null for an empty stack, which leaves top-level elements without a parent.
	 */
	private static WmlElement peekTop(Stack s) {	
		if (s.size() > 0) 
			return (WmlElement) s.peek();		
		return null;
	}
		
	/**
	 * Skips the '<?' or '<!' construct at index and returns the position after it. "?>" ends a
	 * '<?' form and "]>" ends a "<![" section, while "<!-" is handed to skipComment. Any other
	 * '<!' is a DOCTYPE that ends at '>', or at "]>" once a '[' has been seen. None of this
	 * content becomes a text node.
	 */
	private static int skipDeclaration(char[] content, int len, int index) throws Exception {
		
		boolean cdata = false;
		
		int index1;		
		index1 = index;
				
		while (index1 + 2 < len) {
			
			char ch1 = content[index1];
			char ch2 = content[index1 + 1];
			char ch3 = content[index1 + 2];
			
			if (ch1 == '<') {				
				if (ch2 == '?') {
					index1 = index1 + 2;	
					while (index1+1 < len) {
						if (content[index1] == '?' && content[index1 + 1] == '>') {
								index = index1 + 2;
								return index;
						}
						index1 = index1 + 1;
					}
					return index1;				
				} 
				else if (ch2 == '!') {				
					if (ch3 == '[') {
						index1 = index1 + 3;
						while (index1+1 < len) {
							if (content[index1] == ']' && content[index1 + 1] == '>') {
									index = index1 + 2;
									return index;
							}
							index1 = index1 + 1;
						}
						return index1;
					} 
					else if (ch3 == '-') {				
						return skipComment(content, len, index1);
					}		
					else { // doctype
						index1 = index1 + 2;					
						while (index1 < len) {
							ch1 = content[index1];							
							if (ch1 == '[' && cdata == false) {
								cdata = true;
							}							
							if (cdata) {
								if (ch1 == ']' && index1 + 1 < len && content[index1+1] == '>') {
									return index1 + 2;
								}
							} else if (ch1 == '>'){
								return index1 + 1;
							}
							index1 = index1 + 1;
						}
						return index1;
					}
				}
			}			
			index1 = index1 + 1;
		}			
		// Reached only when "<?" or "<!" ends the content: the parse loop must still move on
		return len;
	}	
	
	/**
	 * Returns s untouched when it has no '&'. Otherwise it copies s into the empty buffer out and
	 * replaces the listed named entities and character references one at a time. After each
	 * replacement s is re-read from out, and the next search starts after the inserted character,
	 * so "&amp;lt;" becomes "&lt;" rather than '<'. Example: "a&amp;b" finds '&' at 1 and ';' at
	 * 5, deletes 1 to 6, inserts '&' and yields "a&b".
	 */
	private static String decodeEntities(String s, StringBuffer out) {
		
		int i = -1;
		int k = -1;
		int j = -1;  //string indices
		
		i = s.indexOf('&');
		if (i < 0) {
			return s;
		}
		
		out.append(s);
		while (i >= 0) {
			//Found '&' but no ';'
			k = s.indexOf(';', i);
			// Scanning stops at the first '&' with no later ';', and the rest is kept as it is.
			if (k < 0) {
				break;
			}
			
			if((j=s.indexOf("&nbsp;", i))==i) {
				out=out.delete(j, j+6);
				out= out.insert(j, ' ');
				s=out.toString();			
			} else if((j=s.indexOf("&quot;", i))==i) {
				out = out.delete(j, j+6);
				out= out.insert(j, '"');
				s=out.toString();			
			} else if ((j = s.indexOf("&amp;", i)) == i) {
				out= out.delete(j, j+5);
				out= out.insert(j, '&');
				s=out.toString();						
			} else if ((j = s.indexOf("&apos;",i )) == i) {
				out= out.delete(j, j+6);
				out= out.insert(j, '\'');
				s=out.toString();			
			} else if ((j = s.indexOf("&lt;", i)) == i) {
				out= out.delete(j, j+4);
				out= out.insert(j,'<');
				s=out.toString();
			} else if ((j = s.indexOf("&gt;", i)) == i) {
				out= out.delete(j, j+4);
				out= out.insert(j, '>');
				s=out.toString();
			} else if ((j = s.indexOf("&shy;", i)) == i) {
				out= out.delete(j, j+5);
				out= out.insert(j, '-');
				s=out.toString();
			} else if ((j = s.indexOf("&reg;", i)) == i) {
				out= out.delete(j, j+5);
				out= out.insert(j, '\u00AE');
				s=out.toString();
			} else if ((j = s.indexOf("&copy;", i)) == i) {
				out= out.delete(j, j+6);
				out= out.insert(j, '\u00A9');
				s=out.toString();			
			} else if ((j = s.indexOf("&#x", i)) == i) {
				// The reference is removed first, but the digits are still read from s, which is
				// not yet refreshed. Digits that fail to parse leave nothing in its place;
				// "&#x41;" gives 'A'.
				out= out.delete(j, k+1);
				try {
					out= out.insert(j, (char)Integer.parseInt(s.substring(j + 3, k), 16));
				} catch (NumberFormatException e) { }

				s = out.toString();
			} else if ((j = s.indexOf("&#", i)) == i) {
				out= out.delete(j, k+1);
				try {
					out= out.insert(j, (char)Integer.parseInt(s.substring(j + 2, k)));
				} catch (NumberFormatException e) {}
				s=out.toString();
			} else {
				// An unknown entity is kept as it is, and the search resumes after its ';'.
				j=k;				
			}
			// Search for next '&'
			i = s.indexOf('&', j + 1);
		}
		return out.toString();
	}
	
	
	/**
	 * The pool must still hold an object, since pop returns null when empty and setup would then
	 * throw NullPointerException.
	 */
	private static WmlElement obtainNode(ObjectPool elementPool, int tagIndex, WmlElement parent) {
		
		WmlElement node = (WmlElement) elementPool.pop();
		node.setup(tagIndex, parent);
		return node;
	}
	
	private static WmlItem obtainItem(ObjectPool itemPool, int nameIndex, String value, int ownerIndex) {
		
		WmlItem item = (WmlItem) itemPool.pop();
		item.setup(ownerIndex, nameIndex, value);
		return item;
	}
	
}
