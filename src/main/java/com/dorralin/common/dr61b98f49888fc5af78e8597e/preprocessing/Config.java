/*
 * Interface whose only member is a serialVersionUID constant of 1, inherited by implementors.
 */
package com.dorralin.common.dr61b98f49888fc5af78e8597e.preprocessing;

public interface Config {

    long serialVersionUID = 1;
}
