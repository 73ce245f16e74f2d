/*
 * Holds one laid-out piece of a page: its type, position, grid indexes, data and ViewStyle, along
 * with its focus, anchor and form state (checked, plus a list of children with a chosen index).
 * Items can be reused through reset. The constructors each fill a different subset of fields and
 * leave the rest at their defaults.
 */
package com.torsalio.Browser;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import com.torsalio.wml.WmlElement;

public class PageItem
{
	private int id;
	private int x;
	private int y;
	/**
	 * The grid indexes and span count start at 0; only reset sets all four together.
	 */
	private int columnIndex = 0;
	private int rowIndex = 0;
	private int lineIndex = 0;
	private int spanCount = 0;
	private int type;
	private Object data;
	private boolean checked = false;
	private WmlElement selected = null;
	private Vector children = null;
	/**
	 * The position in children of the chosen entry; -1 means none, and getSelectedChild then
	 * returns null.
	 */
	private int childIndex = -1;
	private boolean focusable = false;
	/**
	 * anchorIndex and depth start at -1 and change only through their setters, since reset leaves
	 * them alone.
	 */
	private int anchorIndex = -1;
	private int depth = -1;
	private String name = null;
	private String title = null;
	private String hint = null;
	private Font font = null;
	private ViewStyle style = null;
		
	public PageItem()
	{
	}
	
	/**
	 * Reuses this item for new content. It clears checked and selected, but children, childIndex,
	 * focusable, anchorIndex, depth, name, title, hint and font keep their old values
	 */
	public void reset(int id, int type, int x, int y, Object data, 
		ViewStyle style,
		int columnIndex,
		int rowIndex,
		int lineIndex,
		int spanCount )
	{
		this.id = id;
		this.type = type;
		this.x = x;
		this.y = y;
		this.data = data;
		this.style = style;
		this.columnIndex = columnIndex;
		this.rowIndex = rowIndex;
		this.lineIndex = lineIndex;
		this.spanCount = spanCount;
		this.checked = false;
		this.selected = null;
	}
	
	/**
	 * Sets only type, name and hint; the position stays 0 and the style stays null.
	 */
	public PageItem(int type, String name, String hint)
	{
		this.type = type;
		this.name = name;
		this.hint = hint;
	}
	
	/**
	 * Sets the children and the chosen index, as setChildren does, plus the position; the grid
	 * indexes stay 0.
	 */
	public PageItem( int type, ViewStyle style, Vector children, 
			int childIndex, int x, int y )
	{
		this.type = type;
		this.style = style;
		this.children = children;
		this.childIndex = childIndex;
		this.x = x;
		this.y = y;
	}
	  
	public PageItem( int type, ViewStyle style, WmlElement[] slots, 
			int index, int x, int y )
	{
	}
	
	/**
	 * Sets only type and style; the position and grid indexes stay 0.
	 */
	public PageItem( int type, ViewStyle style )
	{
		this.type = type;
		this.style = style;
	}
	
	public int getId()
	{
		return id;
	}
	
	public int getType()
	{
		return type;
	}
	
	public int getX()
	{
		return x;
	}
	
	public int getY()
	{
		return y;
	}
	
	public void setY( int y )
	{
		this.y = y;
	}
	
	public void setRowIndex( int rowIndex )
	{
		this.rowIndex = rowIndex;
	}
	
	public void setX( int x )
	{
		this.x = x;
	}
	
	public void setColumnIndex( int columnIndex )
	{
		this.columnIndex = columnIndex;
	}
	
	public int getColumnIndex()
	{
		return columnIndex;
	}
	
	public int getRowIndex()
	{
		return rowIndex;
	}
	
	public Object getData()
	{
		return data;
	}
	
	public ViewStyle getStyle()
	{
		return style;
	}
	
	public int getLineIndex()
	{
		return lineIndex;
	}
	
	public int getSpanCount()
	{
		return spanCount;
	}
	
	/**
	 * The field holds the caller's Vector itself, so later changes the caller makes to that Vector
	 * show here.
	 */
	public void setChildren( Vector children, int childIndex )
	{
		this.children = children;
		this.childIndex = childIndex;
	}
	  
	public void setSlots( WmlElement[] slots, int index )
	{
	}
	
	public Vector getChildren()
	{
		return this.children;
	}
	
	public int getChildIndex()
	{
		return this.childIndex;
	}
	
	/**
	 * Returns the child at childIndex. The result is null when there are no children or when
	 * childIndex lies outside 0 to size-1, which includes the default of -1.
	 */
	public WmlElement getSelectedChild()
	{
		if (this.children != null) {
			int length = this.children.size();
			WmlElement element = null;
			for( int i = 0 ; i  < length ; i++ ) {
				element = ( WmlElement ) this.children.elementAt( i );
				if (i == this.childIndex) {
					return element;
				}
			}
		}
		
		return null;
	}
	
	public void setChecked(boolean checked)
	{
		this.checked = checked;
	}
	
	public void setData(Object data)
	{
		this.data = data;
	}
	
	public void setSpanCount(int spanCount)
	{
		this.spanCount = spanCount;
	}
	
	public boolean isChecked()
	{
		return this.checked;
	}
	
	public void setFocusable( boolean focusable )
	{
		this.focusable = focusable;
	}
	
	public boolean isFocusable()
	{
		return focusable;
	}
	
	public void setAnchorIndex( int anchorIndex )
	{
		this.anchorIndex = anchorIndex;
	}
	
	public int getAnchorIndex()
	{
		return anchorIndex;
	}
	
	public void setDepth( int depth )
	{
		this.depth = depth;
	}
	
	public int getDepth()
	{
		return this.depth;
	}
	
	public void setName( String name )
	{
		this.name = name;
	}
	
	public String getName()
	{
		return name;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public void setHint( String hint )
	{
		this.hint = hint;
	}
	
	public String getHint()
	{
		return hint;
	}

	public Font getFont() {
		return this.font;
	}
	
	public void setFont( Font font )
	{
		this.font = font;
	}
	
	public void setStyle( ViewStyle style )
	{
		this.style = style;
	}
}
