/*
 * Pooled short-lived animations drawn into the game's back buffer. Slots live in world.balloons
 * and are chained two ways. Active ones form a doubly linked list from balloonHead to the tail
 * enemyFree, and free ones a singly linked list from spareFree through next. spawn moves a slot
 * from the free list to the active tail, and step ages it and then either draws or releases it.
 */
package selmerio;

public class Projectile {

    /**
     * Five values per kind: source x, source y, frame width, frame height and frame count, with
     * frames placed side by side.
     */
    static final short SPRITE_DATA[] = {
        0, 0, 21, 42, 6, 126, 0, 19, 33, 6, 126, 33, 13, 20, 6, 0, 
        54, 48, 48, 5, 0, 101, 46, 46, 6
    };
    byte slot;
    byte kind;
    boolean scrolls;
    byte age;
    short x;
    short y;
    byte next;
    byte prev;

    public Projectile(byte slot) {
        this.slot = slot;
    }

    /**
     * Unlinks the projectile from the active list, moving head or tail when it sits at an end,
     * then pushes its slot onto the free list.
     */
    static void release(Gameplay world, Projectile projectile) {
        if(projectile.prev == -1)
            world.balloonHead = projectile.next;
        else
            world.balloons[projectile.prev].next = projectile.next;
        if(projectile.next != -1)
            world.balloons[projectile.next].prev = projectile.prev;
        else
            world.enemyFree = projectile.prev;
        projectile.next = world.spareFree;
        world.spareFree = projectile.slot;
    }

    static void spawn(Gameplay world, byte kind, boolean scrolls, short x, short y) {
        // With no free slot the spawn request is dropped.
        if(world.spareFree == -1)
            return;
        Projectile projectile = world.balloons[world.spareFree];
        world.spareFree = projectile.next;
        if(world.enemyFree != -1) {
            world.balloons[world.enemyFree].next = projectile.slot;
        } else {
            world.balloonHead = projectile.slot;
        }
        projectile.prev = world.enemyFree;
        projectile.next = -1;
        world.enemyFree = projectile.slot;
        projectile.kind = kind;
        projectile.scrolls = scrolls;
        projectile.age = 0;
        projectile.x = x;
        projectile.y = y;
        if(world.game.midlet.menuScene.vibrateEnabled == 1) {
            GameCanvas.playSound(1);
        }
    }

    static void step(Gameplay world, Projectile p) {
        if(p.scrolls)
            p.y += world.game.scrollSpeed;
        // Each frame shows for two steps; kind 0 has 6 frames and is released on the step that
        // makes age 12.
        if(++p.age / 2 >= SPRITE_DATA[p.kind * 5 + 4]) {
            release(world, p);
        } else {
            draw(world, p);
        }
    }

    static void draw(Gameplay world, Projectile p) {
        // The source x advances by one frame width per frame, so kind 0 at age 5 reads x 42; x and
        // y are in tenths of a pixel and the sprite is centred on them.
        SpriteDrawer.drawRegion(world.game.backGraphics,
            world.seImage,
            SPRITE_DATA[p.kind * 5] + (p.age / 2) * SPRITE_DATA[p.kind * 5 + 2],
            SPRITE_DATA[p.kind * 5 + 1],
            p.x / 10 - SPRITE_DATA[p.kind * 5 + 2] / 2, p.y / 10 - SPRITE_DATA[p.kind * 5 + 3] / 2, SPRITE_DATA[p.kind * 5 + 2], SPRITE_DATA[p.kind * 5 + 3]
        );
    }

}
