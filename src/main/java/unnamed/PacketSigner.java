/*
 * Signs outgoing packets with a Mac built by HudPairing.createMac. Each packet gets a 24-byte
 * trailer: key id, ack number, sequence number and a truncated MAC. Key ids are random and
 * non-zero. After rotation the old id stays in previousKeyId, so isActiveKeyId still accepts it.
 * All mutable state is accessed while locked on this object.
 */
package unnamed;

import android.os.SystemClock;

import javax.crypto.Mac;

public final class PacketSigner {
	public final String macAlgorithm;

	public final byte typeByte;

	public final Mac mac;

	public int currentKeyId;

	public int previousKeyId;

	public int ackNum;

	public int sendSeq;

	public long lastRotateTime;

	public long lastAckTime;

	public PacketSigner(String paramString, byte paramByte) {
		// Draws again until the value is non-zero, because isActiveKeyId always rejects 0.
		while (true) {
			int i = HudPairing.sharedRandom.nextInt();
			if (i != 0) {
				this.currentKeyId = i;
				while (true) {
					i = HudPairing.sharedRandom.nextInt();
					if (i != 0) {
						this.previousKeyId = i;
						// MIN_VALUE marks that no packet has been signed, so the first sign call
						// starts the rotation clock instead of rotating.
						this.lastRotateTime = Long.MIN_VALUE;
						// This is -2^62, far in the past, so the first unconfirmed updateAck
						// passes the 3000 ms check without the subtraction overflowing.
						this.lastAckTime = -4611686018427387904L;
						this.macAlgorithm = paramString;
						this.typeByte = paramByte;
						this.mac = HudPairing.createMac(paramString);
						return;
					}
				}
			}
		}
	}

	public final synchronized boolean isActiveKeyId(int paramInt) {
		if (paramInt != 0 && (paramInt == this.currentKeyId || paramInt == this.previousKeyId))
			return true;
		return false;
	}

	/**
	 * A confirmed ack is always stored and its time recorded. An unconfirmed one is adopted only
	 * once 3000 ms have passed since the last confirmed one. For example, after a confirmed ack at
	 * 10000, an unconfirmed one at 12000 is ignored and one at 13000 is stored.
	 */
	public final synchronized void updateAck(int paramInt, boolean paramBoolean, long paramLong) {
		if (paramBoolean) {
			this.ackNum = paramInt;
			this.lastAckTime = paramLong;
		} else if (paramLong - this.lastAckTime >= 3000L) {
			this.ackNum = paramInt;
		}
	}

	// Appends key id, ack, sequence number and a 12-byte MAC; the key id rotates every 10 minutes.
	public final byte[] sign(byte[] paramArrayOfByte) {
		long l = SystemClock.elapsedRealtime();
		byte[] arrayOfByte;
		synchronized (this) {
			if (this.lastRotateTime == Long.MIN_VALUE) {
				this.lastRotateTime = l;
			} else if (l - this.lastRotateTime >= 600000L) {
				this.previousKeyId = this.currentKeyId;
				while (true) {
					int i = HudPairing.sharedRandom.nextInt();
					if (i != 0) {
						this.currentKeyId = i;
						this.lastRotateTime = l;
						break;
					}
				}
			}
			int i = paramArrayOfByte.length;
			// Trailer layout after the payload of length i: key id at i, ack at i+4, sequence at
			// i+8 and MAC at i+12 to i+23. A 10-byte payload becomes 34 bytes, with the MAC in 22
			// to 33.
			arrayOfByte = new byte[i + 24];
			System.arraycopy(paramArrayOfByte, 0, arrayOfByte, 0, i);
			HudPairing.writeInt(arrayOfByte, i, this.currentKeyId);
			HudPairing.writeInt(arrayOfByte, i + 4, this.ackNum);
			// The counter is incremented before it is written, so the first packet carries 1.
			this.sendSeq++;
			HudPairing.writeInt(arrayOfByte, i + 8, this.sendSeq);
			// The MAC covers the type byte and then everything before the MAC slot. doFinal resets
			// the Mac for the next call, and only the first 12 bytes of its output are kept.
			this.mac.update(this.typeByte);
			this.mac.update(arrayOfByte, 0, i + 12);
			System.arraycopy(this.mac.doFinal(), 0, arrayOfByte, i + 12, 12);
		}
		return arrayOfByte;
	}
}
