package unnamed;

import cc.mibevo.dashforge.InstallIds;

/** What an ECU signature stands for. */
public abstract class Signatures {

    /** Whether the signature is served by a definition the user installed (a "user_" base). */
    public static boolean isUserDefined(String signature) {
        return SyncUtil.isUserPrefixed(SignatureVerifier.getBaseName(InstallIds.appContext, signature));
    }
}
