/*
 * Builds log tags from a class's simple name, adding a prefix and cutting the result to the tag
 * length limit. The LOG methods take a tag, a message and an optional Throwable, but their bodies
 * are empty, so calls to them only evaluate their arguments. ServerError turns numeric codes from
 * three server operations into Polish user-facing messages. In each of its methods -1 means a
 * server error, and any unlisted code gives a generic unknown-error text.
 */
package io.talk.beta.talkiomobile.utils;

/**
 * Utility class for log tags and logging calls; the logging methods produce no output.
 * Also maps server error codes to messages.
 */
public class LogUtils {

    private static final String LOG_PREFIX = "TIA:";
    private static final int LOG_PREFIX_LENGTH = LOG_PREFIX.length();
    private static final int MAX_LOG_TAG_LENGTH = 23; // limit set by OS

    public static String makeLogTag(String str) {
        // With the 4-character prefix, names up to 19 characters are kept whole, giving at most
        // 23. A longer name is cut to 18 characters, for example "GcmBroadcastReceiver" (20
        // characters) becomes "TIA:GcmBroadcastReceiv", which is 22. A null string throws
        // NullPointerException.
        if (str.length() > MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH) {
            return LOG_PREFIX + str.substring(0, MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH - 1);
        }

        return LOG_PREFIX + str;
    }

    /**
     * Return the tag for logging based on class name. Uses {@link #MAX_LOG_TAG_LENGTH} and
     * {@link #LOG_PREFIX} to compose log tag correctly.
     *
     * @param cls class for which the log tag is needed
     *
     * @return formatted log tag
     */
    public static String makeLogTag(Class<?> cls) {
        // Anonymous classes have an empty simple name and get just the prefix.
        return makeLogTag(cls.getSimpleName());
    }

    /**
     * This method and every LOG overload below have empty bodies, so nothing reaches the system
     * log.
     */
    public static void LOGD(final String tag, String message) {
    }

    public static void LOGD(final String tag, String message, Throwable cause) {
    }

    public static void LOGV(final String tag, String message) {
    }

    public static void LOGV(final String tag, String message, Throwable cause) {
    }

    public static void LOGI(final String tag, String message) {
    }

    public static void LOGI(final String tag, String message, Throwable cause) {
    }

    public static void LOGW(final String tag, String message) {
    }

    public static void LOGW(final String tag, String message, Throwable cause) {
    }

    public static void LOGE(final String tag, String message) {
    }

    public static void LOGE(final String tag, String message, Throwable cause) {
    }

    /**
     * The private constructor keeps this class from being instantiated, leaving only its static
     * members.
     */
    private LogUtils() {
    }

    public static class ServerError {
        /**
         * Codes 1 to 10 cover bad field types, bad lengths, an unknown chat, sending faster than
         * the allowed interval and invalid from or type values. The same number means different
         * things in the sibling methods: code 4 here concerns the type field, but in GetIRDSError
         * it means an empty response field.
         */
        public static String GetMDSError(int code) {

            switch (code) {
                case 1:
                    return "Niepoprawny typ danych w polu chatId";
                case 2:
                    return "Niepoprawny typ danych w polu from";
                case 3:
                    return "Niepoprawny typ danych w polu to";
                case 4:
                    return "Niepoprawny typ danych w polu type";
                case 5:
                    return "Niepoprawna ilość znaków w polu hash";
                case 6:
                    return "Niepoprawna ilość znaków w polu message";
                case 7:
                    return "Taki chat nie istnieje";
                case 8:
                    return "Wysyłanie wiadomości szybciej niż ustawiony interwał (podejrzenie o spam)";
                case 9:
                    return "Pole from zawiera niepoprawne dane";
                case 10:
                    return "Pole type zawiera niepoprawne dane";
                case -1:
                    return "Błąd serwera";
                default:
                    return "Nie znany błąd";
            }
        }


        /**
         * Codes 6 and 7 cover a chat id that names no existing chat and a chat that is not waiting
         * for an invitation response.
         */
        public static String GetIRDSError(int code) {

            switch (code) {
                case 1:
                    return "Niepoprawny typ danych w polu chatId";
                case 2:
                    return "Niepoprawny typ danych w polu from";
                case 3:
                    return "Niepoprawny typ danych w polu to";
                case 4:
                    return "Pole response jest puste";
                case 5:
                    return "Pole from zawiera niepoprawne dane";
                case 6:
                    return "Pole chatId zawiera identyfikator nieistniejącego chata";
                case 7:
                    return "Chat nie oczekuje na odpowiedź na zaproszenie";
                case -1:
                    return "Błąd serwera";
                default:
                    return "Nie znany błąd";
            }
        }

        /**
         * This method has the shortest range: codes 1 to 5, plus -1.
         */
        public static String GetRCCDSError(int code) {

            switch (code) {
                case 1:
                    return "Niepoprawny typ danych w polu chatId";
                case 2:
                    return "Niepoprawny typ danych w polu from";
                case 3:
                    return "Niepoprawny typ danych w polu to";
                case 4:
                    return "Taki chat nie istnieje";
                case 5:
                    return "Pole from zawiera niepoprawne dane";
                case -1:
                    return "Błąd serwera";
                default:
                    return "Nie znany błąd";
            }
        }

    }

}
