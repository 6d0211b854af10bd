/*
 * Common type for a catalogue element built by ParseTask.parseResponse, linked to its parent
 * level.
 */
package ru.jalveza.rschip.server;

/**
 * Результат возврата метода ParseTask parseResponse
 */
public abstract class ResponseElement
{
    abstract public ResponseElement getParent();

    abstract public String getId();

    abstract public String getTitle();

    abstract public String getHp();

    abstract public String getNm();
}
