package unnamed;

/**
 * First read of the INI from the ECU's own drive image: the reply is the image's size, four bytes,
 * least significant first. The whole image is then read in chunks into a buffer of that size;
 * a failed or empty answer goes to the same error path as a failed chunk.
 */
public final class DriveImageSizeReader implements BaseListener2 {
    public final FlagHolder flag;
    public final BaselineTable callbacks;
    public final EcuConnection ecu;
    public final String iniName;
    public final MultiCallback3 listener;

    public DriveImageSizeReader(FlagHolder flag, BaselineTable callbacks, EcuConnection ecu, String iniName, MultiCallback3 listener) {
        this.flag = flag;
        this.callbacks = callbacks;
        this.ecu = ecu;
        this.iniName = iniName;
        this.listener = listener;
    }

    @Override
    public void onData(byte[] data) {
        if (flag.flag) return;
        if (data == null || data.length != 4) {
            callbacks.error("short read of the drive image size");
            return;
        }
        int size = (data[0] & 0xFF) | (data[1] & 0xFF) << 8 | (data[2] & 0xFF) << 16 | (data[3] & 0xFF) << 24;
        if (size <= 0) {
            callbacks.error("empty drive image");
            return;
        }
        FatIniExtractor.readIniInChunks(ecu, new byte[size], 0, iniName, listener, callbacks, flag);
    }

    @Override
    public void onError(String message) {
        if (!flag.flag) callbacks.error(message);
    }
}
