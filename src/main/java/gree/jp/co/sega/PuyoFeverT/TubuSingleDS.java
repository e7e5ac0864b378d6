/*
 * Animates one splash particle drawn as two mirrored copies. setAction places it and sets its step
 * vector, move advances it under gravity and shrinks it, and drawImage draws both copies from a
 * 22-pixel sprite cell.
 */
package gree.jp.co.sega.PuyoFeverT;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

class TubuSingleDS extends TubuSingle
{
	private static final int	TUBU_DS_DRAW_MAX     = 2;  // 飛び散る数

	private static final int    DS_HCENTER = 512;
	private static final int	DS_VCENTER = (DS_HCENTER * 16);

	private static final int	TUBU_DS_CNT_MAX      = 10;

	private int my_count;
	
	private int my_scale;

	private int no;
	
	private PointF dis = new PointF(0, 0);
	private int tubu_DS_counter = 0;
	
	private RectF dstRect = new RectF();
	private RectF srcRect = new RectF();

	TubuSingleDS()
	{
		reset();
	}

	final void setAction(int _color, PointF _pos)
	{
		reset();
		pos.x = _pos.x;
		pos.y = _pos.y;

		color = _color;
		// no alternates 0, 1 over successive setAction calls on this instance, and it delays the
		// start of the motion in move.
		no = tubu_DS_counter;
		
		accel.x = 2;
		accel.y = -6.5f;

		tubu_DS_counter++;
		if (tubu_DS_counter >= TUBU_DS_DRAW_MAX)
			tubu_DS_counter = 0;
	}

	final void move(int _count)
	{
		// Integer math gives no 1 a delay of 3, so count 3 yields my_count 1. Scale then drops 10
		// per count, and at my_count 10, no becomes 50, a 175-count delay that keeps my_count at
		// or below zero.
		my_count = _count - (( no * 350 ) / 100) + 1;
		if (my_count > 0)
		{

			dis.x += accel.x;
			dis.y += accel.y;
			accel.y += 1.25;

			my_scale = 100 - ((my_count * 100) / TUBU_DS_CNT_MAX);
			if (my_count >= TUBU_DS_CNT_MAX)
			{
				no = 50;
			}
		}
	}

	final void reset()
	{
		if (pos == null)
			pos = new PointF();
		if (dis == null)
			dis = new PointF();
		pos.x = 0;
		pos.y = 0;
		dis.x = 0;
		dis.y = 0;
		color = 0;
		my_scale = 100;
		no = 0;
	}

	final void drawImage(Graphics g, Bitmap image)
	{
		if (my_count > 0)
		{
			// Color 6 draws nothing; color 1 reads the cell at x 66, y 88.
			if (color != 6)
			{
				for (int i = 0; i < 2; i++)
				{
					dstRect.left   = i == 0 ? pos.x + dis.x : pos.x - dis.x;
					dstRect.top    = pos.y + dis.y;
					dstRect.right  = (my_scale * 22) / 100;
					dstRect.bottom = (my_scale * 22) / 100;
					srcRect.left   = (color - 1) * 22 + 66;
					srcRect.top    = 88;
					srcRect.right  = 22;
					srcRect.bottom = 22;
					g.wg_drawRegion(image, dstRect, srcRect, 0, 0, 100, DS_HCENTER | DS_VCENTER);
				}
			}
		}
	}
}
