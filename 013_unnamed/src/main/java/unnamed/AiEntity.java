/*
 * Represents a kind 2 board character that queues byte states for later polling and walks the tile
 * grid. setState and getState share the history array and its indices stepCount, lives and ammo,
 * and both are synchronized on the instance. setMode either turns to a new facing frame or, when
 * the facing is unchanged, calls moveIfFree, which checks the map cells ahead and calls step to
 * move the sub-tile offset and cell index. update runs a timed action animation by switching
 * frames 0–3 to 4–7 and back.
 */
package unnamed;

public final class AiEntity extends GameCharacter {
    
    // Constructor 
    public AiEntity() {
        kind = 2;
    }
    
    /**
     * Queues a state: stepCount counts pending entries and lives is the index last written, and an
     * empty queue restarts at slot 0. Once stepCount or lives reaches 123, further states are
     * dropped. Because lives returns to 0 only when getState drains the queue, this can happen
     * with fewer entries pending. Example: setState(11) then setState(13) gives history[0]=11,
     * history[1]=13, lives=1, stepCount=2.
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
     * Returns the oldest state at index ammo and blanks its slot with 10, the value also returned
     * when nothing is pending; active ends true only in that empty case. Continuing the example,
     * the first call returns 11 and sets ammo to 1. The second finds ammo equal to lives, returns
     * 13 and resets ammo, lives and stepCount to 0.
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
     * Maps modes 11–14 to directions 0–3; other codes keep the frame and use direction 0. A new
     * frame only turns the character and zeroes score. An unchanged frame advances score, wraps it
     * at bounds[frame] (kind 1 to 2, kind 2 to 0) and tries the move. For kind 2, modes 11 and 12
     * never change the frame, so from frame 3 mode 11 moves toward column - 1 while still showing
     * frame 3.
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
            if (score == bounds[frame]){
                if(kind == 1)                score = 2;
                else if(kind == 2)             score = 0;
            }
            moveIfFree((short)direction);
        }
    }
    
    /**
     * Directions 0 and 1 shift moveDir and column, 2 and 3 shift animTimer and row. Past half a
     * tile the offset wraps by a whole tile and the cell index changes. With tileSize 16, moveDir
     * -7 and speedStep 2, direction 0 gives -9 < -8, so moveDir becomes 7 and column drops by one.
     */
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
        screenX = (short)(row*GameBoard.tileSize+leftX+animTimer-offsetX);
        screenY = (short)(column*GameBoard.tileSize+topY+moveDir-offsetY);
    }
    
    /**
     * Inside the current cell the step is taken at once. When the move leaves the cell, the cells
     * under the character's near, middle and far edge in the next row or column of GameBoard.mapC
     * (indexed [column][row]) are tested with GameScreen.isVerticalDir. A blocked middle cell or
     * the map edge stops the move. Otherwise both sides passing moves forward, one side passing
     * slides toward that side, and neither passing stays put.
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
        // Reached by direction 3 when free, and by directions 0 and 1 when only the cell under
        // rightX passes.
        step((byte)3);
    }
    
    /**
     * While flipped is false, a frame 0–3 becomes its action frame 4–7 with score -1, so the
     * increment starts it at 0. When score reaches bounds[frame] the facing frame returns and the
     * character is set active and hidden with resetTimer 110. With bounds[4] of 3, four calls from
     * frame 0 end the action.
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
            
            if(score == bounds[frame]){ // go back to the original state
                if(frame == 4) frame = 0;
                else if(frame == 5) frame = 1;
                else if(frame == 6) frame = 2;
                else if(frame == 7) frame = 3;
                score = 0;
                resetTimer = 110;
                active = true;
                visible = false;
                flipped = false;
            }
        }
    }
}
