/*
 * Groups the store items listed under one named category.
 */
package com.quanenor.paraversume;

import java.util.Vector;

public class StoreCategory
{
	public String Name;
	public Vector<StoreItem> Items = new Vector<>();
}
