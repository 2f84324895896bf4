package com.milavio.utils;

import java.util.HashMap;
import java.util.Locale;

/**
 * Converts names to the digit strings typed on a phone keypad. Letters are looked up in lowercase.
 * Whitespace passes through unchanged, and any other character with no mapping is dropped.
 */
public class T9Utils {

    /**
     * Stays null until the first getT9Name call builds it. It holds lowercase letters only.
     */
    private static HashMap<Character, Character> t9Map;

    /**
     * Add the mapping for latin letters (a-z).
     */
    private static void addLatinMappings() {
        // The letter grouping matches createEnglishT9, where index 1 carries key 2.
        addMapping('a', '2');
        addMapping('b', '2');
        addMapping('c', '2');

        addMapping('d', '3');
        addMapping('e', '3');
        addMapping('f', '3');

        addMapping('g', '4');
        addMapping('h', '4');
        addMapping('i', '4');

        addMapping('j', '5');
        addMapping('k', '5');
        addMapping('l', '5');

        addMapping('m', '6');
        addMapping('n', '6');
        addMapping('o', '6');

        addMapping('p', '7');
        addMapping('q', '7');
        addMapping('r', '7');
        addMapping('s', '7');

        addMapping('t', '8');
        addMapping('u', '8');
        addMapping('v', '8');

        addMapping('w', '9');
        addMapping('x', '9');
        addMapping('y', '9');
        addMapping('z', '9');
    }

    /**
     * Add the mapping for Hebrew letters.
     * ['ד', 'ה', 'ו'], ['א', 'ב', 'ג'], ['מ', 'ם', 'נ', 'ן'], ['י', 'כ', 'ך', 'ל'], ['ז', 'ח', 'ט'], ['ר', 'ש', 'ת'], ['צ', 'ץ', 'ק'], ['ס', 'ע', 'פ', 'ף']
     */
    private static void addHebrewMappings() {
        // Hebrew keys start at 2 with ד, ה and ו, matching createHebrewT9. The final forms ם, ן,
        // ך, ץ and ף share the key of their base letter.
        addMapping('ד', '2');
        addMapping('ה', '2');
        addMapping('ו', '2');

        addMapping('א', '3');
        addMapping('ב', '3');
        addMapping('ג', '3');

        addMapping('מ', '4');
        addMapping('ם', '4');
        addMapping('נ', '4');
        addMapping('ן', '4');

        addMapping('י', '5');
        addMapping('כ', '5');
        addMapping('ך', '5');
        addMapping('ל', '5');

        addMapping('ז', '6');
        addMapping('ח', '6');
        addMapping('ט', '6');

        addMapping('ר', '7');
        addMapping('ש', '7');
        addMapping('ת', '7');

        addMapping('צ', '8');
        addMapping('ץ', '8');
        addMapping('ק', '8');

        addMapping('ס', '9');
        addMapping('ע', '9');
        addMapping('פ', '9');
        addMapping('ף', '9');
    }

    /**
     * Create english alphabet characters partitioned to groups
     * @return String array for holding 12 T9 button keys.
     */
    public static String[] createEnglishT9() {
        // Index i holds the label for key i+1 up to index 8. Index 10 is the 0 key, showing "+".
        // Indexes 0, 9 and 11 carry no letters.
        return new String[]{"", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ", "", "+", ""};
    }

    /**
     * Create Greek alphabet characters partitioned to groups
     * @return String array for holding 12 T9 button keys.
     */
    public static String[] createGreekT9() {
        return new String[]{"", "ΑΒΓ", "ΔΕΖ", "ΗΘΙ", "ΚΛΜ", "ΝΞΟ", "ΠΡΣ", "ΤΥΦ", "ΧΨΩ", "", "+", ""};
    }

    /**
     * Create Hebrew alphabet characters partitioned to groups
     * @return String array for holding 12 T9 button keys.
     */
    public static String[] createHebrewT9() {
        // The labels leave out the final forms, although addHebrewMappings still maps them.
        return new String[]{"", "דהו", "אבג", "מנ", "יכל", "זחט", "רשת", "צק", "סעפ", "", "+", ""};
    }

    /**
     * Create Korean alphabet characters partitioned to groups
     * @return String array for holding 12 T9 button keys.
     */
    public static String[] createKoreanT9() {
        // These letters have no entries in t9Map, so getT9Name drops them instead of turning them
        // into these keys.
        return new String[]{"", "", "", "ㄱㅋ", "ㄴㄹ", "ㄷㅌ", "ㅂㅍ", "ㅅㅎ", "ㅈㅊ", "", "ㅇㅁ", ""};
    }

    /**
     * Create Russian alphabet characters partitioned to groups
     * @return String array for holding 12 T9 button keys.
     */
    public static String[] createRussianT9() {
        return new String[]{"", "АБВГ", "ДЕЁЖЗ", "ИЙКЛ", "МНОП", "РСТУ", "ФХЦЧ", "ШЩЪЫ", "ЬЭЮЯ", "", "+", ""};
    }

    /**
     * Create Turkish alphabet characters partitioned to groups
     * @return String array for holding 12 T9 button keys.
     */
    public static String[] createTurkishT9() {
        return new String[]{"", "ABCÇ", "DEF", "GĞHIİ", "JKL", "MNOÖ", "PQRSŞ", "TUÜV", "WXYZ", "", "+", ""};
    }

    /**
     * Add latin accented characters mappings values
     * à    \u00e0
     * á    \u00e1
     * â    \u00e2
     * ã    \u00e3
     * ä    \u00e4
     * å    \u00e5
     * ç    \u00e7
     * è    \u00e8
     * é    \u00e9
     * ê    \u00ea
     * ë    \u00eb
     * ì    \u00ec
     * í    \u00ed
     * î    \u00ee
     * ï    \u00ef
     * ñ    \u00f1
     * ò    \u00f2
     * ó    \u00f3
     * ô    \u00f4
     * õ    \u00f5
     * ö    \u00f6
     * ø    \u00f8
     * ù    \u00f9
     * ú    \u00fa
     * û    \u00fb
     * ü    \u00fc
     * ý    \u00fd
     * ÿ    \u00ff
     */
    private static void addAccentedLatinMappings() {
        // Each accented letter takes the key of its base letter, for example é goes with e on 3.
        addMapping('à', '2');
        addMapping('á', '2');
        addMapping('â', '2');
        addMapping('ã', '2');
        addMapping('ä', '2');
        addMapping('å', '2');
        addMapping('ç', '2');

        addMapping('è', '3');
        addMapping('é', '3');
        addMapping('ê', '3');
        addMapping('ë', '3');

        addMapping('ì', '4');
        addMapping('í', '4');
        addMapping('î', '4');
        addMapping('ï', '4');

        addMapping('ñ', '6');
        addMapping('ò', '6');
        addMapping('ó', '6');
        addMapping('ô', '6');
        addMapping('õ', '6');
        addMapping('ö', '6');
        addMapping('ø', '6');

        addMapping('ù', '8');
        addMapping('ú', '8');
        addMapping('û', '8');
        addMapping('ü', '8');

        addMapping('ý', '9');
        addMapping('ÿ', '9');
    }

    /**
     * Add mappings for Greek letters.
     */
    private static void addGreekMappings() {
        addMapping('α', '2');
        addMapping('β', '2');
        addMapping('γ', '2');

        addMapping('δ', '3');
        addMapping('ε', '3');
        addMapping('ζ', '3');

        addMapping('η', '4');
        addMapping('θ', '4');
        addMapping('ι', '4');

        addMapping('κ', '5');
        addMapping('λ', '5');
        addMapping('μ', '5');

        addMapping('ν', '6');
        addMapping('ξ', '6');
        addMapping('ο', '6');

        addMapping('π', '7');
        addMapping('ρ', '7');
        // Final sigma ς shares key 7 with σ, so either spelling of a word gives the same digits.
        addMapping('ς', '7');
        addMapping('σ', '7');

        addMapping('τ', '8');
        addMapping('υ', '8');
        addMapping('φ', '8');

        addMapping('χ', '9');
        addMapping('ψ', '9');
        addMapping('ω', '9');
    }

    /**
     * Add mappings for Polish letters.
     */
    private static void addPolishMappings() {
        addMapping('ą', '2');
        addMapping('ć', '2');

        addMapping('ę', '3');

        addMapping('ł', '5');

        addMapping('ń', '6');
        // ó was already added by addAccentedLatinMappings with the same key, so this call has no
        // effect.
        addMapping('ó', '6');

        addMapping('ś', '7');

        addMapping('ź', '9');
        addMapping('ż', '9');
    }

    /**
     * Add mappings for Russian letter
     * \u0430 а
     * \u0431 б
     * \u0432 в
     * \u0433 г
     * <p>
     * \u0434 д
     * \u0435 е
     * \u0451 ё
     * \u0436 ж
     * \u0437 з
     * <p>
     * \u0438 и
     * \u0439 й
     * \u043a к
     * \u043b л
     * <p>
     * \u043c м
     * \u043d н
     * \u043e о
     * \u043f п
     * <p>
     * \u0440 р
     * \u0441 с
     * \u0442 т
     * \u0443 у
     * <p>
     * \u0444 ф
     * \u0445 х
     * \u0446 ц
     * \u0447 ч
     * <p>
     * \u0448 ш
     * \u0449 щ
     * \u044a ъ
     * \u044b ы
     * <p>
     * \u044c ь
     * \u044d э
     * \u044e ю
     * \u044f я
     */
    private static void addRussianMappings() {
        addMapping('а', '2');
        addMapping('б', '2');
        addMapping('в', '2');
        addMapping('г', '2');

        addMapping('д', '3');
        addMapping('е', '3');
        addMapping('ё', '3');
        addMapping('ж', '3');
        addMapping('з', '3');

        addMapping('и', '4');
        addMapping('й', '4');
        addMapping('к', '4');
        addMapping('л', '4');

        addMapping('м', '5');
        addMapping('н', '5');
        addMapping('о', '5');
        addMapping('п', '5');

        addMapping('р', '6');
        addMapping('с', '6');
        addMapping('т', '6');
        addMapping('у', '6');

        addMapping('ф', '7');
        addMapping('х', '7');
        addMapping('ц', '7');
        addMapping('ч', '7');

        addMapping('ш', '8');
        addMapping('щ', '8');
        addMapping('ъ', '8');
        addMapping('ы', '8');

        addMapping('ь', '9');
        addMapping('э', '9');
        addMapping('ю', '9');
        addMapping('я', '9');
    }

    /**
     * Keeps the first key registered for a character.
     */
    private static void addMapping(Character ch, Character t9Key) {
        // The first registration wins, so the call order in buildMappings decides the key for
        // letters listed by more than one alphabet (ç, ö, ü, ó). A later, different key for such a
        // letter would be ignored without notice.
        if(!t9Map.containsKey(ch))
        t9Map.put(ch, t9Key);
    }

    /**
     * Get the T9 digital value of a string containing letters.
     *
     * @param name The name to convert to a T9 digital value.
     * @return The T9 digits for the filter.
     */
    public static String getT9Name(String name) {
        // A null name yields an empty string instead of throwing. An empty name also yields "".
        if (name == null)
            return "";

        name = name.toLowerCase(Locale.getDefault());
        if (t9Map == null)
            buildMappings();

        String nameFilter = "";
        for (char ch : name.toCharArray()) {
            // Whitespace is copied as is so word boundaries survive, e.g. "Dan Li" becomes "326
            // 54". Digits, punctuation and unmapped scripts are left out.
            if (Character.isWhitespace(ch)) {
                nameFilter += ch;
            } else {
                Character digit = t9Map.get(ch);
                if (digit != null) {
                    nameFilter += digit;
                }
            }
        }

        return nameFilter;
    }

    /**
     * Add the mapping for Turkish letters.
     */
    private static void addTurkishMappings() {
        addMapping('ç', '2');

        addMapping('ğ', '4');
        addMapping('ı', '4');

        addMapping('ö', '6');

        addMapping('ş', '7');

        addMapping('ü', '8');
    }

    /**
     * Create the map of conversions from letters to T9 digits.
     */
    private static void buildMappings() {
        // The call order matters because addMapping keeps the first key it sees for a letter.
        t9Map = new HashMap<>();
        addLatinMappings();
        addAccentedLatinMappings();
        addHebrewMappings();
        addRussianMappings();
        addTurkishMappings();
        addGreekMappings();
        addPolishMappings();
    }
}
