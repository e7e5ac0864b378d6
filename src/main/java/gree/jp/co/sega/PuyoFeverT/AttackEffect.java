package gree.jp.co.sega.PuyoFeverT;

/**
 * Holds two indexed point effects plus the fever, time and arrive effects, with one calc and anime
 * flag per index.
 */
class AttackEffect {
    private AttackEffectSingle[] point = new AttackEffectSingle[2];
    int state;
    AttackEffectSingle time;
    boolean[] calc_flg = new boolean[2];
    boolean[] anime_flg = new boolean[2];
    AttackEffectSingle fever;
    AttackEffectSingle arrive;

    AttackEffect()
    {

        for(int i = 0; i < 2; i++) {
            if(point[i] == null) {
                point[i] = new AttackEffectSingle();
            }
        }
        if(fever == null) {
            fever = new AttackEffectSingle();
        }
        if(time == null) {
            time = new AttackEffectSingle();
        }
        if(arrive == null) {
            arrive = new AttackEffectSingle();
        }
        // Must run after every effect is allocated, because reset() calls reset on each of them.
        reset();
    }
    void reset()
    {
        int i;
        for(i = 0; i < 2; i++) {
            point[i].reset();
        }
        fever.reset();
        time.reset();
        arrive.reset();
        state = 0;
        for(i = 0; i < 2; i++) {
            calc_flg[i] = false;
            anime_flg[i] = false;
        }

    }

    /**
     * ix must be 0 or 1. Any other value throws ArrayIndexOutOfBoundsException.
     */
    AttackEffectSingle getPoint(int ix)
    {
        return point[ix];
    }

}
