/*
 * Keeps a high-score table per mode in a record store named TankRank plus the mode number, each
 * record holding a UTF name and an int score. submitRank seeds an empty table with default entries
 * and, when given a name, writes it over the last slot and rewrites all records in descending
 * score order. loadRanks copies the table into rankNames and rankScores, and getLowestScore reads
 * the last record. Slots are record IDs 1 to rankCount, matching the IDs that addRecord hands out
 * in a new store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class RankStore {
    public static byte rankMode = 0;
    public static byte rankCount = 0;
    public static String[] rankNames = null;
    public static int[] rankScores = null;

    static {
        // rankCount is how many rows of menuFont height plus metrics[1] spacing fit in 208 pixels
        // after metrics[0], three such rows and 20 pixels are taken; e.g. metrics {40, 4} with a
        // 16-pixel font gives (208 - 40 - 60 - 20) / 20 = 4.
        rankCount = (byte) ((208 - MenuScreen.metrics[0] - (MenuScreen.metrics[1] + DrawUtil.fontHeightOf(MenuScreen.menuFont)) * 3 - 20) / (MenuScreen.metrics[1] + DrawUtil.fontHeightOf(MenuScreen.menuFont)));
    }

    public static final void initRanks() {
        // A null name makes submitRank only seed an empty store, so loadRanks finds the default
        // rows the first time.
        submitRank(new StringBuffer().append(rankMode).toString(), null, 0);
        loadRanks(new StringBuffer().append(rankMode).toString());
    }

    public static final void submitRank(String mode, String newName, int newScore) {
        try {
            RecordStore store = RecordStore.openRecordStore(new StringBuffer("TankRank").append(mode).toString(), true);
            if (store.getNumRecords() == 0) {
                String name = null;
                switch (rankMode) {
                    case 0:
                        name = "默认";
                        break;
                    case 1:
                        name = "默认";
                        break;
                    case 2:
                        name = "默认";
                        break;
                }
                // Each default score repeats the digits of rankCount - score - 1 three times, so
                // with rankCount 4 the seeded scores are 333, 222, 111 and 0, in that order.
                for (int score = 0; score < rankCount; score++) {
                    StringBuffer buffer = new StringBuffer("");
                    buffer.append(rankCount - score - 1);
                    buffer.append(rankCount - score - 1);
                    buffer.append(rankCount - score - 1);
                    addRankRecord(store, name, Integer.parseInt(buffer.toString()));
                }
            }
            if (newName != null) {
                // the new entry replaces the last slot, then all entries are re-sorted by score
                setRankRecord(store, newName, newScore, rankCount);
                // Records are read from IDs 1 to n; the nested loop swaps any later higher score
                // forward, moving its name with it, and the sorted pairs are written back to slots
                // 1 to n, leaving the lowest score in the slot the next submit overwrites.
                String[] names = new String[store.getNumRecords()];
                int[] scores = new int[names.length];
                ByteArrayInputStream inputStream = null;
                DataInputStream dataStream = null;
                for (int i = 0; i < scores.length; i++) {
                    inputStream = new ByteArrayInputStream(store.getRecord(i + 1));
                    dataStream = new DataInputStream(inputStream);
                    names[i] = dataStream.readUTF();
                    scores[i] = dataStream.readInt();
                    dataStream.close();
                }
                for (int i = 0; i < scores.length; i++) {
                    for (int j = i; j < scores.length; j++) {
                        if (scores[i] < scores[j]) {
                            int tempScore = scores[i];
                            scores[i] = scores[j];
                            scores[j] = tempScore;
                            String tempName = names[i];
                            names[i] = names[j];
                            names[j] = tempName;
                        }
                    }
                }
                for (int i = 0; i < names.length; i++) {
                    setRankRecord(store, names[i], scores[i], i + 1);
                }
                store.closeRecordStore();
                return;
            }
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            DrawUtil.printDebug(new StringBuffer("saveRank...").append(e.getMessage()).toString());
            e.printStackTrace();
            return;
        }
    }

    /**
     * Appends one name/score record; seeding relies on addRecord giving the next ID, so slots 1 to
     * rankCount get filled.
     */
    public static final void addRankRecord(RecordStore store, String name, int score) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(outputStream);
            dataStream.writeUTF(name);
            dataStream.writeInt(score);
            byte[] data = outputStream.toByteArray();
            store.addRecord(data, 0, data.length);
            dataStream.close();
            outputStream.close();
            return;
        } catch (Exception e) {
            DrawUtil.printDebug(new StringBuffer("addRecord...").append(e.getMessage()).toString());
            e.printStackTrace();
            return;
        }
    }

    /**
     * Overwrites the record with ID slot using the UTF name then int layout that loadRanks reads;
     * a failing setRecord is only logged.
     */
    public static final void setRankRecord(RecordStore store, String name, int score, int slot) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(outputStream);
            dataStream.writeUTF(name);
            dataStream.writeInt(score);
            byte[] data = outputStream.toByteArray();
            store.setRecord(slot, data, 0, data.length);
            dataStream.close();
            outputStream.close();
            return;
        } catch (Exception e) {
            DrawUtil.printDebug(new StringBuffer("setRecord...").append(e.getMessage()).toString());
            e.printStackTrace();
            return;
        }
    }

    /**
     * Both arrays are rebuilt from getNumRecords and filled from ID 1 upward; if opening the store
     * throws, they keep their previous contents.
     */
    public static final void loadRanks(String recordId) {
        try {
            RecordStore store = RecordStore.openRecordStore(new StringBuffer("TankRank").append(recordId).toString(), true);
            rankNames = new String[store.getNumRecords()];
            rankScores = new int[store.getNumRecords()];
            ByteArrayInputStream inputStream = null;
            DataInputStream dataStream = null;
            for (int i = 0; i < store.getNumRecords(); i++) {
                inputStream = new ByteArrayInputStream(store.getRecord(i + 1));
                dataStream = new DataInputStream(inputStream);
                rankNames[i] = dataStream.readUTF();
                rankScores[i] = dataStream.readInt();
            }
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    // Reads the score stored in the last record of the ranking.
    public static final int getLowestScore(String recordId) {
        // Stays 0 when the store has no records or any step throws.
        int lowestScore = 0;
        try {
            RecordStore store = RecordStore.openRecordStore(new StringBuffer("TankRank").append(recordId).toString(), true);
            ByteArrayInputStream inputStream = null;
            DataInputStream dataStream = null;
            if (store.getNumRecords() > 0) {
                inputStream = new ByteArrayInputStream(store.getRecord(store.getNumRecords()));
                dataStream = new DataInputStream(inputStream);
                dataStream.readUTF();
                lowestScore = dataStream.readInt();
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lowestScore;
    }
}
