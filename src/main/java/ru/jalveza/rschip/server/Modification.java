/*
 * Third-level catalogue element that adds the server's hp and nm strings to an id, title and
 * parent.
 */
package ru.jalveza.rschip.server;

public class Modification extends ResponseElement
{
    private String hp;
    private String nm;
    private String id;
    private String title;
    private ResponseElement parent;

    public Modification(String id, String title, String hp, String nm, ResponseElement parent)
    {
        this.hp = hp;
        this.nm = nm;
        this.id = id;
        while (this.id.length() < 15) this.id = 0 + this.id;
        this.title = title;
        this.parent = parent;
    }

    @Override
    public String getNm()
    {
        return nm;
    }

    @Override
    public String getHp()
    {
        return hp;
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
}
