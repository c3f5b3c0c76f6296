package com.zenratra.pos_android.prro.POSTerminal.check;

/**
 * Інтерфейс для сталої серіалізації елементів чеку
 */
public interface toXml {
    /**
     * Most implementations return inner content only, which CHECK wraps, while CHECKHEAD writes
     * its own enclosing tag.
     */
    public String toXml();
}
