package com.obtania.salesmanage.model;

import java.io.Serializable;

/** A colleague to pick as assistant/follower; email holds the uid when filled from uid/name lists. */
public class Assit implements Serializable {
    private String email;
    private String name;
    // selection state in the pickers
    public boolean selected;

    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
