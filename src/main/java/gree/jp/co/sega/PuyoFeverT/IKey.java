/*
 * Holds a drawing rectangle and a pass count starting at zero.
 */
package gree.jp.co.sega.PuyoFeverT;

import android.graphics.RectF;

class IKey {
	RectF pos = new RectF(); // 描画用
	// 接地チェック用
	int pass;      // 通過したパスを記憶する
	
	IKey(){
		pass = 0;
	}
}
