/*
 * Shows the three best times from a ScoreRanker as text rows and registers itself as the ranker's
 * listener to show progress in a status line. refresh reads the ranker and fills or hides each
 * row. reset clears all scores through the ranker and then refreshes. Each callback rewrites only
 * the status text and repaints just that region.
 */
package com.cyrelor.games.swappuz;

import com.cyrelor.games.score.ScoreRanker;
import com.cyrelor.games.score.ScoreRankerListener;
import com.cyrelor.midlet.region.BorderRegion;
import com.cyrelor.midlet.region.StringRegion;
import com.cyrelor.midlet.util.ContainerCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStoreException;

public class BestTimeScreen extends ContainerCanvas
    implements ScoreRankerListener {
    StringRegion[] timeRegion = new StringRegion[3];
    StringRegion status = new StringRegion();
    ScoreRanker ranker;

    public BestTimeScreen(ScoreRanker ranker) {
        this.ranker = ranker;

        int wid = getWidth();
        getHeight();

        StringRegion title = new StringRegion();
        title.setValue("最佳记录");
        BorderRegion top = new BorderRegion(3);
        top.setBackground(0xaaaaaa);

        BorderRegion bottom = new BorderRegion(3);

        status.setFont(SwapPuzzleMIDlet.SMALL_FONT);
        status.setHorizontalAlignment(Graphics.HCENTER);

        // Fixed layout: a 28-pixel title bar at the top, a status bar at y 202, and 24-pixel
        // timeRegion rows starting at y 30, so the three rows end at y 102.
        addRegion(top, 0, 0, wid, 28);
        addRegion(title, 2, 2, wid - 4, 24);

        addRegion(bottom, 2, 202, wid - 4, 28);
        addRegion(status, 4, 204, wid - 8, 24);

        for (int i = 0; i < timeRegion.length; i++) {
            timeRegion[i] = new StringRegion();
            addRegion(timeRegion[i], 5, 30 + i * 24, wid - 10, 24);
        }
    }

    public void refresh() {
        int scoreCount = ranker.getScoreCount();

        for (int i = 0; i < timeRegion.length; i++) {
            if (i < scoreCount) {
                timeRegion[i].setVisible(true);

                // Entries must be TimeScore objects holding a time in milliseconds, with index 0
                // the best.
                long time = ((TimeScore) ranker.getScore(i)).getTime();
                long second = time / 1000;
                // Milliseconds shown as hundredths: 12345 ms prints 12.34, and 12045 ms prints
                // 12.04.
                long msec = time % 1000;
                timeRegion[i].setValue("[" + (i + 1) + "] " + second + "." +
                    (msec < 100 ? "0" : "") + (msec / 10) + "秒");
            } else {
                timeRegion[i].setVisible(false);
            }
        }

        // The status text is always rewritten here, replacing whatever a callback set.
        if (scoreCount == 0) {
            status.setValue("没有记录");
        } else {
            status.setValue("");
        }

        repaint();
    }

    public void reset() {
        try {
            // Passing this makes the ranker's update callbacks show progress in the status line.
            ranker.removeAllScores(this);
        } catch (RecordStoreException e) {
            status.setValue("出错.没有记录被保存.");
        }

        refresh();

        repaint();
    }

    public void scoreUpdating() {
        status.setValue("记录更新中...");
        status.repaintRegion();
    }

    public void scoreUpdated() {
        status.setValue("记录已更新");
        status.repaintRegion();
    }

    public void scoreLoading() {
        status.setValue("记录加载中...");
        status.repaintRegion();
    }

    public void scoreLoaded() {
        status.setValue("记录已加载...");
        status.repaintRegion();
    }
}
