/*
 * Prefixes a name with a greeting; a null name is appended as "null".
 */
package com.example.adeum;

public class Greeter {
    public String greet(String name) {
        return "Hello, " + name;
    }
}
