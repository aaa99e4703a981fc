/*
 * Holds a value, a name and an optional tag. The two-argument constructor leaves the tag null, and
 * getTad returns the tag.
 */
package com.fenrirel.app;

public class
NameValue
{    public String getValue() {
    return Value;
}

    public String getName() {
        return Name;
    }

    public String getTad() {
        return Tag;
    }

    String Value ;
    String Name;
    String Tag ;
    public NameValue(String Value, String Name, String Tag)
    {
        this.Value = Value;
        this.Name = Name;
        this.Tag = Tag;
    }
    public NameValue(String Value, String Name)
    {
        this.Value = Value;
        this.Name = Name;
    }

}
