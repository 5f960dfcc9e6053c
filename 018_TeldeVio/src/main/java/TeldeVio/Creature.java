/*
 * Runs a tile-based character as a per-tick state machine. update() advances walking, sliding,
 * jumping, falling, a timed flash and a trigger-driven shout. moveInDirection() and handleAction()
 * turn input into state changes, and paint() picks a sprite-sheet row for the current state and
 * facing. Position is the sprite centre in level coordinates; walks and slides move in 8-pixel
 * steps, three per 24-pixel tile, and snapToTile() realigns it after most moves. Each probe of the
 * surroundings goes through the GameWorld, which also receives every new position and cell writes.
 * The fields moved, timer, frame and animIndex carry progress between ticks, so update() must run
 * once per tick with input calls in between, and paint() draws whatever the last update() left.
 */
package TeldeVio;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Creature {
    /**
     * Centre of the sprite in level coordinates: drawFrame anchors the frame centre here after
     * paint adds the level offsets, and the feet probes add half the frame height to posY.
     */
    private int posX = GameCanvas.screenWidth / 2;
    private int posY = GameCanvas.screenHeight / 2;

    public static final int STATE_STAND = 0;
    public static final int STATE_WALK = 1;
    public static final int STATE_SLIDE = 2;
    public static final int STATE_JUMP = 3;
    public static final int STATE_FALL = 4;
    /**
     * Direction index, 0 or 1, into dx and probeX; dx[0] is negative, so 0 moves toward smaller x,
     * and paint draws a later sprite row for facing 1.
     */
    private int facing = STATE_STAND;

    public static final int POSE_IDLE  = 0;
    public static final int POSE_WALK  = 1;
    public static final int POSE_CLIMB = 2;
    public static final int POSE_JUMP  = 3;
    public static final int POSE_HURT  = 4;
    public static final int POSE_STUN  = 5;
    public static final int POSE_FLASH = 6;
    public static final int POSE_SPIN  = 7;
    public static final int POSE_SHOUT = 8;

    /**
     * Indexed by state only while state is STATE_STAND, so only the first entry is read.
     */
    private int[] maxFrames = { 3, 3, 3 };
    private int frame = STATE_STAND;
    /**
     * Base tick count for the timers: the stand animation steps every speed*2+1 ticks, a flash
     * counts down speed*4 and a shout speed*6.
     */
    private int speed = 4;
    private int timer = speed;
    private int state = STATE_STAND;
    /**
     * Direction of the stand ping-pong animation; true while frame counts down.
     */
    private boolean turning = false;
    /**
     * State restored when POSE_FLASH or POSE_STUN times out; a shout stores the state in force
     * when it starts.
     */
    private int nextState = STATE_STAND;
    private Image image;
    private int pad = 0;
 
    //tile width, use for edge probing
    private int tileSize = 24;
    /**
     * Offset to the neighbouring tile in the facing direction, indexed by facing.
     */
    private int[] probeX = { -tileSize, tileSize};
    /**
     * Vertical pixels per tick: grows by one per tick while falling, up to tileSize/2, and shrinks
     * by one per tick while rising in a jump.
     */
    private int fallSpeed = 6;
    private int stepSize = 8;//moving step
    /**
     * Pixels covered in the current tile step, or height gained in the current jump; zeroed when a
     * step or arc completes.
     */
    private int moved = 0;
    /**
     * Horizontal pixels added while steering a jump, capped at one tile.
     */
    private int climbed = 0;
    /**
     * Step vectors by direction index: 0 and 1 horizontal, 2 up, 3 down; slideSide selects the dy
     * entry used for slides.
     */
    private int[] dx = {-stepSize, stepSize, 0, 0};
    private int[] dy = {0, 0, -stepSize, stepSize};
    private int[] animFrames = {0, 1, 2, 1};
    private int animIndex = 0;
    /**
     * Set when the character turns or starts a walk, and cleared by stopMoving; while set,
     * finishing a tile lets a walk or slide run on into the next tile instead of stopping.
     */
    private boolean bumped = false;
    private int baseFrame = 0;
    /**
     * The pose fields and baseFrame are row indices into frameTable; paint adds 1, or 3 for walk,
     * slide and fall rows, when facing is 1.
     */
    private int poseBase = POSE_CLIMB;
    private int poseB = POSE_IDLE;
    private int poseC = POSE_SHOUT;
    private int poseD = POSE_SHOUT;
    private int stunFrame = POSE_IDLE;
    //level
    private GameWorld level;
    //frame size
    private int frameHeight;
    private int frameWidth;
    
    /**
     * Steering flag for the current jump, not the slide state: a direction press in mid-air sets
     * it, and startJump or a landing clears it.
     */
    private boolean sliding = false;
    private boolean flashing = false;
    private int flashCount = 4;
    /**
     * Index into dy for the vertical part of a slide: 2 moves up and 3 moves down, so each slide
     * tick goes 8 pixels diagonally.
     */
    private int slideSide = 2;
    
    /**
     * Passed to the level with each shout; reset to 0 when a trigger's shout ends.
     */
    private int lane = 0;
     
    /**
     * Ticks since the last turn; once this passes 5 while wallHit is set, update restarts a walk
     * from a stand whenever there is ground ahead.
     */
    private int wallCounter = 0;
    private boolean wallHit = false;
    
    
    //animation frames coordinates start: x, y, width, height in the sprite sheet
    private int[][] frameTable = {
        new int[] { 85, 26, 13, 27 },
        new int[] { 45, 26, 13, 27 },
        new int[] { 0, 0, 13, 25 },
        new int[] { 13, 0, 15, 25 },
        
        new int[] { 85, 26, 13, 27 },
        
        new int[] { 16, 25, 15, 25 },
        new int[] { 31, 25, 13, 25 },
        new int[] { 45, 26, 13, 27 },
        
        new int[] { 28, 0,  16, 25 },
        new int[] { 0,  25, 16, 25 }
    };
    //animation frames coordinates end.

    
    public Creature(Image image, GameWorld level) throws Exception {

        this.image = image;        
        this.level = level;

        // frameHeight must be set before snapToTile, which uses it to place posY;
        // frameTable[poseBase] gives width 13 and height 25.
        frameHeight = frameTable[poseBase][3];
        frameWidth = frameTable[poseBase][2];
        snapToTile();
    }
    /**
     * Takes a tile's left edge and stores the horizontal centre, so x=48 gives posX=60.
     */
    void setX(int x){ posX = x + tileSize / 2; }
    /**
     * Stores posY half a frame above y; with frameHeight 25, y=100 gives posY=88.
     */
    void setY(int y){ posY = y - frameHeight / 2; }
    void setLane(int i){ lane = i; }
    /**
     * Resets height and steering for a full jump; a rise speed of 12 gives 12+11+10+9+8 = 50
     * pixels over five ticks in updateJumpArc.
     */
    void startJump() {
        fallSpeed = 12;
        moved = 0;
        climbed = 0;
        sliding = false;
    }
    int getX(){ return posX; }
    /**
     * Returns the top of the sprite, half a frame above the centre.
     */
    int getY(){ return posY - frameHeight / 2; }
    int getFrameWidth() { return frameWidth; }
    int getFrameHeight() { return frameHeight; }
    /**
     * Integer division rounds down to the tile, then the value is centred in it: posX 50 becomes
     * 48+12=60, and posY 50 with frameHeight 25 becomes 48+12=60.
     */
    void snapToTile() {
        posX = posX / tileSize * tileSize + tileSize / 2;
        posY = posY / tileSize * tileSize + frameHeight / 2;
    }
    void setState(int s){ state = s; }
    int getState() { return state; }
    /**
     * Probes at the feet, half a frame below the given centre; isSolidAt and isHazardAt pass y
     * through unchanged, so callers add frameHeight themselves to look one row lower.
     */
    boolean isBlocked(int tx, int ty){
        return level.isBlockedAt(tx, ty + frameHeight / 2);
    }
    boolean isSolidAt(int tx, int ty){
        return level.isSolidAt(tx, ty);
    }    
    boolean hasGroundAt(int tx, int ty){
        return level.hasGroundAt(tx, ty + frameHeight / 2);
    }
    boolean isHazardAt(int tx, int ty) {
        return level.isHazardAt(tx, ty);
    }
    boolean hasSupportAt(int tx, int ty){
        return level.hasSupportAt(tx, ty + frameHeight / 2);
    }    
    /**
     * Advances one falling tick and returns true once hasSupportAt finds support under the feet;
     * the landing snaps to the tile, clears that level cell and leaves fallSpeed at 12.
     */
    boolean updateFalling() {
        // Accelerates by one per tick up to tileSize/2: starting from 2 after a jump, the drops
        // are 3, 4, ... 12, then 12 on each tick.
        if (fallSpeed < tileSize / 2) {
            fallSpeed++;
            posY += fallSpeed;
        } else posY += fallSpeed;
        level.updatePosition(posX, posY); //falling
        if (hasSupportAt(posX, posY)) {
            sliding = false;
            snapToTile();
            level.setCell(posX,posY, 0);
            fallSpeed = 12;
            return true;  //fall to ground
        }
        return false;
    }
    /**
     * Rises while moved is at most two tiles, slowing by one each tick, then returns true; update
     * switches to STATE_FALL, which starts slowly from a speed of 2.
     */
    boolean updateJumpArc(){
        if (moved <= tileSize * 2) {
            moved += fallSpeed;
            posY += -fallSpeed;
            fallSpeed--;
            // Steering adds 8 pixels per tick for three ticks, shifting the arc one tile toward
            // facing; snapToTile at the end of the arc rounds the result.
            if (sliding && climbed < tileSize) {
                posX += dx[facing];
                climbed += stepSize;
            }
            level.updatePosition(posX, posY); //jumping
            return false;
        }
        fallSpeed = 2;
        moved = 0;
        snapToTile();
        return true;
    }
    /**
     * Takes one 8-pixel step per call, three calls per tile, and decides what follows on the
     * fourth call; returns true only when the walk should end in a stand, and false while stepping
     * or after it has set another state.
     */
    boolean updateWalk(){
        if(moved < tileSize){
            moved += stepSize;
            posX += dx[facing];
            posY += dy[facing];
            level.updatePosition(posX, posY);//walking
            // animIndex wraps to 0 when it reaches length-1, before the lookup, and its value
            // carries over from tile to tile.
            if(moved % stepSize * 2 == 0){
                if(animIndex >= animFrames.length - 1) animIndex = 0;
                frame = animFrames[animIndex];
                animIndex++;
            }
            return false;
        } 
        // Tile finished: the checks below run in order and the first match wins, so being blocked
        // beats any hazard.
        moved = 0;
        level.setCell(posX, posY, 0);
        if(isBlocked(posX, posY)){
           state = STATE_FALL;
            return false;
        }
        //check hazard
        if(isHazardAt(posX + probeX[facing], posY)){
           // A hazard at the same height ahead starts an upward slide.
           state = STATE_SLIDE;
            slideSide = 2;
            snapToTile();
            return false;
        }
        //check hazard ahead and below
        if(isHazardAt(posX + probeX[facing], posY + frameHeight)){
            // A hazard one row lower ahead keeps the walk going; moved was reset above, so the
            // next tick starts another tile step.
            state = STATE_WALK;
            snapToTile();
            return false;
        }
        // A hazard directly below starts a downward slide along dy[3].
        if(isHazardAt(posX, posY + frameHeight)){
           state = STATE_SLIDE;
            slideSide = 3;
            snapToTile();
            return false;
        }
        // While bumped, and the next tile has ground and is not solid, the first step of that tile
        // is taken now so a held direction walks without a pause; moved is then 8, and two more
        // steps finish the tile.
        if(bumped && hasGroundAt(posX + probeX[facing], posY) 
        && !isSolidAt(posX + probeX[facing], posY) 
        && !isBlocked(posX, posY) ){
            moved += stepSize;
            posX += dx[facing];
            posY += dy[facing];
            level.updatePosition(posX, posY);//walking
            return false;
        }
        snapToTile();
        return true;        
    }
    
    /**
     * Slides one tile diagonally in three 8-pixel ticks, forward by facing and up or down by
     * slideSide; returns true when update should choose what follows, and false while moving,
     * after switching to fall, or when bumped with open ground ahead, which repeats the same slide
     * for another tile.
     */
    boolean updateSlide(){
        if(moved < tileSize) {
            moved += stepSize;
            posX += dx[facing];
            posY += dy[slideSide];
            
            level.updatePosition(posX, posY); //slide
            
            if (moved % stepSize == 0) {
                if (animIndex >= animFrames.length - 1) {
                    animIndex = 0;
                }
                frame = animFrames[animIndex];
                animIndex++;
            }
            return false;
        }
        moved = 0;
        level.setCell(posX, posY, 0);
        // A blocked tile sets STATE_FALL and ends the slide here so the fall state is kept.
        if (isBlocked(posX, posY)) {
           state = STATE_FALL;
            return false;
        }
        if (bumped && hasGroundAt(posX + probeX[facing], posY)
        && !isSolidAt(posX + probeX[facing], posY)
        && !isBlocked(posX, posY)) {
            return false;
        }
        return true;
    }
    
    /**
     * Runs before the state switch on every update and probes at the sprite top; the POSE_SHOUT
     * comparison keeps an active shout from restarting its timer.
     */
    void checkTrigger(){
        if(state != POSE_SHOUT && level.isTriggerAt(posX, posY - frameHeight / 2 )){
            onTrigger();
        }
    }
    /**
     * Enters the shout unless blocked; the 24-tick timer (speed*6) both times the shout in update
     * and moves its text in paint.
     */
    void onTrigger(){
        if(isBlocked(posX, posY)){
           state = STATE_FALL;
        }else{
            state = POSE_SHOUT;
            timer = speed *6;
        }
    }

    /**
     * Advances one tick: the wall-hit auto walk and the trigger check run first, then the handler
     * for the current state, so a state set by a trigger is handled in the same tick.
     */
    void update(){
        if (wallHit) {
            wallCounter++;
            // wallCounter keeps rising while wallHit holds, so after the sixth tick every stand
            // with ground ahead becomes a walk until stopMoving clears the flag.
            if (wallCounter > 5) {
                if (state == STATE_STAND && !isBlocked(posX, posY) && hasGroundAt(posX + probeX[facing], posY)) {
                    state = STATE_WALK;
                }
            }
        }
        checkTrigger();
        switch(state){
            case STATE_STAND:
                if(isBlocked(posX, posY)){
                   state = STATE_FALL;
                    break;
                }
                // The stand animation ping-pongs frame through 0, 1, 2, 1, 0, ..., advancing each
                // time timer runs out.
                if(timer> 0){
                    timer--;
                    break;
                }
                timer = speed * 2;
                if(!turning){
                    if(frame >= maxFrames[state] - 1){
                        turning = true;
                        frame = maxFrames[state] - 2;
                    } else frame++;
                } else {
                    if(frame > 0) frame--;
                    else{
                        turning = false;
                        frame = 1;
                    }
                }
                break;
            case STATE_WALK:
                if(updateWalk()){
                    state = STATE_STAND;
                    if(isBlocked(posX, posY)){
                        state = STATE_FALL;
                    }
                }
                break;
            case STATE_SLIDE:
                if(updateSlide()){
                    // After an upward slide, another hazard ahead repeats it, a hazard one row
                    // lower ahead turns it downward, and otherwise the character walks on.
                    if(slideSide == 2){
                        if(isHazardAt(posX + probeX[facing], posY)){
                            state = STATE_SLIDE;
                            frame = 0;
                            slideSide = 2;
                            snapToTile();
                            break;
                        }
                        if(isHazardAt(posX + probeX[facing], posY + frameHeight)){
                    //check down tile
                            state = STATE_SLIDE;
                            frame = 0;
                            slideSide = 3;
                            snapToTile();                            
                            break;
                        }
                        snapToTile();
                        state = STATE_WALK;                    
                    }else{
                        // After a downward slide, ground under the feet ends it; without ground
                        // the state stays STATE_SLIDE with moved at 0, so the next tick slides
                        // down another tile.
                        if(hasGroundAt(posX, posY)){
                            state = STATE_WALK;
                            animIndex = 0;
                        }
                    }
                }
                break;
            case STATE_JUMP:
                if(updateJumpArc()){
                    state = STATE_FALL;
                }
                break;
            case STATE_FALL:
                if(updateFalling()){
                    state = STATE_STAND;
                    snapToTile();
                    
                }
                break;
            // Counts timer down, then returns to nextState; a block ends it early with a fall
            // instead.
            case POSE_STUN:
                if(isBlocked(posX, posY)){
                   state = STATE_FALL;
                    break;
                }
                if(timer > 0){
                    timer--;
                    break;
                }
                timer = speed;
                state = nextState;
                break;
            // Same countdown as POSE_STUN; a shout sets timer to speed*4, so 16 countdown ticks
            // pass before nextState resumes.
            case POSE_FLASH:
                if(isBlocked(posX, posY)){
                   state = STATE_FALL;
                    break;
                }
                if(timer > 0){
                    timer--;
                    break;
                }
                timer = speed;
                state = nextState;
                break;
            case POSE_SHOUT:
                // The shout lifts posY one pixel per tick, 24 pixels over the full timer, and
                // nothing snaps it back afterwards.
                if(timer > 0){
                    timer--;posY--;
                    break;
                }
                timer = speed;
                state = STATE_STAND;
                // Ending the shout clears the trigger and resumes the level; setLane(0) resets the
                // lane for later shouts.
                level.clearTrigger();
                setLane(0);
                level.resumeAfterTrigger();
                break;
                
        }
    }
    
    
    /** draws creature */
    void paint(Graphics g){
        // Each state draws one frameTable row, chosen from its pose field plus an offset for
        // facing 1 and centred at the screen position; h of -1 makes drawFrame use the full frame
        // height.
        switch(state){
            case STATE_STAND:
                if (facing == 0) {
                    drawFrame( g, image,  posX + level.getOffsetX(), posY + level.getOffsetY(),
                    -1, frameTable[baseFrame]);
                } else {
                    drawFrame( g, image,  posX + level.getOffsetX(), posY + level.getOffsetY(),
                    -1, frameTable[baseFrame + 1 ]);
                }
                break;
            case STATE_WALK:
                // Walk and slide use rows poseBase+frame, 2 to 4 for facing 0 and 5 to 7 for
                // facing 1, with frame taken from the walk cycle.
                if (facing == 0) {
                    drawFrame( g, image,  posX + level.getOffsetX(), posY + level.getOffsetY(),
                    -1, frameTable[poseBase + frame]);
                } else {
                    drawFrame( g, image,  posX + level.getOffsetX(), posY + level.getOffsetY(),
                    -1, frameTable[poseBase + frame + 3]);
                }
                break;
            case STATE_SLIDE:
                if (facing == 0) {
                    drawFrame( g, image,  posX + level.getOffsetX(), posY + level.getOffsetY(),
                    -1, frameTable[poseBase + frame]);
                } else {
                    drawFrame( g, image,  posX + level.getOffsetX(), posY + level.getOffsetY(),
                    -1, frameTable[poseBase + frame + 3]);
                }
                break;
            case STATE_JUMP:
                if (facing == 0) {
                    drawFrame( g, image,  posX + level.getOffsetX(), posY + level.getOffsetY(),
                    -1, frameTable[poseB]);
                } else {
                    drawFrame( g, image,  posX + level.getOffsetX(), posY + level.getOffsetY(),
                    -1, frameTable[poseB +1]);
                }
                break;
            case STATE_FALL:
                if (facing == 0) {
                    drawFrame( g, image,  posX + level.getOffsetX(), posY + level.getOffsetY(),
                    -1, frameTable[poseBase]);
                } else {
                    drawFrame( g, image,  posX + level.getOffsetX(), posY + level.getOffsetY(),
                    -1, frameTable[poseBase + 3]);
                }
                break;
            case POSE_STUN:
                if (facing == 0) {
                    drawFrame( g, image,  posX + level.getOffsetX(), posY + level.getOffsetY(),
                    -1, frameTable[poseD]);
                } else {
                    drawFrame( g, image,  posX + level.getOffsetX(), posY + level.getOffsetY(),
                    -1, frameTable[poseD + 1]);
                }
                break;
                
            // The flash row shows for five paint calls, while flashCount counts from 4 down past
            // 0, and then the base stand row is drawn; the count is spent per paint, not per
            // update tick.
            case POSE_FLASH:
                if (flashing) {
                    if (facing == 0) {
                        drawFrame( g, image,  posX + level.getOffsetX(), posY + level.getOffsetY(),
                        -1, frameTable[poseC]);
                    } else {
                        drawFrame( g, image,  posX + level.getOffsetX(), posY + level.getOffsetY(),
                        -1, frameTable[poseC+1]);
                    }

                    flashCount--;
                    if (flashCount < 0)flashing = false;
                } else {
                    if (facing == 0) {
                        drawFrame( g, image,  posX + level.getOffsetX(), posY + level.getOffsetY(),
                        -1, frameTable[baseFrame]);
                    } else {
                        drawFrame( g, image,  posX + level.getOffsetX(), posY + level.getOffsetY(),
                        -1, frameTable[baseFrame + 1]);
                    }
                }
                break;
            /** draw shout */
            case POSE_SHOUT:
                // The special frame appears only when timer is a multiple of speed*2 (24, 16, 8,
                // 0) and only for facing 0.
                if(timer% (speed * 2) == 0){
                    //DRAW SPECIAL FRAME
                    if (facing == 0) {
                        drawFrame( g, image, posX + level.getOffsetX(), posY + level.getOffsetY(),
                        -1, frameTable[stunFrame]);
                    }
                }
                // The text rises by speed*6-timer on top of the posY lift: it starts at the centre
                // and ends 24 pixels above the lifted position.
                g.drawString("\u54c7...", posX + level.getOffsetX(), posY +
                    level.getOffsetY() - (speed * 6 - timer), Graphics.TOP | Graphics.LEFT);                 
                break;
            default:
                break;
        }
    }

    /**
     * 在画布上剪裁区域并绘制帧图像到指定坐标
     * 关键：通过Graphics对象的剪裁区域，只显示原图中需要的部分（即根据帧的x,y,w,h参数）
     *
     * @param g          用于绘制的图形上下文（画笔），所有绘制操作会受其剪裁区域限制
     * @param image      用于绘制的图像（原图），从中剪裁帧区域
     * @param x          绘制目标位置的X坐标
     * @param y          绘制目标位置的Y坐标
     * @param h          剪裁区域的高度，若小于0或超过帧高度则使用帧高度
     * @param frame 帧图像数据，格式为：{原图中帧的x坐标, 原图中帧的y坐标, 帧宽度, 帧高度[, 锚点X偏移, 锚点Y偏移]}
     *              - 索引0：帧在原图中的x起始坐标（相对原图左上角）
     *              - 索引1：帧在原图中的y起始坐标（相对原图左上角）
     *              - 索引2：帧宽度（用于剪裁的宽度）
     *              - 索引3：帧高度
     *              - 索引4：锚点X偏移（可选，缺省为帧宽度的一半）
     *              - 索引5：锚点Y偏移（可选，缺省为帧高度的一半）
     * @return 帧宽度
     */
    public static int drawFrame(Graphics g, Image image, int x, int y, int h, int[] frame) {
        int sx = 0, sy = 0;
        // 确定剪裁高度：若h无效（<0或超过帧高度），使用帧自身高度
        if (h < 0 || h > frame[3]) {
            h = frame[3];
        }

        // 无锚点数据时以帧中心为锚点
        if (frame.length > 4) {
            sx = frame[4];
            sy = frame[5];
        } else {
            sx = frame[2] >> 1;
            sy = frame[3] >> 1;
        }

        // Example: row {85, 26, 13, 27} at (100, 50) gives anchor (6, 13), top-left (94, 37) and a
        // 13x27 clip; the sheet is drawn at (9, 11), which puts sheet pixel (85, 26) at (94, 37).
        int aY = y - sy; // 绘制时的Y偏移
        int aX = x - sx; // 绘制时的X偏移

        // 核心：剪裁区域（只显示原图中需要的帧部分，即以(aX,aY)为左上角，宽w、高h的区域）
        g.setClip(aX, aY, frame[2], h);

        // 绘制原图，位置调整：弥补从原图中截取帧与绘制偏移的差异
        g.drawImage(image, aX - frame[0], aY - frame[1], Graphics.TOP | Graphics.LEFT);

        // 恢复剪裁区域：将剪裁区域重置为整个画布（避免影响后续绘制）
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        return frame[2]; // 返回帧宽度（用于后续坐标计算）
    }
    
    
    /** performs the appropriate action based on the specified key */
    void handleAction(int key) {

        switch(key) {
            
            // Keys 0 and 1 are directions that reuse the STATE_STAND/STATE_WALK constants as
            // values.
            case STATE_STAND:
            case STATE_WALK:
                
                // From a stand, stun or flash, a press probes the tile that facing points to: a
                // hazard ahead starts an upward slide, a hazard one row lower or open non-solid
                // ground starts a walk, and otherwise nothing changes.
                switch(state) {
                    case STATE_STAND:
                    case POSE_STUN:
                    case POSE_FLASH:
                        // hazard ahead: slide
                        if((isHazardAt(posX + probeX[facing], posY))){
                            state=STATE_SLIDE;
                            frame = 0;
                            slideSide = 2;
                            animIndex = 0;
                            break;
                        }
                        // hazard ahead and below: walk on
                        if((isHazardAt(posX + probeX[facing], posY + frameHeight))){
                            bumped = true;
                            state=STATE_WALK;
                            animIndex = 0;
                            break;
                        }
                    
                    // check for tiles before start moving
                        if(hasGroundAt(posX + probeX[facing], posY)){
                            if(!isSolidAt(posX + probeX[facing], posY)){                        
                                bumped = true;
                                state=STATE_WALK;
                            }
                        }
                        break;                    
                    // steer while jumping
                    case STATE_JUMP:
                        // In the air only the first press counts, turning on steering for the rest
                        // of the jump.
                        if(!sliding) {
                            sliding = true;
                            climbed = 0;
                        }
                        break;
                    default: break;
                }
                break;
                
                
            // try to jump
            case STATE_SLIDE: switch(state){

                    // Key 2 jumps only from a stand and does not call startJump, so the arc uses
                    // whatever fallSpeed and moved already hold.
                    case STATE_STAND:
                        state = STATE_JUMP;
                        frame = 0;
                        break;
                    default: break;
                }
                break;
            default:break;
        }

    }
    /** called when a pad key is pressed */
    void moveInDirection(int direction){
        
        // All input is ignored during a shout. Directions 0 and 1 either turn the character or, if
        // it already faces that way, act through handleAction; 2 jumps and 3 shouts.
        if(state == POSE_SHOUT)return;
        
        switch (direction) {
            //left, right
            case 0:
            case 1:
                
                // A turn during a slide is ignored; otherwise it only changes facing and arms
                // bumped and the wall-hit counter, so moving takes a second press or six update
                // ticks without stopMoving.
                if(facing != direction) {
                    if(state != STATE_SLIDE){
                        facing = direction;
                        bumped = true;
                        wallHit=true;
                        wallCounter = 0;
                    }
                } else handleAction(facing);
                break;
            // jump
            case 2:
                // A jump can start from any grounded state, including a walk or slide in mid-step,
                // because startJump resets moved.
                if(state== STATE_JUMP || state == STATE_FALL)return;
                startJump();
                state = STATE_JUMP;
                frame = 0;
                break;
            // shout
            case 3:
                // Shouting during a flash spawns another shout and restarts the flash but keeps
                // nextState, so the earlier state is still restored.
                if (state == POSE_FLASH) {
                    level.spawnShout(posX + frameWidth / 2,
                        posY - frameHeight / 2, facing, lane);
                    timer = speed * 4;
                    flashing = true;
                    flashCount = 4;
                    break;
                }
                
                level.spawnShout(posX + frameWidth / 2,
                    posY - frameHeight / 2, facing, lane);                
                // In the air the shout is spawned but the state is unchanged, so no flash follows.
                if(state == STATE_JUMP || state == STATE_FALL)return;
                nextState = state;
                state = POSE_FLASH;
                timer = speed * 4;
                flashing = true;
                flashCount = 4;
                break;
        }
    }
    
    //stop moving briefly
    void stopMoving(){ 
        // Clearing both flags stops walks from running on into the next tile and ends the wall-hit
        // auto walk.
        bumped = false;
        wallHit = false;
    }
}
