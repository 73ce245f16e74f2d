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
    public int x = 0;
    public int y = 0;
    public int width = 0;
    public int height = 0;
    public int index = -1;
    public int parentIndex = -1;
    public boolean visible = false;
    public boolean enabled = false;
    public int alignment = 0;
    public int depth = -1;
	
    public ViewStyle()
    {
    }
	
    /**
     * Copies position, size and the two indexes only; mode, visible, enabled, alignment and depth
     * keep their defaults
     */
    public ViewStyle( ViewStyle style )
    {
        x = style.x;
        y = style.y;
        width = style.width;
        height = style.height;
        index = style.index;
        parentIndex = style.parentIndex;
    }
}
