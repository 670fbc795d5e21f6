// Stand-in for the human key-point vision library (com.example.vision, native, not served by any registry): its settings.
package com.example.vision;

public class Config {
    public static int threadCount = 2;
}
