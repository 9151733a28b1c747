package unnamed;

/**
 * Pairs an int index with a byte array; both fields are final.
 */
public final class IndexedBlob {
	public final int index;

	public final byte[] payload;

	public IndexedBlob(int index, byte[] payload) {
		this.index = index;
		this.payload = payload;
	}

}
