/*
 * In tally mode, downstream, buffer and state hold a message list, a set of passed indices and a
 * set of error codes; addFailure and markPassed fill them, and isDegraded reads the counters. In
 * retry mode, the same fields hold the downstream listener, the EcuConnection and a FlagHolder.
 * onError re-issues the request through FatIniExtractor.requestBlock with the attempt count raised
 * by one, while onData always forwards straight downstream.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashSet;

// Two roles in one class. Built with no arguments it tallies a comparison
// (messages, passed keys, failed keys). Built with the other constructor it
// forwards a block read's result downstream and, on failure, requests the
// block again while retries remain and the connection is up.
public final class RetryingSink implements BaseListener2 {
    public final Object downstream;
    /**
     * In retry mode this holds the first constructor argument and serves as the count of attempts
     * already made.
     */
    public int attempts;
    public final Object state;
    public final Object buffer;
    public int passed;
    public int offset;
    public int length;

    public RetryingSink(int pages, int pad4K, int reqRng, int capability,
                               FlagHolder state, BaseListener2 downstream,
                               EcuConnection buffer) {
        this.downstream = downstream;
        this.attempts = pages;
        this.buffer = buffer;
        this.state    = state;
        this.passed    = pad4K;
        this.offset    = reqRng;
        this.length    = capability;
    }

    public RetryingSink() {
        this.downstream = new ArrayList<>();
        this.buffer = new HashSet<>();
        this.state = new HashSet<>();
    }

    public void addFailure(int errorCode, String message) {
        ArrayList<String> list = (ArrayList<String>) downstream;
        list.add(message);
        HashSet<Integer> errorSet = (HashSet<Integer>) state;
        errorSet.add(errorCode);
    }

    /**
     * True only when the unpassed share exceeds 15% and more than 20 remain. Example: attempts 100
     * and passed 70 leave 30, a rate of 0.3, so true. Passed 90 gives 0.1, so false. Attempts 0
     * skips the division and returns false.
     */
    public boolean isDegraded() {
        double rate;

        if (attempts > 0) {
            int passed = getRemaining();
            rate = (double) passed / (double) attempts;
        } else {
            rate = 0.0;
        }

        if (rate > 0.15) {
            int remaining = getRemaining();
            return remaining > 20;
        }
        return false;
    }

    public int getRemaining() {
        return attempts - this.passed;
    }

    public void markPassed(int index) {
        passed++;
        ((HashSet<Integer>) this.buffer).add(index);
    }

    @Override
    public void onError(String error) {
        int attemptCount = attempts;
        // Retries only while attempts is 0 or 1, the connection is up and the holder's flag is
        // clear. Example: attempts 1 re-requests as attempt 2, while attempts 2 passes the error
        // on.
        if (attemptCount + 1 < 3) {
            boolean connected = ((EcuConnection) buffer).isConnected();
            if (connected) {
                FlagHolder errorIdHolder = (FlagHolder) state;
                if (!errorIdHolder.flag) {
                    int y = offset;
                    int m = length;
                    int nextAttemptCount = attemptCount + 1;
                    // The stored constructor values go back into the request unchanged apart from
                    // the raised count; the return keeps this error from being forwarded when a
                    // retry is issued.
                    FatIniExtractor.requestBlock(passed, y, m, nextAttemptCount, errorIdHolder, (BaseListener2) downstream, (EcuConnection) buffer);
                    return;
                }
            }
            BaseListener2 errorListener = (BaseListener2) downstream;
            errorListener.onError(error);
        }
        else {
            BaseListener2 errorListener = (BaseListener2) downstream;
            errorListener.onError(error);
        }
    }

    @Override
    public void onData(byte[] data) {
        BaseListener2 recorder = (BaseListener2) downstream;
        recorder.onData(data);
    }

}
