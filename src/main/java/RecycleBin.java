/**
 * Holds a four-slot array of bins; clear() empties every slot and then requests garbage
 * collection.
 */
public final class RecycleBin {
    RecycleBin[] bins = null;

    public RecycleBin(GirlDiaryCanvas game) {
        this.bins = new RecycleBin[4];
    }

    final void clear() {
        for (byte b = 0; b < 4; ++b) {
            this.bins[b] = null;
        }
        System.gc();
    }
}
