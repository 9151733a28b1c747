package unnamed;

/**
 * One ECU frame handed from EcuLink.sendHudFrame to the HUD send loop, which packs its fields
 * into SpeedReading.buildPacket in this order. Only the newest request is kept.
 */
public final class FrameRequest {
    public final byte[] payload;
    public final boolean flagB;
    public final float valueD;
    public final boolean flagC;
    public final float recentEconomy;
    public final float valueF;
    public final float valueG;
    public final float valueH;

    public FrameRequest(byte[] payload, boolean flagB, float valueD, boolean flagC, float recentEconomy, float valueF, float valueG, float valueH) {
        this.payload = payload;
        this.flagB = flagB;
        this.valueD = valueD;
        this.flagC = flagC;
        this.recentEconomy = recentEconomy;
        this.valueF = valueF;
        this.valueG = valueG;
        this.valueH = valueH;
    }
}
