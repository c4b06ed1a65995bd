/*
 * Decodes a protobuf-encoded tombstone byte array into a plain-text crash report. describe wraps
 * parse, which walks the top-level fields with a Reader and hands nested messages to signal,
 * thread and logBuffer as sub-readers. Each sub-reader shares the byte array but keeps its own
 * position and end, so nested parsing stays inside its enclosing field. The report holds the
 * signal line, the abort message and causes, and the backtrace of the thread whose id matches the
 * crashed id (at most 48 frames). It ends with at most the last 40 logcat lines.
 */
package org.zalrotra.dobutsunomori;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Minimal tombstone protobuf decoder, enough to extract the signal, the crashed thread's backtrace
 * (file + relative pc per frame) and the logcat tail into a plain-text report.
 */
final class Tombstone {
    private Tombstone() {
    }

    /**
     * Any exception or error thrown while decoding becomes a one-line message holding the
     * throwable's text, so callers always get a string.
     */
    static String describe(byte[] proto) {
        try {
            return parse(proto);
        } catch (Throwable t) {
            return "(tombstone: " + t + ")\n";
        }
    }

    private static final class Frame {
        String function = "", file = "";
        long relPc, functionOffset;
    }

    private static final class ThreadInfo {
        int id;
        String name = "";
        List<Frame> frames = new ArrayList<>();
    }

    /**
     * crashedId starts at -1, so a tombstone without field 6 prints no backtrace for threads with
     * non-negative ids.
     */
    private static String parse(byte[] bytes) {
        Reader r = new Reader(bytes, 0, bytes.length);
        String sig = "";
        int crashedId = -1;
        List<ThreadInfo> threads = new ArrayList<>();
        String abort = "";
        List<String> causes = new ArrayList<>();
        List<String> logcat = new ArrayList<>();
        // Fields are matched on both number and wire type; a known number with an unexpected wire
        // type falls through to skip, which keeps the cursor aligned.
        while (r.next()) {
            if (r.field == 6 && r.wire == 0) {
                crashedId = (int) r.varint();
            } else if (r.field == 10 && r.wire == 2) {
                sig = signal(r.message());
            } else if (r.field == 14 && r.wire == 2) {
                abort = r.string();
            } else if (r.field == 15 && r.wire == 2) {
                Reader c = r.message();
                while (c.next()) {
                    if (c.field == 1 && c.wire == 2) causes.add(c.string()); else c.skip();
                }
            } else if (r.field == 16 && r.wire == 2) {
                // Each field 16 entry wraps a thread in its field 2; threads are kept in the order
                // they are read.
                Reader e = r.message();
                while (e.next()) {
                    if (e.field == 2 && e.wire == 2) threads.add(thread(e.message())); else e.skip();
                }
            } else if (r.field == 18 && r.wire == 2) {
                logBuffer(r.message(), logcat);
            } else {
                r.skip();
            }
        }
        // sig stays empty when field 10 is absent, so the report then starts directly with the
        // abort message or causes.
        StringBuilder out = new StringBuilder(sig);
        if (!abort.isEmpty()) out.append("abort message: ").append(abort).append('\n');
        for (String c : causes) out.append("cause: ").append(c).append('\n');
        for (ThreadInfo t : threads) {
            // Every thread whose id equals crashedId is printed, so duplicate ids print more than
            // one backtrace.
            if (t.id != crashedId) continue;
            out.append("thread ").append(t.id).append(" \"").append(t.name).append("\":\n");
            for (int i = 0, n = t.frames.size(); i < n && i < 48; i++) {
                Frame f = t.frames.get(i);
                String file = f.file;
                // Keeps only the text after the last slash, e.g. "/a/b/lib.so" becomes "lib.so".
                int s = file.lastIndexOf('/');
                if (s >= 0) file = file.substring(s + 1);
                // For i = 3 and relPc 0x1a2b this yields "  #03 lib.so+0x1a2b".
                out.append(String.format(Locale.ROOT, "  #%02d %s+0x%x", i, file, f.relPc));
                if (!f.function.isEmpty()) out.append(" (").append(f.function).append('+').append(f.functionOffset).append(')');
                out.append('\n');
            }
        }
        if (!logcat.isEmpty()) {
            out.append("--- logcat (this process) ---\n");
            // Keeps the tail: with 100 lines the loop starts at index 60, with 10 lines at 0.
            for (int i = Math.max(0, logcat.size() - 40); i < logcat.size(); i++) out.append(logcat.get(i)).append('\n');
        }
        return out.toString();
    }

    private static String signal(Reader s) {
        int number = 0, code = 0;
        String name = "", codeName = "";
        long addr = 0;
        boolean hasAddr = false;
        while (s.next()) {
            switch (s.field) {
                case 1: number = (int) s.varint(); break;
                case 2: name = s.string(); break;
                case 3: code = (int) s.varint(); break;
                case 4: codeName = s.string(); break;
                // The address is printed only when field 8 is non-zero; both values are stored, so
                // their order in the message does not matter.
                case 9: addr = s.varint(); break;
                case 8: hasAddr = s.varint() != 0; break;
                default: s.skip(); break;
            }
        }
        StringBuilder out = new StringBuilder().append("signal ").append(number)
                .append(" (").append(name).append("), code ").append(code).append(" (").append(codeName).append(')');
        if (hasAddr) out.append(String.format(Locale.ROOT, ", fault addr 0x%x", addr));
        return out.append('\n').toString();
    }

    /**
     * Each field 4 message becomes one Frame, appended in the order read, which is the order the
     * frames are printed.
     */
    private static ThreadInfo thread(Reader t) {
        ThreadInfo info = new ThreadInfo();
        while (t.next()) {
            if (t.field == 1 && t.wire == 0) {
                info.id = (int) t.varint();
            } else if (t.field == 2 && t.wire == 2) {
                info.name = t.string();
            } else if (t.field == 4 && t.wire == 2) {
                Reader f = t.message();
                Frame frame = new Frame();
                while (f.next()) {
                    if (f.field == 1 && f.wire == 0) frame.relPc = f.varint();
                    else if (f.field == 4 && f.wire == 2) frame.function = f.string();
                    else if (f.field == 5 && f.wire == 0) frame.functionOffset = f.varint();
                    else if (f.field == 6 && f.wire == 2) frame.file = f.string();
                    else f.skip();
                }
                info.frames.add(frame);
            } else {
                t.skip();
            }
        }
        return info;
    }

    private static void logBuffer(Reader lb, List<String> out) {
        while (lb.next()) {
            if (lb.field == 2 && lb.wire == 2) {
                Reader line = lb.message();
                int prio = 0;
                String tag = "", msg = "", ts = "";
                while (line.next()) {
                    if (line.field == 4 && line.wire == 0) prio = (int) line.varint();
                    else if (line.field == 5 && line.wire == 2) tag = line.string();
                    else if (line.field == 6 && line.wire == 2) msg = line.string();
                    else if (line.field == 1 && line.wire == 2) ts = line.string();
                    else line.skip();
                }
                // Priorities 2 to 7 map in order to V, D, I, W, E, F, e.g. prio 4 gives 'I';
                // anything else gives '?'.
                char lvl = (prio >= 2 && prio <= 7) ? "VDIWEF".charAt(prio - 2) : '?';
                out.add(ts + " " + lvl + "/" + tag + ": " + msg.trim());
            } else {
                lb.skip();
            }
        }
    }

    /** Cursor over a proto-wire byte range; nested parsers operate on sub-readers. */
    private static final class Reader {
        private final byte[] b;
        private int p;
        private final int end;
        /**
         * Set by next() and read by callers and skip() to decide how to consume the current value.
         */
        int field, wire;

        Reader(byte[] b, int off, int len) {
            this.b = b;
            this.p = off;
            // end is clamped to the array length, so a range that runs past the array stops at its
            // last byte.
            this.end = Math.min(off + len, b.length);
        }

        /**
         * The tag's low three bits are the wire type and the rest the field number, e.g. tag 82
         * gives field 10, wire 2.
         */
        boolean next() {
            if (p >= end) return false;
            long tag = varint();
            field = (int) (tag >>> 3);
            wire = (int) (tag & 7);
            return true;
        }

        long varint() {
            long r = 0;
            // Reads little-endian 7-bit groups until a byte with the high bit clear, the range
            // end, or 64 bits of shift; bytes 0xAC 0x02 give 44 + 2·128 = 300.
            for (int shift = 0; p < end && shift < 64; shift += 7) {
                byte x = b[p++];
                r |= (long) (x & 0x7F) << shift;
                if ((x & 0xFF) < 0x80) break;
            }
            return r;
        }

        private int len() {
            long l = varint();
            // Negative or oversized lengths are cut to the bytes remaining, so message() and
            // string() never step past end.
            return (l < 0 || l > end - p) ? end - p : (int) l;
        }

        Reader message() {
            int l = len();
            // The sub-reader covers [p, p+l); the parent then moves past it, so its next call to
            // next() sees the following field.
            Reader r = new Reader(b, p, l);
            p += l;
            return r;
        }

        String string() {
            int l = len();
            String s = new String(b, p, l, StandardCharsets.UTF_8);
            p += l;
            return s;
        }

        /**
         * Wire types 1 and 5 are fixed 8 and 4 bytes; an unknown wire type jumps to end, which
         * ends this reader's loop since next() stops once p reaches or passes end.
         */
        void skip() {
            switch (wire) {
                case 0: varint(); break;
                case 1: p += 8; break;
                // len() moves p past the length's varint first, so it is read before adding.
                case 2: { int l = len(); p += l; break; }
                case 5: p += 4; break;
                default: p = end; break;
            }
        }
    }
}
