/*
 * Fills the view with a bitmap tiled in both directions, drawn through a repeating BitmapShader
 * that can be shifted by offsetX and offsetY. The pattern comes from the layout's src attribute,
 * from the default pattern drawable, or from a later call to initPaint(int). The offsets are
 * applied at each draw through the shared matrix.
 */
package com.zensatro.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.zensatro.R;

public class PatternView extends View {
	
	BitmapShader shader;
    Paint paint;
    /**
     * These are plain fields, so changing them does not redraw the view; the new offset shows at
     * the next onDraw.
     */
    public float offsetX = 0;
    public float offsetY = 0;
    
    final Matrix matrix = new Matrix();
    
    public PatternView(Context context) {
		super(context);
		initPaint();
	}
    
    public PatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.PatternView);
		// When the src attribute is absent, the default pattern is used.
		int resId = a.getResourceId(R.styleable.PatternView_src, R.drawable.default_background_pattern);
		initPaint(resId);
		a.recycle();
	}
    
    private void initPaint(){
    	Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_background_pattern);
    	 shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
      	 paint = new Paint();
      	 paint.setShader(shader);
    }
    
    /**
     * Replaces both shader and paint but does not invalidate, so the new pattern appears at the
     * next draw.
     */
    public void initPaint(int patternResId){
    	Bitmap bitmap = BitmapFactory.decodeResource(getResources(), patternResId);
   	 	shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
     	 paint = new Paint();
     	 paint.setShader(shader);
    }

	@Override
	public void onDraw(Canvas canvas){
		// setTranslate resets the matrix rather than adding to it; with offsetX 10 the tile grid
		// is shifted 10 px right, and because the shader repeats, the fill stays seamless and only
		// the pattern's phase changes.
		matrix.setTranslate(offsetX, offsetY);
    	shader.setLocalMatrix(matrix);	
		canvas.drawRect(0,0,canvas.getWidth(), canvas.getHeight(), paint);
	}
    
}
