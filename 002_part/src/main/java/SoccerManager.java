/*
 * Keeps one club's season state (money, fans, loan, results, scores) and moves it forward one week
 * at a time. advanceWeek sets attendance and ticket revenue from the fan count and the rating
 * ratio, then grows fans and changes morale. It then pays wages and loan instalments, resets
 * training points and plays a league round through League. After that it saves a new best score
 * and autosaves. Two record stores hold the data: the full game, written in the fixed order of
 * writeState and readState, and a separate best-score record. reset must run before any week so
 * that league, team and stadium exist.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class SoccerManager {

    public int	goalsFor;
    public int	goalsAgainst;
    public int	wins;
    public int ticketRevenue;
    public int	payroll;
    public int	prize;
    /**
     * The amount advanceWeek withdraws from funds is kept here. Fan gain is based on it.
     */
    public int	roundIncome;
    public int	weeklyCost;
    public int	attendance;
    public int difficulty;
    public int	funds;
    /**
     * Withdrawn from funds at the next advanceWeek, then set back to zero.
     */
    public int	income;
    public int	fans;
    /**
     * Set by reset to the team's rating at that moment. It is the baseline for the market-heat
     * ratio and the price charged per spectator.
     */
    public int teamRating;
    public int loan;
    public int	fanGain;
    public int bestScore;
    public int bestMargin;
    public int	week;
    public Building	stadium;
    /**
     * Adds 5000 to computeScore when set.
     */
    public boolean hasBonus;
    public Vector messages;
    public League league;
    public Team team;

    private static final String SAMPLE_TEAM = "尤威勒";
    private static final int BASE_TRAINING_POINTS = 15;

    public SoccerManager() {
        hasBonus = false;
        reset();
    }

    /**
     * Rebuilds the league after nulling it and calling System.gc so the old league can be
     * collected before the new one is allocated. The training points bonus is added after the rating is
     * taken, so it does not lift the initial rating.
     */
    public void reset() {
        league = null;
        System.gc();
        messages = new Vector();
        week = 1;
        income = 0;
        // Difficulty 2 has the smallest loan limit and no score bonus. toggleDifficulty moves it
        // toward 0.
        difficulty = 2;
        funds = 10000;
        fans = GameUtils.randomInt(800, 1200);
        stadium = new Building();
        team = new Team(SAMPLE_TEAM, 10, true);
        league = new League();
        league.setup(difficulty, team, false);
        loan = 0;
        wins = 0;
        goalsAgainst = 0;
        goalsFor = 0;
        ticketRevenue = 0;
        payroll = 0;
        prize = 0;
        roundIncome = 0;
        fanGain = 0;
        weeklyCost = 0;
        attendance = 0;
        teamRating = calcRating();
        team.trainingPoints += BASE_TRAINING_POINTS;
    }

    public int withdraw(int amount) {
        int taken = amount;

        // If funds is 500 and 800 is asked for, 500 is taken and funds ends at 0. If funds is
        // already negative, taken becomes that negative value and funds is set to 0.
        if ((funds - taken) < 0) {
            taken = funds;
        }

        funds -= taken;
        return taken;
    }

    public int calcRating() {
        return team.getOverall() / 8;
    }

    public void advanceWeek(boolean win) {
        week++;
        // Messages are cleared so they describe only this week.
        messages.removeAllElements();
        int capacity = stadium.capacity;
        // Between a twelfth and an eighth of the fans come. The minimum below only guarantees 12
        // before scaling.
        int baseAudience = GameUtils.randomInt(fans / 12, fans / 8);

        if (baseAudience < 12) {
            baseAudience = 12;
        }

        int marketHeat = 0;
        if (teamRating > 0) {
            // The current rating as a percentage of the baseline from reset, clamped to 10..200. A
            // baseline of 0 leaves it at 0, which the clamp raises to 10.
            marketHeat = (calcRating() * 100) / teamRating;
        }

        if (marketHeat > 200) {
            marketHeat = 200;
        }

        if (marketHeat < 10) {
            marketHeat = 10;
        }

        // With 1000 fans the base is 83 to 125. Taking 100 at a heat of 150 (baseline 10, current
        // 15) gives 150 spectators, who pay 1500 at a price of 10.
        baseAudience = (baseAudience * marketHeat) / 100;

        // The sell-out messages are added before attendance is capped, so they show whenever
        // demand exceeded capacity.
        if (  baseAudience > capacity ) {
            messages.addElement("*体育馆出卖");
            messages.addElement("球迷离开");
        }

        baseAudience = Math.min(baseAudience, capacity);

        attendance = baseAudience;

        int revenue = baseAudience * teamRating;
        ticketRevenue = revenue;
        funds += revenue;

        roundIncome = withdraw(income);
        int results = roundIncome;

        if (win) {
            roundIncome += 100;
            // The temporary 100 only lifts the fan calculation. If 500 was withdrawn, a win gives
            // results 600 + 200 = 800 and a gain of 66..100, while a loss gives 41..62. The 100 is
            // removed again below.
            results = roundIncome + roundIncome / 3;
            wins++;
        }

        fanGain = GameUtils.randomInt(results / 12, results / 8);
        income = 0;

        if (win) {
            roundIncome -= 100;
        }

        // A small or negative roll is replaced by a gain of 5 to 20.
        if (fanGain < 20) {
            fanGain = GameUtils.randomInt(5, 20);
        }

        fans += fanGain;

        if (win) {
            team.changeMorale(5);
        } else {
            team.changeMorale(-5);
        }

        boolean payrollMiss = false;
        // Each player's wage is withdrawn in list order, so once funds run dry, later players get
        // less. paidWage holds the wage actually paid, and any shortfall sets the unpaid-wage
        // message.
        payroll = 0;

        int n = 0;
        while (n < team.players.size()) {
            Hero temp = (Hero)team.players.elementAt(n);
            temp.paidWage = withdraw(temp.wage);

            if (temp.paidWage != temp.wage) {
                payrollMiss = true;
            }

            payroll += temp.paidWage;
            temp.trainings = 0;
            n++;
        }

        if (payrollMiss) {
            messages.addElement("*球队财政管理");
            messages.addElement("出现问题");
            messages.addElement("未付清工资,");
            messages.addElement("球员士气低落");
        }

        team.applyWear();
        // weeklyPayment is recomputed from loan after loan has just changed. The
        // value stored in weeklyCost is therefore based on the reduced loan, not the amount
        // deducted on the line before.
        loan += weeklyInterest();
        // With a loan of 3000, the loan first rises to 3200. Then 3200/15*2 = 426 leaves funds and
        // is taken off the loan, giving 2774, and weeklyCost records 368. Funds may go negative
        // here, unlike in withdraw.
        funds -= weeklyPayment();
        loan -= weeklyPayment();
        weeklyCost = weeklyPayment();

        if (funds < 0) {
            messages.addElement("下赛季需提升资金");
        }

        // Training points are reset each week to the base plus a difficulty bonus, so the extra added in
        // reset applies only until the first advanceWeek.
        team.trainingPoints = BASE_TRAINING_POINTS;
        // Difficulty 1 gives 18 points and difficulty 0 gives 21.
        if (difficulty == 1) {
            team.trainingPoints += 3;
        }
        if (difficulty == 0) {
            team.trainingPoints += 6;
        }

        // The round must be played before the totals are updated, because it sets the team's last
        // goals.
        league.playRound();
        goalsAgainst += team.lastGoalsAgainst;
        goalsFor += team.lastGoalsFor;

        // The score includes this week's goals. The score record is rewritten only when the best
        // score rises, while the game is saved every week.
        if (computeScore() > bestScore) {
            bestScore = computeScore();
            saveScore();
        }

        saveGame();
    }

    /**
     * With loan 3000, the interest is 200 and the payment is 400.
     */
    public int weeklyInterest() {
        // Integer division means a loan under 15 has no interest and no payment.
        return loan / 15;
    }

    public int weeklyPayment() {
        return weeklyInterest() * 2;
    }

    public void toggleDifficulty() {
        // Any value other than 2 becomes 0, so the setting only ever gets easier. The league is
        // rebuilt for the same team.
        if (difficulty == 2) {
            difficulty = 1;
        } else {
            difficulty = 0;
        }
        league.setup(difficulty, team, false);
    }

    private static final String SAVE_STORE = "PLSoccerSave";
    private static final String SCORE_STORE = "PLSoccerScore";

    public final boolean saveGame() {
        RecordStore store = null;
        ByteArrayOutputStream byteOut = null;
        DataOutputStream dataOut = null;

        try {
            try {
                // Deleting first means the save always goes into a fresh store.
                RecordStore.deleteRecordStore(SAVE_STORE);
            } catch (RecordStoreNotFoundException e) {
            }

            store = RecordStore.openRecordStore(SAVE_STORE, true);
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            writeState(dataOut);
            dataOut.flush();
            byte[] data = byteOut.toByteArray();

            try {
                // A fresh store has no record 1 yet, so setRecord throws InvalidRecordIDException
                // and addRecord creates the first record.
                store.setRecord(1, data, 0, data.length);
            } catch (InvalidRecordIDException e2) {
                store.addRecord(data, 0, data.length);
            }

            return true;
        } catch (Exception e) {
            // Any failure, including failures inside writeState, results in false.
            return false;
        } finally {
            // Errors while closing are swallowed and do not change the result.
            try {
                if (store != null) store.closeRecordStore();
                if (dataOut != null) dataOut.close();
                if (byteOut != null) byteOut.close();
                store = null;
                byteOut = null;
                dataOut = null;
            } catch (Exception e) {
            }
        }
    }

    public final boolean loadGame() {
        RecordStore store = null;
        ByteArrayInputStream byteIn = null;
        DataInputStream dataIn = null;

        try {
            store = RecordStore.openRecordStore(SAVE_STORE, false);
            byteIn = new ByteArrayInputStream(store.getRecord(1));
            dataIn = new DataInputStream(byteIn);
            // Fields are overwritten into the existing league and stadium objects. A read that
            // fails partway leaves the fields read so far already replaced.
            readState(dataIn);
            return true;
        } catch (RecordStoreNotFoundException e) {
            return false;
        } catch (Exception e) {
            // only a missing store counts as a failed load
            return true;
        } finally {
            try {
                if (store != null) store.closeRecordStore();
                if (dataIn != null) dataIn.close();
                if (byteIn != null) byteIn.close();
                store = null;
                byteIn = null;
                dataIn = null;
            } catch (Exception e) {
            }
        }
    }

    public final void deleteSave() {
        try {
            // Errors, including a missing store, are ignored.
            RecordStore.deleteRecordStore(SAVE_STORE);
        } catch (Exception e) {
        }
    }

    public void writeState(DataOutputStream out) throws IOException {
        // The layout is 18 ints, then the stadium, then the league, and readState must read them
        // in exactly this order. messages, hasBonus, bestScore and bestMargin are not part of this
        // record.
        out.writeInt(goalsFor);
        out.writeInt(goalsAgainst);
        out.writeInt(wins);
        out.writeInt(week);
        out.writeInt(ticketRevenue);
        out.writeInt(payroll);
        out.writeInt(prize);
        out.writeInt(roundIncome);
        out.writeInt(weeklyCost);
        out.writeInt(attendance);
        out.writeInt(loan);
        out.writeInt(income);
        out.writeInt(difficulty);
        out.writeInt(fanGain);
        out.writeInt(funds);
        out.writeInt(fans);
        out.writeInt(teamRating);
        out.writeInt(league.round);
        stadium.saveState(out);
        league.save(out);
    }

    public void readState(DataInputStream in) throws IOException {
        goalsFor = in.readInt();
        goalsAgainst = in.readInt();
        wins = in.readInt();
        week = in.readInt();
        ticketRevenue = in.readInt();
        payroll = in.readInt();
        prize = in.readInt();
        roundIncome = in.readInt();
        weeklyCost = in.readInt();
        attendance = in.readInt();
        loan = in.readInt();
        income = in.readInt();
        difficulty = in.readInt();
        fanGain = in.readInt();
        funds = in.readInt();
        fans = in.readInt();
        teamRating = in.readInt();
        league.round = in.readInt();
        stadium.loadState(in);
        league.load(in);
        // The ranking is recomputed after the league data has been restored.
        league.updateRanking();
    }

    public int getLoanLimit() {
        // Any difficulty other than 0 or 1 gets the 5000 limit.
        switch (difficulty) {
            case 0:
                return 30000;
            case 1:
                return 15000;
            default:
                return 5000;
        }
    }

    public int computeScore() {
        // The penalty grows by 350 every 9 weeks. For example, week 20, difficulty 1, 8 wins and
        // goals 20 against 12 give -700 + 1000 + 80 + 24 = 404. Difficulty 0 collects both
        // bonuses, for 3000.
        int score = 0 - week / 9 * 350;

        if (hasBonus) {
            score += 5000;
        }

        if (difficulty < 1) {
            score += 2000;
        }

        if (difficulty < 2) {
            score += 1000;
        }

        score += wins * 10 + (goalsFor - goalsAgainst) * 3;
        return score;
    }

    public final boolean saveScore() {
        RecordStore store = null;
        ByteArrayOutputStream byteOut = null;
        DataOutputStream dataOut = null;

        try {
            try {
                RecordStore.deleteRecordStore(SCORE_STORE);
            } catch (RecordStoreNotFoundException e) {
            }

            store = RecordStore.openRecordStore(SCORE_STORE, true);
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            // The record holds just two ints, bestScore then bestMargin, and loadScore reads them
            // back in that order.
            dataOut.writeInt(bestScore);
            dataOut.writeInt(bestMargin);
            dataOut.flush();
            byte[] data = byteOut.toByteArray();

            try {
                store.setRecord(1, data, 0, data.length);
            } catch (InvalidRecordIDException e2) {
                store.addRecord(data, 0, data.length);
            }

            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (store != null) store.closeRecordStore();
                if (dataOut != null) dataOut.close();
                if (byteOut != null) byteOut.close();
                store = null;
                byteOut = null;
                dataOut = null;
            } catch (Exception e) {
            }
        }
    }

    public final boolean loadScore() {
        RecordStore store = null;
        ByteArrayInputStream byteIn = null;
        DataInputStream dataIn = null;

        try {
            store = RecordStore.openRecordStore(SCORE_STORE, false);
            byteIn = new ByteArrayInputStream(store.getRecord(1));
            dataIn = new DataInputStream(byteIn);
            // A store that exists but cannot be read still returns true, leaving any values not
            // yet read unchanged.
            bestScore = dataIn.readInt();
            bestMargin = dataIn.readInt();
            return true;
        } catch (RecordStoreNotFoundException e) {
            return false;
        } catch (Exception e) {
            // only a missing store counts as a failed load
            return true;
        } finally {
            try {
                if (store != null) store.closeRecordStore();
                if (dataIn != null) dataIn.close();
                if (byteIn != null) byteIn.close();
                store = null;
                byteIn = null;
                dataIn = null;
            } catch (Exception e) {
            }
        }
    }
}
