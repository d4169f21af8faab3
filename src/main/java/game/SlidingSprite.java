/*
 * Carries a sprite horizontally in 30-pixel steps towards a fixed x limit, taking the direction
 * from the hero's facing on each call. From x 100 with limit 160 and the hero not flipped, two
 * calls give 130 and then 160, clamped, returning false. If the facing points away from the limit,
 * the first step passes it and snaps there.
 */
package game;

import lhq.j2me.game.Sprite;

public final class SlidingSprite {
    public Sprite sprite;
    private int limit;
    private int stepSize = 30;

    public SlidingSprite(int x, int y, int limit) {
        sprite = Sprite.load("zj01.an");
        sprite.setAction("qx", 0);
        sprite.x = x;
        sprite.y = y;
        this.limit = limit;
    }

    // Moves the sprite towards the limit in the hero's facing direction; false once it is reached.
    public final boolean advance() {
        if (GameScreen.hero.sprite.flipped) {
            sprite.x -= stepSize;
            if (sprite.x <= limit) {
                sprite.x = limit;
                return false;
            }
        } else {
            sprite.x += stepSize;
            if (sprite.x >= limit) {
                sprite.x = limit;
                return false;
            }
        }
        return true;
    }
}
