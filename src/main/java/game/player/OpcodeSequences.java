/*
 * Builds opcode sequences in CodeBuilder objects from a pair of integers, either through
 * sequenceFor, which folds the group and variant into one key and switches on it, or through
 * sequenceAlt, which switches on the group and then tests the variant. Each branch creates a fresh
 * builder and fills it with emit, either directly or through the helpers emitRange and emitRepeat.
 * Some branches also call setLoop or setHold before the builder is returned. No state is kept
 * between calls. PlayerSprite calls sequenceFor with its state and mode when it enters a state and
 * when an airborne sequence has finished.
 */
package game.player;

/**
 * Holds only static methods, so nothing here needs an instance.
 */
public final class OpcodeSequences {

    /**
     * Turns group and variant into a key by adding a per-group offset, then builds the sequence
     * for that key, and any key without a case returns null. Only exact sums match: group 2 with
     * variant 0 gives key 3 and the eight opcodes 204 to 211, but group 2 with variant 1 gives key
     * 4 and null. Different pairs can land on one key, since group 1 with variant 3 also gives key
     * 3.
     */
    public static CodeBuilder sequenceFor(int group, int variant) {
        int key;
        switch (group) {
            case 1:
                key = variant + 0;
                break;
            case 2:
                key = variant + 3;
                break;
            case 3:
                key = variant + 9;
                break;
            // Group 4 ignores the variant and always maps to key 79.
            case 4:
                key = 79;
                break;
            case 9:
                key = variant + 36;
                break;
            case 10:
                key = variant + 12;
                break;
            case 11:
                key = variant + 15;
                break;
            case 20:
                key = variant + 90;
                break;
            // Any unlisted group maps to key 0, so it gets the case-0 sequence whatever the
            // variant is, rather than null.
            default:
                key = 0;
                break;
        }
        // Each case creates its own builder, so a returned builder is never shared between calls.
        CodeBuilder builder;
        switch (key) {
            // Key 0 emits three runs of ten 215s with 171 and 172 between the runs, for 34 opcodes
            // in all.
            case 0:
                builder = new CodeBuilder(true);
                for (int i = 0; i < 10; i += 1) {
                    builder.emit(215);
                }
                builder.emit(171);
                builder.emit(172);
                for (int i = 0; i < 10; i += 1) {
                    builder.emit(215);
                }
                builder.emit(171);
                builder.emit(172);
                for (int i = 0; i < 10; i += 1) {
                    builder.emit(215);
                }
                return builder;
            // Adds the loop index to 204, giving 204 through 211.
            case 3:
                builder = new CodeBuilder(true);
                for (int i = 0; i < 8; i += 1) {
                    builder.emit(i + 204);
                }
                return builder;
            case 9:
                builder = new CodeBuilder();
                builder.emit(183);
                builder.emit(185);
                builder.emit(184);
                builder.emit(186);
                builder.emit(187);
                return builder;
            // Opcode 212 followed by four pairs of 213 and 214, nine opcodes in all.
            case 12:
                builder = new CodeBuilder();
                builder.emit(212);
                for (int i = 0; i < 4; i += 1) {
                    builder.emit(213);
                    builder.emit(214);
                }
                return builder;
            case 15:
                builder = new CodeBuilder();
                builder.emit(117);
                builder.emit(118);
                builder.setHold(1);
                return builder;
            // emitRange with start 213 and count 2 adds 213 and 214.
            case 36:
                builder = new CodeBuilder(true);
                emitRange(builder, 213, 2);
                return builder;
            // Key 79 is opcode 188 followed by the same five opcodes that key 9 emits.
            case 79:
                builder = new CodeBuilder();
                builder.emit(188);
                builder.emit(183);
                builder.emit(185);
                builder.emit(184);
                builder.emit(186);
                builder.emit(187);
                return builder;
            // Key 90 emits 182, 173, 174 and 175, then five pairs of 176 and 177, then 174, 173
            // and 182 in reverse order, for 17 opcodes with hold 2.
            case 90:
                builder = new CodeBuilder();
                builder.emit(182);
                builder.emit(173);
                builder.emit(174);
                builder.emit(175);
                for (int i = 0; i < 5; i += 1) {
                    builder.emit(176);
                    builder.emit(177);
                }
                builder.emit(174);
                builder.emit(173);
                builder.emit(182);
                builder.setHold(2);
                return builder;
            // Keys with no case, such as 1 and 2 or any sum an unlisted variant produces, return
            // null, and the null goes to the caller as it is.
            default:
                return null;
        }
    }

    /**
     * Switches on groups 1 to 17 and, inside each, on variants 1 to 5. Unlike sequenceFor, an
     * unmatched variant inside a known group returns the builder from new CodeBuilder(true) with
     * nothing emitted, not null. Only an unknown group returns null. Groups 4, 16 and 17 have no
     * variant 3, so that pair also yields the empty builder.
     */
    public static CodeBuilder sequenceAlt(int group, int variant) {
        CodeBuilder builder;
        switch (group) {
            case 1:
                builder = new CodeBuilder(true);
                if (variant == 1) {
                    // Opcodes 31 through 34.
                    emitRange(builder, 31, 4);
                    builder.setHold(1);
                } else if (variant == 2) {
                    emitRange(builder, 29, 2);
                    builder.setHold(1);
                } else if (variant == 3) {
                    builder.emit(18);
                } else if (variant == 4) {
                    // The loop flag is changed before any opcode is emitted, so it is already off when
                    // the first one is added.
                    builder.setLoop(false);
                    // Emits 1 and 2 four times over, eight opcodes.
                    for (int i = 0; i < 4; i += 1) {
                        emitRange(builder, 1, 2);
                    }
                } else if (variant == 5) {
                    builder.setLoop(false);
                    // Emits 5 through 12, then 11 and 12 three more times, 14 opcodes in all.
                    emitRange(builder, 5, 8);
                    for (int i = 0; i < 3; i += 1) {
                        emitRange(builder, 11, 2);
                    }
                }
                return builder;
            case 2:
                builder = new CodeBuilder(true);
                // Variants 1 and 2 build the same sequence in this group.
                if (variant == 1) {
                    builder.emit(68);
                    builder.emit(69);
                    builder.setHold(1);
                } else if (variant == 2) {
                    builder.emit(68);
                    builder.emit(69);
                    builder.setHold(1);
                } else if (variant == 3) {
                    builder.setLoop(false);
                    // Opcodes 56 through 67.
                    emitRange(builder, 56, 12);
                    builder.setHold(1);
                } else if (variant == 4) {
                    builder.setLoop(false);
                    for (int i = 0; i < 2; i += 1) {
                        // Emits 37, 38 and 39 twice.
                        emitRange(builder, 37, 3);
                    }
                } else if (variant == 5) {
                    builder.setLoop(false);
                    // Two runs with a gap between them: 42 to 44, then 49 to 53.
                    emitRange(builder, 42, 3);
                    emitRange(builder, 49, 5);
                }
                return builder;
            case 3:
                builder = new CodeBuilder(true);
                if (variant == 1) {
                    emitRange(builder, 116, 4);
                    builder.setHold(1);
                } else if (variant == 2) {
                    emitRange(builder, 104, 6);
                } else if (variant == 3) {
                    builder.setLoop(false);
                    emitRange(builder, 92, 11);
                } else if (variant == 4) {
                    builder.setLoop(false);
                    for (int i = 0; i < 2; i += 1) {
                        emitRange(builder, 71, 4);
                    }
                } else if (variant == 5) {
                    builder.setLoop(false);
                    emitRange(builder, 81, 10);
                    // Emits 81 through 90, then 89 and 90 again, so the last two opcodes repeat.
                    emitRange(builder, 89, 2);
                }
                return builder;
            case 4:
                builder = new CodeBuilder(true);
                if (variant == 1) {
                    emitRange(builder, 141, 4);
                    builder.setHold(1);
                } else if (variant == 2) {
                    emitRange(builder, 136, 5);
                } else if (variant == 4) {
                    builder.setLoop(false);
                    for (int i = 0; i < 2; i += 1) {
                        emitRange(builder, 121, 2);
                    }
                } else if (variant == 5) {
                    builder.setLoop(false);
                    // Emits 121 through 134, while variant 4 uses only the first two of that run.
                    emitRange(builder, 121, 14);
                }
                return builder;
            case 5:
                builder = new CodeBuilder(true);
                if (variant == 1) {
                    // Ten 170s followed by a single 171.
                    emitRepeat(builder, 170, 10);
                    builder.emit(171);
                } else if (variant == 2) {
                    // Opcodes 162 through 169.
                    emitRange(builder, 162, 8);
                } else if (variant == 3) {
                    builder.setLoop(false);
                    emitRange(builder, 156, 6);
                } else if (variant == 4) {
                    builder.setLoop(false);
                    for (int i = 0; i < 2; i += 1) {
                        emitRange(builder, 146, 2);
                    }
                } else if (variant == 5) {
                    builder.setLoop(false);
                    // Emits 146 through 154, while variant 4 repeats only 146 and 147.
                    emitRange(builder, 146, 9);
                }
                return builder;
            case 6:
                builder = new CodeBuilder(true);
                if (variant == 1) {
                    emitRange(builder, 218, 4);
                    builder.setHold(1);
                } else if (variant == 2) {
                    emitRange(builder, 206, 4);
                } else if (variant == 3) {
                    // Variants 3 to 5 of this group replace the builder with one from the
                    // no-argument constructor instead of calling setLoop(false). This is the only
                    // group that does so.
                    builder = new CodeBuilder();
                    emitRange(builder, 196, 9);
                } else if (variant == 4) {
                    builder = new CodeBuilder();
                    emitRange(builder, 173, 6);
                } else if (variant == 5) {
                    builder = new CodeBuilder();
                    // Emits 177 through 194, which overlaps variant 4's run of 173 to 178 at 177
                    // and 178.
                    emitRange(builder, 177, 18);
                }
                return builder;
            case 7:
                builder = new CodeBuilder(true);
                if (variant == 1) {
                    emitRange(builder, 260, 4);
                    builder.setHold(1);
                } else if (variant == 2) {
                    emitRange(builder, 248, 4);
                } else if (variant == 3) {
                    builder.setLoop(false);
                    emitRange(builder, 240, 7);
                } else if (variant == 4) {
                    builder.setLoop(false);
                    for (int i = 0; i < 2; i += 1) {
                        emitRange(builder, 227, 2);
                    }
                } else if (variant == 5) {
                    builder.setLoop(false);
                    emitRange(builder, 227, 12);
                }
                return builder;
            case 8:
                builder = new CodeBuilder(true);
                if (variant == 1) {
                    emitRange(builder, 304, 4);
                    builder.setHold(1);
                } else if (variant == 2) {
                    emitRange(builder, 292, 6);
                } else if (variant == 3) {
                    builder.setLoop(false);
                    emitRange(builder, 283, 8);
                } else if (variant == 4) {
                    builder.setLoop(false);
                    for (int i = 0; i < 4; i += 1) {
                        emitRange(builder, 265, 2);
                    }
                } else if (variant == 5) {
                    builder.setLoop(false);
                    // Emits 265 to 269, then 274 to 281, so 270 to 273 are skipped.
                    emitRange(builder, 265, 5);
                    emitRange(builder, 274, 8);
                }
                return builder;
            case 9:
                builder = new CodeBuilder(true);
                if (variant == 1) {
                    emitRange(builder, 345, 4);
                    builder.setHold(1);
                } else if (variant == 2) {
                    emitRange(builder, 341, 4);
                } else if (variant == 3) {
                    builder.setLoop(false);
                    // Opcodes 334 through 340.
                    emitRange(builder, 334, 7);
                } else if (variant == 4) {
                    builder.setLoop(false);
                    for (int i = 0; i < 4; i += 1) {
                        // Emits 309 and 310 four times.
                        emitRange(builder, 309, 2);
                    }
                } else if (variant == 5) {
                    builder.setLoop(false);
                    // Emits 313 to 322, then 329 to 332.
                    emitRange(builder, 313, 10);
                    emitRange(builder, 329, 4);
                }
                return builder;
            case 10:
                builder = new CodeBuilder(true);
                if (variant == 1) {
                    emitRange(builder, 390, 4);
                    builder.setHold(1);
                } else if (variant == 2) {
                    emitRange(builder, 388, 2);
                } else if (variant == 3) {
                    builder.setLoop(false);
                    // Opcodes 371 through 387.
                    emitRange(builder, 371, 17);
                } else if (variant == 4) {
                    builder.setLoop(false);
                    // Emits 354 and 355 once, then 356 and 357 three times.
                    emitRange(builder, 354, 2);
                    for (int i = 0; i < 3; i += 1) {
                        emitRange(builder, 356, 2);
                    }
                } else if (variant == 5) {
                    builder.setLoop(false);
                    emitRange(builder, 354, 16);
                }
                return builder;
            case 11:
                builder = new CodeBuilder(true);
                if (variant == 1) {
                    emitRange(builder, 425, 4);
                    builder.setHold(1);
                } else if (variant == 2) {
                    emitRange(builder, 425, 4);
                    builder.setHold(1);
                } else if (variant == 3) {
                    // Emits 425 to 428 twice, then 420 and 421, then nine more 421s, then 425 to
                    // 428 twice again, for 27 opcodes.
                    builder.setLoop(false);
                    for (int i = 0; i < 2; i += 1) {
                        emitRange(builder, 425, 4);
                    }
                    emitRange(builder, 420, 2);
                    emitRepeat(builder, 421, 9);
                    for (int i = 0; i < 2; i += 1) {
                        emitRange(builder, 425, 4);
                    }
                } else if (variant == 4) {
                    builder.setLoop(false);
                    for (int i = 0; i < 2; i += 1) {
                        emitRange(builder, 402, 3);
                    }
                } else if (variant == 5) {
                    builder.setLoop(false);
                    // Emits 402 through 411, which contains the 402 to 404 run that variant 4
                    // repeats.
                    emitRange(builder, 402, 10);
                }
                return builder;
            case 12:
                builder = new CodeBuilder(true);
                if (variant == 1) {
                    emitRange(builder, 482, 4);
                    builder.setHold(1);
                } else if (variant == 2) {
                    emitRange(builder, 470, 6);
                } else if (variant == 3) {
                    builder.setLoop(false);
                    emitRange(builder, 451, 18);
                } else if (variant == 4) {
                    builder.setLoop(false);
                    // Emits 430 and 431 six times, 12 opcodes.
                    for (int i = 0; i < 6; i += 1) {
                        emitRange(builder, 430, 2);
                    }
                } else if (variant == 5) {
                    builder.setLoop(false);
                    emitRange(builder, 433, 17);
                }
                return builder;
            case 13:
                builder = new CodeBuilder(true);
                // Variants 1 and 2 both emit 524 through 531 and set no hold.
                if (variant == 1) {
                    emitRange(builder, 524, 8);
                } else if (variant == 2) {
                    emitRange(builder, 524, 8);
                } else if (variant == 3) {
                    builder.setLoop(false);
                    // Emits 517 to 523, then 518 to 523, then 517 to 523 again; the middle run
                    // starts one later, so 517 never appears twice in a row.
                    emitRange(builder, 517, 7);
                    emitRange(builder, 518, 6);
                    emitRange(builder, 517, 7);
                } else if (variant == 4) {
                    builder.setLoop(false);
                    for (int i = 0; i < 2; i += 1) {
                        emitRange(builder, 498, 2);
                    }
                } else if (variant == 5) {
                    builder.setLoop(false);
                    emitRange(builder, 498, 13);
                }
                return builder;
            case 14:
                builder = new CodeBuilder(true);
                if (variant == 1) {
                    emitRange(builder, 582, 4);
                    builder.setHold(1);
                } else if (variant == 2) {
                    emitRange(builder, 570, 6);
                } else if (variant == 3) {
                    builder.setLoop(false);
                    // Emits 548 to 560, then 549 to 552, then 548 on its own.
                    emitRange(builder, 548, 13);
                    emitRange(builder, 549, 4);
                    builder.emit(548);
                } else if (variant == 4) {
                    builder.setLoop(false);
                    // Emits 532 and 533 four times.
                    for (int i = 0; i < 4; i += 1) {
                        emitRange(builder, 532, 2);
                    }
                } else if (variant == 5) {
                    builder.setLoop(false);
                    // Opcodes 533 through 546.
                    emitRange(builder, 533, 14);
                }
                return builder;
            case 15:
                builder = new CodeBuilder(true);
                if (variant == 1) {
                    emitRange(builder, -1, 1);
                } else if (variant == 2) {
                    emitRange(builder, -1, 1);
                } else if (variant == 3) {
                    builder.setLoop(false);
                    emitRange(builder, -1, 5);
                } else if (variant == 4) {
                    builder.setLoop(false);
                    emitRange(builder, -1, 6);
                } else if (variant == 5) {
                    builder.setLoop(false);
                    emitRange(builder, -1, 6);
                }
                return builder;
            case 16:
                builder = new CodeBuilder(true);
                if (variant == 1) {
                    emitRange(builder, -1, 1);
                } else if (variant == 2) {
                    emitRange(builder, -1, 1);
                } else if (variant == 4) {
                    builder.setLoop(false);
                    emitRange(builder, -1, 6);
                } else if (variant == 5) {
                    builder.setLoop(false);
                    emitRange(builder, -1, 6);
                }
                return builder;
            case 17:
                builder = new CodeBuilder(true);
                if (variant == 1) {
                    emitRange(builder, -1, 1);
                } else if (variant == 2) {
                    emitRange(builder, -1, 1);
                } else if (variant == 4) {
                    builder.setLoop(false);
                    emitRange(builder, -1, 3);
                    emitRange(builder, -1, 3);
                } else if (variant == 5) {
                    builder.setLoop(false);
                    emitRange(builder, -1, 3);
                    emitRange(builder, -1, 3);
                }
                return builder;
            default:
                return null;
        }
    }

    /**
     * Emits count consecutive values beginning at start, so a start of 31 with a count of 4 gives
     * 31, 32, 33 and 34. A count of zero or less emits nothing.
     */
    private static void emitRange(CodeBuilder builder, int start, int count) {
        for (int i = 0; i < count; i += 1) {
            builder.emit(start + i);
        }
    }

    /**
     * Emits the same opcode count times, and a count of zero or less emits nothing.
     */
    private static void emitRepeat(CodeBuilder builder, int opcode, int count) {
        for (int i = 0; i < count; i += 1) {
            builder.emit(opcode);
        }
    }
}
