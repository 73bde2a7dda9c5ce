/*
 * Holds one text entry's string, font name, fill color and opacity, and outline color, opacity and
 * width; the constructor copies all seven values unchanged without checking them.
 */
package com.telmeLix.helpers.textHelpers;

public class TextOptions {

	public String text;
	public String font;
	public int textColor;
	public int textOpacity;
	public int outlineColor;
	public int outlineOpacity;
	public float outlineWidth;

	public TextOptions(String text,String font,int textColor,int textOpacity,int outlineColor,int outlineOpacity,float outlineWidth) {
		this.text = text;
		this.font = font;
		this.textColor = textColor;
		this.textOpacity = textOpacity;
		this.outlineColor = outlineColor;
		this.outlineOpacity = outlineOpacity;
		this.outlineWidth = outlineWidth;
	}
}
