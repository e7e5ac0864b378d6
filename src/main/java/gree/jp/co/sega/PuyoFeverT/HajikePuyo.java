/*
 * Plays a short two-piece effect. setAction resets and starts both pieces from one type and
 * position, move advances both with a shared frame counter, and drawImage draws both. Callers poll
 * getFlg to know when the effect has run out.
 */
package gree.jp.co.sega.PuyoFeverT;

import android.graphics.Bitmap;
import android.graphics.PointF;

	class HajikePuyo {
	
	private static final int PIECE_TUBU_MAX = 2;
	private static final int TUBU_DS_DRAW_MAX = PIECE_TUBU_MAX;
	private final TubuSingleDS tubu[] = new TubuSingleDS[TUBU_DS_DRAW_MAX];
	
	private int counter;
	private boolean flg;
	
	HajikePuyo(){
		//ぷよダミー
		for( int j = 0; j < TUBU_DS_DRAW_MAX; j++ ){
			if( tubu[j] == null ){
				tubu[j] = new TubuSingleDS();
			}
		}
		reset();
	}
	
	//デフォルト状態に設定
	final void setAction( int _player, int _type, PointF _pos ){

		reset();
		
		// 2つセット
		for( int i = 0; i < PIECE_TUBU_MAX; i++ )
			tubu[i].setAction( _type, _pos );

		flg = true;
	}
	
	//再生
	final void move(){
		
		//2つ再生
		for( int i = 0; i < PIECE_TUBU_MAX; i++ )
			tubu[i].move(counter);
		
		counter++;
		
		//終わり
		if( counter > 50 ){
			flg = false;
		}
	}
	
	//リセット
	final void reset(){
		flg = false;
		counter=0;
		//2つ初期化
		for( int i = 0; i < PIECE_TUBU_MAX; i++ )
			tubu[i].reset();
	}
	
	//描画
	final void drawImage( Graphics g, Bitmap image ){
		//2つ描画
		for( int i = 0; i < TUBU_DS_DRAW_MAX; i++ ){
			tubu[i].drawImage( g, image );
		}
	}
	
	/**
	 * tubu holds TubuSingleDS, which this return type shows to be a TubuSingle.
	 */
	final TubuSingle getTubu( int passID ){
		return tubu[passID];
	}

	final void setFlg( boolean _flg ){
		flg = _flg;
	}
	final boolean getFlg(){
		return flg;
	}
}
