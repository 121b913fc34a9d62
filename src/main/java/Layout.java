/**
 * The offsets in the save record "MAHE": bytes 0 to 5, shorts at 6 and 8, nine levelStars from
 * 10, then 27 shorts of starFlags and the hard-mode byte.
 */
class Layout {
    static final int starFlagsOffset = 19;
    /**
     * Offset 19 plus 27 two-byte starFlags (54 bytes) gives 73; that last byte makes 74.
     */
    static final int hardModeOffset = 73;
    static final int saveSize = 74;
}
