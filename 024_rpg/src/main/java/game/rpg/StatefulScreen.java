/*
 * Contract for per-frame screens: update, activation toggle and release.
 */
package game.rpg;

public interface StatefulScreen {

    byte update();

    void setActive(boolean active);

    void release();
}
