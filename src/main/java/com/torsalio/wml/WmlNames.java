/*
 * Name tables shared with the parser, which stores positions in these arrays instead of names, so
 * inserting or reordering entries changes the meaning of every stored index. Matching against them
 * is exact and case-sensitive, and entry 0 of each table is used for text runs and their text.
 */
package com.torsalio.wml;

public interface WmlNames {

	public final static String[] TAG_NAMES  = {
		
		"pcdata", "p", "a", "anchor", "go",
		"wml", "pre", "td", "tr", "table",
		"postfield", "access", "b", "big", "br",
		"card", "do", "em", "fieldset", "head",
		"i", "img", "input", "meta", "noop",
		"prev", "onevent", "optgroup", "option",	"refresh",
		"select", "small", "strong", "invalid", "template",
		"timer", "u", "setvar"		
	};
	
	public final static String[] ATTRIBUTE_NAMES = {
		
		"value", "accept-charset", "accesskey", "align", "alt",
		"class", "columns", "content", "domain", "emptyok",
		"enctype", "format", "forua", "height", "href",
		"hspace", "http-equiv", "id", "ivalue", "iname",
		"label", "localsrc", "maxlength", "method", "mode",
		"multiple", "name", "newcontext", "onenterbackward",
		"onenterforward", "onpick", "ontimer", "optional", "path",
		"scheme", "sendreferer", "size", "src", "ordered",
		"tabindex", "title", "type", "vspace", "width"
				
	};	
}
