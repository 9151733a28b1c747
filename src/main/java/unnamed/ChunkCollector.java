package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * Stores one page's bytes, then asks for the next page.
 */
public final class ChunkCollector implements BytesConsumer {

	public final HashMap currents;

	public final int page;

	public final HashSet readPages;

	public final ArrayList pages;

	public final int index;

	public final LinkedHashMap sizes;

	public final DeferredTask2 callback;

	public ChunkCollector(HashMap currents, int page, HashSet readPages, ArrayList pages, int index, LinkedHashMap sizes, DeferredTask2 callback) {
		this.currents = currents;
		this.page = page;
		this.readPages = readPages;
		this.pages = pages;
		this.index = index;
		this.sizes = sizes;
		this.callback = callback;
	}

	@Override
	public final void consume(byte[] data) {
		// Null data records nothing but still moves on to index + 1, so one missing page does not
		// stop the sequence.
		if (data != null) {
			this.currents.put(this.page, data);
			this.readPages.add(this.page);
		}
		OutputTestController.switchOffNext(this.pages, this.index + 1, this.sizes, this.currents, this.readPages, this.callback);
	}
}
