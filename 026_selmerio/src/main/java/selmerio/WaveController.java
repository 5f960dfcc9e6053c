/*
 * Runs a level's closing encounter as a state machine advanced once per update call. State 0 waits
 * for the configured frame, then requests a load and spawns a unit. State 1 drives hit effects and
 * a death sequence for the unit it tracks. State 2 scatters projectiles over a shrinking area and
 * then asks the game to quit, and state 3 does nothing.
 */
package selmerio;

public class WaveController {
  Gameplay game;
  Unit player;
  short state, countdown, savedX, savedY;
  /**
   * Ten values per level, indexed by levelNum - 1: trigger frame, seven spawnUnit arguments, a
   * health threshold for hit effects, and a step cap.
   */
  short[] config = new short[] {5755,   16, 1200,-800,  220, 220,  22, 12, 2600, 700,
                                6100,   46, 1200,-700,  120, 180,  23, 12, 3200,1000,
                                6700,   47, 1200,-700,  120, 180,  24, 12, 3200,680};
  /**
   * Offset of the current level's ten values, fixed when state 0 fires; levelNum must be 1 to 3.
   */
  int configBase;

  public WaveController( Gameplay gp) {
    this.game = gp;
  }

  void update() {
    if( state == 0) {
      if( game.game.frame >= config[10*(game.game.levelNum - 1)]) {
        configBase = 10*(game.game.levelNum - 1);
        game.game.midlet.transition.requestLoad( (byte)(2 * game.game.levelNum));
        // The tracked unit is read from game.bullets[game.laneIndex] before spawnUnit runs.
        player = game.bullets[ game.laneIndex];
        game.spawnUnit( config[configBase+1], config[configBase+2], config[configBase+3], config[configBase+4], config[configBase+5], config[configBase+6], config[configBase+7]);
        state = 1;
      }
    } else if( state == 1) {
      // Once step passes the cap it is set back to 100.
      if( player.step > config[configBase+9]) player.step = 100;
      // Below the health threshold, a kind-4 projectile appears at a random point in the unit's
      // box when MathUtil.random(1234, 2 + health / 50) returns 0; health 500 gives a bound of 12,
      // health 40 a bound of 2.
      if( player.health > 0 && player.health < config[configBase+8] && MathUtil.random( 1234, 2 + player.health / 50) == 0) {
        Projectile.spawn( game, (byte)4, false, (short)(player.posY - game.spawns[player.typeId].x + MathUtil.random(13818, game.spawns[player.typeId].x * 2)), (short)(player.posX - game.spawns[player.typeId].y + MathUtil.random(726421, game.spawns[player.typeId].y * 2)));
      }
      // Health from 0 down to -75 acts as a death timer. Each call runs an extra game.update,
      // scatters five projectiles over the box widened by 200 and lowers health by one, so the
      // sequence lasts 76 calls.
      if( player.health <= 0 && player.health >= -75) {
        game.update();
        for( byte i = 0; i < 5; i++) {
          Projectile.spawn( game, (byte)MathUtil.random( player.health, 5), false, (short)(player.posY - game.spawns[player.typeId].x - 200 + MathUtil.random(i, game.spawns[player.typeId].x * 2 + 400)), (short)(player.posX - game.spawns[player.typeId].y - 200 + MathUtil.random(i, game.spawns[player.typeId].y * 2 + 400)));
        }
        player.health--;
        if( game.game.midlet.menuScene.vibrateEnabled == 1 && player.health < 0 && player.health > -50) game.game.midlet.display.vibrate( 200);
      }
      // The position is saved so state 2 can use it after the unit is unlinked.
      if( player.health < -75) {
        savedX = player.posY;
        savedY = player.posX;
        countdown = 150;
        Unit.unlink( game, player);
        state = 2;
      }
    } else if( state == 2) {
      for( byte i = 0; i < 3; i ++) {
        Projectile.spawn( game, (byte)MathUtil.random( player.health, 5), false, (short)(savedX - game.spawns[16].x - countdown + MathUtil.random(i, (game.spawns[16].x + countdown) * 2)), (short)(savedY - game.spawns[16].y - countdown + MathUtil.random(i, (game.spawns[16].y + countdown) * 2)));
      }
      // The scatter area shrinks by 2 per call, so a countdown of 150 lasts 75 calls.
      countdown -= 2;
      if( countdown <= 0) {
        game.game.quitRequested = true;
        state = 3;
      }
    }
  }

  void idle() {
  }
}
