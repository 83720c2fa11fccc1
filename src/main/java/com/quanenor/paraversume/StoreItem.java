/*
 * Holds one store entry: category, code, title, description and price.
 */
package com.quanenor.paraversume;

public class StoreItem
{
	public String Category;
	public String         Code;
	public String         Description;
	public int            Price;
	public String         Title;
}
