/**
 * One item of a view, as TextScreen.loadView reads it from the view script.
 */
class ImageSlot {
    int resId;
    short screenX;
    short screenY;
    short cols;
    short rows;
    short cellW;
    short cellH;
    short flags;
    /**
     * No field is set here, so each starts at zero until the view is read.
     */
    byte align;
    short actions;
    byte frameCount;
    byte frame;
    byte varIndex;
    byte varValue;
    short extFlags;
    byte layout;
    byte savedSlot;
    byte kind;
    short anchorX;
    short param;
    int period;
    int timeLeft;
    byte subFlags;
    byte state;
    byte fontStyle;
    int color;
    int highlightColor;
}
