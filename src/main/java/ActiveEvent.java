/**
 * Runs one of the level's event scripts (GameScreen.frameData, read by loadFrames from map entry
 * 1). Each track is a list of timed records of ops; the event's time stands still while it waits
 * for a dialogue, a message, a prompt, a button mash, a choice or a full-screen text. A skipped or
 * finished event runs its remaining records at once, with only the effect ops below 100.
 */
class ActiveEvent {
    /** The last result: the yes/no selection, or 0 for a passed and 1 for a failed prompt or mash. */
    int choice;
    /**
     * Set while a key-driven dialogue or message is open; DialogueBox and clearMessage clear it, so
     * the end of any message also clears it and the event waits on an open dialogue by itself.
     */
    boolean awaitingKey;
    boolean finished;
    boolean interactive;
    /** The script index. */
    int scene;
    boolean showChoice;
    /** Set when the player skips the event; GameScreen then runs it to its end. */
    boolean skipped;
    boolean started;
    /** Set by GameScreen.showBigMessage when the message waits for a key. */
    boolean stopped;
    /** The event may be skipped now: the right soft key is shown. */
    boolean skippable;

    private byte[][] tracks;
    private int[] pos;
    private int[] opsLeft;
    private int[] recordsLeft;
    private int time;
    private int waitOp;
    private int mashStart;
    private int mashGain;
    private boolean held;
    private boolean ended;

    /** The index of the script whose id is the trigger's parameter, or -1. */
    static int lookup(int id) {
        // Searches from the end, so with duplicate ids the highest index wins; with no match the
        // loop stops at -1.
        int i = GameScreen.frameDurations.length - 1;
        while (i >= 0 && GameScreen.frameDurations[i] != id) {
            i--;
        }
        return i;
    }

    void start(int id, Object owner) {
        scene = id;
        // Each track of the script has its own read position, pending op count and remaining
        // record count, all sized to the script's track count.
        tracks = GameScreen.frameData[id];
        pos = new int[tracks.length];
        opsLeft = new int[tracks.length];
        recordsLeft = new int[tracks.length];
        init();
    }

    /** Rewinds the script; the event does not run until begin. */
    void init() {
        for (int k = 0; k < tracks.length; k++) {
            byte[] track = tracks[k];
            // A track's last two bytes give the unsigned offset of its first record, and the two
            // bytes before that offset give its record count. Each record is a 2-byte unsigned
            // start time, a 1-byte op count, then the ops.
            pos[k] = readShort(track, track.length - 2) & 0xffff;
            recordsLeft[k] = readShort(track, pos[k] - 2);
            opsLeft[k] = 0;
        }
        time = 0;
        waitOp = 0;
        choice = 0;
        held = ended = started = finished = skipped = awaitingKey = stopped = showChoice = false;
    }

    /** Rewinds the script and runs it; the first track's flags say who has control and if it may be skipped. */
    void begin() {
        init();
        started = true;
        // Both flags come from byte 1 of the first track: bit 0 sets interactive and bit 1 sets
        // skippable.
        interactive = (tracks[0][1] & 1) != 0;
        skippable = (tracks[0][1] & 2) != 0;
    }

    boolean isRunning() {
        return started && !ended;
    }

    boolean isDone() {
        return ended;
    }

    /** Keeps the event's time still for the next step (a full-screen text page is shown). */
    void hold() {
        held = true;
    }

    /** Ends the event: the next step runs its remaining records without waiting. */
    void finish() {
        finished = true;
    }

    void stop() {
        ended = true;
    }

    void step() {
        // A skip press only sets skipped and uses up this tick; the records run fast from the next
        // step on.
        if (skippable && GameScreen.isAnyKeyPressed(65536)) {
            skipped = true;
            skippable = false;
            return;
        }
        // A hold freezes exactly one step and is cleared by it.
        if (held) {
            held = false;
            return;
        }
        boolean fast = finished || skipped;
        // Fast mode drops any pending wait or choice so that nothing can stall the run to the end.
        if (fast) {
            waitOp = 0;
            showChoice = false;
        } else if (awaitingKey || GameScreen.dialog != null && GameScreen.dialog.isKeyDriven() || waiting()) {
            return;
        }
        boolean unfinished = false;
        for (int k = 0; k < tracks.length; k++) {
            byte[] track = tracks[k];
            while (opsLeft[k] > 0 || recordsLeft[k] > 0) {
                int offset = pos[k];
                if (opsLeft[k] == 0) {
                    // A record runs on the first step where time has reached its start time. Time
                    // counts from 0 and rises once per step that reaches the end of the loop, so a
                    // record stamped 3 runs on the fourth such step.
                    if (!fast && (readShort(track, offset) & 0xffff) > time) {
                        break;
                    }
                    opsLeft[k] = track[offset + 2];
                    recordsLeft[k]--;
                    pos[k] = offset + 3;
                    continue;
                }
                int op = track[offset];
                // The position moves past the op before it runs: op codes of 100 and above take
                // GameScreen.lookupLength(op) operand bytes, 11 to 99 take 4, and 10 or below take
                // none. For example, op 11 at offset 20 puts the next op at 25.
                pos[k] = offset + 1 + (op >= 100 ? GameScreen.lookupLength(op) : op > 10 ? 4 : 0);
                opsLeft[k]--;
                // In fast mode, ops of 100 and above (dialogue, messages, prompts, choices and
                // text) are skipped, so only the effect ops take place.
                if (op < 100 || !fast) {
                    runOp(op, track, offset + 1);
                }
                // Returning here leaves time unchanged and skips the later tracks for this step.
                // The next unblocked step resumes at the following op, because pos and opsLeft
                // were already advanced.
                if (!fast && (awaitingKey || waitOp != 0)) {
                    return;
                }
            }
            unfinished |= recordsLeft[k] > 0;
        }
        // The event ends only after every track has used up all its records and ops.
        if (unfinished) {
            time++;
        } else {
            ended = true;
            skippable = false;
        }
    }

    /** True while a prompt, a button mash or a choice is still going; a finished one sets the result. */
    private boolean waiting() {
        int result;
        if (waitOp == 102) {
            // A slot result of 0 means still going; otherwise the result minus 1 becomes choice.
            result = GameScreen.pollSlotResult();
            if (result == 0) {
                return true;
            }
            GameScreen.resetSlots();
            choice = result - 1;
        } else if (waitOp == 106) {
            // updateProgress returns 2 while the mash is going. Otherwise 1 becomes choice 0
            // (passed) and 0 becomes choice 1 (failed).
            result = GameScreen.updateProgress(16416, mashStart, 100, mashGain);
            if (result == 2) {
                return true;
            }
            choice = 1 - result;
        } else if (waitOp == 111) {
            // These are the masks Actor2 uses for left (choice 0), right (choice 1) and fire
            // (confirm). A left or right press only moves the selection; the wait stays open until
            // fire clears showChoice.
            if (GameScreen.isAnyKeyPressed(4112)) {
                choice = 0;
            } else if (GameScreen.isAnyKeyPressed(8256)) {
                choice = 1;
            } else if (GameScreen.isAnyKeyPressed(16416)) {
                showChoice = false;
                waitOp = 0;
            }
            return showChoice;
        }
        waitOp = 0;
        return false;
    }

    /** A little-endian signed 16-bit number. */
    private static int readShort(byte[] data, int offset) {
        // The low byte is masked and the high byte keeps its sign, so bytes 0x34 0x12 give 4660
        // and 0xFF 0xFF give -1. Callers mask with 0xffff to read it unsigned, e.g. 65535.
        return (short) (data[offset] & 255 | data[offset + 1] << 8);
    }

    /** Runs op with its operands at offset. */
    private void runOp(int op, byte[] track, int offset) {
        switch (op) {
            case 1:
                GameScreen.showLetterbox();
                break;
            case 2:
                GameScreen.hideLetterbox();
                break;
            case 3:
                GameScreen.setFadeIn();
                break;
            case 4:
                GameScreen.setFadeOut();
                break;
            case 11:
                // The scroll speed is stored before setMode runs, so the new mode starts with it.
                GameScreen.autoScrollSpeed = readShort(track, offset + 2);
                GameScreen.setMode(readShort(track, offset));
                break;
            case 12:
                GameScreen.followTarget(GameScreen.findActorById(readShort(track, offset)), readShort(track, offset + 2));
                break;
            case 100:
            case 101:
                int first = readShort(track, offset) & 0xffff;
                int last = readShort(track, offset + 2) & 0xffff;
                if (op == 101) {
                    // Op 101 shows a single line chosen by the last result: the first operand when
                    // choice is 0, the second otherwise.
                    first = last = choice == 0 ? first : last;
                }
                GameScreen.dialog = new DialogueBox();
                GameScreen.dialog.open(null, GameScreen.sprites[4], false, first, last, readShort(track, offset + 4));
                break;
            case 102:
                // Three symbol bytes follow the two shorts, and the sign of the first one is
                // passed to initSlots as its flag.
                for (int i = 0; i < 3; i++) {
                    GameScreen.slotSymbols[i] = track[offset + 4 + i];
                }
                GameScreen.initSlots(readShort(track, offset), readShort(track, offset + 2), track[offset + 4] < 0);
                waitOp = op;
                break;
            case 104:
                GameScreen.showMessage(readShort(track, offset) & 0xffff, readShort(track, offset + 2));
                break;
            case 105:
                GameScreen.showBigMessage(readShort(track, offset) & 0xffff, readShort(track, offset + 2));
                // showBigMessage sets stopped when the message waits for a key; copying and
                // clearing it here makes step wait only for that kind of message.
                awaitingKey = stopped;
                stopped = false;
                break;
            case 106:
                // Both values are kept for waiting(), which passes them to
                // GameScreen.updateProgress on every step until the mash ends.
                mashStart = readShort(track, offset);
                mashGain = readShort(track, offset + 2);
                waitOp = op;
                break;
            case 108:
                GameScreen.fullTextId = readShort(track, offset) & 0xffff;
                GameScreen.lastFullTextId = readShort(track, offset + 2) & 0xffff;
                GameScreen.fullTextMode = 0;
                GameScreen.useCachedText = false;
                break;
            case 111:
                // The operand sets the selection shown when the choice first opens.
                choice = readShort(track, offset);
                showChoice = true;
                waitOp = op;
                break;
            default:
                break;
        }
    }
}
