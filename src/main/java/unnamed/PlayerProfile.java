/*
 * One online player: name is the SNAP user id (the key of every list and the target of packets),
 * userName the user name shown on screen, status the presence (0 available, 1 busy, 2 available in
 * another game, 3 away elsewhere, 4 offline; the icon index of BuddyList), points the rank points.
 * shared is the local player; the saved and default statics are the fields of a new account.
 */
package unnamed;

public final class PlayerProfile {
    public static PlayerProfile shared = new PlayerProfile();

    public static String savedName = "";
    public static String savedPassword = ""; // password of the new account
    public static String savedEmail = ""; // e-mail address
    public static String savedBirthDate = ""; // date of birth

    public static String defaultName = "";
    public static String defaultPassword = "";
    public static String defaultGreeting = "";
    public static String defaultMessage = "";

    /**
     * Rank points needed for levels 1 to 5 (GameData.rankBonus has one entry per level).
     */
    private static final int[] levelPoints = {10, 30, 60, 100, 150};

    public String name;
    public String userName = "";
    public int status = 4;
    public int points;
    public int rank;
    /**
     * Level an opponent reported in its ready packet; -1 takes it from points.
     */
    public int level = -1;

    public PlayerProfile() {
    }

    public PlayerProfile(String id, String userName, int status) {
        this.name = id;
        this.userName = userName;
        this.status = status;
    }

    public final void setUserName(String userName) {
        this.userName = userName;
    }

    public final int getLevel() {
        if (this.level >= 0) {
            return this.level;
        }
        int l = 0;
        while (l < levelPoints.length && this.points >= levelPoints[l]) {
            l++;
        }
        return l;
    }
}
