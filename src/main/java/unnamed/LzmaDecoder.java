/*
 * Implements the LZMA range decoder and its adaptive model. Every coded bit goes through bit(),
 * which splits range by an 11-bit probability and then moves that probability a thirty-second of
 * the way toward the bit seen; the bit trees and the length and distance coders are all built on
 * it. decodeChunk alternates literals and matches, keeping the last four distances and a 12-value
 * state that selects probability contexts. Probabilities, state and distances carry over between
 * decodeChunk calls until reset clears them.
 */
package unnamed;

import java.io.IOException;

/**
 * An LZMA decoder that unpacks into one flat output buffer, which is also its dictionary, as the
 * 7z reader in TuneUtils drives it: setProperties takes the lc/lp/pb byte, reset restarts the
 * coder state, initRangeDecoder points it at packed bytes of the input and decodeChunk unpacks
 * until outPos reaches a limit. LZMA2 chunks move dictStart when the dictionary restarts; matches
 * never reach before it.
 */
public final class LzmaDecoder {
    /**
     * States 0 to 6 mean the last item was a literal, and 7 and up mean a match or repeat; the
     * updates in decodeChunk and decodeLiteral keep it within 0 to 11.
     */
    private static final int NUM_STATES = 12;
    /**
     * Slots below 14 take their low bits from posDecoders; slot 14 and up take direct bits plus
     * four bits from align.
     */
    private static final int END_POS_MODEL_INDEX = 14;
    private static final int NUM_FULL_DISTANCES = 128;
    private static final int MATCH_MIN_LEN = 2;

    public final byte[] outBuf;
    public int outPos;
    public int dictStart;

    private final byte[] in;
    private int inPos;
    private int inEnd;
    /**
     * Range and code are unsigned 32-bit values held in ints, hence the compareUnsigned tests and
     * the >>> shifts.
     */
    private int range;
    private int code;

    private int lc;
    private int lp;
    private int pb;
    private short[] literal = new short[0];
    private final short[] isMatch = new short[NUM_STATES << 4];
    private final short[] isRep = new short[NUM_STATES];
    private final short[] isRepG0 = new short[NUM_STATES];
    private final short[] isRepG1 = new short[NUM_STATES];
    private final short[] isRepG2 = new short[NUM_STATES];
    private final short[] isRep0Long = new short[NUM_STATES << 4];
    private final short[] posSlot = new short[4 << 6];
    private final short[] posDecoders = new short[1 + NUM_FULL_DISTANCES - END_POS_MODEL_INDEX];
    private final short[] align = new short[1 << 4];
    /**
     * The layout is two choice bits, then 16 low trees and 16 middle trees of 8 entries each (one
     * per posState), then one 256-entry high tree.
     */
    private final short[] lenCoder = new short[2 + (16 << 3) + (16 << 3) + 256];
    private final short[] repLenCoder = new short[2 + (16 << 3) + (16 << 3) + 256];

    private int state;
    private int rep0;
    private int rep1;
    private int rep2;
    private int rep3;
    /** Bytes of a match that the last chunk's limit cut off; the next chunk copies them first. */
    private int pendingLen;

    public LzmaDecoder(int outSize, byte[] in) {
        this.outBuf = new byte[outSize];
        this.in = in;
    }

    /** The properties byte: lc = p % 9, lp = p / 9 % 5, pb = p / 45. */
    public final void setProperties(int p) {
        this.lc = p % 9;
        this.lp = p / 9 % 5;
        this.pb = p / 45;
        // For example p = 93 gives lc 3, lp 0 and pb 2, and 0x300 << 3 = 6144 literal
        // probabilities.
        this.literal = new short[0x300 << (this.lc + this.lp)];
    }

    /** Every probability back to one half, the state to a literal one and all distances to 0. */
    public final void reset() {
        for (short[] probs : new short[][]{this.literal, this.isMatch, this.isRep, this.isRepG0, this.isRepG1,
                this.isRepG2, this.isRep0Long, this.posSlot, this.posDecoders, this.align, this.lenCoder, this.repLenCoder}) {
            java.util.Arrays.fill(probs, (short) 1024);
        }
        this.state = 0;
        this.rep0 = this.rep1 = this.rep2 = this.rep3 = 0;
        this.pendingLen = 0;
    }

    /** Starts the range decoder on the input bytes from start up to end; the first byte is 0. */
    public final void initRangeDecoder(int start, int end) throws IOException {
        this.inPos = start;
        this.inEnd = end;
        if (end - start < 5 || this.in[start] != 0) {
            throw new IOException("LZMA: bad range coder start");
        }
        this.inPos++;
        this.range = -1;
        this.code = 0;
        for (int i = 0; i < 4; i++) {
            this.code = (this.code << 8) | nextByte();
        }
    }

    /**
     * Unpacks until outPos reaches outLimit. An end marker stops it early where endAllowed is set,
     * and is an error otherwise.
     */
    public final void decodeChunk(int outLimit, boolean endAllowed) throws IOException {
        if (outLimit > this.outBuf.length) {
            throw new IOException("LZMA: output past its declared size");
        }
        // Finishes a match that the previous call stopped at its limit, using rep0, which still
        // holds that match's distance.
        copyMatch(outLimit);
        int pbMask = (1 << this.pb) - 1;
        while (this.outPos < outLimit) {
            // Position counts from dictStart, so posState and the literal context restart with the
            // dictionary.
            int pos = this.outPos - this.dictStart;
            int posState = pos & pbMask;
            if (bit(this.isMatch, (this.state << 4) + posState) == 0) {
                decodeLiteral(pos);
                continue;
            }
            int len;
            if (bit(this.isRep, this.state) == 0) {
                this.rep3 = this.rep2;
                this.rep2 = this.rep1;
                this.rep1 = this.rep0;
                len = decodeLength(this.lenCoder, posState);
                this.state = this.state < 7 ? 7 : 10;
                this.rep0 = decodeDistance(len);
                if (this.rep0 == -1) {
                    if (endAllowed) {
                        return;
                    }
                    throw new IOException("LZMA: unexpected end marker");
                }
            } else {
                if (bit(this.isRepG0, this.state) == 0) {
                    if (bit(this.isRep0Long, (this.state << 4) + posState) == 0) {
                        this.state = this.state < 7 ? 9 : 11;
                        checkDistance(this.rep0);
                        this.outBuf[this.outPos] = this.outBuf[this.outPos - this.rep0 - 1];
                        this.outPos++;
                        continue;
                    }
                } else {
                    // The chosen older distance moves to rep0 and those above it shift down one,
                    // so the history stays ordered by last use.
                    int dist;
                    if (bit(this.isRepG1, this.state) == 0) {
                        dist = this.rep1;
                    } else {
                        if (bit(this.isRepG2, this.state) == 0) {
                            dist = this.rep2;
                        } else {
                            dist = this.rep3;
                            this.rep3 = this.rep2;
                        }
                        this.rep2 = this.rep1;
                    }
                    this.rep1 = this.rep0;
                    this.rep0 = dist;
                }
                len = decodeLength(this.repLenCoder, posState);
                this.state = this.state < 7 ? 8 : 11;
            }
            checkDistance(this.rep0);
            // The whole length goes to pendingLen so copyMatch can stop at outLimit, and the rest
            // carries into the next call.
            this.pendingLen = len + MATCH_MIN_LEN;
            copyMatch(outLimit);
        }
    }

    private void checkDistance(int dist) throws IOException {
        // The source byte is outPos - dist - 1, which must not fall before dictStart; with 10
        // bytes since dictStart, dist 9 reads the first of them and dist 10 is refused.
        if (dist < 0 || dist >= this.outPos - this.dictStart) {
            throw new IOException("LZMA: distance past the dictionary");
        }
    }

    private void copyMatch(int outLimit) {
        int n = Math.min(this.pendingLen, outLimit - this.outPos);
        for (int i = 0; i < n; i++) {
            // Copies one byte at a time, so a distance shorter than the length repeats bytes just
            // written; rep0 = 0 repeats the last byte.
            this.outBuf[this.outPos] = this.outBuf[this.outPos - this.rep0 - 1];
            this.outPos++;
        }
        this.pendingLen -= n;
    }

    private void decodeLiteral(int pos) throws IOException {
        // At the dictionary start there is no previous byte, so 0 is used.
        int prev = this.outPos > this.dictStart ? this.outBuf[this.outPos - 1] & 0xff : 0;
        // The context is the low lp bits of the position and the top lc bits of the previous byte;
        // for lc 3, lp 0 and previous byte 0xA5, 0xA5 >> 5 = 5 and base = 0x300 * 5 = 3840.
        int base = 0x300 * (((pos & ((1 << this.lp) - 1)) << this.lc) + (prev >> (8 - this.lc)));
        int symbol = 1;
        // After a match, the literal is coded against the byte at rep0, using the 0x100 and 0x200
        // sub-tables while its bits agree and the plain tree from the first difference on.
        if (this.state >= 7) {
            int matchByte = this.outBuf[this.outPos - this.rep0 - 1] & 0xff;
            while (symbol < 0x100) {
                int matchBit = (matchByte >> 7) & 1;
                matchByte <<= 1;
                int b = bit(this.literal, base + ((1 + matchBit) << 8) + symbol);
                symbol = (symbol << 1) | b;
                if (matchBit != b) {
                    break;
                }
            }
        }
        while (symbol < 0x100) {
            symbol = (symbol << 1) | bit(this.literal, base + symbol);
        }
        this.outBuf[this.outPos++] = (byte) symbol;
        // States 0 to 3 go to 0, 4 to 9 drop by 3, and 10 and 11 drop by 6, so each lands below 7.
        this.state = this.state < 4 ? 0 : (this.state < 10 ? this.state - 3 : this.state - 6);
    }

    /** A match length less 2: 0–7 from the low tree, 8–15 from the middle one, 16–271 from the high one. */
    private int decodeLength(short[] probs, int posState) throws IOException {
        if (bit(probs, 0) == 0) {
            return bitTree(probs, 2 + (posState << 3), 3);
        }
        if (bit(probs, 1) == 0) {
            return 8 + bitTree(probs, 2 + (16 << 3) + (posState << 3), 3);
        }
        return 16 + bitTree(probs, 2 + (16 << 3) + (16 << 3), 8);
    }

    /** A distance less 1; -1 (all ones) is the end marker. */
    private int decodeDistance(int len) throws IOException {
        int lenState = Math.min(len, 3);
        int slot = bitTree(this.posSlot, lenState << 6, 6);
        if (slot < 4) {
            return slot;
        }
        // For slot 9, numDirect is 3 and dist = 3 << 3 = 24, and three reversed bits from
        // posDecoders at offset 24 - 9 = 15 give 24 to 31.
        int numDirect = (slot >> 1) - 1;
        int dist = (2 | (slot & 1)) << numDirect;
        if (slot < END_POS_MODEL_INDEX) {
            return dist + reverseBitTree(this.posDecoders, dist - slot, numDirect);
        }
        // For slot 63 with every bit set, 3 << 30 plus 26 direct bits shifted by 4 plus 15 from
        // align reaches 0xFFFFFFFF, which is -1 as an int.
        dist += directBits(numDirect - 4) << 4;
        return dist + reverseBitTree(this.align, 0, 4);
    }

    /**
     * Walks down from node 1, most significant bit first; subtracting 1 << numBits drops the
     * leading 1.
     */
    private int bitTree(short[] probs, int offset, int numBits) throws IOException {
        int m = 1;
        for (int i = 0; i < numBits; i++) {
            m = (m << 1) + bit(probs, offset + m);
        }
        return m - (1 << numBits);
    }

    private int reverseBitTree(short[] probs, int offset, int numBits) throws IOException {
        int m = 1;
        int symbol = 0;
        for (int i = 0; i < numBits; i++) {
            int b = bit(probs, offset + m);
            m = (m << 1) + b;
            symbol |= b << i;
        }
        return symbol;
    }

    private int directBits(int numBits) throws IOException {
        int result = 0;
        for (int i = 0; i < numBits; i++) {
            this.range >>>= 1;
            // This uses a fixed one-half probability with no model: t is 1 when code < range (bit
            // 0), and only a 1 bit subtracts range from code.
            int t = (this.code - this.range) >>> 31;
            this.code -= this.range & (t - 1);
            result = (result << 1) | (1 - t);
            normalize();
        }
        return result;
    }

    private int bit(short[] probs, int index) throws IOException {
        int prob = probs[index];
        int bound = (this.range >>> 11) * prob;
        int b;
        if (Integer.compareUnsigned(this.code, bound) < 0) {
            this.range = bound;
            // Starting from 1024, a 0 moves the probability to 1056 and a 1 moves it to 992.
            probs[index] = (short) (prob + ((2048 - prob) >>> 5));
            b = 0;
        } else {
            this.code -= bound;
            this.range -= bound;
            probs[index] = (short) (prob - (prob >>> 5));
            b = 1;
        }
        normalize();
        return b;
    }

    private void normalize() throws IOException {
        if (Integer.compareUnsigned(this.range, 1 << 24) < 0) {
            this.range <<= 8;
            this.code = (this.code << 8) | nextByte();
        }
    }

    private int nextByte() throws IOException {
        if (this.inPos >= this.inEnd) {
            throw new IOException("LZMA: packed data ends early");
        }
        return this.in[this.inPos++] & 0xff;
    }
}
