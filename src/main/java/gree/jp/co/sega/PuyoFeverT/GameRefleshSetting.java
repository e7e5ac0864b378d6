package gree.jp.co.sega.PuyoFeverT;

/**
 * Per-area flags, plus six bg entries. All of them start false.
 */
class GameRefleshSetting {
    boolean bg[] = new boolean[6];
    boolean diff;
    //	攻撃
    boolean attack;
    //	ぷよ
    boolean block;
    //		フィールド
    boolean field_all, field_buttom, field_top, field_side, field_center;

    //	スクリーン
    boolean screen;
    //	おじゃま
    boolean jama;

    boolean game_next, game_top;
    boolean erase, shrink;
}
