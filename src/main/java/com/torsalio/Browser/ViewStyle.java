package com.torsalio.Browser;

public class ViewStyle
{
    public static final int KIND_NONE = 0;
    public static final int KIND_TEXT = 1;
    public static final int KIND_LINK = 2;
    public static final int KIND_IMAGE = 3;
    public static final int KIND_INPUT = 4;
    public static final int KIND_SELECT = 5;
	
    public int mode = ViewStyle.KIND_NONE;
    public int face = 0;
    public int size = 0;
    public int fontStyle = 0;
    public int height = 0;
    public int backgroundColor = -1;
    public int parentIndex = -1;
    public boolean visible = false;
    public boolean enabled = false;
    public int alignment = 0;
    public int borderColor = -1;
	
    public ViewStyle()
    {
    }
	
    /**
     * Copies the font face, size and style, the height, the background color and parentIndex only;
     * mode, visible, enabled, alignment and borderColor keep their defaults
     */
    public ViewStyle( ViewStyle style )
    {
        face = style.face;
        size = style.size;
        fontStyle = style.fontStyle;
        height = style.height;
        backgroundColor = style.backgroundColor;
        parentIndex = style.parentIndex;
    }
}
