/*
 * Inflates actionbar_items into itself and forwards addView(View), removeView and removeAllViews
 * to the inner llItemContainer, so callers' items go into that container instead of beside it.
 */
package com.zensatro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.zensatro.R;

public class ActionBar extends LinearLayout {	

	private final LinearLayout container;
	
	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// container must be set here, because every override dereferences it.
		container = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.actionbar_items, this).findViewById(R.id.llItemContainer);
	}
	
	@Override
	public void addView(View view){
		container.addView(view);
	}
	
	@Override
	public void removeAllViews(){
		container.removeAllViews();
	}
	
	@Override
	public void removeView(View view){
		container.removeView(view);
	}

}
