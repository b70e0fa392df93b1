/*
 * A plain mutable holder for a person's id, name parts and email, with one getter and one setter
 * per field and no checks, so any field may stay null.
 */
package com.zallador.apigateway.model.events;

/**
 * The portal user who triggered a portal event.
 */
public class Executor {

    private String id;
    /**
     * Kept next to firstname and lastname; nothing here derives one name form from the others.
     */
    private String name;
    private String firstname;
    private String lastname;
    private String email;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
