/*
 * Starts echo with two arguments through ProcessBuilder and checks that its first output line
 * reads back as "hello world" and that it exits with status 0.
 */
package com.galnelor.process;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.junit.Test;

public class ProcessBuilderTest {

    @Test
    public void startsProcessAndReadsItsOutput() throws Exception {
        Process process = new ProcessBuilder(Arrays.asList("echo", "hello", "world")).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "US-ASCII"));
        assertEquals("hello world", reader.readLine());
        // Waiting comes after the output is read, so the exit status is checked only once the line
        // has been consumed.
        assertEquals(0, process.waitFor());
    }
}
