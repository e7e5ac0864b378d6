package gree.jp.co.sega.PuyoFeverT;

/**
 * Drawing state for one chain display. Every field starts at zero or false.
 */
class ChainState {
    int cnt;		//描画が始まってからのカウント
    boolean flg;	//描画フラグ
    float scale;	//スケール
    float alpha;	//アルファ値
}
