/*
 * Picasso transformation that crops an image to its centered square and fades all four edges to
 * transparent. After the crop it paints four linear-gradient passes in DST_IN mode, one per side,
 * each keeping the pixels' alpha only where the gradient is opaque.
 */
package se.dw.rocketlauncher.Utilities;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

class FadingEdgeTransform implements Transformation
{
	@Override public Bitmap transform(Bitmap source)
	{
		// The crop offsets center the square: a 300x200 source gives a 200x200 square taken from
		// x=50, y=0.
		int shortest = Math.min(source.getWidth(),source.getHeight());

		Bitmap result = Bitmap.createBitmap(source,
				(source.getWidth()-shortest)/2,// X
				(source.getHeight()-shortest)/2,// Y
				shortest,// width
				shortest)// height
				.copy(Bitmap.Config.ARGB_8888, true);// a Canvas needs a mutable bitmap

		// The mutable copy is a new bitmap, so the source is no longer needed.
		if(result!=source)
		{
			source.recycle();
		}

		Canvas canvas = new Canvas(result);

		Paint paint = new Paint();

		// Indexes 1 to 4 are the left, top, right and bottom edges in turn.
		for(int index = 1;index<5;index++)
		{
			setFramePaint(paint,index,result.getWidth(),result.getHeight());
			canvas.drawPaint(paint);
		}

		return result;
	}


	private void setFramePaint(Paint paint, int index, float width, float height)
	{
		paint.setShader(null);
		// DST_IN multiplies the existing alpha by the paint's alpha, so the passes stack and each
		// corner fades from two sides.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

		boolean landscape = width>height;
		float x0 = 0F,y0 = 0F,x1 = 0F,y1 = 0F;

		// Edge size is taken from the height for every side
		float eY = 0.1F *height;

		int color;

		if(index==1)
		{
			x0 = 0;
			y0 = height/2F;
			x1 = eY;
			y1 = height/2F;

			color = Color.BLACK;
		}
		else if(index==2)
		{
			x0 = width/2F;
			y0 = 0F;
			x1 = width/2F;
			y1 = eY;

			color = Color.BLACK;
		}
		else if(index==3)
		{
			x0 = width;
			y0 = height/2F;
			x1 = width-eY;
			y1 = height/2F;

			color = Color.BLACK;
		}
		else if(index==4)
		{
			x0 = width/2F;
			y0 = height;
			x1 = width/2F;
			y1 = height-eY;
			color = Color.BLACK;
		}
		else
		{
			color = Color.TRANSPARENT;
		}

		// The gradient runs from transparent at the edge to black eY inward, and CLAMP keeps
		// everything past that opaque; on a 200-pixel square each edge fades over 20 pixels.
		Shader shader = new LinearGradient(x0, y0, x1,y1, Color.TRANSPARENT, color,
				Shader.TileMode.CLAMP);
		paint.setShader(shader);

	}

	/**
	 * Picasso includes this string in the cache key for the transformed image.
	 */
	@Override public String key()
	{
		return "circle";
	}
}
