/*
 * Maps a language code to fixed UI strings: a checkbox label, three button labels and three dialog
 * titles, each kept in its own static table that is filled once when its class is initialized.
 * Every lookup lowercases the given code with Locale.ENGLISH and matches it against keys
 * lowercased the same way. When nothing matches, it falls back to the English entry. Codes are
 * matched whole, so a region-qualified tag such as "en-US" or a bare "zh" gets English, while
 * "ZH-tw" matches "zh-tw". The tables are only read after their static blocks run, and class
 * initialization completes before any other thread can see them.
 */
package com.linecorp.pion.promotion.internal.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LocalizationHelper {
    /**
     * Holds the checkbox label, keyed by lowercased language code. The nested classes hold the
     * other tables, each with the same nine keys.
     */
    private static final Map<String,String> dontShowTodayTexts = new HashMap<>();
    static {
        dontShowTodayTexts.put("ko".toLowerCase(Locale.ENGLISH), " 오늘 하루 보지 않기");
        dontShowTodayTexts.put("ja".toLowerCase(Locale.ENGLISH), " 今日は表示しない");
        dontShowTodayTexts.put("zh-CN".toLowerCase(Locale.ENGLISH), " 今天不再顯示");
        dontShowTodayTexts.put("zh-Hans".toLowerCase(Locale.ENGLISH), " 今天不再顯示");
        dontShowTodayTexts.put("zh-Hant".toLowerCase(Locale.ENGLISH), " 今天不再顯示");
        dontShowTodayTexts.put("zh-TW".toLowerCase(Locale.ENGLISH), " 今天不再顯示");
        dontShowTodayTexts.put("en".toLowerCase(Locale.ENGLISH), " Don't show today");
        dontShowTodayTexts.put("th".toLowerCase(Locale.ENGLISH), "ไม่แสดงในวันนี้");
        dontShowTodayTexts.put("id".toLowerCase(Locale.ENGLISH), "Jangan menyaksikan hari ini");
    }

    /**
     * Returns the checkbox label for the code. A null language throws NullPointerException from
     * toLowerCase before any lookup. An empty or unknown code returns the English text, so the
     * result is non-null whenever the code is non-null.
     */
    public static String CheckBoxTitle(String language) {
        String text = dontShowTodayTexts.get(language.toLowerCase(Locale.ENGLISH));
        if (text == null) {
            text = dontShowTodayTexts.get("en".toLowerCase(Locale.ENGLISH));
        }
        return text;
    }

    /**
     * Button labels for yes, no and OK. No, Ok and Yes each use the same
     * lowercase-then-English-fallback lookup as CheckBoxTitle, against their own table.
     */
    public static class Button {
        private static final Map<String,String> yesTexts  = new HashMap<>();
        private static final Map<String,String> noTexts   = new HashMap<>();
        private static final Map<String,String> okTexts   = new HashMap<>();
        static {
            // Adding a language means putting its key into all three tables here. A key missing
            // from one table makes only that label fall back to English.
            yesTexts.put("ko".toLowerCase(Locale.ENGLISH), "예");
            yesTexts.put("ja".toLowerCase(Locale.ENGLISH), "はい");
            yesTexts.put("zh-CN".toLowerCase(Locale.ENGLISH), "是");
            yesTexts.put("zh-Hans".toLowerCase(Locale.ENGLISH), "是");
            yesTexts.put("zh-Hant".toLowerCase(Locale.ENGLISH), "是");
            yesTexts.put("zh-TW".toLowerCase(Locale.ENGLISH), "是");
            yesTexts.put("en".toLowerCase(Locale.ENGLISH), "YES");
            yesTexts.put("th".toLowerCase(Locale.ENGLISH), "ตกลง");
            yesTexts.put("id".toLowerCase(Locale.ENGLISH), "Ya");

            noTexts.put("ko".toLowerCase(Locale.ENGLISH), "아니오");
            noTexts.put("ja".toLowerCase(Locale.ENGLISH), "いいえ");
            noTexts.put("zh-CN".toLowerCase(Locale.ENGLISH), "否");
            noTexts.put("zh-Hans".toLowerCase(Locale.ENGLISH), "否");
            noTexts.put("zh-Hant".toLowerCase(Locale.ENGLISH), "否");
            noTexts.put("zh-TW".toLowerCase(Locale.ENGLISH), "否");
            noTexts.put("en".toLowerCase(Locale.ENGLISH), "NO");
            noTexts.put("th".toLowerCase(Locale.ENGLISH), "ยกเลิก");
            noTexts.put("id".toLowerCase(Locale.ENGLISH), "Tidak");

            okTexts.put("ko".toLowerCase(Locale.ENGLISH), "확인");
            okTexts.put("ja".toLowerCase(Locale.ENGLISH), "確認");
            okTexts.put("zh-CN".toLowerCase(Locale.ENGLISH), "確認");
            okTexts.put("zh-Hans".toLowerCase(Locale.ENGLISH), "確認");
            okTexts.put("zh-Hant".toLowerCase(Locale.ENGLISH), "確認");
            okTexts.put("zh-TW".toLowerCase(Locale.ENGLISH), "確認");
            okTexts.put("en".toLowerCase(Locale.ENGLISH), "OK");
            okTexts.put("th".toLowerCase(Locale.ENGLISH), "ตกลง");
            okTexts.put("id".toLowerCase(Locale.ENGLISH), "OK");
        }

        /**
         * For example, "KO" lowercases to "ko" and returns the Korean entry. "fr" has no key, so
         * the second lookup with "en" supplies the English text.
         */
        public static String No(String language) {
            String text = noTexts.get(language.toLowerCase(Locale.ENGLISH));
            if (text == null) {
                text = noTexts.get("en".toLowerCase(Locale.ENGLISH));
            }
            return text;
        }

        public static String Ok(String language) {
            String text = okTexts.get(language.toLowerCase(Locale.ENGLISH));
            if (text == null) {
                text = okTexts.get("en".toLowerCase(Locale.ENGLISH));
            }
            return text;
        }

        public static String Yes(String language) {
            String text = yesTexts.get(language.toLowerCase(Locale.ENGLISH));
            if (text == null) {
                text = yesTexts.get("en".toLowerCase(Locale.ENGLISH));
            }
            return text;
        }
    }

    /**
     * Dialog titles for notice, confirmation and input prompts, looked up the same way as the
     * Button labels, with English as the fallback for any unmatched code.
     */
    public static class DialogTitle {
        private static final Map<String,String> alarmTexts = new HashMap<>();
        private static final Map<String,String> confirmTexts = new HashMap<>();
        private static final Map<String,String> inputTexts = new HashMap<>();
        static{
            alarmTexts.put("ko".toLowerCase(Locale.ENGLISH), "알림");
            alarmTexts.put("ja".toLowerCase(Locale.ENGLISH), "お知らせ");
            alarmTexts.put("zh-CN".toLowerCase(Locale.ENGLISH), "通知");
            alarmTexts.put("zh-Hans".toLowerCase(Locale.ENGLISH), "通知");
            alarmTexts.put("zh-Hant".toLowerCase(Locale.ENGLISH), "通知");
            alarmTexts.put("zh-TW".toLowerCase(Locale.ENGLISH), "通知");
            alarmTexts.put("en".toLowerCase(Locale.ENGLISH), "Notice");
            alarmTexts.put("th".toLowerCase(Locale.ENGLISH), "ประกาศ");
            alarmTexts.put("id".toLowerCase(Locale.ENGLISH), "PENGUMUMAN");

            confirmTexts.put("ko".toLowerCase(Locale.ENGLISH), "확인");
            confirmTexts.put("ja".toLowerCase(Locale.ENGLISH), "確認");
            confirmTexts.put("zh-CN".toLowerCase(Locale.ENGLISH), "确认");
            confirmTexts.put("zh-Hans".toLowerCase(Locale.ENGLISH), "确认");
            confirmTexts.put("zh-Hant".toLowerCase(Locale.ENGLISH), "确认");
            confirmTexts.put("zh-TW".toLowerCase(Locale.ENGLISH), "确认");
            confirmTexts.put("en".toLowerCase(Locale.ENGLISH), "Confirm");
            confirmTexts.put("th".toLowerCase(Locale.ENGLISH), "ยืนยัน");
            confirmTexts.put("id".toLowerCase(Locale.ENGLISH), "Konfirmasi");

            inputTexts.put("ko".toLowerCase(Locale.ENGLISH), "입력");
            inputTexts.put("ja".toLowerCase(Locale.ENGLISH), "入力");
            inputTexts.put("zh-CN".toLowerCase(Locale.ENGLISH), "输入");
            inputTexts.put("zh-Hans".toLowerCase(Locale.ENGLISH), "输入");
            inputTexts.put("zh-Hant".toLowerCase(Locale.ENGLISH), "输入");
            inputTexts.put("zh-TW".toLowerCase(Locale.ENGLISH), "输入");
            inputTexts.put("en".toLowerCase(Locale.ENGLISH), "Input");
            inputTexts.put("th".toLowerCase(Locale.ENGLISH), "อินพุต");
            inputTexts.put("id".toLowerCase(Locale.ENGLISH), "Memasukkan");
        }

        public static String Alarm(String language) {
            String text = alarmTexts.get(language.toLowerCase(Locale.ENGLISH));
            if (text == null) {
                text = alarmTexts.get("en".toLowerCase(Locale.ENGLISH));
            }
            return text;
        }

        public static String Confirm(String language) {
            String text = confirmTexts.get(language.toLowerCase(Locale.ENGLISH));
            if (text == null) {
                text = confirmTexts.get("en".toLowerCase(Locale.ENGLISH));
            }
            return text;
        }

        /**
         * As with the other lookups, a code outside the nine keys gets its value only from the
         * English fallback, and null input throws instead.
         */
        public static String Input(String language) {
            String text = inputTexts.get(language.toLowerCase(Locale.ENGLISH));
            if (text == null) {
                text = inputTexts.get("en".toLowerCase(Locale.ENGLISH));
            }
            return text;
        }
    }
}
