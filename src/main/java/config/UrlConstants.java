/*
 * Constant page addresses for the service, and the full-width space placed where a character
 * cannot be shown. DialogHelper.normalize uses only the first character of FULL_SPACE as its
 * replacement, so FULL_SPACE must stay a single character.
 */
package config;

/* --------------------------------------------------------------------- */
public final class UrlConstants {
    /* --------------------------------------------------------------------- */
    public static final String TOP_URL = "https://www.service.example/ixsavan/";
    public static final String PRIVACY_URL = "https://www.service.example/ixsavan/privacy.php";
    public static final String QUESTION_URL = "https://www.service.example/ixsavan/question.php";
    public static final String TERMS_URL = "https://www.service.example/ixsavan/kiyaku.php";

    /* --------------------------------------------------------------------- */
    // 全角空白: 免許証で表示できない文字の代わりに置かれ、入力欄になる
    public static final String FULL_SPACE = "　";

    /* --------------------------------------------------------------------- */
    // 郵便番号検索では、住所の全角空白を任意の文字列 "%" として送る
    public static final String addressSearchPattern = FULL_SPACE;
}
