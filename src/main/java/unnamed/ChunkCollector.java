package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * Stores one chunk's result, then asks for the next chunk.
 */
public final class ChunkCollector implements BytesConsumer {

	public final HashMap chunks;

	public final int chunkIndex;

	public final HashSet seen;

	public final ArrayList queue;

	public final int count;

	public final LinkedHashMap results;

	public final DeferredTask2 callback;

	public ChunkCollector(HashMap chunks, int chunkIndex, HashSet seen, ArrayList queue, int count, LinkedHashMap results, DeferredTask2 callback) {
		this.chunks = chunks;
		this.chunkIndex = chunkIndex;
		this.seen = seen;
		this.queue = queue;
		this.count = count;
		this.results = results;
		this.callback = callback;
	}

	@Override
	public final void consume(byte[] data) {
		HashSet hashSet = this.seen;
		HashMap hashMap = this.chunks;
		// Null data records nothing but still moves on to count + 1, so one missing chunk does not
		// stop the sequence.
		if (data != null) {
			hashMap.put(this.chunkIndex, data);
			hashSet.add(this.chunkIndex);
		}
		OutputTestController.switchOffNext(this.queue, this.count + 1, this.results, hashMap, hashSet, this.callback);
	}
}
