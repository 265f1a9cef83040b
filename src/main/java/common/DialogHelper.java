/*
 * Static helpers for the screens: three AlertDialog variants that share one builder path, and
 * converters that turn raw card and server strings into display text. Each converter first checks
 * its input against a regular expression. When the shape does not match, it returns the text
 * unchanged, with null turned into an empty string, so callers can pass any value without a check
 * of their own.
 */
package common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.text.NumberFormat;
import java.util.Locale;

import config.UrlConstants;
import jp.or.zaltatro.shinsei.ixsavan.R;

/**
 * ダイアログ表示と、表示用の文字列変換。
 */
public final class DialogHelper {
    /**
     * 半角カナから全角カナへの変換表。濁音・半濁音の2文字のキーは、その1文字目のキーより前に置く。
     */
    public static final String[][] KANA_TABLE = {
        {"ｶﾞ", "ガ"}, {"ｷﾞ", "ギ"}, {"ｸﾞ", "グ"}, {"ｹﾞ", "ゲ"}, {"ｺﾞ", "ゴ"},
        {"ｻﾞ", "ザ"}, {"ｼﾞ", "ジ"}, {"ｽﾞ", "ズ"}, {"ｾﾞ", "ゼ"}, {"ｿﾞ", "ゾ"},
        {"ﾀﾞ", "ダ"}, {"ﾁﾞ", "ヂ"}, {"ﾂﾞ", "ヅ"}, {"ﾃﾞ", "デ"}, {"ﾄﾞ", "ド"},
        {"ﾊﾞ", "バ"}, {"ﾋﾞ", "ビ"}, {"ﾌﾞ", "ブ"}, {"ﾍﾞ", "ベ"}, {"ﾎﾞ", "ボ"},
        {"ﾊﾟ", "パ"}, {"ﾋﾟ", "ピ"}, {"ﾌﾟ", "プ"}, {"ﾍﾟ", "ペ"}, {"ﾎﾟ", "ポ"},
        {"｡", "。"}, {"｢", "「"}, {"｣", "」"}, {"､", "、"}, {"･", "・"},
        {"ｦ", "ヲ"}, {"ｧ", "ァ"}, {"ｨ", "ィ"}, {"ｩ", "ゥ"}, {"ｪ", "ェ"},
        {"ｫ", "ォ"}, {"ｬ", "ャ"}, {"ｭ", "ュ"}, {"ｮ", "ョ"}, {"ｯ", "ッ"},
        {"ｰ", "ー"}, {"ｱ", "ア"}, {"ｲ", "イ"}, {"ｳ", "ウ"}, {"ｴ", "エ"},
        {"ｵ", "オ"}, {"ｶ", "カ"}, {"ｷ", "キ"}, {"ｸ", "ク"}, {"ｹ", "ケ"},
        {"ｺ", "コ"}, {"ｻ", "サ"}, {"ｼ", "シ"}, {"ｽ", "ス"}, {"ｾ", "セ"},
        {"ｿ", "ソ"}, {"ﾀ", "タ"}, {"ﾁ", "チ"}, {"ﾂ", "ツ"}, {"ﾃ", "テ"},
        {"ﾄ", "ト"}, {"ﾅ", "ナ"}, {"ﾆ", "ニ"}, {"ﾇ", "ヌ"}, {"ﾈ", "ネ"},
        {"ﾉ", "ノ"}, {"ﾊ", "ハ"}, {"ﾋ", "ヒ"}, {"ﾌ", "フ"}, {"ﾍ", "ヘ"},
        {"ﾎ", "ホ"}, {"ﾏ", "マ"}, {"ﾐ", "ミ"}, {"ﾑ", "ム"}, {"ﾒ", "メ"},
        {"ﾓ", "モ"}, {"ﾔ", "ヤ"}, {"ﾕ", "ユ"}, {"ﾖ", "ヨ"}, {"ﾗ", "ラ"},
        {"ﾘ", "リ"}, {"ﾙ", "ル"}, {"ﾚ", "レ"}, {"ﾛ", "ロ"}, {"ﾜ", "ワ"},
        {"ﾝ", "ン"}, {"ﾞ", "゛"}, {"ﾟ", "゜"},
    };

    /**
     * 免許証の生年月日の元号（1桁目）: 1 明治, 2 大正, 3 昭和, 4 平成, 5 令和。
     */
    public static final String[] ERA_NAMES = {"明治", "大正", "昭和", "平成", "令和"};

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * null は空文字に、それ以外は toString で文字列にする。
     */
    public static String toText(Object value) {
        return value == null ? "" : value.toString();
    }

    public static void showError(Context context, String message, DialogInterface.OnClickListener listener) {
        show(context, context.getString(R.string.error_title), message, listener, false);
    }

    public static void showInfo(Context context, String message, DialogInterface.OnClickListener listener) {
        show(context, context.getString(R.string.info_title), message, listener, false);
    }

    /**
     * OK で listener を呼び、キャンセルでは何もしない。
     */
    public static void showConfirm(Context context, String message, DialogInterface.OnClickListener listener) {
        show(context, context.getString(R.string.confirm_title), message, listener, true);
    }

    private static void show(Context context, String title, String message,
                             DialogInterface.OnClickListener listener, boolean withCancel) {
        // Not cancelable, so back and outside taps do nothing and the dialog closes only through a
        // button; OK runs listener, which may be null so that OK just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, listener);
        if (withCancel) {
            builder.setNegativeButton(R.string.cancel, null);
        }
        builder.show();
    }

    /**
     * 免許証の文字で復号できなかったもの（U+FFFD）を全角空白にし、JSDC060 で代替文字の入力欄にする。
     */
    public static String normalize(String text) {
        // Only the first character of FULL_SPACE is used as the replacement.
        return text == null ? null : text.replace('\uFFFD', UrlConstants.FULL_SPACE.charAt(0));
    }

    /**
     * 免許証の生年月日（元号1桁＋YYMMDD、例 "4010203"）を「平成1年2月3日」にする。形式が違えばそのまま返す。
     */
    public static String formatBirthday(String birthday) {
        // The pattern fixes the first digit to 1–5, so charAt(0) - '1' is always an index from 0
        // to 4 into ERA_NAMES.
        if (birthday == null || !birthday.matches("[1-5][0-9]{6}")) {
            return toText(birthday);
        }
        // parseInt drops leading zeros, so the fields "01", "02" and "03" print as 1, 2 and 3,
        // unlike formatDate, which keeps them.
        return ERA_NAMES[birthday.charAt(0) - '1'] + Integer.parseInt(birthday.substring(1, 3)) + "年"
                + Integer.parseInt(birthday.substring(3, 5)) + "月" + Integer.parseInt(birthday.substring(5, 7)) + "日";
    }

    /**
     * サーバーの日付 yyyyMMdd または日時 yyyyMMddHHmmss を「yyyy年MM月dd日 HH:mm」にする。形式が違えばそのまま返す。
     */
    public static String formatDate(Object value) {
        String text = toText(value);
        // Accepts exactly 8 or 14 digits; a 12-digit value fails the match and is returned as it
        // is.
        if (!text.matches("[0-9]{8}([0-9]{6})?")) {
            return text;
        }
        String date = text.substring(0, 4) + "年" + text.substring(4, 6) + "月" + text.substring(6, 8) + "日";
        // Seconds at positions 12–13 are dropped; for "12345678" the result is "1234年56月78日".
        return text.length() == 8 ? date : date + " " + text.substring(8, 10) + ":" + text.substring(10, 12);
    }

    /**
     * 金額を3桁区切りにする（"1400" は "1,400"）。数字でなければそのまま返す。
     */
    public static String formatAmount(String amount) {
        // An optional leading minus is allowed, so "-1400" becomes "-1,400". The pattern sets no
        // length limit, and a value beyond the long range makes parseLong throw
        // NumberFormatException.
        if (amount == null || !amount.matches("-?[0-9]+")) {
            return toText(amount);
        }
        return NumberFormat.getIntegerInstance(Locale.JAPAN).format(Long.parseLong(amount));
    }
}
