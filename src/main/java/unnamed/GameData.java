/*
 * Holds the current match and single-player run, records each round, decides when a match is won
 * or lost, and has BubbleCanvas.pauseMenu or snapMenu build the next screen. setDifficulty
 * writes static tuning into BubbleCanvas and BobbleAi that sendMatchSetup later reads.
 * startCampaign, startLevel, startMatch and startOnlineMatch set the mode and winsNeeded before
 * recordRoundResult or the online callbacks count results. The two-slot stats tables receive every
 * result in both slots.
 */
package unnamed;

import com.gamelion.puzzlebobble.SpBe;

public final class GameData {
    // ===== Campaign Progression State =====
    public byte level;
    private boolean lastPlayerWon;
    public byte continuesLeft;
    public int score;
    /**
     * Sum of round times over cleared levels, shown as a time by getCampaignTimeText.
     */
    private int campaignTime;
    public int levelsCleared;
    public int rounds;
    /**
     * One flag per level for six levels; recordVictory sets the next flag and countUnlockedLevels
     * counts the set ones.
     */
    private boolean[] levelUnlocked;
    /**
     * Identity mapping read by getLevelIndex.
     */
    private byte[] levelOrder;
    public int gamesPlayed;
    public int wins;
    private int lossStreak;
    /**
     * Number of wins or losses that ends the match. It also picks the base reward, so startMatch
     * limits it to 1, 3 or 5.
     */
    private int winsNeeded;
    public int losses;
    public int roundScore;
    public int lastChain;
    public int maxChain;
    public int roundTime;
    /**
     * Time of the latest round in seconds; recordRoundResult sets it and the online handlers add
     * canvas time to it.
     */
    private int elapsedTime;
    /**
     * Smallest single-round time since the last resetRound.
     */
    private int fastestTime;

    // ===== Cumulative Statistics Tables =====
    public long[] totalScores;
    /**
     * Each table has two slots; results go into both, but resetCumulativeStats clears only slot 1.
     */
    public long[] totalTimes;
    public int[] bestScores;
    public int[] bestCampaignTimes;
    public int[] gameCounts;
    public int[] bestChains;
    public int[] bestTimes;
    public int[] lossCounts;
    /**
     * Static, so every instance shares the latest difficulty.
     */
    private static byte difficulty;

    // ===== Match Mode =====
    private static int matchMode;

    // ===== Opponent / Session =====
    public PlayerProfile opponent;
    /**
     * When set, the match flags are 3 in sendStartStatus and sendMatchSetup, whatever
     * opponentSource is.
     */
    private boolean suddenDeath;
    private byte speed;
    /**
     * Without sudden death, 0 gives flag 1 and any other value gives flag 2.
     */
    private byte opponentSource;
    public byte background;
    private static byte playerMode;
    /**
     * 0 after sendMatchSetup, 1 once the local player has finished, 2 once the opponent's finish
     * has been handled.
     */
    private int matchState;

    // ===== Reward Tables =====
    private static final int[] rankBonus = {0, 1, 5, 10, 25, 0};
    /**
     * Indexed by (winsNeeded - 1) / 2, so matches to 1, 3 and 5 wins use slots 0, 1 and 2.
     */
    private static final int[] rewardByRounds = {1, 3, 5};
    /**
     * Each table holds four pairs for getDropPair, and its last entry plus one is getMaxDrops.
     */
    private static final int[] dropTableA = {0, 1, 2, 4, 5, 8, 9, 9};
    private static final int[] dropTableB = {0, 3, 4, 7, 8, 9, 10, 11};
    private static final int[] dropTableC = {0, 2, 3, 6, 7, 10, 11, 14};
    private static final int[] dropTableD = {0, 2, 3, 6, 7, 9, 10, 12};
    private static final int[] dropTableE = {0, 3, 4, 7, 8, 9, 10, 11};
    private static final int[] dropTableF = {0, 3, 4, 7, 8, 9, 10, 11};
    private static final int[][] dropTables = new int[][]{dropTableA, dropTableB, dropTableC, dropTableD, dropTableE, dropTableF};

    /**
     * Only slot 1 of the stats tables gets explicit starting values, while slot 0 keeps the array
     * default of zero. Every new instance also reapplies the difficulty 0 presets to the shared
     * static tuning.
     */
    public GameData() {
        levelUnlocked = new boolean[6];
        levelOrder = new byte[]{0, 1, 2, 3, 4, 5};
        totalScores = new long[2];
        totalTimes = new long[2];
        bestScores = new int[2];
        bestCampaignTimes = new int[2];
        gameCounts = new int[2];
        bestChains = new int[2];
        bestTimes = new int[2];
        lossCounts = new int[2];
        resetCumulativeStats();
        setDifficulty((byte) 0);
    }

    public static byte getDifficulty() {
        return difficulty;
    }

    /**
     * Copies one of three presets into static fields, and any other value keeps the previous
     * values. In both cases omissionSpeeds is rebuilt from the current values in the order
     * maxDifficulty, highSpeed, mediumSpeed twice, lowSpeed, slowSpeed.
     */
    public static void setDifficulty(byte difficulty) {
        new StringBuffer().append("CHANGING SINGLE PLAYER DIFFICULTY TO LEVEL: ").append(difficulty).toString();
        GameData.difficulty = difficulty;
        switch (difficulty) {
            case 0:
                BubbleCanvas.maxDifficulty = 9;
                BubbleCanvas.highSpeed = 8;
                BubbleCanvas.mediumSpeed = 7;
                BubbleCanvas.lowSpeed = 7;
                BubbleCanvas.slowSpeed = 6;
                BubbleCanvas.omissionMultiplier = 1200L;
                BubbleCanvas.maxShootDelay = 10000L;
                BobbleAi.veryEasyTime = 11000;
                BobbleAi.easyTime = 10500;
                BobbleAi.mediumTime = 10000;
                BobbleAi.hardTime = 9500;
                BobbleAi.veryHardTime = 9000;
                BobbleAi.expertTime = 8500;
                break;
            case 1:
                BubbleCanvas.maxDifficulty = 7;
                BubbleCanvas.highSpeed = 6;
                BubbleCanvas.mediumSpeed = 6;
                BubbleCanvas.lowSpeed = 5;
                BubbleCanvas.slowSpeed = 5;
                BubbleCanvas.omissionMultiplier = 1000L;
                BubbleCanvas.maxShootDelay = 8000L;
                BobbleAi.veryEasyTime = 7000;
                BobbleAi.easyTime = 6500;
                BobbleAi.mediumTime = 6000;
                BobbleAi.hardTime = 5500;
                BobbleAi.veryHardTime = 5000;
                BobbleAi.expertTime = 4500;
                break;
            case 2:
                BubbleCanvas.maxDifficulty = 16;
                BubbleCanvas.highSpeed = 16;
                BubbleCanvas.mediumSpeed = 9;
                BubbleCanvas.lowSpeed = 8;
                BubbleCanvas.slowSpeed = 8;
                BubbleCanvas.omissionMultiplier = 1500L;
                BubbleCanvas.maxShootDelay = 15000L;
                BobbleAi.veryEasyTime = 15000;
                BobbleAi.easyTime = 14500;
                BobbleAi.mediumTime = 14000;
                BobbleAi.hardTime = 13500;
                BobbleAi.veryHardTime = 13000;
                BobbleAi.expertTime = 12500;
                break;
            default:
                break;
        }
        BubbleCanvas.omissionSpeeds = new byte[]{BubbleCanvas.maxDifficulty, BubbleCanvas.highSpeed, BubbleCanvas.mediumSpeed, BubbleCanvas.mediumSpeed, BubbleCanvas.lowSpeed, BubbleCanvas.slowSpeed};
    }

    /**
     * Unlocks the first count levels and never clears earlier flags; count must be at most 6 to
     * stay inside levelUnlocked.
     */
    public final void unlockLevels(int count) {
        // at least the first level is always unlocked
        if (count == 0) {
            count = 1;
        }
        for (int i = 0; i < count; i++) {
            this.levelUnlocked[i] = true;
        }
    }

    /**
     * Clears per-match counters; fastestTime starts at 30000, so any smaller round time replaces
     * it.
     */
    private void resetRound() {
        this.gamesPlayed = 0;
        this.wins = 0;
        this.losses = 0;
        this.lossStreak = 0;
        this.roundTime = 0;
        this.roundScore = 0;
        this.fastestTime = 30000;
        this.maxChain = 0;
    }

    /**
     * The minimum tables start at 30000 so that the first result replaces them.
     */
    private void resetCumulativeStats() {
        this.totalTimes[1] = 0;
        this.totalScores[1] = 0;
        this.bestScores[1] = 0;
        this.bestCampaignTimes[1] = 30000;
        this.gameCounts[1] = 0;
        this.bestChains[1] = 0;
        this.bestTimes[1] = 30000;
        this.lossCounts[1] = 0;
    }

    /**
     * The campaign needs three wins per level and allows three continues; run totals are cleared,
     * but levelUnlocked is kept.
     */
    public final void startCampaign() {
        matchMode = 0;
        this.winsNeeded = 3;
        this.continuesLeft = 3;
        this.level = 0;
        this.score = 0;
        this.campaignTime = 0;
        this.levelsCleared = 0;
        this.rounds = 0;
    }

    public final void advanceLevel() {
        this.level = (byte) (this.level + 1);
    }

    /**
     * Clears the round counters, then has the canvas start the current level again.
     */
    public final void restartRound() {
        resetRound();
        startCurrentLevel();
    }

    public final void useContinue() {
        this.continuesLeft = (byte) (this.continuesLeft - 1);
        restartRound();
    }

    /**
     * Asks the canvas to start the current level with the fixed arguments 0 and 1.
     */
    private void startCurrentLevel() {
        SpBe.canvas.startMatch(this.level, (byte) 0, (byte) 1);
    }

    /**
     * Unlocks the next level unless this is the last one, then adds this level's chain total and
     * time to the run totals.
     */
    private void recordVictory() {
        if (this.level < this.levelUnlocked.length - 1) {
            new StringBuffer().append("UNLOCK BEATEN: ").append(this.level).toString();
            this.levelUnlocked[this.level + 1] = true;
        }
        this.score += this.roundScore;
        this.campaignTime += this.roundTime;
        this.levelsCleared++;
    }

    /**
     * Counts a finished run in both slots, keeps the higher run score and the lower total time,
     * then shows the result.
     */
    private void recordBestStats() {
        this.gameCounts[0]++;
        this.gameCounts[1]++;
        if (this.score > this.bestScores[0]) {
            this.bestScores[0] = this.score;
        }
        if (this.score > this.bestScores[1]) {
            this.bestScores[1] = this.score;
        }
        if (this.campaignTime < this.bestCampaignTimes[0]) {
            this.bestCampaignTimes[0] = this.campaignTime;
        }
        if (this.campaignTime < this.bestCampaignTimes[1]) {
            this.bestCampaignTimes[1] = this.campaignTime;
        }
        BubbleCanvas.pauseMenu.showCampaignComplete();
        BubbleCanvas.pauseMenu.show();
    }

    /**
     * Sets matchMode 3, under which a won match updates the recordDefeat tables instead of
     * unlocking levels.
     */
    public final void startLevel(byte level, byte winsNeeded, boolean suddenDeath, byte botDifficulty) {
        this.level = level;
        matchMode = 3;
        this.winsNeeded = winsNeeded;
        this.suddenDeath = suddenDeath;
        this.opponentSource = botDifficulty;
        resetRound();
        sendStartStatus();
    }

    private void sendStartStatus() {
        // Example: suddenDeath false and opponentSource 2 give flags 2, while suddenDeath true
        // always gives 3.
        byte flags = (byte) (this.suddenDeath ? 3 : (this.opponentSource == 0) ? 1 : 2);
        SpBe.canvas.startMatch(this.level, (byte) 1, flags);
    }

    /**
     * Adds one to both loss counters and keeps the largest roundScore and the smallest roundTime
     * in each slot.
     */
    private void recordDefeat() {
        this.lossCounts[0]++;
        this.lossCounts[1]++;
        if (this.roundScore > this.bestChains[0]) {
            this.bestChains[0] = this.roundScore;
        }
        if (this.roundScore > this.bestChains[1]) {
            this.bestChains[1] = this.roundScore;
        }
        if (this.roundTime < this.bestTimes[0]) {
            this.bestTimes[0] = this.roundTime;
        }
        if (this.roundTime < this.bestTimes[1]) {
            this.bestTimes[1] = this.roundTime;
        }
    }

    /**
     * Counts one round and returns 1 when wins reach winsNeeded, -1 when losses do, and 0
     * otherwise. Wins are checked first. Example: winsNeeded 3, two earlier wins and won true give
     * wins 3 and a return of 1.
     */
    public final byte recordRoundResult(boolean won, int chain, int timeUsed) {
        new StringBuffer().append("=== time: ").append(timeUsed).toString();
        new StringBuffer().append("===cTime: ").append(BubbleCanvas.elapsedTime / 1000L).toString();
        this.gamesPlayed++;
        this.lastPlayerWon = won;
        this.rounds++;
        this.lastChain = chain;
        // roundScore is the sum of all chains in this match, and roundTime is the sum of the times
        // used.
        this.roundScore += this.lastChain;
        this.elapsedTime = timeUsed;
        this.roundTime += timeUsed;
        if (this.lastChain > this.maxChain) {
            this.maxChain = this.lastChain;
        }
        if (timeUsed < this.fastestTime) {
            this.fastestTime = timeUsed;
        }
        if (won) {
            this.wins++;
        } else {
            this.losses++;
            this.lossStreak++;
        }
        new StringBuffer().append("-=====  2  _wins: ").append(this.wins).append(" looses: ").append(this.lossStreak).toString();
        new StringBuffer().append("req victories: ").append(this.winsNeeded).toString();
        // In campaign mode, level 5 ends the run and its stats go to recordBestStats; every other
        // finished match shows the screen chosen by matchMode.
        if (this.wins >= this.winsNeeded) {
            if (matchMode == 0) {
                recordVictory();
            }
            if (matchMode == 3) {
                recordDefeat();
            }
            accumulateTotals();
            if (matchMode == 0 && this.level == 5) {
                recordBestStats();
            } else {
                BubbleCanvas.pauseMenu.showBattleInfo(matchMode);
            }
            BubbleCanvas.pauseMenu.show();
            return 1;
        } else if (this.losses >= this.winsNeeded) {
            accumulateTotals();
            if (matchMode == 0 && this.continuesLeft > 0) {
                BubbleCanvas.pauseMenu.showContinuePrompt();
            } else if (matchMode == 0) {
                BubbleCanvas.pauseMenu.showStatistics();
            } else {
                BubbleCanvas.pauseMenu.showGameOver();
            }
            BubbleCanvas.pauseMenu.show();
            return -1;
        } else {
            BubbleCanvas.pauseMenu.showGameStatus(won);
            return 0;
        }
    }

    /**
     * Restarts the canvas for the current mode and keeps the round counters; only lastChain is
     * cleared.
     */
    public final void syncProgress() {
        this.lastChain = 0;
        if (matchMode == 0) {
            startCurrentLevel();
        } else if (matchMode == 3) {
            sendStartStatus();
        }
    }

    /**
     * Like syncProgress, but clears all round counters first.
     */
    public final void restartMatch() {
        resetRound();
        if (matchMode == 0) {
            startCurrentLevel();
        } else if (matchMode == 3) {
            sendStartStatus();
        }
    }

    /**
     * Adds the match totals to both slots, widened to long before the addition.
     */
    private void accumulateTotals() {
        this.totalScores[0] += this.roundScore;
        this.totalScores[1] += this.roundScore;
        this.totalTimes[0] += this.roundTime;
        this.totalTimes[1] += this.roundTime;
    }

    /**
     * Any rounds value other than 1, 3 or 5 becomes 3, which keeps calculateReward's index within
     * rewardByRounds.
     */
    public final void startMatch(boolean levelMode, PlayerProfile profile, int rounds, byte levelIndex, boolean suddenDeath, byte botDifficulty, byte background) {
        new StringBuffer().append("background: ").append(background).toString();
        new StringBuffer().append("OPPONENT RANK: ").append(profile.getLevel()).toString();
        if (rounds != 1 && rounds != 3 && rounds != 5) {
            rounds = 3;
        }
        // The level is fixed at 1; levelIndex is stored as the speed choice instead.
        this.level = 1;
        playerMode = 2;
        new StringBuffer().append("!!!!!!!!!! ============ SNAP_matchStart; reqV: ").append(rounds).append(" speed: ").append(levelIndex).append(" sudd: ").append(suddenDeath).append("bobsFrom: ").append(botDifficulty).toString();
        new StringBuffer().append("player info: ").append(profile).toString();
        new StringBuffer().append("other nanme: ").append(profile.userName).toString();
        new StringBuffer().append("other ID   : ").append(profile.name).toString();
        this.opponent = profile;
        this.winsNeeded = rounds;
        this.suddenDeath = suddenDeath;
        this.speed = levelIndex;
        this.opponentSource = botDifficulty;
        this.background = background;
        SpBe.session.setTimerRunning(true);
        resetRound();
        sendMatchSetup();
        BubbleCanvas.snapMenu.returnToMenu();
    }

    /**
     * Online matches use fixed rules: three wins, no sudden death, speed 0 and opponentSource 0,
     * so the flags are 1.
     */
    public final void startOnlineMatch(PlayerProfile profile) {
        new StringBuffer().append("OPPONENT RANK: ").append(profile.getLevel()).toString();
        BubbleCanvas.snapMenu.returnToMenu();
        playerMode = 1;
        this.opponent = profile;
        this.winsNeeded = 3;
        this.suddenDeath = false;
        this.speed = 0;
        this.opponentSource = 0;
        SpBe.session.setTimerRunning(true);
        resetRound();
        sendMatchSetup();
    }

    public final void sendMatchSetup() {
        byte flags = (byte) (this.suddenDeath ? 3 : (this.opponentSource == 0) ? 1 : 2);
        // Speed 0 takes mediumSpeed, 1 takes lowSpeed and anything else takes maxDifficulty, all
        // as last set by setDifficulty.
        byte speedIndex = (byte) (this.speed == 0 ? BubbleCanvas.mediumSpeed : (this.speed == 1) ? BubbleCanvas.lowSpeed : BubbleCanvas.maxDifficulty);
        SpBe.canvas.startOnlineGame(speedIndex, flags);
        this.matchState = 0;
    }

    /**
     * Adds the canvas elapsed time in whole seconds to the round and match times, marks the local
     * side finished and raises event 3010.
     */
    public final void finishLocalPlayer() {
        long seconds = BubbleCanvas.elapsedTime / 1000L;
        this.elapsedTime = (int) (this.elapsedTime + seconds);
        this.roundTime = (int) (this.roundTime + seconds);
        this.matchState = 1;
        BubbleCanvas.snapMenu.onScreenChange(SnapMenu.matchScreen);
        BubbleCanvas.snapMenu.show();
        BubbleCanvas.snapMenu.onEvent(3010, null);
    }

    /**
     * If the local side had not finished, the round counts as a win: reaching winsNeeded pays the
     * reward and raises 3013, otherwise it raises 3011 with false. If the local side had finished,
     * it raises 3011 with true and counts no win. In state 2 it only refreshes the notice. The
     * state always ends at 2.
     */
    public final void onOpponentFinished() {
        int eventId;
        Object[] args;
        SnapMenu snapMenu;
        new StringBuffer().append("otherPlayerFinished, state: ").append(this.matchState).toString();
        SpBe.canvas.gameState = 666;
        long seconds = BubbleCanvas.elapsedTime / 1000L;
        this.elapsedTime = (int) (this.elapsedTime + seconds);
        this.roundTime = (int) (this.roundTime + seconds);
        if (this.matchState == 0) {
            this.wins++;
            this.gamesPlayed++;
            // Uses equality, so only the win that reaches winsNeeded pays out.
            if (this.wins == this.winsNeeded) {
                awardWinnings();
                SpBe.session.setTimerRunning(false);
                BubbleCanvas.snapMenu.onScreenChange(SnapMenu.matchScreen);
                BubbleCanvas.snapMenu.show();
                snapMenu = BubbleCanvas.snapMenu;
                eventId = 3013;
                args = null;
            } else {
                BubbleCanvas.snapMenu.onScreenChange(SnapMenu.matchScreen);
                BubbleCanvas.snapMenu.show();
                snapMenu = BubbleCanvas.snapMenu;
                eventId = 3011;
                args = new Object[]{new Boolean(false)};
            }
        } else if (this.matchState == 1) {
            BubbleCanvas.snapMenu.onScreenChange(SnapMenu.matchScreen);
            BubbleCanvas.snapMenu.show();
            snapMenu = BubbleCanvas.snapMenu;
            eventId = 3011;
            args = new Object[]{new Boolean(true)};
        } else {
            this.matchState = 2;
            BubbleCanvas.snapMenu.show();
            return;
        }
        snapMenu.onEvent(eventId, args);
        this.matchState = 2;
        BubbleCanvas.snapMenu.show();
    }

    /**
     * The loss that brings losses to winsNeeded ends the session; other losses raise 3015.
     */
    public final void onRoundLost() {
        this.losses++;
        this.lossStreak++;
        this.gamesPlayed++;
        if (this.losses == this.winsNeeded) {
            endOnlineSession();
        } else {
            BubbleCanvas.snapMenu.showRoundLost();
            BubbleCanvas.snapMenu.onEvent(3015, null);
        }
    }

    /**
     * Counts the round with neither a win nor a loss.
     */
    public final void onRoundAbandoned() {
        this.gamesPlayed++;
        BubbleCanvas.snapMenu.showRoundAbandoned();
        BubbleCanvas.snapMenu.onEvent(3015, null);
    }

    public static void showConnectionLost() {
        BubbleCanvas.snapMenu.showConnectionLost();
    }

    /**
     * Adds the reward to the shared profile's playCount, then sets screenState 11 and shows the
     * result.
     */
    public final void finishMatch() {
        PlayerProfile.shared.points += calculateReward();
        SpBe.canvas.screenState = 11;
        BubbleCanvas.snapMenu.showMatchResult(true);
        BubbleCanvas.snapMenu.show();
    }

    private void awardWinnings() {
        PlayerProfile.shared.points += calculateReward();
    }

    private static void endOnlineSession() {
        SpBe.session.setTimerRunning(false);
        BubbleCanvas.snapMenu.showMatchLost();
    }

    public final int countUnlockedLevels() {
        int count = 0;
        for (int i = 0; i < this.levelUnlocked.length; i++) {
            if (this.levelUnlocked[i]) {
                count++;
            }
        }
        return count;
    }

    /**
     * The index must be valid for Localization.characterNames; getCurrentLevelName uses level the
     * same way.
     */
    public static String getLevelName(int index) {
        return Localization.characterNames[index];
    }

    public final String getCurrentLevelName() {
        return Localization.characterNames[this.level];
    }

    public final byte getLevelIndex(int index) {
        return this.levelOrder[index];
    }

    public static byte getPlayerMode() {
        return playerMode;
    }

    public final String getRoundTimeText() {
        return formatTime(this.roundTime);
    }

    public final String getElapsedText() {
        return formatTime(this.elapsedTime);
    }

    public final String getBestTimeText() {
        return formatTime(this.fastestTime);
    }

    /**
     * Base reward by match length, plus rankBonus when the opponent's level is above the player's.
     * Example: winsNeeded 5 gives a base of 5, and opponent level 3 against own level 1 adds 10,
     * for 15. opponent must be set.
     */
    public final int calculateReward() {
        int reward = rewardByRounds[(this.winsNeeded - 1) / 2];
        if (this.opponent.getLevel() > PlayerProfile.shared.getLevel()) {
            reward += rankBonus[this.opponent.getLevel()];
        }
        return reward;
    }

    /**
     * Same split as calculateReward, returned as {base, bonus}.
     */
    public final int[] calculateRewardParts() {
        int rewardIndex = (this.winsNeeded - 1) / 2;
        int base = rewardByRounds[rewardIndex];
        int bonus = 0;
        if (this.opponent.getLevel() > PlayerProfile.shared.getLevel()) {
            new StringBuffer().append("KAKALOT: ").append(this.opponent.getLevel()).toString();
            bonus = rankBonus[this.opponent.getLevel()];
        }
        return new int[]{base, bonus};
    }

    public final String getCampaignTimeText() {
        return formatTime(this.campaignTime);
    }

    public final void clearOpponent() {
        this.opponent = null;
    }

    // ===== Drop Table Helpers =====

    public static int[] getDropPair(int difficulty, int index) {
        // Returns entries index*2 and index*2+1, so index runs from 0 to 3. Example: difficulty 2,
        // index 1 gives {3, 6}.
        return new int[]{dropTables[difficulty][index * 2], dropTables[difficulty][(index * 2) + 1]};
    }

    public static int getMaxDrops(int difficulty) {
        // Last table entry plus one; table A gives 10.
        return dropTables[difficulty][7] + 1;
    }

    // ===== Formatting Helpers =====

    public static String formatTime(int seconds) {
        // Hours appear only from 3600 seconds upward, and minutes and seconds always have two
        // digits. Examples: 59 gives 00:59 and 3725 gives 1:02:05.
        StringBuffer buffer = new StringBuffer();
        int rem = seconds % 3600;
        int minutes = rem / 60;
        int secs = rem % 60;
        if (seconds >= 3600) {
            buffer.append(seconds / 3600);
            buffer.append(':');
        }
        if (minutes < 10) {
            buffer.append("0");
        }
        buffer.append(minutes);
        buffer.append(':');
        if (secs < 10) {
            buffer.append('0');
        }
        buffer.append(secs);
        return buffer.toString();
    }

    public static String formatSeconds(long seconds) {
        // Narrows to int before formatting.
        return formatTime((int) seconds);
    }
}
