package com.zenratra.pos_android.util;

/**
 * A checked exception that carries an optional title next to its message. The title stays null
 * when the one-argument constructor is used.
 */
public class MyCustomException extends Exception {
    private String mTitle;

    public MyCustomException(String message, String title) {
        super(message);
        mTitle = title;
    }

    public MyCustomException(String message) {
        super(message);
    }

    public String getTitle() {
        return mTitle;
    }

}
