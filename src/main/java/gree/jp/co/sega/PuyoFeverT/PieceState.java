package gree.jp.co.sega.PuyoFeverT;

/**
 * Per-piece state holder; every field starts at zero or false.
 */
class PieceState {
	int flg;	// フラグ
	int cnt;	// カウンター
	boolean erase;	// 消えるピースか判定
	int shrink;
	boolean drop;
}
