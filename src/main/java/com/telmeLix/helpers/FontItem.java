/*
 * Pairs an id and display name with a ready Typeface: normal, bold and italic give the default
 * family in that style, and any other value names a file under the assets fonts folder.
 */
package com.telmeLix.helpers;

import android.content.Context;
import android.graphics.Typeface;

public class FontItem {

	public int itemId;
	public String itemName;
	public String font;
	public Typeface typeface;
	
	public FontItem(int id, String name, String f, Context context){
	
		itemId=id;
		itemName=name;
		
		font=f;
		
		// f must be non-null, or this comparison throws.
		if(font.equals("normal")){
			typeface=Typeface.create((Typeface)null, Typeface.NORMAL);
		}
		
		else if(font.equals("bold")){
			typeface=Typeface.create((Typeface)null, Typeface.BOLD);
		}
		
		else if(font.equals("italic")){
			typeface=Typeface.create((Typeface)null, Typeface.ITALIC);
		}
		
		else{
			typeface=Typeface.createFromAsset(context.getAssets(), "fonts/"+font);
		}
		
	}
	
	
}
