package unnamed;

import android.os.SystemClock;

import java.security.MessageDigest;

import javax.crypto.Mac;

/**
 * Checks the 24-byte trailer that a PacketSigner of the other side appends: key id, ack, sequence
 * number and a 12-byte MAC over the peer's type byte, the payload and the first 12 trailer bytes.
 * A checked packet also updates this side's signer with the peer's key id, so its own packets
 * acknowledge the key the peer is using.
 */
public final class PairingDecoder {
    /** The pairing code the key was built from; a different code needs a new decoder. */
    public final String pairingCode;
    public final PacketSigner key;
    /** The type byte the peer signs with. */
    public final byte peerType;
    public final Mac mac;

    public PairingDecoder(PacketSigner key, byte peerType) {
        this.key = key;
        this.pairingCode = key.macAlgorithm;
        this.peerType = peerType;
        this.mac = HudPairing.createMac(key.macAlgorithm);
    }

    /**
     * Returns the payload length (the packet without its trailer), -3 for a checked packet with
     * no payload, or -1 when the packet is too short or its MAC does not match this pairing.
     */
    public final int decode(int length, byte[] data) {
        if (length < 24 || length > data.length) return -1;
        int body = length - 24;
        byte[] expected;
        synchronized (this) {
            mac.update(peerType);
            mac.update(data, 0, body + 12);
            expected = mac.doFinal();
        }
        byte[] got = new byte[12];
        System.arraycopy(data, body + 12, got, 0, 12);
        byte[] want = new byte[12];
        System.arraycopy(expected, 0, want, 0, 12);
        if (!MessageDigest.isEqual(got, want)) return -1;
        int peerKeyId = HudPairing.readInt(body, data);
        int peerAck = HudPairing.readInt(body + 4, data);
        key.updateAck(peerKeyId, key.isActiveKeyId(peerAck), SystemClock.elapsedRealtime());
        return body == 0 ? -3 : body;
    }
}
