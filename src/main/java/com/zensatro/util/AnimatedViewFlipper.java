/*
 * Makes a ViewFlipper slide in a direction that matches the navigation: showNext uses the
 * push-left pair of animations and showPrevious uses the push-right pair. Both constructors load
 * the four animations once, and each flip reuses those same Animation objects.
 */
package com.zensatro.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.zensatro.R;

public class AnimatedViewFlipper extends ViewFlipper {

	final Animation nextInAnimation;
	final Animation nextOutAnimation;
	final Animation previousInAnimation;
	final Animation previousOutAnimation;
	
	public AnimatedViewFlipper(Context context) {
		super(context);
		nextInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.push_left_in);
		nextOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.push_left_out);
		
		previousInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.push_right_in);
		previousOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.push_right_out);;
	}
	
	public AnimatedViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
		nextInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.push_left_in);
		nextOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.push_left_out);
		
		previousInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.push_right_in);
		previousOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.push_right_out);;
	}
	
	@Override
	public void showNext(){
		// Both animations must be replaced before super.showNext(), since the flipper plays
		// whichever in and out animations are set when it switches child; otherwise the direction
		// of the previous call would be reused.
		this.setInAnimation(nextInAnimation);
		this.setOutAnimation(nextOutAnimation);
		super.showNext();
	}
	
	@Override
	public void showPrevious(){
		this.setInAnimation(previousInAnimation);
		this.setOutAnimation(previousOutAnimation);
		super.showPrevious();
	}
}
