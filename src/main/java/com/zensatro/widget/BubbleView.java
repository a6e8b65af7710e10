/*
 * A RelativeLayout whose text lives in a child with id bubble_text, looked up on each setText
 * call, while show and hide toggle its visibility.
 */
package com.zensatro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensatro.R;

public class BubbleView extends RelativeLayout {

	private static final String TAG = "ZensaTro.BubbleView";
	private static boolean DEBUG = false;
	TextView bubbleText;
	
	public BubbleView(Context context) {
		super(context);
	}
	
	public BubbleView(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	public BubbleView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}
	
	public void setText(String text){
		if (DEBUG)
			Log.d(TAG,"setText:" + text);
		// The constructors inflate nothing, so the bubble_text child must already be in the layout
		// before setText is called.
		bubbleText = (TextView) findViewById(R.id.bubble_text);
		bubbleText.setText(text);
	}
	
	public void setText(int resid){
		bubbleText = (TextView) findViewById(R.id.bubble_text);
		bubbleText.setText(resid);
	}
	
	public void show(){
		setVisibility(View.VISIBLE);
	}
	
	public void hide(){
		// INVISIBLE keeps the bubble's space in the layout, unlike GONE.
		setVisibility(View.INVISIBLE);
	}

}
