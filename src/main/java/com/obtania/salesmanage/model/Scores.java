package com.obtania.salesmanage.model;

import java.io.Serializable;

/** A customer-evaluation option (accountaddvsl data.scores); handed to DialogActivity. */
public class Scores implements Serializable {
    private String id;
    private String name;

    public String getId() { return id; }
    public String getName() { return name; }
}
