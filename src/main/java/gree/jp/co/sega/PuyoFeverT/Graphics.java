/*
 * Draws into an offscreen ARGB bitmap and copies it to a locked SurfaceHolder canvas. The order of
 * calls is lock, then any number of draw calls, then unlock(true), which copies the bitmap to the
 * screen and posts it. Every drawing coordinate has the origin ox/oy added. A single Paint carries
 * colour, alpha and text size across calls, and each draw method sets its own style. The anchor
 * flags move positions through coordinatesX/coordinatesY. The scratch Rect/RectF fields are reused
 * by every call.
 */
package gree.jp.co.sega.PuyoFeverT;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.SurfaceHolder;

class Graphics {
	private SurfaceHolder holder = null;
	private Canvas canvas = null;
	private Bitmap offscreenBitmap = null;
	private Canvas offscreenCanvas = null;
	private Paint paint = null;

	/**
	 * Anchor bit flags, combined one per axis, e.g. TOP|LEFT. coordinatesX tests LEFT first, then
	 * HCENTER, then RIGHT, so LEFT wins if several are set.
	 */
	final int			LEFT	=	0x100;		 //0001 0000 0000
	final int			HCENTER	=	0x200;		 //0010 0000 0000
	final int			TOP		=	0x400;		 //0100 0000 0000
	final int			RIGHT	=	0x1000;		 //0001 0000 0000 0000
	final int			VCENTER	=	0x2000;		 //0010 0000 0000 0000
	final int			BOTTOM	=	0x4000;		 //0100 0000 0000 0000
	
	/**
	 * Codes for drawRegion's trans argument. Only TRANS_ROT90, TRANS_ROT180 and TRANS_ROT270
	 * produce a rotation; every other code draws the region as it is.
	 */
	final int			TRANS_NONE				=	0;
	final int			TRANS_MIRROR_ROT180		=	1;
	final int			TRANS_MIRROR			=	2;
	final int			TRANS_ROT180			=	3;
	final int			TRANS_MIRROR_ROT270		=	4;
	final int			TRANS_ROT90				=	5;
 	final int			TRANS_ROT270			=	6;
	final int			TRANS_MIRROR_ROT90		=	7;

	/**
	 * Mirrors the paint's text size so that setFont can skip setTextSize when the size is
	 * unchanged.
	 */
	private float font_size = 12.0f;
	final int			FONT_TINY				=	12;
	final int			FONT_SMALL				=	16;
	final int			FONT_MEDIUM				=   20;

	private int width = 0;
	private int height = 0;
	private Rect rect = new Rect();
	private Rect src = new Rect();
	private Rect dst = new Rect();
	/**
	 * True while a save() made by setClip is on the canvas stack, so each save gets exactly one
	 * restore.
	 */
	private boolean clipFlag = false;
	private RectF rectF = new RectF();
	int ox = 0;
	int oy = 0;

	/**
	 * Chosen by setFlipMode and turned into TRANS codes by the seven-argument drawImage.
	 */
	final int FLIP_NONE           = 0;
	final int FLIP_HORIZONTAL     = 1;
	final int FLIP_VERTICAL       = 2;
	final int FLIP_ROTATE         = 3;
	final int FLIP_ROTATE_LEFT    = 4;
	final int FLIP_ROTATE_RIGHT   = 5;
	final int FLIP_ROTATE_RIGHT_HORIZONTAL = 6;
	final int FLIP_ROTATE_RIGHT_VERTICAL   = 7;
	private int  flipMode = FLIP_NONE;
	/**
	 * With 4, TRANS_Z*6=24, TRANS_Z*4=16, TRANS_Z*2=8 and 32/TRANS_Z=8, which are the byte shifts
	 * setColor2 uses.
	 */
	private final int TRANS_Z = 4;
	private int colofARGB = 20;
	
	Graphics(int width, int height, int ox, int oy) {
		this.width = width;
		this.height = height;
		this.ox = ox;
		this.oy = oy;
		try {
			offscreenBitmap = Bitmap.createBitmap(width,
					height, Bitmap.Config.ARGB_8888);
		} catch (Exception e) {
		}
		// Every draw method paints into offscreenBitmap through this canvas, never directly onto
		// the screen.
		offscreenCanvas = new Canvas(offscreenBitmap);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	}

	void setOrigin(int ox, int oy) {
		this.ox = ox;
		this.oy = oy;
	}

	/**
	 * The holder is kept so that unlock can post the canvas. lockCanvas returns null when the
	 * surface is not ready, and unlock checks for that.
	 */
	final void lock(SurfaceHolder holder) {
		if (holder != null) {
			this.holder = holder;
			canvas = this.holder.lockCanvas();
		}
	}

	/**
	 * Copies the whole offscreen bitmap at 0,0 and posts it, but only when isAll is true and the
	 * canvas, holder, bitmap and paint are all present.
	 */
	final void unlock(boolean isAll) {
		if (isAll && canvas != null && holder != null && offscreenBitmap != null && paint != null) {
			canvas.drawBitmap(offscreenBitmap, 0.0f, 0.0f, paint);
			holder.unlockCanvasAndPost(canvas);
		}
	}

	final void setFlipMode(int flipMode) {
		this.flipMode = flipMode;
	}

	final void setFont(float font_size) {
		if(this.font_size != font_size){
			this.font_size = font_size;
			paint.setTextSize(font_size);
		}
	}
	
	final float getFontSize() {
		return font_size;
	}

	/**
	 * Any earlier clip is restored first, so a new clip replaces the old one instead of
	 * intersecting with it. The save made here is undone by clearClip or by the next setClip.
	 */
	final void setClip(int x, int y, int width, int height) {
		if(clipFlag){
			offscreenCanvas.restore();
			clipFlag =false;
		}

		if(clipFlag == false){
			offscreenCanvas.save(Canvas.CLIP_SAVE_FLAG);
			offscreenCanvas.clipRect(x, y, x + width, y + height);
			clipFlag = true;
		}
	}

	final void clearClip() {
		if (clipFlag) {
			offscreenCanvas.restore();
			clipFlag = false;
		}
	}

	/**
	 * The top byte is read as an opacity percent 0–100 and scaled by 2.55, e.g. 50 becomes 127.
	 * The clamp at 254 makes 100 give full 255 even when the product truncates down.
	 */
	final void setColor(int rgb) {
		int a = (int) ((rgb >> 24) * 2.55);
		if (a >= 254) {
			a = 255;
		}
		int r = (rgb >> 16) & 0xff;
		int g = (rgb >> 8) & 0xff;
		int b = rgb & 0xff;
		paint.setColor(Color.argb(a, r, g, b));
	}
	
	/**
	 * Sets the paint to black with the given percent alpha, e.g. 50 gives 127. drawBitmap uses the
	 * paint's alpha, so this also sets image opacity, and the colour stays black until the next
	 * setColor.
	 */
	final void setAlpha(int alpha){
		int a = (int) (alpha*2.55f);
		if(a >= 254){a = 255;}
		paint.setColor(Color.argb(a, 0, 0, 0));
	}

	/**
	 * A new one-segment Path is built on each call.
	 */
	final void drawLine(int x1, int y1, int x2, int y2) {
		paint.setStyle(Style.FILL_AND_STROKE);
		paint.setStrokeWidth(1.0f);
		Path path = new Path();
		path.moveTo(ox + x1, oy + y1);
		path.lineTo(ox + x2, oy + y2);
		offscreenCanvas.drawPath(path, paint);
	}

	final void drawRect(int x, int y, int width, int height) {
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(1.0f);
		rect.left = ox + x;
		rect.top = oy + y;
		rect.right = width + x + ox;
		rect.bottom = height + y + oy;
		offscreenCanvas.drawRect(rect, paint);
	}

	/**
	 * Extends one pixel further right and down than drawRect does with the same arguments: x=0,
	 * width=10 gives right=11 here but 10 there.
	 */
	final void fillRect(int x, int y, int width, int height) {
		paint.setStyle(Style.FILL);
		paint.setStrokeWidth(1.0f);
		rect.left = ox + x;
		rect.top = oy + y;
		rect.right = width + x + ox + 1;
		rect.bottom = height + y + oy + 1;
		offscreenCanvas.drawRect(rect, paint);
	}

	/**
	 * Fills the whole ellipse inside the box from x,y with the given size.
	 */
	final void fillArc(int x, int y, int width, int height) {
		paint.setStyle(Style.FILL);
		paint.setStrokeWidth(1.0f);
		rectF.left = ox +x;
		rectF.top = oy+y;
		rectF.right = ox + width+x;
		rectF.bottom = oy + height+y;
		offscreenCanvas.drawArc(rectF, 0, 360, false, paint);
	}

	/**
	 * Angles are in degrees, measured from the 3 o'clock direction, with a positive sweep going
	 * clockwise.
	 */
	final void fillArc(int x, int y, int w, int h,int startAngle,int arcAngle) {
		paint.setStyle(Style.FILL);
		paint.setStrokeWidth(1.0f);
		rectF.left = ox + x;
		rectF.top = oy+y;
		rectF.right = ox + w+x;
		rectF.bottom = oy + h+y;
		// A filled arc is a pie slice: it takes in the centre
		offscreenCanvas.drawArc(rectF, startAngle, arcAngle, true, paint);
	}


	final void drawArc(int x, int y, int width, int height) {
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(1.0f);
		rectF.left = ox + x;
		rectF.top = oy+y;
		rectF.right = ox + width+x;
		rectF.bottom = oy + height+y;
		offscreenCanvas.drawArc(rectF, 0, 360, false, paint);
	}

	/**
	 * Outlines the arc only, without the lines to the centre.
	 */
	final void drawArc(int x, int y, int w, int h,int startAngle,int arcAngle) {
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(1.0f);
		rectF.left = ox + x;
		rectF.top = oy+y;
		rectF.right = ox + w+x;
		rectF.bottom = oy + h+y;
		offscreenCanvas.drawArc(rectF, startAngle, arcAngle, false, paint);
	}

	
	

	/**
	 * y is the top of the text and drawText needs the baseline, so font size minus 2 is added:
	 * y=10 with font 20 draws at baseline 28.
	 */
	final void drawString(String str, int x, int y) {
		paint.setStyle(Style.FILL);
		paint.setStrokeWidth(1.0f);
		offscreenCanvas.drawText(str, ox + x, y + getFontSize() + oy - 2.0f,
				paint);
	}
	
	/**
	 * Estimates the width as half the font size per ASCII or half-width kana character and a full
	 * font size per other character. The HCENTER or RIGHT shift from this estimate is added to
	 * coordinatesX's own shift, which uses the font size as the width; RIGHT overrides HCENTER.
	 * For "AB" at font 20 with HCENTER, the adjust is -10 and coordinatesX gives x-10, so the text
	 * starts at x-20. The baseline is then the anchored y plus the font size.
	 */
	final void drawString(String str, float x, float y, int anchor) {
		paint.setStyle(Style.FILL);
		paint.setStrokeWidth(1.0f);
		int LenCntHanKana = 0;
		char tempChar;
		for(int i=0;i<str.length();i++){
			tempChar = str.charAt(i);
			if(isHanKana(tempChar) == true){
				LenCntHanKana++;
			}else{
				if( tempChar <= 0x007F ){
					LenCntHanKana++;
				}else{
					LenCntHanKana +=2;
				}
			}
		}
		float DspLenAdjust = 0.0f;
		if( (anchor & HCENTER) != 0){
			DspLenAdjust = -((getFontSize()/2.0f) * LenCntHanKana)/2.0f;
		}
		if((anchor & RIGHT) != 0){
			DspLenAdjust = -(getFontSize()/2.0f) * LenCntHanKana;
		}
		float dx = coordinatesX(x ,getFontSize(), anchor);
		float dy = coordinatesY(y, getFontSize(), anchor);
		offscreenCanvas.drawText(str, dx + DspLenAdjust + ox, dy + getFontSize() + oy, paint);
	}
	
	/**
	 * Uses the same unit count as drawString: "AB" at font 20 is 20, and one full-width character
	 * is 20.
	 */
	final float stringWidth(String str){
		int LenCntHanKana = 0;
		char tempChar;
		for(int i=0;i<str.length();i++){
			tempChar = str.charAt(i);
			if(isHanKana(tempChar) == true){
				LenCntHanKana++;
			}else{
				if( tempChar <= 0x007F ){
					LenCntHanKana++;
				}else{
					LenCntHanKana +=2;
				}
			}
		}
		return ((getFontSize()/2.0f) * LenCntHanKana);
	}

	/**
	 * Anchors using the bitmap's own width and height.
	 */
	final void drawImage(Bitmap img, float fx, float fy, int anchor) {
		float dx = coordinatesX(fx ,img.getWidth(), anchor);
		float dy = coordinatesY(fy, img.getHeight(), anchor);
		offscreenCanvas.drawBitmap(img, dx+ox, dy+oy, paint);
	}



	/**
	 * Draws unscaled with the top-left corner at x,y; any exception from drawBitmap is swallowed.
	 */
	final void drawImage(Bitmap image, int x, int y) {
		try {
			offscreenCanvas.drawBitmap(image, ox + x, oy+ y, paint);
		} catch (Exception e) {
		}
	}

	final void drawImage(Bitmap image, int x, int y, int srcX, int srcY, int srcW,
			int srcH) {
  		// The region is anchored TOP|LEFT. The last two flip modes draw with TRANS_NONE, and an
  		// unknown mode draws nothing.
  		switch(flipMode){
		case FLIP_NONE:
			drawRegion(image, srcX, srcY, srcW, srcH, TRANS_NONE, x , y, TOP|LEFT );
			break;
		case FLIP_HORIZONTAL:
			drawRegion(image, srcX, srcY, srcW, srcH, TRANS_MIRROR, x , y, TOP|LEFT );
			break;
		case FLIP_VERTICAL:
			drawRegion(image, srcX, srcY, srcW, srcH, TRANS_MIRROR_ROT180, x, y, TOP|LEFT );
			break;
		case FLIP_ROTATE:
			drawRegion(image, srcX, srcY, srcW, srcH, TRANS_ROT180, x, y, TOP|LEFT );
			break;
		case FLIP_ROTATE_LEFT:
			drawRegion(image, srcX, srcY, srcW, srcH, TRANS_ROT270, x, y, TOP|LEFT );
			break;
		case FLIP_ROTATE_RIGHT:
			drawRegion(image, srcX, srcY, srcW, srcH, TRANS_ROT90, x, y, TOP|LEFT );
			break;
		case FLIP_ROTATE_RIGHT_HORIZONTAL:
			drawRegion(image, srcX, srcY, srcW, srcH, TRANS_NONE, x, y, TOP|LEFT );
			break;
		case FLIP_ROTATE_RIGHT_VERTICAL:
			drawRegion(image, srcX, srcY, srcW, srcH, TRANS_NONE, x, y, TOP|LEFT );
			break;
		default:
			break;
 		}
	}

	/**
	 * Anchoring uses the unrotated w and h. The canvas is rotated about dst's top-left corner, the
	 * image is drawn, and then the rotation is undone so later draws are unaffected.
	 */
	final void drawRegion(Bitmap img, int sx, int sy, int w, int h, int trans, int dx, int dy,int anchor) {
		// offset that keeps the image in place after rotating about its top-left corner
		int rx=0;
		int ry=0;
		int rotD;
		if (trans == TRANS_NONE) {
			rotD = 0;
		} else if (trans == TRANS_MIRROR) {
			rotD = 0;
		} else if (trans == TRANS_MIRROR_ROT180) {
			rotD = 0;
		} else if (trans == TRANS_ROT90) {
			// Example: w=32, h=16 at dx=0 gives dst.left=16. A 90° clockwise turn about (16,0)
			// puts the image in x 0..16, y 0..32, so its top-left stays at dx,dy.
			rotD = 90;
			rx = h;
		} else if (trans == TRANS_ROT180) {
			rotD = 180;
			rx = w;
			ry = h;
		} else if (trans == TRANS_ROT270) {
			rotD = 270;
			ry = w;
		} else {
			rotD = 0;
		}

		src.left = sx;
		src.top = sy;
		src.right = w + sx;
		src.bottom = h + sy;
		dx = (int) coordinatesX(dx ,w, anchor);
		dy = (int) coordinatesY(dy, h, anchor);
		dst.left = rx + dx + ox;
		dst.top = ry + dy + oy;
		dst.right = w + rx + dx + ox;
		dst.bottom = h + ry + dy + oy;
		if(rotD != 0){
			offscreenCanvas.rotate(rotD,dst.left, dst.top);
		}

		offscreenCanvas.drawBitmap(img, src, dst, paint);
		
		if(rotD != 0){
			// The same pivot and the negated angle restore the canvas matrix exactly as it was
			// before the draw.
			offscreenCanvas.rotate(-rotD,dst.left, dst.top);
		}
	}

	/**
	 * The source is given as x, y, width and height, and is scaled to dst_w×dst_h. trans is a
	 * rotation in degrees about the destination centre, e.g. dst 0,0,40,20 rotates about (20,10).
	 */
	final void drawRegion2(Bitmap img, int src_sx, int src_sy, int src_w,
			int src_h, int trans, int dst_sx, int dst_sy, int dst_w, int dst_h,
			int anchor) {

		src.left = src_sx;
		src.top = src_sy;
		src.right = src_w + src_sx;
		src.bottom = src_h + src_sy;
		dst_sx = (int) coordinatesX(dst_sx ,dst_w, anchor);
		dst_sy = (int) coordinatesY(dst_sy, dst_h, anchor);
		dst.left = ox + dst_sx;
		dst.top = oy + dst_sy;
		dst.right = dst_w + dst_sx + ox;
		dst.bottom = dst_h + dst_sy + oy;
		if(trans != 0){
			offscreenCanvas.rotate(trans,dst.left + dst_w/2,dst.top +dst_h/2);
		}

		offscreenCanvas.drawBitmap(img, src, dst, paint);
		
		if(trans != 0){
			offscreenCanvas.rotate(-trans,dst.left + dst_w/2,dst.top +dst_h/2);
		}
	}

	/**
	 * Returns the live offscreen bitmap itself, so later draws change what the caller holds.
	 */
	final Bitmap getBitmap() {
		return offscreenBitmap;
	}

	final int width() {
		return this.width;
	}

	final int height() {
		return this.height;
	}
		
		/**
		 * With HCENTER, x=100 and width=40 give 80; RIGHT gives 60; LEFT or no horizontal flag
		 * keeps 100 as the left edge.
		 */
		private final float coordinatesX(float dx,float width ,int anchor){
				 if( (anchor & LEFT) != 0){
					}else{
						if( (anchor & HCENTER) != 0){
							dx = dx -  ((width)/2);
						}else{
							if((anchor & RIGHT) != 0){
								dx =dx - (width);								
							}
						}
					}

		return dx;
		}
		/**
		 * The same rule vertically: TOP or no flag keeps dy, VCENTER subtracts half the height,
		 * and BOTTOM subtracts the full height.
		 */
		private final float coordinatesY(float dy,float height, int anchor){
			 if( (anchor & TOP) != 0){
			//あっぷ
				}else{
					if((anchor & VCENTER) != 0){
						dy = dy -  ((height)/2);
					}else{
						if((anchor & BOTTOM) != 0){
							dy =dy -  ((height));
						//バトム
				
						}
					}
				}

		return dy;
		}
		

	private final boolean isHanKana(char chkKData){
		// 引数：チェックするデータ
		// 戻り値：true:半角カナ、false:半角カナ以外
		String		wkString;
		StringBuffer	wkStr;
			
		wkString = "" + chkKData;
		wkStr = new StringBuffer(wkString);
		for(int i=0 ; i<wkStr.length() ; ++i){
			// U+FF61 to U+FF9F is the Unicode half-width katakana block. The buffer holds one
			// character, so the loop runs once.
			if( ((wkStr.charAt(i))>=0xff61) && ((wkStr.charAt(i))<=0xff9f) ){
				return true;
			}
		}
		return false;
	}
	final void setColor2(int rgb) {
		
		// The top byte is taken as transparency and turned into an opacity percent for setColor,
		// e.g. 0 gives 100 (255) and 30 gives 70 (178). r, g and b pass through unchanged.
		int a = 100 - ((rgb >>TRANS_Z*6 )& 0xff);
		int r = (rgb >> TRANS_Z*4) & 0xff;
		int g = (rgb >> TRANS_Z*2) & 0xff;
		int b = rgb & 0xff;
		colofARGB 
		 = (a<<TRANS_Z*6 &0xff000000)
		+ (r<<TRANS_Z*4 &0x00ff0000) 
		+ (g<<32/TRANS_Z &0x0000ff00) 
		+ (b<<32/TRANS_Z>>32/TRANS_Z &0x000000ff); 
		setColor(colofARGB);
	}

	final void wg_drawRegion(Bitmap img, RectF dst, RectF src, float transform,
			float angle, float alpha,float anchor) {
		// src and dst carry width and height in right/bottom. angle becomes a rotation in whole
		// degrees.
		setAlpha( (int) alpha);

		
		drawRegion2(img, (int) src.left, (int) src.top, (int) src.right, (int) src.bottom,
		       (int) angle, (int) dst.left, (int) dst.top, (int) dst.right, (int) dst.bottom, (int)anchor);
	}

	/**
	 * rectF and r2 are shared fields, so these overloads are not reentrant. anchor reaches
	 * drawRegion2 as the anchor flags.
	 */
	final void wg_drawRegion(Bitmap img, int screen_x, int screen_y,
			int texture_width, int texture_height, int trans, int x, int y,
			int anchor) {
		// x,y fill the destination and screen_x,screen_y the source origin. Both sides get the
		// same texture size, so the region is drawn unscaled, and trans reaches drawRegion2 as an
		// angle in degrees.
		rectF.left = x;
		rectF.top = y;
		rectF.right = texture_width;
		rectF.bottom = texture_height;

		r2.left = screen_x;
		r2.top = screen_y;
		r2.right = texture_width;
		r2.bottom = texture_height;
		
		wg_drawRegion(img, rectF, r2, 4, trans, 100.0f, anchor);
	}

	final void wg_drawRegion(Bitmap img, float x, float y, RectF rect,
			int anchor) {		
		// The destination takes rect's size, so the region is drawn unscaled with no rotation and
		// at full opacity.
		rectF.left = x;
		rectF.top = y;
		rectF.right = rect.right;
		rectF.bottom = rect.bottom;

		wg_drawRegion(img, rectF, rect, 0, 0, 100.0f, anchor);
	}

	final void wg_drawRegion(Bitmap img, PointF p, RectF rect,
			int anchor) {
		// The same as the overload above, but the position comes from a PointF.
		rectF.left = p.x;
		rectF.top = p.y;
		rectF.right = rect.right;
		rectF.bottom = rect.bottom;

		wg_drawRegion(img, rectF, rect, 0, 0, 100.0f, anchor);
	}

	/**
	 * alpha is a percent.
	 */
	final void wg_drawRegion(Bitmap img, RectF dst, RectF src, int alpha, int anchor) {
		// Draws with no rotation.
		wg_drawRegion(img,dst,src,0,0,alpha,anchor);
	}




	/**
	 * Draws the whole bitmap unscaled and at full opacity at x,y.
	 */
	final void wg_drawImage(Bitmap img, float x, float y, int anchor) {		
		rectF.left = x;
		rectF.top = y;
		rectF.right = img.getWidth();
		rectF.bottom = img.getHeight();
		
		r2.left = 0;
		r2.top = 0;
		r2.right = img.getWidth();
		r2.bottom = img.getHeight();
	
		wg_drawRegion(img, rectF, r2, 0, 0, 100.0f, anchor);
	}

	private final RectF r2 = new RectF();
	private final PointF texAnchor = new PointF();
	/**
	 * Read only by drawNSString and kept in step with the paint by wg_setFontSize.
	 */
	private float fontSize = 20.0f;
	
	/**
	 * p is the position and dst holds the target width and height; the whole bitmap is stretched
	 * to that size at full opacity.
	 */
	final void wg_drawScaleImage(Bitmap img, PointF p, PointF dst, int anchor) {
		setAlpha(100);
		int destSrcWidth = (int)(dst.x );
		int destSrcHeight = (int)(dst.y);
		drawRegion2(img ,0 ,0 ,img.getWidth(),img.getHeight(),0,(int)p.x, (int)p.y, destSrcWidth, destSrcHeight, anchor);
	}
	final void drawNSString(String str, float x, float y,int anchor) {
		if(str != null){
			// Anchors on a full font size per character, then passes the result to drawString,
			// which adds its own baseline offset; the casts truncate to whole pixels.
			texAnchor.x = coordinatesX((int)x, (int)(str.length() * fontSize), anchor);
			texAnchor.y = coordinatesY((int)y, (int) (fontSize) , anchor);
			drawString(str, (int)texAnchor.x, (int)texAnchor.y);		
		}
	}
	
	final void wg_setFontSize(float size) {
		fontSize = size;
		setFont(size);
	}
	
	final void deleteAllTextureData(){
		
	}
	/**
	 * src and dst carry width and height in right/bottom. angle is in degrees.
	 */
	final void drawTexScaleImage(Bitmap img, RectF dst, RectF src,
			int transform, float angle, int alpha, int anchor) {
		// alpha is a percent applied through the paint before drawing.
		setAlpha(alpha);
		
		drawRegion2(img, (int) src.left, (int) src.top, (int) src.right, (int) src.bottom, (int) angle, (int) dst.left, (int) dst.top, (int) dst.right, (int) dst.bottom, anchor);
		
		
	}
	
	
	
}
