/*
 * Plain holder for the fields read from a licence card and for the lists of their earlier values;
 * every field is public and starts as null.
 */
package card;

import java.util.List;

/**
 * 免許証から読み取った記載事項と、その変更履歴。
 */
public final class CardInfo {
    public String name;
    public String kana;
    public String birthday;
    public String address;
    public String cardNumber;
    public String issuer;
    public List<String> nameHistory;
    public List<String> kanaHistory;
    public List<String> addressHistory;
    public List<String> issuerHistory;
}
