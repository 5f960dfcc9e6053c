/*
 * Represents a kind 1 board character with the same state queue and grid movement as AiEntity,
 * plus effects tied to GameScreen.player. A step by an entity sharing the player's targetId
 * scrolls the camera, opens the dialogue of a type 2 cell and records the move in
 * GameScreen.bubbleLayout. A step by the player object itself then picks the actor on the adjacent
 * cell it faces as GameScreen.leftFrame. update plays the action animation and, for the player,
 * once maxHp milliseconds have passed since actionStartTime, resolves the pending move against
 * that target when it lies within mode cells. Message texts are read from a property file when the
 * class loads.
 */
package unnamed;

import java.util.Enumeration;

public final class PlayerEntity extends GameCharacter {
      
    private static String propertiesPath = "/itnal_player.properties";    
    /**
     * texts[0] and texts[1] wrap the cached dialogue text in step; readPropertyArray sizes the
     * array from the file's count entry and returns null when that count is 0.
     */
    private static String[] texts = PropertyLoader.readPropertyArray(propertiesPath);
    
    // Constructor 
    public PlayerEntity() {
          kind = 1;        
    }
    
    /**
     * Same bounded queue as AiEntity.setState: slots up to index 123, with extra states dropped.
     */
    public final synchronized void setState(byte state) {
        try {
            if(stepCount ==  0) {
                history[0] = state;
                stepCount = 1;
            } else if(stepCount < 123 && lives < 123) {
                lives++;
                history[lives] = state;
                stepCount++;
            }
        } catch(Exception e) {e.printStackTrace();}
    }
    
    /**
     * Polled oldest-first; 10 marks both a blanked slot and an empty queue, and active is true
     * only after a poll that found nothing.
     */
    public final synchronized byte getState() {
        active = false;
        if(stepCount > 0) {
            // get the state and reset the history
            byte state = history[ammo];
            history[ammo] = 10;
            if(ammo < lives) {
                ammo++;
            } else {
                // reset the indexes when loaded all states
                ammo = 0;
                lives = 0;
            }
            stepCount--;
            return state;
        } else {
            active = true;
        }
        return 10;
    }
    
    public final boolean canAct() {
        if(stepCount > 0)         return true;
        return false;
    }
    
    /**
     * Empties the queue at once by blanking indices 0 to 124, so history must hold at least 125
     * entries; active is set as if an empty poll had just happened.
     */
    public final void clearBuffer() {
        stepCount = 0;
        ammo = 0;
        lives = 0;
        for(byte i = 0 ; i < 125 ; i++) {
            history[i] = 10;            
        }
        active = true;
    }
    
    /**
     * Same mode handling as AiEntity, but with kind 1, modes 11 and 12 do set frames 0 and 1, so a
     * first press turns and a repeated press walks.
     */
    public final void setMode(byte mode) {
        byte newFrame = frame;;
        int direction = 0;
        resetTimer = 100;
        switch(mode) {
            case 11:
                if(kind!= 0 && kind!= 2)            newFrame = 0;
                direction = 0;
            break;
            case 12:
                if(kind!= 0 && kind!= 2)            newFrame = 1;
                direction = 1;
            break;
            case 13:newFrame = 2;direction = 2;break;
            case 14:newFrame = 3;direction = 3;break;
            default:
            break;
        }
        if (frame != newFrame) {
            frame = newFrame;
            score = 0;
        } else {
            score ++;
            // For kind 1 the counter wraps to 2, so after the first pass score cycles from 2 up to
            // bounds[frame] - 1.
            if (score == bounds[frame]){
                if(kind == 1)                score = 2;
                else if(kind == 2)             score = 0;
            }
            moveIfFree((short)direction);
        }
    }
    
    private void step(byte direction) {
        if(direction == 0) {
            moveDir-=speedStep;
            if(moveDir <  -GameBoard.tileSize/2) {
                moveDir+=GameBoard.tileSize;
                column--;
            }
        } else if(direction == 1){
            moveDir+=speedStep;
            if(moveDir >=  GameBoard.tileSize/2) {
                moveDir-=GameBoard.tileSize;
                column++;
            }            
        } else if(direction == 2){
            animTimer-=speedStep;
            if(animTimer <  -GameBoard.tileSize/2) {
                animTimer+=GameBoard.tileSize;
                row--;
            }            
        } else if(direction == 3){
            animTimer+=speedStep;
            if(animTimer >=  GameBoard.tileSize/2) {
                animTimer-=GameBoard.tileSize;
                row++;
            }            
        }
        
        // Camera and dialogue handling run only for the entity whose targetId matches the
        // player's. viewX and viewY turn the camera offset into a tile index; e.g. cameraX -40
        // with tileSize 16 gives viewX 2.
        if(targetId == GameScreen.player.targetId) {
            GameScreen.scrollCamera((short)direction,speedStep);
            GameBoard.viewX = (short)(-GameBoard.cameraX/GameBoard.tileSize);
            GameBoard.viewY = (short)(-GameBoard.cameraY/GameBoard.tileSize);
            // start the dialogue bound to the cell the player entered
            if(GameBoard.mapC[column][row] == 2) {
                // The first of the GameBoard.gameMode cellMap entries whose [0] and [1] equal row
                // and column supplies the dialogue key in [2]; with no match, chatScroll keeps its
                // previous value. This runs on every step ending in a type 2 cell, not only the
                // step that enters it.
                for(byte i = 0 ; i < GameBoard.gameMode ; i++) {
                    if(row == GameBoard.cellMap[i][0] && column == GameBoard.cellMap[i][1]) {
                        GameScreen.chatScroll = GameBoard.cellMap[i][2];
                        break;
                    }
                }
                GameScreen.releaseSelection();
                MenuState.showState((short)100);
                // The boxed chatScroll value is the key into GameBoard.cache, and its text is
                // placed between texts[0] and texts[1].
                MenuState.showMessageState((short)83, texts[0]+GameBoard.cache.get(new Integer(GameScreen.chatScroll))+texts[1]+"\n");
            }
            // register the direction of the movement, an opposite one cancels it
            boolean removeIt = false;
            // bubbleLayout holds up to three recent directions coded as direction + 1, with 0 for
            // an empty slot. The last filled slot is compared first. A sum of 3 with the new code
            // means directions 0 and 1 met, so that slot is cleared instead of the move being
            // added. Codes 3 and 4 never sum to 3, so directions 2 and 3 never cancel.
            if (GameScreen.bubbleLayout[2] != 0) {
                if (GameScreen.bubbleLayout[2] + direction + 1 == 3) {
                    GameScreen.bubbleLayout[2] = 0;
                    removeIt = true;
                }
            } else if (GameScreen.bubbleLayout[1] != 0) {
                if (GameScreen.bubbleLayout[1] + direction + 1 == 3) {
                    GameScreen.bubbleLayout[1] = 0;
                    removeIt = true;
                }
            } else if (GameScreen.bubbleLayout[0] != 0) {
                if (GameScreen.bubbleLayout[0] + direction + 1 == 3) {
                    GameScreen.bubbleLayout[0] = 0;
                    removeIt = true;
                }
            }
            // Otherwise the code goes into the first empty slot. When all three slots are full,
            // the oldest is dropped and the rest shift left; e.g. [1,3,4] plus direction 2 gives
            // [3,4,3].
            if (!removeIt) {
                byte i = 0;
                for (; i < 3 ; i++) {
                    if (GameScreen.bubbleLayout[i] == 0) {
                        GameScreen.bubbleLayout[i] = (byte)(direction + 1);
                        break;
                    }
                }
                if (i == 3) {
                    for (byte m = 0; m < 2; m++) {
                        GameScreen.bubbleLayout[m] = GameScreen.bubbleLayout[m + 1];
                    }
                    GameScreen.bubbleLayout[2] = (byte)(direction + 1);
                }
            }
        }
        
        screenX = (short)(row*GameBoard.tileSize+leftX+animTimer-offsetX);
        screenY = (short)(column*GameBoard.tileSize+topY+moveDir-offsetY);
        // chooseTarget runs after every step but acts only for the player object, using the
        // direction just moved as its facing.
        chooseTarget(direction);
    }
    
    /**
     * The target is the cell next to the player in the facing direction: 0 and 1 change column, 2
     * and 3 change row, matching step. When an actor is found it is claimed, stored as
     * GameScreen.leftFrame, and menu state 102 or 103 is shown. With no actor, nothing changes.
     */
    private void chooseTarget(byte hand) {
        
        if(GameScreen.player.equals(this)) {
            // set the initial coordinates of the wanted attack victim
            byte targetRow = 0;
            byte targetColumn = 0;
            GameCharacter chara = null;

            if(hand == 0) {
                targetRow = row;
                targetColumn = (byte)(column-1);
            } else if(hand == 1) {
                targetRow = row;
                targetColumn = (byte)(column+1);
            } else if(hand == 2) {
                targetRow = (byte)(row-1);
                targetColumn = column;
            } else if(hand == 3) {
                targetRow = (byte)(row+1);
                targetColumn = column;
            }

            // search for an unclaimed entity on the target cell
            if((chara = findEntity(targetRow,targetColumn))!= null) {
                GameScreen.leftFrame = chara; 
                chara.claimed = true;
                // State 102 is shown when the actor is not the shown anchor unit and is either
                // kind 0 or a kind 1 with the player's description; every other found actor gets
                // 103. Since && binds tighter than ||, the kind 1 case needs both conditions.
                if((!GameScreen.cardsShown || GameScreen.anchorUnit == null || GameScreen.anchorUnit.targetId != GameScreen.leftFrame.targetId) &&
                (GameScreen.leftFrame.kind == 0 ||
                GameScreen.leftFrame.kind == 1 && GameScreen.leftFrame.description.equals(GameScreen.player.description))) {
                    MenuState.showState((short)102);
                    return;
                }
                MenuState.showState((short)103);
            }
        }                
    }
    
    /**
     * Returns the first unclaimed actor in GameScreen.actors on the cell, or null outside the map,
     * with row checked against mapCols and column against mapRows. After a hit every actor's claim
     * is cleared, and chooseTarget then claims the result. So repeated calls on a cell with actors
     * A and B return A, B, A in turn. When the only actor there is already claimed, null is
     * returned and the claim stays.
     */
    private static GameCharacter findEntity(byte row, byte column) {
        GameCharacter entity = null;
        boolean nahh = false;
        if (row < 0 || column < 0 || row >= GameBoard.mapCols || column >= GameBoard.mapRows) {
            return entity;
        }
        for(Enumeration e = GameScreen.actors.elements() ; e.hasMoreElements() ;) {
            GameCharacter gd = (GameCharacter)e.nextElement();
            if(!gd.claimed && gd.row == row && gd.column == column) {
                entity = gd;
                nahh = true;
                break;
            }
        }
        if(nahh) {
            for (Enumeration e = GameScreen.actors.elements(); e.hasMoreElements();) {
                GameCharacter gd = (GameCharacter) e.nextElement();
                gd.claimed = false;
            }
        }
        return entity;
    }
    
    /**
     * Same cell test as AiEntity.moveIfFree, but every step it takes, sliding ones included, goes
     * through this class's step, so it also scrolls the camera and updates bubbleLayout for the
     * player.
     */
    private void moveIfFree(short interaction) {
        
        short tmpX = (short)animTimer;
        short tmpY = (short)moveDir;
        
        
        short cell0,cell1,cell2,newPos;
        if(interaction == 0) { 
            newPos = (short)(tmpY-speedStep);
            if(newPos >=  -topY) { // the move stays inside the current cell
                step((byte)0);
                return;
            }
            if(column <= 0) return;
            // now check for 3 contiguous cells
            cell0 = (byte)((row*GameBoard.tileSize+leftX+animTimer)/GameBoard.tileSize);
            cell1 = (byte)((row*GameBoard.tileSize+centerX+animTimer)/GameBoard.tileSize);
            cell2 = (byte)((row*GameBoard.tileSize+rightX+animTimer)/GameBoard.tileSize);
            
            cell0 = GameBoard.mapC[(byte)(column - 1)][cell0];
            cell1 = GameBoard.mapC[(byte)(column - 1)][cell1];
            cell2 = GameBoard.mapC[(byte)(column - 1)][cell2];
            
            if(!GameScreen.isVerticalDir(cell1)) return;
            if(GameScreen.isVerticalDir(cell0)) {
                if(GameScreen.isVerticalDir(cell2)) {
                    step((byte)0);
                } else step((byte)2);
                return;
            }
            if(!GameScreen.isVerticalDir(cell2)) return;
        } else if(interaction == 1) {
            newPos = (short)(tmpY+speedStep);
            if(newPos < topY) {
                step((byte)1);
                return;
            }
            if(column >= GameBoard.mapRows - 1) return;
            // now check for 3 contiguous cells
            cell0 = (byte)((row*GameBoard.tileSize+leftX+animTimer)/GameBoard.tileSize);
            cell1 = (byte)((row*GameBoard.tileSize+centerX+animTimer)/GameBoard.tileSize);
            cell2 = (byte)((row*GameBoard.tileSize+rightX+animTimer)/GameBoard.tileSize);
            
            cell0 = GameBoard.mapC[(byte)(column + 1)][cell0];
            cell1 = GameBoard.mapC[(byte)(column + 1)][cell1];
            cell2 = GameBoard.mapC[(byte)(column + 1)][cell2];
            
            if(!GameScreen.isVerticalDir(cell1)) return;
            if(GameScreen.isVerticalDir(cell0)) {
                if(GameScreen.isVerticalDir(cell2)) {
                    step((byte)1);
                } else step((byte)2);
                return;
            }
            if(!GameScreen.isVerticalDir(cell2)) return;
        } else if(interaction == 2) {
            newPos = (short)(tmpX-speedStep);
            if(newPos < -leftX) { // the move leaves the current cell
                if(row > 0) {
                    cell0 = (byte)((column * GameBoard.tileSize + topY + moveDir) / GameBoard.tileSize);
                    cell1 = (byte)((column * GameBoard.tileSize + centerY + moveDir) / GameBoard.tileSize);
                    cell2 = (byte)((column * GameBoard.tileSize + bottomY + moveDir) / GameBoard.tileSize);

                    cell0 = GameBoard.mapC[cell0][(byte)(row-1)];
                    cell1 = GameBoard.mapC[cell1][(byte)(row-1)];
                    cell2 = GameBoard.mapC[cell2][(byte)(row-1)];
                    
                    if(GameScreen.isVerticalDir(cell1)) {
                        if(GameScreen.isVerticalDir(cell0)) {
                            if(GameScreen.isVerticalDir(cell2)) {
                                step((byte)2);
                            } else step((byte)0);
                            return;
                        }
                        if(GameScreen.isVerticalDir(cell2)) step((byte)1);
                        return;
                    }
                }
                return;
            }
            step((byte)2);
            return;
        } else if(interaction == 3) {
            newPos = (short)(tmpX+speedStep);
            if(newPos >=  leftX) { // the move leaves the current cell
                if(row >= GameBoard.mapCols - 1) return;
                cell0 = (byte)((column * GameBoard.tileSize + topY + moveDir) / GameBoard.tileSize);
                cell1 = (byte)((column * GameBoard.tileSize + centerY + moveDir) / GameBoard.tileSize);
                cell2 = (byte)((column * GameBoard.tileSize + bottomY + moveDir) / GameBoard.tileSize);

                cell0 = GameBoard.mapC[cell0][(byte)(row+1)];
                cell1 = GameBoard.mapC[cell1][(byte)(row+1)];
                cell2 = GameBoard.mapC[cell2][(byte)(row+1)];

                if(!GameScreen.isVerticalDir(cell1)) return;
                if(!GameScreen.isVerticalDir(cell0)) {
                    if(GameScreen.isVerticalDir(cell2)) {
                        step((byte)1);
                    }
                    return;
                }
                if(!GameScreen.isVerticalDir(cell2)) {
                    step((byte)0);
                    return;
                }
            }
        } else {
            return;
        }
        step((byte)3);
    }
    
    /**
     * While flipped is false, the action animation runs as in AiEntity.update; once flipped is
     * true, only the timed branch below can run.
     */
    public final void update() {
        
        if(!flipped){
            if(frame == 0) {
                score= -1;
                frame = 4;
            } else if(frame == 1) {
                score= -1;
                frame = 5;
            } else if(frame == 2) {
                score= -1;
                frame = 6;
            } else if(frame == 3) {
                score= -1;
                frame = 7;
            }
            score++;

            // resetTimer still at 110 means setMode has not run since the last action ended. A new
            // action is then cut off once score passes 1, leaving frame 1, flipped false, and the
            // entity active and hidden.
            if(resetTimer == 110 && score > 1) {
                score = 0;
                frame = 1;
                flipped = true;
                active = true;
                flipped = false;
                visible = false;
                return;
            }
            if(score == bounds[frame]){ // go back to the original state
                if(frame == 4) frame = 0;
                else if(frame == 5) frame = 1;
                else if(frame == 6) frame = 2;
                else if(frame == 7) frame = 3;
                score = 0;
                resetTimer = 110;
                active = true;
                flipped = true;
                // Kinds other than 0 and 2 keep flipped true only on the player object, so the
                // timed branch runs for it next; other such entities are hidden. Either way the
                // player's pending state becomes -1. Kinds 0 and 2 end hidden with flipped false.
                if(kind != 2 && kind != 0) {
                    // check if this was a player unit and uncheck the used one
                    if(!GameScreen.player.equals(this)) {
                        flipped = false;
                        visible = false;
                    }
                    // clear the pending action of the player
                    GameScreen.player.state = -1;
                    return;
                }
                visible = false;
                flipped = false;
                return;
            }
        } else if(System.currentTimeMillis() - actionStartTime >= maxHp) {
            flipped = false;
            visible = false;
            // resume only if this is the player and the chosen target is the current one
            if(GameScreen.leftFrame != null && GameScreen.centerPanel != null && GameScreen.player.equals(this) && GameScreen.leftFrame.targetId == GameScreen.centerPanel.targetId) {
                // With no pending state, the range is reset from cooldown. An anchor-unit target
                // is resolved when in range. Otherwise the target must be kind 2 or not a kind 1
                // with the player's description, and out of range shows menu state 103.
                if(GameScreen.player.state == -1) {
                    mode = cooldown;
                    if(GameScreen.cardsShown && GameScreen.anchorUnit != null && GameScreen.anchorUnit.targetId == GameScreen.leftFrame.targetId) {
                        // Range is the Manhattan distance in cells: row 3, column 5 against row 4,
                        // column 7 gives 1 + 2 = 3, which fails with mode 2 and shows state 103.
                        if(Math.abs(row-GameScreen.leftFrame.row)+Math.abs(column-GameScreen.leftFrame.column) <= mode) {
                            GameScreen.resolveMove(this, GameScreen.leftFrame);
                            GameScreen.player.state = -1;
                        } else MenuState.showState((short)103);
                    } else if(GameScreen.leftFrame != null && (GameScreen.leftFrame.kind == 2 || !(GameScreen.leftFrame.kind == 1 && GameScreen.leftFrame.description.equals(GameScreen.player.description)))) {
                        if(Math.abs(row-GameScreen.leftFrame.row)+Math.abs(column-GameScreen.leftFrame.column) <= mode) {
                            GameScreen.resolveMove(this, GameScreen.leftFrame);
                            GameScreen.player.state = -1;
                        } else MenuState.showState((short)103);
                    }
                } else {
                    // the pending action targets the player itself
                    if(GameScreen.player.targetType == 0) {
                        GameScreen.resolveMove(this, GameScreen.player);
                        GameScreen.player.state = -1;
                        MenuState.selectedIndex[0] = 0;
                    } else if(GameScreen.leftFrame != null && (GameScreen.leftFrame.kind == 2 || !(GameScreen.leftFrame.kind == 1 && GameScreen.leftFrame.description.equals(GameScreen.player.description)))) {
                        if(Math.abs(row-GameScreen.leftFrame.row)+Math.abs(column-GameScreen.leftFrame.column) <= mode) {
                            GameScreen.resolveMove(this, GameScreen.leftFrame);
                            GameScreen.player.state = -1;
                        } else MenuState.showState((short)103);
                    }
                }
            }
        }
    }
}
