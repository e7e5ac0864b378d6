package gree.jp.co.sega.PuyoFeverT;

import android.graphics.RectF;

class EAGLView {
    private RectF window;


    private KeyBird key;

    /**
     * keyBird must be non-null, because the constructor uses it immediately.
     */
    EAGLView(RectF w, KeyBird keyBird, int ox, int oy)
    {
        window = w;
        key = keyBird;
        initializer(ox, oy);
    }

    /**
     * The key codes are separate bits, so they can be OR-combined. K_FI is 65536.
     */
    private final int K_N1 = 2;
    private final int K_N2 = 4;
    private final int K_N3 = 8;
    private final int K_N4 = 16;
    private final int K_N5 = 32;
    private final int K_N6 = 64;
    private final int K_N7 = 128;
    private final int K_N8 = 256;
    private final int K_N9 = 512;
    private final int K_FI = 1024 * 64;

    private RectF CGRectMake(float left, float top, float right, float bottom)
    {
        return new RectF(left, top, right, bottom);
    }

    private void initializer(int ox, int oy)
    {
        int[] keyArray = {K_N1, K_N2, K_N3, K_N4, K_N5, K_N6, K_N7, K_N8, K_N9};
        // These rectangles pair with keyArray by index, so keeping both in the same order keeps
        // each key on its area.
        RectF[] keyRect = {
                CGRectMake(94.0f, 86.0f ,36.0f,  33.5f),
                CGRectMake(176.0f, 86.0f ,36.0f,  33.5f),
                CGRectMake(258.0f, 86.0f,  36.0f,  33.5f),

                CGRectMake(340.0f, 86.0f ,36.0f,  33.5f),
                CGRectMake(422.0f, 86.0f ,36.0f,  33.5f),
                CGRectMake(40.0f, 50.0f ,40.0f,  50.0f),
                CGRectMake(440.0f, 50.0f, 40.0f, 50.0f),
                CGRectMake(444.0f, 287.0f ,36.0f,  33.5f),
                CGRectMake(422.0f, 86.0f ,36.0f,  33.5f),
        };


        key.initWithOvalKeys(window, keyRect, keyArray, keyArray.length, ox, oy);
        key.setALLKeyPass(K_FI);
    }

    /**
     * This replaces the key only. initializer is not re-run on the new object.
     */
    void setKey(KeyBird _key) { key = _key; }
}
