/*
 * Full-screen prompt that asks the user to confirm sending a text message, sends smsBody to
 * phoneNumber over the Wireless Messaging API on a background thread, and shows the result.
 * setState picks the message and soft-key commands for each state. commandAction moves between
 * states on those keys: confirm in STATE_START or STATE_RETRY switches to STATE_CANCEL and starts
 * smsThread, which ends in STATE_OK or STATE_RETRY. run serves both that thread and a timer thread
 * from startTimer that animates waiting dots until stopTimer. The static helpers split text into
 * lines that fit a width and draw them outlined.
 */
package game.rpg;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsCanvas extends Canvas implements CommandListener, Runnable {

    public static final byte STATE_IDLE = 0;
    public static final byte STATE_SENDING = 1;
    public static final byte STATE_FAIL = 2;
    public static final byte STATE_DONE = 3;
    
    /**
     * setState and commandAction switch on this second set; its values coincide with the first
     * set, STATE_OK with STATE_FAIL and STATE_CANCEL with STATE_DONE.
     */
    public static final byte STATE_OK = 2;

    public static final byte STATE_START = 0;

    public static final byte STATE_CANCEL = 3;

    public static final byte STATE_RETRY = 1;

    /**
     * 0 until the screen is left through owner.resumeGame(): 1 when confirmed in STATE_OK, 2 when
     * exited from STATE_START.
     */
    public byte actionMode;

    nurturanceMID owner;

    private boolean running;

    byte state;

    private String message;

    /**
     * Y of the first text line, reset to 1 on each state change and moved 10 pixels per scroll
     * key.
     */
    private int scrollOffset;

    private String smsBody;

    /**
     * Runs 0 to 59 on the timer thread; paint shows animTick / 10 dots.
     */
    private int animTick;

    private String statusText;

    private String phoneNumber;

    boolean busy;

    Font font;

    int lineHeight;

    Thread smsThread;

    Thread timerThread;

    Command confirmCommand;

    Command cancelCommand;

    public SmsCanvas(nurturanceMID midlet, String smsContent, String targetPhone) {
        this.state = SmsCanvas.STATE_START;
        this.actionMode = 0;
        this.busy = false;
        this.message = "";
        this.smsBody = "YX";
        this.statusText = "";
        this.phoneNumber = "555000";
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.lineHeight = this.font.getHeight();
        this.scrollOffset = 1;
        this.running = true;
        this.owner = midlet;
        this.smsBody = smsContent;
        this.phoneNumber = targetPhone;
        this.setCommandListener(this);
        this.setState(SmsCanvas.STATE_START);
    }

    public void setState(byte newState) {
        this.state = newState;
        this.scrollOffset = 1;
        switch(this.state) {
        case STATE_START:
            // A menuId other than 0 or 1 leaves the previous message in place.
            if(this.owner.menuId == 0) {
                this.message = "发送短信可获得游戏中50文金钱(资费2元，不会产生包月)，按确认后发送换取";
            } else if(this.owner.menuId == 1) {
                this.message = "";
            }
            this.setCommands("确认", "退出");
            break;

        case STATE_RETRY:
            this.message = "短信没有发送成功，扣除失败";
            this.setCommands("重试", "返回");
            break;

        case STATE_OK:
            if(this.owner.menuId == 0) {
                this.message = "换取成功，您已增加50文金钱，按确定后您可以继续玩游戏";
            } else if(this.owner.menuId == 1) {
                this.message = "";
            }
            // The empty second label adds no cancel command, so confirm is the only key offered.
            this.setCommands("确定", "");
            break;

        case STATE_CANCEL:
            this.animTick = 0;
            this.message = "正在发送短信，进行扣费，如果当中提示是否允许发送请选择是， 请等候";
            // With no commands shown, no key can start a second send while this one runs; the send
            // thread's result sets the next state.
            this.setCommands("", "");

            break;
        }
        // While the canvas is shown, serviceRepaints waits for the paint to finish, so the new
        // text is drawn before setState returns, also when called from smsThread.
        this.repaint();
        this.serviceRepaints();
    }

    public void commandAction(Command c, Displayable d) {
        if(c == this.confirmCommand) {
            switch(this.state) {
            case STATE_START:
            case STATE_RETRY:
                // Switching state first removes the confirm command, so it cannot be pressed again
                // before the thread exists.
                this.setState(SmsCanvas.STATE_CANCEL);
                this.smsThread = new Thread(this);
                this.smsThread.start();
                break;

            case STATE_OK:
                this.actionMode = 1;
                this.owner.resumeGame();
                break;
            }
        } else if(c == this.cancelCommand) {
            switch(this.state) {
            case STATE_START:
                this.actionMode = 2;
                this.owner.resumeGame();
                break;

            case STATE_RETRY:
                this.setState(SmsCanvas.STATE_START);
                break;
            }
        }
    }

    public static void drawOutlinedString(Graphics g, int fillColor, int outlineColor, String text, int x, int y, int anchor) {
        // Copies shifted one pixel to each side form the outline, then the fill copy is drawn on
        // top; the Graphics colour is left at fillColor.
        g.setColor(outlineColor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.setColor(fillColor);
        g.drawString(text, x, y, anchor);
    }

    public static void drawWrappedString(Graphics g, String message, int x, int y, int wrapWidth,
            int fillColor, int outlineColor) {
        // Breaks at spaces and the characters , ? !; each line is centred on x with TOP | HCENTER
        // and drawn one font height below the previous.
        Vector lines = wrapText(message, g.getFont(), wrapWidth, " ,?!");
        for(int i = 0; i < lines.size(); i++) {
            drawOutlinedString(g, fillColor, outlineColor, (String) lines.elementAt(i), x,
                    y + g.getFont().getHeight() * i, Graphics.TOP | Graphics.HCENTER);
        }
        lines = null;
    }

    public static void drawWrappedStringColored(Graphics g, String message, int x, int y, int wrapWidth,
            int anchor, int colorInt) {
        // Same wrapping as drawWrappedString, but every line is drawn once in colorInt with the
        // caller's anchor and no outline.
        g.setColor(colorInt);
        Vector lines = wrapText(message, g.getFont(), wrapWidth, " ,?!");
        for(int i = 0; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), x, y + g.getFont().getHeight() * i, anchor);
        }
        lines = null;
    }

    /**
     * Each pass cuts one line off the front of the remaining text, at a newline or else at the
     * longest prefix that fits maxWidth, moved back to just after its last wrap character if it
     * has one. With 6-pixel characters, maxWidth 40 and "ab cd efgh", the search stops at 6
     * characters (36 px; 7 would take 42), index 5 is a space, so the lines are "ab cd " and
     * "efgh". Any exception is printed and the lines found so far are returned.
     */
    public static Vector wrapText(String text, Font font, int maxWidth, String wrapChars) {
        Vector lines = new Vector();
        int iStep = 1;
        String currentLine = text;
        int cut = 0;
        try {
            while(!currentLine.equals("")) {
                int i = currentLine.indexOf("\n");
                int limit = maxWidth;
                // A newline counts only if the text before it, less its last character, is
                // narrower than maxWidth; a newline at index 0 yields an empty line.
                if(i > 0 && font.stringWidth(currentLine.substring(0, i - 1)) >= limit) {
                    i = -1;
                }
                if(i == -1) {
                    // 从上一行长度开始逐个增减，寻找合适的换行截断点
                    if(iStep <= currentLine.length()) {
                        i = iStep;
                        // The search starts at the previous line's length: if that prefix is
                        // already too wide it walks back one character at a time, otherwise
                        // forward, until one more character would overflow or the text ends.
                        int i2 = font.stringWidth(currentLine.substring(0, i)) > limit ? -1 : 1;
                        if(i < currentLine.length()) {
                            while(!(font.stringWidth(currentLine.substring(0, i)) <= limit && font
                                    .stringWidth(currentLine.substring(0, i + 1)) > limit)) {
                                i += i2;
                                if(i == currentLine.length()) {
                                    break;
                                }
                            }
                        }
                    } else {
                        i = currentLine.length();
                    }
                    if(!wrapChars.equals("")) {
                        cut = i;
                        if(i < currentLine.length()) {
                            boolean done;
                            do {
                                done = false;
                                // Backs up until the character just before the cut is a wrap
                                // character, so that character ends this line.
                                if(wrapChars.indexOf(currentLine.substring(i - 1, i)) != -1) {
                                    done = true;
                                    continue;
                                }
                                i--;
                                if(i == 0) {
                                    // No wrap character in the prefix, as in text without spaces,
                                    // so the width-based cut is kept even mid-word.
                                    i = cut;
                                    done = true;
                                    continue;
                                }
                            } while(!done);
                        }
                    }
                }
                iStep = i;
                lines.addElement(currentLine.substring(0, i));
                if(i == currentLine.length()) {
                    break;
                }
                currentLine = currentLine.substring(i);

                // 新行以换行符开头时去掉该换行符
                if(currentLine.substring(0, 1).equals("\n")) {
                    // Drops the newline the line was broken at so it does not start the next line.
                    currentLine = currentLine.substring(1);
                }
            }
        } catch(Exception e) {
            System.out.println(new StringBuffer().append("getSubsection:").append(e).toString());
        }
        return lines;
    }

    public void keyPressed(int keyCode) {
        if(keyCode == Canvas.KEY_NUM2 || getGameAction(keyCode) == Canvas.UP) {
            // UP raises the offset, moving the text down; no repaint is requested here, so the
            // change shows on the next paint, such as the timer's.
            scrollOffset += 10;
        } else if(keyCode == Canvas.KEY_NUM8 || getGameAction(keyCode) == Canvas.DOWN) {
            scrollOffset -= 10;
        }
    }

    protected void paint(Graphics g) {
        // 白色背景
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(this.font);
        String stateDots = "";
        if(this.state == STATE_CANCEL) {
            // One dot per 10 ticks: animTick 37 gives three dots, at most five.
            for(int i = 0; i < this.animTick / 10; i++) {
                stateDots = new StringBuffer().append(stateDots).append('.').toString();
            }
        }

        // x is the centre, and the wrap width leaves 2 pixels on each side.
        drawWrappedString(g, new StringBuffer().append(this.message).append(stateDots).toString(),
                getWidth() / 2, this.scrollOffset, getWidth() - 4, 20, 13421823);
    }

    public void clearCommands() {
        if(this.confirmCommand != null) {
            removeCommand(this.confirmCommand);
        }
        this.confirmCommand = null;
        if(this.cancelCommand != null) {
            removeCommand(this.cancelCommand);
        }
        this.cancelCommand = null;
    }

    public void run() {
        String resultMessage = null;
        Thread me = Thread.currentThread();
        if(me == this.timerThread) {
            while(this.running) {
                // With 80 ms sleeps a dot is added every 800 ms and the count returns to zero
                // every 4.8 s.
                this.animTick = (this.animTick + 1) % 60;
                try {
                    Thread.sleep(80L);  // 延时
                } catch(InterruptedException e) {
                    // ignore
                }
                repaint();
                serviceRepaints();
            }
        } else if(me == this.smsThread) {
            resultMessage = "";
            MessageConnection msgConn = null;
            try {
                // On failure resultMessage holds the error and msgConn stays null.
                msgConn = (MessageConnection) Connector.open(new StringBuffer("sms://").append(this.phoneNumber).toString());
            } catch(IOException e1) {
                resultMessage = new StringBuffer("发送短信出错1").append(e1.getMessage()).toString();
            } catch(SecurityException se) {
                resultMessage = "发送短信出错2";
            } catch(NullPointerException ne) {
                resultMessage = "发送短信出错3";
            }

            try {
                // If opening failed, msgConn is null here; the NullPointerException handler below
                // then replaces the opening error with its own text.
                TextMessage msg = (TextMessage) msgConn.newMessage("text");
                msg.setPayloadText(this.smsBody);
                msg.setAddress(new StringBuffer("sms://").append(this.phoneNumber).toString());  // 设置短信发送地址
                msgConn.send(msg);/* 发送短信 */
                msgConn.close();/* 关闭连接 */
            } catch(IOException ioe) {
                try {
                    resultMessage = "发送短信出错4";
                    msgConn.close();
                } catch(IOException ie) {
                    // ignore
                }
            } catch(SecurityException se) {
                try {
                    resultMessage = "发送短信出错5";
                    msgConn.close();
                } catch(IOException ie) {
                    // ignore
                }
            } catch(NullPointerException ne) {
                try {
                    resultMessage = "发送短信出错6";
                    if(msgConn != null) {
                        msgConn.close();
                    }
                } catch(IOException ie) {
                    // ignore
                }
            } finally {
                try {
                    if(msgConn != null) {
                        msgConn.close();
                    }
                } catch(IOException ie) {
                    // ignore
                }
            }

            if(resultMessage == "") {
                resultMessage = "success";
            }
            if(!resultMessage.equals("success") && !resultMessage.equals("ordered")) {
                this.setState(STATE_RETRY);
                // Appended after setState, which has just set the retry text, so the error detail
                // follows it; this later change shows on the next repaint.
                this.message = new StringBuffer().append(this.message).append(" ").append(
                        resultMessage).toString();
            } else {
                this.setState(STATE_OK);
            }
        }
    }

    public void setCommands(String cmdLeft, String cmdCenter)  // 设置两侧指定功能键
    {
        clearCommands();
        // An empty label adds no command, so the screen can offer two keys, one or none.
        if(cmdLeft != null && cmdLeft != "") {
            this.confirmCommand = new Command(cmdLeft, Command.OK, 1);

            addCommand(this.confirmCommand);
        }
        if(cmdCenter != null && cmdCenter != "") {
            this.cancelCommand = new Command(cmdCenter, Command.BACK, 2);
            addCommand(this.cancelCommand);
        }
    }

    public void startTimer() {
        // The dot animation advances only after this is called; nothing in this class calls it.
        this.running = true;
        this.timerThread = new Thread(this);
        this.timerThread.start();
    }

    public void stopTimer() {
        // Ends the timer loop after its current sleep and repaint.
        this.running = false;
    }
}
