package com.calretia.rootin.models;

/**
 * The stop a StopTime belongs to, as the stop list request returns it. Jackson fills it through
 * the no-argument constructor and the setters.
 */
public class Stop {

    private Integer id;

    private String name;

    public Stop(){}

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
