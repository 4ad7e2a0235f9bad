/*
 * Stores the name Spring assigns through setBeanName as this bean's id, logs a warning if the name
 * changes, and prints the bean as class name plus id.
 */
package com.belbelio.libs.bean;

import org.springframework.beans.factory.BeanNameAware;

public abstract class AbstractBean implements Bean, BeanNameAware {

    private String _id;

    public final String getId() {
        return _id;
    }

    public final void setBeanName(String name) {
        if (_id != null) {
            BeanRegistry._log.warn("Bean name changed: " + _id + " to " + name);
        }
        _id = name;
    }

    public String toString() {
        return getClass().getName() + "#" + _id;
    }
}
