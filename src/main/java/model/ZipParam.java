/*
 * Serializable bundle of public string fields, all null until set, that one screen fills and
 * passes to the next so that no field needs its own extra.
 */
package model;

import java.io.Serializable;

/**
 * 読取結果と郵便番号検索の結果: JSDC050 から JSDC060 へ渡す。
 */
public final class ZipParam implements Serializable {
    public String nameText;         // 氏名（表示できない文字は全角空白）
    public String addressText;      // 住所（表示できない文字は全角空白）
    public String licenseNo;        // 免許証番号
    public String policeStation;    // 公安委員会
    public String birthday;         // 生年月日（元号1桁＋YYMMDD）
    public String kanaName;         // ふりがな
    public String mailAddress;      // メールアドレス
    public String zipCode;          // 郵便番号（7桁）
}
