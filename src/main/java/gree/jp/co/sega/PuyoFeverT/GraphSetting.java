package gree.jp.co.sega.PuyoFeverT;

/**
 * Plain data holder. Every field starts at zero.
 */
class GraphSetting {
    int flg;
    float x, y, ax, ay;
    float angle;
}
