package nfc.reader;

import java.math.BigInteger;

/**
 * EF.CardAccess の PACEInfo
 */
public final class PaceInfo {
    //PACE のプロトコル OID
    public String protocol;
    //標準ドメインパラメータの番号 (無ければ null)
    public BigInteger parameterId;
}
