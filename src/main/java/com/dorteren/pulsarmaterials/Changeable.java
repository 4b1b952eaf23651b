package com.dorteren.pulsarmaterials;

/**
 * Told when the data it shows has changed, for example by ReadDialog after each material read.
 */
interface Changeable
{
	public void changed();
}
