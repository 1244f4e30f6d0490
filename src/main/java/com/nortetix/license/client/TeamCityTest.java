package com.nortetix.license.client;

/**
 * Prints a fixed greeting to standard output when test is called.
 */
public class TeamCityTest {
    public void test() {
        System.out.println("Hello World");
    }
}
