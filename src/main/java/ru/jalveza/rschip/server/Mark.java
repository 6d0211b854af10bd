/*
 * Top-level catalogue element holding only an id and a title; it has no parent, hp or nm, so those
 * getters return null.
 */
package ru.jalveza.rschip.server;

public class Mark extends ResponseElement
{
    private String id;
    private String title;

    public Mark(String id, String title)
    {
        this.id = id;
        this.title = title;
    }

    @Override
    public ResponseElement getParent()
    {
        return null;
    }

    @Override
    public String getId()
    {
        return id;
    }

    @Override
    public String getTitle()
    {
        return title;
    }

    @Override
    public String getHp()
    {
        return null;
    }

    @Override
    public String getNm()
    {
        return null;
    }
}
