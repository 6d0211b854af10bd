/*
 * Second-level catalogue element that keeps its id, its title and the parent element it was loaded
 * under; hp and nm return null.
 */
package ru.jalveza.rschip.server;

public class Model extends ResponseElement
{
    private String id;
    private String title;
    private ResponseElement parent;

    public Model(String id, String title, ResponseElement parent)
    {
        this.id = id;
        this.title = title;
        this.parent = parent;
    }

    @Override
    public ResponseElement getParent()
    {
        return parent;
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
