/*
 * A single subtitle cue with an index, its text and an optional layout alignment; the no-argument
 * constructor gives index 0, empty text and no alignment. equals compares only the text and the
 * alignment, not the index, and treats two nulls as a match. toString returns the text.
 */
package jp.co.welnono.ulizaplayer.subtitle;

import android.text.Layout;

public class Cue {

	/**
	 * Unlike the other fields this one is mutable, and equals ignores it.
	 */
	public int index;
	
    public final CharSequence text;
    public final Layout.Alignment textAlignment;

    /**
     * @param index The index.
     * @param text The text.
     * @param textAlignment The alignment of the text, or null.
     */
    public Cue(int index, CharSequence text, Layout.Alignment textAlignment) {
        this.index = index;
    	this.text = text;
        this.textAlignment = textAlignment;
    }
    
    public Cue() {
    	this.index = 0;
    	this.text = "";
    	this.textAlignment = null;
    }
    
    public String toString() {
    	return text.toString();
    }
    
    @Override
    public boolean equals(Object other) {
    	if(other == null || (other instanceof Cue) == false)
    		return false;
    	
    	// The empty branch means both texts are null, which counts as a match, so the check moves
    	// on to the alignment.
    	if(this.text == null && ((Cue)other).text == null) {
    	}
    	else if(this.text == null || this.text.equals(((Cue)other).text) == false) {
    		return false;
    	}
    	
    	if(this.textAlignment == null && ((Cue)other).textAlignment == null) {
    	}
    	else if(this.textAlignment == null || this.textAlignment.equals(((Cue)other).textAlignment) == false) {
    		return false;
    	}
    	
    	return true;
    }
}
