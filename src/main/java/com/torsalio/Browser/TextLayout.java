/*
 * Defines layout constants: alignment and text-style codes numbered 0 to 11, line limits and
 * markers, and font metrics. The metrics are taken from the default font when the interface is
 * initialised.
 */
package com.torsalio.Browser;

import javax.microedition.lcdui.Font;

public interface TextLayout 
{
    public final int ALIGN_NONE = 0;
    public final int ALIGN_LEFT = 1;
    public final int ALIGN_RIGHT = 2;
    public final int ALIGN_JUSTIFY = 3;
    public final int STYLE_BOLD = 4;
    public final int SPACING = 5;
    public final int STYLE_ITALIC = 6;
    public final int STYLE_UNDERLINE = 7;
    public final int INDENT = 8;
    public final int PADDING = 9;
    public final int MARGIN = 10;
	
	public static final int MAX_LINES = 15; 
	
	public static final int NO_VALUE = -1; 
	
	public static final int START = 0;
	public static final int END = 1;
	
	/**
	 * Font.getFont(0, 0, 0) is the system face in plain style at medium size. Both TOP_MARGIN and
	 * DEFAULT_FONT_HEIGHT equal this height.
	 */
	public static final int LINE_HEIGHT = Font.getFont( 0, 0, 0 ).getHeight();
	
	/**
	 * The content starts below the title bar, which is one line high
	 */
	public static final int TOP_MARGIN = LINE_HEIGHT;
	
	/**
	 * Continues the code sequence after MARGIN (10), so it does not clash with the style and
	 * spacing codes.
	 */
	public static final int ALIGN_CENTER = 11;
	public static final Font DEFAULT_FONT = Font.getFont( 0, 0, 0 );
	public static final int DEFAULT_FONT_HEIGHT = LINE_HEIGHT;
}
