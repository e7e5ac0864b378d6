package gree.jp.co.sega.PuyoFeverT;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

class CloudEffectSingle {
    private float x, y, ax, ay;
    private int my_pass;
    private final float CLOUD_SPEED = 0.65f;
    private final float CLOUD_ANGLE = 23.4f;
    private final int CLOUD_SPEED_DIFF = 10;
    final int[][] CloudSpeedOffset = new int[][] {{7,9},{9,11},{11,13}};
    private final PointF pf = new PointF();
    private final RectF rf = new RectF();

    private final int DS_TOP = 1024;
    private final int DS_RIGHT = 4096;

    private Util util = Util.getInstance();
    CloudEffectSingle() { reset(); }

    void reset()
    {
        x = 0.0f;
        y = 0.0f;
        ax = 0.0f;
        ay = 0.0f;
    }
    void set(int pass, boolean firstFlg)
    {
        // The first placement accepts any point. Later respawns retry while util.isInRect is true
        // for these bounds.
        do {
            x = util.getRandom(120, 573);
            y = util.getRandom(320, -90);
        } while(!firstFlg && util.isInRect(x, y, -80, -80, 640, 400));
        // pass must be 0 to 2 to index CloudSpeedOffset.
        int diff_min = CloudSpeedOffset[pass][0];
        int diff_max = CloudSpeedOffset[pass][1];
        int scale = util.getRandom(diff_min, diff_max);
        // For example, scale 8 gives a speed of 0.65*8/10 = 0.52 along 23.4°, so ax ≈ 0.477 and ay
        // ≈ 0.207.
        ax = (float)(CLOUD_SPEED * scale / CLOUD_SPEED_DIFF * cos(CLOUD_ANGLE * Math.PI / 180.0f));
        ay = (float)(CLOUD_SPEED * scale / CLOUD_SPEED_DIFF * sin(CLOUD_ANGLE * Math.PI / 180.0f));
        my_pass = pass;
    }
    double sin(double angle) { return Math.sin(angle); }
    double cos(double angle) { return Math.cos(angle); }
    void calc()
    {
        // The cloud drifts left and down, and respawns once x < 0 or y > 480.
        x -= ax;
        y += ay;
        if(x<0 || y>480) { set(my_pass, false); }
    }
    void drawImage(Graphics g, Bitmap img)
    {
        pf.x = x; pf.y = y;
        // The sprite cell is chosen by pass, with left = my_pass*80 in the 240x80 sheet.
        rf.left = my_pass * 80; rf.top = 0; rf.right = 80; rf.bottom = 80;
        /**     All Size    240 x 80
         *      One Size    80 x 80
         */
        g.wg_drawRegion(img, pf, rf, DS_TOP | DS_RIGHT);
    }
}
