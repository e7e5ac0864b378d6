package gree.jp.co.sega.PuyoFeverT;

import android.graphics.PointF;

/**
 * One effect path made of start, end and three join points, reusing its PointF objects instead of
 * allocating new ones.
 */
class AttackEffectSingle {
    boolean flg;
    int dir;
    PointF start;
    PointF end;
    PointF[] join = new PointF[3];
    int joinning;
    int count;
    int state;
    AttackEffectSingle()
    {
        int i;
        start = new PointF();
        end = new PointF();
        for(i = 0; i < 3; i++) {
            join[i] = new PointF();
        }
        // The points are allocated above, so reset() only zeroes them here.
        reset();
    }


    void reset()
    {
        int i;
        flg = false;
        dir = 0;
        // These null checks let reset() run even if a point was set to null.
        if (start == null) {
            start = new PointF();
        }
        if (end == null) {
            end = new PointF();
        }
        start.x = 0;
        start.y = 0;
        end.x = 0;
        end.y = 0;
        joinning = 0;
        for(i = 0; i < 3; i++) {
            if (join[i] == null) {
                join[i] = new PointF();
            }
            join[i].x = 0;
            join[i].y = 0;
        }
        count = 0;
        state = 0;
    }

}
