/**
 * The integrity table: every guarded method of GameCanvas returns at once unless its key field
 * (integrityKey0..integrityKey7) equals the entry of the same index.
 */
public final class IntegrityTable {

    /**
     * An entry's position is what pairs it with its key field, so reordering entries changes which
     * guarded methods run.
     */
    public static final int[] keys = new int[]{52901, 30430, 42249, 53614, 42220, 64555, 6996, 45535};
}
