/*
 * Abstract base for on-screen elements. It keeps position, size, focus and a ready flag, plus two
 * upward links: an owner that receives item actions and a parent that repaint requests go to.
 * Subclasses supply paint and may override handleKey.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import org.calrovio.mgui.ItemListener;
import org.calrovio.mgui.Repaintable;

public
abstract
class
Widget
implements
Repaintable
{
	////////// MEMBER STATE ////////////////////////////////////////////////////////////
	
	protected int             width    = 10;
	/**
	 * Size starts at 10 by 10 until a container sets it.
	 */
	protected int             height   = 10;
	protected int             x        = 0;
	protected int             y        = 0;
	private   boolean         ready    = false;
	protected boolean         focused  = false;
	protected ItemListener    owner;
	/**
	 * The parent receives repaint requests, while item actions go to owner.
	 */
	private   Repaintable     parent;
	
	////////// MANDATORY PUBLIC METHODS ////////////////////////////////////////////////
	
	public void setOwner(final ItemListener owner)
	{
		this.owner = owner;
	}
	
	// This is not the owner... ;-)
	public final void setParent(final Repaintable parent)
	{
		this.parent  = parent;		
	}
	
	public final void setFocused(final boolean focus)
	{
		this.focused = focus;
	}
	
	public final boolean isReady()
	{
		return ready;
	}
	
	protected final void markReady(final boolean flag)
	{
		ready = true;
	}
	
	public final int getX()
	{
		return x;
	}
	
	public final void setX(final int x)
	{
		this.x = x;
	}
	
	public final int getY()
	{
		return y;
	}
	
	public final void setY(final int y)
	{
		this.y = y;
	}
	
	public final int getWidth()
	{
		return width;
	} 
	
	public final int getHeight()
	{
		return height;
	}
	
	public final void setWidth(final int width)
	{
		this.width = width;
	}
	
	public final void setHeight(final int height)
	{
		this.height = height;
	}
	
	public final void requestRepaint()
	{
		// Without a parent the request is dropped with a warning, so a widget needs setParent
		// before its repaints reach the screen.
		if (parent!=null)
		{
			parent.requestRepaint();
		}
		else
		{
			System.out.println("Warning: No Parent MRepaintable for request Repaint");
		}
	}
	
	public abstract void paint(final Graphics g);
	
	public boolean handleKey(final int keyCode)
	{
		// Returning false reports the key as not consumed, so the caller can try its own handling.
		return false;
	}

}
