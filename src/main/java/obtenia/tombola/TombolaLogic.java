package obtenia.tombola;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.logging.Logger;

import obtenia.dao.TombolaBean;
import obtenia.dao.TombolaFactory;

/**
 * Makes tombola schede and stores them. A scheda is the Italian bingo card: 3 rows by 9 columns,
 * 5 numbers in each row, column c holding numbers of its decade (1-9 for the first, 10c..10c+9
 * for the middle ones, 80-90 for the last), ascending from top to bottom.
 * <p>
 * A cartella is the group of schede printed together. Its schede are taken from one series of 6
 * that holds each number 1..90 exactly once, so within a cartella no number repeats, and a
 * cartella of 6 holds them all.
 * <p>
 * A scheda is stored in tomb_scheda64 as the Base64 of 27 bytes, the rows one after another,
 * each byte the number in that cell or 0 for an empty cell.
 */
public final class TombolaLogic {

    private static Logger log = Logger.getLogger(TombolaLogic.class.getName());

    public static final int ROWS = 3;
    public static final int COLS = 9;
    public static final int NUMBERS_PER_ROW = 5;
    public static final int MAX_NUMBER = 90;
    /** Schede in a series, which together hold every number once. */
    public static final int SCHEDE_PER_SERIE = 6;

    private static final int MAX_ATTEMPTS = 1000;
    private static final Random random = new SecureRandom();

    private TombolaLogic() {
    }

    /**
     * Makes the next cartella: nrschede new schede (1..6) with no number in common, none equal to
     * a scheda already stored. They are stored as ready with the session name as description and
     * one extraction number, the key of the first of them, then reserved, that is marked printed
     * with the print time. The stored beans are returned in order.
     */
    public static synchronized TombolaBean[] get_next_cartella_seq(String nomeSessione, int nrschede) throws Exception {
        if (nrschede < 1 || nrschede > SCHEDE_PER_SERIE) {
            throw new IllegalArgumentException("nrschede=" + nrschede);
        }
        String[] schede64 = null;
        for (int attempt = 0; schede64 == null && attempt < MAX_ATTEMPTS; attempt++) {
            schede64 = new String[nrschede];
            int[][][] serie = newSerie(random);
            for (int i = 0; i < nrschede; i++) {
                schede64[i] = encodeScheda(serie[i]);
                if (TombolaFactory.selectTombola_scheda64(schede64[i]) != null) {
                    log.info("scheda already stored, new series: " + schede64[i]);
                    schede64 = null;
                    break;
                }
            }
        }
        if (schede64 == null) {
            throw new Exception("No new tombola scheda found in " + MAX_ATTEMPTS + " attempts");
        }

        TombolaBean[] cartella = new TombolaBean[nrschede];
        Integer estraz = null;
        for (int i = 0; i < nrschede; i++) {
            TombolaBean bean = new TombolaBean();
            bean.setTomb_Scheda64(schede64[i]);
            bean.setTomb_Namedesc(nomeSessione);
            bean.setTomb_Stus(TombolaBean.TOMB_STUS_READY);
            // null for the first: insert() then gives it its own new key
            bean.setTomb_Estraz(estraz);
            TombolaFactory.writeTombola(bean);
            estraz = bean.getTomb_Estraz();
            cartella[i] = bean;
        }
        for (TombolaBean bean : cartella) {
            if (!TombolaFactory.reserve_tomb_key(bean.getTomb_Key())) {
                throw new Exception("Tombola scheda #" + bean.getTomb_Key() + " is no longer ready");
            }
            bean.setTomb_Stus(TombolaBean.TOMB_STUS_PRINTED);
        }
        log.info("cartella estraz=" + estraz + " schede=" + nrschede + " session=" + nomeSessione);
        return cartella;
    }

    /** The numbers column c may hold: 1-9, 10c..10c+9, or 80-90 for the last. */
    static int colFirst(int c) {
        return (c == 0) ? 1 : 10 * c;
    }

    static int colLast(int c) {
        return (c == COLS - 1) ? MAX_NUMBER : 10 * c + 9;
    }

    /**
     * A series of 6 schede, [scheda][row][col] with 0 for an empty cell, holding 1..90 once each.
     * Every scheda has at least one number in each column.
     */
    static int[][][] newSerie(Random rnd) {
        boolean[][][] lay = serieLayout(rnd);
        int[][][] serie = new int[SCHEDE_PER_SERIE][ROWS][COLS];
        for (int c = 0; c < COLS; c++) {
            List<Integer> numbers = new ArrayList<Integer>();
            for (int n = colFirst(c); n <= colLast(c); n++) {
                numbers.add(n);
            }
            Collections.shuffle(numbers, rnd);
            int next = 0;
            for (int k = 0; k < SCHEDE_PER_SERIE; k++) {
                int count = 0;
                for (int r = 0; r < ROWS; r++) {
                    if (lay[k][r][c]) count++;
                }
                List<Integer> mine = new ArrayList<Integer>(numbers.subList(next, next + count));
                next += count;
                Collections.sort(mine);
                for (int r = 0, j = 0; r < ROWS; r++) {
                    if (lay[k][r][c]) serie[k][r][c] = mine.get(j++);
                }
            }
        }
        return serie;
    }

    /**
     * Where the numbers of a series go, [scheda][row][col]. First how many each scheda has in each
     * column: 1..3, 15 in all for a scheda, and for a column as many as its numbers; then the rows
     * of each scheda. A draw that gets stuck is made again.
     */
    private static boolean[][][] serieLayout(Random rnd) {
        for (;;) {
            int[][] counts = new int[SCHEDE_PER_SERIE][COLS];
            int[] need = new int[SCHEDE_PER_SERIE];
            boolean stuck = false;
            for (int k = 0; k < SCHEDE_PER_SERIE; k++) {
                Arrays.fill(counts[k], 1);
                need[k] = ROWS * NUMBERS_PER_ROW - COLS;
            }
            List<Integer> cols = new ArrayList<Integer>();
            for (int c = 0; c < COLS; c++) {
                cols.add(c);
            }
            Collections.shuffle(cols, rnd);
            for (int c : cols) {
                int extra = colLast(c) - colFirst(c) + 1 - SCHEDE_PER_SERIE;
                for (int e = 0; e < extra && !stuck; e++) {
                    // a scheda is drawn with weight its remaining need, among those with room
                    int total = 0;
                    for (int k = 0; k < SCHEDE_PER_SERIE; k++) {
                        if (counts[k][c] < ROWS) total += need[k];
                    }
                    if (total == 0) {
                        stuck = true;
                        break;
                    }
                    int pick = rnd.nextInt(total);
                    for (int k = 0; k < SCHEDE_PER_SERIE; k++) {
                        if (counts[k][c] < ROWS) {
                            pick -= need[k];
                            if (pick < 0) {
                                counts[k][c]++;
                                need[k]--;
                                break;
                            }
                        }
                    }
                }
            }
            boolean[][][] lay = new boolean[SCHEDE_PER_SERIE][][];
            for (int k = 0; k < SCHEDE_PER_SERIE && !stuck; k++) {
                lay[k] = rowLayout(counts[k], rnd);
                stuck = (lay[k] == null);
            }
            if (!stuck) {
                return lay;
            }
        }
    }

    /**
     * Chooses the rows of each column's numbers so that every row has 5: columns with more
     * numbers first, each into the rows with most room left, ties broken at random. Null if it
     * cannot.
     */
    private static boolean[][] rowLayout(int[] colCounts, Random rnd) {
        boolean[][] lay = new boolean[ROWS][COLS];
        int[] room = new int[ROWS];
        Arrays.fill(room, NUMBERS_PER_ROW);
        List<Integer> cols = new ArrayList<Integer>();
        for (int c = 0; c < COLS; c++) {
            cols.add(c);
        }
        Collections.shuffle(cols, rnd);
        cols.sort((a, b) -> colCounts[b] - colCounts[a]);
        for (int c : cols) {
            List<Integer> rows = new ArrayList<Integer>(Arrays.asList(0, 1, 2));
            Collections.shuffle(rows, rnd);
            rows.sort((a, b) -> room[b] - room[a]);
            for (int j = 0; j < colCounts[c]; j++) {
                int r = rows.get(j);
                if (room[r] == 0) return null;
                room[r]--;
                lay[r][c] = true;
            }
        }
        return lay;
    }

    /** The Base64 of the 27 cells, row after row. */
    public static String encodeScheda(int[][] scheda) {
        byte[] cells = new byte[ROWS * COLS];
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                cells[r * COLS + c] = (byte) scheda[r][c];
            }
        }
        return Base64.getEncoder().encodeToString(cells);
    }

    /** The scheda [row][col], 0 for an empty cell, from its Base64. */
    public static int[][] decodeScheda(String scheda64) {
        byte[] cells = Base64.getDecoder().decode(scheda64.trim());
        int[][] scheda = new int[ROWS][COLS];
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                scheda[r][c] = cells[r * COLS + c];
            }
        }
        return scheda;
    }
}
