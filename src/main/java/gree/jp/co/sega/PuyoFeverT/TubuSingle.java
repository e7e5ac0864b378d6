/*
 * Plain holder for a particle's color, position and per-step vector.
 */
package gree.jp.co.sega.PuyoFeverT;

import android.graphics.PointF;

class TubuSingle
{
	int color;
	PointF pos = new PointF();
	PointF accel = new PointF();
}
