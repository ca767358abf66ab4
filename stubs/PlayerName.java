/*
 * Stand-in for the maker's online score-board client (an outside library that is missing).
 * This is a plain local stand-in: there is no network. Players and scores are kept in memory in
 * static fields, so they last for the life of the JVM, and every request is answered from them.
 *
 * Requests follow the callers' protocol: a request method starts a request, the caller pumps
 * tick()/updateX() once per frame and polls getResult()/getStatus(), which stay -1 until the
 * answer is ready (on the third pump, so the "please wait" screens are seen), then calls
 * confirm()/closeRequest(), which makes the status -1 again. Fetched rows stay readable after
 * that. Codes: 0 ok; -100 requestAround ok, but the player is not on that table (the top rows are
 * given instead); 2 login: no name yet (register: name, then code); 3 login: name but no valid
 * 10-digit code (enter the code); 5 login: the name belongs to another code, getText() holds a
 * free name to suggest; 10 login: blank name; 20 nobody is logged in; 21 no such table (0..7);
 * 22 no such rank. -2 (no network) and 25 are routed by the callers but never produced here.
 */
import java.util.Hashtable;
import java.util.Vector;

public class PlayerName {
    /** Table 0 is the overall table, 1..7 the play styles. */
    private static final int TABLES = 8;
    /** Pumps needed before a request is answered. */
    private static final int DELAY = 3;

    /** Registered players: name to 10-digit code. */
    private static final Hashtable players = new Hashtable();
    /** One Vector of Entry per table, sorted by score, best first; one entry per player. */
    private static final Vector[] tables = new Vector[TABLES];
    /** The name and code being entered or logged in with, and whether they are registered. */
    private static String name = "";
    private static String code = "";
    private static boolean registered;

    static {
        for (int i = 0; i < TABLES; i++) {
            tables[i] = new Vector();
        }
    }

    private static final int NONE = 0, LOGIN = 1, SUBMIT = 2, TOP = 3, AROUND = 4, RANK = 5, INFO = 6;

    /** Pending request kind, its arguments and its pump count. */
    private int request = NONE;
    private int argTable;
    private int argCount;
    private int pumps;
    /** -1 while nothing is ready, else the answer of the last request. */
    private int status = -1;
    /** The last answer, kept for getScore() on the error screen. */
    private int lastCode;
    /** Rows of the last answer (Entry objects carrying their rank). */
    private Vector rows = new Vector();
    private int bestScore;
    /** Scores queued by addScore for the next submitScores. */
    private final Vector queue = new Vector();
    private String text = "";
    private String hint = "";

    private static class Entry {
        String name;
        int score;
        int[] extra;
        int rank;

        Entry(String name, int score, int[] extra, int rank) {
            this.name = name;
            this.score = score;
            this.extra = extra;
            this.rank = rank;
        }
    }

    public PlayerName(Object midlet) {
    }

    // ---- account ----

    /** True when a player is registered or logged in during this run. */
    public boolean isDone() {
        return registered;
    }

    /** Drops a pending request; a name and code that were not registered are forgotten. */
    public void release() {
        request = NONE;
        status = -1;
        if (!registered) {
            name = "";
            code = "";
        }
    }

    /** Starts the login with the name and code entered so far (registering them if new). */
    public void begin(Object unused) {
        start(LOGIN, 0, 0);
    }

    public void tick() {
        pump();
    }

    public int getResult() {
        return status;
    }

    public void confirm() {
        status = -1;
    }

    public void setText(String s) {
        text = s == null ? "" : s;
    }

    /** Kept only; on answer 5 it holds the refused name. */
    public void setHint(String s) {
        hint = s == null ? "" : s;
    }

    /** After answer 5: a free name to suggest. */
    public String getText() {
        return text;
    }

    public void setName(String s) {
        name = s == null ? "" : s;
        registered = false;
    }

    public void setCode(String s) {
        code = s == null ? "" : s;
        registered = false;
    }

    public boolean hasName() {
        return registered && name.length() > 0;
    }

    public String getName() {
        return name;
    }

    /** The last answer code (shown on the error screen). */
    public int getScore() {
        return lastCode;
    }

    // ---- rows of the last answer ----

    public int size() {
        return rows.size();
    }

    public String getName(int i) {
        return row(i).name;
    }

    /** The logged-in player's name, "" when nobody is logged in. */
    public String getPlayerName() {
        return registered ? name : "";
    }

    public int getRank(int i) {
        return row(i).rank;
    }

    /** The extra data stored with the score; [0] is the play style 0..6. */
    public int[] getTitleData(int i) {
        int[] e = row(i).extra;
        int[] copy = new int[e.length > 0 ? e.length : 1];
        System.arraycopy(e, 0, copy, 0, e.length);
        if (copy[0] < 0 || copy[0] > 6) {
            copy[0] = 0;
        }
        return copy;
    }

    public int getScore(int i) {
        return row(i).score;
    }

    /** After requestTop: the logged-in player's best score in that table (0 if none). */
    public int getBestScore() {
        return bestScore;
    }

    // ---- scores ----

    public void resetScores() {
        queue.removeAllElements();
    }

    /** Queues a score for table 0..7 with the first n values of extra. */
    public void addScore(int score, int table, int n, int[] extra) {
        int k = extra == null ? 0 : Math.max(0, Math.min(n, extra.length));
        int[] copy = new int[k];
        if (k > 0) {
            System.arraycopy(extra, 0, copy, 0, k);
        }
        queue.addElement(new Entry(null, score, copy, table)); // rank holds the table until stored
    }

    public void submitScores() {
        start(SUBMIT, 0, 0);
    }

    public void updateSubmit() {
        pump();
    }

    /** Top count rows of a table. The last two arguments (1 at every call) are not used. */
    public void requestTop(int table, int count, int unusedA, int unusedB) {
        start(TOP, table, count);
    }

    public void updateTop() {
        pump();
    }

    /** count rows around the player in a table. The last two arguments are not used. */
    public void requestAround(int table, int count, int unusedA, int unusedB) {
        start(AROUND, table, count);
    }

    public void updateAround() {
        pump();
    }

    /** The row at one rank (1 = best) of the overall table. */
    public void requestRank(int rank) {
        start(RANK, 0, rank);
    }

    public void updateRank() {
        pump();
    }

    /** The logged-in player's row in every table where they have a score. */
    public void requestInfo() {
        start(INFO, 0, 0);
    }

    public void updateInfo() {
        pump();
    }

    // ---- shared ----

    /** Drops the pending request; the status stays -1 (every caller leaves the screen itself). */
    public void cancel() {
        request = NONE;
        status = -1;
    }

    public int getStatus() {
        return status;
    }

    public void closeRequest() {
        status = -1;
    }

    /** On the "no network" screen: close the overlay. */
    public boolean goBack() {
        return true;
    }

    // ---- internals ----

    private Entry row(int i) {
        return (Entry) rows.elementAt(i);
    }

    private void start(int kind, int table, int count) {
        request = kind;
        argTable = table;
        argCount = count;
        pumps = 0;
        status = -1;
    }

    private void pump() {
        if (request == NONE || ++pumps < DELAY) {
            return;
        }
        int kind = request;
        request = NONE;
        lastCode = answer(kind);
        status = lastCode;
    }

    private int answer(int kind) {
        switch (kind) {
            case LOGIN:
                return login();
            case SUBMIT:
                return submit();
            case TOP:
                return top();
            case AROUND:
                return around();
            case RANK:
                return rank();
            default:
                return info();
        }
    }

    private int login() {
        if (registered) {
            return 0;
        }
        String n = name.trim();
        if (n.length() == 0) {
            return code.length() == 0 && name.length() == 0 ? 2 : 10;
        }
        if (!isCode(code)) {
            code = "";
            return 3;
        }
        String owner = (String) players.get(n);
        if (owner != null && !owner.equals(code)) {
            hint = n;
            text = freeName(n);
            name = "";
            return 5;
        }
        if (owner == null) {
            players.put(n, code);
        }
        name = n;
        registered = true;
        return 0;
    }

    private int submit() {
        if (!registered) {
            return 20;
        }
        for (int i = 0; i < queue.size(); i++) {
            Entry q = (Entry) queue.elementAt(i);
            if (q.rank < 0 || q.rank >= TABLES) {
                return 21;
            }
        }
        for (int i = 0; i < queue.size(); i++) {
            Entry q = (Entry) queue.elementAt(i);
            store(tables[q.rank], new Entry(name, q.score, q.extra, 0));
        }
        queue.removeAllElements();
        return 0;
    }

    private int top() {
        if (argTable < 0 || argTable >= TABLES) {
            return 21;
        }
        Vector t = tables[argTable];
        fill(t, 0, argCount);
        int i = find(t, getPlayerName());
        bestScore = i < 0 ? 0 : ((Entry) t.elementAt(i)).score;
        return 0;
    }

    private int around() {
        if (argTable < 0 || argTable >= TABLES) {
            return 21;
        }
        Vector t = tables[argTable];
        int i = find(t, getPlayerName());
        if (i < 0) {
            fill(t, 0, argCount);
            return -100;
        }
        int from = i - argCount / 2;
        if (from > t.size() - argCount) {
            from = t.size() - argCount;
        }
        fill(t, Math.max(0, from), argCount);
        return 0;
    }

    private int rank() {
        Vector t = tables[0];
        if (argCount < 1 || argCount > t.size()) {
            rows = new Vector();
            return 22;
        }
        fill(t, argCount - 1, 1);
        return 0;
    }

    private int info() {
        if (!registered) {
            return 20;
        }
        rows = new Vector();
        for (int k = 0; k < TABLES; k++) {
            int i = find(tables[k], name);
            if (i >= 0) {
                Entry e = (Entry) tables[k].elementAt(i);
                rows.addElement(new Entry(e.name, e.score, e.extra, i + 1));
            }
        }
        return 0;
    }

    /** Rows from index from, at most count of them, each with its rank. */
    private void fill(Vector t, int from, int count) {
        rows = new Vector();
        for (int i = from; i < t.size() && i < from + count; i++) {
            Entry e = (Entry) t.elementAt(i);
            rows.addElement(new Entry(e.name, e.score, e.extra, i + 1));
        }
    }

    /** Keeps the best score per player: a better one replaces the old entry. */
    private static void store(Vector t, Entry e) {
        int old = find(t, e.name);
        if (old >= 0) {
            if (((Entry) t.elementAt(old)).score >= e.score) {
                return;
            }
            t.removeElementAt(old);
        }
        int at = 0;
        while (at < t.size() && ((Entry) t.elementAt(at)).score >= e.score) {
            at++;
        }
        t.insertElementAt(e, at);
    }

    private static int find(Vector t, String who) {
        if (who.length() == 0) {
            return -1;
        }
        for (int i = 0; i < t.size(); i++) {
            if (((Entry) t.elementAt(i)).name.equals(who)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isCode(String c) {
        if (c.length() != 10) {
            return false;
        }
        for (int i = 0; i < 10; i++) {
            if (c.charAt(i) < '0' || c.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    /** The name with a number in place of its last characters (at most 7 in all), not yet taken. */
    private static String freeName(String n) {
        for (int d = 2; ; d++) {
            String digits = String.valueOf(d);
            int keep = Math.min(n.length(), 7 - digits.length());
            String s = new StringBuffer(n.substring(0, Math.max(0, keep))).append(digits).toString();
            if (players.get(s) == null) {
                return s;
            }
        }
    }
}
