package com.dorteren.pulsarmaterials;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * One-pixel bevel line around a panel; the outer bevel type is 0 none, 1 raised or 2 lowered.
 */
class BzBorder extends AbstractBorder
{
	private int outerBevelType = 0;
	
	public void setOuterBevelType(int outerBevelType)
	{
		this.outerBevelType = outerBevelType;
	}
	
	public Insets getBorderInsets(Component c, Insets insets)
	{
		int width = (outerBevelType == 0) ? 0 : 1;
		insets.set(width, width, width, width);
		return insets;
	}
	
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
	{
		if (outerBevelType == 0) return;
		
		Color light = c.getBackground().brighter();
		Color dark = c.getBackground().darker();
		
		// Raised is light on the top and left, lowered the other way round.
		g.setColor(outerBevelType == 1 ? light : dark);
		g.drawLine(x, y, x + width - 1, y);
		g.drawLine(x, y, x, y + height - 1);
		g.setColor(outerBevelType == 1 ? dark : light);
		g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
		g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
	}
}
