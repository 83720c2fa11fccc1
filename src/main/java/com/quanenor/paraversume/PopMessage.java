/*
 * Holds one pop-up message with its text, colour and expiry values.
 */
package com.quanenor.paraversume;

public class PopMessage
{
	public String Message;
	public int    Color;
	public int Expires;
}
