/*
 * Builds a goodbye, leaving out the comma and name when the name is empty.
 */
package com.example.adeum;

public class Farewell {
    public String bye(String name) {
        return name.isEmpty() ? "Bye" : "Bye, " + name;
    }
}
