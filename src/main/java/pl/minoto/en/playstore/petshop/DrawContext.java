/*
 * Owns one screen-sized ARGB bitmap with its Canvas and a shared Paint, plus reusable rectangles
 * and matrices that drawing code such as TileAnimation fills in before each draw. Fill, stroke and
 * color state stays on the shared paint between calls, so each drawing method sets the style it
 * needs first.
 */
package pl.minoto.en.playstore.petshop;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

public final class DrawContext
{
    Paint paint;
    Rect clipBounds;
    /**
     * srcRect and dstRect are scratch rectangles that other classes overwrite on every draw, so
     * their values mean nothing between calls.
     */
    Rect srcRect;
    Rect dstRect;
    private RectF tempRect;
    Canvas canvas;
    Bitmap bitmap;
    /**
     * baseMatrix is the canvas transform that code has to set back after drawing with a temporary
     * concatMatrix.
     */
    Matrix baseMatrix;
    Matrix tempMatrix;
    Matrix concatMatrix;
    
    public DrawContext()
    {
        paint = new Paint();
        paint.setColor(0xFF000000);
        paint.setStyle(Paint.Style.FILL);
        
        clipBounds = new Rect();
        srcRect = new Rect();
        dstRect = new Rect();
        tempRect = new RectF();
        // The bitmap is sized from GameView's screen size at construction, so that size must
        // already be set by then.
        bitmap = Bitmap.createBitmap(GameView.screenWidth, GameView.screenHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        
        baseMatrix = new Matrix();
        tempMatrix = new Matrix();
        concatMatrix = new Matrix();
        canvas.setMatrix(baseMatrix);
    }
    
    final int getRed()
    {
        // Reads a channel out of the current paint color: for 0xFF8040C0 red is 0x80 (128), green
        // 0x40 (64) and blue 0xC0 (192).
        return (paint.getColor() & 0x00FF0000) >> 16;
    }
    
    final void drawBitmap(Bitmap bmp, int x, int y)
    {
        // The destination is exactly the bitmap's own size placed at x,y, so the bitmap is drawn
        // without scaling.
        int w = bmp.getWidth(), h = bmp.getHeight();
        
        srcRect.left = 0;
        srcRect.top = 0;
        srcRect.right = w;
        srcRect.bottom = h;
        
        dstRect.left = x;
        dstRect.top = y;
        dstRect.right = w + x;
        dstRect.bottom = h + y;
        
        canvas.drawBitmap(bmp, srcRect, dstRect, null);
    }
    
    final int getGreen()
    {
        return (paint.getColor() & 0x0000FF00) >> 8;
    }
    
    final void intersectClip(int x, int y, int width, int height)
    {
        canvas.clipRect(x, y, x + width, y + height, Region.Op.INTERSECT);
        // The cached clipBounds is refreshed after each clip change so that getClipWidth and
        // getClipHeight report the intersected area.
        canvas.getClipBounds(clipBounds);
    }
    
    final int getBlue()
    {
        return paint.getColor() & 0x000000FF;
    }

    final void fillRect(int x, int y, int width, int height)
    {
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(x, y, x + width, y + height, paint);        
    } 
    
    final int getClipWidth()
    {
        return clipBounds.right - clipBounds.left;
    }
    
    final void drawLine(int x1, int y1, int x2, int y2)
    {
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawLine(x1, y1, x2, y2, paint);
    }

    final int getClipHeight()
    {
        return clipBounds.bottom - clipBounds.top;
    }
    
    /**
     * The alpha is forced to 255 after setting the color, so a value such as 0x00FE802B, whose
     * alpha byte is zero, still draws fully opaque.
     */
    final void setColor(int rgb)
    {
        paint.setColor(rgb);
        paint.setAlpha(255);
    }
    
    final void setRgb(int red, int green, int blue)
    {
        paint.setARGB(0xff, red, green, blue);
    }
    
    final void clipTo(int x, int y, int width, int height)
    {
        // Going back to the unclipped state drops any earlier clip, unlike intersectClip; newer
        // platforms refuse Region.Op.REPLACE.
        canvas.restoreToCount(1);
        // Saving again leaves a level above the base, so the next clipTo can pop this clip with
        // restoreToCount(1).
        canvas.save();
        canvas.clipRect(x, y, x + width, y + height);
        canvas.getClipBounds(clipBounds);
    }

}
