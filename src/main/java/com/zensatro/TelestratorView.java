/*
 * Lets a user draw red freehand strokes with a finger over an optional background bitmap. Touch
 * events build one Path per stroke: a press starts a path and adds it to the shared list, moves
 * extend it, and lifting or cancelling ends it. onDraw paints the background and then every stored
 * path, and clear empties the list. The list is read and changed only under a lock on the view
 * itself.
 */
package com.zensatro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zensatro.util.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

public class TelestratorView extends View {

	private Bitmap background;
	/**
	 * One Path per stroke, in drawing order; touched only while holding the lock on this view.
	 */
	private List<Path> paths;
	private Paint backgroundPaint, strokePaint;
	/**
	 * The stroke still receiving move points; it is null between gestures, so moves without a
	 * preceding press are ignored.
	 */
	private Path currentPath;
	
	private static int STROKE_WIDTH = 8;
	
	public TelestratorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		prep();
	}

	public TelestratorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		prep();
	}

	public TelestratorView(Context context) {
		super(context);
		prep();
	}
	
	private void prep() {
		setFocusable(true);
		paths = new ArrayList<Path>(100);
		backgroundPaint = new Paint();
		strokePaint = new Paint();
		strokePaint.setDither(true);	    
	    strokePaint.setColor(Color.RED);
	    strokePaint.setStyle(Paint.Style.STROKE);
	    strokePaint.setStrokeJoin(Paint.Join.ROUND);
	    strokePaint.setStrokeCap(Paint.Cap.ROUND);
	    strokePaint.setStrokeWidth(STROKE_WIDTH);
	}
	

	@Override
	public void onSizeChanged(int width, int height, int oldwidth, int oldheight) {
		if (width > 0 && height > 0) {
			// Scaling happens only here, so a bitmap given to setBackground is fitted at the next
			// size change; height is passed before width.
			background = BitmapUtils.getScaledBitmapThatFits(background, getHeight(), getWidth());
			if (background != null) {
				// Resizes the view's own bounds to the scaled bitmap, keeping its top-left corner.
				layout(getLeft(), getTop(), getLeft() + background.getWidth(), getTop() + background.getHeight());		
			}
		}
	}
	
	public void setBackground(Bitmap background) {
		this.background = background;
		refreshDrawableState();
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		if (background != null) {
			canvas.drawBitmap(background, 0, 0, backgroundPaint);
		}
		synchronized (this) {
			for (Path path : paths) {
				canvas.drawPath(path, strokePaint);
			}
		}	
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean rv = true;
		
		float eventX = event.getX();
		float eventY = event.getY();
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			currentPath = new Path();
			// The radius is 8 / 4 = 2 by integer division, so a tap without movement still leaves
			// a visible dot.
			currentPath.addCircle(eventX, eventY, STROKE_WIDTH / 4, Path.Direction.CW);
			synchronized (this) {
				paths.add(currentPath);
			}
			invalidate();
            break;
        case MotionEvent.ACTION_MOVE:
        	if (currentPath != null) { 
        		currentPath.lineTo(eventX, eventY);
        	}
        	invalidate();
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
        	// The finished path stays in paths; only the reference to it is dropped.
        	currentPath = null;
        	invalidate();
            break;
        default:
        	// Other actions, including extra-finger pointer events, go to View's own handling.
        	rv = super.onTouchEvent(event);
        }
		return rv;
	}

	@Override
	public void onAttachedToWindow() { 
		setDrawingCacheEnabled(true);
	}
	
	@Override
	public void onDetachedFromWindow() {
		setDrawingCacheEnabled(false);
	}

	public Canvas getSnapshot() { // returns a canvas with everything drawn on it
		Canvas canvas = new Canvas();
		this.onDraw(canvas);
		return canvas;
	}

	public void clear() {
		synchronized (this) {
			paths.clear();
		}
		invalidate();
	}
}
