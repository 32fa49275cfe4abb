package com.saltosystems.justinmobile.sdk.hce;

/**
 * What the app sets for card emulation: where keys come from, where results go, and whether a
 * key's tags may be read and written.
 */
public final class HceSettings {
    /**
     * Static because the system creates the service, so the app cannot hand it these values
     * directly; they are shared across the whole process.
     */
    private static KeyRetriever keyRetriever;
    private static ResultCallback resultCallback;
    private static Boolean allowToComplete;

    public static KeyRetriever getKeyRetriever() {
        return keyRetriever;
    }

    public static void setKeyRetriever(KeyRetriever retriever) {
        keyRetriever = retriever;
    }

    public static ResultCallback getResultCallback() {
        return resultCallback;
    }

    /**
     * A {@link KeyResultCallback} is also told when a key changes during an exchange.
     */
    public static void setResultCallback(ResultCallback callback) {
        resultCallback = callback;
    }

    /**
     * @return null until the app sets it; a reader's OPEN then finds no key
     */
    public static Boolean getAllowToComplete() {
        return allowToComplete;
    }

    /**
     * A Boolean, so null stays distinct from false.
     */
    public static void setAllowToComplete(Boolean allow) {
        allowToComplete = allow;
    }
}
