package gree.jp.co.sega.PuyoFeverT;

import android.graphics.Bitmap;

class CloudEffect {
    /**
     * Above 15 clouds, pass would reach 3 and overrun CloudSpeedOffset.
     */
    private final int CLOUD_LENGTH = 15;
    private final CloudEffectSingle[] cloud = new CloudEffectSingle[CLOUD_LENGTH];
    CloudEffect()
    {
        int i;
        for(i=0; i<CLOUD_LENGTH; i++) { if (cloud[i] == null) { cloud[i] = new CloudEffectSingle(); } }
    }
    void reset()
    {
        int i;
        for(i=0; i<CLOUD_LENGTH; i++) { cloud[i].reset(); }
    }
    void set(boolean firstFlg)
    {
        int i, cnt = 0;
        // cnt rises after every fifth cloud, so clouds 0-4 get pass 0, 5-9 get pass 1, and 10-14
        // get pass 2.
        for(i=0; i<CLOUD_LENGTH; i++) { cloud[i].set(cnt, firstFlg); if(i % 5 == 4) cnt++; }
    }
    void calc()  { int i; for(i=0; i<CLOUD_LENGTH; i++) { cloud[i].calc(); } }
    void drawImage(Graphics g, Bitmap img) { int i; for(i = 0;i < CLOUD_LENGTH; i++) { cloud[i].drawImage( g , img);} }
}
