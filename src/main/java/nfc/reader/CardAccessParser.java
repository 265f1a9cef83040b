/*
 * Parses the card access bytes as an ASN.1 SET and keeps the first element that is a PACEInfo,
 * leaving paceInfo null when no element matches.
 */
package nfc.reader;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;

/**
 * EF.CardAccess (SecurityInfos の SET) から最初の PACEInfo を取り出す
 */
public final class CardAccessParser {
    //id-PACE (BSI TR-03110) の配下のプロトコル
    public static final String ID_PACE = "0.4.0.127.0.7.2.2.4.";
    public PaceInfo paceInfo;

    public CardAccessParser(byte[] cardAccess) {
        for (ASN1Encodable element : ASN1Set.getInstance(cardAccess)) {
            ASN1Sequence info = ASN1Sequence.getInstance(element);
            String protocol = ASN1ObjectIdentifier.getInstance(info.getObjectAt(0)).getId();
            // PACEInfo holds its version as an INTEGER where PACEDomainParameterInfo holds an AlgorithmIdentifier
            if (paceInfo == null && protocol.startsWith(ID_PACE) && info.getObjectAt(1) instanceof ASN1Integer) {
                // Because of the null check above, later PACEInfo entries are skipped once one is
                // found.
                paceInfo = new PaceInfo();
                paceInfo.protocol = protocol;
                // The third element is optional: an entry with only two elements gives a null
                // parameterId.
                paceInfo.parameterId = info.size() > 2 ? ASN1Integer.getInstance(info.getObjectAt(2)).getValue() : null;
            }
        }
    }
}
